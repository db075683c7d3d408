/*
 * Landing screen of the library feature. It picks which library screen the user sees, shows the
 * user's profile card and library stats, and shows the inventory and overdue entries only when the
 * server allows them. onCreate either forwards to LibActivity when the permission map holds
 * national_lib_new, or runs initData, which sends parents straight to the record screen and
 * otherwise shows the profile and starts a chain of requests. Replies arrive in onResult and
 * onResultArray, keyed by API name. check_insert_to_read leads on to lauth_check, whose flags set
 * the entries' visibility and overdueFlag, and after that the inventory and degree requests go
 * out.
 */
package tw.com.gartavan.app.scss12.schapp.models.national_lib;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;

import app.api.ApiRequest2;
import app.core.AppLog;
import app.core.AppGlobals;
import app.core2.AccountManager;
import app.date.DateTools;
import app.listener.UploadResultListener;
import base.BaseActivity;
import library.LibraryUtils;
import user.ClassInfo;
import user.UserInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.models.library.LibActivity;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class National_libMainNewActivity extends BaseActivity implements UploadResultListener {

    private final String className = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private AppGlobals session;
    private UserInfo userInfo;

    private ImageView pictureView;
    private AlleTextView nameView;
    private AlleTextView sexView;
    private AlleTextView jobView;
    private AlleTextView schoolView;
    private AlleTextView recordCountView;
    private AlleTextView degreeView;
    private AlleTextView borrowCountView;
    private AlleTextView overdueCountView;
    private AlleTextView dividerText;
    private ImageView icon1View;
    private ImageView icon2View;
    private LinearLayout recordLayout;
    private LinearLayout borrowLayout;
    private LinearLayout degreeLayout;
    private LinearLayout iconLayout;
    private LinearLayout inventoryLayout;
    private LinearLayout overdueLayout;

    /**
     * Stays null until a lauth_check reply sets it to the server value or "0"; openOverdueScreen
     * reads it, so it has to run after that reply.
     */
    private String overdueFlag; // 0 or 1, 是否有查看逾期書籍權限
    private Boolean fromMessage;

    private void setupClickListeners() {
        this.inventoryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(National_libMainNewActivity.this, National_libActivity.class));
            }
        });

        this.overdueLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openOverdueScreen();
            }
        });

        this.recordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openRecordScreen();
            }
        });

        // Tapping the borrow count opens the same record screen as tapping the reading record
        // count.
        this.borrowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openRecordScreen();
            }
        });
    }

    private void openRecordScreen() {
        startActivity(new Intent(this, National_libRecordActivity.class));
    }

    /**
     * With overdue permission "1" the user gets National_libOverdueActivity. Otherwise the class
     * overdue screen opens, and it receives the current class id and name as extras only when
     * AccountManager has a current class.
     */
    private void openOverdueScreen() {
        Intent intent = new Intent();
        if (overdueFlag.equals("1")) {
            intent.setClass(this, National_libOverdueActivity.class);
        } else {
            intent.setClass(this, National_libOverdueClassActivity.class);
            ClassInfo currClass = getCurrentClass();
            if (currClass != null) {
                intent.putExtra("clsno", currClass.getClassId());
                intent.putExtra("clsname", currClass.getClassName());
            }
        }
        startActivity(intent);
    }

    private ClassInfo getCurrentClass() {
        return AccountManager.getInstance().getClassInfo();
    }

    private void setupToolbar() {
        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null,
                -1, this::onBackClick));

        navigationBar.setTitle(getString(R.string.national_lib_title_main));

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Adds the bar when the top slot is empty and otherwise replaces the one already there;
        // the commit goes through even if state was already saved.
        if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            fragmentTransaction.add(R.id.modeltopLayout, navigationBar);
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            fragmentTransaction.replace(R.id.modeltopLayout, navigationBar);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    private void initData() {
        this.session = AppGlobals.getInstance();
        this.userInfo = AccountManager.getInstance(this).getCurrentUser();
        AppLog.debug(className, "userdata = " + userInfo);
        setupToolbar();
        bindViews();
        setupClickListeners();

        // Users whose role is par skip this menu: the record screen opens, this screen finishes,
        // and the return skips the profile and every request below.
        if(this.userInfo.getRole().equals("par")) {
            openRecordScreen();
            finish();
            return;
        }

        // Starts the request chain; either reply form of check_insert_to_read continues to
        // lauth_check.
        showUserInfo();
        checkInsertToRead();
    }

    private void onBackClick(View view) {
        goBack();
    }

    private void showUserInfo() {
        // The photo URL is the server base URL joined directly to the user's photo path; the
        // default account icon shows while the image loads.
        String imgPath = session.getTargetUrlBase() + userInfo.getPhotoPath();
        AppLog.debug(className, "imgPath = " + imgPath);

        Glide.with(this).load(imgPath)
                .placeholder(R.drawable.icon_account_default)
                .into(this.pictureView);

        this.nameView.setText(userInfo.getName());
        // The sex field is always hidden on this card.
        this.sexView.setVisibility(View.GONE);
        this.jobView.setText(userInfo.getPosName());
        this.schoolView.setText(userInfo.getSchoolName());
    }

    private void bindViews() {
        this.pictureView = findViewById(R.id.libmain_pic);
        this.nameView = findViewById(R.id.libmain_name);
        this.sexView = findViewById(R.id.libmain_sex);
        this.jobView = findViewById(R.id.libmain_jobname);
        this.schoolView = findViewById(R.id.libmain_schname);
        this.recordLayout = findViewById(R.id.libmain_recordLayout);
        this.borrowLayout = findViewById(R.id.libmain_borrowLayout);
        this.degreeLayout = findViewById(R.id.libmain_degreeLayout);
        this.recordCountView = findViewById(R.id.libmain_record);
        this.degreeView = findViewById(R.id.libmain_degree);
        this.borrowCountView = findViewById(R.id.libmain_borrow);
        this.overdueCountView = findViewById(R.id.libmain_timeout);
        this.icon1View = findViewById(R.id.libmain_img1);
        this.icon2View = findViewById(R.id.libmain_img2);
        this.dividerText = findViewById(R.id.lineText);
        this.iconLayout = findViewById(R.id.libmain_iconLayout);
        this.inventoryLayout = findViewById(R.id.model_inventory);
        this.overdueLayout = findViewById(R.id.model_overdue);
    }

    /**
     * Asks for the user's reading degree with the id number and the getPerDegree keyword; the
     * degree view itself is filled in the getLibraryDegree case.
     */
    protected void requestDegree() {
        JSONObject jParam = new JSONObject();
        try {
            jParam.put("idno", this.userInfo.getIdno());
            jParam.put("keyword", "getPerDegree");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiRequest2 api = new ApiRequest2(this);
        api.getDegree(session.getTargetUrlBase(), jParam, this.session.getAccessToken());
    }

    /**
     * Sends an empty parameter object along with the base URL and access token.
     */
    protected void requestInventory() {
        JSONObject jParam = new JSONObject();

        ApiRequest2 api = new ApiRequest2(this);
        api.getInventory(session.getTargetUrlBase(), jParam, this.session.getAccessToken());
    }

    /**
     * Builds the lauth_check query from the user's id number, role, school, school year and
     * semester, and adds the position id only when posFlag is true. onResult passes true, and the
     * array reply passes false only when value is 1.
     */
    protected void requestLauthCheck(boolean posFlag) {
        JSONObject jParam = new JSONObject();

        try {
            jParam.put("path", "oauth_data/service/web-library/lauth_check/select");
            jParam.put("idno", this.userInfo.getIdno());
            jParam.put("role_type", this.userInfo.getRole());
            if (posFlag) {
                jParam.put("posid", this.userInfo.getPosId());
            }
            jParam.put("schno", this.userInfo.getSchoolNo());
            jParam.put("seyear", this.userInfo.getSchoolYear());
            jParam.put("sesem", this.userInfo.getSemester());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiRequest2 api = new ApiRequest2(this);
        api.request("lauth_check", session.getTargetUrlBase(), jParam, session.getAccessToken());
    }

    /**
     * Sends the check_insert_to_read method with the school number; a JSON error is only printed
     * and the request is still sent.
     */
    protected void checkInsertToRead() {
        JSONObject jParam = new JSONObject();
        try {
            jParam.put("method", "check_insert_to_read");
            jParam.put("schno", userInfo.getSchoolNo());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiRequest2 api = new ApiRequest2(this);
        api.requestMethod("check_insert_to_read", session.getTargetUrlBase(), jParam,
                this.session.getAccessToken());
    }

    /**
     * Fills the counts from the first element of the reply; an empty array leaves every view
     * unchanged. history gives the reading record count and reading gives the borrowed books, and
     * a missing array counts as zero.
     */
    private void showReadingRecord(JSONArray para) throws JSONException {
        if (para.length() >= 1) {
            JSONObject recordData = para.getJSONObject(0);
            JSONArray readArray = recordData.optJSONArray("reading");
            JSONArray recordArray = recordData.optJSONArray("history");

            // 閱讀記錄數量
            if (recordArray == null) {
                this.recordCountView.setText("0本");
            } else {
                this.recordCountView.setText(String.valueOf(recordArray.length()).concat("本"));
            }

            // 借閱書籍數量
            if (readArray == null) {
                this.borrowCountView.setText("0本");
                // No borrowed books means nothing can be overdue, so the overdue label is hidden.
                this.overdueCountView.setVisibility(View.GONE);
            } else {
                int bookCnt = readArray.length();

                this.borrowCountView.setText(String.valueOf(bookCnt).concat("本"));
                int countOverdue = 0;
                for (int i = 0; i < bookCnt; i++) {
                    // date_shd needs at least ten characters laid out as year, separator, month,
                    // separator, day. Characters 0-3, 5-6 and 8-9 are joined into an eight-digit
                    // year-month-day number that compares as a plain integer. The substring calls
                    // sit outside the try, so a shorter string throws out of this method instead
                    // of skipping the book.
                    String storableDateShd = readArray.getJSONObject(i).getString("date_shd");
                    String dateShd = String.format("%s%s%s",
                            storableDateShd.substring(0, 4),
                            storableDateShd.substring(5, 7),
                            storableDateShd.substring(8, 10));
                    try {
                        int currentTimestamp = Integer.parseInt(DateTools.currentTimestamp(8));
                        int dateShdTimestamp = Integer.parseInt(dateShd);

                        // A book counts as overdue only when the current value is strictly
                        // greater, so a book due today is not overdue; a parse failure skips that
                        // book and the loop goes on.
                        if (currentTimestamp > dateShdTimestamp) {
                            ++countOverdue;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The label shows the overdue count and is visible only when at least one book is
                // overdue.
                if (countOverdue > 0) {
                    // 逾期
                    overdueCountView.setText(String.format("逾期%d本", countOverdue));
                    overdueCountView.setVisibility(View.VISIBLE);
                } else {
                    overdueCountView.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onResult(JSONObject response, String ApiName) {
        // An object reply to check_insert_to_read continues the chain with the position id
        // included.
        if (ApiName.equals("check_insert_to_read")) {
            requestLauthCheck(true);
        }
    }

    @Override
    public void onResultArray(JSONArray para, String ApiName, JSONObject extraData) throws JSONException {
        AppLog.debug(className, "ApiName = " + ApiName + " para = " + para + " extra = " + extraData);
        switch (ApiName) {
            // Missing inventory or overdue keys count as "0". overdueFlag is set before
            // checkFromMessage because an overdue screen opened from a push message reads it.
            case "lauth_check":
                String inventoryFlag;
                inventoryFlag = extraData.has("inventory") ? extraData.getString("inventory") : "0";
                overdueFlag = extraData.has("overdue") ? extraData.getString("overdue") : "0";

                // check from message
                checkFromMessage();

                if (inventoryFlag.equals("1")) {
                    this.inventoryLayout.setVisibility(View.VISIBLE);
                } else {
                    this.inventoryLayout.setVisibility(View.GONE);
                }
                // One specific app package hides the inventory entry whatever the flag says.
                if (getPackageName().equals("tw.com.gartavan.app.scss12.hualienschapp")) {
                    this.inventoryLayout.setVisibility(View.GONE);
                }

                // A library admin sees the overdue entry even when overdueFlag is "0"; tapping it
                // then opens the class overdue screen, because openOverdueScreen checks only the
                // flag.
                if (overdueFlag.equals("1") || AccountManager.getInstance().isLibraryAdmin()) {
                    this.overdueLayout.setVisibility(View.VISIBLE);
                } else {
                    this.overdueLayout.setVisibility(View.GONE);
                }

                // With neither permission and no admin rights the menu has nothing to offer, so
                // the record screen replaces it and the inventory and degree requests are never
                // sent.
                if (inventoryFlag.equals("0") && overdueFlag.equals("0") && !AccountManager.getInstance().isLibraryAdmin()) {
                    openRecordScreen();
                    finish();
                    return;
                }

                requestInventory();
                requestDegree();
                break;
            case "getLibraryDegree":
                // A missing or empty degree_name shows as three dashes; the degree row and its
                // divider become visible only once this reply arrives.
                String degree = para.getJSONObject(0).has("degree_name") ? para.getJSONObject(0).getString("degree_name") : "";
                if (degree.equals("")) {
                    degree = "---";
                }

                this.degreeLayout.setVisibility(View.VISIBLE);
                this.dividerText.setVisibility(View.VISIBLE);
                this.degreeView.setText(degree);
                break;
            case "getRecord":
                showReadingRecord(para);
                break;
            case "check_insert_to_read":
                // A missing or non-object first element counts as an empty object, so value
                // defaults to 0. Whether value is 1 goes to LibraryUtils.setPicBaseUrl, and value
                // 1 also leaves posid out of lauth_check.
                JSONObject check = para.optJSONObject(0) == null ? new JSONObject() : para.optJSONObject(0);
                int value = check.optInt("value");
                LibraryUtils.setPicBaseUrl(value == 1);
                requestLauthCheck(value == 1 ? false : true);
                break;
            default:
                break;
        }
    }

    // 從推播訊息開啟時，直接進入逾期畫面
    private void checkFromMessage() {
        // Runs on every lauth_check reply; an absent fromMsg extra reads as false and nothing
        // opens.
        fromMessage = getIntent().getBooleanExtra("fromMsg", false);
        if (this.fromMessage) {
            openOverdueScreen();
        }
    }

    public void goBack() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppGlobals.getInstance().pushActivity(this);
        setContentView(R.layout.activity_national_lib_main_new);
        // When the permission map holds national_lib_new, LibActivity takes over with the fromMsg
        // extra passed on, and this screen finishes without running initData, so none of its
        // requests are sent.
        if (AppGlobals.getInstance().getPermissionMap().containsKey("national_lib_new")) {
            Intent intent = new Intent(this, LibActivity.class);
            intent.putExtra("fromMsg", getIntent().getBooleanExtra("fromMsg", false));
            startActivity(intent);
            finish();
        } else {
            initData();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back-key press closes the screen; repeats from a held key go to the
        // default handler.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
