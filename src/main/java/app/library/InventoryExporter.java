/*
 * Exports local inventory results as a JSON array of objects, one per group that has at least one
 * item. Each object holds the group code, an array of per-item results and an "ostype" marker. It
 * reads groups from GroupDatabase, queries each group's items from ItemDatabase, and copies five
 * fields per item. lookupId is a separate direct lookup of an item id by barcode.
 */
package app.library;

import android.content.Context;

import java.util.List;

import user.BookGroup;
import user.BookItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core2.GroupDatabase;
import app.core2.ItemDatabase;

public class InventoryExporter {

    public InventoryExporter(Context context) {
    }

    public static long lookupId(Context context, final String barcode) {
        return ItemDatabase.getInstance(context).findId(barcode);
    }

    public static JSONArray buildExportJson(Context context) {
        try {
            List groups = GroupDatabase.getInstance(context).getGroups();
            JSONArray root = new JSONArray();

            for (Object oItem : groups) {
                // Elements of the raw list are cast to BookGroup, so any other type throws
                // ClassCastException.
                BookGroup group = (BookGroup) oItem;
                JSONObject object = new JSONObject();
                JSONArray array = new JSONArray();
                List items = ItemDatabase.getInstance(context)
                        .queryItems(group.getGroupId());

                for (Object item : items) {
                    JSONObject resultVO = new JSONObject();

                    resultVO.put("inv_id", ((BookItem) item).getInvId());
                    resultVO.put("check_status", ((BookItem) item).getStatus());
                    resultVO.put("inv_time", ((BookItem) item).getInvTime());
                    resultVO.put("shelf", ((BookItem) item).getShelf());
                    resultVO.put("boxid", ((BookItem) item).getBoxId());

                    array.put(resultVO);
                }

                // Groups with no items are left out. With three groups, one of them empty, the
                // root holds two objects.
                if (array.length() > 0) {
                    object.put("id", group.getGroupCode());
                    object.put("result", array);
                    object.put("ostype", "android");
                    root.put(object);
                }
            }

            return root;
        } catch (JSONException e) {
            // JSONException is checked, but buildExportJson declares no throws clause. sneakyThrow
            // lets it propagate unwrapped.
            throw sneakyThrow(e);
        }
    }

    /**
     * Left-pads with zeros up to length. "42" with 5 gives "00042", and input already at or over
     * length comes back unchanged. A null input throws NullPointerException from StringBuilder.
     */
    public String padLeft(String inputString, int length) {
        StringBuilder sb = new StringBuilder(inputString);
        while (sb.length() < length) {
            sb.insert(0, "0");
        }
        return sb.toString();
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At the call site T is inferred as RuntimeException, and the erased cast does nothing at
        // run time, so the original exception escapes as is. The return type is never produced; it
        // only lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
