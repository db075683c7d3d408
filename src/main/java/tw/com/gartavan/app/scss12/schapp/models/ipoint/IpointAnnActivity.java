/*
 * Shows the announcements of one IPoint activity and, for managers, lets the user write and post a
 * new one with an optional picture. The intent extra "data" becomes annData. Its "uuid" keys both
 * the select request and the new-announcement request, and its "is_manage" flag decides whether
 * the add button appears. Requests go out through ApiRequest3 or UploadRequest with this activity
 * as callback, and onSuccess2 dispatches on the api name: "getAnnounce" refills the adapter, an
 * "uploadData_" reply yields the stored picture path that goes to submitAnnounce, and a successful
 * "newAnnounce" triggers a refetch. announceParams and picturePath are shared by the dialog, the
 * picture sources and the upload callback.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import app.api.ApiRequest3;
import app.api.UploadRequest;
import app.core.AppGlobals;
import app.core.AppLog;
import app.core2.AccountManager;
import app.date.DateTools;
import app.date.FastDatePicker;
import app.date.TimePickerDialog2;
import app.download.FileUtil;
import app.listener.ApiCallback;
import app.ui.ViewStyler;

import base.BaseActivity;

import headshot.PermissionChecker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import user.UserInfo;

public class IpointAnnActivity extends BaseActivity implements ApiCallback {
    /**
     * Simple class name used as the log tag: for a name like "a.b.IpointAnnActivity", lastIndexOf
     * finds the last dot and the +1 skips it, leaving "IpointAnnActivity".
     */
    private final String tag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private ProgressDialog progressDialog;
    private AppGlobals appConfig;
    private UserInfo currentUser;

    private RecyclerView recyclerView;
    private AnnouncementAdapter adapter;
    /**
     * Activity record parsed from the intent; when the extra is blank it is an empty object, so
     * optString("uuid") gives "" and optBoolean("is_manage") gives false.
     */
    private JSONObject annData;
    /**
     * Request body for a new announcement: created fresh by each dialog, filled with title,
     * content and dates on confirm, then completed by submitAnnounce.
     */
    private JSONObject announceParams;
    /**
     * Local path of the chosen picture, or null when none was chosen; set by the gallery path in
     * handlePickedImage or the camera path in onActivityResult.
     */
    private String picturePath;
    /**
     * Holds the file returned by takePhoto until the camera result arrives in onActivityResult.
     */
    private File cameraFile = null;
    /**
     * Refers to the image view of the most recently created dialog, so previews always land in the
     * current dialog.
     */
    private ImageView picturePreview;
    private PermissionChecker cameraHelper;
    private FileUtil galleryHelper;

    /**
     * A blank or missing extra gives an empty object; a JSON parse failure is only printed.
     */
    private void parseIntentData() {
        String data = getIntent().getStringExtra("data");

        try {
            if (StringUtil.isBlank(data)) {
                annData = new JSONObject();
            } else {
                annData = new JSONObject(data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Order matters: annData must be parsed before setupNavigationBar reads is_manage, and the
     * adapter must be attached before fetchAnnounce, because the reply calls adapter.setItems.
     */
    private void initialize() {
        appConfig = AppGlobals.getInstance();
        currentUser = AccountManager.getInstance(this).getCurrentUser();
        progressDialog = new ProgressDialog(this);
        galleryHelper = new FileUtil(this);
        cameraHelper = new PermissionChecker(this);

        parseIntentData();
        findViews();
        initListeners();
        setupNavigationBar();

        // Starts with an empty list, so no rows show until the getAnnounce reply arrives.
        adapter = new AnnouncementAdapter(this, new ArrayList<>());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        fetchAnnounce();
    }

    private void findViews() {
        recyclerView = findViewById(R.id.recyclerView);
    }

    private void initListeners() {

    }

    /**
     * The back arrow is always placed and passes null sizes; the plus button uses the pic_size
     * dimension and is added on the right only when the record's is_manage is true.
     */
    private void setupNavigationBar() {
        NavigationBar bar = NavigationBar.newInstance();
        View.OnClickListener backListener = this::onBackClick;
        View.OnClickListener addListener = this::onAddClick;
        float img_size = getResources().getDimension(R.dimen.pic_size);
        float margin = getResources().getDimension(R.dimen.margin_plus_half);
        ImageView arrow = NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null, Color.WHITE, backListener);
        ImageView plus = NavigationBar.createButton(this, R.drawable.icon_plus, img_size, img_size, Color.WHITE, addListener);

        bar.setLeftView(arrow);
        if (annData.optBoolean("is_manage")) {
            bar.setRightView(plus, margin);
        }
        bar.setTitle("IPoint-積點公告");

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // Adds the bar when the container is empty and replaces the existing fragment otherwise,
        // so repeated calls never stack two bars.
        if (manager.findFragmentById(R.id.modeltopLayout) == null) {
            transaction.add(R.id.modeltopLayout, bar);
            transaction.commit();
        } else {
            transaction.replace(R.id.modeltopLayout, bar);
            transaction.commit();
        }
    }

    private void onBackClick(View view) {
        goBack();
    }

    private void onAddClick(View view) {
        showNewAnnounceDialog();
    }

    /**
     * Shows the progress dialog, which onSuccess2 or onFailure dismisses, and asks for the
     * announcements of annData's uuid (sent as "" when the record has none).
     */
    private void fetchAnnounce() {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            JSONObject para = new JSONObject();
            para.put("activity_uuid", annData.optString("uuid"));
            ApiRequest3 restApi = new ApiRequest3(this);
            restApi.request("getAnnounce", appConfig.getTargetUrlBase(),"web-ipoint/service/oauth_data/announce/select", para, appConfig.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rows come from the JSONObject entries of the getAnnounce reply, kept in a raw List.
     */
    public class AnnouncementAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;
        private List items;

        public AnnouncementAdapter(Context context, List items) {
            this.inflater = LayoutInflater.from(context);
            this.items = items;
        }

        /**
         * Swaps in the new list reference and redraws every row, since the whole data set changes
         * at once.
         */
        public void setItems(List items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_ipoint_announce, parent, false);
            return new AnnouncementViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Each entry is cast to JSONObject, matching what onSuccess2 places in the list.
            JSONObject item = (JSONObject) items.get(position);
            AnnouncementViewHolder viewHolder = (AnnouncementViewHolder) holder;

            ViewStyler.with(IpointAnnActivity.this).cornerRadius(1).backgroundColor("#fd6363").applyTo(viewHolder.iconView);

            try {
                String title = item.optString("title");
                String content = item.optString("content");
                String date = item.optString("sdate");

                viewHolder.titleView.setText(title);
                viewHolder.contentView.setText(content);
                // The sdate string is formatted through DateTools with the pattern YYY-MM-dd; a
                // missing sdate reaches it as an empty string.
                viewHolder.dateView.setText(DateTools.formatDate(date, "YYY-MM-dd"));

                // Opens the detail screen with the activity record and this announcement, both
                // serialized as JSON strings under the extras "data" and "object".
                viewHolder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(IpointAnnActivity.this, IpointAnnDetailActivity.class);
                        intent.putExtra("data", annData.toString());
                        intent.putExtra("object", item.toString());
                        startActivity(intent);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Caches the row's views once per inflated layout so binding does no lookups.
         */
        class AnnouncementViewHolder extends RecyclerView.ViewHolder {
            AlleTextView titleView;
            AlleTextView contentView;
            AlleTextView dateView;
            ImageView iconView;
            LinearLayout container;

            AnnouncementViewHolder(View itemView) {
                super(itemView);
                container = itemView.findViewById(R.id.layout);
                titleView = itemView.findViewById(R.id.tv_title);
                dateView = itemView.findViewById(R.id.tv_sdate);
                contentView = itemView.findViewById(R.id.tv_content);
                iconView = itemView.findViewById(R.id.annIcon);
            }
        }
    }

    /**
     * Builds and shows the new-announcement form. announceParams and picturePath are reset on
     * every call, so a picture chosen in an earlier dialog is not reused.
     */
    private void createNewAnnounceDialog() {
        View view = LayoutInflater.from(IpointAnnActivity.this).inflate(R.layout.dialog_ipoint_new_announce, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(view);
        AlertDialog dialog = builder.create();

        EditText nameInput = view.findViewById(R.id.edit_name);
        EditText memoInput = view.findViewById(R.id.edit_memo);
        picturePreview = view.findViewById(R.id.img_pic);
        CardView selectPicturePicker = view.findViewById(R.id.card_pic_select);
        AlleTextView startDate = view.findViewById(R.id.tv_sdate);
        AlleTextView endDate = view.findViewById(R.id.tv_edate);
        AlleTextView cancel = view.findViewById(R.id.cancelText);
        AlleTextView confirm = view.findViewById(R.id.confirmText);

        announceParams = new JSONObject();
        picturePath = null;
        // Shared starting date for both date pickers.
        String today = DateTools.currentTimestamp(12);

        // Picks a date and then a time defaulting to "0800"; the concatenated date plus time is
        // shown in the pattern YYY/MM/dd HH:mm.
        startDate.setOnClickListener(new View.OnClickListener() {
            private void pickTime(AlleTextView view, String date) {
                new TimePickerDialog2(IpointAnnActivity.this, "0800", time -> {
                    view.setText(DateTools.formatDate(date + time, "YYY/MM/dd HH:mm"));
                }).show();
            }

            @Override
            public void onClick(View v) {
                new FastDatePicker(IpointAnnActivity.this, today, "", date -> {
                    pickTime(startDate, date);
                }).show();
            }
        });

        // Same two-step pick as the start date, but the time defaults to "1800".
        endDate.setOnClickListener(new View.OnClickListener() {
            private void pickTime(AlleTextView view, String date) {
                new TimePickerDialog2(IpointAnnActivity.this, "1800", time -> {
                    view.setText(DateTools.formatDate(date + time, "YYY/MM/dd HH:mm"));
                }).show();
            }

            @Override
            public void onClick(View v) {
                new FastDatePicker(IpointAnnActivity.this, today, "", date -> {
                    pickTime(endDate, date);
                }).show();
            }
        });

        selectPicturePicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPhotoSourceDialog();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = nameInput.getText().toString();
                String memo = memoInput.getText().toString();
                // Stripping the slashes, colon and space from text in the YYY/MM/dd HH:mm form
                // leaves digits only: three for the year, then two each for month, day, hour and
                // minute.
                String sdate = startDate.getText().toString().replaceAll("/", "").replaceAll(":", "").replaceAll(" ", "");
                String edate = endDate.getText().toString().replaceAll("/", "").replaceAll(":", "").replaceAll(" ", "");

                // Checks run in order and stop at the first blank field, so only one alert shows
                // at a time.
                if (StringUtil.isBlank(title)) {
                    showAlert(getString(R.string.notice), "請輸入公告標題");
                    return;
                }
                if (StringUtil.isBlank(memo)) {
                    showAlert(getString(R.string.notice), "請輸入公告內容");
                    return;
                }
                if (StringUtil.isBlank(sdate)) {
                    showAlert(getString(R.string.notice), "請輸入公告起始時間");
                    return;
                }
                if (StringUtil.isBlank(edate)) {
                    showAlert(getString(R.string.notice), "請輸入公告結束時間");
                    return;
                }

                try {
                    announceParams.put("title", title);
                    announceParams.put("content", memo);
                    // Dates are entered with a three-digit ROC year; convert it to the Gregorian year
                    announceParams.put("sdate", String.format("%s%s", Integer.parseInt(sdate.substring(0, 3)) + 1911, sdate.substring(3)));
                    // The end date is converted the same way: a leading 113 becomes 2024, and the
                    // month, day, hour and minute digits follow unchanged.
                    announceParams.put("edate", String.format("%s%s", Integer.parseInt(edate.substring(0, 3)) + 1911, edate.substring(3)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Without a picture, the announcement is sent at once with an empty picture.
                // Otherwise the picture is uploaded first as "uploadData_0", and submitAnnounce
                // runs later from onSuccess2 with the server path.
                if (StringUtil.isBlank(picturePath)) {
                    submitAnnounce("");
                } else {
                    uploadPicture(picturePath, 0);
                }

                // The dialog closes right away; announceParams is a field, so it survives until
                // the upload reply completes it.
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Adds the activity uuid and the picture path (empty or server-relative) to the fields
     * collected by the dialog, and posts them under the name "newAnnounce".
     */
    private void submitAnnounce(String url) {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            announceParams.put("activity_uuid", annData.optString("uuid"));
            announceParams.put("picture", url);
            ApiRequest3 restApi = new ApiRequest3(this);
            restApi.request("newAnnounce", appConfig.getTargetUrlBase(),"web-ipoint/service/oauth_data/announce/update", announceParams, appConfig.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showNewAnnounceDialog() {
        createNewAnnounceDialog();
    }

    /**
     * Registered in a field initializer so that registration happens during construction, before
     * the activity starts, as registerForActivityResult requires; results go to handlePickedImage.
     */
    ActivityResultLauncher photoPickerLauncher = registerForActivityResult(
            new ActivityResultContracts.PickVisualMedia(),
            uri -> handlePickedImage(uri)
    );

    private void showPhotoSourceDialog() {
        new AlertDialog.Builder(this)
                .setTitle("請選擇照片來源")
                .setSingleChoiceItems(new String[]{"相機", "圖片庫"}, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Choice 0 starts the camera, whose result comes back through
                        // onActivityResult; choice 1 opens the gallery through
                        // photoPickerLauncher.
                        switch (which) {
                            case 0:
                                cameraFile = cameraHelper.takePhoto();
                                break;
                            case 1:
                                galleryHelper.pickImage(photoPickerLauncher);
                                break;
                        }
                    }
                })
                .setNeutralButton("取消", null)
                .show();
    }

    /**
     * A null uri means nothing was picked and is only logged. Otherwise the uri is resolved to a
     * path, and only an existing file is accepted as picturePath and previewed.
     */
    private void handlePickedImage(Uri uri) {
        if (uri != null) {
            AppLog.debug("PhotoPicker", "Selected URI: " + uri);
            String path = FileUtil.getPath(this, uri);
            File file = new File(path);
            if (file.exists()) {
                picturePath = path;
                showPicturePreview(path);
            } else {
                showAlert("錯誤", "找不到檔案");
            }
        } else {
            AppLog.debug("PhotoPicker", "No media selected");
        }
    }

    /**
     * The preview is capped at a fifth of the screen width and height, and loaded by Glide only
     * when the file exists.
     */
    private void showPicturePreview(String picturePath) {
        picturePreview.setVisibility(View.VISIBLE);
        picturePreview.setMaxWidth(appConfig.getScreenWidth() / 5);
        picturePreview.setMaxHeight(appConfig.getScreenHeight() / 5);
        File file = new File(picturePath);
        if (file.exists()) {
            Glide.with(this).load(file.getAbsolutePath()).into(picturePreview);
        }
    }

    /**
     * The index becomes the api-name suffix, so 0 gives "uploadData_0", which onSuccess2
     * recognizes by the part before the underscore. Without a network, the progress dialog is
     * closed, a toast is shown and nothing is submitted.
     */
    protected void uploadPicture(String path, int index) {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        try {
            if (appConfig.isNetworkAvailable(this)) {
                JSONObject para = new JSONObject();
                para.put("file", path);
                para.put("db", "false");
                para.put("file", "true");
                para.put("folder_name", "upload");
                String apiName = "uploadData_" + index;
                UploadRequest restUp = new UploadRequest(this);
                restUp.upload(apiName, appConfig.getTargetUrlBase(),"oauth_upload/service/web-appparser/appparser/save", para, appConfig.getAccessToken(), path);
            } else {
                progressDialog.dismiss();
                Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void goBack() {
        finish();
    }

    /**
     * Not cancelable, so only the confirm button closes it.
     */
    private void showAlert(String title, String msg) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    /**
     * The progress dialog is dismissed first for every api name, whichever branch follows.
     */
    @Override
    public void onSuccess2(String apiName, String resultCode, JSONObject resultObj, JSONArray resultInfo) throws JSONException {
        AppLog.debug(tag, "ApiName = " + apiName + " returnCode = " + resultCode + " para = " + resultInfo + " extra = " + resultObj);
        progressDialog.dismiss();

        switch (apiName) {
            case "newAnnounce": {
                // Success means the first result's "value" is above zero, and the list is then
                // reloaded; otherwise the server's "msg" is shown, or the fallback text if there
                // is none.
                JSONObject result = resultInfo.optJSONObject(0);
                int count = result.optInt("value");
                if (count > 0) {
                    Toast.makeText(this, "新增公告成功", Toast.LENGTH_SHORT).show();
                    fetchAnnounce();
                } else {
                    Toast.makeText(this, resultObj.optString("msg", "新增公告失敗"), Toast.LENGTH_SHORT).show();
                }

                break;
            }
            case "getAnnounce": {
                // Copies each element of the reply into a new list that replaces the adapter's
                // rows.
                List result = new ArrayList();
                for (int i = 0; i < resultInfo.length(); i++) {
                    result.add(resultInfo.optJSONObject(i));
                }

                adapter.setItems(result);
                break;
            }
            default: {
                // Splits off the index suffix: "uploadData_0" gives "uploadData".
                String api = apiName.split("_")[0];
                if (api.equals("uploadData") && resultInfo.length() > 0) {
                    JSONObject obj = resultInfo.getJSONObject(0);
                    if (!obj.isNull("file_list")) {
                        JSONArray paras = obj.getJSONArray("file_list");
                        if (paras.length() > 0) {
                            JSONObject para = paras.getJSONObject(0);
                            if (!para.isNull("filefullpath")) {
                                String url = para.getString("filefullpath");
                                // Keeps the stored path from "/central" onward; for example
                                // "x/central/upload/a.jpg" becomes "/central/upload/a.jpg", which
                                // is then sent as the announcement picture.
                                url = url.substring(url.indexOf("/central"));
                                submitAnnounce(url);
                            }
                        }
                    }
                }

                break;
            }
        }
    }

    /**
     * Shows the failure text after its first colon: "Error: timeout" gives " timeout" with the
     * space kept. Text with no colon gives indexOf -1, plus 1 is 0, so the whole string is shown.
     */
    @Override
    public void onFailure(String apiName, String resultCode, JSONObject para) {
        AppLog.debug(tag, "ApiName = " + apiName + " returnCode = " + resultCode + " para = " + para);
        progressDialog.dismiss();

        try {
            String error;
            if (para.has("message")) {
                error = para.getString("message");
            } else {
                error = getString(R.string.unkoown_error);
            }
            error = error.substring(error.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(error)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * On a camera result, the photo is first passed to processPhoto, then recorded as picturePath
     * and previewed; a missing cameraFile shows a retry alert.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 9981: result of the camera capture started from the photo source dialog
        if (requestCode == 9981 && resultCode == RESULT_OK) {
            if (cameraFile != null) {
                AppLog.debug(tag, AppGlobals.getInstance().getScreenWidth() + ", " + cameraFile.getAbsolutePath());

                cameraHelper.processPhoto(cameraFile);
                picturePath = cameraFile.getAbsolutePath();
                showPicturePreview(cameraFile.getAbsolutePath());
            } else {
                showAlert("錯誤", "請重新嘗試");
            }
        }
    }

    /**
     * The content view must be set before initialize, because findViews and the navigation bar
     * container rely on it; the activity is also registered with AppGlobals.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ipoint_ann);
        AppGlobals.getInstance().pushActivity(this);
        initialize();
    }
}
