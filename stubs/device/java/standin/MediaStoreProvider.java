package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Stand-in for the phone's media provider (authority "media"), which Robolectric lacks: an insert
 * into a collection (content://media/external/downloads, .../images/media ...) makes a row and a
 * real file under the external storage, at RELATIVE_PATH/DISPLAY_NAME (default Download/); a name
 * already taken in that folder becomes "name (1).ext", "name (2).ext" ..., as the real provider
 * does. Rows are read (query), changed (update), removed (delete) and their files opened by their
 * item uri (collection/ID).
 */
public class MediaStoreProvider extends ContentProvider {
    private final Map<Long, ContentValues> rows = new LinkedHashMap<>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        String folder = row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
        if (folder == null) folder = Environment.DIRECTORY_DOWNLOADS;
        String name = row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        if (name == null) name = String.valueOf(nextId);
        String[] top = folder.split("/", 2);
        File dir = new File(Environment.getExternalStoragePublicDirectory(top[0]), top.length > 1 ? top[1] : "");
        dir.mkdirs();
        File file = new File(dir, name);
        int dot = name.lastIndexOf('.');
        for (int n = 1; file.exists(); n++) {
            file = new File(dir, dot < 0 ? name + " (" + n + ")" : name.substring(0, dot) + " (" + n + ")" + name.substring(dot));
        }
        try {
            if (!file.createNewFile()) return null;
        } catch (IOException e) {
            return null;
        }
        long id = nextId++;
        row.put(MediaStore.MediaColumns._ID, id);
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        row.put(MediaStore.MediaColumns.RELATIVE_PATH, folder.endsWith("/") ? folder : folder + "/");
        row.put(MediaStore.MediaColumns.DATA, file.getPath());
        rows.put(id, row);
        Uri item = ContentUris.withAppendedId(uri, id);
        // Robolectric's resolver opens a provider's files through ParcelFileDescriptor, which needs
        // java.io opened to it on JDK 17; streams registered for the item uri need nothing.
        File data = file;
        ShadowContentResolver resolver = Shadows.shadowOf(getContext().getContentResolver());
        resolver.registerOutputStreamSupplier(item, () -> open(() -> new FileOutputStream(data)));
        resolver.registerInputStreamSupplier(item, () -> open(() -> new FileInputStream(data)));
        return item;
    }

    /**
     * Unlike the phone's media provider, this query ignores selection, selectionArgs and
     * sortOrder. For a collection uri it returns the rows of every collection in insertion order,
     * so an insert into images/media also shows up under downloads.
     */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<ContentValues> found = new ArrayList<>();
        ContentValues one = row(uri);
        if (one != null) found.add(one);
        else if (!isItem(uri)) found.addAll(rows.values());
        String[] columns = projection != null ? projection
                : new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA,
                        MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.MIME_TYPE};
        MatrixCursor cursor = new MatrixCursor(columns);
        for (ContentValues row : found) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) values[i] = row.get(columns[i]);
            cursor.addRow(values);
        }
        return cursor;
    }

    /**
     * Only an item uri changes a row, and selection is ignored. A collection uri updates nothing
     * and returns 0, whereas the phone's provider applies the selection across the collection.
     */
    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues row = row(uri);
        if (row == null) return 0;
        row.putAll(values);
        return 1;
    }

    /**
     * As with update, only an item uri deletes a row together with its file, and selection is
     * ignored. A collection uri deletes nothing, unlike on a phone.
     */
    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        ContentValues row = row(uri);
        if (row == null) return 0;
        rows.remove(row.getAsLong(MediaStore.MediaColumns._ID));
        new File(row.getAsString(MediaStore.MediaColumns.DATA)).delete();
        return 1;
    }

    @Override
    public synchronized String getType(Uri uri) {
        ContentValues row = row(uri);
        return row == null ? null : row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        ContentValues row;
        synchronized (this) {
            row = row(uri);
        }
        if (row == null) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(new File(row.getAsString(MediaStore.MediaColumns.DATA)), ParcelFileDescriptor.parseMode(mode));
    }

    private interface Opener<T> {
        T open() throws IOException;
    }

    private static <T> T open(Opener<T> opener) {
        try {
            return opener.open();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private boolean isItem(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+");
    }

    private ContentValues row(Uri uri) {
        return isItem(uri) ? rows.get(Long.parseLong(uri.getLastPathSegment())) : null;
    }
}
