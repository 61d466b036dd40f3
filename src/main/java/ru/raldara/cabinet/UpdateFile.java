/*
 * Serves downloaded app update packages to other apps as read-only files. getType, openFile and
 * query all go through read. read accepts only a single-segment URI naming "upgrade-<64 hex>.apk",
 * looked up in the cache directory, or "owner-upgrade-<64 hex>.apk", served through
 * AppUpdates.readInstallerPreview. Any other name fails with FileNotFoundException, which getType
 * and query turn into null. Insert, delete and update always throw.
 */
package ru.raldara.cabinet;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdateFile extends ContentProvider {
    /**
     * The standard Android package archive MIME type.
     */
    static final String MIME =
            "application/vnd.android.package-archive";

    @Override
    public String getType(Uri uri) {
        try {
            return read(uri, file -> MIME);
        } catch (FileNotFoundException unavailable) {
            return null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        // Only plain "r" is accepted; modes such as "rw" or "w" are refused, even for valid names.
        if (!"r".equals(mode)) {
            throw new FileNotFoundException("Read only");
        }

        return read(uri, file -> ParcelFileDescriptor.open(
                file,
                ParcelFileDescriptor.MODE_READ_ONLY
        ));
    }

    @Override
    public Cursor query(
            Uri uri,
            String[] requested,
            String selection,
            String[] arguments,
            String sort
    ) {
        try {
            // With no requested columns it returns display name and size. Any other requested
            // column is left null in the single row.
            return read(uri, file -> {
                String[] columns = requested == null
                        ? new String[]{
                        OpenableColumns.DISPLAY_NAME,
                        OpenableColumns.SIZE
                }
                        : requested;

                MatrixCursor cursor = new MatrixCursor(columns);
                Object[] values = new Object[columns.length];

                for (int index = 0; index < columns.length; index++) {
                    String column = columns[index];
                    if (OpenableColumns.SIZE.equals(column)) {
                        values[index] = file.length();
                    } else if (
                            OpenableColumns.DISPLAY_NAME.equals(column)
                    ) {
                        // Every update is shown under the same fixed file name, whatever its name
                        // on disk.
                        values[index] = "Кабинет клиента.apk";
                    }
                }

                cursor.addRow(values);
                return cursor;
            });
        } catch (FileNotFoundException unavailable) {
            return null;
        }
    }

    @Override
    public boolean onCreate() {
        // No setup is needed; true reports a successful load.
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(
            Uri uri,
            String where,
            String[] arguments
    ) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(
            Uri uri,
            ContentValues values,
            String where,
            String[] arguments
    ) {
        throw new UnsupportedOperationException();
    }

    private <T> T read(
            Uri uri,
            AppUpdates.FileRead<T> operation
    ) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        // Names with several segments, such as "a/upgrade-….apk", are rejected before any file is
        // touched.
        if (uri.getPathSegments().size() != 1 || name == null) {
            throw new FileNotFoundException("Unknown update");
        }

        // The cache file's existence is not checked here. ParcelFileDescriptor.open throws
        // FileNotFoundException for a missing file, and File.length returns 0.
        if (name.matches("upgrade-[a-f0-9]{64}\\.apk")) {
            return operation.read(
                    new File(getContext().getCacheDir(), name)
            );
        }

        if (!name.matches("owner-upgrade-[a-f0-9]{64}\\.apk")) {
            throw new FileNotFoundException("Unknown update");
        }

        // Any failure from the owner-update path is reported as FileNotFoundException, so callers
        // handle one error type.
        try {
            return AppUpdates.readInstallerPreview(
                    getContext(),
                    name,
                    operation
            );
        } catch (Exception unavailable) {
            throw new FileNotFoundException("Update unavailable");
        }
    }
}
