/*
 * The host's part of MediaStore's Downloads collection, which Robolectric does not provide: a
 * content provider for the "media" authority whose rows are files in one folder (the device's
 * Download folder). insert makes a pending row, openFile gives its descriptor, update clears
 * IS_PENDING, delete removes the file, query lists name, size and pending state.
 */
package stubs.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class DownloadsProvider extends ContentProvider {
    /** The folder that stands for the shared Download folder. */
    public static volatile File root;

    private static final Map<Long, String> names = new ConcurrentHashMap<>();
    private static final Map<Long, Boolean> pending = new ConcurrentHashMap<>();
    private static final AtomicLong ids = new AtomicLong();

    /** A new provider serves a new folder: rows of an earlier one are forgotten. */
    @Override public boolean onCreate() { names.clear(); pending.clear(); return true; }

    @Override public String getType(Uri uri) { return null; }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String name = values.getAsString(MediaStore.Downloads.DISPLAY_NAME);
        if (root == null || name == null) return null;
        root.mkdirs();
        long id = ids.incrementAndGet();
        File f = new File(root, name);
        for (int i = 1; f.exists() || names.containsValue(f.getName()); i++) {
            int dot = name.lastIndexOf('.');
            f = new File(root, dot > 0 ? name.substring(0, dot) + " (" + i + ")" + name.substring(dot) : name + " (" + i + ")");
        }
        names.put(id, f.getName());
        Integer p = values.getAsInteger(MediaStore.Downloads.IS_PENDING);
        pending.put(id, p != null && p == 1);
        return uri.buildUpon().appendPath(Long.toString(id)).build();
    }

    /** The file behind a row, or null. */
    public static File file(Uri uri) {
        String name = names.get(id(uri));
        return name == null || root == null ? null : new File(root, name);
    }

    public static boolean isPending(Uri uri) {
        return Boolean.TRUE.equals(pending.get(id(uri)));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = file(uri);
        if (f == null) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode) | ParcelFileDescriptor.MODE_CREATE);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        long id = id(uri);
        if (!names.containsKey(id)) return 0;
        Integer p = values.getAsInteger(MediaStore.Downloads.IS_PENDING);
        if (p != null) pending.put(id, p == 1);
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        File f = file(uri);
        if (f == null) return 0;
        names.remove(id(uri));
        pending.remove(id(uri));
        return f.delete() || !f.exists() ? 1 : 0;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        MatrixCursor c = new MatrixCursor(new String[] {"_id", MediaStore.Downloads.DISPLAY_NAME, MediaStore.Downloads.SIZE, MediaStore.Downloads.IS_PENDING});
        for (Map.Entry<Long, String> e : names.entrySet()) {
            File f = new File(root, e.getValue());
            c.addRow(new Object[] {e.getKey(), e.getValue(), f.length(), Boolean.TRUE.equals(pending.get(e.getKey())) ? 1 : 0});
        }
        return c;
    }

    private static long id(Uri uri) {
        try {
            return Long.parseLong(uri.getLastPathSegment());
        } catch (RuntimeException e) {
            return -1;
        }
    }
}
