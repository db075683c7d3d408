/*
 * Lists education websites fetched from the server and, for users with role par, shows the linked
 * student's name and account credentials. onCreate builds the views, navigation bar and list
 * adapter. Each onResume shows a loading dialog and requests the site list, plus the account info
 * for parents. API callbacks reach the views through small helpers that take the activity
 * instance; loadSiteList and deleteSite dismiss the shared loadingDialog, while loadOidcInfo
 * leaves it alone. Portal admins also get an add button and per-row delete buttons, and a
 * successful add or delete reloads the list.
 */
package tw.com.gartavan.app.scss12.schapp.models.edusite;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import api.client.ApiRequest;

import app.core.AppGlobals;
import app.core.AppLog;

import app.permission.EdusiteHelper;
import app.permission.PortalAdminChecker;

import app.ui.DensityUtil;
import app.ui.StyledDialogBuilder;
import app.ui.ViewStyler;
import app.ui.edusite.AddSiteDialog;

import app.core2.AccountManager;
import app.core2.StudentRepository;
import app.core2.TeacherClassStore;

import base.BaseActivity;

import user.ClassInfo;
import user.StudentInfo;
import user.UserInfo;

import adapter.ItemHolder;
import adapter.RecyclerAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class EdusiteMainActivity extends BaseActivity {
    final String TAG = "EdusiteMainActivity";
    private UserInfo loginUser;
    private StudentInfo student;
    private AppGlobals apiSession;
    private RecyclerView siteRecyclerView;
    private AlleTextView studentNameView, accountView, passwordView;
    private ImageView passwordToggleButton;
    private ProgressDialog loadingDialog;
    private AddSiteDialog addSiteDialog;
    private RecyclerAdapter siteAdapter;
    private ConstraintLayout infoBackground;

    /**
     * Plain password from the account request, kept so setPasswordMasked can show it or a
     * same-length row of asterisks; empty until that request succeeds.
     */
    private String password = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edusite_main);

        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The dialog is dismissed by loadSiteList's callbacks; loadOidcInfo does not touch it.
        showLoading(getResources().getString(R.string.loading));
        loadSiteList();
        // Runs on every resume, so returning to the screen refetches both the list and the account
        // info.
        if ("par".equals(loginUser.getRole())) loadOidcInfo();
    }

    private void initViews() {
        infoBackground = (ConstraintLayout) this.findViewById(R.id.oidcInfoBgView);
        studentNameView = (AlleTextView) this.findViewById(R.id.stdname);
        accountView = (AlleTextView) this.findViewById(R.id.oidcAcc);
        passwordView = (AlleTextView) this.findViewById(R.id.oidcPw);
        passwordToggleButton = (ImageView) this.findViewById(R.id.oidcPwOpenButton);
        siteRecyclerView = (RecyclerView) this.findViewById(R.id.recyclerView);
        apiSession = AppGlobals.getInstance();
        // student stays null for any role other than par, and also when the repository has no
        // record for the id; later code checks it or relies on the catch in loadOidcInfo.
        loginUser = AccountManager.getInstance().getCurrentUser();

        // 家長身分取得對應的學生資訊
        if ("par".equals(loginUser.getRole()))
            student = StudentRepository.getInstance(this).getStudent(loginUser.getStudentId());

        // nav bar
        setupNavigationBar();

        // 背景
        float radius = DensityUtil.dpToPx(getResources()
                .getDimension(R.dimen.margin_plus_half), this);
        // Rounds only the two bottom corners of the info header.
        ViewStyler.with(this)
                .backgroundColor("#005177")
                .cornerRadii(0, 0, radius, radius)
                .applyTo(infoBackground);

        // 學生姓名
        if (student != null) {
            // Class records are keyed by grade followed by class code, e.g. grade "3" and class
            // code "05" give "305". Without a match, only the student's name is shown.
            ClassInfo info = TeacherClassStore.getInstance(this)
                    .findByClassId(student.getGrade().concat(student.getClassCode()));
            if (info != null) {
                studentNameView.setText(String.format("%s %s",
                        info.getClassName(), student.getName()));
            } else {
                studentNameView.setText(String.format("%s",
                        student.getName()));
            }
        }

        // list
        siteAdapter = new RecyclerAdapter(this,
                R.layout.item_edusite_main, (holder, data, position) ->
                setItemData(holder, data, position));
        siteRecyclerView.setLayoutManager(new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL, false));
        siteRecyclerView.setAdapter(siteAdapter);

        // 密碼顯示按鈕
        passwordToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLog.debug(TAG, "oidcPwOpenButtonPressed");

                // The tag holds the state to apply on the next click. It is null before any click
                // or masking, so the first click shows the plain text. Trace: after loadOidcInfo
                // masks the password the tag is false, so a click shows the text and sets the tag
                // to true, and the next click masks it again.
                boolean masked = false;
                if (v.getTag() != null) masked = (boolean) v.getTag();
                boolean nextState = !masked;

                // setPasswordMasked already writes the same next state to the tag, so the setTag
                // below repeats it.
                setPasswordMasked(masked);

                // record the next state
                v.setTag(nextState);
            }
        });
    }

    private void showLoading(String message) {
        // Created lazily and reused; if it is already showing, the call returns without changing
        // its message.
        if (loadingDialog == null) loadingDialog = new ProgressDialog(this);
        if (loadingDialog.isShowing()) return;

        // Not cancelable, so it stays until a callback calls dismissLoadingDialog.
        loadingDialog.setCancelable(false);
        loadingDialog.setMessage(message);
        loadingDialog.show();
    }

    private void setPasswordMasked(boolean masked) {
        // Keep the toggle's next state in step with what is displayed.
        passwordToggleButton.setTag(!masked);
        // The masked text has one asterisk per password character, e.g. a six-character password
        // shows as six asterisks, with the visible-eye icon offered to reveal it.
        if (masked) {
            String passHidden = "";

            for (int i = 0; i < password.length(); i++) {
                passHidden += "*";
            }

            passwordView.setText(passHidden);
            passwordToggleButton.setImageResource(R.drawable.icon_eye_white_visible);
        } else {
            passwordView.setText(password);
            passwordToggleButton.setImageResource(R.drawable.icon_eye_white_invisible);
        }
    }

    private void setupNavigationBar() {
        NavigationBar nb = NavigationBar.newInstance();

        nb.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null, Color.WHITE, view ->
                onBackClicked(view)));

        // Only portal admins get the add button; the same check gates the delete buttons in
        // setItemData.
        if (PortalAdminChecker.isPortalAdmin()) {
            float iconSize = getResources().getDimension(R.dimen.pic_size);

            nb.setRightView(NavigationBar.createButton(this,
                    R.drawable.icon_plus_white,
                    iconSize,
                    iconSize,
                    Color.WHITE,
                    view -> onAddClicked(view)));
        }

        nb.setTitle("教育網站");
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // Replace when a bar is already in the container, as after recreation restores fragments,
        // so two bars are never stacked; add otherwise.
        if (manager.findFragmentById(R.id.modeltopLayout) == null) {
            transaction.add(R.id.modeltopLayout, nb);
        } else {
            transaction.replace(R.id.modeltopLayout, nb);
        }
        transaction.commit();
    }

    // 点击头部的关闭按钮
    private void onBackClicked(View view) {
        this.finish();
    }

    // 點擊頭部的新增按鈕
    private void onAddClicked(View view) {
        AppLog.debug(TAG, "EdusiteMainActivity.addButtonPressed");

        // A new dialog is created on each click; its callback reloads the list, with a loading
        // dialog, only when it reports success.
        addSiteDialog = new AddSiteDialog(this,
                success -> {
                    if (success) {
                        showLoading(getResources().getString(R.string.loading));
                        loadSiteList();
                    }
                });

        addSiteDialog.show();
    }

    // 設置item資料
    private void setItemData(ItemHolder holder, JSONObject data, int position) {
        LinearLayout bgView = (LinearLayout) holder.getView(R.id.bgView);
        AlleTextView siteTitle = (AlleTextView) holder.getView(R.id.siteTitle);
        // Delete is shown only to portal admins, and for them only when the school is special or
        // siteType is not "1"; e.g. an admin at a non-special school sees no delete button on a
        // type "1" site.
        ImageView deleteButton = (ImageView) holder.getView(R.id.deleteButton);

        AppLog.debug(TAG, "setItemData.data = " + data.toString());

        // Missing fields become empty strings; the title feeds the row and the delete prompt, and
        // the content is opened as a URI on tap.
        String sitetitle = data.optString("siteTitle", "");
        String sitecontent = data.optString("siteContent", "");

        // 背景
        float radius = DensityUtil.dpToPx(getResources()
                .getDimension(R.dimen.margin_plus_half), this);
        ViewStyler.with(this)
                .cornerRadius(radius)
                .stroke(1, "#F8F9FB")
                .pressedStroke(1, "#F8F9FB")
                .backgroundColor("#FFFFFF")
                .applyTo(bgView);

        // set title
        siteTitle.setText(sitetitle);

        // delete button
        deleteButton.setVisibility(PortalAdminChecker.isPortalAdmin()
                && (apiSession.isSpecialSchool() || !data.optString("siteType").
                equals("1")) ? View.VISIBLE : View.GONE);

        // bgView
        bgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLog.debug(TAG, "bgViewPressed");

                // Whatever scheme siteContent holds is handed to the system; when no app handles
                // it, the tap is only logged.
                Intent siteIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sitecontent));
                try {
                    EdusiteMainActivity.this.startActivity(siteIntent);
                } catch (ActivityNotFoundException e) {
                    AppLog.debug(TAG, "no activity for site content");
                }
            }
        });

        // delete button
        deleteButton.setOnClickListener(new DeleteButtonListener(this, sitetitle, data));
    }

    /**
     * Package-private so ConfirmDeleteListener can show the loading dialog before it starts a
     * delete.
     */
    void showLoadingFromActivity(EdusiteMainActivity activity, String str) {
        activity.showLoading(str);
    }

    /**
     * This helper and the ones below act on the instance passed in; callbacks pass
     * EdusiteMainActivity.this, so they reach this activity's own views and fields.
     */
    private void dismissLoadingFromActivity(EdusiteMainActivity activity) {
        activity.dismissLoadingDialog();
    }

    private void setPasswordMaskedFromActivity(EdusiteMainActivity activity, boolean masked) {
        activity.setPasswordMasked(masked);
    }

    private ConstraintLayout getInfoBackground(EdusiteMainActivity activity) {
        return activity.infoBackground;
    }

    private AlleTextView getAccountView(EdusiteMainActivity activity) {
        return activity.accountView;
    }

    private void setPassword(EdusiteMainActivity activity, String pwd) {
        activity.password = pwd;
    }

    private RecyclerAdapter getSiteAdapter(EdusiteMainActivity activity) {
        return activity.siteAdapter;
    }

    public void deleteSite(JSONObject data) {
        try {
            String url = EdusiteHelper.buildEdusiteUrl("b/edusite/{router}/{auth}/newSite/d/deleteSite");

            JSONObject para = new JSONObject();
            // The site's uuid is the only payload field; a missing uuid is sent as an empty
            // string.
            para.put("uuid", data.optString("uuid"));
            AppLog.debug(TAG, "webapi_deleteSite.para = " + para.toString());

            new ApiRequest(apiSession.getTargetUrlBase(), url)
                    .setPayload(para)
                    .setAccessToken(apiSession.getAccessToken())
                    .executeRequest("POST",
                            new ApiRequest.ResultCallback() {
                                @Override
                                public void onSuccess(JSONArray array, JSONObject message) {
                                    AppLog.debug("API_SUCCESS", "deleteSite = " + array.toString());

                                    // Dismissed before the result is examined, so the dialog
                                    // closes even when the result array is empty, in which case no
                                    // message is shown.
                                    dismissLoadingFromActivity(EdusiteMainActivity.this);
                                    
                                    if (array.length() > 0) {
                                        try {
                                            JSONObject result = array.getJSONObject(0);

                                            // The server reports the count as text, and any value
                                            // above zero counts as a deletion; e.g. "1" shows
                                            // success while "0" shows failure.
                                            if (Integer.parseInt(result.optString("result")) > 0) {
                                                StyledDialogBuilder.with(EdusiteMainActivity.this)
                                                        .setMessageText("刪除成功")
                                                        .setConfirmButton("確認", new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                                // Reloads the list only after the user acknowledges,
                                                                // without showing the loading dialog first;
                                                                // loadSiteList's dismiss does nothing when no dialog
                                                                // is showing.
                                                                loadSiteList();
                                                            }
                                                        })
                                                        .show();
                                            } else {
                                                StyledDialogBuilder.with(EdusiteMainActivity.this)
                                                        .setMessageText("刪除失敗")
                                                        .show();
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            StyledDialogBuilder.with(EdusiteMainActivity.this)
                                                    .setMessageText("刪除失敗")
                                                    .show();
                                        }
                                    }
                                }

                                @Override
                                public void onError(String errorMsg) {
                                    AppLog.debug("API_FAIL", "deleteSite.errorMsg = " + errorMsg);

                                    dismissLoadingFromActivity(EdusiteMainActivity.this);

                                    StyledDialogBuilder.with(EdusiteMainActivity.this)
                                            .setMessageText(errorMsg)
                                            .show();
                                }
                            });

        } catch (Exception e) {
            // Exceptions thrown while building the URL or payload are only printed.
            e.printStackTrace();
        }
    }

    public void loadOidcInfo() {
        try {
            String url = EdusiteHelper.buildEdusiteUrl("b/edusite/{router}/{auth}/oidcInfo/r/getOidcInfo");
            JSONObject para = new JSONObject();
            // student is null when the repository had no record; the resulting
            // NullPointerException is caught below and no request is sent.
            para.put("stdidno", student.getIdno());

            new ApiRequest(apiSession.getTargetUrlBase(), url)
                    .setPayload(para)
                    .setAccessToken(apiSession.getAccessToken())
                    .executeRequest("GET",
                            new ApiRequest.ResultCallback() {
                                @Override
                                public void onSuccess(JSONArray array, JSONObject message) {
                                    // the response carries the account password, so only its size is logged
                                    AppLog.debug("API_SUCCESS", "getOidcInfo.size = " + array.length());

                                    if (array.length() > 0) {
                                        try {
                                            JSONObject obj = array.getJSONObject(0);

                                            String strMessage = obj.optString("message", "");
                                            // Null when "data" is absent, so the message dialog
                                            // below also appears for responses without data.
                                            JSONObject msgObj = obj.optJSONObject("data");

                                            // A non-blank message takes priority: it is shown and
                                            // the account fields stay hidden even if data is also
                                            // present.
                                            if (!StringUtil.isBlank(strMessage)) {
                                                StyledDialogBuilder.with(EdusiteMainActivity.this)
                                                        .setMessageText(strMessage)
                                                        .show();
                                                return;
                                            }

                                            if (msgObj != null) {
                                                // The info panel is revealed only here. The password
                                                // is stored before masking, so the asterisk count
                                                // matches its length.
                                                getInfoBackground(EdusiteMainActivity.this).setVisibility(View.VISIBLE);
                                                getAccountView(EdusiteMainActivity.this).setText(msgObj.optString("acc", ""));
                                                setPassword(EdusiteMainActivity.this, msgObj.optString("pwd", ""));
                                                setPasswordMaskedFromActivity(EdusiteMainActivity.this, true);
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        // An empty array means no account info was returned.
                                        StyledDialogBuilder.with(EdusiteMainActivity.this)
                                                .setMessageText("OIDC 資料取得失敗")
                                                .show();
                                    }
                                }

                                @Override
                                public void onError(String errorMsg) {
                                    // Errors are only logged, unlike the list and delete requests,
                                    // which show the message.
                                    AppLog.debug("API_FAIL", "getOidcInfo.errorMsg = " + errorMsg);
                                }
                            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadSiteList() {
        try {
            String url = EdusiteHelper.buildEdusiteUrl("b/edusite/{router}/{auth}/siteList/r/getSiteList");

            new ApiRequest(apiSession.getTargetUrlBase(), url)
                    .setAccessToken(apiSession.getAccessToken())
                    .executeRequest("GET",
                            new ApiRequest.ResultCallback() {
                                @Override
                                public void onSuccess(JSONArray array, JSONObject message) {
                                    AppLog.debug("API_SUCCESS", "getSiteList = " + array.toString());

                                    dismissLoadingFromActivity(EdusiteMainActivity.this);
                                    // The server array replaces the adapter's data as a whole,
                                    // then notifyDataSetChanged rebinds every row through
                                    // setItemData.
                                    getSiteAdapter(EdusiteMainActivity.this).setData(array);
                                    getSiteAdapter(EdusiteMainActivity.this).notifyDataSetChanged();
                                }

                                @Override
                                public void onError(String errorMsg) {
                                    AppLog.debug("API_FAIL", "getSiteList.errorMsg = " + errorMsg);

                                    dismissLoadingFromActivity(EdusiteMainActivity.this);

                                    StyledDialogBuilder.with(EdusiteMainActivity.this)
                                            .setMessageText(errorMsg)
                                            .show();
                                }
                            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dismissLoadingDialog() {
        // Does nothing when the dialog was never created or is already closed, so several
        // callbacks may call it in turn.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }
}
