/*
 * Checks that a list of DynamicHeader keeps its name, values and mode after its Bundle is written
 * to a Parcel and read back, the same path that saved state and intent extras take.
 */
package com.tapsdk.tapad.model.entities;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DynamicHeaderTest {

    @Test
    public void survivesAParcelledBundle() {
        ArrayList<DynamicHeader> headers = new ArrayList<>();
        headers.add(new DynamicHeader("X-A", Arrays.asList("a", "b"), 1));
        Bundle args = new Bundle();
        args.putParcelableArrayList("headers", headers);

        Parcel parcel = Parcel.obtain();
        args.writeToParcel(parcel, 0);
        // Reading starts from the rewound position, and the class loader is what lets the bundle
        // recreate DynamicHeader objects.
        parcel.setDataPosition(0);
        Bundle restored = parcel.readBundle(DynamicHeader.class.getClassLoader());
        parcel.recycle();

        ArrayList<DynamicHeader> read = restored.getParcelableArrayList("headers");
        assertEquals(1, read.size());
        assertEquals("X-A", read.get(0).name);
        assertEquals(Arrays.asList("a", "b"), read.get(0).valueList);
        assertEquals(1, read.get(0).mode);
    }
}
