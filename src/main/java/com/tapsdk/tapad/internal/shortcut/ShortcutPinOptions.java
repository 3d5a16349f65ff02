/*
 * Holds how long a pin request waits for the launcher callback before the registry checks the
 * pinned list and reports a result. It is built through Builder, and the no-argument constructor
 * gives the defaults.
 */
package com.tapsdk.tapad.internal.shortcut;

public final class ShortcutPinOptions {
    /**
     * 45 seconds.
     */
    public static final long DEFAULT_TIMEOUT_MILLIS = 45_000L;

    private final long timeoutMillis;

    public ShortcutPinOptions() {
        this(new Builder());
    }

    private ShortcutPinOptions(Builder builder) {
        // Negative values fail when build() is called. Zero is accepted and makes the timeout run
        // on the main thread's next pass.
        if (builder.timeoutMillis < 0L) {
            throw new IllegalArgumentException("Shortcut pin timeout must not be negative.");
        }
        this.timeoutMillis = builder.timeoutMillis;
    }

    public long getTimeoutMillis() {
        return timeoutMillis;
    }

    public static final class Builder {
        private long timeoutMillis = DEFAULT_TIMEOUT_MILLIS;

        public Builder setTimeoutMillis(long timeoutMillis) {
            this.timeoutMillis = timeoutMillis;
            return this;
        }

        public ShortcutPinOptions build() {
            return new ShortcutPinOptions(this);
        }
    }
}
