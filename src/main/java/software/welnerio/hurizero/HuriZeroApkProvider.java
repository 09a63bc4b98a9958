/*
 * Read-only content provider that exposes one file, HuriZero_update.apk in the app cache's updates
 * folder, under a fixed content URI. openFile and query both go through getTargetApkFile, which
 * checks on every call that the file exists, so the URI only works after something has written
 * that file. The URI path and the requested mode are ignored: any URI under the authority opens
 * the same file read-only. Insert, delete and update change nothing and report no rows.
 */
package software.welnerio.hurizero;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public class HuriZeroApkProvider extends ContentProvider {

    public static final String AUTHORITY = "software.welnerio.hurizero.fileprovider";
    public static final String APK_FILE_NAME = "HuriZero_update.apk";

    public static Uri getApkUri() {
        return Uri.parse("content://" + AUTHORITY + "/" + APK_FILE_NAME);
    }

    @Override
    public boolean onCreate() {
        // There is nothing to set up, because the file is looked up on each request.
        return true;
    }

    /**
     * Throws FileNotFoundException instead of returning null when there is no context or the path
     * is missing or a directory. openFile passes that exception to its caller, while query turns
     * it into a null cursor.
     */
    private File getTargetApkFile() throws FileNotFoundException {
        if (getContext() == null) throw new FileNotFoundException("Context null");
        File updateDir = new File(getContext().getCacheDir(), "updates");
        File apkFile = new File(updateDir, APK_FILE_NAME);
        if (!apkFile.exists() || !apkFile.isFile()) {
            throw new FileNotFoundException("Guncelleme dosyasi bulunamadi");
        }
        return apkFile;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = getTargetApkFile();
        // The mode argument is not checked; callers always get a read-only descriptor.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            File file = getTargetApkFile();
            // A null projection means both supported columns: display name and size.
            if (projection == null) {
                projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
            }
            
            String[] cols = new String[projection.length];
            Object[] values = new Object[projection.length];
            int i = 0;
            // Unsupported column names are skipped and i counts the matches; for example, the
            // projection {_id, _size} gives i = 1 and a single SIZE column.
            for (String col : projection) {
                if (OpenableColumns.DISPLAY_NAME.equals(col)) {
                    cols[i] = OpenableColumns.DISPLAY_NAME;
                    values[i] = file.getName();
                    i++;
                } else if (OpenableColumns.SIZE.equals(col)) {
                    cols[i] = OpenableColumns.SIZE;
                    values[i] = file.length();
                    i++;
                }
            }
            
            // Trims the arrays to the i matched columns so the cursor has no null column names; if
            // nothing matched, the cursor has zero columns but still one row.
            String[] finalCols = new String[i];
            Object[] finalValues = new Object[i];
            System.arraycopy(cols, 0, finalCols, 0, i);
            System.arraycopy(values, 0, finalValues, 0, i);
            
            MatrixCursor cursor = new MatrixCursor(finalCols, 1);
            cursor.addRow(finalValues);
            return cursor;
        } catch (Throwable ignored) {
            return null;
        }
    }

    @Override
    public String getType(Uri uri) {
        // The Android package MIME type is returned whatever the URI.
        return "application/vnd.android.package-archive";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
