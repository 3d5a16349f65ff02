/*
 * Resolves and manages the files of one bundle id under files/dirichlet/bundles: a per-id slot
 * directory holding candidate, current and previous files, plus a sibling legacy file. Each path
 * is canonicalized and checked to be a direct child of its expected parent, so symlinks or odd
 * names cannot point it elsewhere. promoteCandidate rotates candidate to current and current to
 * previous, and restorePreviousToCurrent undoes a lost current. withExclusiveLock serializes slot
 * work across threads and processes through a lock file in the slot root.
 */
package com.tapsdk.tapad.internal.runtime.bundle;

import android.content.Context;

import com.tapsdk.tapad.CorrelationKeys;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

/** Owns every app-private filesystem path beneath one validated bundle id. */
public final class BundleSlotFiles {

    private static final String BUNDLES_DIR = "dirichlet/bundles";
    private static final Object PROCESS_SLOT_LOCK = new Object();

    private final File root;
    private final File legacy;

    /**
     * The id must pass BundleId.isValid; the slot directory comes from BundleId.storageId, and the
     * legacy file name is built by CorrelationKeys.concat from that storage id and ".drch". Both
     * must sit directly in the canonical bundles directory, or the constructor throws.
     */
    public BundleSlotFiles(Context context, String id) {
        if (context == null || !BundleId.isValid(id)) {
            throw new IllegalArgumentException("invalid bundle slot id");
        }
        final String storageId = BundleId.storageId(id);
        final File filesDir = context.getApplicationContext().getFilesDir();
        final File root = canonical(new File(filesDir, BUNDLES_DIR));
        this.root = canonical(new File(root, storageId));
        this.legacy = canonical(new File(root, CorrelationKeys.concat(storageId, ".drch")));
        if (!root.equals(this.root.getParentFile()) || !root.equals(this.legacy.getParentFile())) {
            throw new IllegalArgumentException("bundle slot escaped private bundle directory");
        }
    }

    private static File canonical(File file) {
        try {
            return file.getCanonicalFile();
        } catch (IOException e) {
            throw new IllegalStateException("cannot resolve bundle slot path", e);
        }
    }

    /**
     * A name holding separators or "..", or one that resolves through a symlink, fails the parent
     * check and throws.
     */
    private File child(String name) {
        final File child = canonical(new File(root, name));
        if (!root.equals(child.getParentFile())) {
            throw new IllegalStateException("bundle slot escaped slot root");
        }
        return child;
    }

    public File root() {
        return root;
    }

    public File legacy() {
        return legacy;
    }

    public File candidate() {
        return child("candidate.drch");
    }

    public File current() {
        return child("current.drch");
    }

    public File previous() {
        return child("previous.drch");
    }

    /**
     * Re-canonicalizing catches a slot root replaced by a symlink after construction; in that case
     * it returns false.
     */
    public boolean ensureRoot() {
        return (root.isDirectory() || root.mkdirs()) && canonical(root).equals(root);
    }

    /**
     * With current A, previous B and candidate C, B is deleted, A becomes previous and C becomes
     * current. If the last rename fails, no current is left; restorePreviousToCurrent can move A
     * back.
     */
    public boolean promoteCandidate() {
        final File candidate = candidate();
        final File current = current();
        final File previous = previous();
        if (!candidate.isFile() || !ensureRoot()) return false;
        if (current.isFile()) {
            if (previous.exists() && !previous.delete()) return false;
            if (!current.renameTo(previous)) return false;
        }
        return candidate.renameTo(current);
    }

    public boolean restorePreviousToCurrent() {
        final File current = current();
        final File previous = previous();
        // Acts only when current is absent and previous is a file; previous is consumed by the
        // rename.
        return !current.exists() && previous.isFile() && previous.renameTo(current);
    }

    /** Deletes every slot file and the legacy file, then removes the slot root if it is empty. */
    public void discardExternalSlots() {
        delete(candidate());
        delete(current());
        delete(previous());
        delete(legacy);
        File[] children = root.listFiles();
        // The root is removed only when listFiles returns an empty array; a .slot.lock left by
        // withExclusiveLock keeps it in place.
        if (children != null && children.length == 0) root.delete();
    }

    public void discardCandidate() {
        delete(candidate());
    }

    public boolean moveLegacyTo(File destination) {
        // The destination must canonicalize to this slot's candidate, current or previous file;
        // otherwise it returns false and no file is touched.
        return isOwnedSlot(destination) && move(legacy, destination);
    }

    private boolean isOwnedSlot(File destination) {
        if (destination == null) return false;
        File path = canonical(destination);
        return path.equals(candidate()) || path.equals(current()) || path.equals(previous());
    }

    public <T> T withExclusiveLock(LockedOperation<T> operation) throws IOException {
        if (operation == null) throw new IllegalArgumentException("operation == null");
        // The monitor is static, shared by every slot instance, and the file lock covers other
        // processes. Both are released when the Operation returns or throws, and the lock file
        // stays in the slot root.
        synchronized (PROCESS_SLOT_LOCK) {
            if (!ensureRoot()) throw new IOException("cannot create bundle slot root " + root);
            File lock = child(".slot.lock");
            try (RandomAccessFile raf = new RandomAccessFile(lock, "rw");
                 FileChannel channel = raf.getChannel();
                 FileLock ignored = channel.lock()) {
                return operation.run();
            }
        }
    }

    private static void delete(File file) {
        if (file.exists()) file.delete();
    }

    private static boolean move(File legacy, File destination) {
        if (!legacy.isFile()) return false;
        File parent = destination.getParentFile();
        if (parent == null || (!parent.isDirectory() && !parent.mkdirs())) return false;
        // An existing destination is deleted first; if the rename then fails, the destination is
        // gone while the legacy file remains.
        if (destination.exists() && !destination.delete()) return false;
        return legacy.renameTo(destination);
    }

    public interface LockedOperation<T> {
        T run();
    }
}
