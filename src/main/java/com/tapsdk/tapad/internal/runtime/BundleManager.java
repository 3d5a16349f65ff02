/*
 * Picks and loads a runtime bundle for one bundle id, trying in turn a staged candidate file, the
 * recorded current slot, the recorded previous slot, and last the bundle embedded in the APK
 * assets. Each slot file is checked against version codes kept in a shared BundleRegistry (staged,
 * current, previous, floor, failed) before its bytes go to the caller's Loader. A candidate that
 * loads is promoted to the current slot in two registry-recorded steps, so a process stopped
 * midway is repaired by the recovery pass on the next install. The external-slot paths run inside
 * slots.withExclusiveLock, while the forced and recovery baselines call the embedded loader
 * directly.
 */
package com.tapsdk.tapad.internal.runtime;

import android.content.Context;

import com.tapsdk.tapad.internal.observability.AdnTelemetryHost;
import com.tapsdk.tapad.internal.runtime.bundle.BundleFileHeader;
import com.tapsdk.tapad.internal.runtime.bundle.BundleRegistry;
import com.tapsdk.tapad.internal.runtime.bundle.BundleSlotFiles;
import com.tapsdk.tapad.internal.runtime.generated.DirichletProtocol;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Owns all filesystem access for a remote runtime bundle (the fixed candidate/current/previous slots)
 * and activates the selected bundle through the native loader. Slot work runs under the slot file's
 * exclusive lock.
 */
final class BundleManager {
    /**
     * Passed as the third argument of Loader.load: embedded loads use 1, candidate 3, current 4
     * and previous 5.
     */
    static final int SOURCE_EMBEDDED = 1;
    static final int SOURCE_DOWNLOADED = 2;

    /** Staged candidate; recorded only after the native preflight load succeeds. */
    static final int SOURCE_CANDIDATE = 3;
    /** Recorded current slot. */
    static final int SOURCE_CURRENT = 4;
    /** Recorded previous slot. */
    static final int SOURCE_PREVIOUS = 5;

    private static final String TAG = "BundleManager";
    /**
     * Embedded bundles are opened from assets at ASSET_DIR/<bundleId>.drch; an id "x" opens
     * dirichlet/bundles/x.drch.
     */
    private static final String ASSET_DIR = "dirichlet/bundles";
    /** Hard upper bound for the host's heap allocation. */
    private static final int MAX_BUNDLE_BYTES = 16 * 1024 * 1024;

    /** Little-endian offset of bundle_version_code in the bundle header. */
    private static final int OFF_BUNDLE_VERSION_CODE = 0x50;
    /** Header size the version code follows. */
    private static final int BUNDLE_HEADER_SIZE = 80;

    /**
     * Returns true when the bytes were accepted; the floor passed is the registry floor for
     * candidate and current loads, and 0 for previous and embedded loads.
     */
    public interface Loader {
        /** @param source one of the {@code SOURCE_*} constants. */
        boolean load(byte[] bundle, long floorVersionCode, int source);
    }

    private final Context appContext;
    private final String bundleId;
    private final BundleRegistry registry;
    private final BundleSlotFiles slots;

    public BundleManager(Context context, String bundleId) {
        this.appContext = context.getApplicationContext();
        this.bundleId = bundleId;
        this.registry = BundleRegistry.get(appContext);
        this.slots = new BundleSlotFiles(appContext, bundleId);
    }

    /**
     * Activates the staged candidate when it matches the registry's staged version, then promotes it
     * to the current slot. A candidate that fails a check is discarded.
     */
    private boolean installCandidateLocked(Loader loader) {
        File candidate = slots.candidate();
        if (!candidate.isFile()) return false;
        long stagedVersion = registry.getStagedBundleVersionCode(bundleId);
        long fileVersion = BundleFileHeader.readBundleVersionCode(candidate);
        // The candidate must equal the staged version, be at or above the floor, and be newer than
        // current; staged 7, file 7, floor 5 and current 6 pass, while current 7 rejects it.
        if (stagedVersion <= 0 || fileVersion != stagedVersion
                || fileVersion < registry.getFloor(bundleId)
                || fileVersion <= registry.getCurrentBundleVersionCode(bundleId)) {
            // When the header yields no positive version, the staged version is the one recorded
            // as failed.
            long failedVersionCode = fileVersion > 0 ? fileVersion : stagedVersion;
            rejectCandidateLocked(failedVersionCode, candidate, "unowned_or_mismatched");
            return false;
        }
        // A version already marked failed is dropped quietly, with no telemetry and no new failure
        // record.
        if (registry.isFailed(bundleId, fileVersion)) {
            slots.discardCandidate();
            registry.clearStaged(bundleId);
            return false;
        }
        byte[] bytes = readFile(candidate);
        // The activation marker is written before the native load, so a load that never returns is
        // found by recoverInterruptedActivationLocked and marked failed on a later install.
        if (bytes == null || !registry.beginActivationAttempt(bundleId, fileVersion)) {
            rejectCandidateLocked(fileVersion, candidate, "activation_marker_failed");
            return false;
        }
        if (!loader.load(bytes, registry.getFloor(bundleId), SOURCE_CANDIDATE)) {
            rejectCandidateLocked(fileVersion, candidate, "native_preflight_failed");
            return false;
        }
        // The outgoing current version is read before any file moves so the registry can restore
        // it if promotion is interrupted.
        long outgoingCurrent = versionOf(slots.current());
        if (!registry.beginPromotion(bundleId, fileVersion, outgoingCurrent)) {
            // The bundle is already loaded, so this still succeeds, but the file stays in the
            // candidate slot.
            emitInstall(true, "candidate_uncommitted", bytes.length, fileVersion, null);
            return true;
        }
        // If the move fails, completePromotion is skipped and the pending promotion is left for
        // recoverInterruptedActivationLocked.
        if (slots.promoteCandidate()) {
            long outgoingPrevious = versionOf(slots.previous());
            registry.completePromotion(bundleId, fileVersion, outgoingPrevious);
        }
        // Runs whether or not the file move worked, since the native side already holds these
        // bytes.
        registry.recordSelected(bundleId, fileVersion);
        emitInstall(true, "candidate", bytes.length, fileVersion, null);
        return true;
    }

    /** Loads the APK-embedded bundle; a native rejection is reported and returned as a miss. */
    private boolean installEmbeddedLocked(Loader loader, String reportedReason) {
        // Null when the asset is absent, unreadable or larger than MAX_BUNDLE_BYTES.
        byte[] bundle = readEmbedded();
        if (bundle == null) return false;
        if (!loader.load(bundle, 0L, SOURCE_EMBEDDED)) {
            emitInstall(false, reportedReason, bundle.length, 0L, "native_preflight_failed");
            return false;
        }
        // The version comes from the header bytes and is 0 for a short buffer or a non-positive
        // value.
        long version = versionOf(bundle);
        registry.recordSelected(bundleId, version);
        emitInstall(true, reportedReason, bundle.length, version, null);
        return true;
    }

    private boolean installExternalOrBaselineLocked(Loader loader) {
        // Legacy migration and interrupted-promotion recovery run before slot selection, so the
        // candidate and current checks see settled files and registry state.
        migrateLegacyCacheLocked();
        recoverInterruptedActivationLocked();
        if (installCandidateLocked(loader)) return true;
        if (installRecordedSlotLocked(loader, slots.current(), registry.getCurrentBundleVersionCode(bundleId), registry.getFloor(bundleId), SOURCE_CURRENT, "current")) return true;
        // The previous slot loads with floor 0, so a rollback below the floor is still allowed.
        if (installRecordedSlotLocked(loader, slots.previous(), registry.getPreviousBundleVersionCode(bundleId), 0L, SOURCE_PREVIOUS, "previous")) return true;
        return installEmbeddedLocked(loader, "baseline");
    }

    private boolean installRecordedSlotLocked(Loader loader, File file, long expectedVersionCode, long floorVersionCode, int source, String reportedSource) {
        // A slot with no recorded version, or no file, is skipped without a failure record or
        // telemetry.
        if (expectedVersionCode <= 0 || !file.isFile()) return false;
        long fileVersionCode = BundleFileHeader.readBundleVersionCode(file);
        // A header that disagrees with the registry marks the expected version failed, so the
        // isFailed check skips it on later installs.
        if (fileVersionCode != expectedVersionCode) {
            registry.recordFailed(bundleId, expectedVersionCode);
            emitInstall(false, reportedSource, safeLength(file), expectedVersionCode, "slot_header_mismatch");
            return false;
        }
        if (registry.isFailed(bundleId, expectedVersionCode)) return false;
        byte[] persistent = readFile(file);
        // An empty, oversized or unreadable file is skipped without marking the version failed.
        if (persistent == null) return false;
        if (!loader.load(persistent, floorVersionCode, source)) {
            registry.recordFailed(bundleId, expectedVersionCode);
            emitInstall(false, reportedSource, persistent.length, expectedVersionCode, "native_preflight_failed");
            return false;
        }
        registry.recordSelected(bundleId, expectedVersionCode);
        emitInstall(true, reportedSource, persistent.length, expectedVersionCode, null);
        return true;
    }

    private void migrateLegacyCacheLocked() {
        File legacy = slots.legacy();
        // Migration runs only while neither the current nor the candidate slot exists, so it never
        // overwrites a slot file.
        if (!legacy.isFile() || slots.current().exists() || slots.candidate().exists()) return;
        long legacyVersion = versionOf(legacy);
        if (legacyVersion <= 0) {
            legacy.delete();
            return;
        }
        // A legacy file matching the staged version becomes the candidate without changing the
        // staged record.
        if (registry.getStagedBundleVersionCode(bundleId) == legacyVersion) {
            slots.moveLegacyTo(slots.candidate());
            return;
        }
        long currentVersion = registry.getCurrentBundleVersionCode(bundleId);
        // With no recorded current version, the active version decides whether the legacy file is
        // the one in use.
        long activeVersion = currentVersion <= 0 ? registry.getActiveBundleVersionCode(bundleId) : currentVersion;
        // Legacy 9 with active 8 and floor 5 is re-staged as a candidate; legacy 8 becomes the
        // current slot.
        if (activeVersion != legacyVersion && registry.getFloor(bundleId) != legacyVersion) {
            // Not the version in use: re-stage it as a candidate.
            if (slots.moveLegacyTo(slots.candidate())) registry.recordStaged(bundleId, legacyVersion);
        } else {
            if (slots.moveLegacyTo(slots.current())) registry.recordLegacyCurrent(bundleId, legacyVersion);
        }
    }

    private byte[] readEmbedded() {
        String path = ASSET_DIR + "/" + bundleId + ".drch";
        try (InputStream stream = appContext.getAssets().open(path)) {
            return readAll(stream);
        } catch (IOException e) {
            return null;
        }
    }

    private byte[] readFile(File file) {
        // Size is checked first: a 0-byte file or one over 16 MiB returns null without being
        // opened.
        if (file == null || !file.isFile() || file.length() <= 0 || file.length() > MAX_BUNDLE_BYTES)
            return null;
        try (FileInputStream stream = new FileInputStream(file)) {
            return readAll(stream);
        } catch (IOException e) {
            return null;
        }
    }

    private void recoverInterruptedActivationLocked() {
        // A pending promotion is resolved first, by the earliest matching case: already moved,
        // movable again, or rolled back to the old current.
        long promotionVersionCode = registry.getPromotionVersion(bundleId);
        if (promotionVersionCode > 0) {
            long currentVersion = versionOf(slots.current());
            if (currentVersion == promotionVersionCode) {
                registry.completePromotion(bundleId, promotionVersionCode, versionOf(slots.previous()));
                return;
            }
            // The promoted version is still in the candidate slot, so the move is retried.
            if (versionOf(slots.candidate()) == promotionVersionCode && slots.promoteCandidate()) {
                registry.completePromotion(bundleId, promotionVersionCode, versionOf(slots.previous()));
                return;
            }
            long promotionOldCurrentVersion = registry.getPromotionOldCurrentVersion(bundleId);
            // Current is empty and previous holds the old current, so the move is undone and the
            // promotion aborted.
            if (currentVersion <= 0 && promotionOldCurrentVersion > 0
                    && versionOf(slots.previous()) == promotionOldCurrentVersion && slots.restorePreviousToCurrent()) {
                registry.abortPromotionToCurrent(bundleId, promotionVersionCode, promotionOldCurrentVersion);
                slots.discardCandidate();
                return;
            }
            // No slot layout matches, so the promoted version is marked failed and its candidate
            // dropped.
            registry.recordFailed(bundleId, promotionVersionCode);
            slots.discardCandidate();
            return;
        }
        // A leftover activation-attempt marker is treated as a failed load of that version.
        long attemptVersionCode = registry.getActivationAttemptVersion(bundleId);
        if (attemptVersionCode <= 0) return;
        registry.recordFailed(bundleId, attemptVersionCode);
        if (versionOf(slots.candidate()) == attemptVersionCode) slots.discardCandidate();
    }

    private void rejectCandidateLocked(long versionCode, File candidate, String reason) {
        // The length is read before discardCandidate removes the file.
        int bytes = safeLength(candidate);
        // Version 0 is never recorded as failed, nor is the recorded current version, which is still
        // valid.
        if (versionCode > 0 && versionCode != registry.getCurrentBundleVersionCode(bundleId)) {
            registry.recordFailed(bundleId, versionCode);
        }
        // Candidate file, staged record and activation marker are all cleared so the next install
        // does not retry this candidate.
        slots.discardCandidate();
        registry.clearStaged(bundleId);
        registry.clearActivationAttempt(bundleId);
        emitInstall(false, "candidate", bytes, versionCode, reason);
    }

    private void emitInstall(boolean success, String source, int bytes, long version, String reason) {
        try {
            HashMap<String, Object> m = new HashMap<>();
            m.put("bundle_id", bundleId);
            // The version is sent as a double, so 7 is reported as 7.0.
            m.put("bundle_version_code", (double) version);
            m.put("source", source);
            m.put("bytes", bytes);
            if (reason != null) m.put("reason", reason);
            AdnTelemetryHost.reportFact(success
                    ? DirichletProtocol.AndroidTelemetryFact.PLUGIN_BUNDLE_INSTALL_SUCCEEDED
                    : DirichletProtocol.AndroidTelemetryFact.PLUGIN_BUNDLE_INSTALL_FAILED, m);
        } catch (Throwable error) {
            // Telemetry must never endanger an ad load.
        }
    }

    private static int safeLength(File file) {
        if (file == null) return 0;
        // Clamps to the int range and treats a negative length as 0; a 3 GiB file reports
        // Integer.MAX_VALUE.
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0, file.length()));
    }

    private static long versionOf(File file) {
        return BundleFileHeader.readBundleVersionCode(file);
    }

    // ----- public surface -----

    public boolean activateCandidate(Loader loader) {
        if (loader == null) return false;
        // A lock failure returns false here, unlike install, which falls back to the embedded
        // bundle.
        try { return slots.withExclusiveLock(() -> installCandidateLocked(loader)); } catch (IOException error) { return false; }
    }

    public boolean activateCurrent(Loader loader) {
        if (loader == null) return false;
        // Tries only the current slot, with the registry floor, and no fallback.
        try { return slots.withExclusiveLock(() -> installRecordedSlotLocked(loader, slots.current(), registry.getCurrentBundleVersionCode(bundleId), registry.getFloor(bundleId), SOURCE_CURRENT, "current")); } catch (IOException error) { return false; }
    }
    public File cacheFile() { return slots.candidate(); }
    public File currentFile() { return slots.current(); }
    /**
     * Removes every external slot file and its registry records under the lock; a lock failure
     * leaves both untouched.
     */
    public void discardCache() { try { slots.withExclusiveLock(() -> { slots.discardExternalSlots(); registry.clearExternalSlots(bundleId); return null; }); } catch (IOException ignored) {} }
    public void discardCacheAndStaged() { discardCache(); }
    public boolean install(Loader loader) { return install(loader, false, false); }
    public File previousFile() { return slots.previous(); }
    private static byte[] readAll(InputStream in) throws IOException {
        byte[] buf = new byte[16 * 1024]; ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads 16 KiB chunks and throws once the total would pass 16 MiB, so a 16 MiB plus 1 byte
        // stream fails.
        while (true) { int n = in.read(buf); if (n == -1) return out.toByteArray(); if (out.size() + n > MAX_BUNDLE_BYTES) throw new IOException("bundle exceeds host limit"); out.write(buf, 0, n); }
    }

    /** 0 when the buffer is not a plausible signed header. */
    private static long versionOf(byte[] bytes) {
        // Needs at least 88 bytes: the 80-byte header plus the 8-byte version code at offset 0x50.
        if (bytes == null || bytes.length < BUNDLE_HEADER_SIZE + 8) return 0;
        long version = 0;
        // Little-endian assembly: bytes 07 00 00 00 00 00 00 00 give version 7; a set top bit
        // gives a negative value, returned as 0.
        for (int i = 0; i < 8; i++)
            version |= (bytes[OFF_BUNDLE_VERSION_CODE + i] & 0xffL) << (8 * i);
        return version > 0 ? version : 0;
    }

    /** Installs the bundle, optionally forcing the embedded baseline after discarding external slots. */
    public boolean install(Loader loader, boolean forceEmbeddedBaseline) { return install(loader, forceEmbeddedBaseline, false); }

    public boolean install(Loader loader, boolean forceEmbeddedBaseline, boolean forceRecoveryBaseline) {
        if (forceEmbeddedBaseline) {
            // External slots are cleared first so later installs cannot select them again.
            discardCacheAndStaged();
            return installEmbeddedLocked(loader, "forced_baseline");
        }
        // Unlike the forced path, this leaves every external slot and its registry state in place.
        if (forceRecoveryBaseline) return installEmbeddedLocked(loader, "recovery_baseline");
        try { return slots.withExclusiveLock(() -> installExternalOrBaselineLocked(loader)); } catch (IOException error) { return installEmbeddedLocked(loader, "slot_lock_failed_baseline"); }
    }
}
