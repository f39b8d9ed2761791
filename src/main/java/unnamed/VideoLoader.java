/*
 * Queries MediaStore's external video table with a seven-column projection and appends one
 * VideoItem per row to the caller's list, keeping any entries already there. The cursor indices in
 * the loop follow the projection order, so the two must change together.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;

/** Reads every video that MediaStore knows into a list; callers drop the missing files. */
public class VideoLoader {

    public void fetchVideos(Context context, ArrayList<VideoItem> videos) {
        String[] projection = {MediaStore.Video.Media.DATA, MediaStore.Video.Media.TITLE,
                MediaStore.Video.Media.BUCKET_DISPLAY_NAME, MediaStore.Video.Media._ID,
                MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DURATION, MediaStore.Video.Media.BOOKMARK};
        Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, null);
        // When the query returns no cursor, the list is left as it was.
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                VideoItem video = new VideoItem();
                // Index 3 is _ID. The int casts below truncate any id beyond the int range.
                long id = cursor.getLong(3);
                video.setPath(cursor.getString(0));
                // name also gets the DATA path, not a display name.
                video.setName(cursor.getString(0));
                video.setTitle(cursor.getString(1));
                video.setFolderName(cursor.getString(2));
                video.setId((int) id);
                video.setFolderIndex((int) id);
                video.setVideoId(String.valueOf(id));
                video.setSize(cursor.getLong(4));
                video.setDuration(cursor.getLong(5));
                // Index 6 is BOOKMARK, stored as the resume position.
                video.setPosition(cursor.getLong(6));
                // Every loaded item starts as a list row.
                video.setType(1);
                videos.add(video);
            }
        } finally {
            // The cursor is closed even if reading a column throws.
            cursor.close();
        }
    }
}
