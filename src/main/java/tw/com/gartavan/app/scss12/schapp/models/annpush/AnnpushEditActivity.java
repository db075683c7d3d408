/*
 * Lets a user compose, copy or edit a pushed announcement (title, content, target groups, optional
 * reservation time, file attachments, photos and links) and submit it to the hmbook update
 * service. Intent extras choose new, copy or edit mode and a club variant; in edit and copy modes
 * the passed JSON becomes allData and fills the form. allData is the shared working copy: its
 * attachment, photo and url arrays are edited in place, and locally picked items carry isNew until
 * uploaded. After confirmation, validateAndSend uploads every isNew item, handleUploadResult swaps
 * in server paths and counts replies, and sendUpdate posts the final payload. Network replies
 * arrive through the ApiCallback methods, which route by api name.
 */
package tw.com.gartavan.app.scss12.schapp.models.annpush;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;

import app.listener.ApiCallback;
import app.listener.UploadResultListener;

import app.api.ApiRequest3;
import app.api.UploadRequest;

import app.core.AppGlobals;
import app.core.AppLog;

import base.BaseActivity;

import headshot.ImagePreviewDialog;
import headshot.PermissionChecker;

import app.role2.RoleChecker;
import app.core2.AccountManager;
import app.download.FileUtil;
import app.date.DateTools;
import app.ui.ViewStyler;
import app.ui.DensityUtil;

import flow.FlowViewHolder;

import tw.com.gartavan.app.scss12.yunlinschapp.R;

import user.UserInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.flowLayout.TagAdapter;
import tw.com.gartavan.app.scss12.schapp.tools.flowLayout.TagFlowLayout;

public class AnnpushEditActivity extends BaseActivity implements ApiCallback, UploadResultListener {
    /**
     * Current account, set at the start of initScreen; bindViews, validateAndSend and sendUpdate
     * read its school number, so it must exist before any of them runs.
     */
    private UserInfo ui;
    private LayoutInflater inflater;
    /**
     * Source of the server base URL, access token, screen width, network check and rapid-tap check
     * used throughout; onCreate assigns it before initScreen.
     */
    private AppGlobals appGlobals;

    private EditText contentEdit;
    private TagFlowLayout flowLayout;
    private AlleTextView emsText;
    private EditText titleEdit;
    private AlleTextView emsTitleText;
    private LinearLayout titleLayout;
    private AlleTextView addTargetBtn;
    private AlleTextView targetHintText;

    private CheckBox syncCheckbox;
    private CheckBox reserveCheckbox;
    private LinearLayout syncLayout;
    private LinearLayout reserveLayout;

    private LinearLayout fileLayout;
    private LinearLayout picLayout;
    private LinearLayout urlLayout;

    private LinearLayout takePicBtn;
    private LinearLayout fileBtn;
    private LinearLayout urlBtn;

    private AlleTextView reserveTimeText;

    /**
     * Pixel sizes computed in applyBackgrounds and reused when styling the link dialog and target
     * chips; they stay 0 until applyBackgrounds runs.
     */
    float cornerRadius;
    float padding;

    /**
     * Reservation time as four digits, hour then minute (for example "0905"), written by
     * onTimeSelected or restored from apptime; an empty string means no time chosen.
     */
    private String reserveTime = "";
    /**
     * Target source arrays of objects with key and value, filled by readIntentExtras according to
     * mode and role; any of them may stay null, and the code that reads them skips null arrays.
     */
    private JSONArray sendtoGroups;
    private JSONArray classGroups;
    private JSONArray posGroups;
    private JSONArray deptGroups;
    /**
     * Reservation date as the first eight characters of the timestamp format; empty means no date
     * chosen, and onReserveChecked resets it to empty when the box is cleared.
     */
    private String reserveDate = "";
    /**
     * Maps a group key to its member count from getGroupCount replies; entries are only ever
     * added, so a count fetched once keeps showing on later chip redraws.
     */
    private Map groupCounts = new HashMap<>();
    private FileUtil packageFile;
    private PermissionChecker filePicker;
    /**
     * Camera output file returned by takePhoto, read back when the camera result arrives in
     * onActivityResult.
     */
    private File tempPicFile = null;
    /**
     * Working copy of the announcement; in edit and copy modes it is replaced by the intent data,
     * and it holds attfile (attachment and photo arrays), url, sendto, id and the other fields
     * read by populateForm.
     */
    private JSONObject allData = new JSONObject();
    /**
     * Per-submit counters: uploadCount is the number of uploads started and readyCount the number
     * of upload replies handled; validateAndSend resets both.
     */
    private int uploadCount = 0;
    private int readyCount = 0;
    private String mimeType = "";
    private String fileStyle = "";
    /**
     * Set from the intent extras isNew, isClub and isCopy; copy mode is a new announcement
     * prefilled from existing data.
     */
    private boolean newMode;
    private boolean clubMode;
    private boolean copyMode;
    private ProgressDialog progressDialog;
    /**
     * Selected targets as JSONObjects with key, value and checked; initTargetList,
     * onTargetsSelected, onSyncChecked and removeTarget each replace it with a new list, and
     * refreshTargetChips must follow so the chips match.
     */
    private List targetList;
    /**
     * Simple class name used as the log tag, for example "AnnpushEditActivity" from the full
     * package name.
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    /**
     * Fills the form from allData in edit and copy modes, rebuilds target chips, requests group
     * counts, then draws attachments, photos and links; for a plain new announcement allData is
     * empty so only empty lists are drawn.
     */
    private void populateForm(){
        if(!newMode || copyMode){
            try{
                String title = allData.optString("title");
                // Content is guarded with has() because getString throws when the key is missing,
                // while optString for the title simply returns an empty string.
                String content = allData.has("content")?allData.getString("content"):"";
                contentEdit.setText(content);
                titleEdit.setText(title);

                String libno = allData.optString("libno");
                // The sync listener is already attached, so this call can fire onSyncChecked and
                // clear targetList; initTargetList therefore has to run after this block.
                syncCheckbox.setChecked(libno.equals("11"));

                String apptime = allData.optString("apptime");
                // Only a reservation still in the future is restored: the first 14 characters are
                // compared with the current 14-character timestamp, and a shorter or past apptime
                // leaves the reservation unset.
                if(apptime.length() >= 14 && DateTools.compareDates(apptime.substring(0,14), DateTools.currentTimestamp(14)) > 0){
                    // Characters 0 to 8 become the date and 8 to 12 the hour and minute; the
                    // seconds are dropped.
                    reserveDate = apptime.substring(0,8);
                    reserveTime = apptime.substring(8,12);

                    reserveTimeText.setText(String.format("%s/%s/%s %s:%s",apptime.substring(0,4),apptime.substring(4,6),apptime.substring(6,8), apptime.substring(8,10),apptime.substring(10,12)));
                    reserveTimeText.setVisibility(View.VISIBLE);
                    // reserveDate and reserveTime are set first so onReserveChecked, which writes
                    // its placeholder only when they are empty, keeps the formatted time.
                    reserveCheckbox.setChecked(true);
                }

            }catch (JSONException e){
                e.printStackTrace();
            }

        }
        initTargetList();
        refreshTargetChips();
        // In edit mode fetchGroupCounts returns at once and a plain new form has no targets, so
        // only copy mode actually requests counts here.
        List keys = new ArrayList<>();
        for(JSONObject item : (List<JSONObject>)targetList){
            keys.add(item.optString("key"));
        }
        fetchGroupCounts(keys);

        fileLayout.removeAllViews();
        picLayout.removeAllViews();
        urlLayout.removeAllViews();

        JSONArray urlArray = null;
        JSONArray attachmentAry = null;
        JSONArray photoAry = null;
        JSONObject attfileObj = null;
        try {
            // Missing arrays are replaced by new empty ones for display only; they are not stored
            // in allData until something is added.
            urlArray = allData.has("url") ? allData.getJSONArray("url") : new JSONArray();
            attfileObj = allData.has("attfile") ? allData.getJSONObject("attfile") : new JSONObject();
            attachmentAry = attfileObj.has("attachment") ? attfileObj.getJSONArray("attachment") : new JSONArray();
            photoAry = attfileObj.has("photo") ? attfileObj.getJSONArray("photo") : new JSONArray();

            showAttachmentItems(attachmentAry, fileLayout, false);
            showPhotoItems(photoAry, picLayout, false);
            showUrlItems(urlArray, urlLayout, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up all views and applies the role-based visibility rules; the title row appears only
     * when the school number passes hasCodePrefix, the same check that makes the title required
     * and sent.
     */
    private void bindViews() {
        contentEdit = findViewById(R.id.contentEdit);
        titleLayout = findViewById(R.id.titleLayout);
        titleEdit = findViewById(R.id.titleEdit);
        emsTitleText = findViewById(R.id.emsTitleText);
        if (RoleChecker.hasCodePrefix(ui.getSchoolNo())) {
            titleLayout.setVisibility(View.VISIBLE);
        } else {
            titleLayout.setVisibility(View.GONE);
        }
        flowLayout = findViewById(R.id.flowLayout);
        fileLayout = findViewById(R.id.fileLayout);
        picLayout = findViewById(R.id.picLayout);
        urlLayout = findViewById(R.id.urlLayout);

        takePicBtn = findViewById(R.id.takePicbtn);
        fileBtn = findViewById(R.id.filebtn);
        urlBtn = findViewById(R.id.urlbtn);

        emsText = findViewById(R.id.emsText);
        addTargetBtn = findViewById(R.id.addTargetBtn);
        targetHintText = findViewById(R.id.tv_target_hint);

        syncCheckbox = findViewById(R.id.syncCheckbox);
        syncLayout = findViewById(R.id.syncLayout);
        reserveLayout = findViewById(R.id.reserveLayout);
        reserveCheckbox = findViewById(R.id.reserveCheckbox);
        reserveTimeText = findViewById(R.id.reserveTimeText);

        // A hidden sync row forces the box unchecked; this happens before setListeners, so no
        // onSyncChecked fires, and buildTargetGroups also requires the row to be visible.
        if(RoleChecker.isRoleCodeOrDefault(ui.getSchoolNo())) {
            syncLayout.setVisibility(View.VISIBLE);
        }else{
            syncLayout.setVisibility(View.GONE);
            syncCheckbox.setChecked(false);
        }

    }

    private void setListeners() {
        fileBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View param1View) {
                // Document picks are handled in the onActivityResult branch that hands data to
                // packageFile.handleActivityResult, which adds each returned file as an isNew
                // attachment.
                fileStyle = "1";
                mimeType = "";
                packageFile.pickFile("application/*", true);
            }
        });
        takePicBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View param1View) {
                new AlertDialog.Builder(AnnpushEditActivity.this)
                        .setTitle("請選擇照片來源")
                        .setSingleChoiceItems(new String[]{"相機", "圖片庫"}, -1, new DialogInterface
                                .OnClickListener() {
                            public void onClick(DialogInterface param2DialogInterface, int param2Int) {
                                param2DialogInterface.dismiss();
                                // Choice 1 opens the gallery through photoPickerLauncher; choice 0
                                // starts the camera and keeps the target file in tempPicFile for
                                // the camera branch of onActivityResult; anything else does
                                // nothing.
                                switch (param2Int) {
                                    default:
                                        return;
                                    case 1:
                                        fileStyle = "0";
                                        mimeType = "image/*";
                                        packageFile.pickImage(photoPickerLauncher);
                                        return;
                                    case 0:
                                        tempPicFile = filePicker.takePhoto();
                                        break;
                                }
                            }
                        }
                        ).setNeutralButton("取消", null).show();
            }
        });
        urlBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View param1View) {
                // An empty object with index -1 tells showUrlEditDialog to append a new link
                // instead of editing one.
                showUrlEditDialog(new JSONObject(), -1);
            }
        });
        addTargetBtn.setOnClickListener(v -> onAddTargetClick(v));
        reserveCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> onReserveChecked(buttonView, isChecked));
        reserveTimeText.setOnClickListener(v -> onReserveTimeClick(v));
        syncCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> onSyncChecked(buttonView, isChecked));
        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Live counter of typed characters against 600, for example 42 characters shows
                // "42/600".
                emsText.setText(String.format("%d/600",s.length()));
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        titleEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                emsTitleText.setText(String.format("%d/600",s.length()));
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }

    /**
     * Redraws the container with one square thumbnail per photo entry; local items preview from
     * the device path, server items from the full URL.
     */
    private void showPhotoItems(final JSONArray imageList, LinearLayout container, boolean disableRemove) {
        container.removeAllViews();

        for (int i = 0; i < imageList.length(); i++) {
            try {
                final JSONObject item = imageList.getJSONObject(i);
                String name = item.has("filename") ? item.getString("filename") : "";
                String path = item.has("filepath") ? item.getString("filepath") : "";
                // isNew marks a photo picked on this device and not yet uploaded, so its filepath
                // is a local path; without it the path is relative to the server base.
                boolean isLocal = item.has("isNew") ? item.getBoolean("isNew") : false;
                final int imageIndex = i;
                View view = inflater.inflate(R.layout.models_hm_book_pic_item, null);

                RelativeLayout layout = view.findViewById(R.id.layout);
                ImageView imageView = view.findViewById(R.id.picView);
                ImageView deleteBtn = view.findViewById(R.id.delBtn);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(0, 0, (int) getResources().getDimension(R.dimen.margin_half), 0);
                view.setLayoutParams(layoutParams);

                // Thumbnail side is one fifth of the screen width, for example 1080 px gives 216
                // px.
                imageView.getLayoutParams().height = appGlobals.getScreenWidth() / 5;
                imageView.getLayoutParams().width = appGlobals.getScreenWidth() / 5;

                if (isLocal) {

                    Glide.with(this).load(path).into(imageView);
                    final String finalPath = path;
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openFilePreview(finalPath);
                        }
                    });
                } else {
                    // Server photo paths are relative, so the base URL is prefixed before loading
                    // and previewing.
                    path = appGlobals.getTargetUrlBase().concat(path);
                    Glide.with(this).load(path).into(imageView);
                    final String finalPath = path;

                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new ImagePreviewDialog(AnnpushEditActivity.this, finalPath).show();
                        }
                    });
                }


                // Deleting rebuilds the stored photo array without this index and redraws, so
                // later photos move down one position and get new listeners carrying their new
                // indexes.
                deleteBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View param1View) {
                        try {
                            JSONObject attfileObj = allData.getJSONObject("attfile");
                            JSONArray attachmentAry = attfileObj.has("photo") ? attfileObj.getJSONArray("photo") : new JSONArray();
                            JSONArray newAry = new JSONArray();
                            for (int i = 0; i < attachmentAry.length(); i++) {
                                if (i != imageIndex) {
                                    newAry.put(attachmentAry.get(i));
                                }
                            }
                            attfileObj.put("photo", newAry);
                            allData.put("attfile", attfileObj);
                            showPhotoItems(newAry, picLayout, false);
                            AppLog.info(tag, "sub = " + allData);
                        } catch (JSONException jSONException) {
                            jSONException.printStackTrace();
                        }
                    }
                });

                // Every caller in this class passes false, so the delete button stays visible.
                if (disableRemove) {
                    deleteBtn.setVisibility(View.GONE);
                }

                container.addView(view);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Creates three right-side buttons that all call onSendClick and shows one by mode: new club
     * "送審" (submit for review), other new "發送" (send), edit "儲存" (save).
     */
    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.newInstance();
        View.OnClickListener back = v -> onBackClick(v);
        View.OnClickListener send = v -> onSendClick(v);

        float txt = getResources().getDimension(R.dimen.text_size_title);
        float pic = getResources().getDimension(R.dimen.pic_size);

        ImageView imageView = NavigationBar.createButton(
                this,
                R.drawable.icon_chevron_left,
                null,
                null,
                Color.WHITE,
                back
        );

        LinearLayout sendButton = NavigationBar.createIconTextButton(
                this,
                R.drawable.icon_send_white3,
                pic,
                pic,
                Color.WHITE,
                "發送",
                txt,
                Color.WHITE,
                send
        );

        LinearLayout sendButton2 = NavigationBar.createIconTextButton(
                this,
                R.drawable.icon_send_white3,
                pic,
                pic,
                Color.WHITE,
                "送審",
                txt,
                Color.WHITE,
                send
        );

        LinearLayout confirmButton = NavigationBar.createIconTextButton(
                this,
                R.drawable.icon_check_w2,
                pic,
                pic,
                Color.WHITE,
                "儲存",
                txt,
                Color.WHITE,
                send
        );


        navigationBar.setLeftView(imageView);
        if(newMode){
            if (clubMode) {
                navigationBar.setTitle("家長公告推播");
                navigationBar.setRightView(sendButton2);
            } else {
                navigationBar.setTitle("公告推播");
                navigationBar.setRightView(sendButton);
            }
        }else{
            navigationBar.setTitle("公告推播");
            navigationBar.setRightView(confirmButton);
        }

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Adds the bar the first time and replaces an existing fragment in the top container
        // otherwise.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, navigationBar);
            ft.commit();

        } else {
            ft.replace(R.id.modeltopLayout, navigationBar);
            ft.commit();
        }

    }

    /**
     * Registered as a field initializer so it exists before the activity starts, as the Activity
     * Result API requires; the gallery allows at most 5 items per pick.
     */
    ActivityResultLauncher photoPickerLauncher = registerForActivityResult(new ActivityResultContracts.PickMultipleVisualMedia(5), new ActivityResultCallback<List<Uri>>() {
        @Override
        public void onActivityResult(List<Uri> result) {

            if (!result.isEmpty()) {
                AppLog.info("PhotoPicker", "Number of items selected: " + result.size());


                // packageFile converts the returned URIs into files; a null array from getFiles
                // adds nothing.
                packageFile.setUris(result.toArray(new Uri[]{}));
                File[] fs = packageFile.getFiles();
                if(fs != null) {
                    for (int i = 0; i < fs.length; i++) {
                        File targetFile = fs[i];
                        // The attfile object and photo array are fetched again on each pass and
                        // stored back, so every picked file ends up in the same array and the list
                        // is redrawn after each one.
                        JSONObject attfileObj = allData.has("attfile") ? allData.optJSONObject("attfile") : new JSONObject();
                        JSONArray attachmentAry = attfileObj.has("photo") ? attfileObj.optJSONArray("photo") : new JSONArray();

                        JSONObject newObj = new JSONObject();
                        try {
                            newObj.put("filename", targetFile.getName());
                            newObj.put("filepath", targetFile.getAbsolutePath());
                            newObj.put("isNew", true);
                            attachmentAry.put(newObj);
                            attfileObj.put("photo", attachmentAry);
                            allData.put("attfile", attfileObj);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        showPhotoItems(attachmentAry, picLayout, false);
                    }
                }

            } else {
                AppLog.info("PhotoPicker", "No media selected");
            }

        }
    });

    // paramString is "<file|photo>_<index>" as given to uploadFile
    private void handleUploadResult(JSONArray paramAry, String paramString) throws JSONException {
        // For example "photo_2" splits into "photo" and "2", so the third entry of allData's photo
        // array is updated.
        String[] nameAry = paramString.split("_");
        String fileIndex = nameAry[1];
        if (nameAry[0].equals("file")) {
            // readyCount rises for every file reply, even one without file_list; such an entry
            // keeps its local path and isNew flag but still lets the count reach uploadCount.
            this.readyCount++;
            String path = "";
            if (paramAry.length() > 0) {
                JSONObject paramObj = paramAry.getJSONObject(0);
                if (!paramObj.isNull("file_list")) {
                    JSONArray fileListAry = paramObj.getJSONArray("file_list");
                    if (fileListAry.length() > 0) {
                        JSONObject fileObj = fileListAry.getJSONObject(0);

                        if (fileObj.has("filesavepath"))
                            path = fileObj.getString("filesavepath");
                        if (fileObj.has("filename"))
                            fileObj.getString("filename");

                        JSONObject attfileObj = this.allData.getJSONObject("attfile");
                        JSONArray attachmentAry = attfileObj.has("attachment") ? attfileObj.getJSONArray("attachment") : new JSONArray();
                        // The index is the entry's position when validateAndSend started the
                        // upload, and the object is changed inside allData, so sendUpdate sends
                        // the updated entry.
                        JSONObject newObj = attachmentAry.getJSONObject(Integer.parseInt(fileIndex));
                        // Dropping isNew and storing the server's filesavepath turns the entry
                        // into a server item, so a later submit does not upload it again.
                        newObj.remove("isNew");
                        newObj.put("filepath", path);

                    }
                }
            }
        } else if (nameAry[0].equals("photo")) {
            this.readyCount++;
            String path = "";
            if (paramAry.length() > 0) {
                JSONObject paramObj = paramAry.getJSONObject(0);
                if (!paramObj.isNull("file_list")) {
                    JSONArray fileListAry = paramObj.getJSONArray("file_list");
                    if (fileListAry.length() > 0) {
                        JSONObject fileObj = fileListAry.getJSONObject(0);

                        if (fileObj.has("filesavepath"))
                            path = fileObj.getString("filesavepath");
                        if (fileObj.has("filename"))
                            fileObj.getString("filename");

                        JSONObject attfileObj = this.allData.getJSONObject("attfile");
                        JSONArray attachmentAry = attfileObj.has("photo") ? attfileObj.getJSONArray("photo") : new JSONArray();
                        JSONObject newObj = attachmentAry.getJSONObject(Integer.parseInt(fileIndex));
                        newObj.remove("isNew");
                        newObj.put("filepath", path);
                    }
                }
            }
        }

        AppLog.info(this.tag, "sub = " + this.allData);
        // Once replies have caught up with the uploads started, the final payload is sent.
        if (this.readyCount >= this.uploadCount)
            sendUpdate();
    }

    /**
     * Redraws the container with one row per link; tapping a row edits it, and the delete button
     * removes its index from allData and redraws.
     */
    private void showUrlItems(JSONArray urlAry, LinearLayout container, boolean disableRemove) {
        container.removeAllViews();
        for (int i = 0; i < urlAry.length(); i++) {
            try {
                final JSONObject item = urlAry.getJSONObject(i);
                String name = item.has("filename") ? item.getString("filename") : "";
                String path = item.has("filepath") ? item.getString("filepath") : "";
                final int urlIndex = i;

                View view = inflater.inflate(R.layout.models_annpush_file_item, null);
                LinearLayout layout = view.findViewById(R.id.layout);
                TextView titleView = view.findViewById(R.id.nameText);
                ImageView deleteBtn = view.findViewById(R.id.delBtn);
                ImageView iconImage = view.findViewById(R.id.iconImage);
                // White rounded box with a light grey border, the same style as attachment rows.
                ViewStyler.with(this).backgroundColor("#ffffff").cornerRadius(5).stroke(1.0f,"#E0E0E0").padding(10,10,10,10).applyTo(layout);
                iconImage.setImageResource(R.drawable.icon_url);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(0, (int) getResources().getDimension(R.dimen.margin_half), 0, 0);
                view.setLayoutParams(layoutParams);

                titleView.setText(name);
                layout.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        showUrlEditDialog(item, urlIndex);
                    }
                });
                deleteBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View param1View) {
                        try {
                            // The row only exists when allData holds a url array, so this lookup
                            // finds it.
                            JSONArray urlArray = allData.getJSONArray("url");
                            JSONArray jSONArray1 = new JSONArray();
                            for (int i = 0; i < urlArray.length(); i++) {
                                if (i != urlIndex)
                                    jSONArray1.put(urlArray.get(i));
                            }
                            allData.put("url", jSONArray1);
                            showUrlItems(jSONArray1, urlLayout, false);
                            AppLog.info(tag, "sub = " + allData);
                        } catch (JSONException jSONException) {
                            jSONException.printStackTrace();
                        }
                    }
                });
                if (disableRemove)
                    deleteBtn.setVisibility(View.GONE);
                container.addView(view);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Used for local photos, which preview straight from the device path.
     */
    private void openFilePreview(String sourcePath) {
        new ImagePreviewDialog(AnnpushEditActivity.this, sourcePath).show();
    }

    /**
     * Opens the link dialog prefilled from urlObj; on confirm, index -1 appends a new entry and
     * any other index overwrites that entry's filename and filepath in place.
     */
    private void showUrlEditDialog(final JSONObject urlObj, final int urlIndex) {
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View inflatedView = layoutInflater.inflate(R.layout.dialog_annpush_url_new, null);
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setView(inflatedView);
        EditText nameEdit = inflatedView.findViewById(R.id.nameEdit);
        EditText urlEdit = inflatedView.findViewById(R.id.urlEdit);
        AlleTextView cancelBtn = inflatedView.findViewById(R.id.cancelBtn);
        AlleTextView confirmBtn = inflatedView.findViewById(R.id.confirmBtn);
        ViewStyler.with(this).backgroundColor("#eeeeee").cornerRadius(cornerRadius).padding(cornerRadius, cornerRadius, cornerRadius, cornerRadius).applyTo(new View[]{nameEdit, nameEdit});

        ViewStyler.with(this).backgroundColors("#ffffff", "#dddddd").cornerRadius(5).stroke(1,"#E0E0E0").padding(10,10,5,5).applyTo(cancelBtn);
        ViewStyler.with(this).backgroundColors("#448AFF","#1565c0").cornerRadius(5).padding(10,10,5,5).applyTo(confirmBtn);
        try {
            String name = urlObj.has("filename") ? urlObj.getString("filename") : "";
            String path = urlObj.has("filepath") ? urlObj.getString("filepath") : "";
            nameEdit.setText(name);
            urlEdit.setText(path);
            confirmBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View param1View) {
                    try {
                        JSONArray urlArray;
                        // Creates the url array when none exists yet and stores it back into
                        // allData.
                        if (allData.has("url")) {
                            urlArray = allData.getJSONArray("url");
                        } else {
                            urlArray = new JSONArray();
                        }
                        if (urlIndex == -1) {
                            JSONObject newObj = new JSONObject();
                            newObj.put("filename", nameEdit.getText().toString());
                            newObj.put("filepath", urlEdit.getText().toString());
                            urlArray.put(newObj);
                            allData.put("url", urlArray);
                        } else {
                            JSONObject urlObj = urlArray.getJSONObject(urlIndex);
                            urlObj.put("filename", nameEdit.getText().toString());
                            urlObj.put("filepath", urlEdit.getText().toString());
                            allData.put("url", urlArray);
                        }
                        AppLog.info(tag, "sub = " + allData);
                        showUrlItems(urlArray, urlLayout, false);
                    } catch (JSONException jSONException) {
                        jSONException.printStackTrace();
                    }
                    // The dialog closes after confirm whether or not the JSON update succeeded.
                    dialog.dismiss();
                }
            });
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View param1View) {
                    dialog.dismiss();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
        dialog.show();
    }

    /**
     * Posts the comma-joined group keys to the hmbook select service; the reply comes back to
     * onSuccess2 or onFailure under the name getGroupCount.
     */
    private void requestGroupCount(String sendtoGroups) {
        try {
            JSONObject param = new JSONObject();
            param.put("method", "getGroupCount");
            param.put("sendto", sendtoGroups);
            new ApiRequest3(this).request("getGroupCount", appGlobals.getTargetUrlBase(), "web-clm2/service/oauth_data/hmbook/select", param, appGlobals.getAccessToken());
        } catch (JSONException e) {
            AppLog.error(tag, "getGroupCount param error", e);
        }
    }

    /**
     * Adds each group whose key was saved as a target, copying its display value and marking it
     * checked; keys already in targetList are skipped, so a key present in two source arrays is
     * added once.
     */
    private void addCheckedTargets(JSONArray sourceGroups, Set checkedKeys) {
        if (sourceGroups == null) {
            return;
        }
        for (int i = 0; i < sourceGroups.length(); i++) {
            JSONObject group = sourceGroups.optJSONObject(i);
            if (group == null) {
                continue;
            }
            String key = group.optString("key");
            if (checkedKeys.contains(key) && !containsTarget(targetList, key)) {
                try {
                    JSONObject item = new JSONObject();
                    item.put("key", key);
                    item.put("value", group.optString("value"));
                    item.put("checked", true);
                    targetList.add(item);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A null source array adds no section, so roles without class, position or department lists
     * see fewer sections.
     */
    private void addTargetGroup(List result, String title, JSONArray groups, boolean singleSelect) {
        if (groups == null) {
            return;
        }
        result.add(new SelectTargetDialog.TargetGroup(title, groups, singleSelect));
    }

    /**
     * Rebuilds targetList from the saved sendto string; a plain new announcement starts with no
     * targets.
     */
    private void initTargetList() {
        targetList = new ArrayList();
        if (newMode && !copyMode) {
            return;
        }

        Set checkedKeys = new HashSet();
        try {
            String sendto = allData.has("sendto") ? allData.getString("sendto") : "";
            if (!sendto.isEmpty()) {
                // For example a sendto of "a,b" gives the key set {"a", "b"}.
                for (String key : sendto.split(",")) {
                    checkedKeys.add(key);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Arrays are searched in this order, so a key found in more than one takes its value from
        // the first.
        addCheckedTargets(sendtoGroups, checkedKeys);
        addCheckedTargets(classGroups, checkedKeys);
        addCheckedTargets(posGroups, checkedKeys);
        addCheckedTargets(deptGroups, checkedKeys);
    }

    /**
     * Lists the selectable target sections for the dialog; onlyParents holds only when the sync
     * row is visible and its box is checked.
     */
    private List buildTargetGroups() {
        List groups = new ArrayList();
        boolean onlyParents = syncLayout.getVisibility() == View.VISIBLE && syncCheckbox.isChecked();
        // A logged-in account gets only the common-targets section and returns here, before any
        // role check.
        if (AccountManager.getInstance(this).isLoggedIn()) {
            addTargetGroup(groups, "常見對象", onlyParents ? filterParentTargets(sendtoGroups) : sendtoGroups, false);
            return groups;
        }
        // Role types three and four get classes with parent-only filtering, position and
        // department sections for the principal office, and classes plus departments otherwise;
        // positions are the only single-select section.
        if (RoleChecker.isRoleTypeFour() || RoleChecker.isRoleTypeThree()) {
            if (onlyParents) {
                addTargetGroup(groups, "常見對象", filterParentTargets(sendtoGroups), false);
                addTargetGroup(groups, "選擇班級", classGroups, false);
            } else if (RoleChecker.isPrincipalOffice()) {
                addTargetGroup(groups, "常見對象", sendtoGroups, false);
                addTargetGroup(groups, "選擇職務", posGroups, true);
                addTargetGroup(groups, "選擇處室", deptGroups, false);
            } else {
                addTargetGroup(groups, "常見對象", sendtoGroups, false);
                addTargetGroup(groups, "選擇班級", classGroups, false);
                addTargetGroup(groups, "選擇處室", deptGroups, false);
            }
        } else {
            addTargetGroup(groups, "常見對象", onlyParents ? filterParentTargets(sendtoGroups) : sendtoGroups, false);
        }
        return groups;
    }

    // uploads new attachments and photos first; sendUpdate runs once every upload has answered
    void validateAndSend() {
        // Checks run in order (title when required, content, at least one target, reservation
        // time), and the first failure shows a toast and stops.
        if (RoleChecker.hasCodePrefix(ui.getSchoolNo()) && titleEdit.getText().length() < 1) {
            Toast.makeText(this, "請輸入公告主旨", Toast.LENGTH_LONG).show();
            return;
        }
        if (contentEdit.getText().length() < 1) {
            Toast.makeText(this, "請輸入公告內容", Toast.LENGTH_LONG).show();
            return;
        }
        String groupStr = "";
        // Joins the keys of checked targets with commas, for example "a" and "b" give "a,b";
        // sendUpdate builds the same string again.
        for (int i = 0; i < targetList.size(); i++) {
            JSONObject item = (JSONObject) targetList.get(i);
            try {
                if (item.has("checked") && item.getBoolean("checked")) {
                    String key = item.has("key") ? item.getString("key") : "";
                    if (groupStr.equals("")) {
                        groupStr = key;
                    } else {
                        groupStr = groupStr.concat(",").concat(key);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (groupStr.length() < 1) {
            Toast.makeText(this, "請勾選公告對象", Toast.LENGTH_LONG).show();
            return;
        }
        // A ticked reservation box without a chosen date and time blocks sending.
        if (reserveCheckbox.isChecked() && (reserveDate.isEmpty() || reserveTime.isEmpty())) {
            Toast.makeText(this, "請選擇預約發送時間", Toast.LENGTH_LONG).show();
            return;
        }
        progressDialog.setMessage("資料處理中");
        progressDialog.show();
        // Counters are reset each submit so replies from an earlier attempt do not carry over.
        uploadCount = 0;
        readyCount = 0;
        try {
            JSONObject attfileObj = allData.has("attfile") ? allData.getJSONObject("attfile") : new JSONObject();
            JSONArray attachmentAry = attfileObj.has("attachment") ? attfileObj.getJSONArray("attachment") : new JSONArray();
            JSONArray photoAry = attfileObj.has("photo") ? attfileObj.getJSONArray("photo") : new JSONArray();
            for (int i = 0; i < attachmentAry.length(); i++) {
                JSONObject item = attachmentAry.getJSONObject(i);
                if (item.has("isNew") && item.getBoolean("isNew")) {
                    // The tag is the array name and index, for example "file_0", which
                    // handleUploadResult splits to find the entry again.
                    uploadFile(item.has("filepath") ? item.getString("filepath") : "", "file_" + i);
                    uploadCount++;
                }
            }
            for (int i = 0; i < photoAry.length(); i++) {
                JSONObject item = photoAry.getJSONObject(i);
                if (item.has("isNew") && item.getBoolean("isNew")) {
                    uploadFile(item.has("filepath") ? item.getString("filepath") : "", "photo_" + i);
                    uploadCount++;
                }
            }
            // With nothing new to upload, the payload is sent at once.
            if (uploadCount == 0) {
                sendUpdate();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Linear search by key; targetList is expected to hold JSONObjects only.
     */
    private boolean containsTarget(List items, String key) {
        for (JSONObject item : (List<JSONObject>) items) {
            if (key.equals(item.optString("key"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Joins the distinct non-empty keys and asks the server for their member counts, for example
     * ["a", "", "a", "b"] becomes "a,b"; an empty result sends nothing.
     */
    private void fetchGroupCounts(List keys) {
        // Counts are only fetched for new announcements, which includes copy mode.
        if (!newMode) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        Set seen = new HashSet();
        for (String key : (List<String>) keys) {
            if (key == null || key.isEmpty() || seen.contains(key)) {
                continue;
            }
            seen.add(key);
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(key);
        }
        if (sb.length() != 0) {
            requestGroupCount(sb.toString());
        }
    }

    /**
     * Returns a new array holding only items whose value contains 家長 (parent); a null source gives
     * an empty array and null items are skipped.
     */
    private JSONArray filterParentTargets(JSONArray source) {
        JSONArray result = new JSONArray();
        if (source == null) {
            return result;
        }
        for (int i = 0; i < source.length(); i++) {
            JSONObject item = source.optJSONObject(i);
            if (item == null) {
                continue;
            }
            String value = item.optString("value");
            if (value.contains("家長")) {
                result.put(item);
            }
        }
        return result;
    }

    /**
     * Reads the mode flags and, for edit and copy, the announcement JSON, then loads target arrays
     * by mode and role.
     */
    private void readIntentExtras() {
        newMode = getIntent().getBooleanExtra("isNew", false);
        clubMode = getIntent().getBooleanExtra("isClub", false);
        copyMode = getIntent().getBooleanExtra("isCopy", false);
        String data = getIntent().getStringExtra("data");
        String sendtoGroup = getIntent().getStringExtra("sendto_group");
        try {
            if (!newMode || copyMode) {
                // Any exception in this block, including unparsable data, also skips the group
                // loading below, leaving those arrays null.
                allData = new JSONObject(data);
                AppLog.info(tag, "sub = " + allData);
            }
            // Club mode takes its groups from the sendto_group extra; role types three and four
            // load four arrays from the user info; another logged-in account loads only
            // sendto_group.
            if (clubMode) {
                sendtoGroups = new JSONArray(sendtoGroup);
            } else if (RoleChecker.isRoleTypeFour() || RoleChecker.isRoleTypeThree()) {
                sendtoGroups = AppGlobals.getInstance().getUserInfo().getJSONArray("sendto_group");
                classGroups = AppGlobals.getInstance().getUserInfo().getJSONArray("class_group");
                posGroups = AppGlobals.getInstance().getUserInfo().getJSONArray("pos_group");
                deptGroups = AppGlobals.getInstance().getUserInfo().getJSONArray("dept_group");
            } else if (AccountManager.getInstance(this).isLoggedIn()) {
                sendtoGroups = AppGlobals.getInstance().getUserInfo().getJSONArray("sendto_group");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Order matters: ui before bindViews, views before applyBackgrounds, mode flags before the
     * navigation bar, and listeners before populateForm, which relies on the sync listener
     * clearing targets before initTargetList.
     */
    private void initScreen() {
        ui = AccountManager.getInstance(this).getCurrentUser();
        inflater = LayoutInflater.from(this);
        packageFile = new FileUtil(this);
        filePicker = new PermissionChecker(this);
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        this.bindViews();
        applyBackgrounds();
        readIntentExtras();
        setupNavigationBar();
        setListeners();
        populateForm();
    }

    private void onTimeSelected(final int year, final int month, final int day,
                                TimePicker timePicker,
                                int hour, int minute) {
        Calendar reserveCal = Calendar.getInstance();
        // Seconds and milliseconds are zeroed so the comparison with the current time works to the
        // minute.
        reserveCal.set(year, month, day, hour, 0, 0);
        reserveCal.set(Calendar.MILLISECOND, 0);
        // Minutes round to the nearest 5, for example 37 becomes 35 and 58 becomes 60, which the
        // lenient Calendar rolls into the next hour at :00.
        reserveCal.set(Calendar.MINUTE, (int) (Math.round((double) minute / 5) * 5L));

        Calendar currentTime = Calendar.getInstance();
        // A time equal to or after now is accepted; a past time shows a toast and reopens the date
        // picker.
        if (!reserveCal.before(currentTime)) {
            String selectedDate = DateTools.formatYmd(reserveCal.get(Calendar.YEAR), reserveCal.get(Calendar.MONTH),
                    reserveCal.get(Calendar.DAY_OF_MONTH));
            int selectedHour = reserveCal.get(Calendar.HOUR_OF_DAY);
            int selectedMinute = reserveCal.get(Calendar.MINUTE);
            reserveDate = selectedDate;
            // Stored as hour and minute digits, for example 9:05 becomes "0905".
            reserveTime = String.format("%02d%02d", selectedHour, selectedMinute);
            reserveTimeText.setText(String.format("%s/%s/%s %02d:%02d",
                    selectedDate.substring(0, 4),
                    selectedDate.substring(4, 6),
                    selectedDate.substring(6, 8),
                    selectedHour,
                    selectedMinute));
            reserveTimeText.setVisibility(View.VISIBLE);
            reserveCheckbox.setChecked(true);
            return;
        }
        Toast.makeText(this, "預約發送不能選擇過去的時間", Toast.LENGTH_LONG).show();
        showDatePicker();
    }

    /**
     * Opens a 24-hour time picker starting at the current hour and the rounded minute, then passes
     * the chosen date and time to onTimeSelected.
     */
    private void showTimePicker(final Calendar now, int defaultMinute, DatePicker datePicker, final int year, final int month, final int day) {
        TimePickerDialog timePickerDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {

            public void onTimeSet(TimePicker timePicker, int selHour,
                                  int selMinute) {
                onTimeSelected(year, month, day, timePicker, selHour, selMinute);
            }
        }, now.get(Calendar.HOUR_OF_DAY), defaultMinute, true);
        timePickerDialog.show();
    }

    /**
     * Replaces targetList with the dialog's selection, marking each item checked, and fetches
     * counts only for keys that were not selected when the dialog opened.
     */
    private void onTargetsSelected(Set checkedKeys, List result) {
        targetList = new ArrayList();
        List needCount = new ArrayList();
        for (JSONObject obj : (List<JSONObject>) result) {
            try {
                obj.put("checked", true);
            } catch (JSONException e) {
            }
            targetList.add(obj);
            String key = obj.optString("key");
            if (!checkedKeys.contains(key)) {
                needCount.add(key);
            }
        }
        refreshTargetChips();
        fetchGroupCounts(needCount);
    }

    private void onAddTargetClick(View v) {
        // Ignores a second tap that arrives too soon after the first, as decided by
        // appGlobals.isRapidTap().
        if (appGlobals.isRapidTap()) {
            return;
        }
        openTargetSelector();
    }

    /**
     * Checking shows the time field with a prompt when no time is set; unchecking clears the date
     * and time so sendUpdate uses the current time.
     */
    private void onReserveChecked(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            reserveTimeText.setVisibility(View.VISIBLE);
            if (reserveDate.isEmpty() || reserveTime.isEmpty()) {
                reserveTimeText.setText("點擊選擇時間");
            }
        } else {
            reserveDate = "";
            reserveTime = "";
            reserveTimeText.setText("");
            reserveTimeText.setVisibility(View.GONE);
        }
    }

    private void onReserveTimeClick(View v) {
        showDatePicker();
    }

    /**
     * The offered targets depend on the sync box through buildTargetGroups, so any change clears
     * the current selection.
     */
    private void onSyncChecked(CompoundButton buttonView, boolean isChecked) {
        targetList = new ArrayList();
        refreshTargetChips();
    }

    private void onBackClick(View v) {
        closePage();
    }

    /**
     * Picks the confirmation wording by mode and role; confirming runs ConfirmClickListener, which
     * calls validateAndSend.
     */
    private void onSendClick(View v) {
        AppLog.info(tag, "groupList = " + targetList);
        String title;
        if (newMode) {
            title = RoleChecker.isRoleTypeThree() ? "確定送審推播？" : "確定發送推播？";
        } else {
            if (clubMode) {
                title = "確定送審推播？";
            } else {
                title = "確定儲存推播？";
            }
        }
        new AlertDialog.Builder(this).setTitle(R.string.notice)
                .setMessage(title)
                .setPositiveButton(R.string.confirm, new ConfirmClickListener(this))
                .setNeutralButton(R.string.cancel, null).show();
    }

    private void showDatePicker() {
        Calendar c = Calendar.getInstance();
        // Current minute rounded to 5 and wrapped into the hour, for example 13 gives 15 and 58
        // gives 60, then 0 after the modulo.
        int defaultMinute = (int) ((Math.round((double) c.get(Calendar.MINUTE) / 5) * 5L) % 60);

        DatePickerDialog datePickerDialog = new DatePickerDialog(this,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month,
                                          int dayOfMonth) {
                        showTimePicker(c, defaultMinute, datePicker, year, month, dayOfMonth);
                    }
                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH));
        // Past days cannot be picked; today stays allowed and onTimeSelected rejects a past time
        // of day.
        datePickerDialog.getDatePicker().setMinDate(c.getTimeInMillis());
        datePickerDialog.show();
    }

    /**
     * The keys selected now are passed to the dialog as its preselection and kept for
     * onTargetsSelected to tell which keys are new.
     */
    private void openTargetSelector() {
        Set checkedKeys = new HashSet();
        for (JSONObject item : (List<JSONObject>) targetList) {
            checkedKeys.add(item.optString("key"));
        }
        SelectTargetDialog dialog = new SelectTargetDialog(this, buildTargetGroups(), checkedKeys,
                selected -> onTargetsSelected(checkedKeys, selected));
        dialog.show();
    }

    /**
     * Drops every entry with the key and redraws the chips.
     */
    private void removeTarget(String key) {
        List newList = new ArrayList();
        for (JSONObject item : (List<JSONObject>) targetList) {
            if (!key.equals(item.optString("key"))) {
                newList.add(item);
            }
        }
        targetList = newList;
        refreshTargetChips();
    }

    /**
     * Redraws the chips from targetList and groupCounts with a new adapter; the hint text shows
     * only when no target is selected.
     */
    private void refreshTargetChips() {
        if (targetList == null) {
            targetList = new ArrayList();
        }
        targetHintText.setVisibility(targetList.isEmpty() ? View.VISIBLE : View.GONE);
        flowLayout.setAdapter(new TagAdapter(targetList) {
            @Override
            public View getView(FlowViewHolder parent, int position, Object o) {
                return createChipView(parent, position, (JSONObject) o);
            }

            public View createChipView(FlowViewHolder parent, int position, JSONObject item) {
                View view = inflater.inflate(R.layout.models_annpush_target_chip, parent, false);
                LinearLayout chipLayout = view.findViewById(R.id.chipLayout);
                AlleTextView valueText = view.findViewById(R.id.tv_value);
                ImageView deleteBtn = view.findViewById(R.id.img_del);

                String value = item.optString("value");
                // A known count is appended to the label, for example value "X" with 32 members
                // shows "X (32)".
                Integer count = (Integer) groupCounts.get(item.optString("key"));
                if (count != null) {
                    value = value + " (" + count + ")";
                }
                valueText.setText(value);
                valueText.setTextColor(Color.parseColor("#007BA0"));
                deleteBtn.setColorFilter(Color.parseColor("#007BA0"));
                ViewStyler.with(AnnpushEditActivity.this)
                        .backgroundColor("#FFFFFF")
                        .cornerRadius(cornerRadius)
                        .stroke(1, "#007BA0")
                        .padding(cornerRadius, cornerRadius, padding, padding)
                        .applyTo(chipLayout);

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                layoutParams.rightMargin = (int) AnnpushEditActivity.this.getResources().getDimension(R.dimen.margin);
                layoutParams.bottomMargin = (int) AnnpushEditActivity.this.getResources().getDimension(R.dimen.margin_half);
                view.setLayoutParams(layoutParams);

                String key = item.optString("key");
                // The key is captured per chip so its delete button removes that target even after
                // the list is replaced.
                deleteBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        removeTarget(key);
                    }
                });
                return view;
            }
        });
    }

    /**
     * Redraws the container with one row per attachment showing its file name; the delete button
     * removes that index from allData's attachment array and redraws.
     */
    private void showAttachmentItems(final JSONArray attachmentAry, LinearLayout container, boolean disableRemove) {
        container.removeAllViews();
        for (int i = 0; i < attachmentAry.length(); i++) {
            try {
                final JSONObject item = attachmentAry.getJSONObject(i);
                final String name = item.has("filename") ? item.getString("filename") : "";
                final String path = item.has("filepath") ? item.getString("filepath") : "";
                boolean isLocal = item.has("isNew") ? item.getBoolean("isNew") : false;

                final int fileIndex = i;
                View view = inflater.inflate(R.layout.models_annpush_file_item, null);
                LinearLayout layout = view.findViewById(R.id.layout);
                TextView titleView = view.findViewById(R.id.nameText);
                ImageView deleteBtn = view.findViewById(R.id.delBtn);
                ImageView iconImage = view.findViewById(R.id.iconImage);
                ViewStyler.with(this).backgroundColor("#ffffff").cornerRadius(5).stroke(1.0f,"#E0E0E0").padding(10,10,10,10).applyTo(layout);
                iconImage.setImageResource(R.drawable.icon_file_blue2);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(0, (int) getResources().getDimension(R.dimen.margin_half), 0, 0);
                view.setLayoutParams(layoutParams);

                titleView.setText(name);
                deleteBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View param1View) {
                        try {
                            // Rebuilds the stored attachment array without this index, so later
                            // files move down one position.
                            JSONObject attfileObj = allData.getJSONObject("attfile");
                            JSONArray attachmentAry = attfileObj.has("attachment") ? attfileObj.getJSONArray("attachment") : new JSONArray();
                            JSONArray newAry = new JSONArray();
                            for (int i = 0; i < attachmentAry.length(); i++) {
                                if (i != fileIndex) {
                                    newAry.put(attachmentAry.get(i));
                                }
                            }
                            attfileObj.put("attachment", newAry);
                            allData.put("attfile", attfileObj);
                            showAttachmentItems(newAry, fileLayout, false);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                container.addView(view);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Converts the margin dimensions into the radius and padding fields and styles the text fields
     * and buttons; it must run after bindViews because it styles the bound views.
     */
    private void applyBackgrounds() {
        cornerRadius = DensityUtil.dpToPx(getResources().getDimension(R.dimen.margin_half), this);
        padding = DensityUtil.dpToPx(getResources().getDimension(R.dimen.margin), this);
        ViewStyler.with(this)
                .backgroundColor("#ffffff")
                .cornerRadius(cornerRadius)
                .padding(padding, padding, padding, padding)
                .applyTo(new View[]{titleEdit, contentEdit});
        ViewStyler.with(this)
                .backgroundColors("#53B2BA", "#48A0A8")
                .cornerRadius(cornerRadius)
                .padding(cornerRadius, cornerRadius, padding, padding)
                .applyTo(new View[]{takePicBtn, fileBtn, urlBtn});
        ViewStyler.with(this)
                .backgroundColors("#53B2BA", "#48A0A8")
                .cornerRadius(50)
                .padding(padding, padding, padding + cornerRadius, cornerRadius + padding)
                .applyTo(addTargetBtn);
    }

    @Override
    public void onResult(JSONObject result, String apiName) {

    }

    /**
     * Array results are only logged here; the replies used by this class arrive through
     * onSuccess2.
     */
    @Override
    public void onResultArray(JSONArray result, String apiName, JSONObject para) {
        AppLog.info(tag, "ApiName = " + apiName + " para = " + result);
    }

    /**
     * Routes replies by api name: updateHomeBook finishes the submit, getGroupCount stores counts,
     * and any other name is taken as an upload tag.
     */
    @Override
    public void onSuccess2(String apiName, String state, JSONObject para, JSONArray result) throws JSONException {
        AppLog.info(tag, "ApiName = " + apiName + " returnCode = " + state + " para = " + result + " extra = " + para);
        switch (apiName) {
            case "updateHomeBook":
                progressDialog.dismiss();
                // RESULT_OK is set before the dialog so the caller sees success even if the page
                // is closed another way.
                setResult(RESULT_OK);
                String confirm = "";
                if(newMode){
                    // Uses the same reservation condition as sendUpdate.
                    boolean reserved = reserveCheckbox.isChecked() && !reserveDate.isEmpty() && !reserveTime.isEmpty();
                    // Club mode or role type three reports submission for review; otherwise the
                    // message depends on whether the send was reserved.
                    if(clubMode ||RoleChecker.isRoleTypeThree()){
                        confirm = "送審成功";
                    }else{
                        confirm = reserved? "預約成功":"發送成功";
                    }
                }else{
                    // The edit message tells the user to tap "再次發送" (send again) if the target
                    // groups changed.
                    confirm = "儲存完成\n若公告推播對象有異動，請點擊\"再次發送\"通知新對象";

                }

                new AlertDialog.Builder(this).setTitle(R.string.notice)
                        .setMessage(confirm)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                closePage();
                            }
                        }).show();
                return;

            case "getGroupCount":
                for (int i = 0; i < result.length(); i++) {
                    JSONObject item = result.optJSONObject(i);
                    if (item == null) {
                        continue;
                    }
                    // Each reply item maps its group to a count, then the chips are redrawn with
                    // the new labels.
                    groupCounts.put(item.optString("group"), item.optInt("count"));
                }
                refreshTargetChips();
                return;
        }

        handleUploadResult(result, apiName);
    }

    @Override
    public void onFailure(String apiName, String state, JSONObject para) {
        AppLog.info(tag, "ApiName = " + apiName + " returnCode = " + state + " para = " + para);
        try {
            switch (apiName) {
                case "updateHomeBook":
                    String errorMessage = (para.has("message") ? para.getString("message") : getString(R.string.unkoown_error));
                    // Keeps the text after the first colon, for example "code:text" becomes
                    // "text"; without a colon indexOf gives -1, so the whole message stays.
                    errorMessage = errorMessage.substring(errorMessage.indexOf(":") + 1);
                    new AlertDialog.Builder(this).setTitle(R.string.error)
                            .setMessage(errorMessage)
                            .setPositiveButton(R.string.confirm, null)
                            .show();
                    return;
                case "getGroupCount":
                    AppLog.warn(tag, "getGroupCount fail: " + (para != null ? para.toString() : "null"));
                    return;

            }
            String title = getString(R.string.error);
            String errorMessage = para.has("message") ? para.getString("message") : getString(R.string.unkoown_error);
            errorMessage = errorMessage.substring(errorMessage.indexOf(":") + 1);

            // A message mentioning 白名單 (allow list) becomes a notice listing the allowed file
            // extensions.
            if(errorMessage.contains("白名單")){
                title = getString(R.string.notice);
                errorMessage = "只提供副檔名為pdf, xls, xlsx, doc, docx的檔案上傳";
            }

            final String finalTitle = title;
            final String finalErrorMessage = errorMessage;
            // The dialog is built on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(AnnpushEditActivity.this).setTitle(finalTitle)
                            .setMessage(finalErrorMessage)
                            .setPositiveButton(R.string.confirm, null)
                            .show();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the update payload from the form and allData and posts it to the hmbook update
     * service; the reply returns as updateHomeBook.
     */
    protected void sendUpdate() {
        JSONObject updatePara = new JSONObject();
        try {
            String groupStr = "";
            for(int i = 0; i < targetList.size(); i++){
                JSONObject item = (JSONObject)targetList.get(i);
                if(item.has("checked") && item.getBoolean("checked")){
                    String key = item.has("key")?item.getString("key"):"";
                    if(groupStr.equals("")){
                        groupStr = key;
                    }else{
                        groupStr = groupStr.concat(",").concat(key);
                    }
                }

            }
            // New announcements send the date, message type, content, links and attachments; club
            // mode changes msglib and role type three adds a status.
            if(newMode) {
                updatePara.put("date", DateTools.currentTimestamp(8));
                updatePara.put("msglib", "01");
                updatePara.put("content", contentEdit.getText().toString());
                if(RoleChecker.hasCodePrefix(ui.getSchoolNo())) {
                    updatePara.put("title", titleEdit.getText().toString());
                }
                if(allData.has("url")){
                    updatePara.put("url", allData.get("url"));
                }
                if(allData.has("attfile")){
                    updatePara.put("attfile", allData.get("attfile"));
                }
                if(clubMode){
                    updatePara.put("msglib", "02");
                }
                if(RoleChecker.isRoleTypeThree()){
                    updatePara.put("status", "2");
                }
            }else{
                // Edits send the existing id instead of a date and message type.
                updatePara.put("id", allData.get("id"));
                updatePara.put("content", contentEdit.getText().toString());
                if(RoleChecker.hasCodePrefix(ui.getSchoolNo())) {
                    updatePara.put("title", titleEdit.getText().toString());
                }
                if(allData.has("url")){
                    updatePara.put("url", allData.get("url"));
                }
                if(allData.has("attfile")){
                    updatePara.put("attfile", allData.get("attfile"));
                }
            }

            // libno follows the sync box, the same value populateForm reads back.
            if(syncCheckbox.isChecked()){
                updatePara.put("libno", "11");
            }else{
                updatePara.put("libno", "10");
            }

            // These date and hmtime values replace any date put earlier; without a complete
            // reservation the current date and time are sent.
            if(reserveCheckbox.isChecked() && !reserveDate.isEmpty() && !reserveTime.isEmpty()){
                updatePara.put("date", reserveDate);
                updatePara.put("hmtime", reserveTime);
            }else{
                updatePara.put("date",  DateTools.currentTimestamp(8));
                updatePara.put("hmtime", DateTools.currentTimestamp(12).substring(8,12));
            }
            // Comma-joined keys of checked targets, the same string validateAndSend checked was
            // not empty.
            updatePara.put("sendto", groupStr);

            new ApiRequest3(this).request("updateHomeBook", appGlobals.getTargetUrlBase(), "web-clm2/service/oauth_data/hmbook/update", updatePara, appGlobals.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uploads one local file to the annpush folder; idx is passed as the upload's name, and
     * handleUploadResult expects that same text back in the reply.
     */
    protected void uploadFile(String filePath, String idx) {
        if (appGlobals.isNetworkAvailable(this)) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("file", filePath);
                jsonObject.put("folder_name", "annpush");
                jsonObject.put("db", "false");
                jsonObject.put("file", "true");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            (new UploadRequest(this)).upload(idx, appGlobals.getTargetUrlBase(), "oauth_upload/service/web-appparser/appparser/save", jsonObject, appGlobals.getAccessToken(), filePath);
            return;
        }
        // With no network only a toast is shown and no upload request is made.
        Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
    }

    /**
     * Called by the back arrow, the hardware back key and the success dialog.
     */
    public void closePage() {
        this.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            switch (requestCode) {
                case 9973:
                    // Files picked through packageFile are each added as isNew attachments and the
                    // list is redrawn after each one.
                    if (data != null) {
                        packageFile.handleActivityResult(requestCode, resultCode, data);
                        File[] fs = packageFile.getFiles();
                        if (fs != null) {
                            for (int i = 0; i < fs.length; i++) {
                                File targetFile = fs[i];
                                JSONObject attfileObj = allData.has("attfile") ? allData.getJSONObject("attfile") : new JSONObject();
                                JSONArray attachmentAry = attfileObj.has("attachment") ? attfileObj.getJSONArray("attachment") : new JSONArray();

                                JSONObject newObj = new JSONObject();
                                newObj.put("filename", targetFile.getName());
                                newObj.put("filepath", targetFile.getAbsolutePath());
                                newObj.put("isNew", true);
                                attachmentAry.put(newObj);
                                attfileObj.put("attachment", attachmentAry);
                                allData.put("attfile", attfileObj);
                                showAttachmentItems(attachmentAry, fileLayout, false);
                            }
                        }
                    }
                    break;

                case 9981:
                    // The camera result is used only when it succeeded and a target file was
                    // created; the photo is processed before being added as an isNew photo.
                    if (resultCode == RESULT_OK) {
                        if (tempPicFile != null) {
                            filePicker.processPhoto(tempPicFile);
                            JSONObject attfileObj = allData.has("attfile") ? allData.getJSONObject("attfile") : new JSONObject();
                            JSONArray attachmentAry = attfileObj.has("photo") ? attfileObj.getJSONArray("photo") : new JSONArray();

                            JSONObject newObj = new JSONObject();
                            newObj.put("filename", tempPicFile.getName());
                            newObj.put("filepath", tempPicFile.getAbsolutePath());
                            newObj.put("isNew", true);
                            attachmentAry.put(newObj);
                            attfileObj.put("photo", attachmentAry);
                            allData.put("attfile", attfileObj);
                            showPhotoItems(attachmentAry, picLayout, false);
                        }
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * appGlobals must be set before initScreen, because many of the methods it calls use appGlobals.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appGlobals = AppGlobals.getInstance();
        appGlobals.pushActivity(this);
        // The layout must be set before initScreen because bindViews looks up its views.
        setContentView(R.layout.models_annpush_new);
        initScreen();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first press of back closes the page; repeated key events go to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            closePage();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
