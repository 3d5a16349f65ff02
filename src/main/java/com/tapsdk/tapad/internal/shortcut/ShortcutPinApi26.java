/*
 * Wraps the API 26 ShortcutManager calls used for pinning. It can check whether an id is already
 * pinned, ask whether the default launcher accepts pin requests, and turn a ShortcutPinRequest
 * into a ShortcutInfo that it submits with a result IntentSender. Both query methods catch every
 * Throwable and answer false, so callers treat any failure as "not pinned" or "not supported".
 * requestPinShortcut catches nothing, so NameNotFoundException from the icon lookup, or any other
 * failure, reaches the caller.
 */
package com.tapsdk.tapad.internal.shortcut;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.PersistableBundle;
import android.text.TextUtils;

import java.util.List;
import java.util.Set;

final class ShortcutPinApi26 {

    private ShortcutPinApi26() {
    }

    /**
     * A resource icon from another package needs that package's context so its id resolves there.
     * A null, empty or own package name reuses the given context. createPackageContext throws
     * NameNotFoundException when the package is not installed.
     */
    private static Context getIconContext(Context context, String packageName) throws PackageManager.NameNotFoundException {
        if (TextUtils.isEmpty(packageName) || packageName.equals(context.getPackageName())) {
            return context;
        }
        return context.createPackageContext(packageName, 0);
    }

    /**
     * Scans getPinnedShortcuts for the id. A null shortcutId throws inside the try, so the method
     * answers false.
     */
    public static boolean isPinned(Context context, String shortcutId) {
        try {
            ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
            if (shortcutManager == null) {
                return false;
            }
            List<ShortcutInfo> pinnedShortcuts = shortcutManager.getPinnedShortcuts();
            for (ShortcutInfo pinnedShortcut : pinnedShortcuts) {
                if (shortcutId.equals(pinnedShortcut.getId())) {
                    return true;
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * A missing ShortcutManager and any exception both count as unsupported.
     */
    public static boolean isRequestPinShortcutSupported(Context context) {
        try {
            ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
            return shortcutManager != null && shortcutManager.isRequestPinShortcutSupported();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Returns false when no ShortcutManager is available. Otherwise it returns ShortcutManager's
     * own accept flag, and the launcher sends callback once the shortcut is pinned.
     */
    public static boolean requestPinShortcut(Context context, ShortcutPinRequest request, IntentSender callback) throws PackageManager.NameNotFoundException {
        ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
        if (shortcutManager == null) {
            return false;
        }
        // Icon resolution may throw NameNotFoundException before anything is submitted to the
        // launcher.
        ShortcutInfo shortcutInfo = toShortcutInfo(context, request);
        return shortcutManager.requestPinShortcut(shortcutInfo, callback);
    }

    /**
     * Bitmap icons are wrapped directly and resource icons resolve against getIconContext. Any
     * other subtype is rejected with IllegalArgumentException.
     */
    private static Icon toIcon(Context context, ShortcutPinIcon icon) throws PackageManager.NameNotFoundException {
        if (icon instanceof ShortcutPinIcon.BitmapIcon) {
            return Icon.createWithBitmap(((ShortcutPinIcon.BitmapIcon) icon).getBitmap());
        }
        if (icon instanceof ShortcutPinIcon.ResourceIcon) {
            ShortcutPinIcon.ResourceIcon resourceIcon = (ShortcutPinIcon.ResourceIcon) icon;
            return Icon.createWithResource(getIconContext(context, resourceIcon.getPackageName()), resourceIcon.getResourceId());
        }
        throw new IllegalArgumentException("Unsupported shortcut icon type.");
    }

    /**
     * Short label, intent and icon are always set. The optional fields are applied only when
     * present, so an empty long label, disabled message or category set leaves the builder default
     * in place.
     */
    private static ShortcutInfo toShortcutInfo(Context context, ShortcutPinRequest request) throws PackageManager.NameNotFoundException {
        ShortcutInfo.Builder builder = new ShortcutInfo.Builder(context, request.getId())
                .setShortLabel(request.getShortLabel())
                .setIntent(new Intent(request.getLaunchIntent()))
                .setIcon(toIcon(context, request.getIcon()));

        if (!TextUtils.isEmpty(request.getLongLabel())) {
            builder.setLongLabel(request.getLongLabel());
        }
        if (!TextUtils.isEmpty(request.getDisabledMessage())) {
            builder.setDisabledMessage(request.getDisabledMessage());
        }
        if (request.getActivity() != null) {
            builder.setActivity(request.getActivity());
        }
        Set<String> categories = request.getCategories();
        if (categories != null && !categories.isEmpty()) {
            builder.setCategories(categories);
        }
        PersistableBundle extras = request.getExtras();
        if (extras != null) {
            builder.setExtras(extras);
        }
        return builder.build();
    }
}
