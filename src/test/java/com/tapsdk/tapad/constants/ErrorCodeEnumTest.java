/*
 * Checks that every ErrorCodeEnum constant has a positive code that no other constant shares, that
 * fromCode maps each code back to its constant, and that unknown codes such as -1 and
 * Integer.MIN_VALUE map to UNKNOWN_ERROR.
 */
package com.tapsdk.tapad.constants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ErrorCodeEnumTest {

    @Test
    public void codesArePositiveDistinctAndFromCodeIsTotal() {
        Set<Integer> codes = new HashSet<>();
        for (ErrorCodeEnum value : ErrorCodeEnum.values()) {
            assertTrue(value.getCode() > 0);
            // Set.add answers false for a code already seen, so a duplicate fails here.
            assertTrue(codes.add(value.getCode()));
            assertEquals(value, ErrorCodeEnum.fromCode(value.getCode()));
        }
        assertEquals(ErrorCodeEnum.UNKNOWN_ERROR, ErrorCodeEnum.fromCode(-1));
        assertEquals(ErrorCodeEnum.UNKNOWN_ERROR, ErrorCodeEnum.fromCode(Integer.MIN_VALUE));
    }
}
