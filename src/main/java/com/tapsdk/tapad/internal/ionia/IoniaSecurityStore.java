package com.tapsdk.tapad.internal.ionia;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;

/**
 * Keeps the downloaded security packages: one current slot, one candidate slot and a rollback
 * floor that only rises.
 *
 * <p>Each package is stored whole, as downloaded, in a file named by its version under the app's
 * private files dir. The versions live in private SharedPreferences, so a slot changes with a
 * single preference commit. Every instance reads the same files and preferences, under one static
 * lock, so a store built on each start sees what the updater's store staged.
 */
final class IoniaSecurityStore {
    private static final String PREFS_NAME = "tapad_ionia_security";
    private static final String KEY_CURRENT = "current_version";
    private static final String KEY_STAGED = "staged_version";
    private static final String KEY_FLOOR = "rollback_floor";
    private static final String SLOT_DIR = "dirichlet/security";
    private static final Object LOCK = new Object();

    private final SharedPreferences prefs;
    private final File dir;

    /**
     * A candidate slot is a staged package that has not yet passed a start; a current slot has.
     */
    static final class Slot {
        final byte[] bytes;
        final long version;
        final boolean candidate;

        Slot(byte[] bytes, long version, boolean candidate) {
            this.bytes = bytes;
            this.version = version;
            this.candidate = candidate;
        }
    }

    IoniaSecurityStore(Context context) {
        Context app = context.getApplicationContext();
        if (app == null) {
            app = context;
        }
        this.prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.dir = new File(app.getFilesDir(), SLOT_DIR);
    }

    /** The staged candidate if there is one, else the current slot, else null. */
    Slot selectForLoad() {
        synchronized (LOCK) {
            Slot staged = read(stagedVersion(), true);
            return staged != null ? staged : currentForLoad();
        }
    }

    /** The current slot, or null when there is none or its file cannot be read. */
    Slot currentForLoad() {
        synchronized (LOCK) {
            return read(currentVersion(), false);
        }
    }

    /** Highest version ever activated; 0 until the first activation. */
    long rollbackFloor() {
        return prefs.getLong(KEY_FLOOR, 0L);
    }

    long currentVersion() {
        return prefs.getLong(KEY_CURRENT, 0L);
    }

    long stagedVersion() {
        return prefs.getLong(KEY_STAGED, 0L);
    }

    /**
     * Drops the candidate of this version, so it is not loaded again. A newer candidate staged in
     * the meantime is left alone.
     */
    void rejectCandidate(long version) {
        synchronized (LOCK) {
            if (version <= 0L || stagedVersion() != version) {
                return;
            }
            prefs.edit().remove(KEY_STAGED).commit();
            //noinspection ResultOfMethodCallIgnored
            slotFile(version).delete();
        }
    }

    /**
     * The candidate of this version becomes current, and the floor rises to it. The old current
     * file is deleted once the new version is recorded.
     */
    void markActivated(long version) {
        synchronized (LOCK) {
            if (version <= 0L || stagedVersion() != version) {
                return;
            }
            long oldCurrent = currentVersion();
            prefs.edit()
                    .putLong(KEY_CURRENT, version)
                    .remove(KEY_STAGED)
                    .putLong(KEY_FLOOR, Math.max(rollbackFloor(), version))
                    .commit();
            if (oldCurrent > 0L && oldCurrent != version) {
                //noinspection ResultOfMethodCallIgnored
                slotFile(oldCurrent).delete();
            }
        }
    }

    /**
     * Moves the file into the candidate slot, so on success the store owns it and the given path is
     * gone. A version not above the current one and the floor is refused. A candidate it replaces
     * is deleted.
     */
    boolean stageCandidate(File file, long version) {
        synchronized (LOCK) {
            if (file == null || !file.isFile() || version <= 0L
                    || version <= Math.max(currentVersion(), rollbackFloor())) {
                return false;
            }
            if (!dir.isDirectory() && !dir.mkdirs()) {
                return false;
            }
            File target = slotFile(version);
            if (!moveInto(file, target)) {
                return false;
            }
            long oldStaged = stagedVersion();
            if (!prefs.edit().putLong(KEY_STAGED, version).commit()) {
                //noinspection ResultOfMethodCallIgnored
                target.delete();
                return false;
            }
            if (oldStaged > 0L && oldStaged != version) {
                //noinspection ResultOfMethodCallIgnored
                slotFile(oldStaged).delete();
            }
            return true;
        }
    }

    private File slotFile(long version) {
        return new File(dir, "ionia-" + version + ".pkg");
    }

    private Slot read(long version, boolean candidate) {
        if (version <= 0L) {
            return null;
        }
        try {
            return new Slot(IoniaSecurityUpdater.readAll(slotFile(version)), version, candidate);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * A plain rename: the staging folder and the slot folder are on the same file system.
     */
    private static boolean moveInto(File source, File target) {
        return (!target.exists() || target.delete()) && source.renameTo(target);
    }
}
