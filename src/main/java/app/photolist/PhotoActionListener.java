/*
 * Receives named item actions and selection changes from the photo list.
 */
package app.photolist;

import org.json.JSONObject;

public interface PhotoActionListener {
    void onItemAction(String action, JSONObject item);
    void onSelectionChanged(int selection);
}
