/*
 * Shows one photo at a time from an album list passed in through the launching Intent, and lets
 * the user page through the photos and favorite, download, edit or request covering of the one
 * shown. onCreate calls initPage, which parses the Intent's JSON array into photos, binds and
 * styles the views, registers the edit launcher, builds the navigation bar and then calls
 * showPhoto for the requested index. showPhoto is the single render path: it reads fields from the
 * photo's JSONObject, fills the views and rebinds the per-photo button listeners. Every server
 * callback and the edit result write new values into that same JSONObject inside photos, then call
 * showPhoto(currentIndex) to redraw. currentIndex holds the shown photo, and a view is recorded
 * only when it changes.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_album;

import data.AlbumDataStore;
import album.ApplyCoverDialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import api.client.ApiRequest;

import app.core2.AccountManager;

import base.BaseActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;

import androidx.activity.result.contract.ActivityResultContracts;

import app.core.AppGlobals;
import app.core.AppLog;

import app.download.DownloadUtil;
import app.download.FileUtil;

import app.date.DateTools;

import headshot.PermissionChecker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import app.ui.StyledDialogBuilder;
import app.ui.ViewStyler;

import user.UserInfo;

/**
 * All page state lives in instance fields, and photos holds JSONObjects that are changed in place,
 * so the list entry, the object captured by the button listeners and the object passed to each API
 * callback are one and the same.
 */
public class AlbumPhotoDetailActivity extends BaseActivity {

    /**
     * Supplies the rapid-tap guard, the server base URL and the access token used by every
     * request; it is assigned in initPage before showPhoto or any handler reads it.
     */
    private AppGlobals session;
    /**
     * Read once in initPage; showPhoto compares its role, school year and user id against each
     * photo to decide whether the edit and cover buttons appear.
     */
    private UserInfo userInfo;

    /**
     * Created lazily by showLoadingDialog and then reused by the favorite and download flows; it
     * is null until the first of those requests.
     */
    private ProgressDialog loadingDialog; // 處理中的載入對話框

    /**
     * Registered during onCreate through initPage; onEditClick launches it and the reply is
     * handled in onPhotoEdited.
     */
    private ActivityResultLauncher<Intent> photoEditLauncher;

    /**
     * Keeps the text after the last dot of the class name, so a.b.AlbumPhotoDetailActivity gives
     * AlbumPhotoDetailActivity; it is used as the log tag in onDownloadFinished.
     */
    private final String simpleName = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    /**
     * The view references below are filled by findViews and read by showPhoto, toggleDetail and
     * the click handlers, so they stay null until initPage has run.
     */
    private ImageView photoImageView;
    private ConstraintLayout infoLayout;
    private ConstraintLayout detailContentLayout;

    private AlleTextView photoNameView;
    private AlleTextView viewCountView;
    private AlleTextView favoriteCountView;
    private AlleTextView downloadCountView;

    private AlleTextView typeTagView;
    private AlleTextView classTagView;

    private AlleTextView readAuthView;
    private AlleTextView uploaderView;
    private AlleTextView photoInfoView;

    /**
     * The four action buttons are LinearLayouts; styleButtons gives them a shared rounded
     * background once, and showPhoto sets their visibility and listeners again for each photo.
     */
    private LinearLayout applyCoverBtn;
    private LinearLayout editBtn;
    private LinearLayout favoriteBtn;
    private LinearLayout downloadBtn;

    private ImageView favoriteIconView;
    private ImageView moreIconView;

    /**
     * Both arrows are hidden by initPage when photos holds one item or none.
     */
    private ImageView previousBtn;
    private ImageView nextBtn;

    //  是否為相簿建立者（由上一頁傳入，用於控制編輯按鈕）
    private boolean isCreator = false;

    //  頁面標題文字（由上一頁傳入）
    private String titleStr = "";

    //  目前顯示中的照片索引（可用於左右切換照片）
    private int currentIndex = -1;

    //  目前相簿底下所有照片資料（每一項對應一筆 JSONObject）
    private List photos = new ArrayList<JSONObject>();

    /*********************
     *  資料來源設定 (Data Source Setup)
     *  從 Intent 取得由上一頁傳遞的必要資料，包含建立者狀態、頁面標題、照片清單等。
     *******************/
    private void initPhotoData() {
        // A parse failure, such as a photosList that is not array text, is caught here and leaves
        // photos holding whatever entries were added before the failure, possibly none.
        try {
            photos.clear(); // 先清空清單，避免殘留舊資料

            // isCreator only matters in showPhoto, where it allows the edit button alongside the
            // school-role and school-year checks.
            isCreator = getIntent().getBooleanExtra("isAlbumCreator", false); // 從上一頁取得是否為相簿建立者

            // hasExtra is tested first so that a missing extra falls back to the default title.
            titleStr = getIntent().hasExtra("titleStr")
                    ? getIntent().getStringExtra("titleStr"): "相片詳情"; // 取得傳入的標題字串，若無則給預設值「相片詳情」

            // With no photosList extra the list stays empty; initPage then hides both arrows and
            // the lookup in showPhoto fails into its catch.
            String photosList = getIntent().hasExtra("photosList")
                    ? getIntent().getStringExtra("photosList"): "[]"; // 從 Intent 中取得照片列表字串，若無則用空陣列 "[]"

            // The text must be a JSON array; for example [{"uuid":"a"},{"uuid":"b"}] yields two
            // entries in photos.
            JSONArray photosArray = new JSONArray(photosList); // 將字串轉為 JSONArray 類型

            for (int i = 0; i < photosArray.length(); i++) {
                // getJSONObject throws when an element is not an object, which ends the loop at
                // that element.
                photos.add(photosArray.getJSONObject(i)); // 逐筆加入 photos 清單中，型別為 JSONObject
            }
        } catch (Exception e) {
            // Only the stack trace is printed, and initPage carries on with the partial or empty
            // list.
            e.printStackTrace();
        }
    }

    /* 初始化頁面：
     1. 接收由上一頁傳入的照片清單與相關資料（例如相簿標題、是否為建立者等）。
     2. 綁定 UI 元件、套用樣式、設定點擊事件與導覽列，並顯示指定的照片。 */
    private void initPage() {
        // Order matters: photos and titleStr must be filled before the navigation bar and
        // showPhoto read them, and the views must be found before they are styled, bound and
        // rendered.
        try {
            session = AppGlobals.getInstance();
            userInfo = AccountManager.getInstance().getCurrentUser(); // 取得使用者資料（例如學生或家長等）

            initPhotoData(); // 取得相簿照片清單與基本資料

            findViews(); // 找出畫面上的按鈕與文字欄位等 UI 元件
            styleButtons(); // 套用樣式到按鈕上（圓角、背景色……等）
            bindClickListeners(); // 綁定點擊事件，讓按鈕有功能
            // registerForActivityResult is called here, inside onCreate, because the AndroidX
            // result API requires registration before the activity is started.
            initPhotoEditLauncher(); // 初始化「編輯照片」的啟動器
            initNavigationBar(); // 初始化頁面上方導覽列（標題、返回鍵等）

            // 如果照片超過一張，就顯示可切換的上一張／下一張按鈕
            previousBtn.setVisibility(photos.size() > 1 ? View.VISIBLE : View.GONE);
            // With exactly one photo both arrows are hidden, since showPrevious and showNext would
            // only wrap back to the same index.
            nextBtn.setVisibility(photos.size() > 1 ? View.VISIBLE : View.GONE);

            // The default index is 0; because currentIndex starts at -1, this first call differs
            // from any valid index and records a view, while an out-of-range index makes
            // photos.get throw inside showPhoto, where it is caught.
            showPhoto(getIntent().getIntExtra("showPhotoIndex", 0)); // 顯示第幾張照片（從 Intent 取得指定索引）

        } catch (Exception e) {
            e.printStackTrace(); // 如果有任何錯誤，就把錯誤訊息印出來方便除錯
        }
    }

    /**********************
     *  編輯照片結果回傳處理 (onPhotoEdited)
     *  接收編輯頁面回傳的資料，即時更新目前顯示的照片資訊。
     *******************/
    private void onPhotoEdited(ActivityResult result) {
        // Only an OK result that carries data changes anything; a cancelled edit returns with
        // photos untouched.
        try {
            // When photoData is absent, optString returns empty strings, so all four fields are
            // overwritten with empty text rather than kept; the redraw reuses currentIndex, so no
            // new view is recorded.
            if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                // 1. 取得由編輯頁面回傳的 Intent 物件
                final Intent intent = result.getData();

                // 2. 宣告一個變數來存放解析後的照片資料
                final JSONObject photo;

                // 3. 判斷回傳的 Intent 中是否包含名為 "photoData" 的參數
                if (intent.hasExtra("photoData")) {

                    // 4. 如果有，則從 Intent 中取出該字串並建立為 JSONObject
                    photo = new JSONObject(intent.getStringExtra("photoData"));
                } else {
                    // 5. 如果沒有，則建立一個空的物件以避免程式崩潰
                    photo = new JSONObject();
                }

                // 6. 更新 photos 清單中目前照片的 "picName" 欄位為編輯後的值
                ((JSONObject) photos.get(currentIndex)).put(
                        "picName",
                        photo.optString("picName")
                );

                // 7. 更新 photos 清單中目前照片的 "tag" 欄位
                ((JSONObject) photos.get(currentIndex)).put(
                        "tag",
                        photo.optString("tag")
                );

                // 8. 更新 photos 清單中目前照片的 "personId" 欄位
                ((JSONObject) photos.get(currentIndex)).put(
                        "personId",
                        photo.optString("personId")
                );

                // 9. 更新 photos 清單中目前照片的 "stds" 欄位（持有者）
                ((JSONObject) photos.get(currentIndex)).put(
                        "stds",
                        photo.optString("personName")
                );

                // 10. 依據更新後的資料重新顯示照片頁面
                showPhoto(currentIndex);
            }
        } catch (Exception e) {
            // A malformed photoData string throws in the JSONObject constructor before any field
            // is written, so the list entry keeps its old values.
            e.printStackTrace();
        }
    }

    /**********************
     *  詳情展開/收合 (toggleDetail)
     *  點擊 更多(上下箭頭) 時，切換中央資訊區的顯示狀態。
     *******************/
    private void toggleDetail(View v) {

        // 如果目前 detailContentLayout 是顯示狀態
        if (detailContentLayout.getVisibility() == View.VISIBLE) {

            // 隱藏 detailContentLayout
            detailContentLayout.setVisibility(View.GONE);

            // 設定 classTagView 為單行顯示
            classTagView.setSingleLine(true);

            // 設定 classTagView 超出範圍時末尾用省略號顯示
            classTagView.setEllipsize(TextUtils.TruncateAt.END);

            // 將 moreIconView 圖標改成「展開」圖示
            moreIconView.setImageResource(R.drawable.icon_album_chevron_down);

        } else { // 如果 detailContentLayout 是隱藏狀態

            // 顯示 detailContentLayout
            detailContentLayout.setVisibility(View.VISIBLE);

            // 設定 classTagView 為多行顯示
            classTagView.setSingleLine(false);

            // 取消 classTagView 省略號顯示，讓文字完整顯示
            classTagView.setEllipsize(null);

            // 將 moreIconView 圖標改成「收合」圖示
            moreIconView.setImageResource(R.drawable.icon_album_chevron_up);
        }
    }

    /**********************
     *  顯示上一張照片 (showPrevious)
     *  當點擊左箭頭時，往前瀏覽相簿中的照片；若已到第一張，則自動跳到最後一張。
     *******************/
    private void showPrevious(View v) {

        // 計算上一張的索引值
        // 若目前為第一張（currentIndex <= 0），則循環至清單最後一張
        int index = currentIndex <= 0 ? photos.size() - 1 : currentIndex - 1;

        // 顯示指定索引的照片
        showPhoto(index);
    }

    /**********************
     *  顯示下一張照片 (showNext)
     *  當點擊右箭頭時，往後瀏覽相簿中的照片；若已到最後一張，則自動回到第一張。
     *******************/
    private void showNext(View v) {

        // 計算下一張的索引值
        // 若目前為最後一張（currentIndex >= photos.size() - 1），則循環回第一張
        int index = currentIndex >= photos.size() - 1 ? 0 : currentIndex + 1;

        // 顯示指定索引的照片
        showPhoto(index);
    }

    /**********************
     *  返回鈕點擊事件 (onBackClicked)
     *  處理 NavigationBar 左側的返回鈕被點擊時的行為。
     *******************/
    private void onBackClicked(View v) {
        // Back leaves through closePage, which only calls finish, so nothing is handed back to the
        // caller.
        closePage();
    }

    /**********************
     *  申請遮蔽按鈕點擊
     *  家長按下「申請遮蔽」時，開啟 ApplyCoverDialog 為選定的照片送出肖像權遮蔽申請。
     *******************/
    private void onApplyCoverClick(JSONObject photoJson, View v) {
        // 當操作太快重複點擊時，直接略過本次操作
        if (session.isRapidTap()) return;

        // 建立「申請遮蔽」的對話框，並帶入當前照片的 JSON 資料
        Dialog dialog = new ApplyCoverDialog(this, photoJson);

        // 設定為不可取消
        dialog.setCancelable(false);

        // 顯示對話框
        dialog.show();
    }

    /** 編輯按鈕點擊
     * 當使用者按下「編輯」時，跳轉至 AlbumPhotoEditActivity 進行照片編輯
     */
    private void onEditClick(JSONObject photoJson, View v) {
        // 當操作太快重複點擊時，直接略過本次操作
        if (session.isRapidTap()) return;

        // photoJson is the object captured when showPhoto last bound this listener, which is the
        // photo on screen.
        Intent intent = new Intent(this, AlbumPhotoEditActivity.class);
        // The photo travels as JSON text under the key photoData, and onPhotoEdited reads the
        // reply under the same key.
        intent.putExtra("photoData", photoJson.toString());
        // The reply arrives in onPhotoEdited, which writes into photos at currentIndex, so
        // currentIndex must still point at the edited photo when the result comes back.
        photoEditLauncher.launch(intent);
    }

    /**********************
     *  收藏按鈕點擊
     *  切換照片的收藏狀態：若已收藏則取消收藏，否則新增收藏；同步更新圖示與資料狀態，並呼叫對應 API 更新伺服器。
     *******************/
    private void onFavoriteClick(AtomicReference like, String uuid, JSONObject photoJson, View v) {
        // like is the AtomicReference created in showPhoto and captured by this listener, so each
        // tap sees the value the previous tap set. The icon flips before the server answers; a
        // successful reply updates likeCount, and a failed request restores the earlier state.
        try {
            // 檢查目前是否已收藏
            if ("1".equals(like.get())) {
                // 若已收藏則取消收藏
                like.set("0");
                // 將按鈕圖示設為未收藏狀態
                favoriteIconView.setImageResource(R.drawable.icon_album_favorite_count);
                // 呼叫 API 移除收藏
                removeFavorite(uuid, photoJson);
            } else {
                // 若未收藏則新增收藏
                like.set("1");
                // 將按鈕圖示設為已收藏狀態
                favoriteIconView.setImageResource(R.drawable.icon_album_favorite_count_select);
                // 呼叫 API 新增收藏
                addFavorite(uuid, photoJson);
            }
            // Storing the new value in photoJson lets the next showPhoto, for example after the
            // likeCount reply, draw the icon from it; a like of "1" becomes "0" and removeFavorite
            // is sent. With a blank uuid the request methods return early, but the icon and
            // photoJson still change.
            photoJson.put("like", like.get());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**********************
     *  下載完成後的回調 (onDownloadFinished)
     *  從 onFileDownloaded() 切回 UI 執行緒後，負責提示與記錄下載。
     *******************/
    private void onDownloadFinished(String path, String uuid, JSONObject photoJson) {
        // 第 2 步：在 Logcat 輸出下載後的檔案路徑，方便除錯或開發人員確認實際儲存位置。
        AppLog.debug(simpleName, "path = " + path);

        // 第 3 步：根據 Android 版本採用不同的方式通知系統掃描檔案。
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10 以上，使用 Uri 方式通知系統檔案更新。
            FileUtil.addToGallery(this, Uri.parse(path));
            Toast.makeText(this, "下載完成", Toast.LENGTH_SHORT).show();
        } else {
            // Android 9 以下，使用檔案路徑通知媒體掃描器。
            try {
                // getFile can throw IOException; a failed copy is reported as a failed download, and
                // the download is still recorded below.
                FileUtil.copyToGallery(this, FileUtil.toFile(path));
                // Reached only when copyToGallery returns without an IOException.
                Toast.makeText(this, "下載完成", Toast.LENGTH_SHORT).show();
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this, "下載失敗", Toast.LENGTH_SHORT).show();
            }
        }

        // 第 4 步：呼叫 API 將下載紀錄回傳至伺服器，以更新下載次數。
        recordDownload(uuid, photoJson);
    }

    // DownloadUtil.downloadByUuidWithCallback() 下載完成後的回調，回傳下載結果與檔案路徑
    private void onFileDownloaded(String uuid, JSONObject photoJson, JSONObject payload, String fileName) {
        // 透過 runOnUiThread() 將後續的 UI 動作交回主執行緒執行
        runOnUiThread(() -> onDownloadFinished(fileName, uuid, photoJson));
    }

    /**********************
     *  下載按鈕點擊 — 流程導覽
     *  1) 驗證必要欄位：authUuid / authName 皆不可為空
     *  2) 檢查是否快速點擊：若 session.isRapidTap() 為真則直接略過
     *  3) 顯示「下載中」的 loading 提示（ProgressDialog）
     *  4) 透過 DownloadUtil.downloadByUuidWithCallback() 開始下載，最後回傳下載結果與檔案路徑
     *     - onFileDownloaded()：僅負責把控制權轉回主執行緒(runOnUiThread)，本身不做任何 UI 操作
     *     - onDownloadFinished()：在主執行緒執行，以 Toast 提示使用者「下載完成」、把檔案送給系統掃描，最後呼叫 recordDownload() 記錄下載行為
     *******************/
    private void onDownloadClick(String authUuid, String authName, String uuid, JSONObject photoJson, View v) {
        // Both values come from the first fileUploadAuth entry read in showPhoto, so a photo
        // without such an entry passes two empty strings and the tap does nothing.
        if (StringUtil.isBlank(authUuid) || StringUtil.isBlank(authName)) return; // 當圖片版本 UUID 或名稱為空則直接略過本次操作
        if (session.isRapidTap()) return; // 當操作太快重複點擊時，直接略過本次操作

        // The dialog stays up through the download and the gallery step; recordDownload closes it
        // on its early return and in both of its API callbacks.
        showLoadingDialog("相片下載中..."); // 開始下載之前，先顯示處理中的畫面

        // fileName from the download callback becomes the path argument that onDownloadFinished
        // logs and hands to the gallery.
        DownloadUtil.downloadByUuidWithCallback(this, (payload, fileName) -> onFileDownloaded(uuid, photoJson, payload, fileName), authUuid, authName);
    }

    /**********************
     *  初始化編輯啟動器 (initPhotoEditLauncher)
     *  註冊 Activity 結果監聽器，當編輯完成後回傳資料，即時更新目前顯示的照片資訊。
     *******************/
    private void initPhotoEditLauncher() {
        // 註冊 Activity 結果監聽器，用來接收編輯完成後回傳的資料
        photoEditLauncher = registerForActivityResult(

                // 使用 StartActivityForResult，定義回傳結果轉換方式
                new ActivityResultContracts.StartActivityForResult(),

                // 當收到回傳的結果後，執行以下程式碼
                result -> onPhotoEdited(result)
        );
    }

    /**********************
     *  套用按鈕樣式
     *  為收藏、下載、編輯、申請遮蔽、上一張及下一張等照片的背景元件套上圓角與明暗背景色。
     *******************/
    private void styleButtons() {
        // Applied once from initPage; the buttons keep this background when showPhoto later shows
        // or hides them.
        ViewStyler.with(this).backgroundColors("#5B5B5B", "#3B3B3B").cornerRadius(50.0F).padding(4.0F, 4.0F, 8.0F, 8.0F).applyTo(new View[]{applyCoverBtn, editBtn, favoriteBtn, downloadBtn});
        // The arrows get an oval shape with ARGB colors whose leading bytes make the black fill
        // translucent: 0x52 is 82 of 255, about 32% opacity, and 0x92 is 146 of 255, about 57%.
        ViewStyler.with(this).backgroundColors("#52000000", "#92000000").shape(ViewStyler.OVAL).padding(4.0F, 4.0F, 8.0F, 8.0F).applyTo(new View[]{previousBtn, nextBtn});
    }

    /**********************
     *  尋找並綁定 View 元件 (findViews)
     *  透過 findViewById() 將畫面上的 UI 元件（按鈕、文字、切換圖示等）綁定到程式變數，以便在程式中動態控制其內容與顯示狀態。
     *******************/
    private void findViews() {
        // 取得主要照片顯示區域的 ImageView，用於顯示相簿中的相片
        photoImageView = findViewById(R.id.photoImage);

        // 取得照片資訊區塊，通常包含照片名稱、觀看次數、收藏與下載數等資訊
        infoLayout = findViewById(R.id.infoLayout);

        // 取得照片名稱顯示文字
        photoNameView = findViewById(R.id.photoNameText);

        // 取得照片觀看次數顯示文字
        viewCountView = findViewById(R.id.viewCountText);

        // 取得「申請遮蔽」按鈕，用於家長端申請遮蔽照片
        applyCoverBtn = findViewById(R.id.applyCoverBtn);

        // 取得「編輯」按鈕，供具有權限的使用者編輯照片資訊
        editBtn = findViewById(R.id.editBtn);

        // 取得「收藏」按鈕區塊，用於點擊收藏或取消收藏照片
        favoriteBtn = findViewById(R.id.favoriteCountBtn);

        // 取得「下載」按鈕區塊，用於下載照片
        downloadBtn = findViewById(R.id.downloadCountBtn);

        // 取得顯示收藏數（favoriteCount）的文字元件
        favoriteCountView = findViewById(R.id.favoriteCountText);

        // 取得顯示下載數（downloadCount）的文字元件
        downloadCountView = findViewById(R.id.downloadCountText);

        // 取得類型標籤顯示文字
        typeTagView = findViewById(R.id.typeTagText);

        // 取得班級標籤顯示文字（相片持有者）
        classTagView = findViewById(R.id.classTagText);

        // 取得照片詳細內容區塊（包含閱讀權限、上傳者、照片資訊等），點擊後可展開或收合
        detailContentLayout = findViewById(R.id.photoDetailContentLayout);

        // 取得「閱讀權限」內容顯示文字（例如「全校閱覽／班級閱覽」）
        readAuthView = findViewById(R.id.readAuthContentText);

        // 取得「上傳者」內容顯示文字（職稱、姓名與上傳時間）
        uploaderView = findViewById(R.id.uploaderContentText);

        // 取得「照片資訊」內容顯示文字（名稱、尺寸與容量）
        photoInfoView = findViewById(R.id.photoInfoContentText);

        // 取得「更多」展開／收合圖示按鈕，用來切換照片詳細內容顯示
        moreIconView = findViewById(R.id.moreBtn);

        // 取得「上一張」按鈕，可切換到相簿中的前一張照片
        previousBtn = findViewById(R.id.previousBtn);

        // 取得「下一張」按鈕，可切換到相簿中的下一張照片
        nextBtn = findViewById(R.id.nextBtn);

        // 取得「收藏」圖示元件，用於顯示收藏狀態
        favoriteIconView = findViewById(R.id.favoriteCountPic);
    }

    // 為展開更多、前一張、後一張等照片詳細內容與切換圖片的元件註冊點擊監聽器。
    private void bindClickListeners() {
        // 展開／收合詳情區塊
        moreIconView.setOnClickListener(this::toggleDetail);

        // 點擊「上一張」按鈕時，顯示相簿中前一張照片
        previousBtn.setOnClickListener(this::showPrevious);

        // 點擊「下一張」按鈕時，顯示相簿中下一張照片
        nextBtn.setOnClickListener(this::showNext);
    }

    /**********************
     *  初始化導覽列 (initNavigationBar)
     *  顯示 NavigationBar 標題與左「返回」鈕。
     *******************/
    private void initNavigationBar() {

        // 建立一個新的 NavigationBar 實例
        final NavigationBar navigationBtn = NavigationBar.newInstance();

        // 定義返回鈕被點擊時要執行的行為，這裡會呼叫 onBackClicked 函式
        final View.OnClickListener onClickListener = this::onBackClicked;

        // 使用 NavigationBar.createButton() 建立返回鈕：
        // R.drawable.icon_chevron_left 表示返回鈕圖示，
        // 最後的 onClickListener 表示點擊事件
        navigationBtn.setLeftView(
                NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null, -1, onClickListener)
        );

        // 設定 NavigationBar 上顯示的標題文字
        navigationBtn.setTitle(titleStr);

        // 取得 FragmentManager，用來管理 Fragment
        FragmentManager fm = getSupportFragmentManager();

        // 開始進行 Fragment 事務操作
        FragmentTransaction ft = fm.beginTransaction();

        // 檢查 modeltopLayout 是否已存在 Fragment
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            // 若不存在，加入目前的 navigationBtn 到指定容器
            ft.add(R.id.modeltopLayout, navigationBtn);
            // 提交 Fragment 事務
            ft.commitAllowingStateLoss();
        } else {
            // 若已存在，取代目前的 Fragment
            ft.replace(R.id.modeltopLayout, navigationBtn);
            // 提交 Fragment 事務
            ft.commitAllowingStateLoss();
        }
    }

    /**********************
     *  顯示照片詳細資訊 (showPhoto)
     *  取出相簿裡指定索引的照片資料，更新畫面上的照片名稱、數量、收藏狀態及作者資訊等。
     *******************/
    private void showPhoto(int index) {
        // A failure anywhere in reading, formatting or loading falls to the catch at the end,
        // which removes the four button listeners.
        try {

            // index must lie within 0 to photos.size()-1; showPrevious and showNext wrap to keep
            // it there, so with 5 photos, next from 4 gives 0 and previous from 0 gives 4.
            final JSONObject photoJson = (JSONObject) photos.get(index); // 從 photos 清單中，取得指定索引的照片資料

            final String uuid = photoJson.optString("uuid"); // 取得該照片的唯一識別碼

            final String picName = photoJson.optString("picName"); // 取得相片名稱

            final String photoStatus = photoJson.optString("photoStatus"); // 取得相片狀態

            final String stds = photoJson.optString("stds"); // 取得相片的持有者

            final String tag = photoJson.optString("tag"); // 取得相片的標籤

            // Held in an AtomicReference so the favorite listener bound below can change it from
            // inside a lambda; a new one is built on every render, so after a redraw the state
            // comes from photoJson's like field.
            final AtomicReference like = new AtomicReference(photoJson.optString("like")); // 使用 AtomicReference 包裝，是否喜歡（1 為喜歡，0 為不喜歡）

            final String type = photoJson.optString("type"); // 閱讀權限（1 為全校閱讀，其他為班級閱讀）

            final String creUser = photoJson.optString("creUser"); // 取得該照片建立者的使用者 ID

            final String creUserPos = photoJson.optString("creUserPos"); // 取得上傳者的職稱

            final String creUserName = photoJson.optString("creUserName"); // 取得上傳者的名稱

            final String creTime = photoJson.optString("creTime"); // 取得相片建立時間的原始字串

            final String formatCreTime = StringUtil.isBlank(creTime) ? "" : DateTools.formatDate(creTime, "yyyy/MM/dd HH:mm"); // 將建立時間轉換為「yyyy/MM/dd HH:mm」格式顯示，如果原始資料為空，則給空字串

            final String seyear = photoJson.optString("seyear"); // 取得相片年度的資料

            // optInt gives 0 when the key is missing or not numeric, so a photo without counts
            // shows zeros.
            int viewCount = photoJson.optInt("viewCount"); // 相片被觀看的次數

            int downloadCount = photoJson.optInt("downloadCount"); // 相片被下載的次數

            int likeCount = photoJson.optInt("likeCount"); // 相片被收藏的次數

            // 檢查 photoJson 裡面有沒有 "fileUploadAuth" 這個欄位，有就取出這個欄位，沒有則建立空的 JSONArray 避免後續程式錯誤。
            JSONArray fileUploadAuth = photoJson.has("fileUploadAuth") ? photoJson.optJSONArray("fileUploadAuth") : new JSONArray();

            // Only the first fileUploadAuth entry feeds the image, the size text and the download;
            // no later entry is read anywhere in this class.
            String fileUploadAuthUuid = fileUploadAuth.length() > 0 ? fileUploadAuth.optJSONObject(0).optString("fileUploadAuthUuid") : ""; // 取相片檔案的唯一識別碼

            String fileUploadAuthName = fileUploadAuth.length() > 0 ? fileUploadAuth.optJSONObject(0).optString("fileUploadAuthName") : ""; // 取相片名稱

            int fileUploadAuthImgWidth = fileUploadAuth.length() > 0 ? fileUploadAuth.optJSONObject(0).optInt("fileUploadAuthImgWidth") : 0; // 取相片影像的寬度

            int fileUploadAuthImgHeight = fileUploadAuth.length() > 0 ? fileUploadAuth.optJSONObject(0).optInt("fileUploadAuthImgHeight") : 0; // 取相片影像的高度

            int fileUploadAuthSize = fileUploadAuth.length() > 0 ? fileUploadAuth.optJSONObject(0).optInt("fileUploadAuthSize") : 0; // 取相片容量的大小

            String lastModified = fileUploadAuth.length() > 0 ? fileUploadAuth.optJSONObject(0).optString("lastModified") : ""; // 取相片最後修改時間

            // 只有切換到不同照片時才記錄觀看，避免重新整理時重複計數
            if (currentIndex != index) {
                // Set before recordView, so that the showPhoto(currentIndex) in its callback finds
                // the same index and records no second view.
                currentIndex = index;
                // 當打開一張相片檔時計算 +1
                recordView(uuid, photoJson);
            }
            // 格式化檔案大小
            String photoInfo;
            // Worked example: 2,621,440 bytes is at least 1,048,576, so it shows as 2.50MB; 51,200
            // bytes shows as 50.00KB; and 0 bytes, as when there is no fileUploadAuth entry, shows
            // as 0.00KB.
            if (fileUploadAuthSize >= 1024 * 1024) {
                photoInfo = String.format("%.2fMB", fileUploadAuthSize / (1024.0 * 1024));
            } else {
                photoInfo = String.format("%.2fKB", fileUploadAuthSize / 1024.0);
            }

            // 顯示或隱藏編輯按鈕。條件：目前為學校端、且相片的學年度等於目前學年度，
            // 且目前使用者為相簿建立者或相片上傳者，才可顯示編輯按鈕。
            if ("sch".equals(userInfo.getRole()) && seyear.equals(userInfo.getSchoolYear()) && (isCreator || userInfo.getUserId().equals(creUser))) {
                // 顯示 可以編輯相片資訊的按鈕
                editBtn.setVisibility(View.VISIBLE);
            } else {
                // 隱藏 可以編輯相片資訊的按鈕
                editBtn.setVisibility(View.GONE);
            }

            // 顯示或隱藏「申請遮蔽」按鈕。僅家長端顯示，供家長申請遮蔽照片。
            applyCoverBtn.setVisibility("par".equals(userInfo.getRole()) ? View.VISIBLE : View.GONE);

            // 設定相片名稱至畫面上顯示
            photoNameView.setText(picName);

            // 顯示每張相片的觀看次數，格式為「瀏覽次數 xx」，例如「瀏覽次數 20」。
            viewCountView.setText(String.format("瀏覽次數 %s", viewCount));

            // 當 like 為 "1" 表示已收藏，收藏按鈕顯示為「已收藏」圖示；否則顯示「未收藏」圖示。
            favoriteIconView.setImageResource("1".equals(like.get()) ? R.drawable.icon_album_favorite_count_select : R.drawable.icon_album_favorite_count);

            // 顯示每張相片被收藏次數
            favoriteCountView.setText(String.valueOf(likeCount));

            // 顯示每張相片被下載次數
            downloadCountView.setText(String.valueOf(downloadCount));

            // 設定相片標籤至畫面上顯示
            typeTagView.setText(tag);

            // 設定相片持有者至畫面上顯示
            classTagView.setText(stds);

            // 設定相片權限為全校或班級，至畫面上顯示
            String readAuth = "1".equals(type) ? "全校閱覽" : "班級閱覽";
            // A type of "1" selects the whole-school label; any other value, a missing type
            // included, selects the class label.
            readAuthView.setText(readAuth);

            // 顯示每張相片的上傳者資訊，格式為「職稱 姓名 上傳時間」
            uploaderView.setText(String.format("%s %s %s", creUserPos, creUserName, formatCreTime));

            // 將相片資訊組合顯示成「名稱 寬x高 容量」格式
            photoInfoView.setText(String.format("%s %sx%s %s", fileUploadAuthName, fileUploadAuthImgWidth, fileUploadAuthImgHeight, photoInfo));

            // 此區塊負責將遠端的圖片地址透過 Glide 載入，並在 ImageView 中顯示。
            if (!StringUtil.isBlank(fileUploadAuth.length() > 0 ? fileUploadAuthUuid : "")) { // 如果 fileUploadAuthUuid 不是空值
                // The address is the server base followed by /web-root/open/file/d/ and the file
                // uuid, so a base B and uuid U give B/web-root/open/file/d/U.
                final String url = session.getTargetUrlBase().concat("/web-root/open/file/d/" + fileUploadAuthUuid); // 組合圖片的完整網址
                final String sign = PermissionChecker.getSignatureKey(url, fileUploadAuthName, lastModified); // 以圖片網址、檔案名稱與修改時間產生快取簽章

                // With a blank key no signature is set, so Glide falls back to identifying cached
                // copies by the URL alone.
                if (StringUtil.isBlank(sign)) { // 如果簽章是空值
                    Glide.with(this) // 不帶簽章直接載入圖片
                            .load(url)
                            .error(R.drawable.icon_picture)
                            .into(photoImageView);  // 指定圖片要顯示在哪個圖片元件上
                } else { // 如果簽章有值
                    Glide.with(this) // 將遠端圖片與其對應的簽章一起載入
                            .load(url)
                            .signature(new ObjectKey(sign)) // 簽章是 Glide 用來比對圖片快取的條件，網址與簽章都相同才會使用快取
                            .error(R.drawable.icon_picture)
                            .into(photoImageView); // 指定圖片要顯示在哪個圖片元件上
                }
            } else{ // 如果 fileUploadAuthUuid 是空值
                // With no file entry or a blank uuid the placeholder drawable is shown directly
                // and nothing is fetched.
                Glide.with(this) // 顯示預設的圖片
                        .load(R.drawable.icon_picture)
                        .into(photoImageView);  // 指定圖片要顯示在哪個圖片元件上
            }

            // 點擊「申請遮蔽」按鈕時，開啟遮蔽申請。（只有家長端才會看到此按鈕）
            applyCoverBtn.setOnClickListener(v -> onApplyCoverClick(photoJson, v));

            // 點擊「編輯」按鈕時，顯示編輯功能。（只有具編輯權限的使用者才會看到此按鈕）
            editBtn.setOnClickListener(v -> onEditClick(photoJson, v));

            // 點擊「收藏」按鈕時，呼叫收藏方法 addFavorite() 或 removeFavorite()。根據目前的收藏狀態判斷是要新增還是移除收藏。
            favoriteBtn.setOnClickListener(v -> onFavoriteClick(like, uuid, photoJson, v));

            // 點擊「下載」按鈕時，呼叫下載方法 onDownloadClick()，讓使用者可以將照片下載到裝置。
            downloadBtn.setOnClickListener(v -> onDownloadClick(fileUploadAuthUuid, fileUploadAuthName, uuid, photoJson, v));
        } catch (Exception e) {
            // The buttons keep whatever visibility they had before the failure.
            e.printStackTrace();

            // Clearing the listeners makes these buttons do nothing until a later successful
            // showPhoto binds them again.
            applyCoverBtn.setOnClickListener(null);
            editBtn.setOnClickListener(null);
            favoriteBtn.setOnClickListener(null);
            downloadBtn.setOnClickListener(null);
        }
    }

    /**********************
     *  顯示Loading視窗
     *******************/
    private void showLoadingDialog(String message) {
        // One dialog is reused; if it is already showing, the new message is not applied, so a
        // favorite tap during a download keeps the download text.
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);
        }
        if (!loadingDialog.isShowing()) {
            loadingDialog.setCancelable(false);
            loadingDialog.setMessage(message);
            loadingDialog.show();
        }
    }

    /**********************
     *  關閉 Loading Dialog
     *******************/
    private void dismissLoadingDialog() {
        // Does nothing when no dialog exists or it is already hidden, which lets every callback
        // call it without checking first.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**********************
     *  加入收藏 (addFavorite)
     *******************/
    private void addFavorite(String uuid, JSONObject photoJson) {
        try {
            // A blank uuid returns before the dialog opens, so no loading dialog is left on
            // screen.
            if (StringUtil.isBlank(uuid)) return;

            // 開始呼叫 API 之前,先顯示處理中的畫面，讓使用者有正在處理的感受
            showLoadingDialog(getString(R.string.loading));

            JSONObject apiParams = new JSONObject();
            apiParams.put("uuid", uuid);

            // resolvePath receives a template that contains the {router} and {auth} placeholders;
            // api1 is the request sent when like turns to "1".
            String apiUri = AlbumDataStore.resolvePath("b/album/{router}/{auth}/album901/u/api1");
            // The access token is read from session at the moment each request is built.
            new ApiRequest(session.getTargetUrlBase(), apiUri)
                    .setParams(apiParams)
                    .setAccessToken(session.getAccessToken())
                    .executeRequest("POST", new ApiRequest.ResultCallback() {
                        @Override
                        public void onSuccess(JSONArray responseArray, JSONObject responseObject) {
                            AppLog.debug("API_SUCCESS", "api1 = " + responseArray.toString());

                            try {
                                // An empty reply array leaves likeCount as it was and skips the
                                // redraw, though finally still closes the dialog.
                                if (responseArray.length() > 0) {
                                    // 取得最新資料
                                    int likeCount = responseArray.optJSONObject(0).optInt("likeCount");
                                    // The count goes into the shared photoJson before the redraw;
                                    // if the user has paged away in the meantime, the redraw shows
                                    // the current photo and only the stored count belongs to the
                                    // earlier one.
                                    photoJson.put("likeCount", likeCount);
                                    // 重新顯示照片資料
                                    showPhoto(currentIndex);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                dismissLoadingDialog();
                            }
                        }

                        @Override
                        public void onError(String errorMessage) {
                            AppLog.debug("API_FAIL", "api1 = " + errorMessage);
                            dismissLoadingDialog();
                            try {
                                // Rolls like back to "0", its value before the add; showPhoto
                                // builds a fresh AtomicReference from it, so both the icon and the
                                // next tap see an unfavorited photo.
                                photoJson.put("like", "0");
                                showPhoto(currentIndex);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            StyledDialogBuilder.with(AlbumPhotoDetailActivity.this)
                                    .setTitle(getString(R.string.error))
                                    .setMessageText(errorMessage)
                                    .show();
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 設定相片瀏覽數 + 1
     * 當打開一張相片時計算觀看次數 +1
     * @param uuid 照片的 uuid
     */
    private void recordView(String uuid, JSONObject photoJson) {
        // No loading dialog is shown here; this runs on each change of currentIndex, the first
        // render from initPage included.
        try {
            JSONObject apiParams = new JSONObject();
            apiParams.put("uuid", uuid);

            String apiUri = AlbumDataStore.resolvePath("b/album/{router}/{auth}/album901/u/api6");
            new ApiRequest(session.getTargetUrlBase(), apiUri)
                    .setParams(apiParams)
                    .setAccessToken(session.getAccessToken())
                    .executeRequest("POST", new ApiRequest.ResultCallback() {
                        @Override
                        public void onSuccess(JSONArray responseArray, JSONObject responseObject) {
                            AppLog.debug("API_SUCCESS", "api6 = " + responseArray.toString());

                            try {
                                if (responseArray.length() > 0) {
                                    // 取得最新資料
                                    int viewCount = responseArray.optJSONObject(0).optInt("viewCount");
                                    // Stored in the same photoJson that showPhoto passed in, so
                                    // returning to this photo later shows the server's count.
                                    photoJson.put("viewCount", viewCount);
                                    // 重新顯示照片資料
                                    showPhoto(currentIndex);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(String errorMessage) {
                            AppLog.debug("API_FAIL", "api6 = " + errorMessage);
                            // A failed view record opens an error dialog but leaves the shown
                            // counts as they were.
                            StyledDialogBuilder.with(AlbumPhotoDetailActivity.this)
                                    .setTitle(getString(R.string.error))
                                    .setMessageText(errorMessage)
                                    .show();
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**********************
     *  記錄下載 (recordDownload)
     *******************/
    private void recordDownload(String uuid, JSONObject photoJson) {
        try {
            // This early return still closes the dialog opened by onDownloadClick, because this
            // method ends that download flow.
            if (StringUtil.isBlank(uuid) || photoJson == null) {
                dismissLoadingDialog();
                return;
            }

            JSONObject apiParams = new JSONObject();
            apiParams.put("uuid", uuid);

            // Unlike the other three requests in this class, this one is sent as a GET with
            // setPayload instead of a POST with setParams.
            String apiUri = AlbumDataStore.resolvePath("b/album/{router}/{auth}/album901/r/api4");
            new ApiRequest(session.getTargetUrlBase(), apiUri)
                    .setPayload(apiParams)
                    .setAccessToken(session.getAccessToken())
                    .executeRequest("GET", new ApiRequest.ResultCallback() {
                        @Override
                        public void onSuccess(JSONArray responseArray, JSONObject responseObject) {
                            AppLog.debug("API_SUCCESS", "api4 = " + responseArray.toString());

                            try {
                                if (responseArray.length() > 0) {
                                    // 取得最新資料
                                    int downloadCount = responseArray.optJSONObject(0).optInt("downloadCount");
                                    // The downloadCount from the reply replaces the stored value,
                                    // and the redraw shows it on the download button.
                                    photoJson.put("downloadCount", downloadCount);
                                    // 重新顯示照片資料
                                    showPhoto(currentIndex);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                // 關閉下載時顯示的處理中畫面
                                dismissLoadingDialog();
                            }
                        }

                        @Override
                        public void onError(String errorMessage) {
                            AppLog.debug("API_FAIL", "api4 = " + errorMessage);
                            dismissLoadingDialog();
                            StyledDialogBuilder.with(AlbumPhotoDetailActivity.this)
                                    .setTitle(getString(R.string.error))
                                    .setMessageText(errorMessage)
                                    .show();
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**********************
     *  移除收藏 (removeFavorite)
     *******************/
    private void removeFavorite(String uuid, JSONObject photoJson) {
        try {
            // A blank uuid returns before any dialog or request, mirroring addFavorite.
            if (StringUtil.isBlank(uuid)) return;

            // 開始呼叫 API 之前,先顯示處理中的畫面，讓使用者有正在處理的感受
            showLoadingDialog(getString(R.string.loading));

            JSONObject apiParams = new JSONObject();
            apiParams.put("uuid", uuid);

            // api2 is the request sent when like turns to "0".
            String apiUri = AlbumDataStore.resolvePath("b/album/{router}/{auth}/album901/u/api2");
            new ApiRequest(session.getTargetUrlBase(), apiUri)
                    .setParams(apiParams)
                    .setAccessToken(session.getAccessToken())
                    .executeRequest("POST", new ApiRequest.ResultCallback() {
                        @Override
                        public void onSuccess(JSONArray responseArray, JSONObject responseObject) {
                            AppLog.debug("API_SUCCESS", "api2 = " + responseArray.toString());

                            try {
                                if (responseArray.length() > 0) {
                                    // 取得最新資料
                                    int likeCount = responseArray.optJSONObject(0).optInt("likeCount");
                                    // The likeCount from the reply, for example 4 after removing
                                    // one of 5, is what the favorite count shows after the redraw.
                                    photoJson.put("likeCount", likeCount);
                                    // 重新顯示照片資料
                                    showPhoto(currentIndex);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                dismissLoadingDialog();
                            }
                        }

                        @Override
                        public void onError(String errorMessage) {
                            AppLog.debug("API_FAIL", "api2 = " + errorMessage);
                            dismissLoadingDialog();
                            try {
                                // Rolls like back to "1", the state before the removal was
                                // attempted, so the redraw shows the favorited icon again.
                                photoJson.put("like", "1");
                                showPhoto(currentIndex);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            StyledDialogBuilder.with(AlbumPhotoDetailActivity.this)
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
     * Public, and it only calls finish, so no result is set for the caller.
     */
    public void closePage() {
        // 結束當前的 Activity 並返回上一頁
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 設定頁面的版面配置
        setContentView(R.layout.activity_album_photo_detail);

        // setContentView must run first, because findViews inside initPage looks up views in this
        // layout.
        initPage();

    }



}
