/*
 * Shows an editable list of contact rows inside a dialog. setData inflates one row per contact
 * object and stores that contact's uuid in the row view's tag. On confirm, collectRows reads the
 * rows back in on-screen order into fresh JSON objects and hands them to the listener. Only the
 * cancel button dismisses the dialog. Rows created by the add link carry an empty tag, so their
 * output has no uuid.
 */
package app.dialog2;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * 編輯學生緊急聯絡人清單對話框：每列姓名、稱謂、手機，可新增或移除列。
 * 確定時把編輯後的清單（保留原列的 uuid）交給 listener，由呼叫端比對原清單後存檔並關閉對話框。
 */
public class EmergencyEditDialog extends Dialog {

    public interface EmergencyEditListener {
        /** 確定時的編輯結果，每筆 {uuid, name, call, gsm}；新增的列沒有 uuid。 */
        void onSubmitted(JSONArray edited);
    }

    private final EmergencyEditListener listener;
    private LinearLayout rowContainer;

    public EmergencyEditDialog(Context context, EmergencyEditListener listener) {
        super(context);
        this.listener = listener;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_emergency_edit);
        rowContainer = findViewById(R.id.rowContainer);
        AlleTextView addText = findViewById(R.id.addText);
        AlleTextView cancelButton = findViewById(R.id.cancelButton);
        AlleTextView confirmButton = findViewById(R.id.confirmButton);
        // A blank object produces empty fields and an empty-string tag, which marks the row as
        // new.
        addText.setOnClickListener(v -> addRow(new JSONObject()));
        cancelButton.setOnClickListener(v -> dismiss());
        // Confirm does not dismiss the dialog, so the listener is responsible for closing it once
        // the data is saved.
        confirmButton.setOnClickListener(v -> listener.onSubmitted(collectRows()));
    }

    /** 以目前的緊急聯絡人清單填入表單。 */
    public void setData(JSONArray contacts) {
        // Clears the existing rows so a second setData call replaces the form instead of appending
        // to it.
        rowContainer.removeAllViews();
        for (int i = 0; contacts != null && i < contacts.length(); i++) {
            JSONObject contact = contacts.optJSONObject(i);
            if (contact != null) addRow(contact);
        }
        // Guarantees at least one blank row when contacts is null, empty, or holds no JSON
        // objects.
        if (rowContainer.getChildCount() == 0) addRow(new JSONObject());
    }

    private void addRow(JSONObject contact) {
        View row = LayoutInflater.from(getContext()).inflate(R.layout.item_emergency_edit, rowContainer, false);
        ((EditText) row.findViewById(R.id.nameEdit)).setText(contact.optString("name"));
        ((EditText) row.findViewById(R.id.callEdit)).setText(contact.optString("call"));
        ((EditText) row.findViewById(R.id.gsmEdit)).setText(contact.optString("gsm"));
        // optString returns "" when uuid is absent, so new rows are tagged with the empty string
        // rather than null.
        row.setTag(contact.optString("uuid"));
        // A removed row is left out of collectRows, so its uuid does not appear in the submitted
        // array.
        row.findViewById(R.id.removeText).setOnClickListener(v -> rowContainer.removeView(row));
        rowContainer.addView(row);
    }

    private JSONArray collectRows() {
        JSONArray rows = new JSONArray();
        for (int i = 0; i < rowContainer.getChildCount(); i++) {
            View row = rowContainer.getChildAt(i);
            try {
                JSONObject contact = new JSONObject();
                String uuid = (String) row.getTag();
                // Only a non-empty tag becomes a uuid key, which matches the listener contract
                // that new rows have none.
                if (uuid != null && !uuid.isEmpty()) contact.put("uuid", uuid);
                contact.put("name", ((EditText) row.findViewById(R.id.nameEdit)).getText().toString());
                contact.put("call", ((EditText) row.findViewById(R.id.callEdit)).getText().toString());
                contact.put("gsm", ((EditText) row.findViewById(R.id.gsmEdit)).getText().toString());
                rows.put(contact);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return rows;
    }
}
