/*
 * Wraps one private SharedPreferences file in typed getters and setters; every write goes through
 * apply, so later reads see it at once while the disk write happens in the background. Video lists
 * are JSON arrays of objects under one key each, written by writeVideos and read by readVideos
 * with the same thirteen fields. getLockedFolders and setLockedFolders work on the same
 * private-videos array as getPrivateVideos and savePrivateVideos, and several methods are plain
 * aliases of one key.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The app's one preferences file: SD card tree URI, hidden (private) videos, last session,
 * playlist, player settings, list view mode and private folder PIN. "null" marks an unset PIN.
 */
public class PlayerPreferences {

    /**
     * Public, like the three keys below, so the same file and values can be reached by name
     * directly through SharedPreferences.
     */
    public static final String PREFS_NAME = "player_prefs";
    /** "Ask", "resume" or "start". */
    public static final String KEY_RESUME_MODE = "resume_mode";
    /** "automatic" or "landscape". */
    public static final String KEY_ORIENTATION_MODE = "orientation_mode";
    /** boolean, whether the player goes on to the next video of the list. */
    public static final String KEY_PLAY_NEXT = "play_next";

    private static final String KEY_TREE_URI = "tree_uri";
    private static final String KEY_PRIVATE_VIDEOS = "private_videos";
    private static final String KEY_LAST_PATH = "last_path";
    private static final String KEY_LAST_POSITION = "last_position";
    private static final String KEY_DURATION_TEXT = "duration_text";
    private static final String KEY_POSITION_TEXT = "position_text";
    private static final String KEY_PLAYLIST = "playlist";
    private static final String KEY_LAST_INDEX = "last_index";
    private static final String KEY_BRIGHTNESS = "brightness";
    private static final String KEY_VIEW_MODE = "view_mode";
    private static final String KEY_PIN = "pin";
    private static final String KEY_PENDING_PIN = "pending_pin";

    private final SharedPreferences prefs;

    public PlayerPreferences(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public void setTreeUri(String uri) {
        putString(KEY_TREE_URI, uri);
    }

    /**
     * setTreeUri, saveTreeUri and setSdCardUri all write one key, so the last call of any of them
     * wins.
     */
    public void saveTreeUri(String uri) {
        setTreeUri(uri);
    }

    public void setSdCardUri(String uri) {
        setTreeUri(uri);
    }

    public String getTreeUri() {
        // Empty when no URI was stored; getSdCardUri returns the same value.
        return prefs.getString(KEY_TREE_URI, "");
    }

    public String getSdCardUri() {
        return getTreeUri();
    }

    public ArrayList<VideoItem> getPrivateVideos() {
        return readVideos(KEY_PRIVATE_VIDEOS);
    }

    public void savePrivateVideos(ArrayList<VideoItem> videos) {
        writeVideos(KEY_PRIVATE_VIDEOS, videos);
    }

    /**
     * The locked list and the private list are one stored array under two sets of names.
     */
    public ArrayList<VideoItem> getLockedList() {
        return getPrivateVideos();
    }

    public void saveLockedList(ArrayList<VideoItem> videos) {
        savePrivateVideos(videos);
    }

    /** The hidden videos as LockedFolder entries (hiddenPath is the stored path); rows 2 and 3 are skipped. */
    public ArrayList<LockedFolder> getLockedFolders() {
        ArrayList<LockedFolder> folders = new ArrayList<>();
        try {
            // A missing key reads as an empty array; unparsable text is logged and gives no
            // entries, and an element that is not an object ends the loop, keeping the entries
            // before it.
            JSONArray array = new JSONArray(prefs.getString(KEY_PRIVATE_VIDEOS, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                // optInt gives 0 for a missing type, so entries without one are kept.
                int type = object.optInt("type");
                if (type == 2 || type == 3) {
                    continue;
                }
                LockedFolder folder = new LockedFolder();
                folder.setId(object.optInt("id"));
                // The stored 'path' is the hidden location; the original location is under
                // 'filePath'.
                folder.setHiddenPath(object.optString("path", null));
                folder.setName(object.optString("name", null));
                folder.setFilePath(object.optString("filePath", null));
                // optLong also parses the string form that setLockedFolders writes for videoId.
                folder.setVideoId(object.optLong("videoId"));
                folders.add(folder);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return folders;
    }

    /**
     * Replaces the whole private-videos array with entries of type 1 holding only these five
     * fields, so a later getPrivateVideos reads title, size, duration and the rest as defaults.
     */
    public void setLockedFolders(ArrayList<LockedFolder> folders) {
        JSONArray array = new JSONArray();
        try {
            for (LockedFolder folder : folders) {
                JSONObject object = new JSONObject();
                object.put("id", folder.getId());
                object.put("path", folder.getHiddenPath());
                object.put("name", folder.getName());
                object.put("filePath", folder.getFilePath());
                // Written as text so that readVideos, which reads videoId with optString, gets the
                // digits back.
                object.put("videoId", String.valueOf(folder.getVideoId()));
                object.put("type", 1);
                array.put(object);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        putString(KEY_PRIVATE_VIDEOS, array.toString());
    }

    public void setLastPath(String path) {
        putString(KEY_LAST_PATH, path);
    }

    /**
     * Reads the key that setLastPath writes; empty when nothing was saved.
     */
    public String getLastVideoPath() {
        return prefs.getString(KEY_LAST_PATH, "");
    }

    public void setLastPosition(long position) {
        prefs.edit().putLong(KEY_LAST_POSITION, position).apply();
    }

    public long getLastPosition() {
        return prefs.getLong(KEY_LAST_POSITION, 0);
    }

    public void setDurationText(String text) {
        putString(KEY_DURATION_TEXT, text);
    }

    /**
     * Reads the text stored by setDurationText.
     */
    public String getLastDuration() {
        return prefs.getString(KEY_DURATION_TEXT, "");
    }

    public void setPositionText(String text) {
        putString(KEY_POSITION_TEXT, text);
    }

    public String getPositionText() {
        return prefs.getString(KEY_POSITION_TEXT, "");
    }

    public void setPlaylist(ArrayList<VideoItem> playlist) {
        writeVideos(KEY_PLAYLIST, playlist);
    }

    public ArrayList<VideoItem> getPlaylist() {
        return readVideos(KEY_PLAYLIST);
    }

    public void setLastIndex(int index) {
        prefs.edit().putInt(KEY_LAST_INDEX, index).apply();
    }

    /**
     * 0, the first list item, when no index was saved.
     */
    public int getLastIndex() {
        return prefs.getInt(KEY_LAST_INDEX, 0);
    }

    public void setBrightness(String brightness) {
        putString(KEY_BRIGHTNESS, brightness);
    }

    /**
     * Lets callers tell an unset brightness apart from a stored value before reading it.
     */
    public boolean hasBrightness() {
        return prefs.contains(KEY_BRIGHTNESS);
    }

    public String getBrightness() {
        return prefs.getString(KEY_BRIGHTNESS, "");
    }

    public String getOrientationMode() {
        return prefs.getString(KEY_ORIENTATION_MODE, "automatic");
    }

    public void setOrientationMode(String mode) {
        putString(KEY_ORIENTATION_MODE, mode);
    }

    public String getResumeMode() {
        return prefs.getString(KEY_RESUME_MODE, "Ask");
    }

    public void setResumeMode(String mode) {
        putString(KEY_RESUME_MODE, mode);
    }

    public boolean isPlayNextEnabled() {
        // On by default: an unset key counts as enabled.
        return prefs.getBoolean(KEY_PLAY_NEXT, true);
    }

    public void setPlayNextEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_PLAY_NEXT, enabled).apply();
    }

    public void setViewMode(int mode) {
        prefs.edit().putInt(KEY_VIEW_MODE, mode).apply();
    }

    public int getViewMode() {
        // 0 when no view mode was ever chosen.
        return prefs.getInt(KEY_VIEW_MODE, 0);
    }

    public void setPin(String pin) {
        putString(KEY_PIN, pin);
    }

    public String getPin() {
        return prefs.getString(KEY_PIN, "null");
    }

    public void setPendingPin(String pin) {
        putString(KEY_PENDING_PIN, pin);
    }

    public String getPendingPin() {
        // Uses the same unset marker as getPin: the text "null", not a Java null, so callers
        // compare with equals.
        return prefs.getString(KEY_PENDING_PIN, "null");
    }

    /**
     * Replaces the whole key; an empty list stores an empty array. Keep the field names in step
     * with readVideos, since a name written here but not read there is lost on the next load.
     */
    private void writeVideos(String key, ArrayList<VideoItem> videos) {
        JSONArray array = new JSONArray();
        try {
            for (VideoItem video : videos) {
                JSONObject object = new JSONObject();
                object.put("id", video.getId());
                object.put("path", video.getPath());
                object.put("name", video.getName());
                object.put("title", video.getTitle());
                object.put("folderName", video.getFolderName());
                // readVideos reads this back with optString, which returns the text form of a
                // number.
                object.put("videoId", video.getVideoId());
                object.put("size", video.getSize());
                object.put("duration", video.getDuration());
                object.put("position", video.getPosition());
                object.put("date", video.getDate());
                object.put("percent", video.getPercent());
                object.put("folderIndex", video.getFolderIndex());
                object.put("type", video.getType());
                array.put(object);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        putString(key, array.toString());
    }

    private ArrayList<VideoItem> readVideos(String key) {
        ArrayList<VideoItem> videos = new ArrayList<>();
        try {
            // Same fallbacks as getLockedFolders: no key or bad JSON gives an empty list, and a
            // non-object element ends it early.
            JSONArray array = new JSONArray(prefs.getString(key, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                VideoItem video = new VideoItem();
                video.setId(object.optInt("id"));
                // Android's JSONObject.put drops a key whose value is null, and the null fallback
                // here brings it back as null rather than as text.
                video.setPath(object.optString("path", null));
                video.setName(object.optString("name", null));
                video.setTitle(object.optString("title", null));
                video.setFolderName(object.optString("folderName", null));
                video.setVideoId(object.optString("videoId", null));
                // Missing numbers read as 0.
                video.setSize(object.optLong("size"));
                video.setDuration(object.optLong("duration"));
                video.setPosition(object.optLong("position"));
                video.setDate(object.optLong("date"));
                video.setPercent(object.optInt("percent"));
                video.setFolderIndex(object.optInt("folderIndex"));
                video.setType(object.optInt("type"));
                videos.add(video);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return videos;
    }
}
