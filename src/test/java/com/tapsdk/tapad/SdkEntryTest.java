/*
 * Drives the SDK's public entry points under Robolectric against a freshly set-up Activity. Each
 * test starts by clearing TapAdSdk's INITIALIZED flag through reflection, so init runs anew, and
 * ends by destroying the DirichletRuntime singleton. Loads and lifecycle calls finish
 * asynchronously, so the tests wait with idleUntil on a condition before asserting.
 */
package com.tapsdk.tapad;

import static com.tapsdk.tapad.AdTestHarness.idleUntil;
import static com.tapsdk.tapad.AdTestHarness.initSdk;
import static com.tapsdk.tapad.AdTestHarness.request;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import com.tapsdk.tapad.constants.ErrorCodeEnum;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.storage.SafeSP;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import stub.engine.StubEngine;

/**
 * The SDK's entry points as an app calls them: init and its rejections, the permission request,
 * and the loader's own rules (a null request; pause, resume and dispose of its feed ads).
 */
@RunWith(RobolectricTestRunner.class)
public class SdkEntryTest {

    private Activity activity;

    @Before
    public void setUp() {
        // The flag is a static AtomicBoolean, so without this reset it would keep whatever an
        // earlier test left and isInitialized could pass without init succeeding here.
        ReflectionHelpers.<AtomicBoolean>getStaticField(TapAdSdk.class, "INITIALIZED").set(false);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // The runtime is a singleton, so destroying it keeps one test's runtime state from
        // reaching the next.
        DirichletRuntime.getInstance().destroy();
    }

    @Test
    public void initRejectsBadInputAndAcceptsAValidConfig() {
        String key = String.join("", Collections.nCopies(64, "k"));
        // Each of these three calls differs from a valid one in one input: a null config, a key
        // one character short from substring(1), or a null Activity. None may mark the SDK
        // initialized.
        TapAdSdk.init(activity, null);
        TapAdSdk.init(activity, new TapAdConfig.Builder().withMediaId(1L).withMediaKey(key.substring(1)).build());
        TapAdSdk.init(null, new TapAdConfig.Builder().withMediaId(1L).withMediaKey(key).build());
        assertFalse(TapAdSdk.isInitialized());
        initSdk(activity);
        assertTrue(TapAdSdk.isInitialized());
        // The expected version is a literal int, so this assert must change whenever getVersion
        // does.
        assertEquals(50201009, TapAdSdk.getVersion());
    }

    @Test
    public void permissionsAreAskedForAndOnlyOnceWhenRequestedOnce() {
        // This test never calls init, so SafeSP is set up directly before the permission calls.
        SafeSP.initialize(activity.getApplicationContext());
        ShadowActivity shadow = shadowOf(activity);
        // Without an activity nothing can be asked, so the flag stays unset for the next call.
        TapAdManager.get().requestPermissionIfNecessary(activity.getApplicationContext(), true);
        // With an Activity and true as the second argument, both phone-state and fine-location
        // permissions are requested in that order.
        TapAdManager.get().requestPermissionIfNecessary(activity, true);
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION}, shadow.getLastRequestedPermission().requestedPermissions);
        shadow.grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadow.denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // After one grant and one deny, another call with true still asks for two permissions.
        TapAdManager.get().requestPermissionIfNecessary(activity, true);
        assertEquals(2, shadow.getLastRequestedPermission().requestedPermissions.length);
        // The one-argument overload asks only for the permission still denied, fine location.
        TapAdManager.get().requestPermissionIfNecessary(activity);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                shadow.getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void nullRequestIsAnInvalidParameter() {
        initSdk(activity);
        List<Integer> codes = new ArrayList<>();
        // A null request must reach onError, not onBannerAdLoad; the 0 that onBannerAdLoad records
        // would fail the single-element comparison.
        TapAdManager.get().createAdNative(activity).loadBannerAd(null, new TapAdNative.BannerAdListener() {
            public void onError(int code, String message) { codes.add(code); }
            public void onBannerAdLoad(TapBannerAd bannerAd) { codes.add(0); }
        });
        // The error arrives asynchronously, so the test waits until the listener has recorded
        // something.
        idleUntil(() -> !codes.isEmpty());
        assertEquals(Collections.singletonList(ErrorCodeEnum.INVALID_PARAMETER.getCode()), codes);
    }

    @Test
    public void pauseResumeAndDisposeReachTheFeedAdsInTheEngine() {
        initSdk(activity);
        TapAdNative adNative = TapAdManager.get().createAdNative(activity);
        List<TapFeedAd> ads = new ArrayList<>();
        // The 6001 passed to request reappears in the engine notifications compared below.
        adNative.loadNativeFeedAd(request(6001), new TapAdNative.NativeFeedAdListener() {
            public void onError(int code, String message) { }
            public void onNativeFeedAdLoad(List<TapFeedAd> feedAds) { ads.addAll(feedAds); }
        });
        idleUntil(() -> !ads.isEmpty());
        List<String> received = StubEngine.receivedNotifications();
        // Notifications before this index come from the load, so only the ones after it are
        // compared.
        int before = received.size();
        adNative.pause();
        adNative.resume();
        // pause and resume each add one notification, so two more are awaited before dispose.
        idleUntil(() -> received.size() >= before + 2);
        adNative.dispose();
        idleUntil(() -> received.size() >= before + 3);
        // Each entry reads as action, ad type, the 6001 from the request, then a last field that
        // is 1 for pause and resume and empty for the destroy.
        assertEquals("[pause:native_feed:6001:1, resume:native_feed:6001:1, ad_destroy_instance:native_feed:6001:]",
                received.subList(before, before + 3).toString());
        // dispose also releases the loaded feed ad's view, so getAdView answers null afterwards.
        assertNull(ads.get(0).getAdView());
    }
}
