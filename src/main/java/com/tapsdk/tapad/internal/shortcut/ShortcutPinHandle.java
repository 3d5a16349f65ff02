/*
 * Returned for each pin request so the caller can cancel it by token. cancel runs the cancel
 * action at most once, even across threads, because only the first compareAndSet from false
 * succeeds.
 */
package com.tapsdk.tapad.internal.shortcut;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ShortcutPinHandle {
    private final String token;
    private final CancelAction cancelAction;
    private final AtomicBoolean cancelled = new AtomicBoolean(false);

    public ShortcutPinHandle(String token, CancelAction cancelAction) {
        this.token = Objects.requireNonNull(token, "Shortcut pin token must not be null.");
        this.cancelAction = Objects.requireNonNull(cancelAction, "Shortcut pin cancel action must not be null.");
    }

    public void cancel() {
        // isCancelled turns true on the first call even when the request already finished and the
        // action has nothing left to remove.
        if (cancelled.compareAndSet(false, true)) {
            cancelAction.cancel(token);
        }
    }

    public String getToken() {
        return token;
    }

    public boolean isCancelled() {
        return cancelled.get();
    }

    public interface CancelAction {
        void cancel(String token);
    }
}
