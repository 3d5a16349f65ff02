/*
 * Filters a list of bundle manifests and schedules one resumable download per admitted bundle into
 * an app-private staging directory. A bundle is rejected if it is forced to its embedded copy, is
 * incompatible, is refused by the registry, or already has a task running. Each completed transfer
 * reaches a BundleDownloadObserver on a background thread. The observer checks the SHA-256, size
 * and embedded version, then, under the updater's monitor and the slot's exclusive lock, rechecks
 * the registry and moves the file into the slot's candidate path. For the "style" bundle, the
 * caller's activator then runs and its result goes to the ActivationCallback; the inFlight set
 * shared with maybeUpdate is guarded by the updater's monitor.
 */
package com.tapsdk.tapad.internal.runtime.bundle;

import android.content.Context;
import android.text.TextUtils;

import com.tapsdk.tapad.internal.observability.AdnTelemetryHost;
import com.tapsdk.tapad.internal.runtime.download.AndroidDownloadHost;
import com.tapsdk.tapad.internal.runtime.download.AndroidDownloadRequest;
import com.tapsdk.tapad.internal.runtime.generated.DirichletProtocol.AndroidTelemetryFact;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Downloads bundles through {@link AndroidDownloadHost}, one task per bundle, verifies
 * them and stages them into their slot. {@link BundleRegistry} records the observable
 * state.
 */
public final class BundleUpdater {
    /**
     * Result returned by a BundleActivator. ACTIVATED is still checked against the slot's current
     * file before onActivated runs, and FAILED is also used when activate throws.
     */
    public enum ActivationResult {
        ACTIVATED,
        DEFERRED,
        FAILED
    }

    /**
     * Starts one transfer and returns its task id. An id of zero or below counts as rejected: the
     * in-flight tag is freed and a download failure is reported.
     */
    public interface DownloadStarter {
        int start(AndroidDownloadRequest request, AndroidDownloadHost.Observer observer);
    }

    /**
     * Called only for the "style" bundle, either after a new candidate is staged or when the
     * registry reports the download as "not_newer". Any Throwable it throws is treated as FAILED.
     */
    public interface BundleActivator {
        ActivationResult activate(BundleManifest manifest);
    }

    /**
     * Receives the outcome of an activation attempt; the deferred and failed hooks do nothing
     * unless overridden.
     */
    public interface ActivationCallback {
        void onActivated(BundleManifest manifest, File currentFile);

        default void onDeferred(BundleManifest manifest) {
        }

        default void onFailed(BundleManifest manifest, String reason) {
        }
    }

    private static final String TAG = "BundleUpdater";
    private static final String STAGING_DIR = "plugin-bundles-staging";

    /**
     * Volatile so the unsynchronized first check in get sees a fully constructed instance.
     */
    private static volatile BundleUpdater sInstance;

    private final Context appContext;
    private final DownloadStarter downloadStarter;
    private final BundleRegistry registry;
    // Task tags of bundles with a download task scheduled; keeps repeated update calls
    // from starting duplicate tasks while a previous one is still running.
    private final Set<String> inFlight = new HashSet<>();

    /**
     * Used only by get; passes the request and observer straight to the shared AndroidDownloadHost
     * for this context.
     */
    private BundleUpdater(Context context) {
        this(context, (request, observer) -> AndroidDownloadHost.get(context).start(
                request,
                0,
                null,
                observer
        ));
    }

    /**
     * The context is stored as given, with no conversion to the application context as get does.
     * The registry is fetched before the null check on starter.
     */
    public BundleUpdater(Context context, DownloadStarter starter) {
        appContext = context;
        registry = BundleRegistry.get(appContext);
        if (starter == null) throw new IllegalArgumentException("downloadStarter == null");
        downloadStarter = starter;
    }

    /**
     * Reuses an already installed style bundle. Success requires the slot's current file to exist
     * with a header version at least the manifest's: for manifest version 7, header 8 leads to
     * onActivated, while header 6 or a missing file leads to onFailed. Runs with the updater's
     * monitor held, because maybeUpdate is synchronized.
     */
    private void activateExistingStyle(
            BundleManifest manifest,
            BundleActivator activator,
            ActivationCallback callback
    ) {
        // Built before activation, but current() is only queried after the activator has run, so
        // it reflects what activation published.
        BundleSlotFiles files = new BundleSlotFiles(appContext, manifest.id);
        ActivationResult result;
        try {
            result = activator.activate(manifest);
        } catch (Throwable activationFailure) {
            result = ActivationResult.FAILED;
        }
        if (result == ActivationResult.ACTIVATED) {
            File currentFile = files.current();
            long currentVersion = BundleFileHeader.readBundleVersionCode(currentFile);
            if (currentFile.isFile() && currentVersion >= manifest.bundleVersionCode) {
                if (callback != null) {
                    callback.onActivated(manifest, currentFile);
                }
            } else if (callback != null) {
                callback.onFailed(manifest, "current_activation_did_not_publish");
            }
        } else if (result == ActivationResult.DEFERRED) {
            if (callback != null) {
                callback.onDeferred(manifest);
            }
        } else {
            if (callback != null) {
                callback.onFailed(manifest, "current_activation_failed");
            }
        }
    }

    /**
     * Static pass-through to BundleManifest, so callers can check compatibility without an updater
     * instance.
     */
    public static String compatibilitySkipReason(
            BundleManifest manifest, String localHostCompatibilityId, int sdkVersionCode) {
        return BundleManifest.compatibilitySkipReason(
                manifest, localHostCompatibilityId, sdkVersionCode);
    }

    /**
     * Double-checked lazy singleton. It holds the application context, never the caller's context,
     * and always uses the default starter.
     */
    public static BundleUpdater get(Context context) {
        if (sInstance == null) {
            synchronized (BundleUpdater.class) {
                if (sInstance == null)
                    sInstance = new BundleUpdater(context.getApplicationContext());
            }
        }
        return sInstance;
    }

    /**
     * Compares a calculated digest with the expected digest as case-insensitive hex strings.
     */
    public static boolean hashMatches(String actual, String expected) {
        // A null on either side gives false, so a manifest without a digest can never match.
        return actual != null && expected != null && actual.equalsIgnoreCase(expected);
    }

    /** Moves or copies a staged candidate into its slot. */
    private static boolean replaceCandidate(File staged, File candidate) {
        File parent = candidate.getParentFile();
        if (parent == null || (!parent.isDirectory() && !parent.mkdirs())) return false;
        File tmp = new File(parent, candidate.getName() + ".installing");
        // Clears a leftover temp file from an earlier interrupted copy before writing a new one.
        if (tmp.exists() && !tmp.delete()) return false;
        if (candidate.exists() && !candidate.delete()) return false;
        if (staged.renameTo(candidate)) return true;
        try (InputStream in = new FileInputStream(staged);
             FileOutputStream out = new FileOutputStream(tmp); ) {
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
            // Flushes the copied bytes to storage before the rename publishes them under the
            // candidate name.
            out.getFD().sync();
        } catch (IOException e) {
            tmp.delete();
            return false;
        }
        if (!tmp.renameTo(candidate)) {
            tmp.delete();
            return false;
        }
        staged.delete();
        return true;
    }

    /**
     * Schedules a download task for an admitted bundle. Returns synchronously; the
     * transfer runs on the download host.
     */
    private void scheduleDownload(
            BundleManifest manifest,
            BundleActivator activator,
            ActivationCallback callback
    ) {
        // The caller has already added this bundle's tag to inFlight, so every early return here
        // must remove it, or later calls would skip the bundle as "in_flight".
        File stagingDir = stagingDir();
        if (!stagingDir.exists() && !stagingDir.mkdirs()) {
            inFlight.remove(taskTagFor(manifest));
            return;
        }
        // Example: id "style" at version 12 downloads to "style-12.drch.part" inside the staging
        // directory.
        String fileName = manifest.id + "-" + manifest.bundleVersionCode + ".drch.part";
        AndroidDownloadRequest request = new AndroidDownloadRequest.Builder()
                .url(manifest.url)
                .fileName(fileName)
                .targetDirectory(stagingDir.getAbsolutePath())
                .expectedSize(manifest.sizeBytes)
                .resumable(true)
                .build();
        String tag = taskTagFor(manifest);
        int taskId = downloadStarter.start(request, new BundleDownloadObserver(
                manifest,
                tag,
                activator,
                callback
        ));
        // A rejected start is reported with error_code -1 and the tag is freed so a later update
        // call can retry.
        if (taskId <= 0) {
            inFlight.remove(tag);
            Map<String, Object> props = new HashMap<>();
            props.put("error_code", -1);
            props.put("error_message", "Android rejected bundle transfer");
            track(AndroidTelemetryFact.PLUGIN_BUNDLE_DOWNLOAD_FAILED, manifest, props);
            return;
        }
        track(AndroidTelemetryFact.PLUGIN_BUNDLE_DOWNLOAD_STARTED, manifest, null);
    }

    /** SHA-256 of the file as lowercase hex, or null on I/O failure. */
    public static String sha256Hex(File file) {
        // Reads in 16 KiB chunks, so the file is never held in memory whole.
        try (InputStream in = new FileInputStream(file);) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) digest.update(buffer, 0, read);
            return toHex(digest.digest());
        } catch (IOException | NoSuchAlgorithmException e) {
            return null;
        }
    }

    private File stagingDir() {
        return new File(appContext.getFilesDir(), STAGING_DIR);
    }

    /**
     * Example: "plugin_bundle:style:12". The version is part of the key, so a newer version of a
     * bundle is not blocked by an older one still downloading.
     */
    private static String taskTagFor(BundleManifest manifest) {
        return "plugin_bundle:" + manifest.id + ":" + manifest.bundleVersionCode;
    }

    /**
     * Writes two lowercase hex digits per byte, high nibble first. Masking with 0xF drops sign
     * extension: byte -1 becomes "ff".
     */
    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xF, 16));
            sb.append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    /**
     * Copies extraProps before adding bundle_id and the version as a double, so the caller's map
     * is not changed. Any Throwable from reporting is swallowed so it cannot interrupt the
     * download flow.
     */
    private static void track(int eventType, BundleManifest manifest, Map<String, Object> extraProps) {
        try {
            Map<String, Object> props = extraProps != null
                    ? new HashMap<>(extraProps) : new HashMap<>();
            props.put("bundle_id", manifest.id);
            props.put("bundle_version_code", (double) manifest.bundleVersionCode);
            AdnTelemetryHost.reportFact(eventType, props);
        } catch (Throwable e) {
            // Telemetry failures are ignored.
        }
    }

    /**
     * Records why a bundle was not downloaded, together with the registry's current
     * version counters.
     */
    private void trackSkipped(BundleManifest manifest, String reason, String phase) {
        // Reports skip_code as an empty string when reason is null, and adds skip_detail only when
        // a phase is given.
        if (manifest == null) return;
        Map<String, Object> props = new HashMap<>();
        props.put("bundle_id", manifest.id);
        props.put("target_version", (double) manifest.bundleVersionCode);
        props.put("skip_code", reason != null ? reason : "");
        if (phase != null) props.put("skip_detail", phase);
        props.put("active_version", (double) registry.getActiveBundleVersionCode(manifest.id));
        props.put("staged_version", (double) registry.getStagedBundleVersionCode(manifest.id));
        props.put("floor_version", (double) registry.getFloor(manifest.id));
        AdnTelemetryHost.reportFact(AndroidTelemetryFact.PLUGIN_BUNDLE_UPDATE_SKIPPED, props);
    }

    /**
     * Evaluates a bundle list. Each admitted bundle gets one download task; rejected
     * bundles are only reported as skipped.
     */
    public synchronized void maybeUpdate(List<BundleManifest> bundles) {
        // Passes no forced ids and no activator, so calls through this overload never activate the
        // style bundle.
        maybeUpdate(bundles, Collections.emptySet(), null, null);
    }

    public synchronized void maybeUpdate(
            List<BundleManifest> bundles,
            Set<String> forceEmbeddedBundleIds
    ) {
        maybeUpdate(bundles, forceEmbeddedBundleIds, null, null);
    }

    public synchronized void maybeUpdate(
            List<BundleManifest> bundles,
            Set<String> forceEmbeddedBundleIds,
            BundleActivator activator,
            ActivationCallback callback
    ) {
        // A null or empty list returns without reporting anything.
        if (bundles == null || bundles.isEmpty()) return;
        Set<String> forceEmbedded = forceEmbeddedBundleIds != null
                ? forceEmbeddedBundleIds : Collections.emptySet();
        for (BundleManifest manifest : bundles) {
            if (manifest == null) continue;
            // The forced-embedded check comes first, so such bundles are reported with that reason
            // even if they are also incompatible.
            if (forceEmbedded.contains(manifest.id)) {
                trackSkipped(manifest, "force_embedded", null);
                continue;
            }
            // The local compatibility id and SDK version code are fixed constants passed through
            // as-is.
            String compatibilitySkip = compatibilitySkipReason(manifest,
                    "95fa660af2ab08f2803cbd8360550bd93790ba506afe3c4b3ecee682e1fb6512", 50201009);
            if (compatibilitySkip != null) {
                // Incompatible bundles are skipped without being counted as failed.
                trackSkipped(manifest, compatibilitySkip, null);
                continue;
            }
            String skipReason = registry.getDownloadSkipReason(manifest);
            if (skipReason != null) {
                // A style bundle that is not newer than the installed one is activated from what
                // is already in the slot, then still reported as skipped.
                if ("style".equals(manifest.id)
                        && "not_newer".equals(skipReason) && activator != null) {
                    activateExistingStyle(manifest, activator, callback);
                }
                trackSkipped(manifest, skipReason, null);
                continue;
            }
            // Set.add returns false when the tag is already present, meaning a task for this id
            // and version is still running.
            if (!inFlight.add(taskTagFor(manifest))) {
                trackSkipped(manifest, "in_flight", null);
                continue;
            }
            scheduleDownload(manifest, activator, callback);
        }
    }

    /**
     * Completion observer for one bundle download. Delivered off the main thread; owns the
     * "transfer succeeded → stage and activate, or discard" path and the inFlight cleanup.
     */
    public final class BundleDownloadObserver extends AndroidDownloadHost.Observer {
        private final BundleManifest manifest;
        private final String tag;
        private final BundleActivator activator;
        private final ActivationCallback callback;

        public BundleDownloadObserver(
                BundleManifest manifest,
                String tag,
                BundleActivator activator,
                ActivationCallback callback
        ) {
            this.manifest = manifest;
            this.tag = tag;
            this.activator = activator;
            this.callback = callback;
        }

        @Override
        public boolean deliverOnMainThread() {
            // Returning false keeps hashing, file copying and activation off the main thread.
            return false;
        }

        @Override
        public void onComplete(int id, int status, File file) {
            // The finally block frees the in-flight tag even if validation, staging or activation
            // throws. It runs only after activation has finished.
            try {
                handleComplete(file);
            } finally {
                cleanup();
            }
        }

        @Override
        public void onError(int id, int status, int errorCode, String errorMessage) {
            Map<String, Object> props = new HashMap<>();
            props.put("error_code", errorCode);
            if (errorMessage != null) props.put("error_message", errorMessage);
            track(AndroidTelemetryFact.PLUGIN_BUNDLE_DOWNLOAD_FAILED, manifest, props);
            cleanup();
        }

        /**
         * Needs the current file's header version to equal the manifest version exactly, which is
         * stricter than the ">=" test in activateExistingStyle. Runs after the slot lock and the
         * updater's monitor are released.
         */
        private void activateStagedCandidate(BundleSlotFiles lockedFiles) {
            // Only the style bundle is activated right away.
            if (!"style".equals(manifest.id) || activator == null) {
                return;
            }
            ActivationResult result;
            try {
                result = activator.activate(manifest);
            } catch (Throwable activationFailure) {
                result = ActivationResult.FAILED;
            }
            if (result == ActivationResult.ACTIVATED) {
                File currentFile = lockedFiles.current();
                if (!currentFile.isFile()
                        || BundleFileHeader.readBundleVersionCode(currentFile)
                        != manifest.bundleVersionCode) {
                    notifyActivationFailure("activation_did_not_publish_current");
                    return;
                }
                if (callback != null) callback.onActivated(manifest, currentFile);
            } else if (result == ActivationResult.DEFERRED) {
                if (callback != null) callback.onDeferred(manifest);
            } else {
                notifyActivationFailure("activation_failed");
            }
        }

        private void cleanup() {
            // Takes the outer monitor because inFlight is a plain HashSet shared with maybeUpdate.
            synchronized (BundleUpdater.this) {
                inFlight.remove(tag);
            }
        }

        /**
         * Deletes the file, records the failure, and reports the expected and actual values as
         * doubles.
         */
        private void discardInvalid(File file, String reason, long expected, long actual) {
            // Invalid content counts as a failed attempt for this version.
            file.delete();
            BundleUpdater.this.registry.recordFailed(manifest.id, manifest.bundleVersionCode);
            Map<String, Object> errorProps = new HashMap<>();
            errorProps.put("reason", reason);
            errorProps.put("expected", (double) expected);
            errorProps.put("actual", (double) actual);
            track(AndroidTelemetryFact.PLUGIN_BUNDLE_DOWNLOAD_FAILED, manifest, errorProps);
        }

        private void handleComplete(File file) {
            // A missing file returns with no telemetry and no recordFailed; the tag is still freed
            // by onComplete.
            if (file == null || !file.exists()) {
                return;
            }
            // Validate the downloaded candidate before publishing it. The manifest must carry
            // a SHA-256 digest that matches the file; size and embedded version checks catch
            // truncated or mismatched content before the slot is updated.
            String actual = TextUtils.isEmpty(manifest.sha256)
                    ? null : BundleUpdater.sha256Hex(file);
            if (!BundleUpdater.hashMatches(actual, manifest.sha256)) {
                file.delete();
                BundleUpdater.this.registry.recordFailed(manifest.id, manifest.bundleVersionCode);
                Map<String, Object> errorProps = new HashMap<>();
                errorProps.put("expected_sha256", manifest.sha256 != null ? manifest.sha256 : "");
                if (actual != null) errorProps.put("actual_sha256", actual);
                track(AndroidTelemetryFact.PLUGIN_BUNDLE_DOWNLOAD_INVALID_HASH, manifest,
                        errorProps);
                return;
            }
            // A size of zero or below in the manifest skips the size check.
            if (manifest.sizeBytes > 0 && file.length() != manifest.sizeBytes) {
                discardInvalid(file, "size_mismatch", manifest.sizeBytes, file.length());
                return;
            }
            // The version in the file header must equal the manifest's. Example: manifest 12 with
            // header 11 is discarded as "version_mismatch".
            long markerVersion = BundleFileHeader.readBundleVersionCode(file);
            if (markerVersion != manifest.bundleVersionCode) {
                discardInvalid(file, "version_mismatch", manifest.bundleVersionCode, markerVersion);
                return;
            }
            BundleSlotFiles lockedFiles = new BundleSlotFiles(appContext, manifest.id);
            boolean activationRequested;
            try {
                // Locks in a fixed order: the updater's monitor first, then the slot's exclusive
                // lock, for the recheck and move.
                synchronized (BundleUpdater.this) {
                    activationRequested = lockedFiles.withExclusiveLock(
                            () -> stageDownloadedCandidate(file, lockedFiles)
                    );
                }
            } catch (IOException error) {
                // Failing to take the slot lock discards the download without telemetry or
                // recordFailed.
                file.delete();
                return;
            }
            if (activationRequested) activateStagedCandidate(lockedFiles);
        }

        private void notifyActivationFailure(String reason) {
            notifyActivationFailure(callback, reason);
        }

        /**
         * Rechecks the registry, because its state may have changed between scheduling and
         * completion. On a skip, the file is deleted and the skip is reported with the
         * "completion_recheck" detail.
         */
        private boolean stageDownloadedCandidate(File file, BundleSlotFiles lockedFiles) {
            String recheckSkip = BundleUpdater.this.registry
                    .getDownloadSkipReason(manifest);
            if (recheckSkip != null) {
                file.delete();
                trackSkipped(manifest, recheckSkip, "completion_recheck");
                return false;
            }
            File target = lockedFiles.candidate();
            File targetDir = target.getParentFile();
            if (targetDir != null && !targetDir.exists() && !targetDir.mkdirs()) {
                file.delete();
                return false;
            }
            // When the move fails, false is returned without deleting the file here;
            // replaceCandidate decides whether the staged file remains.
            if (!replaceCandidate(file, target)) {
                return false;
            }
            // The bundle is recorded as staged, and success reported, only after the candidate is
            // in place.
            BundleUpdater.this.registry
                    .recordStaged(manifest.id, manifest.bundleVersionCode);
            track(AndroidTelemetryFact.PLUGIN_BUNDLE_DOWNLOAD_SUCCEEDED, manifest, null);
            return true;
        }

        private void notifyActivationFailure(
                ActivationCallback callback,
                String reason
        ) {
            if (callback != null) {
                callback.onFailed(manifest, reason);
            }
        }
    }
}
