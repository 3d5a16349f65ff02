package com.tapsdk.tapad;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

/** What the end-to-end ad tests share: the host Activity and SDK setup, idling the main looper, finding views. */
final class AdTestHarness {

    private AdTestHarness() {
    }

    /** An Activity set up with window focus and made visible, so the ad views in it render. */
    static Activity visibleActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true).get();
        makeVisible(activity);
        return activity;
    }

    /**
     * Under Robolectric the window is added without app visibility, so views report GONE and
     * inline surfaces would never render.
     */
    static void makeVisible(Activity activity) {
        ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView().getViewRootImpl(),
                "handleAppVisibility", ReflectionHelpers.ClassParameter.from(boolean.class, true));
    }

    static void initSdk(Activity activity) {
        TapAdSdk.init(activity, new TapAdConfig.Builder().withMediaId(1L)
                .withMediaKey(String.join("", Collections.nCopies(64, "k"))).build());
    }

    static AdRequest request(long spaceId) {
        return new AdRequest.Builder().withSpaceId(spaceId).build();
    }

    /** The main looper is paused: run it, and let the SDK's threads work, until the condition holds. */
    static void idleUntil(BooleanSupplier condition) {
        idleUntil(condition, () -> "condition not reached");
    }

    /** As {@link #idleUntil(BooleanSupplier)}, failing with the message as it reads after the wait. */
    static void idleUntil(BooleanSupplier condition, Supplier<String> failureMessage) {
        long deadline = System.nanoTime() + Duration.ofSeconds(15).toNanos();
        while (!condition.getAsBoolean() && System.nanoTime() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        assertTrue(failureMessage.get(), condition.getAsBoolean());
    }

    /** Waits for the next Activity start and takes its Intent. */
    static Intent idleUntilNextStartedActivity() {
        idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Launches the Activity that the SDK started, as the system would, and makes it visible. */
    static Activity launchStartedActivity() {
        Intent intent = idleUntilNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) ReflectionHelpers.loadClass(
                AdTestHarness.class.getClassLoader(), intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        makeVisible(activity);
        return activity;
    }

    /** Waits for the engine's drawing of the tagged view, clicks it, and waits for the condition. */
    static void clickTagged(View root, String viewId, BooleanSupplier afterClick) {
        idleUntil(() -> findTagged(root, viewId) != null);
        findTagged(root, viewId).performClick();
        idleUntil(afterClick);
    }

    /** The view the engine tagged with the id (under R.id.tapad_dirichlet_view_id_tag). */
    static View findTagged(View root, String viewId) {
        return findView(root, view -> viewId.equals(view.getTag(R.id.tapad_dirichlet_view_id_tag)));
    }

    static View findByText(View root, String text) {
        return findView(root, view -> view instanceof TextView && text.contentEquals(((TextView) view).getText()));
    }

    /** The first view, depth first, that matches. */
    static View findView(View view, Predicate<View> matches) {
        if (matches.test(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findView(((ViewGroup) view).getChildAt(i), matches);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
