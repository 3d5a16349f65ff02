/*
 * Loads reward video and interstitial ads, shows them from an Activity, and launches the ad
 * Activity that the show started. It then clicks the creative's tagged title and close views to
 * check the full listener sequence and that the ad Activity finishes. Load and interaction
 * callbacks all append to the shared events list. loadReward and loadInterstitial block in
 * idleUntil until the ad arrives. rewardListener and interstitialListener build listeners that
 * write to that same list. The third test checks refusals: showing on a finishing Activity, and
 * showing the same ad twice.
 */
package com.tapsdk.tapad;

import static com.tapsdk.tapad.AdTestHarness.clickTagged;
import static com.tapsdk.tapad.AdTestHarness.idleUntil;
import static com.tapsdk.tapad.AdTestHarness.initSdk;
import static com.tapsdk.tapad.AdTestHarness.launchStartedActivity;
import static com.tapsdk.tapad.AdTestHarness.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.plugin.stub.PortraitActivity;
import com.tapsdk.tapad.internal.runtime.plugin.stub.PortraitTranslucentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Reward video and interstitial end to end, as an app calls them, against the engine and ad
 * server stand-ins in stubs/ (space ids from stubs/stub/engine/ad-inventory.json): the show
 * opens the ad Activity, which renders the creative, reports the show, a click and the close.
 */
@RunWith(RobolectricTestRunner.class)
public class FullscreenAdFormatsTest {

    /**
     * Synchronized because the callbacks and the idleUntil conditions both touch it; the
     * assertions compare its exact order.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private Activity activity;
    private TapAdNative adNative;

    @Before
    public void setUp() {
        // setup() takes the host Activity to resumed before initSdk, and the shows start the ad
        // Activities from it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        initSdk(activity);
        adNative = TapAdManager.get().createAdNative(activity);
    }

    @After
    public void tearDown() {
        // Destroys the runtime after each test, so the next initSdk starts a fresh one.
        DirichletRuntime.getInstance().destroy();
    }

    @Test
    public void rewardVideoShowsRewardsClicksAndCloses() {
        // loadReward returns only after the cached callback, so both load events are already
        // recorded here.
        TapRewardVideoAd ad = loadReward();
        assertEquals(Arrays.asList("loaded", "cached"), events);
        // Cleared so the interaction assertion starts from the show.
        events.clear();
        ad.setRewardAdInteractionListener(rewardListener());
        ad.showRewardVideoAd(activity);
        // Reward plays in PortraitActivity, which launchStartedActivity creates from the intent
        // the show started.
        Activity adActivity = launchStartedActivity();
        assertEquals(PortraitActivity.class, adActivity.getClass());
        click(adActivity, "creative.title", "click");
        click(adActivity, "creative.close", "close");
        // Show, valid show, video complete and the reward all arrive before the click. The reward
        // echoes the request's amount and name as "true 5 coins".
        assertEquals(Arrays.asList("show", "validShow", "complete", "reward true 5 coins", "click", "close"),
                events);
        // Tapping the close view finishes the ad Activity.
        assertTrue(adActivity.isFinishing());
    }

    @Test
    public void interstitialShowsClicksAndCloses() {
        TapInterstitialAd ad = loadInterstitial();
        ad.setInteractionListener(interstitialListener());
        ad.show(activity);
        Activity adActivity = launchStartedActivity();
        // The interstitial opens in the translucent portrait Activity rather than in the reward's
        // Activity.
        assertEquals(PortraitTranslucentActivity.class, adActivity.getClass());
        click(adActivity, "creative.title", "click");
        click(adActivity, "creative.close", "close");
        assertEquals(Arrays.asList("show", "validShow", "click", "close"), events);
        assertTrue(adActivity.isFinishing());
    }

    @Test
    public void showOnFinishingActivityOrWhenNotReadyGetsThePresentersAnswer() {
        TapRewardVideoAd reward = loadReward();
        reward.setRewardAdInteractionListener(rewardListener());
        // Two interstitials are loaded: the first is only shown on the finishing Activity, and the
        // second is shown twice on the live one.
        TapInterstitialAd first = loadInterstitial();
        first.setInteractionListener(interstitialListener());
        TapInterstitialAd second = loadInterstitial();
        second.setInteractionListener(interstitialListener());
        events.clear();
        Activity finishing = Robolectric.buildActivity(Activity.class).setup().get();
        // The Activity is finished before the shows, so both presenters see a finishing Activity.
        finishing.finish();
        reward.showRewardVideoAd(finishing);
        first.show(finishing);
        // The refused reward reports onVideoError and the refused interstitial reports onAdError,
        // in call order.
        assertEquals(Arrays.asList("videoError", "error"), events);
        events.clear();
        // Each ad is shown twice in a row on the live Activity.
        reward.showRewardVideoAd(activity);
        reward.showRewardVideoAd(activity);
        second.show(activity);
        second.show(activity);
        List<String> started = new ArrayList<>();
        // Each poll drains all queued started-activity intents, so the PortraitActivity starts can
        // be counted once the interstitial's error has arrived.
        idleUntil(() -> {
            for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
                started.add(intent.getComponent().getClassName());
            }
            return events.contains("error") && started.contains(PortraitActivity.class.getName());
        });
        // The second reward show is refused silently and starts no second Activity, the second
        // interstitial show ends in an error.
        assertEquals(Collections.singletonList("error"), events);
        // Exactly one reward Activity was started; if not, the message lists every class that was
        // started.
        assertEquals(started.toString(), 1, Collections.frequency(started, PortraitActivity.class.getName()));
    }

    private TapRewardVideoAd.RewardAdInteractionListener rewardListener() {
        return new TapRewardVideoAd.RewardAdInteractionListener() {
            public void onAdShow(TapRewardVideoAd a) { events.add("show"); }
            public void onAdValidShow(TapRewardVideoAd a) { events.add("validShow"); }
            public void onAdClick(TapRewardVideoAd a) { events.add("click"); }
            public void onAdClose(TapRewardVideoAd a) { events.add("close"); }
            public void onVideoComplete(TapRewardVideoAd a) { events.add("complete"); }
            public void onSkippedVideo(TapRewardVideoAd a) { events.add("skipped"); }
            public void onVideoError(TapRewardVideoAd a) { events.add("videoError"); }
            public void onRewardVerify(TapRewardVideoAd a, boolean verify, int amount, String name,
                                       int code, String msg) {
                // Only the verify flag, amount and name are recorded; code and msg are ignored.
                events.add("reward " + verify + " " + amount + " " + name);
            }
        };
    }

    private TapRewardVideoAd loadReward() {
        TapRewardVideoAd[] ad = new TapRewardVideoAd[1];
        // The Builder is used instead of request() so that the reward name and amount are set;
        // onRewardVerify reports them back.
        adNative.loadRewardVideoAd(new AdRequest.Builder().withSpaceId(4001).withRewardName("coins")
                .withRewardAmount(5).build(), new TapAdNative.RewardVideoAdListener() {
                    public void onError(int code, String message) { events.add("error " + code); }
                    public void onRewardVideoAdLoad(TapRewardVideoAd rewardVideoAd) { events.add("loaded"); }
                    public void onRewardVideoCached(TapRewardVideoAd rewardVideoAd) {
                        events.add("cached");
                        // The ad is handed out from the cached callback, not the loaded one, so
                        // callers get it only after caching has been reported.
                        ad[0] = rewardVideoAd;
                    }
                });
        idleUntil(() -> ad[0] != null);
        return ad[0];
    }

    private TapInterstitialAd loadInterstitial() {
        TapInterstitialAd[] ad = new TapInterstitialAd[1];
        adNative.loadInterstitialAd(request(3001), new TapAdNative.InterstitialAdListener() {
            public void onError(int code, String message) { events.add("error " + code); }
            public void onInterstitialAdLoad(TapInterstitialAd interstitialAd) { ad[0] = interstitialAd; }
        });
        idleUntil(() -> ad[0] != null);
        return ad[0];
    }

    private TapInterstitialAd.InterstitialAdInteractionListener interstitialListener() {
        return new TapInterstitialAd.InterstitialAdInteractionListener() {
            public void onAdShow() { events.add("show"); }
            public void onAdClick() { events.add("click"); }
            public void onAdClose() { events.add("close"); }
            public void onAdValidShow() { events.add("validShow"); }
            public void onAdError() { events.add("error"); }
        };
    }

    /** Waits for the engine's drawing of the view, clicks it, and waits for the app's event. */
    private void click(Activity adActivity, String viewId, String event) {
        clickTagged(adActivity.getWindow().getDecorView(), viewId, () -> events.contains(event));
    }
}
