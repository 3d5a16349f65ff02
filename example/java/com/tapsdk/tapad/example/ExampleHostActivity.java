/*
 * Acts as a minimal host app for the ad SDK, driven step by step from outside: initSdk, then
 * optionally requestPermissions, putMediaGlobalSetting and uploadUserActions, then load, hasAd,
 * show and, for native feeds, removeNativeAd. load records the format and keeps whichever ad its
 * listener hands back, single ads in ad and feed ads in feedAd. show picks its branch from those
 * two fields, so it only does something after a load whose listener has fired. Every SDK callback
 * goes through callback, which prints one line with its arguments and appends the name to
 * received, the list a driver polls to tell whether anything has happened.
 */
package com.tapsdk.tapad.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.Callback;
import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.TapAdManager;
import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.TapAdSdk;
import com.tapsdk.tapad.TapAppDownloadListener;
import com.tapsdk.tapad.TapBannerAd;
import com.tapsdk.tapad.TapFeedAd;
import com.tapsdk.tapad.TapInterstitialAd;
import com.tapsdk.tapad.TapRewardVideoAd;
import com.tapsdk.tapad.TapSplashAd;
import com.tapsdk.tapad.UserAction;
import com.tapsdk.tapad.exceptions.AdException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The example host app: one Activity doing the app's part with the SDK and no more. It
 * initialises the SDK, asks for permissions, reports user actions, loads one ad, shows it, and
 * prints every callback it receives with its arguments, one a line ("callback name(args)").
 */
public class ExampleHostActivity extends Activity {

    /** Formats this app can load, as given on the command line. */
    public static final List<String> FORMATS = Arrays.asList(
            "splash", "reward", "banner", "interstitial", "express_feed", "feed", "native_feed");

    /** Names of the callbacks received so far, oldest first. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());

    /**
     * Root view set in onCreate; banner-less inline ads (express and native feeds) are added here
     * and removed again on close or removeNativeAd.
     */
    private FrameLayout content;
    /**
     * Replaced on every load, so each load works through a fresh loader from TapAdManager.
     */
    private TapAdNative adNative;
    /**
     * Kept for show, which needs it to tell an express feed from a plain or native feed, since
     * both arrive as TapFeedAd.
     */
    private String format;
    /**
     * Holds a loaded splash, reward, banner or interstitial ad; null until that format's load
     * listener fires.
     */
    private Object ad;
    /**
     * The first ad of the last feed result, or null when none was loaded or it was removed.
     */
    private TapFeedAd feedAd;

    /**
     * Only installs an empty FrameLayout as the content view; nothing is loaded until a driver
     * calls the public methods.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        content = new FrameLayout(this);
        setContentView(content);
    }

    /** Initialises the SDK with the app's media id and key; true when the SDK took them. */
    public boolean initSdk(long mediaId, String mediaKey) {
        // The result is read back through isInitialized rather than from init itself, so a
        // rejected config shows up as false here.
        TapAdSdk.init(this, new TapAdConfig.Builder().withMediaId(mediaId).withMediaKey(mediaKey).build());
        // The deep-link hook is registered only on a successful init, so a rejected init leaves no
        // hook behind.
        if (TapAdSdk.isInitialized()) {
            // Asked before the SDK opens a deep link; false lets the SDK open it itself.
            TapAdSdk.preJump((context, attribution) -> {
                // Prints the context's class name and the attribution as given, so a run shows
                // when and from where the SDK asks.
                callback("handleNavigationIfEligible", context.getClass().getSimpleName(), attribution);
                System.out.println("  the app's hook answers false: the SDK goes on by itself");
                // Returning false means the app does not take the jump over.
                return false;
            });
        }
        // Read a second time so the answer reflects the SDK state after the hook was set.
        return TapAdSdk.isInitialized();
    }

    /**
     * The grant or refusal comes back through onRequestPermissionsResult, which only prints it.
     */
    public void requestPermissions() {
        TapAdManager.get().requestPermissionIfNecessary(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Arrays are printed with Arrays.toString so permission names and grant codes appear as
        // readable lists.
        callback("onRequestPermissionsResult", requestCode, Arrays.toString(permissions),
                Arrays.toString(grantResults));
    }

    public void putMediaGlobalSetting(String key, String value) {
        TapAdSdk.putMediaGlobalSettings(key, value);
    }

    public void uploadUserActions(UserAction[] actions) {
        // Either onSuccess or onError is printed; the error's code and message are passed on
        // unchanged.
        TapAdManager.get().uploadUserAction(actions, new Callback() {
            public void onSuccess() { callback("onSuccess"); }
            public void onError(AdException e) { callback("onError", e.code, e.getMessage()); }
        });
    }

    /** Loads one ad of the format for the space; the result arrives in the listeners below. */
    public void load(String adFormat, long spaceId) {
        // Clearing both ad fields first makes hasAd report only on this load, not on an earlier
        // one.
        format = adFormat;
        ad = null;
        feedAd = null;
        adNative = TapAdManager.get().createAdNative(this);
        // The same reward name and amount go into every request; only the reward format is
        // expected to use them.
        AdRequest request = new AdRequest.Builder().withSpaceId(spaceId)
                .withRewardName("coins").withRewardAmount(10).build();
        // Unknown strings never reach here from ExampleRun, which checks FORMATS first; if one
        // did, it would fall into default and load a plain feed ad.
        switch (adFormat) {
            case "splash":
                adNative.loadSplashAd(request, new TapAdNative.SplashAdListener() {
                    public void onError(int code, String message) { callback("onError", code, message); }
                    public void onSplashAdLoad(TapSplashAd splashAd) {
                        ad = splashAd;
                        callback("onSplashAdLoad", describe("TapSplashAd", splashAd.getPrice(),
                                splashAd.getMediaExtraInfo()));
                    }
                });
                break;
            case "reward":
                adNative.loadRewardVideoAd(request, new TapAdNative.RewardVideoAdListener() {
                    public void onError(int code, String message) { callback("onError", code, message); }
                    public void onRewardVideoAdLoad(TapRewardVideoAd rewardAd) {
                        ad = rewardAd;
                        callback("onRewardVideoAdLoad", describe("TapRewardVideoAd", rewardAd.getPrice(),
                                rewardAd.getMediaExtraInfo()));
                    }
                    // Not stored: ad was already set by onRewardVideoAdLoad, so this only reports
                    // that the video is cached.
                    public void onRewardVideoCached(TapRewardVideoAd rewardAd) {
                        callback("onRewardVideoCached", "TapRewardVideoAd");
                    }
                });
                break;
            case "banner":
                adNative.loadBannerAd(request, new TapAdNative.BannerAdListener() {
                    public void onError(int code, String message) { callback("onError", code, message); }
                    public void onBannerAdLoad(TapBannerAd bannerAd) {
                        ad = bannerAd;
                        callback("onBannerAdLoad", describe("TapBannerAd", bannerAd.getPrice(),
                                bannerAd.getMediaExtraInfo()));
                    }
                });
                break;
            case "interstitial":
                adNative.loadInterstitialAd(request, new TapAdNative.InterstitialAdListener() {
                    public void onError(int code, String message) { callback("onError", code, message); }
                    public void onInterstitialAdLoad(TapInterstitialAd interstitialAd) {
                        ad = interstitialAd;
                        callback("onInterstitialAdLoad", describe("TapInterstitialAd", interstitialAd.getPrice(),
                                interstitialAd.getMediaExtraInfo()));
                    }
                });
                break;
            case "native_feed":
                adNative.loadNativeFeedAd(request, new TapAdNative.NativeFeedAdListener() {
                    public void onError(int code, String message) { callback("onError", code, message); }
                    // Native feeds share feedLoaded with the other feed formats, so only the
                    // callback name differs.
                    public void onNativeFeedAdLoad(List<TapFeedAd> feedAds) { feedLoaded("onNativeFeedAdLoad", feedAds); }
                });
                break;
            default:
                // One listener serves both express and plain feeds; the format string alone
                // selects the loader call below.
                TapAdNative.FeedAdListener listener = new TapAdNative.FeedAdListener() {
                    public void onError(int code, String message) { callback("onError", code, message); }
                    public void onFeedAdLoad(List<TapFeedAd> feedAds) { feedLoaded("onFeedAdLoad", feedAds); }
                };
                if ("express_feed".equals(adFormat)) {
                    adNative.loadExpressFeedAd(request, listener);
                } else {
                    adNative.loadFeedAd(request, listener);
                }
                break;
        }
    }

    /**
     * True once any listener stored an ad; stays false after an onError or an empty feed list.
     */
    public boolean hasAd() {
        return ad != null || feedAd != null;
    }

    /** Shows the loaded ad: inline ones in this Activity, reward and interstitial in the SDK's own. */
    public void show() {
        // Checked in this order; when neither field is set no branch matches and show does
        // nothing.
        if (ad instanceof TapSplashAd) {
            TapSplashAd splashAd = (TapSplashAd) ad;
            splashAd.setSplashInteractionListener(new TapSplashAd.AdInteractionListener() {
                public void onAdShow() { callback("onAdShow"); }
                public void onAdValidShow() { callback("onAdValidShow"); }
                public void onAdClick() { callback("onAdClick"); }
                public void onAdSkip() { callback("onAdSkip"); }
                public void onAdTimeOver() { callback("onAdTimeOver"); }
            });
            // Shown inside this Activity, unlike reward and interstitial ads, which the SDK shows
            // on its own.
            splashAd.show(this);
        } else if (ad instanceof TapRewardVideoAd) {
            TapRewardVideoAd rewardAd = (TapRewardVideoAd) ad;
            rewardAd.setRewardAdInteractionListener(new TapRewardVideoAd.RewardAdInteractionListener() {
                public void onAdShow(TapRewardVideoAd a) { callback("onAdShow", "TapRewardVideoAd"); }
                public void onAdValidShow(TapRewardVideoAd a) { callback("onAdValidShow", "TapRewardVideoAd"); }
                public void onAdClick(TapRewardVideoAd a) { callback("onAdClick", "TapRewardVideoAd"); }
                public void onAdClose(TapRewardVideoAd a) { callback("onAdClose", "TapRewardVideoAd"); }
                public void onVideoComplete(TapRewardVideoAd a) { callback("onVideoComplete", "TapRewardVideoAd"); }
                public void onSkippedVideo(TapRewardVideoAd a) { callback("onSkippedVideo", "TapRewardVideoAd"); }
                public void onVideoError(TapRewardVideoAd a) { callback("onVideoError", "TapRewardVideoAd"); }
                public void onRewardVerify(TapRewardVideoAd a, boolean verify, int amount, String name,
                                           int code, String msg) {
                    callback("onRewardVerify", "TapRewardVideoAd", verify, amount, name, code, msg);
                }
            });
            // Reward callbacks pass the ad back, so only its type name is printed instead of the
            // object.
            rewardAd.showRewardVideoAd(this);
        } else if (ad instanceof TapBannerAd) {
            TapBannerAd bannerAd = (TapBannerAd) ad;
            bannerAd.setBannerInteractionListener(new TapBannerAd.BannerInteractionListener() {
                public void onAdShow() { callback("onAdShow"); }
                public void onAdClick() { callback("onAdClick"); }
                public void onAdClose() { callback("onAdClose"); }
                public void onAdValidShow() { callback("onAdValidShow"); }
            });
            bannerAd.show(this, 1, 0);
        } else if (ad instanceof TapInterstitialAd) {
            TapInterstitialAd interstitialAd = (TapInterstitialAd) ad;
            interstitialAd.setInteractionListener(new TapInterstitialAd.InterstitialAdInteractionListener() {
                public void onAdShow() { callback("onAdShow"); }
                public void onAdClick() { callback("onAdClick"); }
                public void onAdClose() { callback("onAdClose"); }
                public void onAdValidShow() { callback("onAdValidShow"); }
                public void onAdError() { callback("onAdError"); }
            });
            interstitialAd.show(this);
        } else if (feedAd != null && "express_feed".equals(format)) {
            feedAd.setExpressRenderListener(new TapFeedAd.ExpressRenderListener() {
                public void onRenderSuccess(View view) { callback("onRenderSuccess", name(view)); }
                public void onRenderFail(View view, TapFeedAd a, int code, String msg) {
                    callback("onRenderFail", name(view), describe(a), code, msg);
                }
                public void onAdClosed(View view) {
                    callback("onAdClosed", name(view));
                    // The closed view is taken out of content so the screen no longer shows the
                    // dismissed ad.
                    content.removeView(view);
                }
                public void onAdShow(View view) { callback("onAdShow", name(view)); }
                public void onAdValidShow(View view) { callback("onAdValidShow", name(view)); }
                public void onAdClicked(View view) { callback("onAdClicked", name(view)); }
            });
            // getAdView is added right after render; its size is full width and its own height.
            feedAd.render(this, null);
            content.addView(feedAd.getAdView(), new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else if (feedAd != null) {
            // A native ad: the app lays out the SDK's media view with its own call-to-action button.
            LinearLayout card = new LinearLayout(this);
            card.setOrientation(LinearLayout.VERTICAL);
            Button cta = new Button(this);
            cta.setText("Open");
            // ExampleRun finds the button by this plain tag, so changing it breaks the scripted
            // click.
            cta.setTag("cta");
            // The SDK's media view gets the full width and a fixed height of 600 pixels, with the
            // button below it.
            card.addView(feedAd.getAdView(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 600));
            card.addView(cta);
            content.addView(card, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // The card is the registered container and the button the only clickable view; the
            // four null arguments pass nothing for those slots.
            feedAd.registerViewForInteraction(this, card, Collections.singletonList(cta), null, null, null, null,
                    new TapFeedAd.AdInteractionListener() {
                        public void onAdShow(TapFeedAd a) { callback("onAdShow", describe(a)); }
                        public void onDistinctAdShow(TapFeedAd a) { callback("onDistinctAdShow", describe(a)); }
                        public void onAdClicked(View view, TapFeedAd a) { callback("onAdClicked", name(view), describe(a)); }
                        public void onAdCreativeClick(View view, TapFeedAd a) {
                            callback("onAdCreativeClick", name(view), describe(a));
                        }
                        public void onAdValidView(TapFeedAd a) { callback("onAdValidView", describe(a)); }
                    });
        }
    }

    /** A native ad has no close button of its own: the app takes it off the screen and disposes of it. */
    public void removeNativeAd() {
        // Precondition: a feed ad is loaded. Clears every view in content, then disposes the ad
        // and forgets it so hasAd turns false.
        content.removeAllViews();
        feedAd.dispose();
        feedAd = null;
    }

    /**
     * Prints all loaded feed ads as a list of descriptions but keeps only the first; an empty list
     * leaves feedAd null and hasAd false.
     */
    private void feedLoaded(String name, List<TapFeedAd> feedAds) {
        List<String> items = new ArrayList<>();
        for (TapFeedAd item : feedAds) {
            items.add(describe(item));
        }
        callback(name, items);
        feedAd = feedAds.isEmpty() ? null : feedAds.get(0);
        if (feedAd != null) {
            // Download progress is tracked only for the kept ad; the others in the list get no
            // listener.
            feedAd.setDownloadListener(new TapAppDownloadListener() {
                public void onIdle() { callback("onIdle"); }
                public void onDownloadStart() { callback("onDownloadStart"); }
                public void onDownloadPause() { callback("onDownloadPause"); }
                public void onDownloadError() { callback("onDownloadError"); }
                public void onDownloadComplete() { callback("onDownloadComplete"); }
                public void onUpdateDownloadProgress(int percent) { callback("onUpdateDownloadProgress", percent); }
                public void onInstalled() { callback("onInstalled"); }
            });
        }
    }

    /** Prints one callback and its arguments. */
    private void callback(String name, Object... args) {
        // For example callback("onError", 3, "timeout") prints "callback onError(3, timeout)";
        // zero arguments print "callback onAdShow()".
        StringBuilder line = new StringBuilder("callback ").append(name).append('(');
        for (int i = 0; i < args.length; i++) {
            line.append(i == 0 ? "" : ", ").append(args[i]);
        }
        // Only the name is stored; ExampleRun compares the size of received before and after a
        // step to tell whether a callback arrived.
        received.add(name);
        System.out.println(line.append(')'));
    }

    /**
     * For example ("TapBannerAd", 5, {}) gives "TapBannerAd{price=5, mediaExtraInfo={}}".
     */
    private static String describe(String type, long price, Map<String, Object> mediaExtraInfo) {
        return type + "{price=" + price + ", mediaExtraInfo=" + mediaExtraInfo + "}";
    }

    /**
     * A null ad, as an express render failure may pass, prints as "null" instead of throwing.
     */
    private static String describe(TapFeedAd feedAd) {
        return feedAd == null ? "null" : "TapFeedAd{title=" + feedAd.getTitle() + ", price=" + feedAd.getPrice() + "}";
    }

    /**
     * Prints only the view's simple class name, since a view's own toString is long and not stable
     * between runs.
     */
    private static String name(View view) {
        return view == null ? "null" : view.getClass().getSimpleName();
    }
}
