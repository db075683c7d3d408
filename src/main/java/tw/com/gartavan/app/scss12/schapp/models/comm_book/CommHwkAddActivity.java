/*
 * Builds a form for creating or editing one homework entry: subject and class, name, description,
 * assign and deadline times, a homework type and a list of attachments. Values picked in dialogs
 * gather in jsonObj, and attachments gather in resList. On confirm the form is checked, and each
 * local file is uploaded with its own request. The homework is then sent as "newHwk" once every
 * upload has returned a server path. Server replies arrive in onResultArray keyed by API name:
 * "getStc" fills the class choices and homework types and then prefills an edited homework from
 * the intent, and upload replies are matched back to their attachment through the index in their
 * tag.
 */
package tw.com.gartavan.app.scss12.schapp.models.comm_book;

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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import api.LeaveDayAdapter;
import api.FileUploadApi;

import app.core.AppGlobals;
import app.core.AppLog;

import app.core2.AccountManager;

import app.date.DateTools;
import app.date.FastDatePicker;
import app.date.TimePickerDialog2;

import app.download.FileUtil;

import app.listener.UploadResultListener;

import base.BaseActivity;

import dialog.CameraEditDialog;

import headshot.PermissionChecker;

import callback.ChatMessageHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.schapp.models.comm_book.top_bar.TopBarFragment;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.flowLayout.TagAdapter;
import tw.com.gartavan.app.scss12.schapp.tools.flowLayout.TagFlowLayout;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import user.UserInfo;

import flow.FlowViewHolder;

public class CommHwkAddActivity extends BaseActivity  implements UploadResultListener, ChatMessageHandler {
    /**
     * Short class name used as the log tag, taken as the text after the last dot, so a name ending
     * in ".CommHwkAddActivity" gives "CommHwkAddActivity".
     */
    private final String logTag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    private Context context;
    private AppGlobals appGlobals;
    private UserInfo imageLoader;
    private ProgressDialog progressDialog;
    private LayoutInflater layoutInflater;
    private PermissionChecker cameraHelper;
    private FileUtil filePicker;

    private CardView cardAddFile;
    private LinearLayout linearClass, linearStartTime, linearEndTime, linearFile;
    private AlleTextView tvClass, tvStartTime,tvEndTime;
    AlleTextView tvTitleCount;

    private EditText editName, editContent;
    private TagFlowLayout tagFlow;

    /**
     * Target of the camera capture; it is set when the camera menu item is chosen and read back in
     * onActivityResult once request 9981 succeeds.
     */
    private File selectedFile = null;
    /**
     * uploadTotal counts the uploads started by the current confirm and uploadedCount counts those
     * that came back with a file; when they match, submitHomework runs. Both are reset to 0 on
     * each confirm.
     */
    private int uploadTotal = 0;
    private int uploadedCount = 0;
    /**
     * Title text for the top bar and the prefix of the confirm, success and failure messages;
     * initialize switches it when the intent's type is "edit".
     */
    private String action = "新增作業";
    /**
     * Form values gathered across dialogs and the intent: class fields, assign and deadline date
     * and time, hwk_type and, when editing, uuid. submitHomework reads these from here rather than
     * from the labels.
     */
    private final JSONObject jsonObj = new JSONObject();
    /**
     * These are the attachments in display order.
     */
    private final List resList = new ArrayList();
    /**
     * The attachments sent for upload on the current confirm. Their positions double as upload tags.
     */
    private final List uploadItems = new ArrayList();


    /**
     * classes holds the picker labels and classList holds the matching class objects at the same
     * positions, so picking label i selects classList entry i. Both are rebuilt from each "getStc"
     * reply.
     */
    private String[] classes = new String[]{};
    private List classList = new ArrayList();

    /**
     * Registered as a field initializer because androidx requires registerForActivityResult to be
     * called before the activity is started; the gallery item of the attach menu launches it and
     * the picked Uri comes back to onPhotoPicked.
     */
    ActivityResultLauncher photoPickerLauncher = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(),
            uri -> onPhotoPicked(uri));

    /**
     * Turns a gallery pick into a file attachment. A null Uri means nothing was chosen and is only
     * logged; otherwise the Uri is resolved to a path and, if a file exists there, the title
     * dialog opens with type "02".
     */
    private void onPhotoPicked(Uri uri) {

        if (uri != null) {

            AppLog.debug("PhotoPicker", "Selected URI: " + uri);


            String filePath = FileUtil.getPath(CommHwkAddActivity.this, uri);
            File file = new File(filePath);

            if (file.exists()) {
                showResourceDialog("02", filePath);
            } else {
                showMessage(this.getString(R.string.error), "找不到檔案");
            }

        } else {
            AppLog.debug("PhotoPicker", "No media selected");
        }
    }

    /**
     * Offers the five attachment routes. Camera and file picking finish in onActivityResult, the
     * gallery finishes in onPhotoPicked, and the two link items open the title dialog directly
     * with "01" or "03", so every route ends in showResourceDialog.
     */
    private void showAttachMenu() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("請選擇附件");
        String[] items = new String[]{"相機", "圖片庫", "上傳附件", "一般連結", "Youtube 連結"};
        builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();

                switch (i) {
                    case 0: // 相機
                        // The File returned by takePhoto is kept so that onActivityResult can
                        // process and attach it once the capture succeeds.
                        selectedFile = cameraHelper.takePhoto(); break;
                    case 1: // 圖片庫
                        filePicker.pickImage(photoPickerLauncher); break;

                    case 2: // 上傳附件
                        filePicker.pickFile("application/*"); break;
                    case 3: // 一般連結
                        showResourceDialog("01",null); break;
                    case 4: // YouTube 連結
                        showResourceDialog("03",null); break;
                }
            }
        });

        builder.setNegativeButton("取消", null);
        builder.show();
    }

    /**
     * Asks for a title, and for a link unless type is "02", then builds an attachment entry with
     * title, sou_type and sou_cnt and adds it. For "02" sou_cnt is the local path passed in and
     * the link fields are hidden; for other types it is whatever was typed. Cancelling adds
     * nothing, and an empty title or link is accepted as it is.
     */
    private void showResourceDialog(String type, String path) {

        View itemView = layoutInflater.inflate(R.layout.item_lsn_add_res, null);

        EditText editTitle = itemView.findViewById(R.id.edit_title);
        EditText editLink = itemView.findViewById(R.id.edit_link);
        AlleTextView tvLink = itemView.findViewById(R.id.tv_link);
        if (type.equals("02")) {
            tvLink.setVisibility(View.GONE);
            editLink.setVisibility(View.GONE);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(itemView).setCancelable(true)
                .setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        try {
                            String title = editTitle.getText().toString();
                            String link  = editLink.getText().toString();

                            JSONObject jsonRes = new JSONObject();
                            jsonRes.put("title", title);
                            jsonRes.put("sou_type", type);
                            if (type.equals("02")) {
                                jsonRes.put("sou_cnt", path);
                            } else {
                                jsonRes.put("sou_cnt", link);
                            }

                            addResourceView(jsonRes);



                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                })
                .show();
    }

    /**
     * Looks up the form views; it must run before setClickListeners, setupTagFlow and any prefill,
     * since all of them use these fields.
     */
    private void bindViews() {

        linearClass      = (LinearLayout)  findViewById(R.id.linear_class);
        tvClass          = (AlleTextView) findViewById(R.id.tv_class);
        editName         = (EditText)findViewById(R.id.edit_name);
        editContent      = (EditText)findViewById(R.id.edit_content);

        linearStartTime     = (LinearLayout)  findViewById(R.id.linear_stime);
        tvStartTime      = (AlleTextView) findViewById(R.id.tv_stime);

        linearEndTime     = (LinearLayout)  findViewById(R.id.linear_etime);
        tvEndTime      = (AlleTextView) findViewById(R.id.tv_etime);

        tagFlow = (TagFlowLayout) findViewById(R.id.tagflow);
        cardAddFile = (CardView) findViewById(R.id.card_add_file);
        linearFile = (LinearLayout) findViewById(R.id.linear_file);

        tvTitleCount = findViewById(R.id.tv_title_cnt);
        CameraEditDialog.bindCounter(tvTitleCount, editContent, "作業描述",300);
    }



    /**
     * One listener serves the four tappable areas and dispatches by view id. Each time row chains
     * two dialogs: FastDatePicker yields a yyyyMMdd date, then TimePickerDialog2 yields an hhmm
     * time, and only after both does the label change and the pair get stored.
     */
    private void setClickListeners() {
        View.OnClickListener onClickListener = new View.OnClickListener() {
            // shows the picked assign date and time and stores them
            private void setAssignTime(String yyyyMMdd, String hhmm) {
                // validateAndConfirm later strips this label's separators to compare it with the
                // deadline, so both time labels must share this format.
                tvStartTime.setText(DateTools.formatDate(yyyyMMdd + hhmm, "YYY/MM/dd HH:mm"));
                try {
                    jsonObj.put("assign_date", yyyyMMdd);
                    jsonObj.put("assign_time", hhmm);
                } catch (Exception e) {
                }
            }

            private void pickAssignTime(String yyyyMMdd) {
                new TimePickerDialog2(context, "0800", (hhmm) -> setAssignTime(yyyyMMdd, hhmm)).show();
            }

            // shows the picked deadline date and time and stores them
            private void setDeadlineTime(String yyyyMMdd, String hhmm) {
                tvEndTime.setText(DateTools.formatDate(yyyyMMdd + hhmm, "YYY/MM/dd HH:mm"));
                try {
                    jsonObj.put("deadline_date", yyyyMMdd);
                    jsonObj.put("deadline_time", hhmm);
                } catch (Exception e) {
                }
            }

            private void pickDeadlineTime(String yyyyMMdd) {
                new TimePickerDialog2(context, "0800", (hhmm) -> setDeadlineTime(yyyyMMdd, hhmm)).show();
            }

            @Override
            public void onClick(View v) {
                switch (v.getId()){
                    case R.id.linear_class:
                        // The picker shows whatever classes holds; before the "getStc" reply
                        // arrives, that is an empty array.
                        showClassPicker(classes); break;
                    case R.id.linear_stime:
                        new FastDatePicker(context, DateTools.currentTimestamp(8), "", (yyyyMMdd) -> {
                            pickAssignTime(yyyyMMdd);
                        }).show();
                        break;
                    case R.id.linear_etime:
                        new FastDatePicker(context, DateTools.currentTimestamp(8), "", (yyyyMMdd) -> {
                            pickDeadlineTime(yyyyMMdd);
                        }).show();
                        break;
                    case R.id.card_add_file:
                        showAttachMenu();
                        break;
                }
            }
        };

        linearClass.setOnClickListener(onClickListener);
        linearStartTime.setOnClickListener(onClickListener);
        linearEndTime.setOnClickListener(onClickListener);
        cardAddFile.setOnClickListener(onClickListener);
    }


    /**
     * Appends an attachment to resList and a matching row to linearFile, keeping both in the same
     * order. The row's delete icon removes this entry and this row together, so an attachment
     * removed before confirm is neither uploaded nor submitted. Tapping the card opens sou_cnt,
     * which is a local path or a link, through FileUtil.openUri.
     */
    private void addResourceView(JSONObject jsonItem) {

        try {
            resList.add(jsonItem);

            View itemView = layoutInflater.inflate(R.layout.item_lsn_res, null);
            CardView cardview = (CardView) itemView.findViewById(R.id.cardview);
            AlleTextView tvTitle = (AlleTextView) itemView.findViewById(R.id.tv_title);
            ImageView imgDel = (ImageView) itemView.findViewById(R.id.img_del);
            tvTitle.setText(jsonItem.optString("title"));

            imgDel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    resList.remove(jsonItem);
                    linearFile.removeView(itemView);
                }
            });

            cardview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String fileUrl = jsonItem.optString("sou_cnt");
                    Uri uri = Uri.parse(fileUrl);
                    FileUtil.openUri(CommHwkAddActivity.this, uri);
                }
            });

            linearFile.addView(itemView);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Renders the homework types from the shared CameraEditDialog.hwkTypeList as selectable chips.
     * Selecting a chip stores its hwk_type in jsonObj and asks for a redraw. createView marks as
     * chosen the chip whose hwk_type equals the stored one, with a black card, white text and the
     * check icon, while the other chips are white with dark text and no icon.
     */
    private void setupTagFlow() {
        tagFlow.setAdapter(new TagAdapter<JSONObject>(CameraEditDialog.hwkTypeList) {
            @Override
            public View getView(FlowViewHolder parent, int position, JSONObject item) {
                return createView(parent, position, item);
            }

            @Override
            public void onSelected(int position, View view) {
                super.onSelected(position, view);

                try {
                    // The position is looked up in CameraEditDialog.hwkTypeList, the same list
                    // handed to the adapter, so the stored value is the tapped chip's hwk_type.
                    JSONObject item = CameraEditDialog.hwkTypeList.get(position);
                    jsonObj.put("hwk_type", item.optString("hwk_type"));
                    notifyDataChanged();

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            public View createView(FlowViewHolder parent, int position, JSONObject item) {

                View view = layoutInflater.inflate(R.layout.item_type4, parent, false);
                CardView cardView = (CardView) view.findViewById(R.id.cardview);
                ImageView imgLeft = (ImageView) view.findViewById(R.id.img_left);
                AlleTextView tvCnt = (AlleTextView) view.findViewById(R.id.tv_cnt);

                imgLeft.setVisibility(View.VISIBLE);
                imgLeft.setImageResource(R.drawable.icon_correct);

                String value = item.optString("hwk_type");
                tvCnt.setText(item.optString("hwk_type_str"));
                // Comparing with jsonObj rather than with a selected position lets a hwk_type set
                // by loadEditData show as chosen as well.
                if (value.equals(jsonObj.optString("hwk_type"))) {
                    tvCnt.setTextColor(Color.parseColor("#ffffff"));
                    cardView.setCardBackgroundColor(Color.BLACK);

                } else {
                    tvCnt.setTextColor(Color.parseColor("#323232"));
                    cardView.setCardBackgroundColor(Color.WHITE);
                    imgLeft.setVisibility(View.GONE);
                }

                return view;
            }
        });
    }

    /**
     * Puts a new top bar fragment into modeltopLayout, adding it the first time and replacing any
     * existing one, then sets its back icon, right-hand text and title. The title comes from
     * action, so initialize must settle add or edit before this runs.
     */
    private void setupTopBar() {

        try {
            FragmentManager fragmentManager = this.getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            Fragment fragment = fragmentManager.findFragmentById(R.id.modeltopLayout);
            TopBarFragment topBarFragment = new TopBarFragment(CommHwkAddActivity.this);

            if (fragment == null) {
                transaction.add(R.id.modeltopLayout, topBarFragment);
                transaction.commit();

            } else {
                transaction.replace(R.id.modeltopLayout, topBarFragment);
                transaction.commit();
            }

            topBarFragment.setLeftIcon(R.drawable.icon_chevron_left).setRightText("完成").setTitle(action);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before initialize, because bindViews looks up views in it; the
        // activity is also pushed onto AppGlobals.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comm_hwk_add);
        AppGlobals.getInstance().pushActivity(this);
        initialize();
    }

    /**
     * Wires everything in a fixed order: helpers first, then action from the intent, then views,
     * listeners, top bar and chips, and last the "getStc" request, whose reply fills the class
     * list and triggers loadEditData.
     */
    private void initialize() {

        context = this;
        appGlobals = AppGlobals.getInstance();
        imageLoader = AccountManager.getInstance(this).getCurrentUser();
        progressDialog = new ProgressDialog(this);
        layoutInflater = LayoutInflater.from(this);
        filePicker = new FileUtil(this);
        cameraHelper = new PermissionChecker(this);

        // Only the exact value "edit" switches the title; the same extra also decides in
        // loadEditData whether uuid is kept.
        String type = getIntent().getStringExtra("type");
        if ("edit".equals(type)) {
            action = "編輯作業";
        }

        bindViews();
        setClickListeners();
        setupTopBar();
        setupTagFlow();

        requestClassList();
    }

    /**
     * Modal notice with a single confirm button; setCancelable(false) keeps back or outside taps
     * from dismissing it.
     */
    private void showMessage(String title, String msg) {

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(title);
        alert.setMessage(msg).setCancelable(false).setPositiveButton(R.string.confirm, null).show();
    }

    /**
     * Lists the class labels. Tapping one shows it in tvClass and copies that class's uuid, as
     * stc_uuid, and its name fields from classList into jsonObj. Position i is valid for classList
     * because the labels were built from it in the same order.
     */
    private void showClassPicker(String[] items) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("選擇科目＆班級");
        builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                dialogInterface.dismiss();

                try {
                    JSONObject item =(JSONObject) classList.get(i);

                    tvClass.setText(items[i]);
                    jsonObj.put("stc_uuid", item.optString("uuid"));
                    jsonObj.put("lcname", item.optString("lcname"));
                    jsonObj.put("lename", item.optString("lename"));
                    jsonObj.put("scname", item.optString("scname"));
                    jsonObj.put("sename", item.optString("sename"));
                    jsonObj.put("clsno", item.optString("clsno"));
                    jsonObj.put("clsname", item.optString("clsname"));

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        builder.setNegativeButton("取消", null);
        builder.show();
    }

    /**
     * Requests the class list under the name "getStc"; the reply comes back through onResultArray
     * with that name.
     */
    private void requestClassList() {
        JSONObject jsonPara = new JSONObject();
        try {
            jsonPara.put("method", "getStc");

        } catch (Exception e) {
            e.printStackTrace();
        }

        LeaveDayAdapter postman = new LeaveDayAdapter(this);
        postman.request("getStc", appGlobals.getTargetUrlBase(), jsonPara, appGlobals.getAccessToken());
    }

    /**
     * Checks the form in a fixed order and stops at the first gap with a notice: class label,
     * name, description, assign label, deadline label, assign not after deadline, then homework
     * type. Only after all of these pass does it ask for confirmation. On confirm it starts the
     * uploads or, when there are none, submits straight away.
     */
    private void validateAndConfirm() {

        if (StringUtil.isBlank(tvClass.getText().toString())) {
            showMessage(this.getString(R.string.notice), "請選擇科目＆班級");
            return ;
        }

        if (StringUtil.isBlank(editName.getText().toString())) {
            showMessage(this.getString(R.string.notice), "請輸入作業名稱");
            return ;
        }

        if (StringUtil.isBlank(editContent.getText().toString())) {
            showMessage(this.getString(R.string.notice), "請輸入作業描述");
            return ;
        }

        // The shown labels: a picked time or an edited homework's own.
        if (StringUtil.isBlank(tvStartTime.getText().toString())) {
            showMessage(this.getString(R.string.notice), "請選擇派發時間");
            return ;
        }

        if (StringUtil.isBlank(tvEndTime.getText().toString())) {
            showMessage(this.getString(R.string.notice), "請選擇截止時間");
            return ;
        }

        // Removing slashes, colons and spaces turns each label into one run of digits whose fields
        // go from year down to minute, so comparing the numbers compares the times, and equal
        // times pass. The labels must therefore hold only digits and those separators, or
        // Long.parseLong throws NumberFormatException.
        long timeS = Long.parseLong(tvStartTime.getText().toString().replace("/","").replace(":","").replace(" ", ""));
        long timeE = Long.parseLong(tvEndTime.getText().toString().replace("/","").replace(":","").replace(" ", ""));
        if (timeS > timeE) {
            showMessage(this.getString(R.string.notice), "截止時間不可小於派發時間");
            return ;
        }

        // The homework type is checked in jsonObj because it has no label of its own; it is set by
        // a chip or by loadEditData.
        if (StringUtil.isBlank(jsonObj.optString("hwk_type"))) {
            showMessage(this.getString(R.string.notice), "請選擇作業規範");
            return ;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.notice).setMessage("是否" + action + "?").setCancelable(true)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Resetting here lets a second confirm count afresh instead of adding to
                        // the totals of an earlier round.
                        uploadTotal = 0;
                        uploadedCount = 0;
                        uploadItems.clear();

                        for (int index = 0; index < resList.size() ; index++) {
                            // This jsonObj is the attachment at index, not the form field of the
                            // same name, and souType holds that attachment's sou_cnt.
                            JSONObject jsonObj = (JSONObject) resList.get(index);
                            String souType = jsonObj.optString("sou_cnt");

                            // Only "02" entries whose sou_cnt lacks the "/central/webapi/" prefix
                            // are uploaded; links and entries already holding such a path are
                            // submitted as they stand.
                            if (jsonObj.optString("sou_type").equals("02")
                                    && !souType.startsWith("/central/webapi/")) {

                                // The index is taken before the add, so it equals the position the
                                // entry then takes: with two uploads already queued, the third
                                // gets the tag "uploadData_2" and sits at uploadItems index 2.
                                uploadFile(jsonObj.optString("sou_cnt"), uploadItems.size());
                                uploadItems.add(jsonObj);
                                uploadTotal++;
                            }
                        }

                        // With no uploads the homework goes out at once; otherwise the upload
                        // reply that completes the count triggers submitHomework.
                        if (uploadTotal ==0 ) {
                            submitHomework();
                        }
                    }
                }).show();
    }

    /**
     * Builds the "newHwk" payload from jsonObj plus the current name and description boxes, with
     * status "01", and adds every attachment of resList in display order as res_list. Uploaded
     * entries already carry their server path here, because the upload replies wrote it into the
     * same objects.
     */
    private void submitHomework() {

        try {
            JSONObject jsonPara = new JSONObject();

            // uuid is only present in jsonObj when loadEditData ran with type "edit"; otherwise
            // optString sends an empty value.
            jsonPara.put("uuid", jsonObj.optString("uuid"));
            jsonPara.put("status", "01");

            jsonPara.put("stc_uuid", jsonObj.optString("stc_uuid"));
            jsonPara.put("hwk_name", editName.getText().toString());
            jsonPara.put("hwk_cnt", editContent.getText().toString());
            jsonPara.put("clsno", jsonObj.optString("clsno"));
            jsonPara.put("clsname", jsonObj.optString("clsname"));
            jsonPara.put("lcname", jsonObj.optString("lcname"));
            jsonPara.put("lename", jsonObj.optString("lename"));
            jsonPara.put("scname", jsonObj.optString("scname"));
            jsonPara.put("sename", jsonObj.optString("sename"));

            jsonPara.put("assign_date", jsonObj.optString("assign_date"));
            jsonPara.put("assign_time", jsonObj.optString("assign_time"));
            jsonPara.put("deadline_date", jsonObj.optString("deadline_date"));
            jsonPara.put("deadline_time", jsonObj.optString("deadline_time"));
            jsonPara.put("hwk_type", jsonObj.optString("hwk_type"));

            JSONArray jsonRes = new JSONArray();
            for (Object item : resList) {
                jsonRes.put(item);
            }
            jsonPara.put("res_list", jsonRes);

            LeaveDayAdapter postman = new LeaveDayAdapter(this);
            postman.submit("newHwk", appGlobals.getTargetUrlBase(), jsonPara, appGlobals.getAccessToken());

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Starts one upload tagged "uploadData_" plus the index, so its reply can be matched to
     * uploadItems. Without a network only a toast is shown and no request is made, so that upload
     * never reports back and the round does not submit; a later confirm restarts the count.
     */
    private void uploadFile(String fileUri, int index) {
        try {
            if ((appGlobals.isNetworkAvailable(this))) {
                JSONObject jsonPara = new JSONObject();
                jsonPara.put("file", fileUri);

                FileUploadApi postman = new FileUploadApi(this);
                postman.upload("uploadData_" + index, appGlobals.getTargetUrlBase(), jsonPara, appGlobals.getAccessToken(), fileUri);

            } else {
                Toast.makeText(CommHwkAddActivity.this, R.string.no_network, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConfirmClick() {
        // Starts the form checks, which lead to the confirm dialog only if every check passes.
        validateAndConfirm();
    }

    @Override
    public void closePage() {
        finish();
    }



    //    Callback


    @Override
    public void onResultArray(JSONArray jsonArray, String apiName, JSONObject jsonObject) throws JSONException {
        // Handles every list-shaped reply, dispatched by apiName: "getStc" fills classes and
        // homework types, "newHwk" reports the save, and any other name is treated as an upload
        // tag.
        AppLog.debug(logTag, "ApiName = "+apiName+", para = "+ jsonArray + ", extra = "+jsonObject);

        progressDialog.dismiss();

        switch (apiName) {
            case "getStc":

                // The reply is a list of groups, each with an optional "list" of classes. All
                // groups are flattened into one classList, and a group without "list" adds
                // nothing.
                classList = new ArrayList();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonData = jsonArray.optJSONObject(i);
                    JSONArray jsonList = jsonData.has("list") ? jsonData.optJSONArray("list") : new JSONArray();
                    for (int j = 0; j < jsonList.length(); j++) {
                        classList.add(jsonList.optJSONObject(j));
                    }
                }

                classes = new String[classList.size()];

                for (int i = 0; i < classList.size(); i++) {
                    JSONObject item =(JSONObject) classList.get(i);

                    // Each label joins lcname and clsname with a dash, so lcname "Math" and
                    // clsname "101" give "Math-101".
                    classes[i] = String.format("%s-%s", item.optString("lcname"), item.optString("clsname"));
                }

                // The homework types come in the extra object. The shared list is cleared and
                // refilled, stays empty if hwk_type_list is missing, and the chips are told to
                // redraw.
                JSONArray hwkTypes = jsonObject.optJSONArray("hwk_type_list");
                CameraEditDialog.hwkTypeList.clear();
                for (int i = 0; hwkTypes != null && i < hwkTypes.length(); i++) {
                    CameraEditDialog.hwkTypeList.add(hwkTypes.optJSONObject(i));
                }
                tagFlow.getAdapter().notifyDataChanged();

                // Prefilling waits for this reply so that the class and type data are in place
                // when an edited homework's values are shown.
                loadEditData();
                break;
            case "newHwk":
                JSONObject jsonData = jsonArray.optJSONObject(0);
                // Success needs a first element whose "value" is above 0. A missing element, or a
                // value of 0 or less, shows the failure notice and keeps the page open.
                if (jsonData != null && jsonData.optInt("value") > 0) {
                    Toast.makeText(this, action + "成功", Toast.LENGTH_SHORT).show();
                    closePage();

                } else {
                    showMessage(this.getString(R.string.error), action + "失敗");
                }
                break;
            default:
                // Upload tags are built as "uploadData_<index>", so "uploadData_3" splits into
                // "uploadData" and 3, and 3 is the position of the entry in uploadItems.
                String[] cmd = apiName.split("_");
                int filepathIndex = Integer.parseInt(cmd[1]);

                switch (cmd[0]) {
                    case "uploadData":
                        jsonData = jsonArray.optJSONObject(0);
                        JSONArray jsonList = jsonData.has("file_list") ? jsonData.optJSONArray("file_list") : new JSONArray();

                        if (jsonList.length() > 0) {
                            JSONObject jobj = jsonList.optJSONObject(0);
                            String filefullpath = jobj.optString("filefullpath");

                            // Keeps the returned path from its first "/central" onward, so
                            // "abc/central/f.jpg" becomes "/central/f.jpg"; this path then
                            // replaces the local one as sou_cnt.
                            filefullpath = filefullpath.substring(filefullpath.indexOf("/central") );

                            // The index points into uploadItems, which keeps the entry that was
                            // uploaded even if an attachment is removed meanwhile.
                            JSONObject item = (JSONObject) uploadItems.get(filepathIndex);
                            item.put("sou_cnt", filefullpath);

                            // Only a reply with a file counts. An empty file_list shows a notice
                            // and leaves uploadedCount below uploadTotal, so the homework is not
                            // submitted in this round.
                            uploadedCount++;
                        } else {
                            showMessage(this.getString(R.string.error), "檔案上傳失敗");
                        }

                        // The check runs on each upload reply, so the submit happens on whichever
                        // reply completes the count, in any arrival order.
                        if (uploadedCount == uploadTotal) {
                            submitHomework();
                        }

                        break;

                }
                break;
        }

    }

    /**
     * Handles object-shaped replies by closing the progress dialog and, for any upload tag,
     * showing the upload failure notice; other names get no further handling.
     */
    @Override
    public void onResult(JSONObject jsonData, String apiName) {
        try {
            progressDialog.dismiss();
            if (apiName.startsWith("uploadData")) {
                showMessage(this.getString(R.string.error), "檔案上傳失敗");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFilterChanged(String ApiName, int state) {

    }

    /**
     * Prefills the form from the intent's "obj" JSON, if there is one. Values go into jsonObj and
     * onto the labels and boxes, the type chips redraw, and each saved attachment is added through
     * addResourceView. uuid is copied only for type "edit", so other prefilled forms submit
     * without it.
     */
    private void loadEditData() {

        try {
            Intent intent = getIntent();
            String jsonStr = intent.hasExtra("obj") ? intent.getStringExtra("obj") : "";
            String type = intent.hasExtra("type") ? intent.getStringExtra("type") : "";

            if (!StringUtil.isBlank(jsonStr)) {

                JSONObject jsonData = new JSONObject(jsonStr);

                String uuid = jsonData.optString("uuid");
                String stc_uuid = jsonData.optString("stc_uuid");
                String hwk_name = jsonData.optString("hwk_name");
                String hwk_cnt = jsonData.optString("hwk_cnt");
                String clsno = jsonData.optString("clsno");
                String clsname = jsonData.optString("clsname");
                String lcname = jsonData.optString("lcname");

                String assign_date = jsonData.optString("assign_date");
                String assign_time = jsonData.optString("assign_time");
                String deadline_date = jsonData.optString("deadline_date");
                String deadline_time = jsonData.optString("deadline_time");
                String hwk_type = jsonData.optString("hwk_type");

                // This local resList is the saved attachment array; the field of the same name is
                // filled through addResourceView below.
                JSONArray resList = jsonData.has("res_list") ? jsonData.optJSONArray("res_list") : new JSONArray();

                if (type.equals("edit")) {
                    jsonObj.put("uuid",uuid);
                }

                jsonObj.put("stc_uuid", stc_uuid);
                jsonObj.put("hwk_name", hwk_name);
                jsonObj.put("hwk_cnt", hwk_cnt);
                jsonObj.put("clsno", clsno);
                jsonObj.put("clsname", clsname);
                jsonObj.put("lcname", lcname);
                jsonObj.put("lename", jsonData.optString("lename"));
                jsonObj.put("scname", jsonData.optString("scname"));
                jsonObj.put("sename", jsonData.optString("sename"));
                jsonObj.put("assign_date", assign_date);
                jsonObj.put("assign_time", assign_time);
                jsonObj.put("deadline_date", deadline_date);
                jsonObj.put("deadline_time", deadline_time);
                jsonObj.put("hwk_type", hwk_type);

                // The class label is built the same way as the "getStc" labels, so validation sees
                // a class as chosen without the picker being used.
                tvClass.setText(String.format("%s-%s", lcname, clsname));
                editName.setText(hwk_name);
                editContent.setText(hwk_cnt);
                // The time labels use the same format as the picker labels, so the digit
                // comparison in validateAndConfirm works on them too.
                tvStartTime.setText(DateTools.formatDate(assign_date + assign_time, "YYY/MM/dd HH:mm"));
                tvEndTime.setText(DateTools.formatDate(deadline_date + deadline_time, "YYY/MM/dd HH:mm"));
                tagFlow.getAdapter().notifyDataChanged();

                for (int i = 0; i < resList.length(); i++) {
                    JSONObject jsonRes = resList.optJSONObject(i);
                    addResourceView(jsonRes);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 9981 && resultCode == RESULT_OK) {

            if (selectedFile != null) {
                // The captured file is processed before its path is offered; a missing
                // selectedFile shows a retry notice instead.
                cameraHelper.processPhoto(selectedFile);
                showResourceDialog("02", selectedFile.getAbsolutePath());

            } else {
                showMessage(this.getString(R.string.error), "請重新嘗試");
            }

        }
        // A file picked through 上傳附件 is titled and added like a photo.
        if (requestCode == FileUtil.REQUEST_PICK_FILE && resultCode == RESULT_OK && data != null) {
            filePicker.handleActivityResult(requestCode, resultCode, data);
            // One title dialog opens per returned file, so picking several files adds several
            // attachments.
            for (File file : filePicker.getFiles()) {
                showResourceDialog("02", file.getAbsolutePath());
            }
        }
    }
}
