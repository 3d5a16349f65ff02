package com.tapsdk.tapad.internal.runtime.bundle;

import java.util.regex.Pattern;

/**
 * Valid bundle ids. Only lowercase letters, digits, '_' and '-' are allowed.
 */
public final class BundleId {
    /** Stable id of the core bundle. */
    public static final String CORE = "core";
    /** Stable id of the style bundle. */
    public static final String STYLE = "style";

    private static final Pattern VALID = Pattern.compile("[a-z0-9_-]+");
    private static final String MEDIATION_CORE_STORAGE = "core_mediation";

    private BundleId() {
    }

    /** Returns true if {@code id} is a valid bundle id. */
    public static boolean isValid(String id) {
        return id != null && !id.isEmpty() && VALID.matcher(id).matches();
    }

    /**
     * Same as product 1, which never remaps an id.
     */
    public static String storageId(String bundleId) {
        return storageIdForProduct(bundleId, 1);
    }

    /**
     * Only the core id under product 2 maps to "core_mediation"; every other id, valid or not,
     * passes through unchanged.
     */
    public static String storageIdForProduct(String bundleId, int adProduct) {
        return CORE.equals(bundleId)
                && adProduct == 2
                ? MEDIATION_CORE_STORAGE : bundleId;
    }

    public static boolean usesIsolatedRegistry() {
        return usesIsolatedRegistryForProduct(1);
    }

    public static boolean usesIsolatedRegistryForProduct(int adProduct) {
        return adProduct == 2;
    }
}
