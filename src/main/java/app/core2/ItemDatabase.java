/*
 * Reads book rows from the inventory database through the shared GroupDatabase helper, so both
 * classes use one connection and one schema. Books are looked up by barcode or listed by group id,
 * and rows come back in insertion order.
 */
package app.core2;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import user.BookItem;

/**
 * 圖書盤點中各批次的書（"inventory.db" 的 book_item 表，由 GroupDatabase 建立）。
 */
public class ItemDatabase {
    /**
     * The order here fixes the cursor indices in queryItems; reordering the columns needs the same
     * change to the BookItem constructor call.
     */
    private static final String[] COLUMNS = {"_id", "group_id", "inv_id", "no", "name", "grp", "place", "shelf",
            "status", "inv_time", "box_id"};

    private static ItemDatabase instance;

    private final GroupDatabase helper;

    private ItemDatabase(Context context) {
        this.helper = GroupDatabase.getInstance(context);
    }

    public static synchronized ItemDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new ItemDatabase(context.getApplicationContext());
        }
        return instance;
    }

    /** 條碼的本機編號；沒有這本書時回傳 -1。 */
    public long findId(String barcode) {
        // Ordering by _id with limit "1" returns the earliest row when a barcode appears more than
        // once, for example in several groups.
        try (Cursor c = helper.getReadableDatabase().query("book_item", new String[]{"_id"}, "no = ?",
                new String[]{barcode}, null, null, "_id", "1")) {
            // -1 cannot clash with a real id, because AUTOINCREMENT ids start at 1.
            return c.moveToFirst() ? c.getLong(0) : -1;
        }
    }

    /** 某批次的書，依加入順序。 */
    public List queryItems(String groupId) {
        List list = new ArrayList();
        try (Cursor c = helper.getReadableDatabase().query("book_item", COLUMNS, "group_id = ?",
                new String[]{groupId}, null, null, "_id")) {
            while (c.moveToNext()) {
                // Indices 0 to 10 follow COLUMNS one for one.
                list.add(new BookItem(c.getLong(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4),
                        c.getString(5), c.getString(6), c.getString(7), c.getString(8), c.getString(9),
                        c.getString(10)));
            }
        }
        return list;
    }
}
