/*
 * Shows the detail page for one school, named by the "schno" intent extra, and lets principals or
 * directors of that same school edit its staff entries. onCreate calls initData, which works out
 * the edit right, binds the views, adds the header fragment and the favorite toggle, then calls
 * loadDetail. The server's answer comes back through onResultArray, which renders the first object
 * with bindSchoolDetail or reports the outcome of a staff update. Error replies go to onResult,
 * which shows them in a dialog. The currentSchno and canEdit fields are set before any click
 * listener reads them.
 */
package tw.com.gartavan.app.scss12.schapp.models.school_search;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.api.ApiClient;

import app.core.ApiCallback;
import app.core.AppGlobals;
import app.core.AppLog;

import app.core2.AccountManager;
import app.core2.FavoriteStore;

import app.date.DateTools;

import app.listener.UploadResultListener;

import base.BaseActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.Modeltop;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import user.UserInfo;

public class SchoolSearchDetailActivity extends BaseActivity implements UploadResultListener, ApiCallback {
    /**
     * Keeps only the simple class name after the last dot, for use as the log tag.
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private AppGlobals appGlobals;
    private UserInfo user;
    private ProgressDialog progressDialog;
    private LayoutInflater inflater;
    private LinearLayout linearLinkWeb;
    private LinearLayout linearLinkMap;
    private LinearLayout linearLinkPhone;
    private LinearLayout linearAreaName;
    private LinearLayout linearCityName;
    private LinearLayout linearSchaddress;
    private LinearLayout linearSchphone;
    private LinearLayout linearSchextn;
    private LinearLayout linearSchfax;
    private LinearLayout linearSchemail;
    private LinearLayout linearSchhomepage;
    private LinearLayout linearSchmod;
    private LinearLayout linearSchTotalNum;
    private LinearLayout linearSchStdTotalNum;
    private LinearLayout linearSchBasclsNum;
    private LinearLayout linearStaff;
    private AlleTextView tvSchname;
    private AlleTextView tvSchbuilddate;
    private AlleTextView tvHeart;
    private AlleTextView tvAreaName;
    private AlleTextView tvCityName;
    private AlleTextView tvSchaddress;
    private AlleTextView tvSchphone;
    private AlleTextView tvSchextn;
    private AlleTextView tvSchfax;
    private AlleTextView tvSchemail;
    private AlleTextView tvSchhomepage;
    private AlleTextView tvSchmod;
    private AlleTextView tvSchTotalNum;
    private AlleTextView tvSchStdTotalNum;
    private AlleTextView tvSchBasclsNum;
    private ImageView imgHeart;
    /**
     * Set once in initData before loadDetail runs, so every staff row rendered later sees the
     * final value.
     */
    private boolean canEdit = false;
    /**
     * Starts empty and is filled from the server reply in bindSchoolDetail; the favorite toggle
     * reads it, so a tap before the detail arrives uses the empty key.
     */
    private String currentSchno = "";

    //學校帳號且職稱含校長或主任
    public static boolean isPrincipalOrDirector() {
        // Reads the current user through the no-argument getInstance, unlike initData, which
        // passes a context.
        UserInfo userInfo = AccountManager.getInstance().getCurrentUser();
        // Only accounts with role "sch" qualify, and then only if the position name contains one
        // of the two title strings; every other role returns false.
        if (userInfo.getRole().equals("sch")) {
            if (userInfo.getPosName().contains("校長")) {
                return true;
            } else if (userInfo.getPosName().contains("主任")) {
                return true;
            }
        }
        return false;
    }

    /**
     * The type code chooses the dialog title (1 name, 2 extension, 3 mobile), and field is the
     * JSON key sent to the server. For example, type 2 with field "schextn" sends the edited
     * extension.
     */
    private void showEditStaffDialog(int type, int teaid, String field, String value) {
        View inflateDialog = LayoutInflater.from(this).inflate(R.layout.dialog_school_search_edit_staff, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(inflateDialog);
        AlertDialog create = builder.create();
        TextView textView = (AlleTextView) inflateDialog.findViewById(R.id.tv_title);
        EditText editText = (EditText) inflateDialog.findViewById(R.id.edittext);
        View tvCancel = (AlleTextView) inflateDialog.findViewById(R.id.tv_cancel);
        View tvConfirm = (AlleTextView) inflateDialog.findViewById(R.id.tv_confirm);
        // For any type other than 1, 2 or 3 the title keeps the text it was inflated with.
        if (type != 1) {
            if (type != 2) {
                if (type == 3) {
                    textView.setText("修改行政人員手機");
                }
            } else {
                textView.setText("修改行政人員分機");
            }
        } else {
            textView.setText("修改行政人員姓名");
        }
        editText.setText(value);
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends whatever is in the box, including an empty string. The staff row is not
                // redrawn here; the outcome is only reported by a toast from onResultArray.
                updateStaff(teaid, field, editText.getText().toString());
                create.dismiss();
            }
        });
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                create.dismiss();
            }
        });
        create.show();
    }

    private void bindSchoolDetail(JSONObject schoolDetail) {
        // A null detail, such as a reply array with no first object, leaves every view as it is.
        if (schoolDetail != null) {
            //學校代碼
            currentSchno = schoolDetail.optString("schno");
            //縣市
            String area_name = schoolDetail.optString("area_name");
            //鄉鎮市
            String city_name = schoolDetail.optString("city_name");
            //連結
            String link_count = schoolDetail.optString("link_count");
            //班級總數
            String images = schoolDetail.optString("sch_bascls_num");
            //學生數
            String sch_std_total_num = schoolDetail.optString("sch_std_total_num");
            String sch_total_num = schoolDetail.optString("sch_total_num");
            //地址
            final String address = schoolDetail.optString("schaddress");
            //創立時間
            String schbuilddate = schoolDetail.optString("schbuilddate");
            //信箱
            String schemail = schoolDetail.optString("schemail");
            //學校分機
            final String schextn = schoolDetail.optString("schextn");
            //學校傳真
            String fax = schoolDetail.optString("schfax");
            //學校網址
            final String homepage = schoolDetail.optString("schhomepage");
            //學制
            String schmod = schoolDetail.optString("schmod");
            //學制名稱
            String schmod_name = schoolDetail.optString("schmod_name");
            //學校名稱
            String schname = schoolDetail.optString("schname");
            //學校電話
            final String phone = schoolDetail.optString("schphone");
            //郵遞區號
            schoolDetail.optString("schpostal");
            //行政人員列表
            final JSONArray staffList = schoolDetail.optJSONArray("stafflist");

            tvSchname.setText(schname);
            // The build date is reformatted only when present; otherwise the date view keeps its
            // layout text.
            if (!schbuilddate.equals("")) {
                tvSchbuilddate.setText(DateTools.formatDate(schbuilddate, "民國YYY年MM月dd日 設立"));
            }

            //我的最愛圖示
            if (FavoriteStore.getInstance(this).findFavorite(user.getUserId(), currentSchno) >= 0) {
                imgHeart.setImageResource(R.drawable.icon_heart2);
            } else {
                imgHeart.setImageResource(R.drawable.icon_heart);
            }

            linearLinkWeb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Any failure to open the homepage, such as a value no browser can handle, is
                    // caught and ignored.
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(homepage));
                        startActivity(intent);
                    } catch (Exception e) {

                    }
                }
            });
            linearLinkMap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Builds a directions link that uses the same address for both start and
                    // destination.
                    Uri gmmIntentUri = Uri.parse("http://maps.google.com/maps?f=d&saddr=" + address + "&daddr=" + address + "&hl=tw");
                    Intent intent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    startActivity(intent);
                }
            });
            linearLinkPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent callIntent = new Intent(Intent.ACTION_DIAL);
                    callIntent.setData(Uri.parse("tel:" + phone));
                    // On a device with no dialer the tap is only logged instead of crashing the
                    // activity.
                    try {
                        startActivity(callIntent);
                    } catch (ActivityNotFoundException e) {
                        AppLog.error(tag, "dial: no dialer available", e);
                    }
                }
            });

            // Each optional field hides its whole row when the server value is empty, so only
            // filled-in fields take up space.
            if (area_name.equals("")) {
                linearAreaName.setVisibility(View.GONE);
            } else {
                tvAreaName.setText(area_name);
            }
            if (city_name.equals("")) {
                linearCityName.setVisibility(View.GONE);
            } else {
                tvCityName.setText(city_name);
            }
            if (address.equals("")) {
                linearSchaddress.setVisibility(View.GONE);
            } else {
                tvSchaddress.setText(address);
            }
            if (phone.equals("")) {
                linearSchphone.setVisibility(View.GONE);
            } else {
                tvSchphone.setText(phone);
            }
            if (schextn.equals("")) {
                linearSchextn.setVisibility(View.GONE);
            } else {
                tvSchextn.setText(schextn);
            }
            if (fax.equals("")) {
                linearSchfax.setVisibility(View.GONE);
            } else {
                tvSchfax.setText(fax);
            }
            if (schemail.equals("")) {
                linearSchemail.setVisibility(View.GONE);
            } else {
                tvSchemail.setText(schemail);
            }
            if (homepage.equals("")) {
                linearSchhomepage.setVisibility(View.GONE);
            } else {
                tvSchhomepage.setText(homepage);
            }
            if (schmod_name.equals("")) {
                linearSchmod.setVisibility(View.GONE);
            } else {
                tvSchmod.setText(schmod_name);
            }
            if (sch_total_num.equals("")) {
                linearSchTotalNum.setVisibility(View.GONE);
            } else {
                tvSchTotalNum.setText(sch_total_num);
            }
            if (sch_std_total_num.equals("")) {
                linearSchStdTotalNum.setVisibility(View.GONE);
            } else {
                tvSchStdTotalNum.setText(sch_std_total_num);
            }
            // images holds the "sch_bascls_num" value, despite its name.
            if (images.equals("")) {
                linearSchBasclsNum.setVisibility(View.GONE);
            } else {
                tvSchBasclsNum.setText(images);
            }

            // A missing "stafflist" gives null, and the null check in the loop condition then
            // renders no rows.
            for (int i = 0; staffList != null && i < staffList.length(); i++) {
                JSONObject optJSONObject = staffList.optJSONObject(i);
                final int teaid = optJSONObject.optInt("teaid");
                String posname = optJSONObject.optString("posname");
                final String teaname = optJSONObject.optString("teaname");
                final String teamobil = optJSONObject.optString("teamobil");
                final String staffExtn = optJSONObject.optString("schextn");
                // Inflates one row per staff entry. Rows are appended to linearStaff without
                // clearing it first, so a second bind would add a second set.
                LinearLayout inflateRight = (LinearLayout) inflater.inflate(R.layout.item_school_search_staff, null);
                TextView _tv_posname = (AlleTextView) inflateRight.findViewById(R.id.tv_posname);
                AlleTextView _tv_teaname = (AlleTextView) inflateRight.findViewById(R.id.tv_teaname);
                AlleTextView _tv_schphone = (AlleTextView) inflateRight.findViewById(R.id.tv_schphone);
                AlleTextView _tv_teamobile = (AlleTextView) inflateRight.findViewById(R.id.tv_teamobile);
                LinearLayout _linear_teamobile = (LinearLayout) inflateRight.findViewById(R.id.linear_teamobile);
                ImageView _img_teaname = (ImageView) inflateRight.findViewById(R.id.img_teaname);
                ImageView _img_schphone = (ImageView) inflateRight.findViewById(R.id.img_schphone);
                ImageView _img_teamobile = (ImageView) inflateRight.findViewById(R.id.img_teamobile);
                //職稱
                _tv_posname.setText(posname);
                //教師名字
                _tv_teaname.setText(teaname);
                //學校電話+分機
                _tv_schphone.setText(String.format("%s#%s", phone, staffExtn));
                //教師手機號碼
                if (!teamobil.equals("")) {
                    _linear_teamobile.setVisibility(View.VISIBLE);
                    _tv_teamobile.setText(teamobil);
                }
                //有編輯權限時顯示編輯圖示並可點擊修改
                if(canEdit){
                    _img_teaname.setVisibility(View.VISIBLE);
                    _img_schphone.setVisibility(View.VISIBLE);
                    _img_teamobile.setVisibility(View.VISIBLE);

                    _tv_teaname.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Each listener captures the values of its own row, so a tap edits the
                            // person on that row with the value as first loaded.
                            showEditStaffDialog(1, teaid, "teaname", teaname);
                        }
                    });
                    _tv_schphone.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showEditStaffDialog(2, teaid, "schextn", staffExtn);
                        }
                    });
                    _tv_teamobile.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showEditStaffDialog(3, teaid, "teamobil", teamobil);
                        }
                    });
                }
                linearStaff.addView(inflateRight);
            }
        }
    }

    /**
     * Must run after setContentView and before bindSchoolDetail or setupHeartButton, which use
     * these fields.
     */
    private void bindViews() {
        tvSchname = (AlleTextView) findViewById(R.id.tv_schname);
        tvSchbuilddate = (AlleTextView) findViewById(R.id.tv_schbuilddate);
        imgHeart = (ImageView) findViewById(R.id.img_heart);
        tvHeart = (AlleTextView) findViewById(R.id.tv_heart);

        linearLinkWeb = (LinearLayout) findViewById(R.id.linear_link_web);
        linearLinkMap = (LinearLayout) findViewById(R.id.linear_link_map);
        linearLinkPhone = (LinearLayout) findViewById(R.id.linear_link_phone);
        linearAreaName = (LinearLayout) findViewById(R.id.linear_area_name);
        tvAreaName = (AlleTextView) findViewById(R.id.tv_area_name);
        linearCityName = (LinearLayout) findViewById(R.id.linear_city_name);
        tvCityName = (AlleTextView) findViewById(R.id.tv_city_name);
        linearSchaddress = (LinearLayout) findViewById(R.id.linear_schaddress);
        tvSchaddress = (AlleTextView) findViewById(R.id.tv_schaddress);
        linearSchphone = (LinearLayout) findViewById(R.id.linear_schphone);
        tvSchphone = (AlleTextView) findViewById(R.id.tv_schphone);
        linearSchextn = (LinearLayout) findViewById(R.id.linear_schextn);
        tvSchextn = (AlleTextView) findViewById(R.id.tv_schextn);
        linearSchfax = (LinearLayout) findViewById(R.id.linear_schfax);
        tvSchfax = (AlleTextView) findViewById(R.id.tv_schfax);
        linearSchemail = (LinearLayout) findViewById(R.id.linear_schemail);
        tvSchemail = (AlleTextView) findViewById(R.id.tv_schemail);
        linearSchhomepage = (LinearLayout) findViewById(R.id.linear_schhomepage);
        tvSchhomepage = (AlleTextView) findViewById(R.id.tv_schhomepage);
        linearSchmod = (LinearLayout) findViewById(R.id.linear_schmod);
        tvSchmod = (AlleTextView) findViewById(R.id.tv_schmod);
        linearSchTotalNum = (LinearLayout) findViewById(R.id.linear_sch_total_num);
        tvSchTotalNum = (AlleTextView) findViewById(R.id.tv_sch_total_num);
        linearSchStdTotalNum= (LinearLayout) findViewById(R.id.linear_sch_std_total_num);
        tvSchStdTotalNum = (AlleTextView) findViewById(R.id.tv_sch_std_total_num);
        linearSchBasclsNum = (LinearLayout) findViewById(R.id.linear_sch_bascls_num);
        tvSchBasclsNum = (AlleTextView) findViewById(R.id.tv_sch_bascls_num);
        linearStaff = (LinearLayout) findViewById(R.id.linear_staff);
    }

    private void setupHeartButton() {
        imgHeart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the favorite for this user and school, then queries the store again, so
                // the icon follows the stored state rather than assuming the toggle succeeded.
                FavoriteStore.getInstance(SchoolSearchDetailActivity.this).toggleFavorite(getUser(SchoolSearchDetailActivity.this).getUserId(), getSchno(SchoolSearchDetailActivity.this));
                if (FavoriteStore.getInstance(SchoolSearchDetailActivity.this).findFavorite(getUser(SchoolSearchDetailActivity.this).getUserId(), getSchno(SchoolSearchDetailActivity.this)) >= 0) {
                    getHeartImage(SchoolSearchDetailActivity.this).setImageResource(R.drawable.icon_heart2);
                } else {
                    getHeartImage(SchoolSearchDetailActivity.this).setImageResource(R.drawable.icon_heart);
                }
            }
        });
    }

    private void showModeltop() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction beginTransaction = fragmentManager.beginTransaction();
        // Adds the header fragment the first time and replaces it if one already sits in the
        // container. commitAllowingStateLoss lets the commit go through even after the state has
        // been saved.
        if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            beginTransaction.add(R.id.modeltopLayout, Modeltop.newInstance("學校資料", 4));
            beginTransaction.commitAllowingStateLoss();
            return;
        }
        beginTransaction.replace(R.id.modeltopLayout, Modeltop.newInstance("學校資料", 4));
        beginTransaction.commitAllowingStateLoss();
    }

    @Override
    public void onIdle() {

    }

    /**
     * Static accessors used by the heart button's click listener to reach the activity's private
     * state.
     */
    static UserInfo getUser(SchoolSearchDetailActivity schoolSearchDetailActivity) {
        return schoolSearchDetailActivity.user;
    }

    static ImageView getHeartImage(SchoolSearchDetailActivity schoolSearchDetailActivity) {
        return schoolSearchDetailActivity.imgHeart;
    }

    static String getSchno(SchoolSearchDetailActivity schoolSearchDetailActivity) {
        return schoolSearchDetailActivity.currentSchno;
    }

    /**
     * Static entry point that forwards to showEditStaffDialog with the same arguments.
     */
    static void openStaffEditor(SchoolSearchDetailActivity schoolSearchDetailActivity, int type, int teaid, String field, String value) {
        schoolSearchDetailActivity.showEditStaffDialog(type, teaid, field, value);
    }

    private void initData() {

              appGlobals = AppGlobals.getInstance();
              user = AccountManager.getInstance(this).getCurrentUser();
              progressDialog = new ProgressDialog(this);
              inflater = LayoutInflater.from(this);
              // Can be null if the extra was not supplied; the equals call below is made on the
              // user's school number, not on this value.
              String schno = getIntent().getStringExtra("schno");

              // Edit rights need both the user's own school to match the one shown and a principal
              // or director title. A debug build grants them regardless.
              if (user.getSchoolNo().equals(schno) && isPrincipalOrDirector()) {
                  canEdit = true;
              }else {
                  if(appGlobals.debugEnabled){
                      canEdit = true;
                  }
              }
              // bindViews must precede setupHeartButton, which puts a listener on imgHeart.
              bindViews();
              showModeltop();
              setupHeartButton();
              // Starts the request last, after views and the edit flag are ready for the reply.
              loadDetail(schno);
    }

    @Override
    public void onDataEmpty() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_school_search_detail);
        // Registers the activity with the global tracker before any data is loaded.
        AppGlobals.getInstance().pushActivity(this);
        initData();
    }

    //錯誤回應，顯示訊息
    @Override
    public void onResult(JSONObject jsonObject, String apiName) {
        try {
            progressDialog.dismiss();
            // Uses the server's "message" when present, else a generic error string.
            String string = jsonObject.has("message") ? jsonObject.getString("message") : getString(R.string.unkoown_error);
            // Shows only the text after the first colon; "E01:Timeout" shows "Timeout". A message
            // with no colon gives an index of -1, and adding one gives 0, so the whole message is
            // shown.
            new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(string.substring(string.indexOf(":") + 1)).setPositiveButton(R.string.confirm, null).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClose() {
        // A close signal from the API layer ends this screen.
        finish();
    }

    protected void loadDetail(String schno) {
        try {
                    // The same request is sent either way. Only the endpoint and the use of an
                    // access token depend on the role.
                    JSONObject params = new JSONObject();
                    params.put("method", "getSchDetail");
                    params.put("schno", schno);
                    params.put("seyear", user.getSchoolYear());
                    params.put("sesem", user.getSemester());
                    ApiClient apiClient = new ApiClient(this);
                    // Tourist accounts call the public school-search path without a token; every
                    // other role uses the token-protected API.
                    if (user.getRole().equals("tourist")) {
                        apiClient.callPublicApi("getSchDetail", AppGlobals.getInstance().getTargetUrlBase(), "web-schsearch/rest/service/getSchDetail", params);
                    } else {
                        apiClient.callApi("getSchDetail", this.appGlobals.getTargetUrlBase(), params, this.appGlobals.getAccessToken());
                    }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void updateStaff(int teaid, String field, String value) {
        try {
            JSONObject params = new JSONObject();
            // The update is keyed by the user's own school number rather than currentSchno. These
            // match whenever edit rights came from the school check, but not when only the debug
            // flag granted them.
            params.put("schno", user.getSchoolNo());
            params.put("teaid", teaid);
            // The field name from the dialog becomes the JSON key, so one method covers the name,
            // extension and mobile edits.
            params.put(field, value);
            params.put("seyear", user.getSchoolYear());
            params.put("sesem", user.getSemester());
            new ApiClient(this).callUpdateApi("webapi_updateStaff", this.appGlobals.getTargetUrlBase(), params, this.appGlobals.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //拿到結果JSONArray
    @Override
    public void onResultArray(JSONArray jsonArray, String apiName, JSONObject extra) {
        AppLog.debug(this.tag, "ApiName = " + apiName + " para = " + jsonArray + " extra = " + extra);
        progressDialog.dismiss();
        // Replies are told apart by the API name passed to the call. Names other than these two
        // are only logged.
        if (!apiName.equals("getSchDetail")) {
            if (apiName.equals("webapi_updateStaff")) {
                // A positive "value" in the first object counts as success. A zero or a missing
                // key, which optInt turns into 0, shows the failure toast.
                if (jsonArray.optJSONObject(0).optInt("value") > 0) {
                    Toast.makeText(this, "修改成功", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "修改失敗", Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            // Only the first element of the reply array is treated as the school detail.
            bindSchoolDetail(jsonArray.optJSONObject(0));
        }
    }
}
