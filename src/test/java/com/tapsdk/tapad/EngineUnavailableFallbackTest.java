/*
 * Runs the ad formats while StubEngine.unavailable is set, so the engine cannot start. setUp sets
 * the flag before initialising the SDK, and tearDown clears it before destroying the runtime.
 * Reward loading must end in a single onError with the internal-error code. Splash, banner,
 * interstitial, express feed and native feed loads each deliver an ad, and that ad reports its
 * show and valid show; all except the native ad are then closed through their close control.
 * Listener callbacks append labelled strings to the shared events list. closeAfterValidShow waits
 * on that list, taps the close control found by its text, and waits for one more event, so each
 * test can compare the whole sequence at the end.
 */
package com.tapsdk.tapad;

import static com.tapsdk.tapad.AdTestHarness.findByText;
import static com.tapsdk.tapad.AdTestHarness.idleUntil;
import static com.tapsdk.tapad.AdTestHarness.initSdk;
import static com.tapsdk.tapad.AdTestHarness.request;
import static com.tapsdk.tapad.AdTestHarness.visibleActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tapsdk.tapad.constants.ErrorCodeEnum;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stub.engine.StubEngine;

/**
 * When the engine cannot start (the stand-in's nativeInit answers 0), reward answers onError and
 * the other formats deliver the SDK's local fallback ads, which show and close.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineUnavailableFallbackTest {

    /**
     * Appended to by listener callbacks and read by idleUntil conditions; the exact order matters
     * to the final equality assertions.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private Activity activity;
    private TapAdNative adNative;

    @Before
    public void setUp() {
        // Set before initSdk and before any load, so every request in the test runs with the
        // engine unavailable.
        StubEngine.unavailable = true;
        activity = visibleActivity();
        initSdk(activity);
        adNative = TapAdManager.get().createAdNative(activity);
    }

    @After
    public void tearDown() {
        // The flag is reset before destroy(), so it is cleared even if destroy throws.
        StubEngine.unavailable = false;
        DirichletRuntime.getInstance().destroy();
    }

    @Test
    public void rewardAnswersError() {
        // Reward has no fallback ad: the test expects one error with INTERNAL_ERROR's code, and
        // neither a loaded nor a cached event.
        adNative.loadRewardVideoAd(request(4001), new TapAdNative.RewardVideoAdListener() {
            public void onError(int code, String message) { events.add("error " + code); }
            public void onRewardVideoAdLoad(TapRewardVideoAd ad) { events.add("loaded"); }
            public void onRewardVideoCached(TapRewardVideoAd ad) { events.add("cached"); }
        });
        idleUntil(() -> !events.isEmpty());
        assertEquals(Collections.singletonList("error " + ErrorCodeEnum.INTERNAL_ERROR.getCode()), events);
    }

    @Test
    public void splashAndBannerFallbacksShowAndClose() {
        // One-element arrays carry the loaded ads out of the anonymous listeners, which can only
        // capture effectively final locals.
        TapSplashAd[] splash = new TapSplashAd[1];
        adNative.loadSplashAd(request(2001), new TapAdNative.SplashAdListener() {
            public void onError(int code, String message) { events.add("error " + code); }
            public void onSplashAdLoad(TapSplashAd ad) { splash[0] = ad; }
        });
        idleUntil(() -> splash[0] != null);
        splash[0].setSplashInteractionListener(new TapSplashAd.AdInteractionListener() {
            public void onAdShow() { events.add("splash show"); }
            public void onAdValidShow() { events.add("splash validShow"); }
            public void onAdClick() { events.add("splash click"); }
            public void onAdSkip() { events.add("splash skip"); }
            public void onAdTimeOver() { events.add("splash timeOver"); }
        });
        // The splash view is attached full screen to the Activity's content, where it can report
        // its show and valid show.
        View splashView = splash[0].getSplashView(activity);
        activity.addContentView(splashView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The splash's close control is its skip text, so closing the splash is reported as
        // onAdSkip rather than as a close.
        closeAfterValidShow(splashView, "跳过", "splash");

        TapBannerAd[] banner = new TapBannerAd[1];
        adNative.loadBannerAd(request(1001), new TapAdNative.BannerAdListener() {
            public void onError(int code, String message) { events.add("error " + code); }
            public void onBannerAdLoad(TapBannerAd ad) { banner[0] = ad; }
        });
        idleUntil(() -> banner[0] != null);
        banner[0].setBannerInteractionListener(new TapBannerAd.BannerInteractionListener() {
            public void onAdShow() { events.add("banner show"); }
            public void onAdClick() { events.add("banner click"); }
            public void onAdClose() { events.add("banner close"); }
            public void onAdValidShow() { events.add("banner validShow"); }
        });
        View bannerView = banner[0].getBannerView();
        // The banner gets a fixed height of 300 pixels within the Activity's content.
        activity.addContentView(bannerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300));
        // The banner's close control is the multiplication sign, given here as a Unicode escape.
        closeAfterValidShow(bannerView, "\u00d7", "banner");
        // The sequence shows that each fallback reported its show and valid show before its close,
        // and that no click or error event occurred.
        assertEquals(Arrays.asList("splash show", "splash validShow", "splash skip",
                "banner show", "banner validShow", "banner close"), events);
    }

    @Test
    public void interstitialFallbackShowsAndCloses() {
        TapInterstitialAd[] ad = new TapInterstitialAd[1];
        adNative.loadInterstitialAd(request(3001), new TapAdNative.InterstitialAdListener() {
            public void onError(int code, String message) { events.add("error " + code); }
            public void onInterstitialAdLoad(TapInterstitialAd interstitialAd) { ad[0] = interstitialAd; }
        });
        idleUntil(() -> ad[0] != null);
        ad[0].setInteractionListener(new TapInterstitialAd.InterstitialAdInteractionListener() {
            public void onAdShow() { events.add("show"); }
            public void onAdClick() { events.add("click"); }
            public void onAdClose() { events.add("close"); }
            public void onAdValidShow() { events.add("validShow"); }
            public void onAdError() { events.add("error"); }
        });
        ad[0].show(activity);
        // The interstitial fallback is shown as a Dialog, so the test waits for Robolectric to
        // record the latest dialog instead of launching an Activity.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The format argument is empty because this listener's events carry no prefix.
        closeAfterValidShow(dialog.getWindow().getDecorView(), "关闭", "");
        assertEquals(Arrays.asList("show", "validShow", "close"), events);
        // Closing must also dismiss the dialog.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void feedFallbacksShowAndClose() {
        List<TapFeedAd> express = new ArrayList<>();
        adNative.loadExpressFeedAd(request(5001), new TapAdNative.FeedAdListener() {
            public void onError(int code, String message) { events.add("error " + code); }
            public void onFeedAdLoad(List<TapFeedAd> feedAds) { express.addAll(feedAds); }
        });
        idleUntil(() -> !express.isEmpty());
        // The express fallback delivers exactly one ad.
        assertEquals(1, express.size());
        express.get(0).setExpressRenderListener(new TapFeedAd.ExpressRenderListener() {
            public void onRenderSuccess(View view) { events.add("express render"); }
            public void onRenderFail(View view, TapFeedAd feedAd, int code, String msg) { events.add("fail"); }
            public void onAdClosed(View view) { events.add("express close"); }
            public void onAdShow(View view) { events.add("express show"); }
            public void onAdValidShow(View view) { events.add("express validShow"); }
            public void onAdClicked(View view) { events.add("express click"); }
        });
        // render is called before getAdView, and its render success is the first event expected
        // from this ad.
        express.get(0).render(activity, null);
        View expressView = express.get(0).getAdView();
        activity.addContentView(expressView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 400));
        // The same multiplication sign as the banner's, written here as the literal character.
        closeAfterValidShow(expressView, "×", "express");

        List<TapFeedAd> natives = new ArrayList<>();
        // The native load uses the same space id as the express load.
        adNative.loadNativeFeedAd(request(5001), new TapAdNative.NativeFeedAdListener() {
            public void onError(int code, String message) { events.add("error " + code); }
            public void onNativeFeedAdLoad(List<TapFeedAd> feedAds) { natives.addAll(feedAds); }
        });
        idleUntil(() -> !natives.isEmpty());
        FrameLayout card = new FrameLayout(activity);
        // An empty clickable-view list is passed, so the native fallback is expected to report
        // only its show and valid show, and no close is tapped.
        natives.get(0).registerViewForInteraction(activity, card, Collections.emptyList(), null, null, null,
                null, new TapFeedAd.AdInteractionListener() {
                    public void onAdShow(TapFeedAd feedAd) { events.add("native show"); }
                    public void onDistinctAdShow(TapFeedAd feedAd) { }
                    public void onAdClicked(View view, TapFeedAd feedAd) { events.add("native click"); }
                    public void onAdCreativeClick(View view, TapFeedAd feedAd) { events.add("native creative"); }
                    public void onAdValidView(TapFeedAd feedAd) { events.add("native validShow"); }
                });
        // The ad view goes into the card before the card is added to the Activity's content.
        card.addView(natives.get(0).getAdView());
        activity.addContentView(card, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 800));
        idleUntil(() -> events.contains("native validShow"));
        assertEquals(Arrays.asList("express render", "express show", "express validShow", "express close",
                "native show", "native validShow"), events);
    }

    /** Waits for the fallback's valid show, then taps its close control (found by its text). */
    private void closeAfterValidShow(View root, String closeText, String format) {
        // Example: "banner" gives the prefix "banner ", so the wait looks for "banner validShow";
        // an empty format looks for plain "validShow".
        String prefix = format.isEmpty() ? "" : format + " ";
        // Waiting for both the valid show and the close control keeps the tap from coming before
        // the valid show that the assertions expect ahead of the close.
        idleUntil(() -> events.contains(prefix + "validShow") && findByText(root, closeText) != null);
        // The size before the tap lets the next wait accept whichever event the close produces,
        // such as skip for the splash or close for the others. For example, 2 events before the
        // tap means waiting for a third.
        int before = events.size();
        findByText(root, closeText).performClick();
        idleUntil(() -> events.size() > before);
    }
}
