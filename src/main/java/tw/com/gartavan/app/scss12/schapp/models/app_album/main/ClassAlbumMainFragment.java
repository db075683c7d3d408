/*
 * Shows class photo albums in one of two modes, chosen by whether the current user's role is
 * "sch". In that mode a chain of requests runs: loadSemesterList, then handleSemesterList,
 * loadClassList, handleClassList, loadAllAlbumsForClass and renderAlbumGrid, which fills one
 * two-column RecyclerView. For other roles, loadAllAlbums feeds renderGroupedAlbums, which builds
 * a title, a divider and a grid for each seyear inside classAlbumContentLayout. The selected
 * semester and class, the two picker lists and one shared loading dialog are fields that every
 * step reads and writes. Every grid cell is filled by bindAlbumItem, and tapping a cell opens
 * AlbumPhotoListActivity.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_album.main;

import data.AlbumDataStore;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;

import api.client.ApiRequest;

import app.core.AppGlobals;
import app.core.AppLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import user.UserInfo;

import app.ui.DensityUtil;
import app.ui.StyledDialogBuilder;
import app.ui.ViewStyler;

import adapter.ItemHolder;
import adapter.RecyclerAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import app.date.DateTools;

import tw.com.gartavan.app.scss12.schapp.models.app_album.AlbumEditActivity;
import tw.com.gartavan.app.scss12.schapp.models.app_album.AlbumPhotoListActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import app.core2.AccountManager;

import headshot.PermissionChecker;

public class ClassAlbumMainFragment extends Fragment {
    /**
     * Keeps only the text after the last dot of the class name, so "a.b.ClassAlbumMainFragment"
     * gives "ClassAlbumMainFragment". If the name has no dot, lastIndexOf returns -1 and the whole
     * name is kept.
     */
    private final String logTag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private Context context;
    private AppGlobals session;
    private ProgressDialog loadingDialog;
    private ViewStyler dimenHelper;
    /**
     * These are pixel sizes read from dimension resources in onViewCreated. They are rounded with
     * Math.round wherever they become layout margins.
     */
    private float marginQuarter, marginHalf, margin, marginPlusHalf, marginDouble, marginTriple;
    // 使用者資訊（AccountManager 取得）
    private UserInfo currentUser;
    // Views
    private LinearLayout filterLayout;
    private LinearLayout semesterBtn, classBtn;
    private AlleTextView semesterText, classText;
    private LinearLayout classAlbumContentLayout;
    private ImageView addBtn;
    private RecyclerView classAlbumListView;
    /**
     * Bound to R.id.nodataLayout. It becomes visible whenever the list just rendered is empty.
     */
    private AlleTextView nodataText;
    // 變數
    private String selectedSemester = "";
    /**
     * Holds the server rows with "k" and "v". Each row also gets a "text" copy of "v", which is
     * the key the semester picker callback reads.
     */
    private JSONArray semesterList = new JSONArray();
    /**
     * Cleared by loadClassList before every class request, so a class from a previous semester is
     * never sent with a new one.
     */
    private String selectedClass = "";
    /**
     * Rows shown by the class picker, each with a "text" field added by handleClassList.
     */
    private JSONArray classList = new JSONArray();

    /**
     * Takes no arguments. All state comes from AppGlobals, AccountManager and the requests made
     * after the view exists.
     */
    public static ClassAlbumMainFragment newInstance() {
        return new ClassAlbumMainFragment();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        AppLog.debug(logTag, "onAttach");
        session = AppGlobals.getInstance();
        this.context = context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_class_album_main, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // 取得當前使用者資訊
        currentUser = AccountManager.getInstance().getCurrentUser();

        dimenHelper = ViewStyler.with(context);
        marginQuarter = dimenHelper.getDimen(R.dimen.margin_quarter);
        marginHalf = dimenHelper.getDimen(R.dimen.margin_half);
        margin = dimenHelper.getDimen(R.dimen.margin);
        marginPlusHalf = dimenHelper.getDimen(R.dimen.margin_plus_half);
        marginDouble = dimenHelper.getDimen(R.dimen.margin_double);
        marginTriple = dimenHelper.getDimen(R.dimen.margin_triple);

        // 初始化
        bindViews(view);
        styleViews();
        setListeners();
        updateAdminVisibility();

        // 如果是老師（有篩選），載入學年期下拉
        if ("sch".equals(currentUser.getRole())) {
            // Starts the filter chain. Its success handler selects the current semester, and that
            // selection in turn loads classes and then albums.
            loadSemesterList();
        }
    }

    @Override
    public void onResume() {
        AppLog.debug(logTag, "onResume");
        super.onResume();
        // 管理者：依據選擇的學期和班級重新載入
        if ("sch".equals(currentUser.getRole())) {
            loadAllAlbumsForClass(selectedSemester, selectedClass);
        } else {
            // 一般使用者：載入所有班級相簿
            loadAllAlbums();
        }
    }

    /**
     * 將XML元件接上純Java變數
     */
    private void bindViews(View view) {
        filterLayout = view.findViewById(R.id.filterLayout);
        semesterBtn = view.findViewById(R.id.selectSemesterBtn);
        classBtn = view.findViewById(R.id.selectClassBtn);
        semesterText = view.findViewById(R.id.semesterText);
        classText = view.findViewById(R.id.classText);
        classAlbumContentLayout = view.findViewById(R.id.classAlbumContentLayout);
        addBtn = view.findViewById(R.id.addBtn);
        classAlbumListView = view.findViewById(R.id.classAlbumListRecyclerView);
        nodataText = view.findViewById(R.id.nodataLayout);
    }

    /**
     * 設定所有監聽器
     */
    private void setListeners() {
        // Each click is routed to a handler that first checks session.isRapidTap(), so a quick
        // second tap is ignored.
        semesterBtn.setOnClickListener(v -> showSemesterPicker(v));
        classBtn.setOnClickListener(v -> showClassPicker(v));
        addBtn.setOnClickListener(v -> openCreateAlbum(v));
    }

    /**
     * 統一控制UI樣式：下拉按鈕、新增按鈕
     */
    private void styleViews() {
        // 下拉按鈕樣式
        ViewStyler.with(context)
                .backgroundColors("#FFFFFF", "#E8E8E8")
                .cornerRadius(6)
                .stroke(1, "#0DAFD7")
                .pressedStroke(1, "#0DAFD7")
                .elevation(10)
                .applyTo(new View[]{semesterBtn, classBtn});

        // 新增按鈕樣式
        ViewStyler.with(context)
                .shape(ViewStyler.OVAL)
                .backgroundColors("#007BA1", "#005B81")
                .elevation(16)
                .applyTo(addBtn);
    }

    /**
     * 更新管理員功能的顯示狀態
     */
    private void updateAdminVisibility() {
        // 根據使用者類型設定UI顯示
        if ("sch".equals(currentUser.getRole())) {
            // 老師：顯示篩選器及新增按鈕
            filterLayout.setVisibility(View.VISIBLE);
            addBtn.setVisibility(View.VISIBLE);
        } else {
            // 一般使用者：隱藏篩選器，且隱藏新增按鈕
            filterLayout.setVisibility(View.GONE);
            addBtn.setVisibility(View.GONE);
        }

    }

    /**
     * 顯示加載對話框，如果已顯示則忽略
     *
     * @param message 要顯示的訊息
     */
    private void showLoading(String message) {
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(context);
        }

        if (!loadingDialog.isShowing()) {
            loadingDialog.setCancelable(false);
            loadingDialog.setMessage(message);
            loadingDialog.show();
        }
    }

    /**
     * 關閉加載對話框（如果存在且正在顯示）
     */
    private void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * API: 取得學期下拉選單（班級相簿）
     */
    private void loadSemesterList() {
        try {
            semesterList = new JSONArray();
            selectedSemester = "";
            showLoading(getString(R.string.loading));
            JSONObject payload = new JSONObject();

            // The path template goes through AlbumDataStore.resolvePath before it is joined to
            // session.getTargetUrlBase() inside ApiRequest.
            String path = AlbumDataStore.resolvePath("b/album/{router}/{auth}/album001_01/r/form1_body1_seyear");
            new ApiRequest(session.getTargetUrlBase(), path)
                    .setPayload(payload)
                    .setAccessToken(session.getAccessToken())
                    .executeSyit("GET", new ApiRequest.ResultCallback() {
                        @Override
                        public void onSuccess(JSONArray data, JSONObject raw) {
                            AppLog.debug("API_SUCCESS", "form1_body1_seyear = " + data.toString());
                            try {
                                handleSemesterList(data);
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                dismissLoadingDialog();
                            }
                        }

                        @Override
                        public void onError(String errorMessage) {
                            AppLog.debug("API_FAIL", "form1_body1_seyear = " + errorMessage);
                            dismissLoadingDialog();
                        }
                    });
        } catch (
                Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * API: 取得班級下拉選單（班級相簿）
     */
    private void loadClassList() {
        try {
            classList = new JSONArray();
            selectedClass = "";
            showLoading(getString(R.string.loading));

            JSONObject payload = new JSONObject();
            payload.put("seyear", selectedSemester);

            String path = AlbumDataStore.resolvePath("b/album/{router}/{auth}/album002_01/r/form1_body1_clsno");
            new ApiRequest(session.getTargetUrlBase(), path)
                    .setPayload(payload)
                    .setAccessToken(session.getAccessToken())
                    .executeSyit("GET", new ApiRequest.ResultCallback() {
                        @Override
                        public void onSuccess(JSONArray data, JSONObject raw) {
                            AppLog.debug("API_SUCCESS", "form1_body1_clsno = " + data.toString());
                            try {
                                handleClassList(data);
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                dismissLoadingDialog();
                            }
                        }

                        @Override
                        public void onError(String errorMessage) {
                            AppLog.debug("API_FAIL", "form1_body1_clsno = " + errorMessage);
                            dismissLoadingDialog();
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * API: 取得指定學期和班級的相簿列表
     */
    private void loadAllAlbumsForClass(String seyear, String clsname) {
        try {
            if (StringUtil.isBlank(seyear) || StringUtil.isBlank(clsname)) return;

            showLoading(getString(R.string.loading));

            JSONObject payload = new JSONObject();
            payload.put("seyear", seyear);
            payload.put("clsno", clsname);

            String path = AlbumDataStore.resolvePath("b/album/{router}/{auth}/album002_01/r/table1");
            new ApiRequest(session.getTargetUrlBase(), path)
                    .setPayload(payload)
                    .setPagingAndFields(0, 0, "creTime,desc")
                    .setAccessToken(session.getAccessToken())
                    .executeSyit("GET", new ApiRequest.ResultCallback() {
                        @Override
                        public void onSuccess(JSONArray data, JSONObject raw) {
                            AppLog.debug("API_SUCCESS", "table1 = " + data.toString());
                            try {
                                // 透過 RecyclerView 顯示
                                renderAlbumGrid(data);
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                dismissLoadingDialog();
                            }
                        }

                        @Override
                        public void onError(String errorMessage) {
                            AppLog.debug("API_FAIL", "table1 = " + errorMessage);
                            dismissLoadingDialog();
                            // getString needs the fragment to be attached and throws
                            // IllegalStateException otherwise. If the response arrives after the
                            // fragment has left, the error dialog is skipped.
                            if (!isAdded()) return;
                            StyledDialogBuilder.with(context)
                                    .setTitle(getString(R.string.error))
                                    .setMessageText(errorMessage)
                                    .show();
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * API: 取得所有班級相簿（一般使用者）
     */
    private void loadAllAlbums() {
        try {
            showLoading(getString(R.string.loading));
            JSONObject payload = new JSONObject();

            String path = AlbumDataStore.resolvePath("b/album/{router}/{auth}/album901/r/api9");
            new ApiRequest(session.getTargetUrlBase(), path)
                    .setPayload(payload)
                    .setPagingAndFields(0, 0, "creTime,desc")
                    .setAccessToken(session.getAccessToken())
                    .executeSyit("GET", new ApiRequest.ResultCallback() {
                        @Override
                        public void onSuccess(JSONArray data, JSONObject raw) {
                            AppLog.debug("API_SUCCESS", "api9 = " + data.toString());
                            try {
                                // 透過 LinearLayout + Grid 顯示，像公告一樣分類顯示
                                renderGroupedAlbums(data);
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                dismissLoadingDialog();
                            }
                        }

                        @Override
                        public void onError(String errorMessage) {
                            AppLog.debug("API_FAIL", "api9 = " + errorMessage);
                            dismissLoadingDialog();
                            if (!isAdded()) return;
                            StyledDialogBuilder.with(context)
                                    .setTitle(getString(R.string.error))
                                    .setMessageText(errorMessage)
                                    .show();
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 處理學期下拉選單
     */
    private void handleSemesterList(JSONArray data) {
        try {
            if (data != null && data.length() > 0) {
                for (int i = 0; i < data.length(); i++) {
                    JSONObject obj = data.optJSONObject(i);
                    String k = obj.optString("k");
                    String v = obj.optString("v");
                    obj.put("text", v);

                    if (currentUser.getCurrentSemester().equals(k)) {
                        // 設定UI
                        selectedSemester = k;
                        semesterText.setText(v);
                        // 載入班級列表
                        loadClassList();
                    }
                }

                // Stored only after every row has been given its "text", so the picker always sees
                // the copied labels.
                semesterList = data;
                AppLog.debug(logTag, "semesterList = " + semesterList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 處理班級下拉選單
     */
    private void handleClassList(JSONArray data) {
        try {
            if (data != null && data.length() > 0) {
                for (int i = 0; i < data.length(); i++) {
                    JSONObject obj = data.optJSONObject(i);
                    String k = obj.optString("k");
                    String v = obj.optString("v");
                    obj.put("text", v);

                    if (i == 0) {
                        // 設定UI
                        selectedClass = k;
                        classText.setText(v);
                        // 載入班級相簿
                        loadAllAlbumsForClass(selectedSemester, selectedClass);
                    }
                }
                classList = data;
                AppLog.debug(logTag, "classList = " + classList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 掛在按鈕的事件上
     */
    private void showSemesterPicker(View v) {
        if (session.isRapidTap()) return;

        StyledDialogBuilder.with(context)
                .setTitle("請選擇學年期")
                .setCancelable(false)
                .setJsonTextChoices(semesterList, (dialog, idx, data) -> {
                    String k = data.optString("k");
                    String text = data.optString("text");

                    // 設定UI和變數
                    selectedSemester = k;
                    semesterText.setText(text);

                    // 當學期改變時，載入對應班級列表
                    loadClassList();
                })
                .showChoiceDialog();
    }

    /**
     * 掛在按鈕的事件上
     */
    private void showClassPicker(View v) {
        if (session.isRapidTap()) return;

        StyledDialogBuilder.with(context)
                .setTitle("請選擇班級")
                .setCancelable(false)
                .setJsonTextChoices(classList, (dialog, idx, data) -> {
                    String k = data.optString("k");
                    String text = data.optString("text");

                    // 設定UI和變數
                    selectedClass = k;
                    classText.setText(text);

                    // 重新載入所選班級的相簿列表
                    loadAllAlbumsForClass(selectedSemester, k);
                })
                .showChoiceDialog();
    }


    /**
     * 掛在按鈕的事件上
     */
    private void openCreateAlbum(View v) {
        if (session.isRapidTap()) return;

        // 跳轉到新增班級相簿頁面
        Intent i = new Intent(context, AlbumEditActivity.class);
        i.putExtra("editType", "create");  // 新增模式（不傳入albumData代表新增）
        i.putExtra("albumType", "class");  // 班級相簿類型
        startActivity(i);
    }

    /**
     * 渲染分組相簿列表（使用LinearLayout + Grid，像公告頁面一樣）
     * 每個學年作為一個組，標題為學年與班別
     */
    private void renderGroupedAlbums(JSONArray data) {
        try {
            // 清空之前的內容
            classAlbumContentLayout.removeAllViews();
            nodataText.setVisibility(data.length() == 0 ? View.VISIBLE : View.GONE);

            Set<String> groupSet = new HashSet<>();
            List<JSONObject> currentDataList = new ArrayList<>();
            RecyclerView currentGrid = null;
            RecyclerAdapter currentAdapter = null;

            for (int i = 0; i < data.length(); i++) {
                JSONObject album = data.optJSONObject(i);

                String seyear = album.optString("seyear");
                String clsname = album.optString("clsname");

                // 如果遇到新的分組，建立新的標題和Grid
                if (!groupSet.contains(seyear)) {
                    groupSet.add(seyear);
                    // Each group gets a list of its own, which its adapter keeps through setData.
                    currentDataList = new ArrayList<>();

                    // 使用自動換行的文字元件顯示標題
                    AlleTextView titleTxt = new AlleTextView(context);
                    titleTxt.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    ));
                    titleTxt.setTextColor(Color.BLACK);
                    titleTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                            DensityUtil.pxToSp(getResources().getDimension(R.dimen.text_size_title), context));
                    titleTxt.setTypeface(null, Typeface.BOLD);

                    // With seyear "113" and clsname "601", for example, the title reads "113學年 -
                    // 601".
                    String sessDesc = String.format("%s學年 - %s", seyear, clsname);
                    titleTxt.setText(sessDesc);
                    classAlbumContentLayout.addView(titleTxt);

                    // 在卡片群組上方（標題下方）新增分隔線
                    View horizontal2 = new View(context);
                    horizontal2.setBackgroundColor(Color.parseColor("#DADADA"));
                    LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            2 // 這裡設定線條粗細為 2px
                    );
                    params2.setMargins(0, Math.round(marginHalf), 0, 0); // 上方留一點邊距
                    horizontal2.setLayoutParams(params2);
                    classAlbumContentLayout.addView(horizontal2);

                    // 建立新的Grid用於此組
                    currentGrid = new RecyclerView(context);
                    currentGrid.setOverScrollMode(View.OVER_SCROLL_NEVER);
                    LinearLayout.LayoutParams gridParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    );
                    gridParams.setMargins(0, Math.round(marginPlusHalf), 0, Math.round(marginPlusHalf)); // 上下留邊距
                    currentGrid.setLayoutParams(gridParams);

                    // Two columns. This matches the even and odd margin rule in bindAlbumItem.
                    currentGrid.setLayoutManager(new GridLayoutManager(context, 2));  // 2 列 Grid

                    currentAdapter = new RecyclerAdapter(
                            context,
                            R.layout.item_album_main,
                            (holder, item, idx) -> bindAlbumItem(holder, item, idx)
                    );
                    currentGrid.setAdapter(currentAdapter);
                    classAlbumContentLayout.addView(currentGrid);
                }

                // 將該項目加入當前Grid的資料列表
                currentDataList.add(album);
                // 更新當前Grid的資料
                if (currentGrid != null && currentAdapter != null && !currentDataList.isEmpty()) {
                    currentAdapter.setData(currentDataList);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 渲染相簿列表（Grid 2 列）
     */
    private void renderAlbumGrid(JSONArray data) {
        try {
            List<JSONObject> dataList = new ArrayList<>();
            // 先處理資料：去掉非公開且非創建者、非管理者可見的相簿
            for (int i = 0; i < data.length(); i++) {
                JSONObject album = data.optJSONObject(i);

                String viewStatus = album.optString("viewStatus");
                String creUser = album.optString("creUser");

                // A row with viewStatus "1" is kept only for an AlbumDataStore admin or for its
                // creator. For example, creUser "u2" viewed by user "u1" who is not an admin is
                // skipped, but the same row viewed by "u2" is kept.
                if ("1".equals(viewStatus) && !AlbumDataStore.isAdmin() && !currentUser.getUserId().equals(creUser)) {
                    continue;
                }

                dataList.add(album);
            }

            classAlbumListView.setLayoutManager(new GridLayoutManager(context, 2));
            RecyclerAdapter adapter = new RecyclerAdapter(
                    context,
                    R.layout.item_album_main,
                    (holder, item, idx) -> bindAlbumItem(holder, item, idx)
            );
            classAlbumListView.setAdapter(adapter);
            adapter.setData(dataList);

            // Uses the filtered count, so the "no data" view shows even when every returned row
            // was filtered out.
            nodataText.setVisibility(dataList.size() == 0 ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 綁定單個相簿項目（支援 Grid 2 列的邊距調整）
     *
     * @param holder   自訂ViewHolder
     * @param album    相簿資料
     * @param position 當前項目位置（用於判斷左右邊距）
     */
    private void bindAlbumItem(ItemHolder holder, JSONObject album, int position) {
        try {
            // 從 ItemHolder 中獲取視圖元素
            LinearLayout layout = (LinearLayout) holder.getView(R.id.layout);
            ImageView albumTitleImage = (ImageView) holder.getView(R.id.albumTitleImage);
            ImageView albumTypePic = (ImageView) holder.getView(R.id.albumTypePic);
            AlleTextView albumTitleText = (AlleTextView) holder.getView(R.id.albumTitleText);
            AlleTextView semesterText = (AlleTextView) holder.getView(R.id.semesterText);
            AlleTextView countText = (AlleTextView) holder.getView(R.id.countText);
            AlleTextView albumInfoText = (AlleTextView) holder.getView(R.id.albumInfoText);

            LinearLayout coverApplyLayout = (LinearLayout) holder.getView(R.id.coverApplyLayout);
            AlleTextView coverApplyCountText = (AlleTextView) holder.getView(R.id.coverApplyCountText);

            // 設定圖標
            albumTypePic.setImageResource(R.drawable.icon_album_class);
            // Every cell gets the class album icon tinted "#E0315A", whichever grid it is in.
            albumTypePic.setImageTintList(ColorStateList.valueOf(Color.parseColor("#E0315A")));

            // 設定 Grid 2 列的邊距：左側設右邊距，右側設左邊距
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) layout.getLayoutParams();
            // Position parity decides the column. Position 0 is on the left and gets a right
            // margin, 1 is on the right and gets a left margin, and 2 is on the left again. This
            // creates the gap between the two columns.
            if (position % 2 == 0) {
                // 偶數列（左側）：右邊留邊
                lp.rightMargin = Math.round(marginPlusHalf);
            } else {
                // 奇數列（右側）：左邊留邊
                lp.leftMargin = Math.round(marginPlusHalf);
            }

            // 提取相簿資料
            String seyear = album.optString("seyear");
            String clsname = album.optString("clsname");
            String albumName = album.optString("albumName");
            int photoCount = album.optInt("photoCount");
            int blockCount = album.optInt("blockCount");
            String creUserName = album.optString("creUserName");
            String creTime = album.optString("creTime");
            // Only the first fileUploadAuth entry is used, and it supplies the cover. When the key
            // is missing, an empty array leaves all three values "".
            JSONArray authList = album.has("fileUploadAuth") ? album.optJSONArray("fileUploadAuth") : new JSONArray();
            String authUuid = authList.length() > 0 ? authList.optJSONObject(0).optString("fileUploadAuthUuid") : "";
            String authName = authList.length() > 0 ? authList.optJSONObject(0).optString("fileUploadAuthName") : "";
            String authLastModified = authList.length() > 0 ? authList.optJSONObject(0).optString("lastModified") : "";

            // The count badge is shown only for role "sch" and only when blockCount is above zero.
            // The text is set in every case, so a reused cell never shows an old count.
            coverApplyLayout.setVisibility(("sch".equals(currentUser.getRole()) && blockCount > 0) ? View.VISIBLE : View.GONE);
            coverApplyCountText.setText(String.valueOf(blockCount));
            albumTitleText.setText(albumName);
            semesterText.setText(String.format("%s學年-%s", seyear, clsname));
            countText.setText(String.format("%s張", photoCount));
            albumInfoText.setText(String.format("%s %s", creUserName, DateTools.formatDate(creTime, "YYY-MM-dd")));

            // Uses one of three loads. With no cover uuid it shows the default drawable. With a
            // uuid but a blank signature key it loads the URL with the default drawable as its
            // error fallback. Otherwise it adds the key as a Glide signature.
            if (StringUtil.isBlank(authUuid)) {
                Glide.with(this)
                        .load(R.drawable.icon_album_photo_default)
                        .into(albumTitleImage);
            } else {
                String url = session.getTargetUrlBase().concat("/web-root/open/file/d/thumbnail1/" + authUuid);
                // The key is built from the URL, the file name and lastModified. Glide includes
                // the signature in its cache key, so a changed key fetches a fresh thumbnail
                // rather than a cached one.
                String keyPath = PermissionChecker.getSignatureKey(url, authName, authLastModified);
                if (StringUtil.isBlank(keyPath)) {
                    Glide.with(this)
                            .load(url)
                            .error(R.drawable.icon_album_photo_default)
                            .into(albumTitleImage);
                } else {
                    Glide.with(this)
                            .load(url)
                            .signature(new ObjectKey(keyPath))
                            .error(R.drawable.icon_album_photo_default)
                            .into(albumTitleImage);
                }
            }

            // 設定點擊事件：點整個 item 進入相簿內容列表
            layout.setOnClickListener(v -> openAlbumPhotoList(album, v));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 經由相簿詳細 Activity 打開
     */
    private void openAlbumPhotoList(JSONObject album, View v) {
        if (session.isRapidTap()) return;

        Intent i = new Intent(context, AlbumPhotoListActivity.class);
        i.putExtra("albumType", "class");
        i.putExtra("albumData", album.toString());
        startActivity(i);
    }

}
