package unnamed;

/** A folder of videos; the private list only declares lists of it. */
public class FolderItem {
}
