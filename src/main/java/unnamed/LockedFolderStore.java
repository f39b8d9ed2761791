/*
 * Reads the whole locked-entry table into LockedFolder objects and deletes single rows. getAll
 * maps every column in id order; delete matches only on the object's id, so the object should come
 * from getAll.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/** SQLite store of locked entries (original path, MediaStore id, hidden path, name); ids start at 1. */
public class LockedFolderStore extends SQLiteOpenHelper {

    private static final String TABLE = "locked_folders";

    public LockedFolderStore(Context context) {
        // Version 1; any version change drops and recreates the table, losing every entry.
        super(context, "locked_folders.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, file_path TEXT, "
                + "video_id INTEGER, hidden_path TEXT, name TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    public ArrayList<LockedFolder> getAll() {
        ArrayList<LockedFolder> folders = new ArrayList<>();
        // AUTOINCREMENT ids only grow, so id order is insert order.
        Cursor cursor = getReadableDatabase().query(TABLE, null, null, null, null, null, "id");
        try {
            while (cursor.moveToNext()) {
                LockedFolder folder = new LockedFolder();
                folder.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
                folder.setFilePath(cursor.getString(cursor.getColumnIndexOrThrow("file_path")));
                folder.setVideoId(cursor.getLong(cursor.getColumnIndexOrThrow("video_id")));
                folder.setHiddenPath(cursor.getString(cursor.getColumnIndexOrThrow("hidden_path")));
                folder.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                folders.add(folder);
            }
        } finally {
            cursor.close();
        }
        return folders;
    }

    public void delete(LockedFolder folder) {
        // A LockedFolder built without an id has id 0 and matches no row, since ids start at 1.
        getWritableDatabase().delete(TABLE, "id = ?", new String[]{String.valueOf(folder.getId())});
    }
}
