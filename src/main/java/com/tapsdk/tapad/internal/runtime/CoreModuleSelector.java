package com.tapsdk.tapad.internal.runtime;

/** Maps core module names to domains and picks the AOT ABI for the current process. */
public final class CoreModuleSelector {
    private CoreModuleSelector() {
    }

    public static final String CORE_MODULE_NAME = "core";
    public static final int DOMAIN_NONE = 0;
    public static final int DOMAIN_CORE = 3;
    public static final String WASM_ENTRY = "core/module.wasm";

    private static final String ABI_ARMEABI_V7A = "armeabi-v7a";
    private static final String ABI_ARM64_V8A = "arm64-v8a";

    public static int domainForModuleName(String moduleName) {
        // Null or any other name maps to DOMAIN_NONE.
        return CORE_MODULE_NAME.equals(moduleName) ? DOMAIN_CORE : DOMAIN_NONE;
    }

    /**
     * The core artifact has no native AOT entry; always null.
     */
    public static String aotEntryForAbi(String abi) {
        // The abi argument is ignored.
        return null;
    }

    public static String preferredProcessAotAbi(String[] supportedAbis) {
        return preferredProcessAotAbi(supportedAbis, android.os.Process.is64Bit());
    }

    public static String preferredProcessAotAbi(String[] supportedAbis, Boolean current64Bit) {
        if (supportedAbis == null) return null;
        // Select by the process' own data model before consulting generic ABI order. A 32-bit app on
        // a 64-bit device can still list arm64 first in Build.SUPPORTED_ABIS.
        if (Boolean.TRUE.equals(current64Bit)) {
            // A 64-bit process accepts only arm64-v8a, and a 32-bit process only armeabi-v7a; the
            // other ARM ABI is never a fallback.
            return containsAbi(supportedAbis, ABI_ARM64_V8A) ? ABI_ARM64_V8A : null;
        }
        if (Boolean.FALSE.equals(current64Bit)) {
            return containsAbi(supportedAbis, ABI_ARMEABI_V7A) ? ABI_ARMEABI_V7A : null;
        }
        // With an unknown data model (null), the first ARM ABI in list order wins.
        for (String abi : supportedAbis) if (isSupportedAotAbi(abi)) return abi;
        return null;
    }

    private static boolean containsAbi(String[] supportedAbis, String abi) {
        if (supportedAbis == null || abi == null) return false;
        for (String supported : supportedAbis) {
            if (abi.equals(supported)) return true;
        }
        return false;
    }

    private static boolean isSupportedAotAbi(String abi) {
        return ABI_ARM64_V8A.equals(abi) || ABI_ARMEABI_V7A.equals(abi);
    }

}
