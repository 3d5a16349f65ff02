package com.tapsdk.tapad.model.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * A request header whose value is built from valueList: mode 0 joins the values with ";", mode 1
 * picks one at random (see HttpUtil). Parcelable, so it can travel in a Bundle.
 */
public class DynamicHeader implements Parcelable {

    public final String name;
    public final List<String> valueList;
    public final int mode;

    public DynamicHeader(String name, List<String> valueList, int mode) {
        this.name = name;
        this.valueList = valueList;
        this.mode = mode;
    }

    private DynamicHeader(Parcel in) {
        name = in.readString();
        valueList = in.createStringArrayList();
        mode = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeStringList(valueList);
        dest.writeInt(mode);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DynamicHeader> CREATOR = new Creator<DynamicHeader>() {
        @Override
        public DynamicHeader createFromParcel(Parcel in) {
            return new DynamicHeader(in);
        }

        @Override
        public DynamicHeader[] newArray(int size) {
            return new DynamicHeader[size];
        }
    };
}
