/*
 * Shows a form for creating or editing a school-wide or class album, posts it to the album API and
 * then closes. onCreate sets the layout, and initAll reads the intent, binds and styles the views,
 * wires the listeners, fills the form and fetches the class list for the picker. The fields
 * edittype, atime, object and clsno hold the mode, the album scope, the album JSON and the chosen
 * class. Listeners and callbacks read and rewrite these fields. On save, the form values are
 * written into object and one of four submit methods is picked from edittype and atime; each shows
 * the progress dialog, posts, and finishes the activity once a response or error arrives.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_album;

import data.AlbumDataStore;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import api.client.ApiRequest;

import app.core.AppLog;
import app.core.AppGlobals;

import app.core2.AccountManager;

import base.BaseActivity;

import app.ui.StyledDialogBuilder;
import app.ui.ViewStyler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import user.UserInfo;

/**
 * 相簿編輯頁面。
 */
public class AlbumEditActivity extends BaseActivity {
    /**
     * Simple class name used as the log tag: for a name ending in ".AlbumEditActivity" it keeps
     * only "AlbumEditActivity".
     */
    private final String TAG = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    private AppGlobals session;
    private UserInfo u;

    /**
     * One progress dialog shared by the class-list load and every submit; it is created lazily in
     * showDialog.
     */
    private ProgressDialog dialog;

    private EditText name_et;
    private RadioGroup group;
    private RadioButton rb_all;
    private RadioButton rb_class;
    private LinearLayout classlayout;
    private AlleTextView clsname_tv;
    private AlleTextView confirm_atv;
    private CheckBox closeablum_cb;

    /**
     * Mode taken from the "editType" extra; only "create" and "edit" lead to a submit in
     * onSaveClick.
     */
    private String edittype = "";
    /**
     * Album scope, "school" or "class". It starts from the "albumType" extra and is rewritten by
     * onAuthChanged whenever the radio selection changes, so on save it decides which endpoint
     * family is used.
     */
    private String atime = "";
    /**
     * Album JSON. In edit mode it is parsed from the "albumData" extra, and onSaveClick writes the
     * form values into it in place, so its other keys are sent back unchanged.
     */
    private JSONObject object = new JSONObject();
    /**
     * Class choices for the picker; stays empty until loadClasses gets a non-empty result.
     */
    private JSONArray classarray = new JSONArray();
    /**
     * Class key chosen in the picker or read from the album in edit mode; while it is blank, a
     * class album cannot be saved.
     */
    private String clsno = "";

    /** 收起進度條 */
    private void dismissDialog() {
        // The null check covers the case where no loading dialog was ever shown.
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

    private void readIntentExtras() {
        try {
            // Missing extras fall back to empty strings.
            edittype = getIntent().hasExtra("editType") ? getIntent().getStringExtra("editType") : "";
            atime = getIntent().hasExtra("albumType") ? getIntent().getStringExtra("albumType") : "";
            if ("edit".equals(edittype)) {
                // If albumData holds malformed JSON, the exception is caught below and object
                // stays an empty JSONObject, so the form opens blank.
                object = getIntent().hasExtra("albumData") ? new JSONObject(getIntent().getStringExtra("albumData")) : new JSONObject();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /** 初始化元件 */
    private void initAll() {
        // Any exception skips the remaining steps and is only printed.
        try {
            session = AppGlobals.getInstance();
            u = AccountManager.getInstance().getCurrentUser();
            // This must run first, because populateForm and loadClasses read edittype, atime and
            // object.
            readIntentExtras();
            // Views must be bound before they are styled, given listeners or filled.
            bindViews();
            styleViews();
            // Listeners are attached before populateForm, so checking a radio button there can
            // already run onAuthChanged and rewrite atime and the class row's visibility.
            setListeners();
            setupNavigationBar();
            populateForm();
            loadClasses();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void bindViews() {
        name_et = findViewById(R.id.albumNameEditText);
        group = findViewById(R.id.albumAuthRadioGroup);
        rb_all = findViewById(R.id.schoolAlbumRadioBtn);
        rb_class = findViewById(R.id.classAlbumRadioBtn);
        classlayout = findViewById(R.id.selectClassBtn);
        clsname_tv = findViewById(R.id.classText);
        closeablum_cb = findViewById(R.id.closeAlbumCheckBox);
        confirm_atv = findViewById(R.id.saveBtn);
    }

    private void setListeners() {
        classlayout.setOnClickListener(v -> onSelectClassClick(v));
        confirm_atv.setOnClickListener(v -> onSaveClick(v));
        group.setOnCheckedChangeListener((grp, checkedId) -> onAuthChanged(grp, checkedId));
    }

    private void setupNavigationBar() {
        NavigationBar fr = NavigationBar.newInstance();
        View.OnClickListener listener = v -> onBackClick(v);
        fr.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null, -1, listener));
        fr.setTitle("編輯相簿");

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The bar is added the first time and replaces the existing fragment otherwise, so a
        // second bar is not stacked in the container.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, fr);
        } else {
            ft.replace(R.id.modeltopLayout, fr);
        }
        // commitAllowingStateLoss does not throw if the activity state is already saved; the
        // transaction may then be lost on restore.
        ft.commitAllowingStateLoss();
    }

    private void populateForm() {
        try {
            if ("edit".equals(edittype)) {
                String name = object.optString("albumName");
                // viewStatus defaults to "0"; only "1" ticks the close-album box below.
                String authority = object.optString("viewStatus", "0");
                name_et.setText(name);
                // In edit mode any scope other than "school", including an empty one, is shown as
                // a class album with its stored class name and key.
                if ("school".equals(atime)) {
                    rb_all.setChecked(true);
                } else {
                    String clsname = object.optString("clsname");
                    clsno = object.optString("clsno");
                    rb_class.setChecked(true);
                    classlayout.setVisibility(View.VISIBLE);
                    clsname_tv.setText(clsname);
                }
                closeablum_cb.setChecked("1".equals(authority));
            } else {
                // In create mode the reverse holds: any scope other than "class" starts as a
                // school album with the class row hidden.
                if ("class".equals(atime)) {
                    rb_class.setChecked(true);
                    classlayout.setVisibility(View.VISIBLE);
                } else {
                    rb_all.setChecked(true);
                    classlayout.setVisibility(View.GONE);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void loadClasses() {
        try {
            // The list is cleared before the request, so a failed or empty response leaves the
            // picker with no choices instead of stale ones.
            classarray = new JSONArray();
            // In create mode object is empty, so the user's school year is used; an edited album
            // keeps its own seyear when it has one.
            String seyear = object.optString("seyear");
            seyear = StringUtil.isBlank(seyear) ? u.getSchoolYear() : seyear;
            showDialog(getString(R.string.loading));
            JSONObject payload = new JSONObject();
            payload.put("seyear", seyear);

            String path = AlbumDataStore.resolvePath(
                    "b/album/{router}/{auth}/album002_01/r/form1_body1_clsno");
            new ApiRequest(session.getTargetUrlBase(), path).setPayload(payload).setAccessToken(session.getAccessToken())
                    .executeRequest("GET", new ApiRequest.ResultCallback() {
                @Override
                public void onSuccess(JSONArray result, JSONObject body) {
                    AppLog.debug("API_SUCCESS", "form1_body1_clsno = " + result.toString());
                    // The dialog is dismissed in finally, so it closes even if handling the list
                    // throws.
                    try { handleClassList(result); }
                    catch (Exception e) { e.printStackTrace(); }
                    finally { dismissDialog(); }
                }

                @Override
                public void onError(String error) {
                    AppLog.debug("API_FAIL", "form1_body1_clsno = " + error);
                    dismissDialog();
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void handleClassList(JSONArray array) {
        try {
            // A null or empty result leaves classarray as the empty array set in loadClasses.
            if (array != null && array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject onj = array.optJSONObject(i);
                    // Each item's "v" is copied into a new "text" key in place, and
                    // onSelectClassClick reads that key as the label; for example
                    // {"k":"A1","v":"Class A1"} gains "text":"Class A1".
                    onj.put("text", onj.optString("v"));
                }
                classarray = array;
                AppLog.debug(TAG, "classArray = " + classarray);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void styleViews() {
        ViewStyler.with(this).backgroundColors("#FFFFFF", "#E8E8E8").cornerRadius(6f).stroke(1f, "#C1C1C1").pressedStroke(1f, "#C1C1C1").padding(12f, 12f, 6f, 6f).applyTo(name_et);

        ViewStyler.with(this).backgroundColors("#FFFFFF", "#E8E8E8").cornerRadius(4f).stroke(1f, "#0DAFD7").pressedStroke(1f, "#0DAFD7").paddingAll(10f).applyTo(classlayout);

        ViewStyler.with(this).backgroundColors("#007BA1", "#005B81").cornerRadius(8f).padding(12f, 12f, 0f, 0f).applyTo(confirm_atv);

        // Each radio label joins a plain title with a grey, smaller description. The spans cover
        // only str2, so str1 keeps the button's default look; the size comes from the
        // text_size_button dimension in pixels, cast to int.
        SpannableStringBuilder sb = new SpannableStringBuilder();
        SpannableString str1 = new SpannableString("校園相簿 ");
        SpannableString str2 = new SpannableString("供全校檢視");
        str2.setSpan(new ForegroundColorSpan(Color.parseColor("#858585")), 0, str2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        str2.setSpan(new AbsoluteSizeSpan((int) getResources().getDimension(R.dimen.text_size_button)), 0, str2.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        sb.append(str1);
        sb.append(str2);
        rb_all.setText(sb);

        sb = new SpannableStringBuilder();
        str1 = new SpannableString("班級相簿 ");
        str2 = new SpannableString("供指定班級檢視");
        str2.setSpan(new ForegroundColorSpan(Color.parseColor("#858585")), 0, str2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        str2.setSpan(new AbsoluteSizeSpan((int) getResources().getDimension(R.dimen.text_size_button)), 0, str2.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        sb.append(str1);
        sb.append(str2);
        rb_class.setText(sb);
    }

    // ── Listeners ──

    private void onSelectClassClick(View v) {
        // Returns early when the session reports a rapid repeat tap.
        if (session.isRapidTap()) return;
        StyledDialogBuilder.with(this)
                .setCancelable(false)
                .setTitle("請選擇班級")
                .setJsonTextChoices(classarray, (dialog, item, obj) -> {
                    String k = obj.optString("k");
                    String text = obj.optString("text");
                    clsname_tv.setText(text);
                    clsno = k;
                }).showChoiceDialog();
    }

    private void onSaveClick(View v) {
        try {
            if (session.isRapidTap()) return;
            // Validation runs in order, name first and then class. Each failure shows a
            // non-cancelable message and sends nothing.
            if (StringUtil.isBlank(name_et.getText().toString())) {
                StyledDialogBuilder.with(this).setCancelable(false).setMessageText("請輸入相簿名稱。").show();
                return;
            }
            // A class is required only when atime is "class".
            if ("class".equals(atime) && StringUtil.isBlank(clsno)) {
                StyledDialogBuilder.with(this).setCancelable(false).setMessageText("請選擇班級。").show();
                return;
            }
            object.put("albumName", name_et.getText().toString());
            // A ticked box stores "1", matching how populateForm reads viewStatus.
            object.put("viewStatus", closeablum_cb.isChecked() ? "1" : "0");
            // clsno is written into object only for class albums.
            if ("class".equals(atime)) {
                object.put("clsno", clsno);
            }
            AppLog.debug(TAG, "object = " + object);
            // edittype picks create or edit, and any atime other than "school" goes to the class
            // variant. An edittype other than these two sends nothing.
            switch (edittype) {
                case "create":
                    if ("school".equals(atime)) submitCreateSchoolAlbum(object);
                    else submitCreateClassAlbum(object);
                    break;
                case "edit":
                    if ("school".equals(atime)) submitEditSchoolAlbum(object);
                    else submitEditClassAlbum(object);
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void onAuthChanged(RadioGroup grp, int viewId) {
        // Any other id is ignored and leaves atime and the class row unchanged.
        switch (viewId) {
            case R.id.schoolAlbumRadioBtn:
                classlayout.setVisibility(View.GONE);
                atime = "school";
                break;
            case R.id.classAlbumRadioBtn:
                classlayout.setVisibility(View.VISIBLE);
                atime = "class";
                break;
        }
    }

    private void onBackClick(View v) {
        closeActivity();
    }

    // ── Submit methods ──

    private void showDialog(String message) {
        // The dialog is created once and reused; if it is already showing, the new message is not
        // applied.
        if (dialog == null) dialog = new ProgressDialog(this);
        if (!dialog.isShowing()) {
            dialog.setCancelable(false);
            dialog.setMessage(message);
            dialog.show();
        }
    }

    private void submitCreateSchoolAlbum(JSONObject object) {
        try {
            showDialog(getString(R.string.loading));
            String path = AlbumDataStore.resolvePath(
                    "b/album/{router}/{auth}/album001_m1/c/form1_body5_confirm01");
            // The album JSON is sent as params together with the session's access token.
            new ApiRequest(session.getTargetUrlBase(), path).setParams(object).setAccessToken(session.getAccessToken())
                    .executeRequest("POST", new ApiRequest.ResultCallback() {
                @Override
                public void onSuccess(JSONArray result, JSONObject body) {
                    AppLog.debug("API_SUCCESS", "form1_body5_confirm01 = " + result.toString());
                    try {
                        // A non-empty result array counts as success. Either way finally dismisses
                        // the dialog and finishes, and no result is set for the caller.
                        if (result.length() > 0) {
                            Toast.makeText(AlbumEditActivity.this, "新增成功", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(AlbumEditActivity.this, "新增失敗", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) { e.printStackTrace(); }
                    finally { dismissDialog(); finish(); }
                }

                @Override
                public void onError(String error) {
                    AppLog.debug("API_FAIL", "form1_body5_confirm01 = " + error);
                    dismissDialog();
                    // On error an error dialog and a toast are shown, and the activity then
                    // finishes.
                    StyledDialogBuilder.with(AlbumEditActivity.this).setTitle(getString(R.string.error)).setMessageText(error).show();
                    Toast.makeText(AlbumEditActivity.this, "新增失敗", Toast.LENGTH_SHORT).show();
                    finish();
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void submitEditSchoolAlbum(JSONObject object) {
        try {
            showDialog(getString(R.string.loading));
            String path = AlbumDataStore.resolvePath(
                    "b/album/{router}/{auth}/album001_m1/u/form1_body5_confirm02");
            new ApiRequest(session.getTargetUrlBase(), path).setParams(object).setAccessToken(session.getAccessToken())
                    .executeRequest("POST", new ApiRequest.ResultCallback() {
                @Override
                public void onSuccess(JSONArray result, JSONObject body) {
                    AppLog.debug("API_SUCCESS", "form1_body5_confirm02 = " + result.toString());
                    try {
                        if (result.length() > 0) {
                            Toast.makeText(AlbumEditActivity.this, "編輯成功", Toast.LENGTH_SHORT).show();
                            // The first returned item goes back to the caller as albumData,
                            // together with the current atime and RESULT_OK.
                            JSONObject object = result.getJSONObject(0);
                            Intent intent = new Intent();
                            intent.putExtra("albumType", atime);
                            intent.putExtra("albumData", object.toString());
                            setResult(RESULT_OK, intent);
                        } else {
                            Toast.makeText(AlbumEditActivity.this, "編輯失敗", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) { e.printStackTrace(); }
                    finally { dismissDialog(); finish(); }
                }

                @Override
                public void onError(String error) {
                    AppLog.debug("API_FAIL", "form1_body5_confirm02 = " + error);
                    dismissDialog();
                    StyledDialogBuilder.with(AlbumEditActivity.this).setTitle(getString(R.string.error)).setMessageText(error).show();
                    Toast.makeText(AlbumEditActivity.this, "編輯失敗", Toast.LENGTH_SHORT).show();
                    finish();
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void submitCreateClassAlbum(JSONObject object) {
        try {
            showDialog(getString(R.string.loading));
            String path = AlbumDataStore.resolvePath(
                    "b/album/{router}/{auth}/album002_01_m1/c/form1_body6_confirm01");
            // Same flow as submitCreateSchoolAlbum, but posted to the class album create path.
            new ApiRequest(session.getTargetUrlBase(), path).setParams(object).setAccessToken(session.getAccessToken())
                    .executeRequest("POST", new ApiRequest.ResultCallback() {
                @Override
                public void onSuccess(JSONArray result, JSONObject body) {
                    AppLog.debug("API_SUCCESS", "form1_body6_confirm01 = " + result.toString());
                    try {
                        if (result.length() > 0) {
                            Toast.makeText(AlbumEditActivity.this, "新增成功", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(AlbumEditActivity.this, "新增失敗", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) { e.printStackTrace(); }
                    finally { dismissDialog(); finish(); }
                }

                @Override
                public void onError(String error) {
                    AppLog.debug("API_FAIL", "form1_body6_confirm01 = " + error);
                    dismissDialog();
                    StyledDialogBuilder.with(AlbumEditActivity.this).setTitle(getString(R.string.error)).setMessageText(error).show();
                    Toast.makeText(AlbumEditActivity.this, "新增失敗", Toast.LENGTH_SHORT).show();
                    finish();
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void submitEditClassAlbum(JSONObject object) {
        try {
            showDialog(getString(R.string.loading));
            String path = AlbumDataStore.resolvePath(
                    "b/album/{router}/{auth}/album002_01_m1/u/form1_body6_confirm02");
            // Same flow as submitEditSchoolAlbum, but posted to the class album update path; it
            // returns the first result item with RESULT_OK.
            new ApiRequest(session.getTargetUrlBase(), path).setParams(object).setAccessToken(session.getAccessToken())
                    .executeRequest("POST", new ApiRequest.ResultCallback() {
                @Override
                public void onSuccess(JSONArray result, JSONObject body) {
                    AppLog.debug("API_SUCCESS", "form1_body6_confirm02 = " + result.toString());
                    try {
                        if (result.length() > 0) {
                            Toast.makeText(AlbumEditActivity.this, "編輯成功", Toast.LENGTH_SHORT).show();
                            JSONObject object = result.getJSONObject(0);
                            Intent intent = new Intent();
                            intent.putExtra("albumType", atime);
                            intent.putExtra("albumData", object.toString());
                            setResult(RESULT_OK, intent);
                        } else {
                            Toast.makeText(AlbumEditActivity.this, "編輯失敗", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) { e.printStackTrace(); }
                    finally { dismissDialog(); finish(); }
                }

                @Override
                public void onError(String error) {
                    AppLog.debug("API_FAIL", "form1_body6_confirm02 = " + error);
                    dismissDialog();
                    StyledDialogBuilder.with(AlbumEditActivity.this).setTitle(getString(R.string.error)).setMessageText(error).show();
                    Toast.makeText(AlbumEditActivity.this, "編輯失敗", Toast.LENGTH_SHORT).show();
                    finish();
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Used by the navigation bar's back button; it finishes without setting a result.
     */
    public void closeActivity() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initAll, because bindViews looks up the views in it.
        setContentView(R.layout.activity_album_edit);
        initAll();
    }
}
