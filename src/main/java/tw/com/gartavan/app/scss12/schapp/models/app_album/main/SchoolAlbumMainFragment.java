/*
 * Shows the school albums of one chosen school year in a two-column grid. onViewCreated first
 * loads the year list; its reply picks a year, and selectSemester stores it, updates the label and
 * loads the albums, which renderAlbumGrid filters for visibility before binding. The label opens a
 * dialog to pick another year, and onResume reloads the grid for the selected year whenever the
 * fragment returns. context and session are set in onAttach, so they are ready before any view
 * code uses them.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_album.main;

import data.AlbumDataStore;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import adapter.ItemHolder;
import adapter.RecyclerAdapter;
import api.client.ApiRequest;
import app.core.AppGlobals;
import app.core.AppLog;
import app.core2.AccountManager;
import app.date.DateTools;
import user.UserInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import java.util.ArrayList;
import java.util.List;

import tw.com.gartavan.app.scss12.schapp.models.app_album.AlbumPhotoListActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * 校園相簿分頁：選擇學年（預設目前學年）後列出該學年的校園相簿（Grid 2 列），
 * 不公開（viewStatus "1"）的相簿只給管理者與建立者看。點選相簿開啟照片列表（albumType "school"）。
 */
public class SchoolAlbumMainFragment extends Fragment {
    private final String logTag = "SchoolAlbumMainFragment";
    private Context context;
    private AppGlobals session;
    private UserInfo currentUser;
    private AlleTextView semesterText;
    private RecyclerView albumListView;
    private AlleTextView nodataText;
    private RecyclerAdapter adapter;
    /**
     * Blank until a year is chosen; onResume and loadSemesterList use that to tell whether a year
     * has been picked.
     */
    private String selectedSemester = "";
    /**
     * Empty until the year list arrives, so the picker dialog does nothing before then.
     */
    private JSONArray semesterList = new JSONArray();

    public static SchoolAlbumMainFragment newInstance() {
        return new SchoolAlbumMainFragment();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        session = AppGlobals.getInstance();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_school_album_main, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The current user is needed both to pick the default year and to decide who may see
        // private albums.
        currentUser = AccountManager.getInstance().getCurrentUser();
        semesterText = view.findViewById(R.id.semesterText);
        albumListView = view.findViewById(R.id.albumListView);
        nodataText = view.findViewById(R.id.nodataText);
        albumListView.setLayoutManager(new GridLayoutManager(context, 2));
        adapter = new RecyclerAdapter(context, R.layout.item_album_main, this::bindAlbumItem);
        albumListView.setAdapter(adapter);
        semesterText.setOnClickListener(this::onSemesterClick);
        loadSemesterList();
    }

    @Override
    public void onResume() {
        super.onResume();
        // While no year is chosen nothing is reloaded here and the first grid comes from
        // loadSemesterList; once a year is set, each resume, such as returning from the photo
        // list, reloads it.
        if (!StringUtil.isBlank(selectedSemester)) loadAlbumList();
    }

    private void loadSemesterList() {
        String path = AlbumDataStore.resolvePath("b/album/{router}/{auth}/album001_01/r/form1_body1_seyear");
        new ApiRequest(session.getTargetUrlBase(), path)
                .setPayload(new JSONObject())
                .setAccessToken(session.getAccessToken())
                .executeSyit("GET", new ApiRequest.ResultCallback() {
                    @Override
                    public void onSuccess(JSONArray data, JSONObject raw) {
                        // Kept for the picker dialog, whose item index maps back into this array.
                        semesterList = data;
                        JSONObject target = null;
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject obj = data.optJSONObject(i);
                            // The first entry is taken only when no year was chosen before, and
                            // any entry whose "k" equals the user's current semester replaces it,
                            // the last such one winning. For example keys "111", "112", "113" with
                            // current semester "112" select "112"; with no match the first entry,
                            // "111", is used. If a year was already chosen and none matches,
                            // target stays null and the selection is left unchanged.
                            if ((target == null && StringUtil.isBlank(selectedSemester)) || currentUser.getCurrentSemester().equals(obj.optString("k"))) {
                                target = obj;
                            }
                        }
                        if (target != null) selectSemester(target);
                    }

                    @Override
                    public void onError(String errorMessage) {
                        AppLog.debug(logTag, "form1_body1_seyear = " + errorMessage);
                    }
                });
    }

    private void onSemesterClick(View v) {
        // Nothing to pick until the year list has loaded.
        if (semesterList.length() == 0) return;
        String[] names = new String[semesterList.length()];
        for (int i = 0; i < semesterList.length(); i++) {
            names[i] = semesterList.optJSONObject(i).optString("v");
        }
        new AlertDialog.Builder(context)
                .setItems(names, (dialog, which) -> {
                    // which is the tapped index, matching the order of names built from
                    // semesterList.
                    selectSemester(semesterList.optJSONObject(which));
                })
                .show();
    }

    private void selectSemester(JSONObject semester) {
        // "k" is the key sent as seyear and "v" the label shown.
        selectedSemester = semester.optString("k");
        semesterText.setText(semester.optString("v"));
        loadAlbumList();
    }

    private void loadAlbumList() {
        try {
            JSONObject payload = new JSONObject();
            // Only the chosen year is sent; the reply is rendered as is apart from the visibility
            // filter.
            payload.put("seyear", selectedSemester);
            String path = AlbumDataStore.resolvePath("b/album/{router}/{auth}/album001_01/r/table1");
            new ApiRequest(session.getTargetUrlBase(), path)
                    .setPayload(payload)
                    .setAccessToken(session.getAccessToken())
                    .executeSyit("GET", new ApiRequest.ResultCallback() {
                        @Override
                        public void onSuccess(JSONArray data, JSONObject raw) {
                            renderAlbumGrid(data);
                        }

                        @Override
                        public void onError(String errorMessage) {
                            AppLog.debug(logTag, "table1 = " + errorMessage);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void renderAlbumGrid(JSONArray data) {
        List<JSONObject> dataList = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            JSONObject album = data.optJSONObject(i);
            // A private album (viewStatus "1") is skipped unless the user is an admin or its
            // creator; any other viewStatus is shown to all.
            if ("1".equals(album.optString("viewStatus")) && !AlbumDataStore.isAdmin()
                    && !currentUser.getUserId().equals(album.optString("creUser"))) {
                continue;
            }
            dataList.add(album);
        }
        adapter.setData(dataList);
        // The empty text shows when nothing survives the filter, including when the year has
        // private albums only.
        nodataText.setVisibility(dataList.size() == 0 ? View.VISIBLE : View.GONE);
    }

    private void bindAlbumItem(ItemHolder holder, JSONObject album, int position) {
        ImageView albumTitleImage = holder.getView(R.id.albumTitleImage);
        ImageView albumTypePic = holder.getView(R.id.albumTypePic);
        AlleTextView albumTitleText = holder.getView(R.id.albumTitleText);
        AlleTextView semesterItemText = holder.getView(R.id.semesterText);
        AlleTextView countText = holder.getView(R.id.countText);
        AlleTextView albumInfoText = holder.getView(R.id.albumInfoText);
        // The cover-apply area of the shared item layout is always hidden here.
        holder.getView(R.id.coverApplyLayout).setVisibility(View.GONE);

        albumTypePic.setImageResource(R.drawable.icon_album_school);
        albumTitleText.setText(album.optString("albumName"));
        semesterItemText.setText(String.format("%s學年", album.optString("seyear")));
        countText.setText(String.format("%s張", album.optInt("photoCount")));
        albumInfoText.setText(String.format("%s %s", album.optString("creUserName"), DateTools.formatDate(album.optString("creTime"), "YYY-MM-dd")));

        // The cover comes from the first fileUploadAuth entry; a missing or empty array gives a
        // blank uuid and the default picture.
        JSONArray authList = album.has("fileUploadAuth") ? album.optJSONArray("fileUploadAuth") : new JSONArray();
        String authUuid = authList.length() > 0 ? authList.optJSONObject(0).optString("fileUploadAuthUuid") : "";
        if (StringUtil.isBlank(authUuid)) {
            Glide.with(this).load(R.drawable.icon_album_photo_default).into(albumTitleImage);
        } else {
            // The thumbnail is fetched from the server's open file path with the uuid; if loading
            // fails Glide shows the default picture.
            Glide.with(this)
                    .load(session.getTargetUrlBase().concat("/web-root/open/file/d/thumbnail1/" + authUuid))
                    .error(R.drawable.icon_album_photo_default)
                    .into(albumTitleImage);
        }
        holder.getView(R.id.layout).setOnClickListener(v -> openAlbumPhotoList(album));
    }

    private void openAlbumPhotoList(JSONObject album) {
        // Returns without opening anything when session.isRapidTap() reports true.
        if (session.isRapidTap()) return;
        Intent i = new Intent(context, AlbumPhotoListActivity.class);
        // albumType is fixed to "school" for every album in this grid.
        i.putExtra("albumType", "school");
        i.putExtra("albumData", album.toString());
        startActivity(i);
    }
}
