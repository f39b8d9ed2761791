/*
 * Carries one media or header row between screens: it is Parcelable for bundles and intents, and
 * Serializable as well. The Parcel constructor and writeToParcel handle the thirteen fields in one
 * fixed order, so adding or moving a field means changing both together. No equals or hashCode is
 * defined, so list removal and lookup match objects by identity.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * One video (or header/divider row) of the lists, the playlist and the history. path, url and
 * fullPath are one value; type, viewType and status are one value (1 tile, 2 header, 3 divider,
 * 4 grid tile).
 */
public class VideoItem implements Parcelable, Serializable {

    /**
     * VideoLoader fills this with MediaStore's _ID, cast to int.
     */
    private int id;
    private String path;
    private String name;
    private String title;
    private String folderName;
    private String videoId;
    private long size;
    private long duration;
    /**
     * VideoLoader fills this from MediaStore's bookmark column.
     */
    private long position;
    private long date;
    private int percent;
    /**
     * VideoLoader sets this to the same MediaStore id as id.
     */
    private int folderIndex;
    /**
     * Holds the row kind that the adapters switch their layouts on.
     */
    private int type;

    public VideoItem() {
    }

    /**
     * The read order must match writeToParcel exactly; one mismatch shifts every later field. Null
     * strings pass through writeString and readString unchanged.
     */
    protected VideoItem(Parcel in) {
        id = in.readInt();
        path = in.readString();
        name = in.readString();
        title = in.readString();
        folderName = in.readString();
        videoId = in.readString();
        size = in.readLong();
        duration = in.readLong();
        position = in.readLong();
        date = in.readLong();
        percent = in.readInt();
        folderIndex = in.readInt();
        type = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(path);
        dest.writeString(name);
        dest.writeString(title);
        dest.writeString(folderName);
        dest.writeString(videoId);
        dest.writeLong(size);
        dest.writeLong(duration);
        dest.writeLong(position);
        dest.writeLong(date);
        dest.writeInt(percent);
        dest.writeInt(folderIndex);
        dest.writeInt(type);
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field is a file descriptor.
        return 0;
    }

    /**
     * Parcelable requires a public static field named CREATOR in order to rebuild items and arrays
     * from a Parcel.
     */
    public static final Creator<VideoItem> CREATOR = new Creator<VideoItem>() {
        @Override
        public VideoItem createFromParcel(Parcel in) {
            return new VideoItem(in);
        }

        @Override
        public VideoItem[] newArray(int size) {
            return new VideoItem[size];
        }
    };

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Both the url accessors and getFullPath read and write path.
     */
    public String getUrl() {
        return path;
    }

    public void setUrl(String url) {
        this.path = url;
    }

    /**
     * This alias has no matching setter.
     */
    public String getFullPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public String getVideoId() {
        return videoId;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public int getFolderIndex() {
        return folderIndex;
    }

    public void setFolderIndex(int folderIndex) {
        this.folderIndex = folderIndex;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * The view-type accessors and getStatus all use the type field, so setViewType overwrites
     * whatever setType stored.
     */
    public int getViewType() {
        return type;
    }

    public void setViewType(int viewType) {
        this.type = viewType;
    }

    public int getStatus() {
        return type;
    }
}
