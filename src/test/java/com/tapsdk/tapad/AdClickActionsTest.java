/*
 * Runs the ad click paths end to end under Robolectric: each test loads a banner for a space id,
 * shows it in a visible activity, clicks its tagged title and checks what the click opened. setUp
 * builds the host activity and initialises the SDK before each test, and tearDown clears the
 * pre-jump hook and destroys the runtime so neither carries into the next test. Waiting is done by
 * idling the paused main looper until a condition holds.
 */
package com.tapsdk.tapad;

import static com.tapsdk.tapad.AdTestHarness.clickTagged;
import static com.tapsdk.tapad.AdTestHarness.findView;
import static com.tapsdk.tapad.AdTestHarness.idleUntil;
import static com.tapsdk.tapad.AdTestHarness.idleUntilNextStartedActivity;
import static com.tapsdk.tapad.AdTestHarness.initSdk;
import static com.tapsdk.tapad.AdTestHarness.request;
import static com.tapsdk.tapad.AdTestHarness.visibleActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.plugin.WebViewDialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stub.engine.StubAdServer;

/**
 * What an ad click does, through the SDK's own classes, against the stand-ins in stubs/: a
 * landing-page creative (space 1001) opens WebViewDialogFragment over the ad, a deep-link
 * creative (space 1002) asks the pre-conversion hook before starting the link's Intent.
 */
@RunWith(RobolectricTestRunner.class)
public class AdClickActionsTest {

    private Activity activity;

    @Before
    public void setUp() {
        activity = visibleActivity();
        initSdk(activity);
    }

    @After
    public void tearDown() {
        TapAdSdk.preJump(null);
        DirichletRuntime.getInstance().destroy();
    }

    @Test
    public void landingPageOpensOverTheAdWithWorkingBackAndClose() {
        clickBanner(1001);
        // The dialog appears asynchronously, so the test idles until the fragment manager holds
        // one before reading it.
        idleUntil(() -> activity.getFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof WebViewDialogFragment));
        WebViewDialogFragment dialog = (WebViewDialogFragment) activity.getFragmentManager().getFragments().stream()
                .filter(f -> f instanceof WebViewDialogFragment).findFirst().get();
        assertTrue(dialog.getDialog().isShowing());
        WebView webView = find(dialog.getView(), WebView.class);
        String landing = shadowOf(webView).getLastLoadedUrl();
        // The loaded URL must fall under the landing path for space 1001 on the test server; the
        // URL itself is the failure message.
        assertTrue(landing, landing.startsWith(StubAdServer.baseUrl() + "/landing/1001/"));
        // Back steps through the page's history first; close dismisses the dialog.
        shadowOf(webView).pushEntryToHistory(landing);
        // With two history entries, back must step to the first entry rather than close the
        // dialog.
        shadowOf(webView).pushEntryToHistory(landing + "?more");
        // The back and close controls are looked up by their content descriptions.
        find(dialog.getView(), "返回落地页").performClick();
        assertEquals(landing, webView.getUrl());
        assertTrue(dialog.getDialog().isShowing());
        find(dialog.getView(), "关闭落地页").performClick();
        // Dismissal removes the fragment on a later looper pass, so the test waits instead of
        // asserting at once.
        idleUntil(() -> !dialog.isAdded());
    }

    @Test
    public void deepLinkAsksTheHookBeforeStartingTheIntent() {
        List<Map<String, Object>> asked = new ArrayList<>();
        // asked.add returns true, so this hook answers true; that is the case where no Activity
        // may be started.
        TapAdSdk.preJump((context, attribution) -> asked.add(attribution));
        clickBanner(1002);
        idleUntil(() -> !asked.isEmpty());
        assertEquals("skyrally://event/spring", asked.get(0).get("link"));
        // getNextStartedActivity being null shows the hook's answer kept the deep link from
        // starting.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Both a cleared hook (null) and a hook answering false must let the click start the VIEW
        // Intent for the link.
        for (MediaPreConversionHook hook : new MediaPreConversionHook[]{null, (context, attribution) -> false}) {
            TapAdSdk.preJump(hook);
            clickBanner(1002);
            // Taking the Intent removes it from the started queue, so the second pass waits for a
            // new start.
            Intent started = idleUntilNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals("skyrally://event/spring", started.getDataString());
        }
    }

    /** Loads a banner of the space, shows it in the activity and clicks its creative. */
    private void clickBanner(long spaceId) {
        // One-element arrays let the anonymous listeners store results that the polling conditions
        // read.
        TapBannerAd[] ad = new TapBannerAd[1];
        TapAdManager.get().createAdNative(activity).loadBannerAd(request(spaceId), new TapAdNative.BannerAdListener() {
            public void onError(int code, String message) { }
            public void onBannerAdLoad(TapBannerAd bannerAd) { ad[0] = bannerAd; }
        });
        idleUntil(() -> ad[0] != null);
        boolean[] clicked = new boolean[1];
        ad[0].setBannerInteractionListener(new TapBannerAd.BannerInteractionListener() {
            public void onAdShow() { }
            public void onAdClick() { clicked[0] = true; }
            public void onAdClose() { }
            public void onAdValidShow() { }
        });
        View banner = ad[0].getBannerView();
        // A fixed height of 300 gives the banner room to lay out inside the content view.
        activity.addContentView(banner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300));
        // Waits for the engine to render the title, clicks it, then waits until onAdClick has
        // fired.
        clickTagged(banner, "creative.title", () -> clicked[0]);
    }

    /** The first view of the type, or with the content description. */
    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View root, Object what) {
        // A Class argument matches by type; any other value matches a view whose content
        // description equals it. The cast to T is unchecked, so a wrong type fails only where the
        // caller assigns it.
        return (T) findView(root, view -> what instanceof Class ? ((Class<?>) what).isInstance(view)
                : what.equals(view.getContentDescription()));
    }
}
