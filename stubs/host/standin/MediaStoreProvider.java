// Stand-in for the system's MediaStore provider (authority "media"), for runs and tests under Robolectric, which has
// none: it answers MediaStore.Video queries from the video files under external storage, read anew on each query,
// skipping dot-named (hidden) files and folders as the media scanner does.
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {
    private static final String[] COLUMNS = {MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.TITLE, MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DURATION, MediaStore.Video.Media.BOOKMARK,
            MediaStore.Video.Media.DATE_ADDED, MediaStore.Video.Media.DATE_MODIFIED, MediaStore.Video.Media.MIME_TYPE};
    private static final String[] EXTENSIONS = {".mp4", ".mkv", ".3gp", ".avi", ".webm", ".mov"};

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] columns = projection != null ? projection : COLUMNS;
        MatrixCursor cursor = new MatrixCursor(columns);
        List<File> videos = new ArrayList<>();
        collect(Environment.getExternalStorageDirectory(), videos);
        Collections.sort(videos);
        // A URI that ends in an id (content://media/external/video/media/ID) asks for that video alone.
        String id = uri.getLastPathSegment();
        for (File video : videos) {
            if (id.matches("\\d+") && !id.equals(String.valueOf(value(MediaStore.Video.Media._ID, video)))) {
                continue;
            }
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                row[i] = value(columns[i], video);
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    private static void collect(File dir, List<File> videos) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.getName().startsWith(".")) {
                continue;
            }
            if (file.isDirectory()) {
                collect(file, videos);
            } else if (isVideo(file.getName())) {
                videos.add(file);
            }
        }
    }

    private static boolean isVideo(String name) {
        for (String extension : EXTENSIONS) {
            if (name.toLowerCase().endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    private static Object value(String column, File video) {
        String name = video.getName();
        switch (column) {
            case MediaStore.Video.Media._ID:
                // A hash of the path plus one, so it is the same on each query but is not a stored
                // row id as in the system provider.
                return (long) (video.getPath().hashCode() & 0x7fffffff) + 1;
            case MediaStore.Video.Media.DATA:
                return video.getPath();
            case MediaStore.Video.Media.TITLE:
                return name.substring(0, name.lastIndexOf('.'));
            case MediaStore.Video.Media.DISPLAY_NAME:
                return name;
            case MediaStore.Video.Media.BUCKET_DISPLAY_NAME:
                return video.getParentFile().getName();
            case MediaStore.Video.Media.SIZE:
                return video.length();
            case MediaStore.Video.Media.DURATION:
                return durationMs(video);
            case MediaStore.Video.Media.BOOKMARK:
                // Always 0, where the system provider returns the stored bookmark.
                return 0L;
            case MediaStore.Video.Media.DATE_ADDED:
            case MediaStore.Video.Media.DATE_MODIFIED:
                return video.lastModified() / 1000;
            case MediaStore.Video.Media.MIME_TYPE:
                return "video/" + name.substring(name.lastIndexOf('.') + 1).toLowerCase();
            default:
                return null;
        }
    }

    /** The duration of a PCM WAV file (the test media), from its header; 0 for other files. */
    private static long durationMs(File video) {
        try (RandomAccessFile in = new RandomAccessFile(video, "r")) {
            byte[] header = new byte[44];
            if (in.read(header) < 44 || header[0] != 'R' || header[8] != 'W') {
                return 0;
            }
            long byteRate = (header[28] & 0xff) | (header[29] & 0xff) << 8 | (header[30] & 0xff) << 16
                    | (long) (header[31] & 0xff) << 24;
            return byteRate == 0 ? 0 : (video.length() - 44) * 1000 / byteRate;
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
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
        // Updates nothing; the system provider writes the given values to matching rows.
        return 0;
    }
}
