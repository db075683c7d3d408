/*
 * Shows the details of one point record, passed in as JSON text in the intent extras "object" and
 * "data", and lets a manager or the record's giver take the points back. init parses the extras,
 * binds the views, styles and wires the take-back button, attaches the menu fragment and then
 * calls binding to fill the screen. A confirmed take-back calls remove, which shows a progress
 * dialog and sends an API request named "removePoint". The result comes back through onSuccess2,
 * which closes the screen, or onFailure, which shows an alert. The shared progressdialog is
 * dismissed in both callbacks.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.view.GravityCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;

import app.api.ApiRequest3;
import app.core.AppGlobals;
import app.core.AppLog;
import app.core2.AccountManager;
import app.core2.ContactRepository;
import app.core2.StudentRepository;
import app.core2.TeacherClassStore;
import app.date.DateTools;
import app.listener.ApiCallback;
import app.ui.ViewStyler;
import user.StudentInfo;
import user.UserInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class IpointRecordDetailActivity extends IpointBaseActivity implements ApiCallback {
    /**
     * Holds the text after the last dot of the class name; for example
     * "a.b.IpointRecordDetailActivity" becomes "IpointRecordDetailActivity". It is used as the log
     * tag.
     */
    private final String simpleName = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    private IpointMenuFragment menufragment;
    private UserInfo user;
    private AlleTextView tv_Reason, tv_type, tv_date, tv_point, tv_giver, tv_uuid, tv_limit, tv_memo, tv_permit;
    /**
     * When an extra is blank, these become empty objects, so binding's optString calls return ""
     * instead of failing on a missing key.
     */
    private JSONObject data, object;
    private LinearLayout linear_memo;

    private ProgressDialog progressdialog;
    private ImageView img_pic, point_img;
    private AppGlobals config;
    /**
     * Set only when the "permit_idno" extra is non-blank; otherwise binding falls back to
     * IpointCommon.getCurrentStudent().
     */
    private String permit_idno;
    private StudentInfo permit;
    private ViewStyler dimenUtil;
    /**
     * Margin sizes read once in init, from quarter margin up to double margin, and used for button
     * and label padding and corner radii.
     */
    private float di, di2, di3, di4;

    @Override
    public void onFailure(String apiName, String returnCode, JSONObject para) {
        // The progress dialog dismissed here is the one remove shows before it sends the request.
        AppLog.debug(simpleName, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + para);
        this.progressdialog.dismiss();
        // optString returns "" when the error has no "message" key. For API names other than
        // "removePoint", that raw text is what the alert shows.
        String remove_msg = para.optString("message");
        switch (apiName) {
            case "removePoint":
                // A server message saying the time limit has passed or the points are already used
                // gets one combined notice. Any other removePoint failure gets a generic failure
                // text.
                if (remove_msg.contains("已超過可收回時間") || remove_msg.contains("已被使用")) {
                    remove_msg = "點數已被使用，或是已超過可收回時間！";
                } else {
                    remove_msg = "收回失敗！";
                }
                break;
        }
        new AlertDialog.Builder(IpointRecordDetailActivity.this)
                .setTitle(R.string.notice).setMessage(remove_msg)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    // The empty handler only closes the alert.
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).show();

    }

    @Override
    public void onSuccess2(String apiName, String returnCode, JSONObject dataMap, JSONArray classList) {
        AppLog.debug(simpleName, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + classList + " extra = " + dataMap);
        // Only "removePoint" has a success action: a toast, then finish() returns to the previous
        // screen.
        this.progressdialog.dismiss();
        switch (apiName) {
            case "removePoint":
                Toast.makeText(IpointRecordDetailActivity.this, "收回成功", Toast.LENGTH_SHORT).show();
                this.finish();
                break;
        }
    }

    private AlleTextView btn_takeback;

    /**
     * The order matters: the extras must be parsed before binding reads object, and findViews must
     * run before btn_takeback is styled and given its click listener.
     */
    private void init() {
        this.config = AppGlobals.getInstance();
        this.user = AccountManager.getInstance(this).getCurrentUser();

        this.progressdialog = new ProgressDialog(this);
        dimenUtil = ViewStyler.with(this);

        di = dimenUtil.getDimen(R.dimen.margin_quarter);
        di2 = dimenUtil.getDimen(R.dimen.margin_half);
        di3 = dimenUtil.getDimen(R.dimen.margin);
        di4 = dimenUtil.getDimen(R.dimen.margin_double);

        Intent intent = getIntent();
        String dataString = intent.getStringExtra("data");
        String objectString = intent.getStringExtra("object");

        String permit_temp = intent.getStringExtra("permit_idno");
        // A JSONException skips the rest of this block, including the permit_idno assignment.
        try {
            if (StringUtil.isBlank(dataString))
                data = new JSONObject();
            else data = new JSONObject(dataString);

            if (StringUtil.isBlank(objectString))
                object = new JSONObject();
            else object = new JSONObject(objectString);

            if (!StringUtil.isBlank(permit_temp)) {
                permit_idno = permit_temp;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        findViews();
        // Gives the take-back button two background colors, corners rounded by di2, and padding.
        ViewStyler edit_btn = dimenUtil.reset()
                .backgroundColors("#fd8585", "#dd6565")
                .cornerRadius(di2);
        edit_btn.padding(di2, di2, di3,
                di3)
                .applyTo(btn_takeback);

        btn_takeback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(IpointRecordDetailActivity.this)
                        .setTitle(getString(R.string.notice))
                        .setMessage("確定收回點數嗎？")
                        .setCancelable(true)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Sends status "8" as the record's new status. remove reads the
                                // uuid from object itself.
                                remove(object.optString("uuid"), "8");
                            }
                        }).setNegativeButton(R.string.cancel, null).show();
            }
        });

        // Both branches create a new IpointMenuFragment. It is added when the container is empty
        // and replaces the existing fragment otherwise. commitAllowingStateLoss lets the commit go
        // through even after state has been saved.
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction trans = manager.beginTransaction();

        //判斷主視圖r.id.menulist找不找得到fragment holder
        if (manager.findFragmentById(R.id.menulist) == null) {
            menufragment = new IpointMenuFragment(this, config);
            trans.add(R.id.menulist, menufragment);
            trans.commitAllowingStateLoss();
        } else {
            menufragment = new IpointMenuFragment(this, config);
            trans.replace(R.id.menulist, menufragment);
            trans.commitAllowingStateLoss();
        }

        // The button is made visible only for managers, or for givers whose idno equals the
        // record's give_idno. In every other case it keeps the visibility set by the layout.
        if (IpointCommon.isManage() || (IpointCommon.isGiver() && object.optString("give_idno").equals(IpointCommon.currentUser.optString("idno")))) {
            btn_takeback.setVisibility(View.VISIBLE);
        }
        binding();
    }

    private void binding() {
        // Chooses which student the record concerns, then copies every record field out of object;
        // missing keys give "" or 0.
        if (!StringUtil.isBlank(permit_idno)) {
            permit = StudentRepository.getInstance(this).findByIdno(permit_idno);
        } else {
            permit = IpointCommon.getCurrentStudent();
        }
        String uuid = object.optString("uuid");
        String date = object.optString("date");
        String reason_type_id = object.optString("reason_type_id");
        String picture = object.optString("picture");
        int point = object.optInt("point");
        String classname = object.optString("classname");
        String permit_name = object.optString("permit_name");
        String give_idno = object.optString("give_idno");
        String give_name = object.optString("give_name");
        String give_posname = object.optString("give_posname");
        String give_role = object.optString("give_role");
        String point_limit_id = object.optString("point_limit_id");
        String reason = object.optString("reason");
        String point_type_id = object.optString("point_type_id");

        String memo = object.optString("memo");
        AppLog.debug(simpleName, "object = " + object);

        String c;
        // The grade color is computed before the blank check but is used only when a reason type
        // exists.
        c = IpointCommon.getColorForGrade(reason_type_id);
        String giver;
        if ("".equals(reason_type_id) || reason_type_id == null) {
            tv_type.setVisibility(View.GONE);
        } else {
            tv_type.setVisibility(View.VISIBLE);
            ViewStyler d = dimenUtil.reset()
                    .backgroundColor(c)
                    .cornerRadius(di4);
            d.padding(0, 0, di3,
                    di3)
                    .applyTo(tv_type);
        }

        // Records with point type "02" are labelled as system entries. A point value of 0 counts
        // as a deduction, because only values above 0 count as additions.
        if (point_type_id.equals("02")) {
            if (point > 0) {
                giver = "系統入點";
            } else {
                giver = "系統扣點";
            }
        } else {
            // Parents and students get a fixed position label, school staff keep their own, and
            // any other role gets an empty label.
            switch (give_role) {
                case "par":
                    give_posname = "家長";
                    break;
                case "std":
                    give_posname = "學生";
                    break;
                case "sch":
                    // 導師則在姓名前加上所帶班級
                    if ("導師".equals(give_posname)) {
                        // For a homeroom teacher, the teacher id comes from the contact found by
                        // give_idno. That id is used to find the teacher's class, and the class
                        // name is put in front of the giver's name.
                        String teaidnohead = String.valueOf(ContactRepository.getInstance(this).findByIdno(give_idno).getTeaId());
                        AppLog.debug(simpleName, "teaid = " + teaidnohead);
                        String classname_temp = TeacherClassStore.getInstance(this).findByTeacherIdText(teaidnohead).getClassName();
                        AppLog.debug(simpleName, "classname = " + classname_temp);
                        give_name = String.format("%s %s", classname_temp, give_name);
                    }
                    break;
                default:
                    give_posname = "";
                    break;
            }
            // For example, name "Lin", role "par" and point 5 give "Lin 家長 給點", and the same
            // record with point -3 ends with "扣點".
            giver = String.format("%s %s %s", give_name, give_posname, (point > 0) ? "給點" : "扣點");
        }
        SpannableString ss = new SpannableString(giver);
        // The span colors every character except the last two, so the trailing give/deduct word
        // keeps the default color. In "系統入點" (length 4), only characters 0 and 1 are blue.
        ss.setSpan(new ForegroundColorSpan(Color.parseColor("#3a79dd")), 0, giver.length() - 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        tv_permit.setText(String.format("%s %s", classname, permit_name));
        tv_Reason.setText(reason);
        JSONObject rt = IpointCommon.getReasonTypeMap().get(reason_type_id);
        // A reason type id missing from the map shows an empty type label.
        tv_type.setText((rt != null) ? rt.optString("type_name") : "");
        tv_date.setText(DateTools.formatDate(date, "YYY-MM-dd HH:mm"));
        // A positive point gets a teal icon tint and teal text. Zero or a negative point gets a
        // grey icon and red text.
        point_img.setImageTintList(ColorStateList.valueOf(Color.parseColor(point > 0 ? "#01b2ab" : "#acacac")));
        tv_point.setTextColor(Color.parseColor(point > 0 ? "#05b2ab" : "#ff6667"));
        tv_point.setText(String.format("%s", point));
        tv_giver.setText(ss);
        tv_uuid.setText(uuid);
        // The limit text is looked up in IpointCommon.ruleMap by point_limit_id.
        tv_limit.setText(IpointCommon.ruleMap.get(point_limit_id));

        // A blank memo hides its whole row. Otherwise the memo text is shown.
        if (StringUtil.isBlank(memo)) {
            linear_memo.setVisibility(View.GONE);
        } else {
            tv_memo.setText(memo);
        }
        // The picture area starts hidden and is sized to 45% of the screen height, for example 900
        // px on a 2000 px screen. It is shown only when picture is neither empty nor the literal
        // text "null".
        img_pic.setVisibility(View.GONE);
        img_pic.getLayoutParams().height = (int) (config.getScreenHeight() * 0.45);
        if (!picture.isEmpty() && !picture.equals("null")) {
            img_pic.setVisibility(View.VISIBLE);
            Glide.with(this)
                    .load(config.getTargetUrlBase().concat(picture))
                    .error(R.drawable.icon_picture)
                    .into(
                            img_pic);

        }

    }

    /**
     * Must run after setContentView; before that, findViewById has no layout to search.
     */
    private void findViews() {
        tv_Reason = this.findViewById(R.id.tv_reason);
        tv_type = this.findViewById(R.id.tv_type);
        tv_date = this.findViewById(R.id.tv_date);
        point_img = this.findViewById(R.id.point_img);
        tv_point = this.findViewById(R.id.tv_point);
        tv_giver = this.findViewById(R.id.tv_giver);
        tv_uuid = this.findViewById(R.id.tv_uuid);
        tv_limit = this.findViewById(R.id.tv_limit);
        img_pic = this.findViewById(R.id.img_pic);
        btn_takeback = this.findViewById(R.id.btn_takeback);
        tv_memo = this.findViewById(R.id.tv_memo);
        linear_memo = this.findViewById(R.id.linear_memo);
        tv_permit = this.findViewById(R.id.tv_permit);
    }

    /**
     * Builds a "removeRecord" body with the record's uuid and the given status, then posts it with
     * the access token. The reply is routed by the name "removePoint", which must match the case
     * labels in both callbacks.
     */
    private void remove(String ip_id, String p_s_id) {
        this.progressdialog.setMessage(this.getString(R.string.loading));
        this.progressdialog.show();
        try {
            JSONObject jsondata = new JSONObject();
            jsondata.put("method", "removeRecord");
            jsondata.put("uuid", object.optString("uuid"));
            jsondata.put("status", p_s_id);
            String url = "web-ipoint/service/oauth_data/record/update";
            new ApiRequest3(this).request("removePoint", config.getTargetUrlBase(), url, jsondata, config.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before init, since findViews looks up views in it.
        setContentView(R.layout.activity_ipoint_record_detail_new);
        // Registers this screen with the global activity list kept by AppGlobals.
        AppGlobals.getInstance().pushActivity(this);
        init();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys other than Back go to the default handling.
        if (keyCode != KeyEvent.KEYCODE_BACK) return super.onKeyDown(keyCode, event);
        try {
            // Back first closes the right-hand drawer if it is open, and only finishes the screen
            // when the drawer is closed. False is returned in both cases.
            if (this.drawerLayout.isDrawerOpen(GravityCompat.END)) // 當右側選單開著的情況下
                this.drawerLayout.closeDrawer(GravityCompat.END);
            else
                finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected void setupNavigationBar() {
        super.setupNavigationBar();
        // Sets the bar title to the point-details heading after the base class has set up the bar.
        navigationBar.setTitle("點數詳情");
    }
}
