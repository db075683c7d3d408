/*
 * Shows the files stored on the server for one module, downloads and opens them on tap, and lets
 * users at access level "4" add files from the camera, the photo picker or a document picker, and
 * delete them. Start-up runs onCreate, initialize and loadIntentExtras, which set programName and
 * accessLevel before the navigation bar and list are built and the first reloadList request goes
 * out. Server replies come back through onResultArray: a "get" reply fills the shared items list
 * that DownloadAdapter reads, and "uploadData" or "delete" replies trigger a fresh load.
 * cameraFile carries the photo target from showSourceDialog to onActivityResult.
 */
package tw.com.gartavan.app.scss12.schapp.models.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import api.ApiClient;
import api.ApiUploader;

import app.core.AppGlobals;
import app.core.AppLog;

import app.date.DateTools;

import app.core2.AccountManager;
import app.core2.PrefsHelper;

import base.BaseActivity;

import app.listener.UploadResultListener;

import headshot.PermissionChecker;

import user.UserInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import app.download.DownloadCallback;
import app.download.DownloadUtil;
import app.download.FileUtil;

public class DownloadListActivity extends BaseActivity implements UploadResultListener, DownloadCallback {
    /**
     * Keeps only the text after the last dot of the class name, so
     * "tw.com....download.DownloadListActivity" becomes "DownloadListActivity" for log output.
     */
    private final String logTag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private UserInfo userInfo;
    private DownloadAdapter adapter;
    /**
     * Holds JSONObject rows; loadItems swaps in a new list, and the adapter reads this field
     * through the outer instance, so it sees each replacement.
     */
    private ArrayList items = new ArrayList();
    private RecyclerView recyclerView;
    private AlleTextView noDataView;
    private FileUtil filePicker;
    private PermissionChecker cameraHelper;
    private File cameraFile = null;
    private final int IMAGE_GALLERY = 0;
    private final int IMAGE_CAMERA = 0;
    private String pendingPath = "";
    private String programName = "";
    /**
     * Only the value "4" matters: it shows the add button and every row's delete button. Any other
     * value hides both.
     */
    private String accessLevel = "3";

    /**
     * The preference lookup uses the module name as passed in, before "web-clm2" is renamed. So a
     * school admin opening "web-clm2" gets level "4" no matter what the preference holds.
     */
    private void loadIntentExtras() {
        final Intent intent = getIntent();
        programName = intent.getStringExtra("program_name");
        final PrefsHelper prefsHelper = PrefsHelper.getInstance(this);
        accessLevel = prefsHelper.getString(programName);
        if (programName.equals("web-clm2")) {
            programName = "app-clm2";
            if (isSchoolAdmin()) {
                accessLevel = "4";
            }
        }
    }

    /**
     * The helpers and intent extras must be ready before setupNavigationBar and the rows read
     * accessLevel. bindViews must attach the adapter before reloadList's reply calls loadItems.
     */
    private void initialize() {
        userInfo = AccountManager.getInstance(this).getCurrentUser();
        adapter = new DownloadAdapter(this);
        filePicker = new FileUtil(this);
        cameraHelper = new PermissionChecker(this);
        loadIntentExtras();

        if (accessLevel.equals("4")) {
            setupNavigationBar(true);
        } else {
            setupNavigationBar(false);
        }
        bindViews();
        reloadList();
    }

    private void onBackClick(View view) {
        closeActivity();
    }

    private void onAddClick(View view) {
        showSourceDialog();
    }


    /**
     * Binds each JSONObject row's file_name, con_time and file_ext fields to a row view, and wires
     * its download and delete actions.
     */
    class DownloadAdapter extends RecyclerView.Adapter {
        private final Context context;
        private final LayoutInflater inflater;

        public DownloadAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {
            RelativeLayout itemLayout;
            AlleTextView titleText;
            AlleTextView dateText;
            AlleTextView deleteButton;
            ImageView fileIcon;

            ItemViewHolder(View itemView) {
                super(itemView);
                itemLayout = itemView.findViewById(R.id.layout);
                titleText = itemView.findViewById(R.id.titleText);
                dateText = itemView.findViewById(R.id.dateText);
                deleteButton = itemView.findViewById(R.id.delBtn);
                fileIcon = itemView.findViewById(R.id.icon);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The listeners below capture this obj and fileName, so each row acts on the record it
            // was bound with, even after the views are recycled.
            JSONObject obj = (JSONObject) items.get(position);
            ItemViewHolder h = (DownloadListActivity.DownloadAdapter.ItemViewHolder) holder;
            String fileName = obj.optString("file_name");
            String conTime = obj.optString("con_time");
            // The raw con_time string is reformatted by DateTools using style "8" before display.
            String createTime = DateTools.formatByStyle(conTime, false, "8");
            h.titleText.setText(fileName);
            h.dateText.setText(createTime);
            // optString returns an empty string when file_ext is missing, so such rows fall to the
            // default generic icon.
            final String fileExt = obj.optString("file_ext");
            switch (fileExt) {
                case "txt":
                    h.fileIcon.setImageResource(R.drawable.icon_txt);
                    break;
                // xls and xlsx share one icon, as do doc and docx. Extensions not listed here,
                // including pptx, get the generic file icon.
                case "xls":
                    h.fileIcon.setImageResource(R.drawable.icon_xls);
                    break;
                case "xlsx":
                    h.fileIcon.setImageResource(R.drawable.icon_xls);
                    break;
                case "doc":
                    h.fileIcon.setImageResource(R.drawable.icon_doc);
                    break;
                case "docx":
                    h.fileIcon.setImageResource(R.drawable.icon_doc);
                    break;
                case "ppt":
                    h.fileIcon.setImageResource(R.drawable.icon_ppt);
                    break;
                case "pdf":
                    h.fileIcon.setImageResource(R.drawable.icon_pdf);
                    break;
                case "png":
                    h.fileIcon.setImageResource(R.drawable.icon_png);
                    break;
                case "jpg":
                    h.fileIcon.setImageResource(R.drawable.icon_jpg);
                    break;
                case "zip":
                    h.fileIcon.setImageResource(R.drawable.icon_zip);
                    break;
                case "xml":
                    h.fileIcon.setImageResource(R.drawable.icon_xml);
                    break;
                case "mp3":
                    h.fileIcon.setImageResource(R.drawable.icon_mp3);
                    break;
                case "mp4":
                    h.fileIcon.setImageResource(R.drawable.icon_mp4);
                    break;
                default:
                    h.fileIcon.setImageResource(R.drawable.icon_file);
                    break;
            }
            h.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The download URL is the global server base plus the row's file_path.
                    // Completion is reported through onDownloadResult.
                    String filePath = obj.optString("file_path");
                    String fileUrl = AppGlobals.getInstance().getTargetUrlBase().concat(filePath);
                    DownloadUtil.downloadToStorage(DownloadListActivity.this, fileUrl, fileName);
                }
            });

            h.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A confirmation must be accepted before the row's uuid is sent for deletion.
                    // Cancel only closes the dialog.
                    new AlertDialog.Builder(DownloadListActivity.this)
                            .setTitle(R.string.notice)
                            .setCancelable(false)
                            .setMessage(String.format("是否要刪除檔案-%s?", fileName))
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    final String uuid = obj.optString("uuid");
                                    DownloadListActivity.this.deleteUploadedFile(uuid);
                                }
                            }).setNeutralButton(R.string.cancel, null).show();
                }
            });
            // The visibility is set on every bind, not only when it should be visible, because
            // recycled holders would otherwise keep a previous setting.
            if (accessLevel.equals("4")) {
                h.deleteButton.setVisibility(View.VISIBLE);
            } else {
                h.deleteButton.setVisibility(View.GONE);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.models_download_list_item, parent, false);
            ItemViewHolder h = new ItemViewHolder(view);
            return h;
        }


    }

    /**
     * A JSONException from a non-object element propagates to the caller, leaving the old items
     * list and the no-data view untouched. An empty array shows the no-data view and clears the
     * list.
     */
    private void loadItems(JSONArray jArray) throws JSONException {
        items = new ArrayList();
        for (int i = 0; i < jArray.length(); i++) {
            JSONObject jObj = null;
            jObj = jArray.getJSONObject(i);
            items.add(jObj);
        }
        if (jArray.length() < 1) {
            noDataView.setVisibility(View.VISIBLE);
        } else {
            noDataView.setVisibility(View.GONE);
        }
        // A full refresh is needed because the whole list object was replaced rather than edited.
        adapter.notifyDataSetChanged();

    }

    private void bindViews() {
        noDataView = (AlleTextView) findViewById(R.id.nodata);
        recyclerView = findViewById(R.id.listRecycle);
        LinearLayoutManager manager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Builds the top navigation bar; the add button is shown only when hasRightIcon is set.
     */
    private void setupNavigationBar(boolean hasRightIcon) {
        // The back button takes its default size (null width and height), while the add button is
        // sized to pic_size and is only added when hasRightIcon is true.
        NavigationBar navigationBar = NavigationBar.newInstance();
        // 設置點擊事件
        View.OnClickListener backClickListener = this::onBackClick;
        View.OnClickListener addClickListener = this::onAddClick;
        float size = getResources().getDimension(R.dimen.pic_size);
        float margin = getResources().getDimension(R.dimen.margin_plus_half);

        // 建立左側按鈕（返回）
        ImageView leftButton = NavigationBar.createButton(
                this,
                R.drawable.icon_chevron_left,
                null, null, Color.WHITE,
                backClickListener
        );

        // 建立右側按鈕（新增）
        ImageView addButton = NavigationBar.createButton(
                this,
                R.drawable.icon_plus,
                size, size, Color.WHITE,
                addClickListener
        );

        // 設定到 NavigationBar
        navigationBar.setLeftView(leftButton);
        if (hasRightIcon) {
            navigationBar.setRightView(addButton, margin);
        }

        // 設定標題
        navigationBar.setTitle("下載專區");


        // 添加 Fragment
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment act = fm.findFragmentById(R.id.modeltopLayout);

        // Adds the bar the first time. If a fragment already occupies the container, it is
        // replaced, so calling this again does not stack two bars.
        if (act == null) {
            act = navigationBar;
            ft.add(R.id.modeltopLayout, act);
            ft.commit();
        } else {
            ft.replace(R.id.modeltopLayout, navigationBar);
            ft.commit();
        }
    }

    /**
     * Shows a server error and closes the activity once the user confirms. Any exception while
     * building the dialog is only printed.
     */
    @Override
    public void onResult(JSONObject result, String url) {
        try {
            String message = "";
            if (result.has("message")) {
                message = result.getString("message");
            } else {
                message = getString(R.string.unkoown_error);
            }
            // Drops everything up to the first colon: "E01:File too large" shows "File too large".
            // With no colon, indexOf gives -1, so the start index is 0 and the whole message is
            // kept.
            String popupMessage = message.substring(message.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setCancelable(false)
                    .setMessage(popupMessage)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            closeActivity();
                        }
                    })
                    .show();


        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Each choice dismisses the dialog first. The camera result arrives in onActivityResult, the
     * photo picker in galleryLauncher, and the file picker in onActivityResult through filePicker.
     */
    public void showSourceDialog() {
        String[] options = {"相機", "圖片庫", "檔案庫"};
        new AlertDialog.Builder(this)
                .setTitle("請選擇照片來源")
                .setSingleChoiceItems(options, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        switch (which) {
                            case 0:
                                // The returned file is kept so onActivityResult can process and
                                // upload it after the camera returns.
                                cameraFile = cameraHelper.takePhoto();
                                break;
                            case 1:
                                filePicker.pickImage(galleryLauncher);
                                break;
                            case 2:
                                pendingPath = "";
                                filePicker.pickFile("application/*");
                                break;
                        }
                    }
                })
                .setNeutralButton("取消", null)
                .show();
    }


    /**
     * Because && binds tighter than ||, the "資訊" and "組長" checks form one pair that must both
     * match, while each other title matches alone. The role must be "sch" in every case.
     */
    public boolean isSchoolAdmin() {
        final AccountManager accManager = AccountManager.getInstance();
        final UserInfo userInfo = accManager.getCurrentUser();
        return userInfo.getRole().equals("sch") &&
                (userInfo.getPosName().contains("校長") ||
                        userInfo.getPosName().contains("園長") ||
                        userInfo.getPosName().contains("主任") ||
                        userInfo.getPosName().contains("資訊") && userInfo.getPosName().contains("組長") ||
                        userInfo.getPosName().contains("網管") ||
                        userInfo.getPosName().contains("資訊教師"));
    }

    /**
     * The url argument acts as an operation key. Only "get", "uploadData" and "delete" are
     * handled, and any other key is logged and ignored.
     */
    @Override
    public void onResultArray(JSONArray result, String url, JSONObject extra) throws JSONException {
        AppLog.debug(logTag, "ApiName = " + url + " para = " + result);
        AppLog.debug(logTag, "ApiName = " + url + " extra = " + extra);

        switch (url) {
            case "get":
                loadItems(result);
                break;
            case "uploadData":
                reloadList();
                break;
            case "delete":
                reloadList();
                break;
        }
    }


    /**
     * Registered as a field initializer so registration happens while the activity is being
     * constructed, before it is started, as AndroidX requires.
     */
    ActivityResultLauncher galleryLauncher = registerForActivityResult(
            new ActivityResultContracts.PickVisualMedia(),
            uri -> {
                onPhotoPicked(uri);
            }
    );

    /**
     * A null uri means the picker was closed without a choice. Otherwise the uri is handed to
     * filePicker and read back as files.
     */
    private void onPhotoPicked(Uri uri) {
        if (uri != null) {
            AppLog.debug("PhotoPicker", "Selected URI: " + uri);
            filePicker.setUris(uri);
            File[] file = filePicker.getFiles();
            String filePath = "";
            // Only the last file's path survives the loop. An empty array leaves filePath empty,
            // so nothing is uploaded.
            for (int i = 0; i < file.length; i++) {
                filePath = file[i].getAbsolutePath();
            }

            if (!filePath.isEmpty()) {
                uploadFile(filePath);
            }
        } else {
            AppLog.debug("PhotoPicker", "No media selected");
        }
    }


    /**
     * Sends the uuid to the server. The list is refreshed only when a reply keyed "delete" reaches
     * onResultArray. Failures building the request are printed and otherwise ignored.
     */
    protected void deleteUploadedFile(String uuid) {
        JSONObject postData = new JSONObject();
        ApiClient client;
        try {
            postData.put("uuid", uuid);
            client = new ApiClient(this);
            client.deleteItem(AppGlobals.getInstance().getTargetUrlBase(), postData, AppGlobals.getInstance().getAccessToken());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Requests the item list for programName. The reply reaches onResultArray under the key "get",
     * which fills the list.
     */
    protected void reloadList() {
        JSONObject postData = new JSONObject();
        ApiClient client;
        try {
            postData.put("module_name", programName);
            client = new ApiClient(this);
            client.loadItemList(AppGlobals.getInstance().getTargetUrlBase(), postData, AppGlobals.getInstance().getAccessToken());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Uploads only when the network is available, otherwise shows a toast. A failed put still
     * sends the upload, with module_name missing.
     */
    protected void uploadFile(String filePath) {
        if (AppGlobals.getInstance().isNetworkAvailable(this)) {
            ApiUploader client = new ApiUploader(this);
            // Upload the file to the server
            JSONObject postData = new JSONObject();
            try {
                postData.put("module_name", programName);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            client.upload(AppGlobals.getInstance().getTargetUrlBase(), postData, AppGlobals.getInstance().getAccessToken(), filePath);
        } else {
            Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
        }
    }

    public void closeActivity() {
        this.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            String filePath = "";
            // The result is passed to filePicker without a resultCode check. As in onPhotoPicked,
            // only the last file returned is kept.
            if (requestCode == 9973) {
                filePicker.handleActivityResult(requestCode, resultCode, data);
                //檔案選擇
                File[] file = filePicker.getFiles();
                for (int i = 0; i < file.length; i++) {
                    filePath = file[i].getAbsolutePath();
                }
            } else if (requestCode == 9981 && resultCode == Activity.RESULT_OK) {
                // 處理拍攝的相片
                if (cameraFile != null) {
                    // The camera path is used only when resultCode is RESULT_OK and a target file
                    // was recorded. The photo is processed in place before its path is uploaded.
                    cameraHelper.processPhoto(cameraFile);
                    filePath = cameraFile.getAbsolutePath();
                }
            }
            if (!filePath.isEmpty()) {
                uploadFile(filePath);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.models_download_list);
        initialize();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press of back closes the activity. Repeat events while the key is held go
        // to the default handler.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            closeActivity();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }


    /**
     * Posts to the UI thread so the toast and the viewer launch run there, whichever thread
     * delivers the callback.
     */
    @Override
    public void onDownloadResult(JSONObject obj, String path) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(DownloadListActivity.this, "下載完成", Toast.LENGTH_LONG).show();
                AppLog.debug(logTag, "path = " + path);
                // On API 29 and later the path is treated as a content Uri string. Earlier
                // versions convert it to a File first, and an IOException there is only printed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Uri uri = Uri.parse(path);
                    FileUtil.openUri(DownloadListActivity.this, uri);
                } else {
                    try {
                        File file = FileUtil.toFile(path);
                        FileUtil.openFile(DownloadListActivity.this, file);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
