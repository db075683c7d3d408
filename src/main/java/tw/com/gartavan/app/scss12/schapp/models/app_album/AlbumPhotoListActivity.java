/*
 * Shows one album's photos in a RecyclerView, loading them from the school or the personal album
 * endpoint according to albumType. Users can switch between a one-column list and a two-span
 * staggered grid. Every onResume clears any selection and reloads the list. renderPhotos filters
 * the records and hands them to the adapter, whose bind callback draws each row. In select mode up
 * to 15 photo objects gather in selectedPhotos; the delete and download batches walk that list,
 * and onBatchDone counts finished requests in finishedCount against its size. Uploads pass picked
 * files through a token request, an UploadRequest whose "uploadPhoto" outcome arrives in
 * onSuccess2 or onFailure, and one save call once pendingUploadCount matches the collected uuids.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_album;

import data.AlbumDataStore;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import app.api.UploadRequest;
import app.core.AppGlobals;
import app.core.AppLog;
import app.date.DateTools;
import app.download.DownloadUtil;
import app.download.FileUtil;
import app.core2.AccountManager;
import app.listener.ApiCallback;
import app.ui.StyledDialogBuilder;
import app.ui.ViewStyler;

import api.client.ApiRequest;

import base.BaseActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.flexbox.FlexboxLayout;
import com.makeramen.roundedimageview.RoundedImageView;

import androidx.activity.result.contract.ActivityResultContracts;

import headshot.PermissionChecker;

import adapter.ItemHolder;
import adapter.RecyclerAdapter;

import app.codec.ParamCodec;

import user.UserInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * Implements ApiCallback so the UploadRequest built with this activity can report upload outcomes
 * through onSuccess2 and onFailure under the api name it was given.
 */
public class AlbumPhotoListActivity extends BaseActivity implements ApiCallback {
    /**
     * Keeps only the text after the last dot of the class name. For "a.b.AlbumPhotoListActivity"
     * that is "AlbumPhotoListActivity"; with no dot, lastIndexOf gives -1, and adding 1 keeps the
     * whole name.
     */
    private final String logTag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private AppGlobals session;
    private UserInfo userInfo;
    private ProgressDialog loadingDialog;
    /**
     * Turns the picker's Uris into Files and starts the picker with pickPhotosLauncher.
     */
    private FileUtil photoPicker;

    // Views
    private ImageView backBtn, editBtn, columnToggleBtn;
    /**
     * nodataLayout is a text view; fillAlbumInfo replaces its text for users who may upload.
     */
    private AlleTextView albumTitleText, albumSubTitleText, selectBtn, selectText, nodataLayout;
    private AlleTextView cancelBtn, deleteBtn, downloadBtn;
    private RecyclerView recyclerView;
    private LinearLayout addBtn, selectLayout;

    // Adapter
    private RecyclerAdapter photoAdapter;
    /**
     * layoutType takes these values.
     */
    public final int columnType = 0;
    /**
     * These two values also serve as the adapter's view type, so getLayoutId maps 0 to the column
     * item layout and 1 to the waterfall item layout.
     */
    public final int waterfallType = 1;
    /**
     * Starts as columnType, which matches the "column" tag that setupNavigationBar puts on
     * columnToggleBtn.
     */
    private int layoutType = columnType;

    // Data
    private String albumType = "";
    /**
     * Starts as an empty object, so if parsing the intent fails, every optString read on it
     * returns "" instead of throwing.
     */
    private JSONObject albumData = new JSONObject();
    /**
     * Set in fillAlbumInfo by comparing the current user id with the album's creUser. It later
     * decides edit and delete rights and is passed on to the detail screen.
     */
    private boolean isAlbumCreator = false;
    private boolean selectMode = false;
    /**
     * Holds the same JSONObject instances the adapter binds. contains and remove rely on
     * JSONObject equality, which org.json leaves as identity, so a reload's fresh objects never
     * match an old selection.
     */
    private List selectedPhotos = new ArrayList();
    /**
     * Collects the uuid that each successful upload returns as its title; cleared at the start of
     * every picker batch.
     */
    private List uploadedFileUuids = new ArrayList();
    /**
     * Cap on selected photos; onPhotoClick ignores further additions once the size reaches it, and
     * the counter text shows it as the denominator.
     */
    private final int maxSelectCount = 15;
    /**
     * Starts at the number of picked files and drops by one for each missing file or failed
     * upload. When it equals uploadedFileUuids.size(), every remaining file has succeeded.
     * Example: 3 files with one failure gives 2 pending and 2 uploaded, which triggers the save.
     */
    private int pendingUploadCount = 0;
    /**
     * Shared by the delete and the download batch. Each batch resets it to 0 before sending its
     * requests, and onBatchDone increments it once per response.
     */
    private int finishedCount = 0;

    // Activity Launcher
    private ActivityResultLauncher pickPhotosLauncher;
    /**
     * Returns from AlbumEditActivity with the possibly changed album type and data.
     */
    private ActivityResultLauncher editLauncher;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_photo_list);
        // All setup, including launcher registration, runs inside onCreate, which the activity
        // result API requires before the activity is started.
        initialize();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Leaves select mode and clears the selection before the list is replaced. This relies on
        // initialize having already created photoAdapter, because the cancel handler calls
        // notifyDataSetChanged on it.
        cancelBtn.performClick();
        // Reloads on every resume, so returning from the detail, edit or search screen shows the
        // server's current photos.
        if("school".equals(albumType)) {
            loadSchoolPhotos(albumData.optString("uuid"));
        }
        else {
            loadUserPhotos(albumData.optString("uuid"));
        }
    }

    /**
     * The order matters: intent data must be parsed before fillAlbumInfo reads it, views must be
     * bound before they are styled or given listeners, and refreshList creates the adapter that
     * onResume's reset later needs.
     */
    private void initialize() {
        try {
            session = AppGlobals.getInstance();
            userInfo = AccountManager.getInstance().getCurrentUser();
            photoPicker = new FileUtil(this);
            parseIntentData();
            bindViews();
            applyButtonBackgrounds();
            setClickListeners();
            registerLaunchers();
            setupNavigationBar();
            fillAlbumInfo();
            refreshList();
        } catch (Exception e) {
            // An exception here skips every later setup step, leaving views or the adapter unset.
            e.printStackTrace();
        }
    }

    private void registerLaunchers() {
        // The picker contract caps one pick at 50 items. An empty result, as when the user backs
        // out, only logs.
        pickPhotosLauncher = registerForActivityResult(new ActivityResultContracts.PickMultipleVisualMedia(50), uris -> {
            if(!uris.isEmpty()) {
                // Photo Picker
                AppLog.debug("PhotoPicker", "Number of items selected: " + uris.size());
                photoPicker.setUris(uris.toArray(new Uri[0]));
                File[] files = photoPicker.getFiles();
                if(files != null) {
                    // The counter is set to the full file count before any upload starts, so an
                    // early response cannot reach the completion check while the count is still
                    // too low.
                    pendingUploadCount = files.length;
                    uploadedFileUuids.clear();
                    for(int i = 0; i < files.length; i++) {
                        File result = files[i];
                        // A file that FileUtil could not materialise is dropped from the batch by
                        // lowering the pending count, without sending a request.
                        if(result.exists()) {
                            String filePath = result.getAbsolutePath();
                            AppLog.debug("PhotoPicker", "filePath = " + filePath);
                            // Each file starts its own token-then-upload chain; responses can
                            // arrive in any order, so the shared counters, not the loop, decide
                            // when the batch ends.
                            uploadPhotoFile(filePath);
                        }
                        else {
                            pendingUploadCount--;
                        }
                    }
                }
            } else {
                AppLog.debug("PhotoPicker", "No media selected");
            }
        });
        // The activity result is delivered before onResume runs, so the reload there already uses
        // the updated uuid and type.
        editLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            try {
                if(result.getResultCode() == RESULT_OK && result.getData() != null) {
                    Intent data = result.getData();
                    albumType = data.getStringExtra("albumType");
                    // Keeps the current albumData when the result carries no "albumData" extra.
                    // Malformed JSON throws here and is caught, leaving both fields as they were
                    // set before the throw.
                    albumData = data.hasExtra("albumData") ? new JSONObject(data.getStringExtra("albumData")) : albumData;
                    fillAlbumInfo();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Gives each button two background colours, a corner radius or oval shape, and padding through
     * the ViewStyler builder; addBtn gets the oval.
     */
    private void applyButtonBackgrounds() {
        ViewStyler.with(this)
                .backgroundColors("#D1EAF1", "#B1CAD1")
                .cornerRadius(8f)
                .padding(2f, 2f, 12f, 12f)
                .applyTo(selectBtn);

        ViewStyler.with(this)
                .backgroundColors("#007BA1", "#005B81")
                .shape(ViewStyler.OVAL)
                .applyTo(addBtn);

        ViewStyler.with(this)
                .backgroundColors("#AFAFAF", "#8F8F8F")
                .cornerRadius(50f)
                .padding(6f, 6f, 25f, 25f)
                .applyTo(cancelBtn);

        ViewStyler.with(this)
                .backgroundColors("#EF3D3D", "#CF1D1D")
                .cornerRadius(50f)
                .padding(6f, 6f, 16f, 16f)
                .applyTo(deleteBtn);

        ViewStyler.with(this)
                .backgroundColors("#0DAFD7", "#0D8FB7")
                .cornerRadius(50f)
                .padding(6f, 6f, 16f, 16f)
                .applyTo(downloadBtn);
    }

    private void parseIntentData() {
        try {
            // If the albumData extra is missing or malformed, the JSONObject constructor throws;
            // albumData then keeps its empty default while albumType stays as read.
            albumType = getIntent().getStringExtra("albumType");
            albumData = new JSONObject(getIntent().getStringExtra("albumData"));
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void bindViews() {
        backBtn = findViewById(R.id.backBtn);
        albumTitleText = findViewById(R.id.albumTitleText);
        editBtn = findViewById(R.id.editBtn);
        albumSubTitleText = findViewById(R.id.albumSubTitleText);
        selectBtn = findViewById(R.id.selectBtn);
        recyclerView = findViewById(R.id.albumRecyclerView);
        addBtn = findViewById(R.id.addBtn);
        selectLayout = findViewById(R.id.selectLayout);
        cancelBtn = findViewById(R.id.cancelBtn);
        selectText = findViewById(R.id.selectText);
        deleteBtn = findViewById(R.id.deleteBtn);
        downloadBtn = findViewById(R.id.downloadBtn);
        nodataLayout = findViewById(R.id.nodataLayout);
    }

    private void setClickListeners() {
        // Every handler is a method reference, so each button's behaviour lives in the matching
        // on…Click method below.
        backBtn.setOnClickListener(this::onBackClick);
        editBtn.setOnClickListener(this::onEditClick);
        selectBtn.setOnClickListener(this::onSelectClick);
        addBtn.setOnClickListener(this::onAddClick);
        cancelBtn.setOnClickListener(this::onCancelSelectClick);
        deleteBtn.setOnClickListener(this::onDeleteClick);
        downloadBtn.setOnClickListener(this::onDownloadClick);
    }

    private void setupNavigationBar() {
        // The search and toggle buttons share one size from the pic_size dimension; the two
        // margins space them on the bar's right side.
        float navBtnSize = getResources().getDimension(R.dimen.pic_size);
        float margin = ViewStyler.with(this).getDimen(R.dimen.margin_plus_half);
        float margin2 = ViewStyler.with(this).getDimen(R.dimen.margin_triple);

        NavigationBar navigationBar = NavigationBar.newInstance();

        navigationBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null, Color.WHITE, this::onNavBackClick));
        columnToggleBtn = NavigationBar.createButton(this, R.drawable.icon_album_photo_column_type, navBtnSize, navBtnSize, Color.WHITE, this::onColumnToggleClick);
        // toggleLayout reads this tag, not layoutType, to decide which layout comes next.
        columnToggleBtn.setTag("column");
        // Search is added to the right side first and the toggle after it, each with its own
        // margin.
        navigationBar.setRightView(NavigationBar.createButton(this, R.drawable.icon_search1, navBtnSize, navBtnSize, Color.WHITE, this::onSearchClick), margin);
        navigationBar.setRightView(columnToggleBtn, margin2);
        navigationBar.setBarColor(AlbumDataStore.moduleStyle);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        // Adds the bar when the container is empty and replaces any fragment already there, so the
        // container never holds two bars. commitAllowingStateLoss lets the commit go through even
        // after state has been saved.
        if(fm.findFragmentById(R.id.modeltopLayout) == null) {
            fragmentTransaction.add(R.id.modeltopLayout, navigationBar);
            fragmentTransaction.commitAllowingStateLoss();
        }
        else {
            fragmentTransaction.replace(R.id.modeltopLayout, navigationBar);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    /**
     * Fills the header from albumData and reveals controls by role. For role "sch", upload and
     * delete show in any school album but only in personal albums the user created. Edit also
     * needs the album's seyear to match the user's school year. This method only ever makes
     * controls visible, so calling it again after an edit hides nothing.
     */
    private void fillAlbumInfo() {
        String seyear = albumData.optString("seyear");
        String albumName = albumData.optString("albumName");
        String clsname = albumData.optString("clsname");
        String creUser = albumData.optString("creUser");
        String creUserName = albumData.optString("creUserName");
        // The pattern string goes to DateTools as is; the resulting text is only shown in the
        // subtitle.
        String creTime = DateTools.formatDate(albumData.optString("creTime"), "YYY-MM-dd");
        isAlbumCreator = userInfo.getUserId().equals(creUser);

        albumTitleText.setText(albumName);
        if("school".equals(albumType)) {
            // School albums show year, creator and date; personal albums below also insert the
            // class name after the year, joined by a dash.
            albumSubTitleText.setText(String.format("%s %s %s", seyear, creUserName, creTime));
            if("sch".equals(userInfo.getRole())) {
                nodataLayout.setText("暫無相片\n從下方+上傳新相片");
                addBtn.setVisibility(View.VISIBLE);
                deleteBtn.setVisibility(View.VISIBLE);
            }
        }
        else {
            albumSubTitleText.setText(String.format("%s-%s %s %s", seyear, clsname, creUserName, creTime));
            if("sch".equals(userInfo.getRole()) && isAlbumCreator) {
                nodataLayout.setText("暫無相片\n從下方+上傳新相片");
                addBtn.setVisibility(View.VISIBLE);
                deleteBtn.setVisibility(View.VISIBLE);
            }
        }
        if("sch".equals(userInfo.getRole()) && seyear.equals(userInfo.getSchoolYear()) && isAlbumCreator) {
            editBtn.setVisibility(View.VISIBLE);
        }
    }

    private void onBackClick(View v) {
        // isRapidTap filters repeated taps so one quick double tap does not run the action twice.
        if(session.isRapidTap()) return;
        goBack();
    }

    private void onEditClick(View v) {
        if(session.isRapidTap()) return;
        // Sends the album as a JSON string with editType "edit"; editLauncher applies whatever the
        // edit screen returns.
        Intent intent = new Intent(this, AlbumEditActivity.class);
        intent.putExtra("editType", "edit");
        intent.putExtra("albumType", albumType);
        intent.putExtra("albumData", albumData.toString());
        editLauncher.launch(intent);
    }

    /**
     * Enters select mode with an empty selection. No adapter refresh is needed, since with nothing
     * selected no row shows a selected tag.
     */
    private void onSelectClick(View v) {
        if(session.isRapidTap()) return;
        selectBtn.setVisibility(View.GONE);
        selectLayout.setVisibility(View.VISIBLE);
        selectMode = true;
        selectedPhotos.clear();
        // Counter text built from the selected count and maxSelectCount, starting at 0 of 15.
        selectText.setText(String.format("已選%s/%s張照片", 0, maxSelectCount));
    }

    private void onAddClick(View v) {
        if(session.isRapidTap()) return;
        photoPicker.pickImage(pickPhotosLauncher);
    }

    /**
     * Has no rapid-tap guard, so onResume and onBatchDone can call performClick on it
     * programmatically at any time. It leaves select mode and rebinds every row so the selected
     * tags disappear.
     */
    private void onCancelSelectClick(View v) {
        selectBtn.setVisibility(View.VISIBLE);
        selectLayout.setVisibility(View.GONE);
        selectMode = false;
        selectedPhotos.clear();
        photoAdapter.notifyDataSetChanged();
    }

    private void onDeleteClick(View v) {
        // The empty check comes before the rapid-tap guard, so the toast shows on every tap.
        if(selectedPhotos.size() == 0) {
            Toast.makeText(this, "請選擇相片！", Toast.LENGTH_SHORT).show();
        }
        else {
            if(session.isRapidTap()) return;
            StyledDialogBuilder.with(this)
                    .setCancelable(Boolean.FALSE)
                    .setMessageText("確定刪除相片？")
                    .setConfirmButton("是", view -> {
                        try {
                            // The raw list is cast to List<JSONObject>, which holds because
                            // onPhotoClick only ever adds JSONObjects.
                            for(JSONObject photoData : (List<JSONObject>)selectedPhotos) {
                                String creUuid = photoData.optString("creUser");
                                // Checks the whole selection before sending anything. The album
                                // creator may delete any photo; anyone else only photos whose
                                // creUser is their own id. A single disallowed photo cancels the
                                // batch, so no partial delete happens.
                                if(!isAlbumCreator && !userInfo.getUserId().equals(creUuid)) {
                                    StyledDialogBuilder.with(this)
                                            .setCancelable(Boolean.FALSE)
                                            .setMessageText("不可刪除，選取照片包含非使用者創建的照片！")
                                            .show();
                                    return;
                                }
                            }

                            // Resetting before the loop lets onBatchDone count one response per
                            // selected photo, successful or failed, and reload once the count
                            // reaches the selection size.
                            finishedCount = 0;
                            for(JSONObject photoData : (List<JSONObject>)selectedPhotos) {
                                String uuid = photoData.optString("uuid");
                                if("school".equals(albumType)) {
                                    deleteSchoolPhoto(uuid);
                                }
                                else {
                                    deleteUserPhoto(uuid);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    })
                    .setCancelButton("否", null)
                    .show();
        }
    }

    private void onDownloadClick(View v) {
        if(selectedPhotos.size() == 0) {
            Toast.makeText(this, "請選擇相片！", Toast.LENGTH_SHORT).show();
        }
        else {
            if(session.isRapidTap()) return;
            StyledDialogBuilder.with(this)
                    .setCancelable(Boolean.FALSE)
                    .setMessageText("確定下載相片？")
                    .setConfirmButton("是", view -> {
                        try {
                            // One loading dialog covers the whole batch; onBatchDone dismisses it
                            // after the last photo's count request returns.
                            showLoading("相片下載中...");
                            finishedCount = 0;
                            for(JSONObject photoData : (List<JSONObject>)selectedPhotos) {
                                String photoId = photoData.optString("uuid");
                                // Uses only the first fileUploadAuth entry. A missing or empty
                                // array leaves both the uuid and the name as "" for the download
                                // call.
                                JSONArray jsonArray = photoData.has("fileUploadAuth") ? photoData.optJSONArray("fileUploadAuth") : new JSONArray();
                                String filePathAuthUuid = jsonArray.length() > 0 ? jsonArray.optJSONObject(0).optString("fileUploadAuthUuid") : "";
                                String filePathAuthName = jsonArray.length() > 0 ? jsonArray.optJSONObject(0).optString("fileUploadAuthName") : "";
                                DownloadUtil.downloadByUuidWithCallback(this,
                                        (fileData, path) -> {
                                            AppLog.debug(logTag, "path = " + path);
                                            // On API 29 and above the returned path is parsed as a
                                            // Uri and registered with the gallery; on older
                                            // versions the file at that path is copied into the
                                            // gallery.
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                                Uri fileUri = Uri.parse(path);
                                                FileUtil.addToGallery(this, fileUri);
                                            } else {
                                                try {
                                                    FileUtil.copyToGallery(this, FileUtil.toFile(path));
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            // Runs after each saved file, refreshes that photo's
                                            // download count, and ends in onBatchDone("download"),
                                            // which closes the batch.
                                            fetchDownloadCount(photoId, photoData);
                                        }, filePathAuthUuid, filePathAuthName);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    })
                    .setCancelButton("否", null)
                    .show();
        }
    }

    private void onNavBackClick(View v) {
        goBack();
    }

    private void onColumnToggleClick(View v) {
        toggleLayout();
    }

    private void onSearchClick(View v) {
        openSearch();
    }

    /**
     * Stores the type and rebuilds the layout manager; the adapter picks up the new row layout
     * through its view type provider.
     */
    public void setLayoutType(int layoutType) {
        this.layoutType = layoutType;
        refreshList();
    }

    public void openSearch() {
        if(session.isRapidTap()) return;
        Intent intent = new Intent(this, AlbumSearchActivity.class);
        startActivity(intent);
    }

    /**
     * Example: starting from the "column" tag, the first tap sets "waterfall", swaps the icon and
     * switches to the two-span grid; the next tap goes back.
     */
    public void toggleLayout() {
        if("waterfall".equals(columnToggleBtn.getTag())) {
            columnToggleBtn.setTag("column");
            columnToggleBtn.setImageResource(R.drawable.icon_album_photo_column_type);
            setLayoutType(columnType);
        }
        else {
            columnToggleBtn.setTag("waterfall");
            columnToggleBtn.setImageResource(R.drawable.icon_album_photo_waterfall_type);
            setLayoutType(waterfallType);
        }
    }

    public void goBack() {
        finish();
    }

    /**
     * Keeps only records whose photoStatus is "1". The title then shows the album name with that
     * count, such as "Trip(12)". An empty result hides the select button and shows the no-data
     * text.
     */
    private void renderPhotos(JSONArray para) {
        try {
            List items = new ArrayList();
            for (int i = 0; i < para.length(); i++) {
                JSONObject photoData = para.optJSONObject(i);
                if("1".equals(photoData.optString("photoStatus"))) {
                    items.add(photoData);
                }
            }

            albumTitleText.setText(String.format("%s(%s)", albumData.optString("albumName"), items.size()));
            selectBtn.setVisibility(items.size() > 0 ? View.VISIBLE : View.GONE);
            nodataLayout.setVisibility(items.size() == 0 ? View.VISIBLE : View.GONE);
            // refreshList runs before setData so the adapter already exists when the filtered list
            // is handed to it.
            refreshList();
            photoAdapter.setData(items);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A new layout manager is built on every call. The adapter is created once and reused, and
     * notifyDataSetChanged makes every row rebind with the current layout type.
     */
    private void refreshList() {
        try {
            if (layoutType == columnType) {
                recyclerView.setLayoutManager(new LinearLayoutManager(this));
            } else {
                // Two vertical spans with GAP_HANDLING_NONE, so the grid does not move items
                // between spans by itself when gaps appear.
                StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, RecyclerView.VERTICAL);
                layoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
                recyclerView.setLayoutManager(layoutManager);
            }

            if (photoAdapter == null) {
                photoAdapter = new RecyclerAdapter(this, new RecyclerAdapter.ViewTypeProvider() {
                    @Override
                    public int getItemViewType(int position) {
                        // Every position gets the same view type, so the whole list switches
                        // layout together whenever layoutType changes.
                        return layoutType;
                    }

                    @Override
                    public int getLayoutId(int layoutType) {
                        if(layoutType == columnType) {
                            return R.layout.item_album_photo_column;
                        }
                        else {
                            return R.layout.item_album_photo_waterfall;
                        }
                    }
                }, (holder, item, position) -> bindPhotoItem(holder, item, position));

                recyclerView.setAdapter(photoAdapter);
            }

            photoAdapter.notifyDataSetChanged();
            // Posted so it runs after the pending layout pass, when the new manager and data are
            // in place.
            recyclerView.post(this::invalidateSpans);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears a staggered grid's cached span assignments so items are placed again after data or
     * layout changes; a linear manager needs nothing, so it is skipped.
     */
    private void invalidateSpans() {
        RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
        if (lm instanceof StaggeredGridLayoutManager) {
            ((StaggeredGridLayoutManager) lm).invalidateSpanAssignments();
        }
    }

    /**
     * Binds one photo object into either row layout. The first fileUploadAuth entry supplies the
     * thumbnail uuid, its name and its lastModified time. When that entry is absent, all three are
     * "" and the placeholder icon is loaded instead.
     */
    private void bindPhotoItem(ItemHolder holder, JSONObject item, int position) {
        try {
            ConstraintLayout photoLayout = holder.getView(R.id.layout);
            RoundedImageView photoImg = holder.getView(R.id.image);
            ImageView selectedTag = holder.getView(R.id.selectedTag);
            ImageView favoriteBtn = holder.getView(R.id.favoriteBtn);

            String photoId = item.optString("uuid");
            // The fallback title is also what the column layout tests below to pick the grey
            // colour.
            String photoName = item.optString("picName", "尚無標題");
            String photoStatus = item.optString("photoStatus");
            String stds = item.optString("stds");
            String like = item.optString("like");
            String personId = item.optString("personId");
            // Splitting a blank string still yields one empty element, which is why the tag count
            // checks for a blank personId first. Example: "a,b,c" gives 3 tagged people, and ""
            // gives 0.
            String[] persons = personId.split(",");
            int viewCount = item.optInt("viewCount");
            int likeCount = item.optInt("likeCount");
            int downloadCount = item.optInt("downloadCount");
            JSONArray jsonArray = item.has("fileUploadAuth") ? item.optJSONArray("fileUploadAuth") : new JSONArray();
            String filePathAuthUuid = jsonArray.length() > 0 ? jsonArray.optJSONObject(0).optString("fileUploadAuthUuid") : "";
            String filePathAuthName = jsonArray.length() > 0 ? jsonArray.optJSONObject(0).optString("fileUploadAuthName") : "";
            String fileUpdateAuthTime = jsonArray.length() > 0 ? jsonArray.optJSONObject(0).optString("lastModified") : "";

            if (layoutType == columnType) {
                AlleTextView titleText = holder.getView(R.id.titleText);
                FlexboxLayout statisticsLayout = holder.getView(R.id.statisticsLayout);
                LinearLayout viewCountLayout = holder.getView(R.id.viewCountLayout);
                AlleTextView viewCountText = holder.getView(R.id.viewCountText);
                LinearLayout favoriteCountLayout = holder.getView(R.id.favoriteCountLayout);
                AlleTextView favoriteCountText = holder.getView(R.id.favoriteCountText);
                LinearLayout downloadCountLayout = holder.getView(R.id.downloadCountLayout);
                AlleTextView downloadCountText = holder.getView(R.id.downloadCountText);
                LinearLayout tagLayout = holder.getView(R.id.tagLayout);
                AlleTextView tagCountText = holder.getView(R.id.tagCountText);

                titleText.setTextColor(Color.parseColor("尚無標題".equals(photoName) ? "#E1E1E1" : "#596B7E"));
                titleText.setText(photoName);
                tagCountText.setText(String.format("標註%s人", StringUtil.isBlank(personId) ? 0 : persons.length));

                // The favourite mark shows only when the record's like field is "1".
                favoriteBtn.setVisibility("1".equals(like) ? View.VISIBLE : View.GONE);

                if (!StringUtil.isBlank(filePathAuthUuid)) {
                    String url = session.getTargetUrlBase().concat("/web-root/open/file/d/thumbnail1/" + filePathAuthUuid);
                    // When PermissionChecker returns a non-blank key, it becomes the Glide
                    // signature, so the cached thumbnail is replaced whenever the key changes. A
                    // blank key leaves Glide's default cache key, which comes from the url alone.
                    String signatureKey = PermissionChecker.getSignatureKey(url, filePathAuthName, fileUpdateAuthTime);

                    if (StringUtil.isBlank(signatureKey)) {
                        Glide.with(this)
                                .load(url)
                                .error(R.drawable.icon_picture)
                                .into(photoImg);
                    } else {
                        Glide.with(this)
                                .load(url)
                                .signature(new ObjectKey(signatureKey))
                                .error(R.drawable.icon_picture)
                                .into(photoImg);
                    }
                } else {
                    Glide.with(this)
                            .load(R.drawable.icon_picture)
                            .into(photoImg);
                }

                viewCountText.setText(String.format("%d", viewCount));
                favoriteCountText.setText(String.format("%d", likeCount));
                downloadCountText.setText(String.format("%d", downloadCount));
            } else {
                // The waterfall layout shows only the image and the favourite mark, and loads the
                // thumbnail without a signature.
                favoriteBtn.setVisibility("1".equals(like) ? View.VISIBLE : View.GONE);

                if (!StringUtil.isBlank(filePathAuthUuid)) {
                    String url = session.getTargetUrlBase().concat("/web-root/open/file/d/thumbnail1/" + filePathAuthUuid);
                    Glide.with(this)
                            .load(url)
                            .error(R.drawable.icon_picture)
                            .into(photoImg);
                } else {
                    Glide.with(this)
                            .load(R.drawable.icon_picture)
                            .into(photoImg);
                }
            }

            // The selected tag shows only in select mode and only for the very object held in
            // selectedPhotos.
            if (selectMode && selectedPhotos.contains(item)) {
                selectedTag.setVisibility(View.VISIBLE);
            } else {
                selectedTag.setVisibility(View.GONE);
            }

            // The listener captures this bind's item and position, so each rebind refreshes them.
            photoLayout.setOnClickListener(v -> onPhotoClick(item, position, v));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * In select mode a tap toggles the photo. Adding stops silently at 15, removing always works,
     * and a full rebind updates every selected tag. Otherwise the tap opens the detail screen at
     * this position.
     */
    private void onPhotoClick(JSONObject item, int position, View v) {
        if (selectMode) {
            if (selectedPhotos.contains(item)) {
                selectedPhotos.remove(item);
            } else {
                if (selectedPhotos.size() >= maxSelectCount) return;
                selectedPhotos.add(item);
            }
            selectText.setText(String.format("已選%s/%s張照片", selectedPhotos.size(), maxSelectCount));
            photoAdapter.notifyDataSetChanged();
        } else {
            if(session.isRapidTap()) return;

            Intent intent = new Intent(this, AlbumPhotoDetailActivity.class);
            intent.putExtra("isAlbumCreator", isAlbumCreator);
            intent.putExtra("titleStr", albumData.optString("albumName"));
            // Passes the adapter's whole current item list as a string, so the detail screen can
            // page through all photos starting at showPhotoIndex.
            intent.putExtra("photosList", photoAdapter.getItems().toString());
            intent.putExtra("showPhotoIndex", position);
            startActivity(intent);
        }
    }

    /**
     * One dialog is reused for the activity. When it is already showing, the call does nothing, so
     * the message stays that of the first caller; for example, the second file of an upload batch
     * does not change the text.
     */
    private void showLoading(String msg) {
        if (loadingDialog == null) loadingDialog = new ProgressDialog(this);
        if (!loadingDialog.isShowing()) {
            loadingDialog.setCancelable(false);
            loadingDialog.setMessage(msg);
            loadingDialog.show();
        }
    }

    /**
     * Reads the school album's photos with the album uuid as payload, sorted by creTime
     * descending. The dialog is closed in finally, so a render exception cannot leave it up.
     */
    private void loadSchoolPhotos(String albumUuid) {
        try {
            showLoading(getString(R.string.loading));
            String apiUrl, apiName;
            JSONObject payload = new JSONObject();
            payload.put("uuid", albumUuid);

            // 取得學校相簿
            apiName = "album001_02";
            // resolvePath is given the template with its {router} and {auth} placeholders and the
            // api name inserted.
            apiUrl = AlbumDataStore.resolvePath("b/album/{router}/{auth}/" + apiName + "/r/table1");
            new ApiRequest(session.getTargetUrlBase(), apiUrl)
                    .setPayload(payload)
                    .setPagingAndFields(0, 0, "creTime,desc")
                    .setAccessToken(session.getAccessToken())
                    .executeSyit("GET", new ApiRequest.ResultCallback() {
                        @Override
                        public void onSuccess(JSONArray para, JSONObject extra) {
                            AppLog.debug("API_SUCCESS", "table1 = " + para.toString());
                            try {
                                renderPhotos(para);
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                dismissLoadingDialog();
                            }
                        }

                        @Override
                        public void onError(String message) {
                            AppLog.debug("API_FAIL", "table1 = " + message);
                            dismissLoadingDialog();
                            StyledDialogBuilder.with(AlbumPhotoListActivity.this)
                                    .setTitle(getString(R.string.error))
                                    .setMessageText(message)
                                    .show();
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as loadSchoolPhotos against the personal album endpoint album002_02.
     */
    private void loadUserPhotos(String albumUuid) {
        try {
            showLoading(getString(R.string.loading));
            String apiUrl, apiName;
            JSONObject payload = new JSONObject();
            payload.put("uuid", albumUuid);

            // 取得個人相簿
            apiName = "album002_02";
            apiUrl = AlbumDataStore.resolvePath("b/album/{router}/{auth}/" + apiName + "/r/table1");
            new ApiRequest(session.getTargetUrlBase(), apiUrl)
                    .setPayload(payload)
                    .setPagingAndFields(0, 0, "creTime,desc")
                    .setAccessToken(session.getAccessToken())
                    .executeSyit("GET", new ApiRequest.ResultCallback() {
                        @Override
                        public void onSuccess(JSONArray para, JSONObject extra) {
                            AppLog.debug("API_SUCCESS", "table1 = " + para.toString());
                            try {
                                renderPhotos(para);
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                dismissLoadingDialog();
                            }
                        }

                        @Override
                        public void onError(String message) {
                            AppLog.debug("API_FAIL", "table1 = " + message);
                            dismissLoadingDialog();
                            StyledDialogBuilder.with(AlbumPhotoListActivity.this)
                                    .setTitle(getString(R.string.error))
                                    .setMessageText(message)
                                    .show();
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the server for one photo's current download count and writes it into the same object
     * the adapter binds, so the final notifyDataSetChanged in onBatchDone shows the new number.
     */
    private void fetchDownloadCount(String photoId, JSONObject photoData) {
        try {
            if(StringUtil.isBlank(photoId)) return;
            if(photoData == null) return;

            String apiUrl, apiName;
            JSONObject payload = new JSONObject();
            payload.put("uuid", photoId);

            apiName = "api4";
            apiUrl = AlbumDataStore.resolvePath("b/album/{router}/{auth}/album901/r/" + apiName);
            new ApiRequest(session.getTargetUrlBase(), apiUrl)
                    .setPayload(payload)
                    .setAccessToken(session.getAccessToken())
                    .executeSyit("GET", new ApiRequest.ResultCallback() {
                        @Override
                        public void onSuccess(JSONArray result, JSONObject extra) {
                            AppLog.debug("API_SUCCESS", apiName + " = " + result.toString());
                            try {
                                if(result.length() > 0) {
                                    int downloadCount = result.optJSONObject(0).optInt("downloadCount");
                                    photoData.put("downloadCount", downloadCount);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                // Success and error both call onBatchDone, so each photo counts
                                // once toward finishing the download batch.
                                onBatchDone("download");
                            }
                        }

                        @Override
                        public void onError(String message) {
                            AppLog.debug("API_FAIL", apiName + " = " + message);
                            StyledDialogBuilder.with(AlbumPhotoListActivity.this)
                                    .setTitle(getString(R.string.error))
                                    .setMessageText(message)
                                    .show();
                            onBatchDone("download");
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes one school album photo. The uuid is sent both as params and encoded into the o query
     * value after the "_b_" prefix. A failure is shown but still counts in onBatchDone, so the
     * batch finishes and the list reloads.
     */
    private void deleteSchoolPhoto(String photoId) {
        try {
            showLoading(getString(R.string.loading));
            String apiUrl, apiName;
            JSONObject para = new JSONObject();
            para.put("uuid", photoId);

            // 學校相簿刪除照片
            apiName = "album001_02";
            // The json text is encoded with ParamCodec before String.format places it in the query
            // string.
            apiUrl = AlbumDataStore.resolvePath(String.format("b/album/{router}/{auth}/" + apiName + "/d/table1_body7_del?o=_b_%s", ParamCodec.encode(para.toString())));
            new ApiRequest(session.getTargetUrlBase(), apiUrl)
                    .setParams(para)
                    .setAccessToken(session.getAccessToken())
                    .executeSyit("POST", new ApiRequest.ResultCallback() {
                        @Override
                        public void onSuccess(JSONArray result, JSONObject extra) {
                            AppLog.debug("API_SUCCESS", "table1_body7_del = " + result.toString());
                            onBatchDone("delete");
                        }

                        @Override
                        public void onError(String message) {
                            AppLog.debug("API_FAIL", "table1_body7_del = " + message);
                            StyledDialogBuilder.with(AlbumPhotoListActivity.this)
                                    .setTitle(getString(R.string.error))
                                    .setMessageText(message)
                                    .show();
                            onBatchDone("delete");
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as deleteSchoolPhoto but against the personal album endpoint album002_02.
     */
    private void deleteUserPhoto(String photoId) {
        try {
            showLoading(getString(R.string.loading));
            String apiUrl, apiName;
            JSONObject para = new JSONObject();
            para.put("uuid", photoId);

            // 個人相簿刪除照片
            apiName = "album002_02";
            apiUrl = AlbumDataStore.resolvePath(String.format("b/album/{router}/{auth}/" + apiName + "/d/table1_body7_del?o=_b_%s", ParamCodec.encode(para.toString())));
            new ApiRequest(session.getTargetUrlBase(), apiUrl)
                    .setParams(para)
                    .setAccessToken(session.getAccessToken())
                    .executeSyit("POST", new ApiRequest.ResultCallback() {
                        @Override
                        public void onSuccess(JSONArray result, JSONObject extra) {
                            AppLog.debug("API_SUCCESS", "table1_body7_del = " + result.toString());
                            onBatchDone("delete");
                        }

                        @Override
                        public void onError(String message) {
                            AppLog.debug("API_FAIL", "table1_body7_del = " + message);
                            StyledDialogBuilder.with(AlbumPhotoListActivity.this)
                                    .setTitle(getString(R.string.error))
                                    .setMessageText(message)
                                    .show();
                            onBatchDone("delete");
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * First requests a token from api5, then uploads the file under that token. A failure at
     * either step counts against pendingUploadCount so the batch can still finish.
     */
    private void uploadPhotoFile(String filePath) {
        try {
            if(StringUtil.isBlank(filePath)) return;

            showLoading("相片上傳中...");
            String apiUrl, apiName;

            // api5 取token
            JSONObject para = new JSONObject();
            apiName = "api5";
            apiUrl = AlbumDataStore.resolvePath("b/album/{router}/{auth}/album901/r/" + apiName);
            new ApiRequest(session.getTargetUrlBase(), apiUrl)
                    .setPayload(para)
                    .setAccessToken(session.getAccessToken())
                    .executeSyit("GET", new ApiRequest.ResultCallback() {
                        @Override
                        public void onSuccess(JSONArray result, JSONObject extra) {
                            AppLog.debug("API_SUCCESS", apiName + " = " + result.toString());
                            try {
                                // optJSONObject(0) returns null on an empty result, and optString
                                // on null then throws. The catch below treats that as a failed
                                // upload, which the user is told of.
                                String token = result.optJSONObject(0).optString("token");
                                // The token from api5 becomes both the upload path segment and the
                                // value handed to UploadRequest.
                                uploadPhotoToServer(token, filePath);
                            } catch (Exception e) {
                                e.printStackTrace();
                                onFailure("uploadPhoto", "", new JSONObject());
                            }
                        }

                        @Override
                        public void onError(String message) {
                            AppLog.debug("API_FAIL", apiName + " = " + message);
                            StyledDialogBuilder.with(AlbumPhotoListActivity.this)
                                    .setTitle(getString(R.string.error))
                                    .setMessageText(message)
                                    .show();
                            // 上傳失敗時減少待上傳數量；全部結束則關閉loading，其餘皆已上傳則存入相簿
                            pendingUploadCount--;
                            if(pendingUploadCount <= 0) {
                                dismissLoadingDialog();
                            }
                            else if(pendingUploadCount == uploadedFileUuids.size()) {
                                saveAlbumPhotos(albumData.optString("uuid"), uploadedFileUuids);
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the file to /web-root/open/file/u/<token>, with the token again as the last argument.
     * The "uploadPhoto" name is the key that onSuccess2 and onFailure switch on.
     */
    private void uploadPhotoToServer(String fileUuid, String filePath) {
        String apiName = "uploadPhoto";
        JSONObject params = new JSONObject();
        String token = fileUuid;
        String apiurl = "/web-root/open/file/u/" + token;
        new UploadRequest(this).upload(apiName, session.getTargetUrlBase(), apiurl, params, session.getAccessToken(), filePath, token);
    }

    /**
     * Links the uploaded file uuids to the album in one request and reloads the list on success.
     * The endpoint and album002_02_m3 are the same whichever albumType is set. It returns early
     * when the album uuid is blank or the list is empty.
     */
    private void saveAlbumPhotos(String albumUuid, List uuids) {
        try {
            if(StringUtil.isBlank(albumUuid) || uuids.isEmpty()) return;

            String apiUrl, apiName;
            JSONObject para = new JSONObject();
            para.put("albumUuid", albumUuid);
            // The list is wrapped in a JSONArray, so fileUuids goes out as a JSON array of
            // strings.
            para.put("fileUuids", new JSONArray(uuids));
            AppLog.debug("API_SUCCESS", "para = " + para);

            apiName = "form2_body1_save";
            apiUrl = AlbumDataStore.resolvePath("b/album/{router}/{auth}/album002_02_m3/c/" + apiName);
            new ApiRequest(session.getTargetUrlBase(), apiUrl)
                    .setParams(para)
                    .setAccessToken(session.getAccessToken())
                    .executeSyit("POST", new ApiRequest.ResultCallback() {
                        @Override
                        public void onSuccess(JSONArray result, JSONObject extra) {
                            AppLog.debug("API_SUCCESS", apiName + " = " + result.toString());
                            dismissLoadingDialog();
                            // The save request leaves the loading dialog closed, and the reload
                            // opens it again while it runs.
                            if("school".equals(albumType)) {
                                loadSchoolPhotos(albumData.optString("uuid"));
                            }
                            else {
                                loadUserPhotos(albumData.optString("uuid"));
                            }
                        }

                        @Override
                        public void onError(String message) {
                            AppLog.debug("API_FAIL", apiName + " = " + message);
                            dismissLoadingDialog();
                            StyledDialogBuilder.with(AlbumPhotoListActivity.this)
                                    .setTitle(getString(R.string.error))
                                    .setMessageText(message)
                                    .show();
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For "uploadPhoto", the title holds the uploaded file's uuid and is kept only when the first
     * record's message is "success"; any other message counts the file as failed. Example: of 2
     * files, one succeeds (1 uploaded, 2 pending) and one fails (1 pending), and 1 == 1 triggers
     * the save.
     */
    @Override
    public void onSuccess2(String apiName, String title, JSONObject extra, JSONArray para) {
        AppLog.debug(logTag, "ApiName = " + apiName + " returnCode = " + title + " para = " + para + " extra = " + extra);
        switch (apiName) {
            case "uploadPhoto":
                if("success".equals(para.optJSONObject(0).optString("message"))) {
                    uploadedFileUuids.add(title);
                }
                else {
                    pendingUploadCount--;
                }
                // When every file failed, pending reaches 0 first and the dialog closes without a
                // save.
                if(pendingUploadCount <= 0) {
                    dismissLoadingDialog();
                }
                else if(pendingUploadCount == uploadedFileUuids.size()) {
                    saveAlbumPhotos(albumData.optString("uuid"), uploadedFileUuids);
                }
                break;
        }
    }

    @Override
    public void onFailure(String apiName, String title, JSONObject extra) {
        AppLog.debug(logTag, "ApiName = " + apiName + " returnCode = " + title + " para = " + extra);
        try {
            String errorMsg;
            switch (apiName) {
                case "uploadPhoto":
                    errorMsg = "檔案上傳失敗";
                    // 上傳失敗時減少待上傳數量；全部結束則關閉loading，其餘皆已上傳則存入相簿
                    pendingUploadCount--;
                    if(pendingUploadCount <= 0) {
                        dismissLoadingDialog();
                    }
                    else if(pendingUploadCount == uploadedFileUuids.size()) {
                        saveAlbumPhotos(albumData.optString("uuid"), uploadedFileUuids);
                    }
                    break;
                default:
                    errorMsg = extra.has("message") ? extra.getString("message") : getString(R.string.unkoown_error);
                    // Drops everything up to the first colon, so "E01:Timeout" shows as "Timeout".
                    // With no colon, indexOf gives -1 and the full text stays.
                    errorMsg = errorMsg.substring(errorMsg.indexOf(":") + 1);
                    break;
            }
            StyledDialogBuilder.with(this)
                    .setCancelable(Boolean.FALSE)
                    .setTitle(getString(R.string.error))
                    .setMessageText(errorMsg)
                    .show();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Safe to call when no dialog was created or it is already closed.
     */
    private void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Counts one finished request of a delete or download batch. When the count reaches the
     * selection size, it leaves select mode and reports completion. Example: with 3 photos
     * selected, the third response ends the batch.
     */
    private void onBatchDone(String type) {
        if("delete".equals(type)) {
            finishedCount++;
            if(finishedCount == selectedPhotos.size()) {
                // Checked before performClick clears selectedPhotos, so the size compared is still
                // the batch size.
                cancelBtn.performClick();
                Toast.makeText(this, "刪除完成", Toast.LENGTH_SHORT).show();
                if("school".equals(albumType)) {
                    // The dialog opened by the deletes is still showing, so the reload's
                    // showLoading does nothing, and the reload's success handler closes it.
                    loadSchoolPhotos(albumData.optString("uuid"));
                }
                else {
                    loadUserPhotos(albumData.optString("uuid"));
                }
            }
        }
        else if("download".equals(type)) {
            finishedCount++;
            if(finishedCount == selectedPhotos.size()) {
                cancelBtn.performClick();
                Toast.makeText(this, "下載完成", Toast.LENGTH_SHORT).show();
                dismissLoadingDialog();
                // Rebinds so the download counts that fetchDownloadCount wrote into the photo
                // objects appear on screen.
                photoAdapter.notifyDataSetChanged();
            }
        }
    }
}
