/*
 * Static ROM and brand checks that choose a vendor provider. Brand checks compare
 * Build.MANUFACTURER and Build.BRAND, and other checks read system properties through reflection.
 * Nothing is cached, so each call reads the values again. Several checks can be true on one device
 * at once, for example isXiaomi and isMiui, so the caller's order of checks decides which provider
 * is used.
 */
package com.tapsdk.tapad.oaid;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.util.Locale;

/**
 * ROM checks that pick the vendor provider, read from {@link Build} and system properties.
 */
public final class OAIDRom {

    private OAIDRom() {
    }

    public static boolean isLenovo() {
        return isBrand("LENOVO") || isBrand("ZUK");
    }

    public static boolean isMotorola() {
        return isBrand("MOTOROLA");
    }

    public static boolean isMeizu() {
        // Build.DISPLAY is passed through upper, so a null display string gives "" and no match,
        // not an exception.
        return isBrand("MEIZU") || upper(Build.DISPLAY).contains("FLYME");
    }

    public static boolean isNubia() {
        return isBrand("NUBIA");
    }

    public static boolean isXiaomi() {
        return isBrand("XIAOMI") || isBrand("REDMI");
    }

    public static boolean isBlackShark() {
        return isBrand("BLACKSHARK");
    }

    public static boolean isMiui() {
        return hasProperty("ro.miui.ui.version.name");
    }

    public static boolean isMiuiGlobal() {
        // getProperty never returns null, so contains is safe to call; an unreadable property just
        // counts as not global.
        return getProperty("ro.product.mod_device").contains("_global");
    }

    public static boolean isSamsung() {
        return isBrand("SAMSUNG");
    }

    public static boolean isVivo() {
        // A vivo ROM is also recognised by its OS version property when the brand strings say
        // something else.
        return isBrand("VIVO") || hasProperty("ro.vivo.os.version");
    }

    public static boolean isASUS() {
        return isBrand("ASUS");
    }

    public static boolean isHonor() {
        return isBrand("HONOR");
    }

    public static boolean isHuawei() {
        return isBrand("HUAWEI");
    }

    public static boolean isHarmonyOS() {
        return hasProperty("hw_sc.build.platform.version");
    }

    public static boolean isEmui() {
        return hasProperty("ro.build.version.emui");
    }

    public static boolean isMagicUI() {
        return hasProperty("ro.build.version.magic");
    }

    public static boolean isOppo() {
        return isBrand("OPPO") || isBrand("REALME") || hasProperty("ro.build.version.opporom");
    }

    public static boolean isOnePlus() {
        return isBrand("ONEPLUS");
    }

    /**
     * Coolpad is recognised by its identifier service package, so a context is needed.
     */
    public static boolean isCoolpad(Context context) {
        if (context == null) return false;
        try {
            // getPackageInfo throws NameNotFoundException when the package is not installed, and
            // the catch turns that into false.
            context.getPackageManager().getPackageInfo("com.coolpad.deviceidsupport", 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isCoosea() {
        // Matches only when the odm manufacturer property is "PRIZE", ignoring case; an unset
        // property reads as "" and gives false.
        return "PRIZE".equalsIgnoreCase(getProperty("ro.odm.manufacturer"));
    }

    public static boolean isFreeme() {
        return hasProperty("ro.build.freeme.label");
    }

    public static boolean is360OS() {
        return isBrand("360") || isBrand("QIKU") || upper(getProperty("ro.build.uiversion")).contains("360UI");
    }

    private static boolean isBrand(String name) {
        // Either field may match. equalsIgnoreCase returns false for a null Build field, so a null
        // field never throws here.
        return name.equalsIgnoreCase(Build.MANUFACTURER) || name.equalsIgnoreCase(Build.BRAND);
    }

    private static String upper(String value) {
        // Locale.ROOT keeps the upper-casing the same in every device locale, for example a
        // Turkish one that would change the letter i.
        return value == null ? "" : value.toUpperCase(Locale.ROOT);
    }

    private static boolean hasProperty(String key) {
        // An unset property and an unreadable one both come back as "", so both count as absent.
        return !TextUtils.isEmpty(getProperty(key));
    }

    /**
     * Reads android.os.SystemProperties, which apps reach only by reflection; "" when unset or
     * unreadable.
     */
    private static String getProperty(String key) {
        try {
            Object value = Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class, String.class)
                    .invoke(null, key, "");
            // A result that is not a String throws ClassCastException, which is caught below and
            // also gives "".
            return value == null ? "" : (String) value;
        } catch (Exception e) {
            return "";
        }
    }
}
