/*
 * Holds two independent helpers: one decides whether a document-tree URI lies on a removable
 * volume, and one trims the extension from a file name.
 */
package unnamed;

import android.net.Uri;
import android.provider.DocumentsContract;

/** Document-tree and file-name helpers for the SD card routes. */
public class StorageHelper {

    /** True for a document tree of the external storage provider on a removable volume. */
    public boolean isSdCardUri(Uri treeUri) {
        try {
            // The external storage provider gives the built-in volume tree ids beginning with
            // "primary", so any other tree id under that provider counts as removable.
            return "com.android.externalstorage.documents".equals(treeUri.getAuthority())
                    && !DocumentsContract.getTreeDocumentId(treeUri).startsWith("primary");
        } catch (IllegalArgumentException e) {
            // getTreeDocumentId throws for a URI that is not a tree, and such a URI is reported as
            // false.
            e.printStackTrace();
            return false;
        }
    }

    /** The file name without its extension: "clip.mp4" gives "clip". */
    public static String cleanFileName(String name) {
        int dotIndex = name.lastIndexOf('.');
        // Requiring dotIndex > 0 keeps dot-leading names whole: ".nomedia" stays ".nomedia", and
        // "a.b.mp4" gives "a.b".
        return dotIndex > 0 ? name.substring(0, dotIndex) : name;
    }
}
