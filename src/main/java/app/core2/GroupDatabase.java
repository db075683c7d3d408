/*
 * Opens the inventory SQLite database as one app-wide helper and defines both of its tables.
 * book_group rows are read here, and book_item rows are read by ItemDatabase through this same
 * helper. The two tables are linked only by the group_id text column.
 */
package app.core2;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import user.BookGroup;

/**
 * 圖書盤點的本機資料庫 "inventory.db"：盤點批次（book_group）與各批次的書（book_item，見 ItemDatabase）。
 */
public class GroupDatabase extends SQLiteOpenHelper {
    private static final String DB_NAME = "inventory.db";
    /**
     * Raising this number runs onUpgrade, which drops both tables and all their rows before
     * creating them again.
     */
    private static final int DB_VERSION = 1;

    private static GroupDatabase instance;

    private GroupDatabase(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public static synchronized GroupDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new GroupDatabase(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The AUTOINCREMENT _id records insertion order, and the reads sort by it.
        db.execSQL("CREATE TABLE book_group (_id INTEGER PRIMARY KEY AUTOINCREMENT, group_id TEXT, group_code TEXT)");
        db.execSQL("CREATE TABLE book_item (_id INTEGER PRIMARY KEY AUTOINCREMENT, group_id TEXT, inv_id TEXT, no TEXT,"
                + " name TEXT, grp TEXT, place TEXT, shelf TEXT, status TEXT, inv_time TEXT, box_id TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No migration is done: an upgrade discards all inventory data.
        db.execSQL("DROP TABLE IF EXISTS book_group");
        db.execSQL("DROP TABLE IF EXISTS book_item");
        onCreate(db);
    }

    /** 所有盤點批次，依建立順序。 */
    public List getGroups() {
        List list = new ArrayList();
        // The cursor closes on exit; the indices 0 to 2 follow the projection order _id, group_id,
        // group_code.
        try (Cursor c = getReadableDatabase().query("book_group", new String[]{"_id", "group_id", "group_code"},
                null, null, null, null, "_id")) {
            while (c.moveToNext()) {
                list.add(new BookGroup(c.getLong(0), c.getString(1), c.getString(2)));
            }
        }
        return list;
    }
}
