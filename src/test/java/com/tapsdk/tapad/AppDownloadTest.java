/*
 * Drives a native feed ad's app download from the click to the install under Robolectric, and
 * checks three things: the stages the app's download listener reports, the notification's text and
 * controls, and the handoff to the system installer. setUp clears the process-wide download host,
 * notification and receiver instances and fakes an online Wi-Fi network before initialising the
 * SDK. tearDown destroys the runtime after each test. clickDownload loads the ad for a space id,
 * routes every listener callback through state() into the shared states list, and clicks the
 * registered button. idleUntil and idleUntilNotification then run the looper until that list or
 * the posted notifications reach the expected stage, while view and text inflate a notification's
 * layout to read or click its parts.
 */
package com.tapsdk.tapad;

import static com.tapsdk.tapad.AdTestHarness.initSdk;
import static com.tapsdk.tapad.AdTestHarness.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.download.AndroidDownloadHost;
import com.tapsdk.tapad.internal.runtime.download.ApkNotificationReceiver;
import com.tapsdk.tapad.stub.activity.Stub_Install_or_OpenApp_Translucent_Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import stub.engine.StubAdServer;

/**
 * A feed ad whose click downloads an app, end to end through the SDK's download, notification
 * and install classes, from the stand-in's local server (space ids from ad-inventory.json).
 */
@RunWith(RobolectricTestRunner.class)
public class AppDownloadTest {

    /**
     * Download stages in arrival order, with direct repeats dropped by state(). It is synchronized
     * because listener callbacks append to it while idleUntil conditions and the assertions read
     * it.
     */
    private final List<String> states = Collections.synchronizedList(new ArrayList<>());
    private Application app;
    /**
     * Its shadow lists the posted notifications that idleUntilNotification scans and the cancel
     * test counts.
     */
    private NotificationManager notifications;
    private TapAdNative adNative;

    @Before
    public void setUp() throws Exception {
        // The download host, its notifications and its receiver are process-wide: give them this
        // test's application.
        ReflectionHelpers.setStaticField(AndroidDownloadHost.class, "instance", null);
        ReflectionHelpers.setStaticField(Class.forName(
                "com.tapsdk.tapad.internal.runtime.download.AndroidDownloadNotifications"), "instance", null);
        // Resetting the receiver's registered flag along with the two instances above lets this
        // test's application be the one they use.
        ReflectionHelpers.setStaticField(ApkNotificationReceiver.class, "registered", false);
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Robolectric's active network lacks the internet capability and Wi-Fi transport, and the app
        // the network-state permission, that the download host's online check asks for.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(internet).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // The capabilities are attached to whatever network is currently active, so a capability
        // check on the active network sees both internet and Wi-Fi.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), internet);
        // setup() takes the Activity through create, start and resume before it is handed to
        // initSdk and createAdNative.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        initSdk(activity);
        adNative = TapAdManager.get().createAdNative(activity);
    }

    @After
    public void tearDown() {
        // Destroys the runtime that initSdk started, so each test begins with a fresh one.
        DirichletRuntime.getInstance().destroy();
    }

    @Test
    public void downloadPausedThroughTheHostResumesFromTheNotificationAndInstallsThroughTheProvider() {
        // Covers the full path: start, pause through the host, resume from the notification,
        // complete, open the install Activity, check the FileProvider intent and file metadata,
        // and then simulate the package being installed.
        Notification running = clickDownloadAndWatchProgress();
        // The download id comes from the running notification's delete intent extra; -1 is only
        // the default for a missing extra.
        int downloadId = shadowOf(running.deleteIntent).getSavedIntent()
                .getIntExtra(ApkNotificationReceiver.EXTRA_DOWNLOAD_ID, -1);
        // The notification offers no pause: pause through the download host, then resume from the notification.
        AndroidDownloadHost.get(app).pause(downloadId);
        // The pause is confirmed by the same-titled notification switching its content text to the
        // paused string.
        Notification paused = idleUntilNotification("Orbit Farm",
                n -> app.getString(R.string.tapad_download_paused).equals(text(n, R.id.tapad_notification_content)));
        // The paused notification's action view is the resume control, which the second
        // "downloading" in the final state list bears out.
        view(paused, R.id.tapad_notification_action).performClick();
        // Completion is marked by two signs: the listener's complete state and an Activity start
        // queued on the application, which is the install screen checked below.
        idleUntil(() -> states.contains("complete") && shadowOf(app).peekNextStartedActivity() != null);
        // The finished notification is the one that has a content intent; its action view then
        // shows the install label.
        Notification done = idleUntilNotification("Orbit Farm", n -> n.contentIntent != null);
        assertEquals(app.getString(R.string.tapad_btn_install), text(done, R.id.tapad_notification_action));

        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Stub_Install_or_OpenApp_Translucent_Activity.class.getName(), install.getComponent().getClassName());
        // create() runs the install Activity's onCreate with the captured intent, and that is
        // where it starts the installer intent checked next.
        Activity installActivity = Robolectric.buildActivity(Stub_Install_or_OpenApp_Translucent_Activity.class, install)
                .create().get();
        Intent installer = shadowOf(installActivity).getNextStartedActivity();
        Uri apk = installer.getData();
        // The APK must reach the installer as a content URI under the package name plus the fixed
        // fileprovider suffix, with the package-archive MIME type.
        assertEquals(Arrays.asList(Intent.ACTION_VIEW, "content", app.getPackageName() + ".com.tds.ad.fileprovider",
                "application/vnd.android.package-archive"),
                Arrays.asList(installer.getAction(), apk.getScheme(), apk.getAuthority(), installer.getType()));
        // The installer needs this read grant to open the content URI.
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Querying the provider checks that it serves the downloaded file: its display name and
        // its size must match the creative's APK size in the server's inventory.
        try (Cursor cursor = app.getContentResolver().query(apk, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("com.example.orbitfarm.apk", cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            assertEquals(StubAdServer.space(6002).creatives.get(0).apkSize(),
                    cursor.getLong(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }

        // Adding the package to the shadow package manager and broadcasting PACKAGE_ADDED imitates
        // the system finishing the install, which is expected to produce onInstalled.
        PackageInfo added = new PackageInfo();
        added.packageName = "com.example.orbitfarm";
        shadowOf(app.getPackageManager()).installPackage(added);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.orbitfarm")));
        idleUntil(() -> states.contains("installed"));
        // One pause and one resume; each run of progress callbacks shows up as a single
        // "downloading".
        assertEquals(Arrays.asList("idle", "downloading", "paused", "downloading", "complete", "installed"), states);
    }

    @Test
    public void cancelFromTheNotificationStopsTheDownload() {
        Notification running = clickDownloadAndWatchProgress();
        // Clicking the inflated cancel view must remove every notification and send the listener
        // back to idle.
        view(running, R.id.tapad_notification_cancel).performClick();
        // The check is lastIndexOf > 0 because the first "idle", at index 0, comes before the
        // download starts.
        idleUntil(() -> states.lastIndexOf("idle") > 0);
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(Arrays.asList("idle", "downloading", "idle"), states);
    }

    @Test
    public void missingFileAndMd5MismatchEndInError() {
        // Space 6003 ends in an HTTP 404 and space 6004 in an MD5 failure; each error text is read
        // from that download's notification.
        clickDownload(6003);
        idleUntil(() -> states.contains("error"));
        assertEquals("HTTP error: 404", text(idleUntilNotification("Lost Signal", n -> true), R.id.tapad_notification_content));
        // Clearing the list between the two downloads means the final assertion covers only the
        // MD5 download's stages.
        states.clear();
        clickDownload(6004);
        idleUntil(() -> states.contains("error"));
        assertEquals("MD5 verification failed",
                text(idleUntilNotification("Mirror Maze", n -> true), R.id.tapad_notification_content));
        assertEquals(Arrays.asList("idle", "downloading", "error"), states);
    }

    /** Loads the space's native feed ad, listens to its download states, and clicks it. */
    private void clickDownload(long spaceId) {
        // Filled by the load callback and polled by idleUntil; only the first delivered ad is
        // used.
        List<TapFeedAd> ads = new ArrayList<>();
        adNative.loadNativeFeedAd(request(spaceId), new TapAdNative.NativeFeedAdListener() {
            // A load failure is recorded in states, so it shows up in idleUntil's timeout message.
            public void onError(int code, String message) { states.add("load error " + code); }
            public void onNativeFeedAdLoad(List<TapFeedAd> feedAds) { ads.addAll(feedAds); }
        });
        idleUntil(() -> !ads.isEmpty());
        TapFeedAd ad = ads.get(0);
        // Every callback goes through state(), so repeated callbacks of one kind count once in a
        // row.
        ad.setDownloadListener(new TapAppDownloadListener() {
            public void onIdle() { state("idle"); }
            public void onDownloadStart() { state("downloading"); }
            public void onDownloadPause() { state("paused"); }
            public void onDownloadError() { state("error"); }
            public void onDownloadComplete() { state("complete"); }
            // Percentages are not recorded; the notification's progress text is checked instead.
            public void onUpdateDownloadProgress(int percent) { }
            public void onInstalled() { state("installed"); }
        });
        FrameLayout card = new FrameLayout(app);
        Button cta = new Button(app);
        card.addView(cta);
        // Only the Button is passed as a clickable view, and clicking it starts the download; the
        // remaining arguments are left null.
        ad.registerViewForInteraction(card, Collections.singletonList(cta), null, null, null, null, null);
        cta.performClick();
    }

    /** Clicks the good download and waits for its progress to reach the app and the notification. */
    private Notification clickDownloadAndWatchProgress() {
        // Space 6002 is the download that succeeds; both the pause-and-install test and the cancel
        // test start from it.
        clickDownload(6002);
        idleUntil(() -> states.contains("downloading"));
        // The running notification is the one with a delete intent, and that intent carries the
        // download id.
        Notification running = idleUntilNotification("Orbit Farm", n -> n.deleteIntent != null);
        // Progress text ending in a percent sign shows that progress has reached the notification.
        assertTrue(text(running, R.id.tapad_notification_progress_text).endsWith("%"));
        return running;
    }

    /** Records a state unless it repeats the last one (progress arrives as repeated "downloading"). */
    private void state(String state) {
        // Example: downloading, downloading, paused, downloading is recorded as [downloading,
        // paused, downloading]. Only a state equal to the last entry is dropped.
        if (states.isEmpty() || !states.get(states.size() - 1).equals(state)) {
            states.add(state);
        }
    }

    /**
     * On each poll it scans every posted notification and keeps the last one whose title extra
     * matches and that passes the condition. The match is held in a one-element array because the
     * lambda can only capture effectively final locals.
     */
    private Notification idleUntilNotification(String title, Predicate<Notification> condition) {
        Notification[] found = new Notification[1];
        idleUntil(() -> {
            for (Notification n : shadowOf(notifications).getAllNotifications()) {
                if (title.equals(n.extras.getString(Notification.EXTRA_TITLE)) && condition.test(n)) {
                    found[0] = n;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The notification's own layout, inflated as the shade would. */
    private View view(Notification notification, int viewId) {
        // contentView holds the notification's RemoteViews; apply inflates a new view tree from
        // them on every call, inside a fresh parent.
        return notification.contentView.apply(app, new FrameLayout(app)).findViewById(viewId);
    }

    private String text(Notification notification, int viewId) {
        // String.valueOf turns the view's CharSequence into the String that the assertions
        // compare.
        return String.valueOf(((TextView) view(notification, viewId)).getText());
    }

    /** The main looper is paused: run it, and let the transfer and server threads work, until the condition holds. */
    private void idleUntil(BooleanSupplier condition) {
        // The message supplier includes the states seen so far, so a timeout shows how far the
        // download got.
        AdTestHarness.idleUntil(condition, () -> "condition not reached, states " + states);
    }
}
