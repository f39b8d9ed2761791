/*
 * Plain holder with getters and setters for five fields; being Serializable lets it be put into an
 * Intent or Bundle.
 */
package unnamed;

import java.io.Serializable;

/** A video hidden from the main screen: its original and hidden paths and its MediaStore id. */
public class LockedFolder implements Serializable {

    /**
     * The SQLite row id when read by LockedFolderStore, and the JSON id when read by
     * PlayerPreferences.
     */
    private int id;
    private String filePath;
    /**
     * A number here, but PlayerPreferences writes it to JSON as a string.
     */
    private long videoId;
    private String hiddenPath;
    private String name;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public long getVideoId() {
        return videoId;
    }

    public void setVideoId(long videoId) {
        this.videoId = videoId;
    }

    public String getHiddenPath() {
        return hiddenPath;
    }

    public void setHiddenPath(String hiddenPath) {
        this.hiddenPath = hiddenPath;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
