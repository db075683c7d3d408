/*
 * Searches album names by keyword across school and class albums. search() bumps a sequence
 * number, empties the shared results list and starts two unfiltered list requests; each callback
 * keeps matching, visible albums, tags them with their album type, appends them to results and
 * re-renders. Because both requests feed the same list, rows appear in the order the replies
 * arrive, and a reply belonging to an older search is dropped by comparing sequence numbers.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_album;

import data.AlbumDataStore;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapter.ItemHolder;
import adapter.RecyclerAdapter;
import api.client.ApiRequest;
import app.core.AppGlobals;
import app.core.AppLog;
import app.core2.AccountManager;
import base.BaseActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import java.util.ArrayList;
import java.util.List;

import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * 搜尋相簿：依相簿名稱關鍵字查詢校園相簿（album001_01）與班級相簿（album002_01），
 * 點選結果開啟照片列表。
 */
public class AlbumSearchActivity extends BaseActivity {
    private AppGlobals session;
    private EditText keywordEdit;
    private TextView nodataText;
    private RecyclerAdapter adapter;
    /**
     * Shared by both requests of the current search and cleared only by search().
     */
    private final List<JSONObject> results = new ArrayList<>();
    /**
     * Counts searches; a callback compares its captured value with this to tell whether its search
     * is still current.
     */
    private int searchSeq;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_search);
        session = AppGlobals.getInstance();
        keywordEdit = findViewById(R.id.et_keyword);
        nodataText = findViewById(R.id.nodataText);
        RecyclerView recyclerView = findViewById(R.id.resultListView);
        adapter = new RecyclerAdapter(this, R.layout.item_album_search, this::bindItem);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        findViewById(R.id.tv_search).setOnClickListener(v -> search());
        findViewById(R.id.img_back).setOnClickListener(v -> finish());
    }

    private void search() {
        String keyword = keywordEdit.getText().toString().trim();
        // A blank keyword leaves the previous results on screen.
        if (StringUtil.isBlank(keyword)) return;
        searchSeq++;
        results.clear();
        // Renders the empty list at once so old rows vanish while the new requests run.
        adapter.setData(results);
        searchAlbums("school", "b/album/{router}/{auth}/album001_01/r/table1", keyword);
        searchAlbums("class", "b/album/{router}/{auth}/album002_01/r/table1", keyword);
    }

    private void searchAlbums(String albumType, String path, String keyword) {
        try {
            // 相簿清單不依名稱篩選，關鍵字比對在回傳後進行
            final int seq = searchSeq;
            JSONObject payload = new JSONObject();
            new ApiRequest(session.getTargetUrlBase(), AlbumDataStore.resolvePath(path))
                    .setPayload(payload)
                    .setAccessToken(session.getAccessToken())
                    .executeSyit("GET", new ApiRequest.ResultCallback() {
                        @Override
                        public void onSuccess(JSONArray data, JSONObject raw) {
                            if (seq != searchSeq) return;
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject album = data.optJSONObject(i);
                                // Matching is a plain case-sensitive substring test on albumName.
                                if (!album.optString("albumName").contains(keyword)) continue;
                                // An album with viewStatus "1" is kept only for an admin or for
                                // its creator, the same rule the school album grid applies.
                                if ("1".equals(album.optString("viewStatus")) && !AlbumDataStore.isAdmin()
                                        && !AccountManager.getInstance().getCurrentUser().getUserId().equals(album.optString("creUser"))) continue;
                                try {
                                    // The type tag travels with the album JSON so the click
                                    // handler can pass it to AlbumPhotoListActivity.
                                    album.put("albumType", albumType);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                results.add(album);
                            }
                            adapter.setData(results);
                            // The empty text reflects results after each reply, so after the first
                            // reply it may show until the second adds rows.
                            nodataText.setVisibility(results.isEmpty() ? View.VISIBLE : View.GONE);
                        }

                        @Override
                        public void onError(String errorMessage) {
                            // A failed request is only logged; the other request can still fill
                            // the list.
                            AppLog.debug("AlbumSearchActivity", albumType + " = " + errorMessage);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void bindItem(ItemHolder holder, JSONObject album, int position) {
        ((TextView) holder.getView(R.id.albumTitleText)).setText(album.optString("albumName"));
        ((TextView) holder.getView(R.id.albumInfoText)).setText(String.format("%s學年 %s張",
                album.optString("seyear"), album.optInt("photoCount")));
        holder.itemView.setOnClickListener(v -> {
            Intent intent = new Intent(this, AlbumPhotoListActivity.class);
            intent.putExtra("albumType", album.optString("albumType"));
            intent.putExtra("albumData", album.toString());
            startActivity(intent);
        });
    }
}
