/*
 * Runs VideoLoader once, on the constructing thread, and keeps the result. getVideos hands back
 * that same list every time, so any change a caller makes shows in later calls.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;

/** The MediaStore videos, read once when the scanner is built; getName() holds the full path. */
public class VideoScanner {

    private final ArrayList<VideoItem> videos = new ArrayList<>();

    public VideoScanner(Context context) {
        new VideoLoader().fetchVideos(context, videos);
    }

    public ArrayList<VideoItem> getVideos() {
        return videos;
    }
}
