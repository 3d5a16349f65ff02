/*
 * Tests how ShowHostFacts turns host state into a bitmask of DirichletProtocol.ShowHostFact flags,
 * checking OWNER_ALIVE and PRESENTABLE, and which admission results count as rejections. For
 * fullscreen, a live Activity sets both bits, and so does null with true as the second argument; a
 * finished Activity, or null with false, sets neither. An inline view keeps only OWNER_ALIVE until
 * it is attached under the initialized lifecycle host and visible, and then the full MASK is set.
 */
package com.tapsdk.tapad.internal.runtime;

import static com.tapsdk.tapad.internal.runtime.generated.DirichletProtocol.ShowHostFact.MASK;
import static com.tapsdk.tapad.internal.runtime.generated.DirichletProtocol.ShowHostFact.OWNER_ALIVE;
import static com.tapsdk.tapad.internal.runtime.generated.DirichletProtocol.ShowHostFact.PRESENTABLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.tapsdk.tapad.internal.platform.AndroidLifecycleHost;
import com.tapsdk.tapad.internal.runtime.generated.DirichletProtocol;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShowHostFactsTest {

    /**
     * Masking results with this pair ignores any other fact bits, so the fullscreen asserts check
     * only these two.
     */
    private static final int OWNER_AND_PRESENTABLE = OWNER_ALIVE | PRESENTABLE;

    @Test
    public void onlyTheCoreAdmissionCodesAreRejections() {
        assertTrue(ShowHostFacts.isAdmissionRejection(DirichletProtocol.ShowAdmissionResult.REJECT_NOT_READY));
        assertTrue(ShowHostFacts.isAdmissionRejection(
                DirichletProtocol.ShowAdmissionResult.REJECT_INVALID_HOST_FACTS));
        // The negative codes -9350 and -9361, zero and one must not count as admission rejections.
        assertFalse(ShowHostFacts.isAdmissionRejection(-9350));
        assertFalse(ShowHostFacts.isAdmissionRejection(-9361));
        assertFalse(ShowHostFacts.isAdmissionRejection(0));
        assertFalse(ShowHostFacts.isAdmissionRejection(1));
    }

    @Test
    public void fullscreenOwnerIsAliveUntilFinishedAndOptionalOnlyWhenAsked() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        assertEquals(OWNER_AND_PRESENTABLE, ShowHostFacts.forFullscreen(activity, false) & OWNER_AND_PRESENTABLE);
        assertEquals(OWNER_AND_PRESENTABLE, ShowHostFacts.forFullscreen(null, true) & OWNER_AND_PRESENTABLE);
        assertEquals(0, ShowHostFacts.forFullscreen(null, false) & OWNER_AND_PRESENTABLE);
        activity.finish();
        // After finish the owner is no longer alive, even with true as the second argument, so
        // both bits drop.
        assertEquals(0, ShowHostFacts.forFullscreen(activity, true) & OWNER_AND_PRESENTABLE);
    }

    @Test
    public void inlineViewIsPresentableOnlyWhileAttachedAndShown() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // As TapAdSdk.init: the lifecycle host takes the resumed Activity and marks the foreground
        // (destroyed first: an earlier test's init would otherwise keep its own Application).
        AndroidLifecycleHost.getInstance().destroy(activity);
        AndroidLifecycleHost.getInstance().init(activity);
        FrameLayout view = new FrameLayout(activity);

        // A view that was never attached still has a live owner but is not presentable.
        assertEquals(OWNER_ALIVE, ShowHostFacts.forInline(view) & OWNER_AND_PRESENTABLE);
        activity.setContentView(view);
        // Idling the main looper lets the view's attach be processed before the check.
        shadowOf(Looper.getMainLooper()).idle();
        // Attached and visible, the view sets every bit in MASK.
        assertEquals(MASK, ShowHostFacts.forInline(view));
        view.setVisibility(View.INVISIBLE);
        // Making it INVISIBLE while it stays attached drops PRESENTABLE alone.
        assertEquals(OWNER_ALIVE, ShowHostFacts.forInline(view) & OWNER_AND_PRESENTABLE);
        // A null view yields no facts at all.
        assertEquals(0, ShowHostFacts.forInline(null));
    }
}
