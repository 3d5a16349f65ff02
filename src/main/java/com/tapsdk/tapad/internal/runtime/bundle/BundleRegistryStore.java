/*
 * Keeps a small registry of long values and string sets as one JSON file under
 * files/dirichlet/bundles, and runs every access as a locked transaction. read and update both go
 * through execute: it takes a monitor shared in-process, then an exclusive file lock, then loads
 * or creates the state, runs the caller's Operation on it and, for updates, writes the encoded
 * state back through AtomicFile. Any Throwable along the way goes to safeLog, and the caller's
 * fallback is returned. In legacy mode, the first load with no state file imports entries from
 * SharedPreferences and then clears them.
 */
package com.tapsdk.tapad.internal.runtime.bundle;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Application-private bundle registry kept in a JSON state file.
 *
 * <p>Every read/mutation is serialized inside the process and, through a private
 * lock file, across processes. AtomicFile provides all-or-old replacement; every
 * reader accepts only schema v1, a values object, and a bounded state.</p>
 */
final class BundleRegistryStore {

    private static final String TAG = "BundleRegistryStore";
    private static final int SCHEMA_VERSION = 1;
    /**
     * 1,048,576 bytes; it bounds both what readBounded accepts and what encode will produce, so
     * any state this class writes can be read back.
     */
    private static final int MAX_STATE_BYTES = 1024 * 1024;
    private static final String MEDIATION_STATE = ".registry-mediation.json";
    private static final String MEDIATION_LOCK = ".registry-mediation.lock";
    private static final String LEGACY_STATE = ".registry.json";
    private static final String LEGACY_LOCK = ".registry.lock";
    private static final String LEGACY_PREFS = "dirichlet_bundle";
    /**
     * Static, so every instance in the process queues here before taking the FileLock; the JVM
     * throws OverlappingFileLockException if one process requests an overlapping lock it already
     * holds.
     */
    private static final Object PROCESS_LOCK = new Object();

    private final Context context;
    private final String stateName;
    private final String lockName;
    private final boolean migrateLegacy;

    /**
     * An isolated registry gets the mediation file names and never touches the legacy preferences;
     * otherwise the legacy names are used and migration is enabled.
     */
    public BundleRegistryStore(Context context) {
        final Context application = context.getApplicationContext();
        this.context = application != null ? application : context;
        final boolean isolated = BundleId.usesIsolatedRegistry();
        this.stateName = isolated ? MEDIATION_STATE : LEGACY_STATE;
        this.lockName = isolated ? MEDIATION_LOCK : LEGACY_LOCK;
        this.migrateLegacy = !isolated;
    }

    public interface Operation<T> {
        T run(State state);
    }

    /**
     * Each level is canonicalized and must be the direct child of the level above, so a symlink
     * that redirects dirichlet or bundles elsewhere throws instead of letting the registry write
     * outside the app's files directory.
     */
    private File ensureRoot() throws IOException {
        final File files = context.getFilesDir().getCanonicalFile();
        final File dirichlet = new File(files, "dirichlet").getCanonicalFile();
        final File root = new File(dirichlet, "bundles").getCanonicalFile();
        if (!files.equals(dirichlet.getParentFile()) || !dirichlet.equals(root.getParentFile())) {
            throw new IOException("bundle registry escaped app-private root");
        }
        if (!root.isDirectory() && !root.mkdirs()) {
            throw new IOException("cannot create bundle registry root");
        }
        return root;
    }

    public <T> T read(Operation<T> operation, T fallback) {
        return execute(operation, false, fallback);
    }

    /**
     * The Operation mutates the loaded state in memory; if persisting that fails, the caller gets
     * the fallback and the file keeps its previous contents.
     */
    public <T> T update(Operation<T> operation, T fallback) {
        return execute(operation, true, fallback);
    }

    /**
     * Removes this store's state (and, when migrating, the legacy preferences);
     * intended for test reset.
     */
    public void clearForTests() {
        synchronized (PROCESS_LOCK) {
            try {
                final File root = ensureRoot();
                try (RandomAccessFile raf = new RandomAccessFile(new File(root, lockName), "rw");
                     FileChannel channel = raf.getChannel();
                     FileLock ignored = channel.lock()) {
                    new AtomicFile(new File(root, stateName)).delete();
                    if (migrateLegacy) {
                        context.getSharedPreferences(LEGACY_PREFS, Context.MODE_PRIVATE).edit().clear().commit();
                    }
                }
            } catch (Throwable e) {
                safeLog("cannot clear bundle registry test state", e);
            }
        }
    }

    private <T> T execute(Operation<T> operation, boolean write, T fallback) {
        synchronized (PROCESS_LOCK) {
            try {
                final File root = ensureRoot();
                // The lock file is canonicalized and checked against root for the same reason as
                // in ensureRoot.
                final File lockFile = new File(root, lockName).getCanonicalFile();
                if (!root.equals(lockFile.getParentFile())) {
                    throw new IOException("bundle registry lock escaped root");
                }
                try (RandomAccessFile raf = new RandomAccessFile(lockFile, "rw");
                     FileChannel channel = raf.getChannel();
                     FileLock ignored = channel.lock()) {
                    final AtomicFile file = new AtomicFile(new File(root, stateName));
                    final State state = loadOrMigrate(file);
                    final T result = operation.run(state);
                    // A read returns the Operation's result without writing; an update returns it
                    // only when writeAtomic succeeded.
                    return write && !writeAtomic(file, state.encode()) ? fallback : result;
                }
            } catch (Throwable e) {
                safeLog("bundle registry transaction failed", e);
                return fallback;
            }
        }
    }

    /**
     * An existing file that is unparsable, has a schema_version other than 1, lacks a values
     * object or is too large throws, so the caller gets its fallback and the file is left as it
     * is. Only an absent file leads to creating or migrating state.
     */
    private State loadOrMigrate(AtomicFile file) throws IOException, JSONException {
        byte[] bytes = null;
        try (FileInputStream in = file.openRead()) {
            bytes = readBounded(in);
        } catch (FileNotFoundException absent) {
            // resolved below, inside the exclusive lock
        }
        if (bytes != null) {
            JSONObject root = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            if (root.optInt("schema_version", 0) != SCHEMA_VERSION) {
                throw new IOException("unsupported bundle registry schema");
            }
            JSONObject values = root.optJSONObject("values");
            if (values == null) {
                throw new IOException("missing bundle registry values");
            }
            return new State(values);
        }
        final State migrated = migrateLegacy ? migrateLegacy() : new State();
        // The new state is persisted before the preferences are cleared; if the write fails, the
        // preferences survive for the next attempt.
        if (!writeAtomic(file, migrated.encode())) {
            throw new IOException("cannot persist migrated bundle registry");
        }
        if (migrateLegacy) {
            // Legacy preferences are cleared only after the migrated state is persisted.
            context.getSharedPreferences(LEGACY_PREFS, Context.MODE_PRIVATE).edit().clear().commit();
        }
        return migrated;
    }

    /**
     * Only Number and Set values are carried over; strings, booleans and non-String set elements
     * are dropped. Numbers are truncated by longValue, so a stored float of 2.7 becomes 2.
     */
    private State migrateLegacy() {
        State state = new State();
        SharedPreferences preferences = context.getSharedPreferences(LEGACY_PREFS, Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Number) {
                state.putLong(entry.getKey(), ((Number) value).longValue());
            } else if (value instanceof Set<?>) {
                HashSet<String> strings = new HashSet<>();
                for (Object element : (Set<?>) value) {
                    if (element instanceof String) strings.add((String) element);
                }
                state.putStringSet(entry.getKey(), strings);
            }
        }
        return state;
    }

    /**
     * The size check runs before each append, so a file of exactly 1,048,576 bytes is accepted and
     * one byte more throws.
     */
    private static byte[] readBounded(FileInputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        while (true) {
            int count = input.read(chunk);
            if (count == -1) return output.toByteArray();
            if (output.size() + count > MAX_STATE_BYTES) {
                throw new IOException("bundle registry state is too large");
            }
            output.write(chunk, 0, count);
        }
    }

    private static boolean writeAtomic(AtomicFile file, byte[] bytes) {
        FileOutputStream output = null;
        try {
            output = file.startWrite();
            output.write(bytes);
            // Syncing before finishWrite puts the data on disk before AtomicFile swaps it in, so a
            // crash leaves either the old file or the complete new one.
            output.getFD().sync();
            file.finishWrite(output);
            return true;
        } catch (IOException io) {
            // failWrite discards the partial new file and leaves the previous state in place.
            if (output != null) file.failWrite(output);
            return false;
        }
    }

    private static void safeLog(String message, Throwable cause) {
    }

    /** Registry values held as a JSON object. */
    public static final class State {
        /**
         * The given JSONObject is stored as is, not copied, so every put or remove goes straight
         * into the object that encode serializes.
         */
        private final JSONObject values;

        public State() {
            this(new JSONObject());
        }

        public State(JSONObject values) {
            this.values = values;
        }

        /**
         * Only JSON numbers count; a string such as "5" or a missing key yields the fallback.
         */
        public long getLong(String key, long fallback) {
            Object value = values.opt(key);
            return value instanceof Number ? ((Number) value).longValue() : fallback;
        }

        /**
         * A missing key or a non-array value yields a new empty set; empty strings are skipped, so
         * they never round-trip.
         */
        public Set<String> getStringSet(String key) {
            JSONArray array = values.optJSONArray(key);
            if (array == null) return new HashSet<>();
            HashSet<String> result = new HashSet<>();
            for (int i = 0; i < array.length(); i++) {
                String value = array.optString(i, "");
                if (!value.isEmpty()) result.add(value);
            }
            return result;
        }

        public void putLong(String key, long value) {
            try {
                values.put(key, value);
            } catch (Throwable e) {
                throw new IllegalStateException("cannot encode registry long", e);
            }
        }

        public void putStringSet(String key, Set<String> value) {
            // Sorting makes the same set always encode to the same JSON array, whatever the order
            // in which the HashSet iterates.
            ArrayList<String> ordered = new ArrayList<>(value);
            Collections.sort(ordered);
            JSONArray array = new JSONArray();
            for (String item : ordered) array.put(item);
            try {
                values.put(key, array);
            } catch (Throwable e) {
                throw new IllegalStateException("cannot encode registry set", e);
            }
        }

        public void remove(String key) {
            values.remove(key);
        }

        /**
         * Wraps values with schema_version 1, the layout loadOrMigrate checks, and rejects output
         * larger than readBounded would accept.
         */
        public byte[] encode() throws IOException, JSONException {
            byte[] bytes = new JSONObject()
                    .put("schema_version", SCHEMA_VERSION)
                    .put("values", values)
                    .toString()
                    .getBytes(StandardCharsets.UTF_8);
            if (bytes.length <= 0 || bytes.length > MAX_STATE_BYTES) {
                throw new IOException("bundle registry state exceeds bounds");
            }
            return bytes;
        }
    }
}
