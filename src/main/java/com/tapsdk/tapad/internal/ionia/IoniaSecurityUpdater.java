/*
 * Fetches newer security packages for the runtime and stages them for later use. maybeUpdate
 * compares the offered version with the store's rollback floor, current and staged versions. If
 * the offer is newer, it starts a resumable download into a private staging directory, and the
 * inFlight flag keeps one download running at a time. The Observer gets the host's callbacks,
 * checks size and SHA-256, reads the file into memory and lets DirichletRuntime unpack it against
 * the rollback floor. A package with a matching version goes to the store; once the file exists,
 * each rejection deletes it.
 */
package com.tapsdk.tapad.internal.ionia;

import android.content.Context;

import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.download.AndroidDownloadHost;
import com.tapsdk.tapad.internal.runtime.download.AndroidDownloadRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 应用侧下载升级器。
 *
 * <p>复用既有 {@link AndroidDownloadHost} 下载。下载完成且体积与 SHA256 校验通过后，
 * 调 {@link DirichletRuntime#extractIoniaSecurityPackage} 校验并解包，
 * 通过后落地到 {@link IoniaSecurityStore} 的 candidate 位。
 */
final class IoniaSecurityUpdater {
    private static final String TAG = "IoniaSecurityUpdater";
    private static final String STAGING_DIR = "dirichlet/security-staging";

    private final Context appContext;
    private final IoniaSecurityStore store;
    private final AndroidDownloadHost downloadHost;
    /**
     * Set just before a download starts and cleared by a failed start or by either Observer
     * callback; volatile because those callbacks clear it outside the maybeUpdate lock.
     */
    private volatile boolean inFlight;

    private static volatile IoniaSecurityUpdater sInstance;

    /**
     * Double-checked lazy singleton: the volatile field lets the unlocked first check see a fully
     * built instance, and only the first caller's application context is kept, so later ctx
     * arguments are ignored.
     */
    public static IoniaSecurityUpdater get(Context ctx) {
        if (sInstance == null) {
            synchronized (IoniaSecurityUpdater.class) {
                if (sInstance == null) {
                    sInstance = new IoniaSecurityUpdater(ctx.getApplicationContext());
                }
            }
        }
        return sInstance;
    }

    private IoniaSecurityUpdater(Context appContext) {
        this.appContext = appContext;
        this.store = new IoniaSecurityStore(appContext);
        this.downloadHost = AndroidDownloadHost.get(appContext);
    }

    /**
     * 根据 ioniaSecurity 更新信息决定是否发起下载。如果版本不高于本地当前包 / 待生效包 /
     * 回退下限、或 skipReason 非空、或正在下载中则跳过。
     */
    public synchronized void maybeUpdate(IoniaSecurityUpdate update) {
        if (update == null) return;
        if (update.skipReason() != null) return;

        // Highest local version among floor, current and staged; e.g. floor 5, current 7, staged 0
        // gives 7, so an offered version 7 is skipped and 8 proceeds.
        long localVer = Math.max(store.rollbackFloor(),
                Math.max(store.currentVersion(), store.stagedVersion()));
        if (update.bundleVersionCode <= localVer) return;
        if (inFlight) return;

        File staging = new File(appContext.getFilesDir(), STAGING_DIR);
        if (!staging.exists() && !staging.mkdirs()) {
            return;
        }

        // The part file name carries the offered version, e.g. version 8 gives ionia-8.part.
        final String fileName = "ionia-" + update.bundleVersionCode + ".part";
        AndroidDownloadRequest request = new AndroidDownloadRequest.Builder()
                .url(update.url)
                .fileName(fileName)
                .targetDirectory(staging.getAbsolutePath())
                .expectedSize(update.sizeBytes)
                .resumable(true)
                .build();

        // Raised before start so a callback that fires during start finds it set; setting it
        // afterwards could overwrite that callback's clear and block every later update.
        inFlight = true;
        int taskId = downloadHost.start(request, 0, null, new Observer(update));
        if (taskId <= 0) {
            // start 同步失败：让下次入口再尝试
            inFlight = false;
            return;
        }
    }

    public final class Observer extends AndroidDownloadHost.Observer {
        private final IoniaSecurityUpdate update;

        public Observer(IoniaSecurityUpdate update) { this.update = update; }

        /**
         * Returns false so completion handling, which hashes and reads the whole file, is not
         * asked to run on the main thread.
         */
        @Override
        public boolean deliverOnMainThread() { return false; }

        /**
         * The finally clears inFlight even when handling throws, so a later maybeUpdate can start
         * a new download.
         */
        @Override
        public void onComplete(int taskId, int status, File file) {
            try {
                handleComplete(file);
            } finally {
                inFlight = false;
            }
        }

        @Override
        public void onError(int taskId, int errorCode, int reason, String reasonText) {
            inFlight = false;
        }

        /**
         * Checks run cheapest first: existence, declared size, SHA-256, then the full native
         * unpack. Only a file that passes all of them and is accepted by stageCandidate is kept.
         */
        private void handleComplete(File file) {
            if (file == null || !file.exists()) {
                return;
            }

            // 体积校验（如果服务端声明了）
            if (update.sizeBytes > 0 && file.length() != update.sizeBytes) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
                return;
            }

            // SHA256
            String actualHex = sha256Hex(file);
            // The declared digest must be lowercase hex, since sha256Hex emits lowercase and
            // equals is case-sensitive.
            if (!update.sha256.equals(actualHex)) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
                return;
            }

            byte[] bytes;
            try {
                bytes = readAll(file);
            } catch (IOException e) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
                return;
            }

            // 交由 Native 端校验并解包（传入回退下限）
            DirichletRuntime.IoniaSecurityPackage pkg =
                    DirichletRuntime.getInstance().extractIoniaSecurityPackage(bytes, store.rollbackFloor());
            // A missing package or an empty wasm or dex part counts as a failed unpack.
            if (pkg == null || pkg.wasm.length == 0 || pkg.dex.length == 0) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
                return;
            }
            if (pkg.version != update.bundleVersionCode) {
                // 声明的版本与包内的版本号不一致：拒绝
                //noinspection ResultOfMethodCallIgnored
                file.delete();
                return;
            }

            // On success the file is left in place for the store; a false return discards it.
            if (!store.stageCandidate(file, update.bundleVersionCode)) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
                return;
            }
        }
    }

    /**
     * Reads the whole file into one array. The 16 MiB cap (16777216 bytes) keeps the int cast
     * exact, and an empty file is rejected. The loop repeats read because one call may return
     * fewer bytes, and end of stream before the expected length throws.
     */
    static byte[] readAll(File f) throws IOException {
        long size = f.length();
        // 上限 16 MiB
        if (size <= 0L || size > 16 * 1024 * 1024) {
            throw new IOException("invalid package size " + size);
        }
        byte[] out = new byte[(int) size];
        try (FileInputStream fis = new FileInputStream(f)) {
            int off = 0;
            while (off < out.length) {
                int n = fis.read(out, off, out.length - off);
                if (n < 0) throw new IOException("short read");
                off += n;
            }
        }
        return out;
    }

    /**
     * Streams the file through SHA-256 in 16 KiB chunks and renders the 32-byte digest as 64
     * lowercase hex digits; %02x on a negative byte such as -1 prints ff. Any read or algorithm
     * error yields an empty string.
     */
    private static String sha256Hex(File f) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            try (FileInputStream fis = new FileInputStream(f)) {
                byte[] buf = new byte[16 * 1024];
                int n;
                while ((n = fis.read(buf)) != -1) md.update(buf, 0, n);
            }
            byte[] digest = md.digest();
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            return "";
        }
    }
}
