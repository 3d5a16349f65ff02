/*
 * Drives ExampleHostActivity under Robolectric as a scripted user would, from command-line style
 * arguments. start sets up an online network, creates and shows the host, then runs init,
 * permissions, an optional setting and user actions, load, show, click and close in that order,
 * stopping early with a message when a step has nothing to act on. After each step settle advances
 * the main looper and polls observe, which launches started Activities and reports finished
 * screens, landing-page dialogs, notifications and toasts. The screens list, the reported set and
 * the notifications map are shared by these methods so each sighting is printed once and lookups
 * search every launched window.
 */
package com.tapsdk.tapad.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.tapsdk.tapad.R;
import com.tapsdk.tapad.TapAdSdk;
import com.tapsdk.tapad.UserAction;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Runs the example host app ({@link ExampleHostActivity}) under Robolectric, with the engine
 * stand-in, and plays its user: init, permissions, load, show, click, close. Not a test (its name
 * does not end in Test, so the normal test run leaves it out): example/run.sh runs it with the
 * arguments in the system property example.args.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    /**
     * Printed for any malformed argument or a format outside ExampleHostActivity.FORMATS, after
     * which start returns without creating anything.
     */
    static final String USAGE = "usage: FORMAT SPACE_ID [--media-id=ID] [--media-key=KEY]"
            + " [--actions=TYPE:TIME:AMOUNT:WIN,...] [--setting=KEY=VALUE]; FORMAT is one of "
            + ExampleHostActivity.FORMATS;
    /**
     * Four copies of a 16-character string, 64 characters in all, used when no --media-key is
     * given.
     */
    static final String DEFAULT_MEDIA_KEY = String.join("", Collections.nCopies(4, "0123456789abcdef"));

    /**
     * Permissions, started Activities and system services are all read and set on this application
     * object.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The host first, then each Activity launched from a started intent, in launch order; find
     * searches it from the end.
     */
    private final List<Activity> screens = new ArrayList<>();
    /**
     * Finished Activities and landing-page dialogs already printed, so observe reports each only
     * once.
     */
    private final Set<Object> reported = new HashSet<>();
    /**
     * Last printed text per notification id, used to print only new or changed notifications and
     * to spot removed ones.
     */
    private final Map<Integer, String> notifications = new HashMap<>();
    private ExampleHostActivity host;
    /**
     * Lines printed by say; settle adds it to the callback count so printed observations also
     * count as activity.
     */
    private int printed;
    /**
     * Toasts already reported, compared with ShadowToast's running count.
     */
    private int toasts;

    @Test
    public void run() {
        // Without the property the run defaults to a banner ad on space 1001; the value is split
        // on any whitespace.
        play(System.getProperty("example.args", "banner 1001").trim().split("\\s+"));
    }

    /** Plays the example with command-line style arguments, printing each step and callback. */
    public static void play(String... args) {
        // The finally block clears the deep-link hook and destroys the runtime even when a step
        // throws, so nothing carries into the next run.
        try {
            new ExampleRun().start(args);
        } finally {
            TapAdSdk.preJump(null);
            DirichletRuntime.getInstance().destroy();
        }
    }

    private void start(String[] args) {
        String format = args.length > 0 ? args[0] : "";
        long spaceId;
        long mediaId = 1;
        String mediaKey = DEFAULT_MEDIA_KEY;
        String setting = null;
        UserAction[] actions = null;
        try {
            // A missing second argument throws ArrayIndexOutOfBoundsException and a non-number
            // NumberFormatException; both are caught below and print USAGE.
            spaceId = Long.parseLong(args[1]);
            for (String arg : Arrays.copyOfRange(args, 2, args.length)) {
                if (arg.startsWith("--media-id=")) {
                    mediaId = Long.parseLong(value(arg));
                } else if (arg.startsWith("--media-key=")) {
                    mediaKey = value(arg);
                } else if (arg.startsWith("--setting=") && value(arg).contains("=")) {
                    setting = value(arg);
                } else if (arg.startsWith("--actions=")) {
                    // Bad action text throws from actions and is caught like any other parse
                    // error.
                    actions = actions(value(arg));
                } else {
                    throw new IllegalArgumentException(arg);
                }
            }
        } catch (RuntimeException e) {
            say(USAGE);
            return;
        }
        // Checked after parsing, so a bad format with a bad space id still prints USAGE only once.
        if (!ExampleHostActivity.FORMATS.contains(format)) {
            say(USAGE);
            return;
        }
        // The device is online: Robolectric's active network lacks the internet capability and Wi-Fi
        // transport, and the app the network-state permission.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(internet).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), internet);
        // Focus and makeVisible are both needed for the host's views to report themselves shown to
        // the SDK.
        host = Robolectric.buildActivity(ExampleHostActivity.class).setup().windowFocusChanged(true).get();
        makeVisible(host);
        screens.add(host);

        say("init: TapAdSdk.init(media id " + mediaId + ", media key of " + mediaKey.length() + " characters)");
        if (!host.initSdk(mediaId, mediaKey)) {
            say("init rejected: TapAdSdk.isInitialized() = false, the SDK stayed uninitialised");
            return;
        }
        say("init: TapAdSdk.isInitialized() = true, version " + TapAdSdk.getVersion());

        host.requestPermissions();
        // Read right after the request, since the SDK may ask for nothing and leave this null.
        ShadowActivity.PermissionsRequest request = shadowOf(host).getLastRequestedPermission();
        Intent asked = shadowOf(app).peekNextStartedActivity();
        // Only a permission dialog is consumed here; any other started intent stays queued for
        // observe to launch.
        if (asked != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(asked.getAction())) {
            // The system's permission dialog: the user answers it below.
            shadowOf(app).getNextStartedActivity();
        }
        if (request == null) {
            say("permissions: nothing to ask for");
        } else {
            say("permissions: the SDK asks for " + Arrays.toString(request.requestedPermissions)
                    + "; the user grants them");
            shadowOf(app).grantPermissions(request.requestedPermissions);
            // A fresh int array is all zeros, which equals PackageManager.PERMISSION_GRANTED for
            // each permission.
            host.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[request.requestedPermissions.length]);
        }
        if (setting != null) {
            // Splits at the first '=': "k=v=w" gives key "k" and value "v=w".
            String key = setting.substring(0, setting.indexOf('='));
            say("setting: TapAdSdk.putMediaGlobalSettings(" + key + ", " + setting.substring(key.length() + 1) + ")");
            host.putMediaGlobalSetting(key, setting.substring(key.length() + 1));
        }
        if (actions != null) {
            say("user actions: TapAdManager.uploadUserAction(" + actions.length + " actions)");
            host.uploadUserActions(actions);
            // Waits for onSuccess or onError before loading, so the upload's answer is printed
            // ahead of the load.
            settle(true);
        }

        say("load: " + format + " ad for space " + spaceId);
        host.load(format, spaceId);
        settle(true);
        // An onError or an empty feed list leaves nothing to show, so the run ends here.
        if (!host.hasAd()) {
            say("show: no ad was loaded, nothing to show");
            return;
        }
        say("show: the app shows the ad");
        host.show();
        settle(true);

        // True for "feed" and "native_feed": both are laid out by the host with its own button and
        // no close control from the SDK.
        boolean nativeAd = format.endsWith("feed") && !"express_feed".equals(format);
        // Native ads are clicked through the host's tagged button; other formats through the view
        // the SDK tagged "creative.title".
        View target = find(nativeAd ? "cta" : "creative.title");
        say("click: the user taps " + (target == null ? "nothing, no ad view is on screen" : "the ad"));
        if (target != null) {
            target.performClick();
            settle(true);
        }
        // Copied because closing a dialog can make observe launch new screens while this loop
        // runs.
        for (Activity screen : new ArrayList<>(screens)) {
            for (DialogFragment dialog : dialogs(screen)) {
                say("close: the user closes the " + dialog.getClass().getSimpleName());
                dialog.dismiss();
                // No callback is awaited: dismissing a dialog need not produce one.
                settle(false);
            }
        }
        if (nativeAd) {
            say("close: the app takes the native ad off the screen and disposes of it");
            // A native ad is removed by the host itself, so there is no close button to look for
            // afterwards.
            host.removeNativeAd();
            settle(false);
            return;
        }
        View close = find("creative.close");
        say("close: the user taps " + (close == null ? "nothing, no close button is on screen" : "the close button"));
        if (close != null) {
            close.performClick();
            settle(true);
        }
    }

    /**
     * Lets the main looper and the engine's threads run until the step has had its answer (a
     * callback, when awaited) and nothing new has happened for a while, printing what the app sees.
     */
    private void settle(boolean awaitCallback) {
        // Baseline callback count; when a callback is awaited, the quiet counter stays at zero
        // until received grows past it.
        int before = host.received.size();
        int last = -1;
        // At most 800 rounds of 20 ms looper time, 16 s in all, ending early after 80 quiet
        // rounds, 1.6 s with no new callback or printed line.
        for (int i = 0, quiet = 0; i < 800 && quiet < 80; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                // The real sleep gives the SDK's background threads time to post work the looper
                // can then run.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            observe();
            int now = host.received.size() + printed;
            // The first round always resets, since last starts at -1 and a count is never
            // negative.
            quiet = now != last || (awaitCallback && host.received.size() == before) ? 0 : quiet + 1;
            last = now;
        }
    }

    /** Prints what a host app can see of the SDK's work: Activities, dialogs, notifications, toasts. */
    private void observe() {
        // Drains every started intent and launches each, so a screen the SDK opens appears in
        // screens for later lookups.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            say("started Activity: " + describe(intent));
            launch(intent);
        }
        for (Activity screen : new ArrayList<>(screens)) {
            // The host is excluded: it is never reported as finished, even when finishing.
            if (screen != host && screen.isFinishing() && reported.add(screen)) {
                say("finished Activity: " + screen.getClass().getName());
            }
            for (DialogFragment dialog : dialogs(screen)) {
                WebView page = (WebView) find(dialog.getView(), view -> view instanceof WebView);
                // Reported once the page has a URL; a dialog whose page has not loaded yet is
                // checked again on the next round.
                if (page != null && page.getUrl() != null && reported.add(dialog)) {
                    say("landing page dialog: " + dialog.getClass().getSimpleName() + " url=" + page.getUrl());
                }
            }
        }
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Set<Integer> active = new HashSet<>();
        for (StatusBarNotification posted : manager.getActiveNotifications()) {
            active.add(posted.getId());
            String text = describe(posted.getNotification());
            // put returns the previous text, so a new id or changed text prints and an unchanged
            // one stays silent.
            if (!text.equals(notifications.put(posted.getId(), text))) {
                say("notification " + posted.getId() + ": " + text);
            }
        }
        // Copied to a list because entries are removed from the map while iterating.
        for (Integer id : new ArrayList<>(notifications.keySet())) {
            if (!active.contains(id)) {
                notifications.remove(id);
                say("notification " + id + ": removed");
            }
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            say("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** Launches an Activity of the app or the SDK that was started, as a test would. */
    private void launch(Intent intent) {
        Class<? extends Activity> type;
        try {
            // A null component, an unknown class or a non-Activity class throws here and the
            // intent is skipped silently.
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (RuntimeException | ClassNotFoundException e) {
            return;
        }
        try {
            // A failure while creating the screen is printed instead of ending the run.
            Activity screen = Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true).get();
            makeVisible(screen);
            screens.add(screen);
        } catch (RuntimeException e) {
            say("the started Activity failed: " + e);
        }
    }

    private List<DialogFragment> dialogs(Activity screen) {
        List<DialogFragment> shown = new ArrayList<>();
        for (Fragment fragment : screen.getFragmentManager().getFragments()) {
            // Only dialogs still attached and not being removed count, so a dismissed one is not
            // closed or reported again.
            if (fragment instanceof DialogFragment && fragment.isAdded() && !fragment.isRemoving()) {
                shown.add((DialogFragment) fragment);
            }
        }
        return shown;
    }

    /** The on-screen view the engine tagged with the key, or the app's view with the tag, newest screen first. */
    private View find(String key) {
        for (int i = screens.size() - 1; i >= 0; i--) {
            View root = screens.get(i).getWindow().getDecorView();
            // "cta" is the host's plain view tag; every other key is looked up under the SDK's
            // keyed tag R.id.tapad_dirichlet_view_id_tag.
            View found = "cta".equals(key) ? root.findViewWithTag(key)
                    : find(root, view -> key.equals(view.getTag(R.id.tapad_dirichlet_view_id_tag)));
            // A match on a finishing screen is passed over, so the search goes on in older
            // screens.
            if (found != null && !screens.get(i).isFinishing()) {
                return found;
            }
        }
        return null;
    }

    /** The first view, depth first, that matches. */
    private static View find(View view, Predicate<View> matches) {
        if (matches.test(view)) {
            return view;
        }
        // The loop condition checks ViewGroup on each pass, so a leaf view ends the search after
        // its own test.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), matches);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Under Robolectric a window is added without app visibility, so its views would report GONE. */
    private static void makeVisible(Activity activity) {
        // Calls the hidden ViewRootImpl.handleAppVisibility(true) by reflection, since it cannot
        // be reached through a public API.
        ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView().getViewRootImpl(),
                "handleAppVisibility", ReflectionHelpers.ClassParameter.from(boolean.class, true));
    }

    private static String describe(Intent intent) {
        return "action=" + intent.getAction() + " data=" + intent.getData() + " type=" + intent.getType()
                + " component=" + (intent.getComponent() == null ? null : intent.getComponent().getClassName());
    }

    private static String describe(Notification notification) {
        String text = notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                + notification.extras.getCharSequence(Notification.EXTRA_TEXT);
        // A missing progress maximum reads as 0, so a notification without progress prints no
        // progress part.
        int max = notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
        if (max > 0) {
            text += " progress " + notification.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + max;
        }
        // Robolectric keeps the intent a PendingIntent was made from, which shows what tapping the
        // notification would start.
        Intent tap = notification.contentIntent == null ? null : shadowOf(notification.contentIntent).getSavedIntent();
        return tap == null ? text : text + ", a tap opens " + describe(tap);
    }

    private static String value(String arg) {
        // Everything after the first '=': "--media-id=5" gives "5" and "--setting=k=v" gives
        // "k=v".
        return arg.substring(arg.indexOf('=') + 1);
    }

    /** TYPE:TIME:AMOUNT:WIN for each action, comma-separated; empty for an empty list. */
    private static UserAction[] actions(String text) {
        List<UserAction> actions = new ArrayList<>();
        // For example "2:100:5:1" gives one UserAction(2, 100, 5, 1); fewer than four fields
        // throws ArrayIndexOutOfBoundsException.
        for (String action : text.isEmpty() ? new String[0] : text.split(",")) {
            String[] f = action.split(":");
            actions.add(new UserAction(Integer.parseInt(f[0]), Long.parseLong(f[1]), Long.parseLong(f[2]),
                    Integer.parseInt(f[3])));
        }
        // An empty --actions= yields a zero-length array, which start still uploads because it is
        // not null.
        return actions.toArray(new UserAction[0]);
    }

    private void say(String line) {
        // Counted so settle treats a newly printed observation as activity, just like a callback.
        printed++;
        System.out.println(line);
    }
}
