/*
 * Stores one progress row per file path in a local SQLite table and maps rows back to VideoItem
 * objects through readRow, so only id, path, position and percent are filled. saveProgress is an
 * upsert: it updates the row for the path and inserts only when none matched.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/** Playback history: one row per path with the last position (ms) and percent; ids start at 1. */
public class HistoryDatabase extends SQLiteOpenHelper {

    private static final String TABLE = "history";

    public HistoryDatabase(Context context) {
        // Version 1; raising it runs onUpgrade, which drops all saved progress.
        super(context, "history.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // UNIQUE on path makes a second insert for the same path fail, which is why saveProgress
        // tries an update first.
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, path TEXT UNIQUE, "
                + "position INTEGER, percent INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    public ArrayList<VideoItem> getAll() {
        ArrayList<VideoItem> items = new ArrayList<>();
        // Ordered by id, which is first-save order, because later saves update the row in place
        // and keep its id.
        Cursor cursor = getReadableDatabase().query(TABLE, null, null, null, null, null, "id");
        try {
            while (cursor.moveToNext()) {
                items.add(readRow(cursor));
            }
        } finally {
            cursor.close();
        }
        return items;
    }

    /** The row with this id, or an empty item (position and percent 0) when there is none. */
    public VideoItem getById(int id) {
        Cursor cursor = getReadableDatabase().query(TABLE, null, "id = ?", new String[]{String.valueOf(id)},
                null, null, null);
        try {
            return cursor.moveToFirst() ? readRow(cursor) : new VideoItem();
        } finally {
            cursor.close();
        }
    }

    public void saveProgress(String path, long positionMs, int percent) {
        ContentValues values = new ContentValues();
        values.put("path", path);
        values.put("position", positionMs);
        values.put("percent", percent);
        SQLiteDatabase db = getWritableDatabase();
        // update returns the number of rows changed; 0 means the path has no row yet, so one is
        // inserted.
        if (db.update(TABLE, values, "path = ?", new String[]{path}) == 0) {
            db.insert(TABLE, null, values);
        }
    }

    private VideoItem readRow(Cursor cursor) {
        VideoItem item = new VideoItem();
        item.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
        item.setPath(cursor.getString(cursor.getColumnIndexOrThrow("path")));
        item.setPosition(cursor.getLong(cursor.getColumnIndexOrThrow("position")));
        item.setPercent(cursor.getInt(cursor.getColumnIndexOrThrow("percent")));
        return item;
    }
}
