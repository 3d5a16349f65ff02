/*
 * Loads banner, splash, express feed and native feed ads, attaches their views to a visible
 * Activity, clicks the engine-drawn views by tag, and compares the listener events in order. Other
 * tests cover these: no-fill for a space without an ad; acceptance of user actions and rejection
 * of empty lists; media global settings echoed into a loaded ad; bid win and loss reports as the
 * engine receives them; and a memory trim after the app recycles a shown banner image. setUp
 * initialises the SDK against a fresh visible Activity, and tearDown destroys the runtime.
 * loadBanner and click wrap the harness helpers so each test reads as a straight script.
 */
package com.tapsdk.tapad;

import static com.tapsdk.tapad.AdTestHarness.clickTagged;
import static com.tapsdk.tapad.AdTestHarness.findTagged;
import static com.tapsdk.tapad.AdTestHarness.idleUntil;
import static com.tapsdk.tapad.AdTestHarness.initSdk;
import static com.tapsdk.tapad.AdTestHarness.request;
import static com.tapsdk.tapad.AdTestHarness.visibleActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.tapsdk.tapad.constants.ErrorCodeEnum;
import com.tapsdk.tapad.exceptions.AdException;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stub.engine.StubEngine;

/**
 * The inline formats end to end, as an app calls them, against the engine and ad server
 * stand-ins in stubs/ (space ids from stubs/stub/engine/ad-inventory.json).
 */
@RunWith(RobolectricTestRunner.class)
public class InlineAdFormatsTest {

    /**
     * Synchronized because the callbacks and the idleUntil conditions both touch it; most
     * assertions compare its exact order.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private Activity activity;
    private TapAdNative adNative;

    @Before
    public void setUp() {
        activity = visibleActivity();
        initSdk(activity);
        adNative = TapAdManager.get().createAdNative(activity);
    }

    @After
    public void tearDown() {
        DirichletRuntime.getInstance().destroy();
    }

    @Test
    public void bannerShowsClicksAndCloses() {
        TapBannerAd ad = loadBanner(1002);
        ad.setBannerInteractionListener(new TapBannerAd.BannerInteractionListener() {
            public void onAdShow() { events.add("show"); }
            public void onAdClick() { events.add("click"); }
            public void onAdClose() { events.add("close"); }
            public void onAdValidShow() { events.add("validShow"); }
        });
        View banner = ad.getBannerView();
        // The banner is attached to the Activity's content with a fixed height of 300 pixels
        // before any click.
        activity.addContentView(banner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300));
        click(banner, "creative.title", "click");
        click(banner, "creative.close", "close");
        // Show and valid show come before the click, and tapping the close view reports a close.
        assertEquals(Arrays.asList("show", "validShow", "click", "close"), events);
    }

    @Test
    public void splashShowsClicksAndSkips() {
        TapSplashAd[] ad = new TapSplashAd[1];
        adNative.loadSplashAd(request(2001), new TapAdNative.SplashAdListener() {
            public void onError(int code, String message) { events.add("error " + code); }
            public void onSplashAdLoad(TapSplashAd splashAd) { ad[0] = splashAd; }
        });
        idleUntil(() -> ad[0] != null);
        ad[0].setSplashInteractionListener(new TapSplashAd.AdInteractionListener() {
            public void onAdShow() { events.add("show"); }
            public void onAdValidShow() { events.add("validShow"); }
            public void onAdClick() { events.add("click"); }
            public void onAdSkip() { events.add("skip"); }
            public void onAdTimeOver() { events.add("timeOver"); }
        });
        View splash = ad[0].getSplashView(activity);
        activity.addContentView(splash, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        click(splash, "creative.title", "click");
        // The splash's close view reports a skip, not a close.
        click(splash, "creative.close", "skip");
        assertEquals(Arrays.asList("show", "validShow", "click", "skip"), events);
    }

    @Test
    public void expressFeedDeliversEachCreativeAndRenders() {
        List<TapFeedAd> ads = new ArrayList<>();
        adNative.loadExpressFeedAd(request(5001), new TapAdNative.FeedAdListener() {
            public void onError(int code, String message) { events.add("error " + code); }
            public void onFeedAdLoad(List<TapFeedAd> feedAds) { ads.addAll(feedAds); }
        });
        idleUntil(() -> !ads.isEmpty());
        // The express load delivers at least two ads; the second one's title is checked, and the
        // first is the one rendered.
        assertEquals("Clockwork Town", ads.get(1).getTitle());
        TapFeedAd ad = ads.get(0);
        ad.setExpressRenderListener(new TapFeedAd.ExpressRenderListener() {
            public void onRenderSuccess(View view) { events.add("renderSuccess"); }
            public void onRenderFail(View view, TapFeedAd feedAd, int code, String msg) { events.add("fail"); }
            public void onAdClosed(View view) { events.add("close"); }
            public void onAdShow(View view) { events.add("show"); }
            public void onAdValidShow(View view) { events.add("validShow"); }
            public void onAdClicked(View view) { events.add("click"); }
        });
        // render is called with a null second argument before the view is fetched and attached.
        ad.render(activity, null);
        View view = ad.getAdView();
        activity.addContentView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 400));
        click(view, "creative.title", "click");
        assertEquals("River Quest", ad.getTitle());
        // For this ad, show and valid show are reported before render success.
        assertEquals(Arrays.asList("show", "validShow", "renderSuccess", "click"), events);
    }

    @Test
    public void nativeFeedThroughLoadFeedAdShowsAndClicks() {
        List<TapFeedAd> ads = new ArrayList<>();
        // loadFeedAd for the feed space delivers two ads; the second is used with the app's own
        // card and button, as a native ad is.
        adNative.loadFeedAd(request(5001), new TapAdNative.FeedAdListener() {
            public void onError(int code, String message) { events.add("error " + code); }
            public void onFeedAdLoad(List<TapFeedAd> feedAds) { ads.addAll(feedAds); }
        });
        idleUntil(() -> !ads.isEmpty());
        assertEquals(2, ads.size());
        TapFeedAd ad = ads.get(1);
        FrameLayout card = new FrameLayout(activity);
        Button cta = new Button(activity);
        card.addView(ad.getAdView());
        card.addView(cta);
        activity.addContentView(card, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 800));
        // The Button is the only clickable view, so clicking it is reported as click rather than
        // as a creative click.
        ad.registerViewForInteraction(activity, card, Collections.singletonList(cta), null, null, null,
                null, new TapFeedAd.AdInteractionListener() {
                    public void onAdShow(TapFeedAd feedAd) { events.add("show"); }
                    public void onDistinctAdShow(TapFeedAd feedAd) { }
                    public void onAdClicked(View view, TapFeedAd feedAd) { events.add("click"); }
                    public void onAdCreativeClick(View view, TapFeedAd feedAd) { events.add("creative"); }
                    public void onAdValidView(TapFeedAd feedAd) { events.add("validShow"); }
                });
        // The click waits for the valid show, so the events keep show, valid show, click in that
        // order.
        idleUntil(() -> events.contains("validShow"));
        cta.performClick();
        idleUntil(() -> events.contains("click"));
        assertEquals("Clockwork Town", ad.getTitle());
        assertEquals(Arrays.asList("show", "validShow", "click"), events);
    }

    @Test
    public void spaceWithoutAdEndsInNoFill() {
        // Space 9999 has no ad: both a banner load and a native feed load must end in the no-fill
        // error.
        adNative.loadBannerAd(request(9999), new TapAdNative.BannerAdListener() {
            public void onError(int code, String message) { events.add("banner " + code); }
            public void onBannerAdLoad(TapBannerAd bannerAd) { events.add("banner loaded"); }
        });
        adNative.loadNativeFeedAd(request(9999), new TapAdNative.NativeFeedAdListener() {
            public void onError(int code, String message) { events.add("feed " + code); }
            public void onNativeFeedAdLoad(List<TapFeedAd> feedAds) { events.add("feed loaded"); }
        });
        idleUntil(() -> events.size() == 2);
        int noFill = ErrorCodeEnum.NO_AD_FILL.getCode();
        // containsAll is used because the two loads run side by side and their errors may arrive
        // in either order.
        assertTrue(events.toString(), events.containsAll(Arrays.asList("banner " + noFill, "feed " + noFill)));
    }

    @Test
    public void userActionsAreAcceptedAndEmptyListsRejected() {
        Callback callback = new Callback() {
            public void onSuccess() { events.add("ok"); }
            public void onError(AdException e) { events.add("error"); }
        };
        // One well-formed action succeeds; an empty array and an array of nulls each end in
        // onError.
        TapAdManager.get().uploadUserAction(new UserAction[]{new UserAction(1, 1700000000000L, 600, 1)}, callback);
        // The test waits for the first result before the next uploads, so "ok" is first in the
        // list.
        idleUntil(() -> events.size() == 1);
        TapAdManager.get().uploadUserAction(new UserAction[0], callback);
        TapAdManager.get().uploadUserAction(new UserAction[]{null, null}, callback);
        idleUntil(() -> events.size() == 3);
        assertEquals(Arrays.asList("ok", "error", "error"), events);
    }

    @Test
    public void mediaGlobalSettingsReachTheLoadedAd() {
        // The setting is stored under the key game_tag; the test only checks that the key appears
        // in the media extra info of the ad loaded afterwards.
        TapAdSdk.putMediaGlobalSettings("game_tag", "{\"season\":7}");
        Object echoed = loadBanner(1001).getMediaExtraInfo().get("media_global_settings");
        assertTrue(String.valueOf(echoed), String.valueOf(echoed).contains("game_tag"));
    }

    @Test
    public void biddingReportsReachTheEngine() {
        TapBannerAd ad = loadBanner(1003);
        Map<String, Object> info = new HashMap<>();
        info.put("price", 150);
        // receivedNotifications is the engine's running log. Its size before the calls marks where
        // the three entries from this test begin.
        List<String> received = StubEngine.receivedNotifications();
        int before = received.size();
        // Instance reports carry the format, the space id and the info map as JSON. The ad-native
        // loss report wraps the bid id as error_message and the map as params.
        ad.sendWinNotification(info);
        ad.sendLossNotification(info);
        adNative.sendLossNotification("bid-42", info);
        assertEquals("[ad_send_win_notification_instance:banner:1003:{\"price\":150},"
                + " ad_send_loss_notification_instance:banner:1003:{\"price\":150},"
                + " ad_send_load_loss_notification:{\"error_message\":\"bid-42\",\"params\":{\"price\":150}}]",
                received.subList(before, received.size()).toString());
    }

    @Test
    public void aBannerImageRecycledByTheAppLeavesTheImageCacheClearable() {
        View banner = loadBanner(1001).getBannerView();
        activity.addContentView(banner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300));
        // The poll waits until the engine has drawn the image view and given it a bitmap drawable.
        idleUntil(() -> findTagged(banner, "creative.image") instanceof ImageView
                && ((ImageView) findTagged(banner, "creative.image")).getDrawable() instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) ((ImageView) findTagged(banner, "creative.image")).getDrawable()).getBitmap();
        // The app recycles the bitmap the banner is showing. The test passes only if the
        // complete-memory trim that follows runs without throwing.
        shown.recycle();
        DirichletRuntime.getInstance().triggerMemoryPressure(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
    }

    private TapBannerAd loadBanner(long spaceId) {
        TapBannerAd[] ad = new TapBannerAd[1];
        adNative.loadBannerAd(request(spaceId), new TapAdNative.BannerAdListener() {
            public void onError(int code, String message) { events.add("error " + code); }
            public void onBannerAdLoad(TapBannerAd bannerAd) { ad[0] = bannerAd; }
        });
        // Load errors are only recorded, so a failed load shows up as a timeout in this wait.
        idleUntil(() -> ad[0] != null);
        return ad[0];
    }

    /** Waits for the engine's drawing of the view, clicks it, and waits for the app's event. */
    private void click(View root, String viewId, String event) {
        clickTagged(root, viewId, () -> events.contains(event));
    }
}
