package com.tapsdk.tapad.internal;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.tapsdk.tapad.CorrelationKeys;
import com.tapsdk.tapad.MessageConcatenator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Minimal media-share provider. It supports only fixed read roots and rejects any URI that does not
 * resolve to a canonical file inside one of those roots.
 */
public final class TapADFileProvider extends ContentProvider {
    /**
     * Used when query receives a null projection, so callers still get the display name and size.
     */
    private static final String[] DEFAULT_PROJECTION = {
            OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE
    };

    /**
     * Null until attachInfo runs; volatile so binder threads that serve queries see the strategy
     * set during attach.
     */
    private volatile RootStrategy strategy;
    private String authority;

    /** @param filePath file that the caller wants to expose. */
    public static Uri getUriForFile(Context context, String authority, File filePath) {
        if (context == null) throw new NullPointerException("context");
        if (TextUtils.isEmpty(authority)) throw new IllegalArgumentException("authority is empty");
        if (filePath == null) throw new NullPointerException("file");
        // A fresh strategy is built per call from the given context, so roots match the provider's
        // own; the authority is copied into the URI as given and must equal the manifest authority
        // for requireAuthority to accept it later.
        RootStrategy strategy = RootStrategy.create(context);
        return strategy.uriForFile(authority, filePath);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        // The provider must be private and grant URI permissions, so other apps can reach a file
        // only through a per-URI grant; a manifest that breaks either rule fails at attach time.
        super.attachInfo(context, info);
        if (info == null || TextUtils.isEmpty(info.authority)) {
            throw new IllegalArgumentException("TapADFileProvider requires one authority");
        }
        if (info.exported) throw new SecurityException("TapADFileProvider must not be exported");
        if (!info.grantUriPermissions) {
            throw new SecurityException("TapADFileProvider must grant URI permissions");
        }
        this.authority = info.authority;
        this.strategy = RootStrategy.create(context);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the exact mode "r" is accepted; "rw", "w" and any other mode string are refused
        // before the URI is resolved.
        if (!"r".equals(mode)) throw new SecurityException("TapADFileProvider is read-only");
        // requireStrategy() runs before requireAuthority(uri), so an unattached provider fails
        // with IllegalStateException rather than hitting a null authority.
        File file = requireStrategy().fileForUri(requireAuthority(uri));
        // fileForUri checks only that the path stays inside its root, so a directory or a missing
        // file can still reach this point and is refused here.
        if (!file.isFile() || !file.canRead()) {
            throw new FileNotFoundException("File is not readable: " + file);
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        File file = requireStrategy().fileForUri(requireAuthority(uri));
        // Unknown columns are dropped instead of failing: a projection of {_data, _display_name,
        // _size} yields a cursor with just _display_name and _size, and a projection with no known
        // column yields one row with no columns.
        String[] cols = projection != null ? projection : DEFAULT_PROJECTION;
        String[] available = new String[cols.length];
        Object[] values = new Object[cols.length];
        int length = 0;
        for (String column : cols) {
            if (OpenableColumns.DISPLAY_NAME.equals(column)) {
                available[length] = OpenableColumns.DISPLAY_NAME;
                values[length] = file.getName();
                length++;
            } else if (OpenableColumns.SIZE.equals(column)) {
                available[length] = OpenableColumns.SIZE;
                // File.length() is 0 for a file that does not exist, since query does not check
                // existence.
                values[length] = file.length();
                length++;
            }
        }
        // MatrixCursor requires the column array and row array to have identical dimensions.
        String[] resultColumns = new String[length];
        Object[] resultValues = new Object[length];
        System.arraycopy(available, 0, resultColumns, 0, length);
        System.arraycopy(values, 0, resultValues, 0, length);
        MatrixCursor cursor = new MatrixCursor(resultColumns, 1);
        cursor.addRow(resultValues);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        File file = requireStrategy().fileForUri(requireAuthority(uri));
        String name = file.getName();
        // The extension is the text after the last dot, lower-cased: "photo.JPG" looks up "jpg",
        // while "README" or "file." has no extension and falls back to the generic binary type.
        int dot = name.lastIndexOf('.');
        if (dot >= 0 && dot + 1 < name.length()) {
            String mime = MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
            if (mime != null) return mime;
        }
        return "application/octet-stream";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("TapADFileProvider is read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("TapADFileProvider is read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("TapADFileProvider is read-only");
    }

    private Uri requireAuthority(Uri uri) {
        // The scheme must be exactly "content" and the authority must equal the one stored at
        // attach time.
        if (uri == null || !"content".equals(uri.getScheme())
                || !authority.equals(uri.getAuthority())) {
            throw new SecurityException("URI does not belong to TapADFileProvider");
        }
        return uri;
    }

    private RootStrategy requireStrategy() {
        RootStrategy current = strategy;
        if (current == null) throw new IllegalStateException("Provider is not attached");
        return current;
    }

    /** Internal resolver for the fixed canonical roots. */
    public static final class RootStrategy {
        /**
         * Maps a root name, used as the URI's first path segment, to its canonical directory;
         * insertion order decides ties in uriForFile.
         */
        private final LinkedHashMap<String, File> roots = new LinkedHashMap<>();

        private RootStrategy() {
        }

        private void addRoot(String name, File directory) {
            // A null directory, such as unavailable external storage, is skipped, so URIs naming
            // that root are later rejected as unknown.
            if (directory == null) return;
            try {
                roots.put(name, directory.getCanonicalFile());
            } catch (IOException e) {
                throw new IllegalArgumentException(
                        MessageConcatenator.concat("Unable to canonicalize root ", name), e);
            }
        }

        /**
         * Both files are expected to be canonical already, so a plain string comparison is enough
         * to test containment.
         */
        private static boolean contains(File root, File candidate) {
            String rootPath = root.getPath();
            String candidatePath = candidate.getPath();
            if (candidatePath.equals(rootPath)) return true;
            String separator = File.separator;
            // Matching the root plus a separator rather than the bare root path keeps a sibling
            // such as /r/files2 from matching root /r/files.
            String prefix = rootPath.endsWith(separator)
                    ? rootPath : CorrelationKeys.appendSeparator(rootPath, separator);
            return candidatePath.startsWith(prefix);
        }

        public static RootStrategy create(Context context) {
            RootStrategy strategy = new RootStrategy();
            // Roots may nest, for example the app's external files directory under the external
            // storage directory; uriForFile picks the longest match, so a file there gets the more
            // specific root name.
            strategy.addRoot("external_files", context.getExternalFilesDir(null));
            strategy.addRoot("external_cache", context.getExternalCacheDir());
            strategy.addRoot("external_root", Environment.getExternalStorageDirectory());
            strategy.addRoot("internal_files", context.getFilesDir());
            strategy.addRoot("internal_cache", context.getCacheDir());
            return strategy;
        }

        public Uri uriForFile(String authority, File file) {
            final File canonical;
            try {
                canonical = file.getCanonicalFile();
            } catch (IOException e) {
                throw new IllegalArgumentException("Unable to canonicalize file", e);
            }
            // Directories and missing files are refused, so every issued URI names a regular file
            // that existed at that moment.
            if (!canonical.isFile()) {
                throw new IllegalArgumentException("Only existing regular files can be shared");
            }
            Map.Entry<String, File> best = null;
            for (Map.Entry<String, File> entry : roots.entrySet()) {
                // The strict greater-than means that among roots with equal-length paths the one
                // added first wins.
                if (contains(entry.getValue(), canonical)
                        && (best == null || entry.getValue().getPath().length()
                        > best.getValue().getPath().length())) {
                    best = entry;
                }
            }
            if (best == null) throw new IllegalArgumentException("File is outside configured roots");
            String rootPath = best.getValue().getPath();
            String relative = canonical.getPath().substring(rootPath.length());
            if (relative.startsWith(File.separator)) relative = relative.substring(1);
            Uri.Builder builder = new Uri.Builder()
                    .scheme("content")
                    .authority(authority)
                    .appendPath(best.getKey());
            if (!relative.isEmpty()) {
                // Each path element is added separately, so appendPath encodes characters such as
                // spaces within it.
                for (String segment : relative.split("/")) builder.appendPath(segment);
            }
            return builder.build();
        }

        public File fileForUri(Uri uri) {
            List<String> segments = uri.getPathSegments();
            // A URI must name a root and at least one path element beneath it, so the root
            // directory itself can never be opened.
            if (segments.size() < 2) throw new SecurityException("Malformed file URI");
            File root = roots.get(segments.get(0));
            if (root == null) throw new SecurityException("Unknown file root");
            File candidate = root;
            for (int i = 1; i < segments.size(); i++) {
                // Segments are already decoded, so a ".." segment or a symbolic link can point
                // elsewhere; canonicalization below resolves these before the containment check.
                candidate = new File(candidate, segments.get(i));
            }
            final File canonical;
            try {
                canonical = candidate.getCanonicalFile();
            } catch (IOException e) {
                throw new SecurityException("Unable to canonicalize URI path", e);
            }
            // A path like rootName/../other/x canonicalizes outside the root and is rejected here.
            if (!contains(root, canonical)) {
                throw new SecurityException("Path escapes configured root");
            }
            return canonical;
        }
    }
}
