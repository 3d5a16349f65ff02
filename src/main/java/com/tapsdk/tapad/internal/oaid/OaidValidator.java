/*
 * Decides whether a string is a usable OAID after trimming. Empty values, three fixed placeholder
 * forms, and values whose characters, ignoring hyphens, are 16 or more zeros are rejected;
 * sanitize returns the trimmed value or an empty string.
 */
package com.tapsdk.tapad.internal.oaid;

import android.text.TextUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class OaidValidator {

    private static final Set<String> INVALID_OAID_SET;

    static {
        Set<String> values = new HashSet<>();
        values.add("00000000-0000-0000-0000-000000000000");
        values.add("0000000000000000000000000000000000000000000000000000000000000000");
        values.add("00000-00000-00000-00000");
        INVALID_OAID_SET = Collections.unmodifiableSet(values);
    }

    private OaidValidator() {
    }

    private static boolean isAllZero(String value) {
        int length = value.length();
        if (length == 0) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            if (value.charAt(i) != '0') {
                return false;
            }
        }
        // Only runs of 16 or more zeros count; for example, four groups of four zeros joined by
        // hyphens give 16 zeros once the hyphens are removed and are rejected.
        return length >= 16;
    }

    public static boolean isInvalid(String value) {
        return !isValid(value);
    }

    public static boolean isValid(String value) {
        return isValidCandidate(normalize(value));
    }

    private static boolean isValidCandidate(String value) {
        if (TextUtils.isEmpty(value)) {
            return false;
        }
        if (INVALID_OAID_SET.contains(value)) {
            return false;
        }
        String hyphenless = value.replace("-", "");
        return hyphenless.length() <= 0 || !isAllZero(hyphenless);
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim();
    }

    public static String sanitize(String value) {
        String normalized = normalize(value);
        // Returning empty instead of null lets OaidHelper store the result and test it with
        // isEmpty.
        return isValidCandidate(normalized) ? normalized : "";
    }
}
