/*
 * Checks that snapshotForLoadAttempt copies a request's fields into a new object but gives the
 * copy its own non-empty request id, different from the original's and from another snapshot's.
 */
package com.tapsdk.tapad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdRequestTest {

    @Test
    public void eachLoadAttemptGetsAnIndependentCopyWithAFreshRequestId() {
        AdRequest request = new AdRequest.Builder().withSpaceId(0L).withUserId("u")
                .withRewardAmount(5).withExpressViewAcceptedSize(320, 50).build();
        AdRequest first = request.snapshotForLoadAttempt();
        AdRequest second = request.snapshotForLoadAttempt();

        assertNotSame(request, first);
        assertEquals(0L, first.spaceId);
        assertEquals("u", first.userId);
        assertEquals(5, first.rewardAmount);
        assertEquals(50, first.expressViewAcceptedHeight);
        assertFalse(request.requestId.isEmpty());
        assertFalse(first.requestId.isEmpty());
        assertNotEquals(request.requestId, first.requestId);
        // Two snapshots of the same request still differ, so the id is made on each call rather
        // than copied.
        assertNotEquals(first.requestId, second.requestId);
    }
}
