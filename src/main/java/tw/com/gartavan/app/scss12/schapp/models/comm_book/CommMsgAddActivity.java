/*
 * Form for creating a message: it loads recipients with getStcTea for the current student and
 * shows them as single-choice tags in a TagFlowLayout. On the top bar confirm it sends updateMsg
 * with the chosen recipient, the typed content and the student's class details. replyInfo holds
 * the selection and is shared by tag selection, tag coloring and sending. Responses come back to
 * onResultArray, where a successful send closes the page and a failed one shows an alert.
 */
package tw.com.gartavan.app.scss12.schapp.models.comm_book;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import api.LeaveDayAdapter;

import app.core.AppGlobals;
import app.core.AppLog;

import app.core2.AccountManager;

import app.listener.UploadResultListener;

import base.BaseActivity;

import dialog.CameraEditDialog;

import callback.ChatMessageHandler;

import user.UserInfo;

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

import flow.FlowViewHolder;

public class CommMsgAddActivity extends BaseActivity implements UploadResultListener, ChatMessageHandler {

    /**
     * Simple class name after the last dot, used as the log tag.
     */
    private final String className = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private AppGlobals appGlobals;
    private UserInfo accountInfo;
    private ProgressDialog progressDialog;
    private LayoutInflater inflater;
    private TagFlowLayout tagFlow;
    private AlleTextView titleText;
    private EditText contentEdit;
    private final File attachment = null;
    /**
     * Holds rec_name, rec_idno and rec_role of the selected recipient; it stays empty until a tag
     * is selected, which sendMessage checks.
     */
    private final JSONObject replyInfo = new JSONObject();

    /**
     * Each recipient object is read for "name" and "idno"; the list is indexed by tag position.
     */
    private void setupRecipients(final List<JSONObject> recipients) {
        tagFlow.setAdapter(new TagAdapter(recipients) {


            @Override
            public View getView(FlowViewHolder parent, int position, Object o) {
                return createItemView(parent, position, (JSONObject) o);

            }

            @Override
            public void onSelected(int position, View view) {
                // Selecting overwrites replyInfo, so only one recipient is kept; rec_role is
                // always "sch".
                super.onSelected(position, view);
                try {
                    JSONObject recipient = recipients.get(position);
                    replyInfo.put("rec_name", recipient.optString("name"));
                    replyInfo.put("rec_idno", recipient.optString("idno"));
                    replyInfo.put("rec_role", "sch");
                    // Redraws every tag so createItemView recolors them, highlighting the new
                    // choice and clearing the old one.
                    notifyDataChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            public View createItemView(FlowViewHolder parent, int position, final JSONObject data) {
                View view = inflater.inflate(tw.com.gartavan.app.scss12.yunlinschapp.R.layout.item_type4,
                        parent, false);
                CardView cardView = view.findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.cardview);
                ImageView leftImage = view.findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.img_left);
                AlleTextView cntText = view.findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_cnt);
                leftImage.setVisibility(View.GONE);
                String name = data.optString("name");
                String idno = data.optString("idno");

                cntText.setText(name);
                // A tag counts as selected by matching its idno to replyInfo, not by the flow
                // layout's own state.
                if (idno.equals(replyInfo.optString("rec_idno"))) {
                    cntText.setTextColor(Color.parseColor("#ffffff"));
                    cardView.setCardBackgroundColor(Color.parseColor("#8aa3f3"));
                } else {
                    cntText.setTextColor(Color.parseColor("#323232"));
                    cardView.setCardBackgroundColor(Color.WHITE);
                }
                return view;
            }
        });
    }

    /**
     * Adds a new TopBarFragment to modeltopLayout, or replaces the existing one, then sets its
     * title and right-hand text.
     */
    private void setupTopBar() {
        try {
            FragmentManager TopfragmentManager = getSupportFragmentManager();
            FragmentTransaction topFragmentTransaction = TopfragmentManager.beginTransaction();
            Fragment topContainer = TopfragmentManager.findFragmentById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.modeltopLayout);
            TopBarFragment topBarFragment = new TopBarFragment(CommMsgAddActivity.this);

            if (topContainer == null) {
                topFragmentTransaction.add(tw.com.gartavan.app.scss12.yunlinschapp.R.id.modeltopLayout, topBarFragment);
                topFragmentTransaction.commit();
            } else {
                topFragmentTransaction.replace(tw.com.gartavan.app.scss12.yunlinschapp.R.id.modeltopLayout, topBarFragment);
                topFragmentTransaction.commit();
            }
            topBarFragment.setLeftIcon(tw.com.gartavan.app.scss12.yunlinschapp.R.drawable.icon_chevron_left).setTitle("建立留言").setRightText("送出");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void showAlert(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(tw.com.gartavan.app.scss12.yunlinschapp.R.string.confirm, null)
                .show();
    }

    /**
     * stdidno comes from the stored student index parsed to an int; a parse failure is caught by
     * the catch below and the request is still sent without stdidno. The result returns under
     * "getStcTea".
     */
    private void requestTeachers() {
        progressDialog.setMessage(getString(tw.com.gartavan.app.scss12.yunlinschapp.R.string.loading));
        progressDialog.show();

        JSONObject para = new JSONObject();
        try {
            para.put("method", "getStcTea");
            para.put("stdidno", CameraEditDialog.getStdIdno(CommMsgAddActivity.this, Integer.parseInt(CameraEditDialog.getStdIndex(CommMsgAddActivity.this))));
        } catch (Exception e) {
            e.printStackTrace();
        }
        new LeaveDayAdapter(this).getStcTea("getStcTea", appGlobals.getTargetUrlBase(), para, appGlobals.getAccessToken());
    }

    /**
     * Adds the method key to the caller's object and sends it; the result returns under
     * "updateMsg".
     */
    private void submitMessage(JSONObject para) {
        progressDialog.setMessage(getString(tw.com.gartavan.app.scss12.yunlinschapp.R.string.loading));
        progressDialog.show();
        try {
            para.put("method", "updateMsg");
        } catch (Exception e) {
            e.printStackTrace();
        }


        new LeaveDayAdapter(this).updateMsg("updateMsg", AppGlobals.getInstance().getTargetUrlBase(), para, AppGlobals.getInstance().getAccessToken());
    }

    /**
     * Validates in order, recipient first and then content; jsoup's isBlank treats whitespace-only
     * text as empty, so each failure shows a notice and nothing is sent.
     */
    private void sendMessage() {
        if (StringUtil.isBlank(this.replyInfo.optString("rec_idno"))) {
            showAlert(this.getString(tw.com.gartavan.app.scss12.yunlinschapp.R.string.notice), "請選擇留言對象");
        } else {
            if (StringUtil.isBlank(contentEdit.getText().toString())) {
                showAlert(this.getString(tw.com.gartavan.app.scss12.yunlinschapp.R.string.notice), "請輸入留言內容");
            } else {
                try {
                    JSONObject para = new JSONObject();

                    // The same student index selects the class number, class name, student name
                    // and seat number sent with the message.
                    int pno = Integer.parseInt(CameraEditDialog.getStdIndex(CommMsgAddActivity.this));
                    para.put("rec_idno", replyInfo.optString("rec_idno"));
                    para.put("rec_name", replyInfo.optString("rec_name"));
                    para.put("rec_role", replyInfo.optString("rec_role"));
                    para.put("cnt", contentEdit.getText().toString());
                    para.put("clsno", CameraEditDialog.getClassNo(CommMsgAddActivity.this, pno));
                    para.put("clsname", CameraEditDialog.getClassName(CommMsgAddActivity.this, pno));
                    para.put("stdname", CameraEditDialog.getStudentName(CommMsgAddActivity.this, pno));
                    para.put("seat_no", CameraEditDialog.getSeatNo(CommMsgAddActivity.this, pno));
                    submitMessage(para);


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * findViews must run before requestTeachers, whose response needs tagFlow, and progressDialog
     * and appGlobals must be set before the request.
     */
    private void initData() {
        appGlobals = AppGlobals.getInstance();
        accountInfo = AccountManager.getInstance(this).getCurrentUser();
        progressDialog = new ProgressDialog(this);
        inflater = LayoutInflater.from(this);
        findViews();
        setupTopBar();
        requestTeachers();
    }

    private void findViews() {
        tagFlow = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.tagflow);
        titleText = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_title_cnt);
        contentEdit = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.edit_cnt);
        CameraEditDialog.bindCounter(titleText,contentEdit,"內容",300);
    }


    /**
     * This page has no filter, so filter changes are ignored.
     */
    @Override
    public void onFilterChanged(String filterName, int filterIndex) {
    }

    @Override
    public void closePage() {
        finish();
    }

    @Override
    public void onResult(JSONObject result, String apiName) {
        try {
            progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Confirm runs validation and, if it passes, submission.
     */
    @Override
    public void onConfirmClick() {
        sendMessage();
    }

    @Override
    public void onResultArray(JSONArray para, String method, JSONObject extra) {
        AppLog.debug(className, "ApiName = " + method + ", para = " + para + ", extra = " + extra);
        progressDialog.dismiss();
        switch (method) {


            case "updateMsg":
                JSONObject object1 = para.optJSONObject(0);
                // Success requires the first result object to have "value" above 0; the page then
                // closes.
                if (object1 != null && object1.optInt("value") > 0) {
                    Toast.makeText(this, "新增成功", Toast.LENGTH_SHORT).show();
                    closePage();

                } else {
                    showAlert(this.getString(tw.com.gartavan.app.scss12.yunlinschapp.R.string.error), "新增失敗");
                }
                break;

            case "getStcTea":
                // An empty recipient list sets no tag adapter, so nothing is selectable and
                // sendMessage keeps asking for a recipient.
                if (para.length() > 0) {
                    List<JSONObject> recipients = new ArrayList<>();
                    for (int i = 0; i < para.length(); i++) {
                        recipients.add(para.optJSONObject(i));
                    }
                    setupRecipients(recipients);
                }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(tw.com.gartavan.app.scss12.yunlinschapp.R.layout.activity_comm_msg_add);
        // Registers the activity with AppGlobals before initData builds the page and starts
        // loading recipients.
        AppGlobals.getInstance().pushActivity(this);
        initData();
    }
}
