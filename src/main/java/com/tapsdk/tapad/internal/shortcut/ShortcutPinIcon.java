/*
 * Closed set of icon sources for a pinned shortcut: a bitmap, or a resource id that may come from
 * another package. The private constructor lets only the nested BitmapIcon and ResourceIcon extend
 * it, and ShortcutPinApi26.toIcon converts exactly these two. validate does nothing by default and
 * is called from ShortcutPinRequest.validate.
 */
package com.tapsdk.tapad.internal.shortcut;

import android.graphics.Bitmap;
import android.text.TextUtils;

import java.util.Objects;

public abstract class ShortcutPinIcon {

    private ShortcutPinIcon() {
    }

    public static ShortcutPinIcon bitmap(Bitmap bitmap) {
        return new BitmapIcon(bitmap);
    }

    public static ShortcutPinIcon resource(int resourceId) {
        return new ResourceIcon(resourceId);
    }

    public static ShortcutPinIcon resource(String packageName, int resourceId) {
        return new ResourceIcon(packageName, resourceId);
    }

    public void validate() {
    }

    public static final class BitmapIcon extends ShortcutPinIcon {
        private final Bitmap bitmap;

        public BitmapIcon(Bitmap bitmap) {
            this.bitmap = Objects.requireNonNull(bitmap, "Shortcut icon bitmap must not be null.");
        }

        public Bitmap getBitmap() {
            return bitmap;
        }
    }

    public static final class ResourceIcon extends ShortcutPinIcon {
        private final String packageName;
        private final int resourceId;

        public ResourceIcon(int resourceId) {
            this(null, resourceId);
        }

        public ResourceIcon(String packageName, int resourceId) {
            if (resourceId == 0) {
                throw new IllegalArgumentException("Shortcut icon resource id must not be 0.");
            }
            // An empty package name is stored as null, which getIconContext treats as the caller's
            // own package.
            this.packageName = TextUtils.isEmpty(packageName) ? null : packageName;
            this.resourceId = resourceId;
        }

        /**
         * Repeats the constructor's zero-id check whenever a request is validated.
         */
        @Override
        public void validate() {
            if (resourceId == 0) {
                throw new IllegalArgumentException("Shortcut icon resource id must not be 0.");
            }
        }

        public String getPackageName() {
            return packageName;
        }

        public int getResourceId() {
            return resourceId;
        }
    }
}
