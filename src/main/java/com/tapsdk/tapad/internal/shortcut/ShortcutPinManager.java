/*
 * Entry point for pinning a launcher shortcut and querying pin state on Android 8.0 and later.
 * Below API 26 the queries return false and a request reports REQUEST_NOT_SUPPORTED. A request is
 * validated, given a random UUID token, and checked in order: already pinned, then launcher
 * support. Only if both checks pass does it build a broadcast PendingIntent keyed by the token,
 * register with ShortcutPinRegistry and ask ShortcutManager to pin. The registry then delivers at
 * most one result, from a launcher broadcast, a timeout, a rejection or an exception. Every path
 * returns the handle.
 */
package com.tapsdk.tapad.internal.shortcut;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import java.util.Objects;
import java.util.UUID;

public final class ShortcutPinManager {

    private ShortcutPinManager() {
    }

    /**
     * Returns the application context when there is one, else the context passed in. All later
     * calls, including receiver registration, use this one context.
     */
    private static Context applicationContext(Context context) {
        Context applicationContext = context.getApplicationContext();
        return applicationContext != null ? applicationContext : context;
    }

    /**
     * Falls back to the class's simple name when the message is null or empty, so a bare
     * NullPointerException reports "NullPointerException".
     */
    private static String errorMessage(Throwable throwable) {
        String message = throwable.getMessage();
        return TextUtils.isEmpty(message) ? throwable.getClass().getSimpleName() : message;
    }

    public static boolean isPinnedShortcut(Context context, String shortcutId) {
        // Empty ids and pre-API 26 devices answer false without touching ShortcutManager.
        if (context == null || TextUtils.isEmpty(shortcutId) || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return false;
        }
        return ShortcutPinApi26.isPinned(applicationContext(context), shortcutId);
    }

    public static boolean isRequestPinShortcutSupported(Context context) {
        if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return false;
        }
        return ShortcutPinApi26.isRequestPinShortcutSupported(applicationContext(context));
    }

    public static ShortcutPinHandle requestPinShortcut(Context context, ShortcutPinRequest request, ShortcutPinCallback callback) {
        // Uses the default options, which means a 45-second timeout.
        return requestPinShortcut(context, request, callback, new ShortcutPinOptions());
    }

    public static ShortcutPinHandle requestPinShortcut(Context context, ShortcutPinRequest request, ShortcutPinCallback callback, ShortcutPinOptions options) {
        Objects.requireNonNull(context, "Context must not be null.");
        Objects.requireNonNull(request, "Shortcut pin request must not be null.");
        Objects.requireNonNull(callback, "Shortcut pin callback must not be null.");
        Objects.requireNonNull(options, "Shortcut pin options must not be null.");
        // Re-validates the request before any token or callback exists. Blank fields or a bad icon
        // therefore throw to the caller instead of producing a result.
        request.validate();

        Context appContext = applicationContext(context);
        String token = UUID.randomUUID().toString();
        // The cancel action only reaches the registry. If the result was already delivered or
        // never registered, the token has no entry and cancel does nothing.
        ShortcutPinHandle handle = new ShortcutPinHandle(token, new ShortcutPinHandle.CancelAction() {
            @Override
            public void cancel(String pendingToken) {
                ShortcutPinRegistry.cancel(pendingToken);
            }
        });

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            ShortcutPinRegistry.dispatch(callback, new ShortcutPinResult(
                    request.getId(),
                    ShortcutPinStatus.REQUEST_NOT_SUPPORTED,
                    ShortcutPinSource.LOCAL_VALIDATION,
                    false,
                    "Shortcut pinning requires Android 8.0 (API 26) or later."
            ));
            return handle;
        }

        // An existing pin with the same id ends the request with pinned=true and shows no launcher
        // prompt.
        if (ShortcutPinApi26.isPinned(appContext, request.getId())) {
            ShortcutPinRegistry.dispatch(callback, new ShortcutPinResult(
                    request.getId(),
                    ShortcutPinStatus.ALREADY_PINNED,
                    ShortcutPinSource.PINNED_SHORTCUTS_QUERY,
                    true,
                    "Shortcut is already pinned."
            ));
            return handle;
        }

        if (!ShortcutPinApi26.isRequestPinShortcutSupported(appContext)) {
            ShortcutPinRegistry.dispatch(callback, new ShortcutPinResult(
                    request.getId(),
                    ShortcutPinStatus.REQUEST_NOT_SUPPORTED,
                    ShortcutPinSource.LOCAL_VALIDATION,
                    false,
                    "Default launcher does not support requestPinShortcut()."
            ));
            return handle;
        }

        boolean registered = false;
        try {
            // The token is carried twice: in the data URI, whose path the per-request receiver
            // filter matches, and in an extra that onStandardCallback reads. setPackage limits
            // delivery to this app's package.
            Intent callbackIntent = new Intent(ShortcutPinRegistry.ACTION_STANDARD_RESULT)
                    .setPackage(appContext.getPackageName())
                    .setData(ShortcutPinRegistry.createResultUri(token))
                    .putExtra(ShortcutPinRegistry.EXTRA_TOKEN, token)
                    .putExtra(ShortcutPinRegistry.EXTRA_SHORTCUT_ID, request.getId());

            int pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            // The request code is token.hashCode(). Even if two tokens collide, their data URIs
            // differ, so the PendingIntents stay separate and FLAG_UPDATE_CURRENT cannot overwrite
            // another request's extras.
            PendingIntent callbackPendingIntent = PendingIntent.getBroadcast(
                    appContext,
                    token.hashCode(),
                    callbackIntent,
                    pendingIntentFlags
            );

            // Registering before the pin request means a launcher broadcast or a later failure
            // always finds the pending entry. registered records whether cleanup must go through
            // the registry.
            ShortcutPinRegistry.register(appContext, token, request.getId(), callback, options);
            registered = true;
            boolean accepted = ShortcutPinApi26.requestPinShortcut(appContext, request, callbackPendingIntent.getIntentSender());
            // A false return means no launcher callback will come, so the entry is completed now
            // instead of waiting for the timeout.
            if (!accepted) {
                ShortcutPinRegistry.complete(token, new ShortcutPinResult(
                        request.getId(),
                        ShortcutPinStatus.REQUEST_REJECTED,
                        ShortcutPinSource.LOCAL_VALIDATION,
                        false,
                        "ShortcutManager.requestPinShortcut() returned false."
                ));
            }
        } catch (Throwable throwable) {
            ShortcutPinResult result = new ShortcutPinResult(
                    request.getId(),
                    ShortcutPinStatus.ERROR,
                    ShortcutPinSource.EXCEPTION,
                    false,
                    errorMessage(throwable)
            );
            // Once registered, complete reports the error and also removes the receiver and
            // timeout. Before registration, for example when getBroadcast throws, the callback is
            // invoked directly.
            if (registered) {
                ShortcutPinRegistry.complete(token, result);
            } else {
                ShortcutPinRegistry.dispatch(callback, result);
            }
        }
        return handle;
    }
}
