/*
 * Reads a JSON array of announcements from the intent and shows one row each. On confirm, it
 * either records their ids as read and returns RESULT_OK, or, in blocked mode, closes the task and
 * exits the app. parseExtras must run before the adapter is set, because the adapter reads the
 * announces field directly at bind time. The back key is routed through onConfirm, so it has
 * exactly the same effect as the button.
 */
package tw.com.gartavan.app.scss12.schapp.account;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core.AppGlobals;
import app.date.DateTools;

import base.BaseActivity;

import store.ReadAnnouncements;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * Shows the announcements passed in "showData" (a JSON array). Confirming marks them read and
 * returns RESULT_OK, which lets startup go on. With "blocked" set the announcements are mandatory
 * notices: they are not marked read, and confirming or going back closes the app instead.
 */
public class FullAnnounceActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private AlleTextView confirmBtn;
    /**
     * This field starts as an empty array, so if the extra cannot be parsed the list simply has
     * zero rows.
     */
    private JSONArray announces = new JSONArray();
    private boolean blocked;

    private void bindViews() {
        recyclerView = findViewById(R.id.recyclerView);
        confirmBtn = findViewById(R.id.confirmBtn);
    }

    private void parseExtras() {
        blocked = getIntent().getBooleanExtra("blocked", false);
        try {
            // If parsing throws, the exception is only printed and announces keeps its previous
            // value, the empty array.
            announces = new JSONArray(getIntent().getStringExtra("showData"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onConfirm(View v) {
        // In blocked mode nothing is recorded as read. finishAffinity closes this activity and
        // those below it in the task before the app is told to exit.
        if (blocked) {
            setResult(RESULT_CANCELED);
            finishAffinity();
            AppGlobals.getInstance().exitApp();
            return;
        }
        // Each entry that is a JSON object has its id recorded. Entries that are not objects are
        // skipped, and an object with no id is recorded as 0 by optInt.
        for (int i = 0; i < announces.length(); i++) {
            JSONObject item = announces.optJSONObject(i);
            if (item != null) {
                ReadAnnouncements.getInstance(this).add(item.optInt("id"));
            }
        }
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The check on getRepeatCount is 0 makes a held-down back key act only once. The press is
        // consumed, so the default back handling never runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onConfirm(confirmBtn);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_announce);
        parseExtras();
        bindViews();
        confirmBtn.setText(blocked ? "關閉" : "我知道了");
        confirmBtn.setOnClickListener(this::onConfirm);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new AnnounceAdapter(this));
    }

    /**
     * One row per announcement: title, start date and content.
     */
    private class AnnounceAdapter extends RecyclerView.Adapter<AnnounceAdapter.ViewHolder> {
        private final LayoutInflater inflater;

        AnnounceAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(inflater.inflate(R.layout.item_full_announce, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // A position that holds no object is bound as an empty object, so its row shows blank
            // text instead of failing.
            JSONObject item = announces.optJSONObject(position);
            if (item == null) item = new JSONObject();
            holder.titleText.setText(item.optString("title"));
            // The start date string is passed through DateTools with the style argument "7" before
            // it is displayed.
            holder.dateText.setText(DateTools.formatByStyle(item.optString("sdate"), false, "7"));
            holder.contentText.setText(item.optString("content"));
        }

        @Override
        public int getItemCount() {
            return announces.length();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            AlleTextView titleText;
            AlleTextView dateText;
            AlleTextView contentText;

            ViewHolder(View v) {
                super(v);
                titleText = v.findViewById(R.id.titleText);
                dateText = v.findViewById(R.id.dateText);
                contentText = v.findViewById(R.id.contentText);
            }
        }
    }
}
