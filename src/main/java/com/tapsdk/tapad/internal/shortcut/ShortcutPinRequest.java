/*
 * Holds the description of the shortcut to pin. The id, short label, launch intent and icon are
 * required and the rest is optional. Builder rejects null required values at construction, while
 * build() copies the intent, categories and extras and runs validate(). validate() rejects blank
 * ids and labels, intents without an action and invalid icons. The getters return fresh copies of
 * the intent, category set and extras, so changes made to them do not reach the stored request.
 */
package com.tapsdk.tapad.internal.shortcut;

import android.content.ComponentName;
import android.content.Intent;
import android.os.PersistableBundle;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public final class ShortcutPinRequest {
    private final String id;
    private final CharSequence shortLabel;
    private final android.content.Intent launchIntent;
    private final ShortcutPinIcon icon;
    private final CharSequence longLabel;
    private final CharSequence disabledMessage;
    private final ComponentName activity;
    private final Set<String> categories;
    private final PersistableBundle extras;

    /**
     * Because validate() runs here, build() throws IllegalArgumentException for a blank id or
     * label, an intent without an action, or an invalid icon.
     */
    private ShortcutPinRequest(Builder builder) {
        this.id = builder.id;
        this.shortLabel = builder.shortLabel;
        this.launchIntent = builder.launchIntent == null ? null : new android.content.Intent(builder.launchIntent);
        this.icon = builder.icon;
        this.longLabel = builder.longLabel;
        this.disabledMessage = builder.disabledMessage;
        this.activity = builder.activity;
        // An empty set becomes null, which toShortcutInfo treats as no categories.
        this.categories = copyCategories(builder.categories);
        this.extras = builder.extras == null ? null : new PersistableBundle(builder.extras);
        validate();
    }

    private static Set<String> copyCategories(Set<String> categories) {
        if (categories == null || categories.isEmpty()) {
            return null;
        }
        Set<String> copy = new HashSet<>();
        for (String category : categories) {
            // One blank entry fails the whole build: {"a", ""} throws rather than dropping the
            // empty string.
            if (TextUtils.isEmpty(category)) {
                throw new IllegalArgumentException("Shortcut category must not be blank.");
            }
            copy.add(category);
        }
        return copy;
    }

    public String getId() {
        return id;
    }

    public CharSequence getShortLabel() {
        return shortLabel;
    }

    /**
     * Each call returns a new Intent copy of the stored one.
     */
    public android.content.Intent getLaunchIntent() {
        return new android.content.Intent(launchIntent);
    }

    /**
     * Alias for getLaunchIntent that also returns a copy.
     */
    public android.content.Intent getIntent() {
        return getLaunchIntent();
    }

    public ShortcutPinIcon getIcon() {
        return icon;
    }

    public CharSequence getLongLabel() {
        return longLabel;
    }

    public CharSequence getDisabledMessage() {
        return disabledMessage;
    }

    public ComponentName getActivity() {
        return activity;
    }

    public Set<String> getCategories() {
        return categories == null ? null : new HashSet<>(categories);
    }

    public PersistableBundle getExtras() {
        return extras == null ? null : new PersistableBundle(extras);
    }

    /**
     * Public so ShortcutPinManager can re-check before pinning. The fields are checked in order,
     * so the first failing one names the exception.
     */
    public void validate() {
        if (TextUtils.isEmpty(id)) {
            throw new IllegalArgumentException("Shortcut id must not be blank.");
        }
        if (TextUtils.isEmpty(shortLabel)) {
            throw new IllegalArgumentException("Shortcut short label must not be blank.");
        }
        if (launchIntent == null) {
            throw new IllegalArgumentException("Shortcut launch intent must not be null.");
        }
        // ShortcutInfo rejects an intent without an action, so this fails early with a clearer
        // message.
        if (TextUtils.isEmpty(launchIntent.getAction())) {
            throw new IllegalArgumentException("Shortcut launch intent must have a non-empty action.");
        }
        if (icon == null) {
            throw new IllegalArgumentException("Shortcut icon must not be null.");
        }
        // Delegates icon checks, which for a ResourceIcon means a non-zero resource id.
        icon.validate();
    }

    public static final class Builder {
        private final String id;
        private final CharSequence shortLabel;
        private final android.content.Intent launchIntent;
        private final ShortcutPinIcon icon;
        private CharSequence longLabel;
        private CharSequence disabledMessage;
        private ComponentName activity;
        private Set<String> categories;
        private PersistableBundle extras;

        /**
         * Only nulls are rejected here. Empty strings pass until build() runs validate().
         */
        public Builder(
                String id,
                CharSequence shortLabel,
                android.content.Intent launchIntent,
                ShortcutPinIcon icon
        ) {
            this.id = Objects.requireNonNull(id, "Shortcut id must not be null.");
            this.shortLabel = Objects.requireNonNull(shortLabel, "Shortcut short label must not be null.");
            this.launchIntent = Objects.requireNonNull(launchIntent, "Shortcut launch intent must not be null.");
            this.icon = Objects.requireNonNull(icon, "Shortcut icon must not be null.");
        }

        public Builder setLongLabel(CharSequence longLabel) {
            this.longLabel = longLabel;
            return this;
        }

        public Builder setDisabledMessage(CharSequence disabledMessage) {
            this.disabledMessage = disabledMessage;
            return this;
        }

        public Builder setActivity(ComponentName activity) {
            this.activity = activity;
            return this;
        }

        public Builder setCategories(Set<String> categories) {
            // The builder copies the set here, and the request constructor copies it again at
            // build.
            this.categories = categories == null ? null : new HashSet<>(categories);
            return this;
        }

        public Builder setExtras(PersistableBundle extras) {
            this.extras = extras == null ? null : new PersistableBundle(extras);
            return this;
        }

        public ShortcutPinRequest build() {
            return new ShortcutPinRequest(this);
        }
    }
}
