/*
 * Builds JSON and map snapshots of device, app and identifier facts for the ad runtime.
 * collectAdnBootstrapFacts gathers build data, hardware, disk and memory totals and app identity.
 * collectStable adds screen, locale, network, boot time and stored IDs on top of that, and collect
 * adds identifiers gated by the caller's flags. collectAdnRequestFacts reads consent flags from
 * TapAdCustomController to build a schema_version 1 request snapshot, and telemetryPlatformFacts
 * returns a plain map. Most helpers catch their own failures and fall back to "", 0 or zeroed
 * arrays. The signing-certificate SHA-1 is computed once and cached in a volatile field shared
 * across threads.
 */
package com.tapsdk.tapad.internal.runtime;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;
import android.os.Process;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.tapsdk.tapad.TapAdCustomController;
import com.tapsdk.tapad.TapAdLocation;
import com.tapsdk.tapad.internal.oaid.OaidHelper;
import com.tapsdk.tapad.internal.oaid.OaidValidator;
import com.tapsdk.tapad.internal.utils.AdnDeviceManager;
import com.tapsdk.tapad.internal.utils.AndroidUserAgent;
import com.tapsdk.tapad.internal.utils.FinstallIdManager;
import com.tapsdk.tapad.internal.utils.GUIDHelper;
import com.tapsdk.tapad.internal.utils.NetworkUtils;
import com.tapsdk.tapad.internal.utils.PermissionUtil;
import com.tapsdk.tapad.internal.utils.WXUtil;

import java.io.File;
import java.io.FileFilter;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Collects Android device and application facts.
 *
 * <p>Missing or denied values collapse into empty facts rather than
 * propagating exceptions to the caller.
 */
public final class AndroidDeviceFacts {
    /**
     * Holds the colon-separated signature digest. It also stores "" after a failure, so a failed
     * lookup is never retried.
     */
    private static volatile String cachedAppSha1;

    private AndroidDeviceFacts() {
    }

    /**
     * Extends collectStable's object in place. If a put throws partway, the keys already added
     * stay in the returned object. With canUsePhoneState false, imei is "" even when devImei is
     * given. With it true and canUseImei false, devImei is returned instead of a device read.
     * Unlike the request facts, this snapshot also includes gaid.
     */
    public static JSONObject collect(Context context, boolean canUseAndroidId,
                              boolean canUsePhoneState, boolean canUseImei,
                              String devImei) {
        Context app = context == null ? null : context.getApplicationContext();
        if (app == null) {
            return new JSONObject();
        }
        JSONObject stable = collectStable(app);
        try {
            return stable
                    .put("android_id", androidId(app, canUseAndroidId))
                    .put("imei", canUsePhoneState ? imei(app, canUseImei, devImei) : "")
                    .put("oaid", oaid())
                    .put("oaid_manufacturer", oaidManufacturer())
                    .put("gaid", gaid());
        } catch (Throwable ignored) {
            return stable;
        }
    }

    public static JSONObject collectAdnBootstrapFacts(Context context) {
        Context app = context == null ? null : context.getApplicationContext();
        if (app == null) {
            return new JSONObject();
        }
        // Disk arrays are ordered [available, total] and memory arrays [total, available], so
        // index 1 and index 0 respectively both pick the totals here.
        long[] sysDisk = diskSize();
        long[] sysMem = memorySize(app);
        try {
            // Model and brand are cut to 40 characters by bounded. Any failing put discards
            // everything and returns an empty object, unlike collectStable, which keeps partial
            // results.
            return new JSONObject()
                    .put("model", bounded(Build.MODEL))
                    .put("brand", bounded(Build.BRAND))
                    .put("os_type", 1)
                    .put("os_version", safe(Build.VERSION.RELEASE, "unknown"))
                    .put("fingerprint", safe(Build.FINGERPRINT))
                    .put("product", safe(Build.PRODUCT))
                    .put("manufacturer", safe(Build.MANUFACTURER))
                    .put("device_name", safe(Build.DEVICE))
                    .put("hardware", safe(Build.HARDWARE))
                    .put("board", safe(Build.BOARD))
                    .put("supported_abis", Arrays.toString(Build.SUPPORTED_ABIS))
                    .put("build_time", Build.TIME)
                    .put("android_api_version", Build.VERSION.SDK_INT)
                    .put("cpu_count", cpuCount())
                    .put("system_disk_size", sysDisk[1])
                    .put("system_memory_size", sysMem[0])
                    .put("package_name", packageName(app))
                    .put("app_version", versionName(app))
                    .put("app_sha1", appSha1(app))
                    .put("process_name", processName(app))
                    .put("runtime_environment", isSandbox() ? 1 : 0)
                    .put("sdk_version_code", 50201009)
                    .put("sdk_version_name", safe("5.2.1.9"));
        } catch (Throwable ignored) {
            return new JSONObject();
        }
    }

    /**
     * Every controller getter sits in its own try block. A getter that throws leaves only its own
     * flag at the false or "" default, and the other flags are still read.
     */
    public static JSONObject collectAdnRequestFacts(Context context, TapAdCustomController controller) {
        Context app = context == null ? null : context.getApplicationContext();
        if (app == null) {
            return new JSONObject();
        }
        boolean androidId = false;
        boolean phoneState = false;
        boolean location = false;
        boolean mediaEnableInstalledPackages = false;
        String devImei = "";
        String devOaid = "";
        if (controller != null) {
            try {
                androidId = controller.isCanUseAndroidId();
            } catch (Throwable ignored) {
            }
            try {
                phoneState = controller.isCanUsePhoneState();
            } catch (Throwable ignored) {
            }
            try {
                location = controller.isCanUseLocation();
            } catch (Throwable ignored) {
            }
            try {
                mediaEnableInstalledPackages = controller.alist();
            } catch (Throwable ignored) {
            }
            try {
                // The developer IMEI is read only when phone-state use is off. imei(app, false,
                // devImei) then returns it, while with phone-state on the device value is queried
                // instead.
                if (!phoneState) {
                    devImei = safe(controller.getDevImei());
                }
            } catch (Throwable ignored) {
            }
            try {
                devOaid = OaidValidator.sanitize(controller.getDevOaid());
            } catch (Throwable ignored) {
            }
        }
        // GAID collection is switched on the phone-state flag before any facts are read, so each
        // request call updates this global OaidHelper setting.
        OaidHelper.getInstance().setGaidCollectionAllowed(phoneState);
        int[] screen = screenSize(app);
        long[] sysDisk = diskSize();
        long[] sysMem = memorySize(app);
        Locale locale = Locale.getDefault();
        try {
            JSONObject facts = new JSONObject()
                    .put("schema_version", 1)
                    .put("screen_width", screen[0])
                    .put("screen_height", screen[1])
                    .put("device_type", isPad(app) ? 2 : 1)
                    .put("system_available_size", sysDisk[0])
                    .put("system_memory_available_size", sysMem[1])
                    .put("android_id", androidId(app, androidId))
                    .put("imei", imei(app, phoneState, devImei))
                    .put("oaid", devOaid.isEmpty() ? oaid() : devOaid)
                    .put("oaid_manufacturer", oaidManufacturer())
                    .put("connect_type", NetworkUtils.getNetworkType(app, phoneState))
                    .put("runtime_environment", isSandbox() ? 1 : 0)
                    .put("country", safe(locale.getCountry()))
                    .put("language", safe(locale.getLanguage()))
                    .put("time_zone", safe(TimeZone.getDefault().getID()))
                    .put("browser_user_agent", safe(AndroidUserAgent.browserUserAgent()))
                    .put("adn_did", adnDid(app))
                    .put("app_install_id", installId(app))
                    .put("tap_open_id", tapOpenId(app))
                    .put("local_adn_id", localAdnId(app))
                    .put("wx_installed_state", wxInstalledState(app))
                    .put("can_use_location", location)
                    .put("media_enable_installed_packages", mediaEnableInstalledPackages);
            // A custom location is added only when location use is off and a controller exists.
            // For example, latitude 91 drops the whole entry, while an accuracy of -5 or NaN is
            // kept as 0.0.
            if (!location && controller != null) {
                TapAdLocation custom;
                try {
                    custom = controller.getTapAdLocation();
                } catch (Throwable ignored) {
                    custom = null;
                }
                if (custom != null && isValidCoordinate(custom.latitude, custom.longitude)) {
                    double accuracy = custom.accuracy;
                    if (Double.isNaN(accuracy) || Double.isInfinite(accuracy) || accuracy < 0.0) {
                        accuracy = 0.0;
                    }
                    facts.put("custom_location", new JSONObject()
                            .put("lat", custom.latitude)
                            .put("lng", custom.longitude)
                            .put("accuracy", accuracy));
                }
            }
            return facts;
        } catch (Throwable ignored) {
            return new JSONObject();
        }
    }

    /**
     * Overwrites screen, disk, memory and network fields on top of the bootstrap object. If a put
     * throws, the object is returned with whatever was already set.
     */
    public static JSONObject collectStable(Context context) {
        Context app = context == null ? null : context.getApplicationContext();
        if (app == null) {
            return new JSONObject();
        }
        JSONObject facts = collectAdnBootstrapFacts(app);
        int[] screen = screenSize(app);
        long[] sysDisk = diskSize();
        long[] sysMem = memorySize(app);
        Locale locale = Locale.getDefault();
        try {
            return facts
                    .put("screen_width", screen[0])
                    .put("screen_height", screen[1])
                    .put("device_type", isPad(app) ? 2 : 1)
                    .put("boot_time", String.valueOf(System.currentTimeMillis()
                            - SystemClock.elapsedRealtime()))
                    .put("system_available_size", sysDisk[0])
                    .put("system_memory_available_size", sysMem[1])
                    .put("connect_type", connectType(app))
                    .put("country", safe(locale.getCountry()))
                    .put("language", safe(locale.getLanguage()))
                    .put("time_zone", safe(TimeZone.getDefault().getID()))
                    .put("user_agent", safe(AndroidUserAgent.browserUserAgent()))
                    .put("adn_did", adnDid(app))
                    .put("app_install_id", installId(app));
        } catch (Throwable ignored) {
            return facts;
        }
    }

    /**
     * Falls back to the given context when getApplicationContext is null. With a null context, the
     * screen is {0, 0}, the package, version and process names are "", and the install time is 0L.
     * Build fields are stored as-is and may be null in the map.
     */
    public static Map<String, Object> telemetryPlatformFacts(Context context) {
        Map<String, Object> facts = new HashMap<String, Object>();
        Context app = context == null ? null : context.getApplicationContext();
        if (app == null) {
            app = context;
        }
        int[] screen = screenSize(app);
        String processName = processName(app);
        facts.put("sdk_version", "5.2.1.9");
        facts.put("sdk_version_code", 50201009);
        facts.put("os_type", 1);
        facts.put("app_package", packageName(app));
        facts.put("app_version", versionName(app));
        facts.put("sdk_first_install_time", app == null
                ? 0L
                : FinstallIdManager.getInstance(app).getFirstInstallTime());
        facts.put("device_brand", Build.BRAND);
        facts.put("device_manufacturer", Build.MANUFACTURER);
        facts.put("device_model", Build.MODEL);
        facts.put("os_version", Build.VERSION.RELEASE);
        facts.put("android_api_version", Build.VERSION.SDK_INT);
        facts.put("screen_width", screen.length > 0 ? screen[0] : 0);
        facts.put("screen_height", screen.length > 1 ? screen[1] : 0);
        facts.put("process_name", processName);
        facts.put("current_process_name", processName);
        facts.put("process_id", Process.myPid());
        return facts;
    }

    /**
     * Rejects NaN and infinities, then checks the ranges. (45.0, -180.0) passes, while (45.0,
     * -200.0) fails.
     */
    private static boolean isValidCoordinate(double latitude, double longitude) {
        return !Double.isNaN(latitude)
                && !Double.isInfinite(latitude)
                && !Double.isNaN(longitude)
                && !Double.isInfinite(longitude)
                && Math.abs(latitude) <= 90.0
                && Math.abs(longitude) <= 180.0;
    }

    /**
     * Returns the AdnDeviceManager cache first. Settings.Secure is queried only when the cache is
     * empty, and only a non-empty result is saved back.
     */
    private static String androidId(Context context, boolean enabled) {
        if (!enabled || context == null) {
            return "";
        }
        try {
            AdnDeviceManager manager = AdnDeviceManager.getInstance(context);
            String cached = manager.getAndroidId();
            if (!cached.isEmpty()) {
                return cached;
            }
            String value = safe(Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID));
            if (!value.isEmpty()) {
                manager.saveAndroidId(value);
            }
            return value;
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Without the read-phone-state permission the result is "". Above Android P, the IMEI is read
     * only with carrier privileges. From O through P getImei is used, and older versions use
     * getDeviceId.
     */
    private static String imei(Context context, boolean enabled, String devImei) {
        if (!enabled) {
            return safe(devImei);
        }
        try {
            if (!PermissionUtil.hasReadPhoneStatePermission(context)) {
                return "";
            }
            TelephonyManager manager =
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (manager == null) {
                return "";
            }
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                return manager.hasCarrierPrivileges() ? safe(manager.getImei()) : "";
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return safe(manager.getImei());
            }
            return safe(manager.getDeviceId());
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static String adnDid(Context context) {
        try {
            return safe(AdnDeviceManager.getInstance(context).getAdnDid());
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static String installId(Context context) {
        try {
            return safe(FinstallIdManager.getInstance(context).getFinstallId());
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * A TapTap Profile openid found through reflection takes priority. Otherwise the stored
     * account JSON is parsed, and a missing preference ("") makes JSONObject throw, which yields
     * "".
     */
    private static String tapOpenId(Context context) {
        String profileOpenId = currentTapProfileOpenId();
        if (!profileOpenId.isEmpty()) {
            return profileOpenId;
        }
        try {
            SharedPreferences preferences = context.getSharedPreferences("taptap_sharepreference",
                    Context.MODE_PRIVATE);
            JSONObject account = new JSONObject(preferences.getString("taptap_account", ""));
            return safe(account.optString("openid", ""));
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static String currentTapProfileOpenId() {
        try {
            // Looks up the class by name at run time. If the class is absent, a
            // ClassNotFoundException is caught and "" is returned.
            Class<?> profileClass = Class.forName("com.taptap.sdk.Profile");
            Method getCurrentProfile = profileClass.getDeclaredMethod("getCurrentProfile");
            getCurrentProfile.setAccessible(true);
            Object profile = getCurrentProfile.invoke(null);
            if (profile == null) {
                return "";
            }
            Method toJsonString = profileClass.getDeclaredMethod("toJsonString");
            toJsonString.setAccessible(true);
            Object json = toJsonString.invoke(profile);
            return json instanceof String ? safe(new JSONObject((String) json).optString("openid", "")) : "";
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static String localAdnId(Context context) {
        try {
            // init runs on every call before getUID is read.
            GUIDHelper.INSTANCE.init(context);
            return safe(GUIDHelper.INSTANCE.getUID());
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static int wxInstalledState(Context context) {
        try {
            return WXUtil.isWXInstalledThroughOpenSDK(context) ? 1 : 0;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    private static int connectType(Context context) {
        try {
            return NetworkUtils.getNetworkType(context);
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Negative sizes clamp to 0. A 1080 x 2400 portrait display and a 2400 x 1080 landscape one
     * both give {2400, 1080}. Unlike most helpers, this method does not catch exceptions.
     */
    public static int[] screenSize(Context context) {
        if (context == null) {
            return new int[] {0, 0};
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int width = Math.max(0, metrics.widthPixels);
        int height = Math.max(0, metrics.heightPixels);
        // The longer side is always reported first.
        return width >= height ? new int[] {width, height} : new int[] {height, width};
    }

    private static int cpuCount() {
        try {
            // Counts entries named cpu followed by digits, such as cpu0 or cpu7, so cpufreq and
            // cpuidle are excluded. An unreadable or empty directory falls back to
            // availableProcessors.
            File[] cores = new File("/sys/devices/system/cpu/").listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return file != null && file.getName().matches("cpu[0-9]+");
                }
            });
            return cores == null || cores.length == 0 ? Runtime.getRuntime().availableProcessors()
                    : cores.length;
        } catch (Throwable ignored) {
            return Runtime.getRuntime().availableProcessors();
        }
    }

    /**
     * Reads the data partition and returns [available, total] in bytes. With 4096-byte blocks and
     * 1000 free blocks, available is 4,096,000.
     */
    private static long[] diskSize() {
        try {
            StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
            long block = stat.getBlockSizeLong();
            long available = Math.max(0L, stat.getAvailableBlocksLong() * block);
            long total = Math.max(0L, stat.getBlockCountLong() * block);
            return new long[] {available, total};
        } catch (Throwable ignored) {
            return new long[] {0L, 0L};
        }
    }

    /**
     * Returns [total, available] from ActivityManager.MemoryInfo, the reverse order of diskSize.
     */
    private static long[] memorySize(Context context) {
        try {
            ActivityManager manager =
                    (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (manager == null) {
                return new long[] {0L, 0L};
            }
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            manager.getMemoryInfo(info);
            return new long[] {Math.max(0L, info.totalMem), Math.max(0L, info.availMem)};
        } catch (Throwable ignored) {
            return new long[] {0L, 0L};
        }
    }

    /**
     * Uses double-checked locking on the volatile cache, so only the first caller computes the
     * digest. Only the first signature is hashed.
     */
    private static String appSha1(Context context) {
        String cached = cachedAppSha1;
        if (cached != null) {
            return cached;
        }
        synchronized (AndroidDeviceFacts.class) {
            if (cachedAppSha1 != null) {
                return cachedAppSha1;
            }
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(
                        context.getPackageName(), PackageManager.GET_SIGNATURES);
                Signature[] signatures = info == null ? null : info.signatures;
                if (signatures == null || signatures.length == 0) {
                    cachedAppSha1 = "";
                    return cachedAppSha1;
                }
                byte[] digest = MessageDigest.getInstance("SHA1").digest(signatures[0].toByteArray());
                // A 20-byte SHA-1 digest gives 20 hex pairs plus 19 colons, which is 59
                // characters.
                StringBuilder value = new StringBuilder(digest.length * 3 - 1);
                for (int i = 0; i < digest.length; i++) {
                    if (i > 0) {
                        value.append(':');
                    }
                    // Masking turns a signed byte such as -1 into 255, which prints as "FF".
                    int octet = digest[i] & 0xff;
                    value.append("0123456789ABCDEF".charAt(octet >>> 4));
                    value.append("0123456789ABCDEF".charAt(octet & 0x0f));
                }
                cachedAppSha1 = value.toString();
                return cachedAppSha1;
            } catch (Throwable ignored) {
                cachedAppSha1 = "";
                return cachedAppSha1;
            }
        }
    }

    /**
     * Returns true for a large or bigger screen-layout class. Otherwise it computes the physical
     * diagonal: 1200 x 1920 pixels at 240 dpi is 5 x 8 inches, about 9.4 inches, so the device
     * counts as a pad. Non-positive dpi returns false.
     */
    private static boolean isPad(Context context) {
        try {
            if ((context.getResources().getConfiguration().screenLayout
                    & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
                return true;
            }
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            if (metrics.xdpi <= 0.0f || metrics.ydpi <= 0.0f) {
                return false;
            }
            double x = metrics.widthPixels / (double) metrics.xdpi;
            double y = metrics.heightPixels / (double) metrics.ydpi;
            return Math.sqrt(x * x + y * y) >= 7.0;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean isSandbox() {
        // Only the presence of the system property matters, not its value.
        return System.getProperties().get("flag_running_in_sandbox") != null;
    }

    public static String packageName(Context context) {
        if (context == null) {
            return "";
        }
        try {
            return safe(context.getPackageName());
        } catch (Throwable ignored) {
            return "";
        }
    }

    public static String versionName(Context context) {
        if (context == null) {
            return "";
        }
        try {
            PackageInfo info =
                    context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info == null ? "" : safe(info.versionName);
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * On P and later, Application.getProcessName is used, and an empty result returns "" without
     * trying the fallbacks. On older versions the current pid is matched against running
     * processes, and then the process name from applicationInfo is used.
     */
    public static String processName(Context context) {
        if (context == null) {
            return "";
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return safe(Application.getProcessName());
            }
            int pid = Process.myPid();
            ActivityManager manager =
                    (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes =
                    manager == null ? null : manager.getRunningAppProcesses();
            if (processes != null) {
                for (ActivityManager.RunningAppProcessInfo process : processes) {
                    if (process != null && process.pid == pid) {
                        return safe(process.processName);
                    }
                }
            }
        } catch (Throwable ignored) {
            // Fall back to the application's process name below.
        }
        try {
            return safe(context.getApplicationInfo().processName);
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Strings longer than 40 characters keep only their first 40. Null becomes "".
     */
    private static String bounded(String value) {
        String safe = safe(value);
        return safe.length() <= 40 ? safe : safe.substring(0, 40);
    }

    private static String oaid() {
        try {
            return safe(OaidHelper.getInstance().getOaid());
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static String oaidManufacturer() {
        try {
            return safe(OaidHelper.getInstance().getOaidManufacturer());
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static String gaid() {
        try {
            return safe(OaidHelper.getInstance().getGaid());
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static String safe(String value) {
        return safe(value, "");
    }

    /**
     * Both null and an empty string yield the fallback. For example, a null Build.VERSION.RELEASE
     * becomes "unknown" in the bootstrap facts.
     */
    private static String safe(String value, String fallback) {
        return value == null || value.length() == 0 ? fallback : value;
    }
}
