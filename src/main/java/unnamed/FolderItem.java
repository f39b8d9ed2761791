package unnamed;

/** A folder of videos: its name and path. */
public class FolderItem {

    public final String name;
    public final String path;

    public FolderItem(String name, String path) {
        this.name = name;
        this.path = path;
    }
}
