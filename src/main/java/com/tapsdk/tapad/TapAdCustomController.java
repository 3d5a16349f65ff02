package com.tapsdk.tapad;

/**
 * Lets the app decide which device data the SDK may read itself. Subclass it and override only
 * what differs: every method has a default, and TapAdConfig uses an empty subclass when none is
 * given. The permission flags default to true (the Android permissions still apply); the values
 * the app supplies instead default to null.
 */
public abstract class TapAdCustomController {

    /**
     * 是否允许 SDK 读取 Android ID
     */
    public boolean isCanUseAndroidId() {
        return true;
    }

    /**
     * 是否允许 SDK 读取手机状态（IMEI）；也决定是否采集 GAID
     */
    public boolean isCanUsePhoneState() {
        return true;
    }

    /**
     * 是否允许 SDK 读取位置
     */
    public boolean isCanUseLocation() {
        return true;
    }

    /**
     * 是否允许 SDK 读取已安装应用列表
     */
    public boolean alist() {
        return true;
    }

    /**
     * Used only when isCanUsePhoneState() is false.
     */
    public String getDevImei() {
        return null;
    }

    /**
     * A valid value here takes the place of the OAID the SDK reads itself.
     */
    public String getDevOaid() {
        return null;
    }

    /**
     * Used only when isCanUseLocation() is false.
     */
    public TapAdLocation getTapAdLocation() {
        return null;
    }
}
