/*
 * Tracks in-flight pin requests by token and turns each into a single callback on the main thread.
 * register stores a PendingRequest, registers a receiver whose filter matches only that token's
 * result URI, and posts a timeout. complete, the timeout and cancel all start by removing the
 * token from PENDING, and ConcurrentHashMap.remove hands the entry to one caller only. complete
 * consumes the callback and releases the receiver and timeout, while cancel releases them without
 * reporting. onStandardCallback turns the launcher's broadcast into a SUCCESS result.
 */
package com.tapsdk.tapad.internal.shortcut;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PatternMatcher;

import java.util.concurrent.ConcurrentHashMap;

final class ShortcutPinRegistry {

    static final String ACTION_STANDARD_RESULT = "com.tapsdk.tapad.internal.shortcut.action.STANDARD_RESULT";
    static final String EXTRA_TOKEN = "com.tapsdk.tapad.internal.shortcut.extra.TOKEN";
    static final String EXTRA_SHORTCUT_ID = "com.tapsdk.tapad.internal.shortcut.extra.SHORTCUT_ID";

    private static final String RESULT_URI_SCHEME = "tapad-shortcut-pin";
    private static final String RESULT_URI_AUTHORITY = "result";

    /**
     * Runs both callback posts and timeouts, so timeout checks and result delivery happen on the
     * main thread.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * Maps each token to its pending request. An entry lives from register until complete or
     * cancel removes it.
     */
    private static final ConcurrentHashMap<String, PendingRequest> PENDING = new ConcurrentHashMap<>();

    private ShortcutPinRegistry() {
    }

    /**
     * Removes and clears the entry without invoking the callback. Unknown or already finished
     * tokens are ignored.
     */
    public static void cancel(String token) {
        PendingRequest pending = PENDING.remove(token);
        if (pending != null) {
            pending.clear();
        }
    }

    /**
     * Only the caller that removes the token reports. Later calls for the same token return
     * silently, so a duplicate broadcast or a late timeout produces no second result.
     */
    public static void complete(String token, ShortcutPinResult result) {
        PendingRequest pending = PENDING.remove(token);
        if (pending == null) {
            return;
        }
        ShortcutPinCallback callback = pending.consumeCallback();
        if (callback != null) {
            dispatch(callback, result);
        }
    }

    public static Uri createResultUri(String token) {
        return Uri.parse(RESULT_URI_SCHEME + "://" + RESULT_URI_AUTHORITY + "/" + token);
    }

    public static void dispatch(ShortcutPinCallback callback, ShortcutPinResult result) {
        // Runs inline on the main thread and otherwise posts to it. When called from the main
        // thread, the callback may therefore run before the calling method returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            callback.onResult(result);
            return;
        }
        MAIN_HANDLER.post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }

    /**
     * Intents without the expected action or token are ignored. A token that is no longer pending
     * still reaches complete, which then does nothing.
     */
    public static void onStandardCallback(Context context, Intent intent) {
        if (intent == null || !ACTION_STANDARD_RESULT.equals(intent.getAction())) {
            return;
        }
        String token = intent.getStringExtra(EXTRA_TOKEN);
        if (token == null) {
            return;
        }
        PendingRequest pending = PENDING.get(token);
        String shortcutId = intent.getStringExtra(EXTRA_SHORTCUT_ID);
        // The id extra is preferred and the stored id is the fallback. With neither there is
        // nothing to report.
        if (shortcutId == null && pending != null) {
            shortcutId = pending.shortcutId;
        }
        if (shortcutId == null) {
            return;
        }
        // The launcher callback counts as SUCCESS either way, and pinned records whether
        // getPinnedShortcuts already lists the id.
        boolean pinned = ShortcutPinManager.isPinnedShortcut(context.getApplicationContext(), shortcutId);
        String message = pinned
                ? "Launcher accepted the pin request and pinned shortcuts confirms it."
                : "Launcher accepted the pin request. Pinned shortcuts did not confirm it yet.";
        complete(token, new ShortcutPinResult(
                shortcutId,
                ShortcutPinStatus.SUCCESS,
                ShortcutPinSource.STANDARD_CALLBACK,
                pinned,
                message
        ));
    }

    /**
     * The receiver is registered on the resolved context, and the same context must later
     * unregister it.
     */
    public static void register(Context context, String token, String shortcutId, ShortcutPinCallback callback, ShortcutPinOptions options) {
        Context appContext = context.getApplicationContext();
        if (appContext == null) {
            appContext = context;
        }
        PendingRequest pending = new PendingRequest(appContext, shortcutId, callback);
        pending.registerResultReceiver(token);
        Runnable timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                PendingRequest current = PENDING.get(token);
                // The identity check skips the timeout if a result or cancel already removed this
                // entry, or another request replaced it under the same token.
                if (current != pending) {
                    return;
                }
                boolean pinned = ShortcutPinManager.isPinnedShortcut(pending.context, shortcutId);
                // At timeout, an id already in the pinned list still counts as SUCCESS from the
                // pinned query. Otherwise the result is CANCELLED_OR_TIMEOUT.
                complete(token, new ShortcutPinResult(
                        shortcutId,
                        pinned ? ShortcutPinStatus.SUCCESS : ShortcutPinStatus.CANCELLED_OR_TIMEOUT,
                        pinned ? ShortcutPinSource.PINNED_SHORTCUTS_QUERY : ShortcutPinSource.TIMEOUT,
                        pinned,
                        pinned
                                ? "Shortcut was found in pinned shortcuts after timeout."
                                : "No launcher callback was received before timeout."
                ));
            }
        };
        pending.setTimeoutRunnable(timeoutRunnable);
        // Stored before the delayed post so the timeout finds its own entry when it fires.
        PENDING.put(token, pending);
        MAIN_HANDLER.postDelayed(timeoutRunnable, options.getTimeoutMillis());
    }

    /**
     * Per-token state: the callback is nulled once consumed, and clear releases the receiver and
     * timeout.
     */
    public static final class PendingRequest {
        private final Context context;
        private final String shortcutId;
        private ShortcutPinCallback callback;
        private BroadcastReceiver resultReceiver;
        private boolean resultReceiverRegistered;
        private Runnable timeoutRunnable;

        private PendingRequest(Context context, String shortcutId, ShortcutPinCallback callback) {
            this.context = context;
            this.shortcutId = shortcutId;
            this.callback = callback;
        }

        /**
         * Each step checks or nulls its field, so repeated calls after cancel or complete do
         * nothing more.
         */
        private void clear() {
            if (timeoutRunnable != null) {
                MAIN_HANDLER.removeCallbacks(timeoutRunnable);
                timeoutRunnable = null;
            }
            unregisterResultReceiver();
            callback = null;
        }

        /**
         * Reads the callback before clear nulls it, so a second call returns null.
         */
        private ShortcutPinCallback consumeCallback() {
            ShortcutPinCallback current = callback;
            clear();
            return current;
        }

        /**
         * Registers a runtime receiver that only matches the result broadcast
         * whose data path carries this request's token.
         */
        private void registerResultReceiver(String token) {
            resultReceiver = new ShortcutPinResultReceiver();
            IntentFilter filter = new IntentFilter(ACTION_STANDARD_RESULT);
            filter.addDataScheme(RESULT_URI_SCHEME);
            filter.addDataAuthority(RESULT_URI_AUTHORITY, null);
            filter.addDataPath("/" + token, PatternMatcher.PATTERN_LITERAL);

            // Android 13 and later expect an explicit exported flag for runtime receivers, and
            // this one is registered as not exported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(resultReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(resultReceiver, filter);
            }
            resultReceiverRegistered = true;
        }

        private void setTimeoutRunnable(Runnable runnable) {
            timeoutRunnable = runnable;
        }

        private void unregisterResultReceiver() {
            // Prevents double unregistration. unregisterReceiver failures are swallowed and the
            // state is reset regardless.
            if (!resultReceiverRegistered || resultReceiver == null) {
                return;
            }
            try {
                context.unregisterReceiver(resultReceiver);
            } catch (Throwable ignored) {
            }
            resultReceiverRegistered = false;
            resultReceiver = null;
        }
    }
}
