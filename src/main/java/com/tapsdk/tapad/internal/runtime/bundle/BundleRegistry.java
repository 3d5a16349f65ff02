/*
 * Keeps per-bundle install state in a BundleRegistryStore: current, previous, staged, active and
 * floor version codes, activation-attempt and promotion markers, a timestamped failed-version
 * ledger, and delivery bookkeeping tied to a session generation shared by all bundles. Every query
 * goes through store.read, and every change goes through store.update with a lambda over the
 * store's State, so each change is applied in one call. A new version moves through recordStaged,
 * beginActivationAttempt, beginPromotion (which requires the matching attempt) and then
 * completePromotion or abortPromotionToCurrent. recordFailed and clearActivationAttempt drop the
 * in-flight markers. A missing key reads as 0, meaning no version.
 */
package com.tapsdk.tapad.internal.runtime.bundle;

import android.content.Context;
import android.text.TextUtils;

import com.tapsdk.tapad.CorrelationKeys;

import java.util.HashSet;
import java.util.Set;

/**
 * Tracks installed version codes for each bundle id and decides whether a
 * fetched manifest has something new to download.
 * <p>
 * Safety bottom: {@link #FAILED_RETRY_TTL_MS} (24 hours) retry guard backs off
 * repeated failures.
 * <p>
 * Storage: keys derived from each bundle id.
 */
public final class BundleRegistry {
    private static final String TAG = "BundleRegistry";
    /**
     * A failure record younger than this blocks that version from download. An older record is
     * removed the next time the version is checked.
     */
    static final long FAILED_RETRY_TTL_MS = 24L * 60L * 60L * 1000L;
    /**
     * This threshold and the next must both be met before beginSessionAndShouldRecoverDelivery
     * returns true: 7 days and at least 3 session generations since the last slot activation or
     * delivery success.
     */
    static final long DELIVERY_RECOVERY_AFTER_MS = 7L * 24L * 60L * 60L * 1000L;
    static final long DELIVERY_RECOVERY_AFTER_GENERATIONS = 3L;

    /**
     * Per-bundle key suffixes. Most are joined to the bundle id through CorrelationKeys.key, while
     * failedAtKey appends the version code after SUFFIX_FAILED_AT by plain concatenation.
     */
    private static final String SUFFIX_FAILED = ".failed_versions";
    private static final String SUFFIX_FAILED_AT = ".failed_at.";
    private static final String SUFFIX_CURRENT = ".current_version";
    private static final String SUFFIX_PREVIOUS = ".previous_version";
    private static final String SUFFIX_STAGED = ".staged_version";
    private static final String SUFFIX_ACTIVE = ".active_version";
    private static final String SUFFIX_FLOOR = ".floor";
    private static final String SUFFIX_ACTIVATION_ATTEMPT = ".activation_attempt";
    private static final String SUFFIX_PROMOTION = ".promotion_version";
    private static final String SUFFIX_PROMOTION_OLD_CURRENT = ".promotion_old_current";
    private static final String SUFFIX_EXTERNAL_ACTIVATED_GENERATION = ".external_activated_generation";
    private static final String SUFFIX_EXTERNAL_ACTIVATED_AT = ".external_activated_at";
    private static final String SUFFIX_DELIVERY_SUCCESS_GENERATION = ".delivery_success_generation";
    private static final String SUFFIX_DELIVERY_SUCCESS_AT = ".delivery_success_at";
    /**
     * Not bundle-scoped: a single counter shared by every bundle id, incremented once per
     * beginSessionAndShouldRecoverDelivery call.
     */
    private static final String KEY_SESSION_GENERATION = "host.session_generation";

    private final BundleRegistryStore store;
    private final Clock clock;

    /**
     * Time source for failure windows and delivery stamps. The public constructor takes one, and
     * the private one uses System.currentTimeMillis.
     */
    public interface Clock { long nowMillis(); }

    /** Returns a registry bound to the application context. */
    public static BundleRegistry get(Context context) {
        // Falls back to the passed context when getApplicationContext returns null.
        Context app = context.getApplicationContext();
        return new BundleRegistry(app != null ? app : context);
    }

    private BundleRegistry(Context context) {
        this(context, System::currentTimeMillis);
    }

    public BundleRegistry(Context context, Clock clock) {
        this.store = new BundleRegistryStore(context);
        this.clock = clock;
    }

    public static void clearForTests(Context context) {
        new BundleRegistryStore(context).clearForTests();
    }

    /** @return installed versionCode for {@code bundleId}, or {@code 0}. */
    public long getCurrentBundleVersionCode(String bundleId) {
        // Each getter reads one slot and passes 0 as the store fallback, the same value a missing
        // key yields.
        return store.read(state -> current(state, bundleId), 0L);
    }

    /** @return previous known-good versionCode for {@code bundleId}, or {@code 0}. */
    public long getPreviousBundleVersionCode(String bundleId) {
        return store.read(state -> previous(state, bundleId), 0L);
    }

    /** @return staged candidate versionCode, or {@code 0}. */
    public long getStagedBundleVersionCode(String bundleId) {
        return store.read(state -> staged(state, bundleId), 0L);
    }

    /** @return active versionCode, falling back to the current version and then the floor. */
    public long getActiveBundleVersionCode(String bundleId) {
        // Example: with no active key, current 0 and floor 12, this returns 12.
        return store.read(state -> active(state, bundleId), 0L);
    }

    /** @return highest anti-rollback version; never decreases. */
    public long getFloor(String bundleId) {
        return store.read(state -> floor(state, bundleId), 0L);
    }

    /** @return version of the pending activation attempt, or {@code 0}. */
    public long getActivationAttemptVersion(String bundleId) {
        return store.read(state -> activationAttempt(state, bundleId), 0L);
    }

    /** @return version currently entering commit, or {@code 0}. */
    public long getPromotionVersion(String bundleId) {
        return store.read(state -> promotion(state, bundleId), 0L);
    }

    /** @return the current version sampled when promotion began. */
    public long getPromotionOldCurrentVersion(String bundleId) {
        return store.read(state -> promotionOldCurrent(state, bundleId), 0L);
    }

    /**
     * {@code true} during the configured skip window after a verification/install
     * failure; the stored error record is removed as soon as it cannot skip
     * anything.
     */
    public boolean isFailed(String bundleId, long versionCode) {
        // Non-positive versions are never recorded as failed, so they return without touching the
        // store.
        if (versionCode <= 0) return false;
        // Uses update rather than read because an expired record is deleted as a side effect.
        return store.update(state -> isFailed(
                state, bundleId, versionCode, clock.nowMillis()), false);
    }

    /** @return {@code true} when a newer, non-skipped manifest entry exists. */
    public boolean shouldDownload(BundleManifest m) {
        return getDownloadSkipReason(m) == null;
    }

    /** Stable reason for manifest entries that should not download, or {@code null}. */
    public String getDownloadSkipReason(BundleManifest m) {
        // Checks that need no stored state come first and never reach the store.
        if (m == null) return "invalid_manifest";
        if (TextUtils.isEmpty(m.url)) return "missing_url";
        return store.update(state -> {
            long manifestVersion = m.bundleVersionCode;
            // The manifest must beat the highest of current, staged and floor. Example: with
            // current 5, staged 7 and floor 6, v7 is "not_newer" and v8 goes on to the failure
            // check.
            long baseline = Math.max(Math.max(
                    current(state, m.id),
                    staged(state, m.id)),
                    floor(state, m.id));
            if (manifestVersion <= baseline) return "not_newer";
            // Runs only after the version is known to be newer, so an expired failure record is
            // pruned only for a version that would otherwise download.
            if (isFailed(state, m.id, manifestVersion, clock.nowMillis())) {
                safeWarn("skip " + m.id + " v" + manifestVersion
                        + ": previously failed");
                return "recent_failed";
            }
            return null;
        }, "registry_unavailable");
    }

    /** Clears external slots, staging, attempts, and ledgers without reducing the floor. */
    public void clearExternalSlots(String bundleId) {
        // The floor and the failed-version ledger are left in place, so anti-rollback and retry
        // back-off survive this reset.
        store.update(state -> {
            state.remove(CorrelationKeys.key(bundleId, SUFFIX_ACTIVE));
            state.remove(CorrelationKeys.key(bundleId, SUFFIX_CURRENT));
            state.remove(CorrelationKeys.key(bundleId, SUFFIX_PREVIOUS));
            state.remove(CorrelationKeys.key(bundleId, SUFFIX_STAGED));
            state.remove(CorrelationKeys.key(bundleId, SUFFIX_ACTIVATION_ATTEMPT));
            state.remove(CorrelationKeys.key(bundleId, SUFFIX_PROMOTION));
            state.remove(CorrelationKeys.key(bundleId, SUFFIX_PROMOTION_OLD_CURRENT));
            state.remove(CorrelationKeys.key(bundleId, SUFFIX_EXTERNAL_ACTIVATED_GENERATION));
            state.remove(CorrelationKeys.key(bundleId, SUFFIX_EXTERNAL_ACTIVATED_AT));
            state.remove(CorrelationKeys.key(bundleId, SUFFIX_DELIVERY_SUCCESS_GENERATION));
            state.remove(CorrelationKeys.key(bundleId, SUFFIX_DELIVERY_SUCCESS_AT));
            return null;
        }, null);
    }

    /** Drops a staged entry that fails post-fetch verification. */
    public void clearStaged(String bundleId) {
        store.update(state -> {
            state.remove(CorrelationKeys.key(bundleId, SUFFIX_STAGED));
            return null;
        }, null);
    }

    /** Records a verified version as the current one. */
    public void recordVerified(String bundleId, long versionCode) {
        // Sets both current and active and raises the floor, exactly as recordLegacyCurrent does.
        recordLegacyCurrent(bundleId, versionCode);
    }

    /** Records a staged version when it is newer than the current, staged and floor versions. */
    public void recordStaged(String id, long versionCode) {
        store.update(state -> {
            // Uses the same baseline as getDownloadSkipReason, so an equal or older version is
            // ignored rather than replacing a newer staged one.
            long baseline = Math.max(Math.max(
                    current(state, id), staged(state, id)), floor(state, id));
            if (versionCode > baseline) {
                state.putLong(CorrelationKeys.key(id, SUFFIX_STAGED), versionCode);
            }
            return null;
        }, null);
    }

    /** Commits the verified identity and owns previous/floor/external reset. */
    public boolean completePromotion(String id, long committedVersion, long previousVersion) {
        if (committedVersion <= 0) return false;
        return store.update(state -> {
            // Read before any write. The committed slot is stamped with this generation and the
            // current time, so delivery recovery counts from the commit.
            long resetGeneration = sessionGeneration(state);
            state.putLong(CorrelationKeys.key(id, SUFFIX_CURRENT), committedVersion);
            state.putLong(CorrelationKeys.key(id, SUFFIX_ACTIVE), committedVersion);
            state.remove(CorrelationKeys.key(id, SUFFIX_ACTIVATION_ATTEMPT));
            state.remove(CorrelationKeys.key(id, SUFFIX_PROMOTION));
            state.remove(CorrelationKeys.key(id, SUFFIX_PROMOTION_OLD_CURRENT));
            // A positive previousVersion overwrites the slot. Otherwise an existing positive
            // previous is kept, and only a zero or negative leftover is removed.
            if (previousVersion > 0) {
                state.putLong(CorrelationKeys.key(id, SUFFIX_PREVIOUS), previousVersion);
            } else if (previous(state, id) <= 0) {
                state.remove(CorrelationKeys.key(id, SUFFIX_PREVIOUS));
            }
            // A staged version newer than the committed one survives; for example, staged 9 stays
            // when committing 8, while staged 8 or lower is consumed.
            if (staged(state, id) <= committedVersion) {
                state.remove(CorrelationKeys.key(id, SUFFIX_STAGED));
            }
            // The floor only moves up.
            if (committedVersion > floor(state, id)) {
                state.putLong(CorrelationKeys.key(id, SUFFIX_FLOOR), committedVersion);
            }
            state.putLong(CorrelationKeys.key(id, SUFFIX_EXTERNAL_ACTIVATED_GENERATION), resetGeneration);
            state.putLong(CorrelationKeys.key(id, SUFFIX_EXTERNAL_ACTIVATED_AT), clock.nowMillis());
            // Delivery success recorded for an earlier slot must not count for the newly committed
            // one.
            state.remove(CorrelationKeys.key(id, SUFFIX_DELIVERY_SUCCESS_GENERATION));
            state.remove(CorrelationKeys.key(id, SUFFIX_DELIVERY_SUCCESS_AT));
            return true;
        }, false);
    }

    /** Records a confirmed current version; never decreases floor. */
    public void recordLegacyCurrent(String id, long versionCode) {
        // Unlike completePromotion, this leaves previous, staged and the attempt markers
        // untouched.
        if (versionCode <= 0) return;
        store.update(state -> {
            state.putLong(CorrelationKeys.key(id, SUFFIX_CURRENT), versionCode);
            state.putLong(CorrelationKeys.key(id, SUFFIX_ACTIVE), versionCode);
            if (versionCode > floor(state, id)) {
                state.putLong(CorrelationKeys.key(id, SUFFIX_FLOOR), versionCode);
            }
            return null;
        }, null);
    }

    /** Marks a version as the active slot. */
    public void recordSelected(String id, long versionCode) {
        // Only the active slot changes. Current and floor stay as they are, so download baselines
        // do not move.
        if (versionCode <= 0) return;
        store.update(state -> {
            state.putLong(CorrelationKeys.key(id, SUFFIX_ACTIVE), versionCode);
            return null;
        }, null);
    }

    /** Starts a session generation and returns true only after a long cold gap. */
    public boolean beginSessionAndShouldRecoverDelivery(
            String bundleId, boolean hasExternalSlot) {
        return store.update(state -> {
            // The generation is incremented and saved before any other check, so every call
            // advances it, even one with no external slot.
            long generation = sessionGeneration(state) + 1L;
            state.putLong(KEY_SESSION_GENERATION, generation);
            if (!hasExternalSlot) return false;
            long slotGeneration = state.getLong(
                    CorrelationKeys.key(bundleId, SUFFIX_EXTERNAL_ACTIVATED_GENERATION), 0);
            long slotTime = state.getLong(
                    CorrelationKeys.key(bundleId, SUFFIX_EXTERNAL_ACTIVATED_AT), 0);
            long now = clock.nowMillis();
            // If either stamp is missing, or the clock reads earlier than the stamp, the slot is
            // re-stamped with this session and time. Delivery success is also cleared, which
            // restarts the recovery countdown.
            if (slotGeneration <= 0 || slotTime <= 0 || now < slotTime) {
                state.putLong(CorrelationKeys.key(bundleId, SUFFIX_EXTERNAL_ACTIVATED_GENERATION),
                        generation);
                state.putLong(CorrelationKeys.key(bundleId, SUFFIX_EXTERNAL_ACTIVATED_AT), now);
                state.remove(CorrelationKeys.key(bundleId, SUFFIX_DELIVERY_SUCCESS_GENERATION));
                state.remove(CorrelationKeys.key(bundleId, SUFFIX_DELIVERY_SUCCESS_AT));
                return false;
            }
            long successGeneration = state.getLong(
                    CorrelationKeys.key(bundleId, SUFFIX_DELIVERY_SUCCESS_GENERATION), 0);
            long successTime = state.getLong(
                    CorrelationKeys.key(bundleId, SUFFIX_DELIVERY_SUCCESS_AT), 0);
            // Recovery counts from the later of slot activation and last delivery success. The
            // success time is used only when its generation is not older than the slot's and it
            // has been stamped.
            long successfulSlotGeneration = Math.max(successGeneration, slotGeneration);
            long successfulSlotTime = successGeneration >= slotGeneration && successTime > 0
                    ? successTime
                    : slotTime;
            // Example: slot at generation 4 and success at generation 6 at time T. In the session
            // with generation 9, the generation test passes (9 - 6 = 3), so the result is true
            // only once now is at least T plus 7 days.
            return generation - successfulSlotGeneration
                    >= DELIVERY_RECOVERY_AFTER_GENERATIONS
                    && now >= successfulSlotTime
                    && now - successfulSlotTime >= DELIVERY_RECOVERY_AFTER_MS;
        }, false);
    }

    /** @return current process generation. */
    public long sessionGeneration() {
        // Read-only; does not advance the counter.
        return store.read(BundleRegistry::sessionGeneration, 0L);
    }

    /** Marks the active external slot delivery-valid without changing its identity. */
    public void recordDeliveryCheckSuccessful(String bundleId) {
        store.update(state -> {
            // Stamps the current generation and time without changing any version slot, which
            // moves the point that recovery counts from.
            state.putLong(CorrelationKeys.key(bundleId, SUFFIX_DELIVERY_SUCCESS_GENERATION),
                    sessionGeneration(state));
            state.putLong(CorrelationKeys.key(bundleId, SUFFIX_DELIVERY_SUCCESS_AT), clock.nowMillis());
            return null;
        }, null);
    }

    /** Records a failed version so it is skipped during the retry window. */
    public void recordFailed(String id, long versionCode) {
        if (versionCode <= 0) return;
        store.update(state -> {
            // Works on a copy of the stored set, and the new set is then written back.
            Set<String> current = loadFailed(state, id);
            current.add(Long.toString(versionCode));
            state.putStringSet(id + SUFFIX_FAILED, current);
            // Each failed version gets its own timestamp, so each has a separate retry window.
            state.putLong(failedAtKey(id, versionCode), clock.nowMillis());
            // Staged and in-flight versions are consumed once they have failed.
            if (versionCode == staged(state, id)) {
                state.remove(CorrelationKeys.key(id, SUFFIX_STAGED));
            }
            // Failure of the version being attempted or promoted clears all three in-flight
            // markers together, even if only one of them matched.
            if (versionCode == activationAttempt(state, id)
                    || versionCode == promotion(state, id)) {
                state.remove(CorrelationKeys.key(id, SUFFIX_ACTIVATION_ATTEMPT));
                state.remove(CorrelationKeys.key(id, SUFFIX_PROMOTION));
                state.remove(CorrelationKeys.key(id, SUFFIX_PROMOTION_OLD_CURRENT));
            }
            return null;
        }, null);
    }

    /** Records a version as the pending activation attempt and clears any promotion. */
    public boolean beginActivationAttempt(String id, long versionCode) {
        if (versionCode <= 0) return false;
        return store.update(state -> {
            // Starting an attempt discards any promotion left over from an earlier one, so
            // beginPromotion must be called again for this version.
            state.putLong(CorrelationKeys.key(id, SUFFIX_ACTIVATION_ATTEMPT), versionCode);
            state.remove(CorrelationKeys.key(id, SUFFIX_PROMOTION));
            state.remove(CorrelationKeys.key(id, SUFFIX_PROMOTION_OLD_CURRENT));
            return true;
        }, false);
    }

    /** Starts promoting the version of the pending activation attempt. */
    public boolean beginPromotion(String id, long versionCode, long sampledCurrentVersion) {
        if (versionCode <= 0) return false;
        return store.update(state -> {
            // Promotion proceeds only for the version recorded by beginActivationAttempt. Example:
            // attempt 7 with a promotion request for 8 returns false and writes nothing.
            if (activationAttempt(state, id) != versionCode) {
                return false;
            }
            state.putLong(CorrelationKeys.key(id, SUFFIX_PROMOTION), versionCode);
            // A negative sampled version is stored as 0.
            state.putLong(CorrelationKeys.key(id, SUFFIX_PROMOTION_OLD_CURRENT),
                    Math.max(0, sampledCurrentVersion));
            return true;
        }, false);
    }

    /** Removes the activation attempt and promotion markers. */
    public void clearActivationAttempt(String id) {
        store.update(state -> {
            state.remove(CorrelationKeys.key(id, SUFFIX_ACTIVATION_ATTEMPT));
            state.remove(CorrelationKeys.key(id, SUFFIX_PROMOTION));
            state.remove(CorrelationKeys.key(id, SUFFIX_PROMOTION_OLD_CURRENT));
            return null;
        }, null);
    }

    /** Aborts commit handling, blocks the version, and restores the sampled slot. */
    public boolean abortPromotionToCurrent(String id, long versionCode,
                                           long restoredCurrentVersion) {
        // Both versions must be positive; otherwise nothing is written and false is returned.
        if (versionCode <= 0 || restoredCurrentVersion <= 0) return false;
        return store.update(state -> {
            // Blocks the aborted version for the retry window in the same update that restores the
            // slots.
            Set<String> current = loadFailed(state, id);
            current.add(Long.toString(versionCode));
            state.putStringSet(id + SUFFIX_FAILED, current);
            state.putLong(failedAtKey(id, versionCode), clock.nowMillis());
            state.putLong(CorrelationKeys.key(id, SUFFIX_CURRENT), restoredCurrentVersion);
            state.putLong(CorrelationKeys.key(id, SUFFIX_ACTIVE), restoredCurrentVersion);
            // Previous and staged are dropped rather than restored, and the floor is not touched,
            // so it can stay above the restored current.
            state.remove(CorrelationKeys.key(id, SUFFIX_PREVIOUS));
            state.remove(CorrelationKeys.key(id, SUFFIX_STAGED));
            state.remove(CorrelationKeys.key(id, SUFFIX_ACTIVATION_ATTEMPT));
            state.remove(CorrelationKeys.key(id, SUFFIX_PROMOTION));
            state.remove(CorrelationKeys.key(id, SUFFIX_PROMOTION_OLD_CURRENT));
            return true;
        }, false);
    }

    private static long activationAttempt(BundleRegistryStore.State state, String id) {
        return state.getLong(CorrelationKeys.key(id, SUFFIX_ACTIVATION_ATTEMPT), 0L);
    }

    /** Active slot, falling back to the current version and then the floor. */
    private static long active(BundleRegistryStore.State state, String id) {
        long activeVersion = state.getLong(CorrelationKeys.key(id, SUFFIX_ACTIVE), 0L);
        if (activeVersion > 0L) {
            return activeVersion;
        }
        long currentVersion = current(state, id);
        if (currentVersion > 0L) {
            return currentVersion;
        }
        return floor(state, id);
    }

    private static long current(BundleRegistryStore.State state, String id) {
        return state.getLong(CorrelationKeys.key(id, SUFFIX_CURRENT), 0L);
    }

    private static String failedAtKey(String id, long versionCode) {
        // Example: id "core" with version 12 gives the key "core.failed_at.12".
        return id + SUFFIX_FAILED_AT + versionCode;
    }

    private static long floor(BundleRegistryStore.State state, String id) {
        return state.getLong(CorrelationKeys.key(id, SUFFIX_FLOOR), 0L);
    }

    private static Set<String> loadFailed(BundleRegistryStore.State state, String id) {
        // Returns a mutable copy, so callers can add or remove versions before writing the set
        // back.
        return new HashSet<>(state.getStringSet(CorrelationKeys.key(id, SUFFIX_FAILED)));
    }

    private static long previous(BundleRegistryStore.State state, String id) {
        return state.getLong(CorrelationKeys.key(id, SUFFIX_PREVIOUS), 0L);
    }

    private static long promotion(BundleRegistryStore.State state, String id) {
        return state.getLong(CorrelationKeys.key(id, SUFFIX_PROMOTION), 0L);
    }

    private static long promotionOldCurrent(BundleRegistryStore.State state, String id) {
        return state.getLong(CorrelationKeys.key(id, SUFFIX_PROMOTION_OLD_CURRENT), 0L);
    }

    private static long staged(BundleRegistryStore.State state, String id) {
        return state.getLong(CorrelationKeys.key(id, SUFFIX_STAGED), 0L);
    }

    private static long sessionGeneration(BundleRegistryStore.State state) {
        return state.getLong(KEY_SESSION_GENERATION, 0L);
    }

    /**
     * Returns true while the failure record is inside the retry window; an expired
     * or invalid record is removed.
     */
    private static boolean isFailed(BundleRegistryStore.State state, String id,
                                    long versionCode, long now) {
        // Failed versions are stored as decimal strings in the set.
        String version = Long.toString(versionCode);
        Set<String> failedVersions = loadFailed(state, id);
        if (!failedVersions.contains(version)) {
            return false;
        }
        String failedAtKey = failedAtKey(id, versionCode);
        long failedAt = state.getLong(failedAtKey, 0L);
        // A record failed at time T counts until just before T plus 24 hours. A missing stamp, or
        // one later than now, is treated as expired.
        if (failedAt > 0L && now >= failedAt && now - failedAt < FAILED_RETRY_TTL_MS) {
            return true;
        }
        // The expired entry is removed inside the caller's update, so a failure check can write to
        // the store.
        failedVersions.remove(version);
        state.remove(failedAtKey);
        // Once the last version is removed, the key is deleted instead of storing an empty set.
        if (failedVersions.isEmpty()) {
            state.remove(CorrelationKeys.key(id, SUFFIX_FAILED));
        } else {
            state.putStringSet(CorrelationKeys.key(id, SUFFIX_FAILED), failedVersions);
        }
        return false;
    }

    private static void safeWarn(String message) {
    }

}
