/*
 * Turns a push-notification JSON payload into a screen launch. handleNotification stores the
 * payload, the caller and a fresh Intent in static fields, checks the module's permission against
 * the stored program config, maps the module name to a case number, and lets that case pick the
 * target Activity and extras before one startActivity at the end. Some branches navigate on their
 * own (web-login authorization, browser or in-app web view, maps, the SOS overlay) or wait for
 * server replies. For ipoint, several requests are sent, onApiSuccess fills IpointCommon from each
 * reply by API name and calls launchIfReady, which opens the prepared intent only when the count
 * of replies equals targetStep. The clm2 main branch likewise waits for its HMBookSetting reply.
 * All state is static and overwritten per notification, and the caller must be an Activity that
 * also implements ApiCallback for any request to be sent.
 */
package app.qualatro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.listener.ApiRequest;
import app.listener.ApiCallback;

import app.api.ApiRequest3;

import app.core.AppLog;
import app.core.AppGlobals;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import user.ConfigItem;
import user.StudentInfo;
import user.UserInfo;

import app.ui.EventTracker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import app.date.DateTools;

import tw.com.gartavan.app.scss12.schapp.account.AuthorizeWebLoginActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.appchannel.AppChannelDetailActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.appchannel.AppChannelListActivity;
import tw.com.gartavan.app.scss12.schapp.models.absent.AbsentMainActivity;
import tw.com.gartavan.app.scss12.schapp.models.absent.AbsentStdMainActivity;
import tw.com.gartavan.app.scss12.schapp.models.absent.StdLeaveApplyActivity;
import tw.com.gartavan.app.scss12.schapp.models.annpush.AnnpushApproveListActivity;
import tw.com.gartavan.app.scss12.schapp.models.annpush.AnnpushDetailActivity;
import tw.com.gartavan.app.scss12.schapp.models.annpush.AnnpushListActivity;
import tw.com.gartavan.app.scss12.schapp.models.app_e_survey.eSurveyMain;
import tw.com.gartavan.app.scss12.schapp.models.app_smart_gate.GalreBexMainActivity;
import tw.com.gartavan.app.scss12.schapp.models.c_lesson.C_lessonMainActivity;
import tw.com.gartavan.app.scss12.schapp.models.c_security.CSecurityMainActivity;
import tw.com.gartavan.app.scss12.schapp.models.classmgt.ClassmgtNewActivity;
import tw.com.gartavan.app.scss12.schapp.models.classmgt.Classmgt_verification;
import tw.com.gartavan.app.scss12.schapp.models.edu_pmp.EduPmpItemDetailActivity;
import tw.com.gartavan.app.scss12.schapp.models.eduhr.EduHRListActivity;
import tw.com.gartavan.app.scss12.schapp.models.ems.EmsSchMainActivity;
import tw.com.gartavan.app.scss12.schapp.models.geo_fencing.GeoFenceSinglePanelActivity;
import tw.com.gartavan.app.scss12.schapp.models.guard.GuardActivity;
import tw.com.gartavan.app.scss12.schapp.models.hmbook.HMBookGroupListActivity;
import tw.com.gartavan.app.scss12.schapp.models.hmbook.HMBookLessonListActivity;
import tw.com.gartavan.app.scss12.schapp.models.hmbook.HMBookListActivity;
import tw.com.gartavan.app.scss12.schapp.models.hmbook.HMBookParReplyListActivity;
import tw.com.gartavan.app.scss12.schapp.models.hmbook.HMBookReplyListActivity;
import tw.com.gartavan.app.scss12.schapp.models.ipoint.IpointAnnActivity;
import tw.com.gartavan.app.scss12.schapp.models.ipoint.IpointAwdActivity;
import tw.com.gartavan.app.scss12.schapp.models.ipoint.IpointAwdPrizeVerifyActivity;
import tw.com.gartavan.app.scss12.schapp.models.ipoint_new.IpointListActivity;
import tw.com.gartavan.app.scss12.schapp.models.ipoint_new.IpointPointMgtActivity;
import tw.com.gartavan.app.scss12.schapp.models.ipoint.IpointPointVerifyActivity;
import tw.com.gartavan.app.scss12.schapp.models.ipoint_new.IpointRecordActivity;
import tw.com.gartavan.app.scss12.schapp.models.ipoint_new.IpointCommon;
import tw.com.gartavan.app.scss12.schapp.models.leave_agent.LeaveAgentActivity;
import tw.com.gartavan.app.scss12.schapp.models.leave_agent_new.NewLeaveAgentActivity;
import tw.com.gartavan.app.scss12.schapp.models.lsnmgt.LsnStudentRollCallActivity;
import tw.com.gartavan.app.scss12.schapp.models.lsnmgt.LsnmgtAnnpushListActivity;
import tw.com.gartavan.app.scss12.schapp.models.lunchmgt.LunchmgtNewActivity;
import tw.com.gartavan.app.scss12.schapp.models.maintain.MaintainActivity;
import tw.com.gartavan.app.scss12.schapp.models.morning_absent.MorningAbsentClassActivity;
import tw.com.gartavan.app.scss12.schapp.models.morning_absent.MorningAbsentSchoolActivity;
import tw.com.gartavan.app.scss12.schapp.models.qualatro.QualaTroActivity;
import tw.com.gartavan.app.scss12.schapp.models.msgpush2.Msgpush2DetailActivity;
import tw.com.gartavan.app.scss12.schapp.models.national_lib.National_libMainNewActivity;
import tw.com.gartavan.app.scss12.schapp.models.payeasy.PayeasyStdDetailActivity;
import tw.com.gartavan.app.scss12.schapp.models.payeasy.PayeasyStdListActivity;
import tw.com.gartavan.app.scss12.schapp.models.pickup.PickupActivity;
import tw.com.gartavan.app.scss12.schapp.models.scoremgt.ScoremgtMainNewActivity;
import tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt.PSRegListActivity;
import tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt.onlineRepair.StdfamVerifyListActivity;
import tw.com.gartavan.app.scss12.schapp.models.stdhealth.HealthRecordActivity;
import tw.com.gartavan.app.scss12.schapp.models.stdhealth.StdRecordActivity;
import tw.com.gartavan.app.scss12.schapp.models.stdhealth.clinic.ClinicListActivity;
import tw.com.gartavan.app.scss12.schapp.models.survey.SurveyListActivity;
import tw.com.gartavan.app.scss12.schapp.tools.CustomWebview;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import app.core2.AccountManager;
import app.core2.PrefsHelper;
import app.core2.StudentRepository;

import app.sosalarm.SosAlarmOverlay;

import app.crypto.CryptoHelper;

/**
 * Utility class for routing push notification messages to the appropriate
 * activities, and for handling API callbacks related to ipoint and class
 * management features.
 */
public abstract class QualaTroUtil {

    /** The notification payload currently being handled */
    private static JSONObject data;
    /**
     * Built afresh for each notification and defaulted to QualaTroActivity, then retargeted by the
     * branches below. It is launched by the last line of handleNotification, by launchIfReady once
     * the ipoint replies are counted, or by the HMBookSetting reply. Extras added after a request
     * is sent still reach the launched screen.
     */
    private static Intent intent;
    /**
     * Every request method also casts this to ApiCallback, so the caller passed to
     * handleNotification has to implement that interface. Otherwise the cast fails inside the
     * request's own try and no request goes out.
     */
    private static Context context;
    /**
     * Holds the same object as context, cast to Activity. Launches from launchIfReady and from the
     * reply handler go through it.
     */
    private static Activity activity;
    /**
     * Created per notification from the context. The request methods show it while loading, and
     * onApiResponse and onApiSuccess dismiss it only while it is showing.
     */
    private static ProgressDialog progressDialog;
    private static AppGlobals session;
    private static UserInfo loginInfo;
    /**
     * Set only by the clm2 main branch from the subno field, where a missing field gives an empty
     * string. The HMBookSetting reply reads it to choose between the lesson list and the plain
     * book list.
     */
    private static String subjectNo = "";
    /**
     * Reset to true on each notification. Any branch that opens a screen itself, waits for
     * replies, or fails the permission check clears it, so the final startActivity is skipped.
     */
    private static boolean shouldStartActivity;

    /** Target number of API callbacks to wait for before navigating */
    private static int targetStep;

    /** Counter tracking how many APIs have responded so far */
    private static int stepIndex;

    /**
     * Increments the step counter and launches the target Activity once all
     * expected API callbacks have been received.
     *
     * <p>For ipoint achieve_degree action, it also checks whether the
     * "awd_prize" feature is enabled before allowing navigation.</p>
     */
    private static void launchIfReady() {
        // The action is read from the stored payload, not passed in, so a reply that arrives after
        // a newer notification is checked against the newer action.
        String action = data.optString("action");
        // stepIndex is reset to 0 only in the ipoint branch of handleNotification. Example for
        // ipoint_verify with targetStep 3: the getUtils, getSingleActivity and getVerifyList
        // replies each add one, in whatever order they arrive, and only the third call gets past
        // the next line.
        stepIndex++;
        // The test is equality, so calls before the last expected reply return here, and so does
        // any extra call past the target. An ipoint action with no case keeps targetStep at -1 and
        // never reaches the launch.
        if (targetStep != stepIndex) return;

        // For achieve_degree the stored activity info must have awd_prize equal to "1". Any other
        // value, or no field at all, shows a cancelable notice dialog, and the screen does not
        // open.
        if ("ipoint_achieve_degree".equals(action)
                && !"1".equals(IpointCommon.getActivityInfo().optString("awd_prize"))) {
            new AlertDialog.Builder(context)
                    .setTitle(context.getString(R.string.notice))
                    .setMessage("此活動未開啟 「我要兌換」 功能")
                    .setCancelable(true)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } else {
            // The activity info comes from the getSingleActivity reply. That reply is one of the
            // counted steps in every ipoint action, so the info has been set by the time the count
            // matches.
            intent.putExtra("data", IpointCommon.getActivityInfo().toString());
            activity.startActivity(intent);
        }
    }

    /**
     * Initialises the ipoint module state from the login info, then requests
     * the utility data and the single-activity detail.
     *
     * @param activity_uuid the UUID of the ipoint activity to load
     */
    private static void initIpointData(String activity_uuid) {
        // Matches six characters, two letters or digits followed by four nines. For example
        // "AB9999" matches and "AB9998" does not. The match alone decides whether IpointCommon is
        // editable.
        Matcher matcher = Pattern.compile("^[A-Za-z0-9]{2}[9]{4}$").matcher(loginInfo.getSchoolNo());
        boolean editable = matcher.matches();

        IpointCommon.setEditable(editable);
        IpointCommon.setEnabled(AccountManager.getInstance().isLoggedIn());
        // The school type is parsed as an integer and lowered by one, so "3" becomes 2, which is
        // passed on as the string "2". A non-numeric school type throws NumberFormatException into
        // handleNotification's catch. The ipoint branch has already cleared the launch flag by
        // then, so nothing opens.
        int myGrade = Integer.parseInt(loginInfo.getSchoolType()) - 1;
        IpointCommon.buildGradeOptions(session.decodeSchoolTypes(myGrade + ""));
        // IpointCommon is set up before the requests go out. requestSingleActivity and
        // requestValidPoint read IpointCommon.currentUser for idno and role and fall back to the
        // login info when a field is missing.
        IpointCommon.initAuthRole();
        IpointCommon.showStudentDetail(context, loginInfo);

        // Both requests count toward targetStep, because the getUtils and getSingleActivity
        // replies each end in launchIfReady on success. This is why every ipoint action sets
        // targetStep to at least 2.
        requestUtils();
        requestSingleActivity(activity_uuid);
    }

    /** Called on every API response: dismisses the progress dialog. */
    public static void onApiResponse(String ApiName, String returnCode, JSONObject para) {
        AppLog.debug("QualaTroUtil", "ApiName = " + ApiName + " returnCode = " + returnCode + " para = " + para);
        // The isShowing guard lets this run after onApiSuccess has already closed the dialog
        // without dismissing it twice. No launch or result handling happens here.
        if (progressDialog.isShowing()) progressDialog.dismiss();
    }

    /**
     * Main entry point for handling a push notification.
     *
     * <p>Extracts the {@code module}, {@code action}, and other fields from
     * the notification JSON and routes the user to the correct Activity.
     * Also performs permission checks.</p>
     *
     * @param context the calling Activity context
     * @param raw_data the push notification payload
     */
    public static void handleNotification(Context context, JSONObject raw_data) {
        try {
            AppLog.debug("QualaTroUtil", "rawdata = " + raw_data + ", context :" + context.getClass().getName());
            // The payload, intent, context, session and login info are stored statically first,
            // because launchIfReady and the reply handlers read them after this method returns.
            data = raw_data;
            intent = new Intent();
            // optString and optInt give "" and 0 for missing fields, so action and module are
            // never null. An absent module falls to the default permission case, which denies
            // unless findProgram returns an item with a permission other than "0".
            String action = data.optString("action");
            String module = data.optString("module");
            // history_table_id becomes the id extra for annpush detail, and web-maintain reads the
            // same field again as msg_id.
            int module_id = data.optInt("history_table_id");
            QualaTroUtil.context = context;
            // A non-Activity context makes this cast throw into the outer catch.
            QualaTroUtil.activity = (Activity) context;
            progressDialog = new ProgressDialog(QualaTroUtil.context);
            session = AppGlobals.getInstance();
            loginInfo = AccountManager.getInstance(context).getCurrentUser();
            // QualaTroActivity is the default target, and any branch below that matches nothing
            // leaves it in place.
            intent.setClass(context, QualaTroActivity.class);
            shouldStartActivity = true;

            // The module's config item is looked up once and reused for the permission check and
            // the screen title. It may be null.
            ConfigItem configItem = PrefsHelper.getInstance(context).findProgram(module);
            // Used only for the parent exception in the stdbasicmgt and morning_absent case.
            String myRole = AccountManager.getInstance(context).getCurrentUser().getRole();

            // === PERMISSION / MODULE CHECK BLOCK ===
            switch (module) {
                // These modules skip the permission check. When they have no config item, most get
                // a fixed fallback title below, but app-clm2, web-clm2 and system get the
                // system-message title.
                case "web-absent":
                case "app-absent2":
                case "app-geo-fencing":
                case "web-guard":
                case "web-pickup":
                case "edu_annpush":
                case "app-edu_hr":
                case "app-clm2":
                case "web-clm2":
                case "system":
                    // No permission check required
                    break;
                case "web-stdbasicmgt":
                case "app-morning_absent":
                    // A parent passes whatever the config says. Any other role needs a config item
                    // whose permission is not "0", so a null item denies as well.
                    if (myRole.equals("par")) break; // Parent is allowed
                    if (configItem == null || configItem.getPermission().equals("0")) {
                        Toast.makeText(context, "沒有模組權限", Toast.LENGTH_SHORT).show();
                        shouldStartActivity = false;
                    }
                    break;
                case "national_lib":
                case "web-national_lib":
                    // Both library entries are checked, whichever of the two names arrived. A
                    // missing entry counts as "0", and the toast shows only when both are "0". For
                    // example, national_lib absent and web-national_lib "1" passes.
                    ConfigItem national_lib = PrefsHelper.getInstance(context).findProgram("national_lib");
                    ConfigItem web_national_lib = PrefsHelper.getInstance(context).findProgram("web-national_lib");
                    String national_libCode = national_lib == null ? "0" : national_lib.getPermission();
                    String web_national_libCode = web_national_lib == null ? "0" : web_national_lib.getPermission();
                    if (national_libCode.equals("0") && web_national_libCode.equals("0")) {
                        Toast.makeText(context, "沒有模組權限", Toast.LENGTH_SHORT).show();
                        shouldStartActivity = false;
                    }
                    break;
                case "app_authorize_weblogin":
                    // WebAuth notification: intercept and redirect to authorization page
                    AppLog.debug("QualaTroUtil", "Notify_Uuid = " + raw_data.optString("uuid"));
                    AppLog.debug("QualaTroUtil", "Notify_Identity_code = " + raw_data.optString("identity_code"));
                    AppLog.debug("QualaTroUtil", "Notify_Auth_type = " + raw_data.optString("auth_type"));

                    // The authorization screen gets the payload fields as string extras, with a
                    // default title when none is sent. Other missing fields become empty strings
                    // through optString.
                    Intent auth_intent = new Intent(context, AuthorizeWebLoginActivity.class);
                    auth_intent.putExtra("uuid", raw_data.optString("uuid"));
                    auth_intent.putExtra("identity_code", raw_data.optString("identity_code"));
                    auth_intent.putExtra("auth_type", raw_data.optString("auth_type"));
                    auth_intent.putExtra("title", raw_data.has("title") ? raw_data.optString("title") : "新的授權請求");
                    auth_intent.putExtra("body", raw_data.optString("body"));
                    auth_intent.putExtra("device", raw_data.optString("device"));
                    auth_intent.putExtra("location", raw_data.optString("location"));
                    auth_intent.putExtra("time", raw_data.optString("time"));
                    context.startActivity(auth_intent);
                    // This case opens its own screen, so the flag is cleared.
                    // app_authorize_weblogin has no case number below, so the dispatch does
                    // nothing more for it.
                    shouldStartActivity = false;
                    break;
                default:
                    // Only a config item whose permission is not "0" passes. A missing item or "0"
                    // shows the toast and clears the flag.
                    if (configItem != null && !configItem.getPermission().equals("0")) {
                        // Module has active permission
                    } else {
                        Toast.makeText(context, "沒有模組權限", Toast.LENGTH_SHORT).show();
                        shouldStartActivity = false;
                    }
                    break;
            }
            // === END PERMISSION BLOCK ===

            // Fallback titles for modules without a config item
            String moduleTitle;
            // The fixed titles are used only when no config item exists. With an item its name
            // wins, even for modules listed here. The title feeds EventTracker and the in-app web
            // view title.
            if (configItem == null) {
                switch (module) {
                    case "web-absent":
                    case "app-absent2":
                        moduleTitle = "學生出缺席";
                        break;
                    case "web-guard":
                        moduleTitle = "訪客管理";
                        break;
                    case "app-geo-fencing":
                        moduleTitle = "地理圍欄";
                        break;
                    case "web-pickup":
                        moduleTitle = "幼兒接送";
                        break;
                    case "edu_annpush":
                        moduleTitle = "教育放送臺";
                        break;
                    case "web-stdbasicmgt":
                        moduleTitle = "學生查詢";
                        break;
                    case "app-morning_absent":
                        moduleTitle = "上課YO";
                        break;
                    case "app-edu_hr":
                        moduleTitle = "教育104";
                        break;
                    default:
                        moduleTitle = "系統訊息";
                        break;
                }
            } else {
                moduleTitle = configItem.getName();
            }

            // Map module name to numeric identifier for switch dispatch
            int condition = -1;
            // Module names map to arbitrary case labels, and the numbers carry no order. Unlisted
            // modules keep -1, match no dispatch case, and fall back to QualaTroActivity if still
            // permitted. A denied permission only clears the final launch flag. The dispatch below
            // still runs, and branches that start screens directly or via API responses (ipoint,
            // clm2 main, system actions) are not held back by it.
            switch (module) {
                case "web-classmgt": condition = 0; break;
                case "app-msgpush2": condition = 2; break;
                case "web-annpush": condition = 1; break;
                case "app-staff-attendance": condition = 4; break;
                case "web-leave_agent": condition = 3; break;
                case "app-clm2": condition = 6; break;
                case "web-clm2": condition = 5; break;
                case "web-absent": condition = 7; break;
                case "app-absent2": condition = 8; break;
                case "national_lib": condition = 9; break;
                case "web-national_lib": condition = 10; break;
                case "web-guard": condition = 11; break;
                case "web-pickup": condition = 12; break;
                case "web-galrebex": condition = 13; break;
                case "web-lunchmgt": condition = 14; break;
                case "lunchmgt": condition = 15; break;
                case "edu_annpush": condition = 16; break;
                case "web-stdbasicmgt": condition = 17; break;
                case "c_lesson": condition = 18; break;
                case "web-edu_pmp": condition = 19; break;
                case "web-edupmp": condition = 20; break;
                case "app-edupmp": condition = 21; break;
                case "app-morning_absent": condition = 22; break;
                case "app-survey123": condition = 23; break;
                case "web-survey123": condition = 24; break;
                case "app-e-survey": condition = 25; break;
                case "stdhealth": condition = 26; break;
                case "web-health": condition = 27; break;
                case "web-scoremgt": condition = 28; break;
                case "payeasy": condition = 29; break;
                case "app-edu_hr": condition = 30; break;
                case "app-ems": condition = 31; break;
                case "app-geo-fencing": condition = 32; break;
                case "web-maintain": condition = 33; break;
                case "web-ipoint": condition = 34; break;
                case "app-ipoint2": condition = 35; break;
                case "web-c_security": condition = 36; break;
                case "system": condition = 37; break;
            }

            // === ACTION DISPATCH BLOCK ===
            switch (condition) {
                case 0: // web-classmgt
                    // Unmatched actions leave the intent on QualaTroActivity, and the same holds for
                    // every nested action switch below. action comes from optString, so it is
                    // never null, and a missing field reads as "".
                    switch (action) {
                        case "approve":
                            intent.setClass(context, Classmgt_verification.class);
                            break;
                        case "list":
                            intent.setClass(context, ClassmgtNewActivity.class);
                            break;
                    }
                    break;

                case 1: // web-annpush
                    switch (action) {
                        // module_id comes from history_table_id and is 0 when that field is
                        // absent.
                        case "detail":
                            intent.setClass(context, AnnpushDetailActivity.class);
                            intent.putExtra("id", module_id);
                            break;
                        case "sendbox":
                            intent.setClass(context, AnnpushListActivity.class);
                            intent.putExtra("page_type", "send");
                            break;
                        // The lesson payload is a JSON string holding only teaid 0, sent together
                        // with the isFromMsg flag.
                        case "clublist":
                            intent.setClass(context, LsnmgtAnnpushListActivity.class);
                            JSONObject lsnInfo = new JSONObject();
                            try {
                                intent.putExtra("isFromMsg", true);
                                lsnInfo.put("teaid", 0);
                                intent.putExtra("lsn", lsnInfo.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;
                        case "approve":
                            intent.setClass(context, AnnpushApproveListActivity.class);
                            break;
                    }
                    break;

                case 2: // app-msgpush2
                    if ("detail".equals(action)) {
                        // The hmbook uuid is looked up at top level first, then inside "extra",
                        // which may arrive as a nested object or as a JSON string. An absent or
                        // unparsable extra yields "", and the intent stays on QualaTroActivity.
                        String hmbook_uuid = raw_data.optString("hmbookUuid");
                        if (StringUtil.isBlank(hmbook_uuid)) {
                            JSONObject extra = raw_data.optJSONObject("extra");
                            if (extra == null && raw_data.has("extra")) {
                                try {
                                    extra = new JSONObject(raw_data.optString("extra"));
                                } catch (Exception e) {
                                    // ignore
                                }
                            }
                            hmbook_uuid = extra != null ? extra.optString("hmbookUuid") : "";
                        }
                        if (!StringUtil.isBlank(hmbook_uuid)) {
                            intent.setClass(context, Msgpush2DetailActivity.class);
                            intent.putExtra("uuid", hmbook_uuid);
                        }
                    }
                    break;

                case 3: // web-leave_agent
                    // Only approve retargets. It forwards the action string and fromMsg.
                    if ("approve".equals(action)) {
                        intent.setClass(context, LeaveAgentActivity.class);
                        intent.putExtra("fromMsg", true);
                        intent.putExtra("action", action);
                    }
                    break;

                case 4: // app-staff-attendance
                    // All four approval actions share one target and forward the exact action
                    // string, so the receiving screen gets which of them arrived.
                    switch (action) {
                        case "approve_onduty":
                        case "approve_overtime2":
                        case "approve_overtime":
                        case "approve":
                            intent.setClass(context, NewLeaveAgentActivity.class);
                            intent.putExtra("fromMsg", true);
                            intent.putExtra("action", action);
                            break;
                    }
                    break;

                case 5: // web-clm2
                case 6: // app-clm2
                    switch (action) {
                        // hmdate is sent as nowDate, or as an empty string when absent. Other
                        // roles go to the group list. A parent role is switched to the book list
                        // and also gets the module name as prog_name_en.
                        case "clm2_sign":
                            try {
                                String nowDate = raw_data.has("hmdate") ? raw_data.getString("hmdate") : "";
                                intent.putExtra("nowDate", nowDate);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            intent.setClass(context, HMBookGroupListActivity.class);
                            if (AccountManager.getInstance(context).getCurrentUser().getRole().equals("par")) {
                                intent.setClass(context, HMBookListActivity.class);
                                intent.putExtra("prog_name_en", module);
                            }
                            break;
                        // No screen is picked here. subno is stored, the flag is cleared and the
                        // HMBook setting is requested. The HMBookSetting reply in onApiSuccess
                        // then sets the class and starts this intent with these nowDate and
                        // classid extras.
                        case "main":
                            String hmdate = raw_data.has("hmdate") ? raw_data.getString("hmdate") : "";
                            String clsno = raw_data.optString("clsno");
                            intent.putExtra("nowDate", hmdate);
                            intent.putExtra("classid", clsno);
                            subjectNo = raw_data.optString("subno");
                            shouldStartActivity = false;
                            requestHMBookSetting(clsno);
                            break;
                        case "auto_time":
                            intent.setClass(context, HMBookGroupListActivity.class);
                            break;
                    }
                    break;

                case 7: // web-absent
                case 8: // app-absent2
                    // prog_name_en is attached before the action switch, so every absence screen
                    // and the QualaTroActivity fallback receive it.
                    Bundle bundle = new Bundle();
                    bundle.putString("prog_name_en", module);
                    intent.putExtras(bundle);

                    switch (action) {
                        case "viewstdleave":
                            try {
                                String idno = raw_data.has("history_idno") ? raw_data.getString("history_idno") : "";
                                AppLog.debug("QualaTroUtil", "idno = " + idno);
                                StudentInfo student = StudentRepository.getInstance(context).findByIdno(idno);
                                AppLog.debug("QualaTroUtil", "student = " + student);
                                // An idno with no matching student, including the "" used when
                                // history_idno is missing, leaves the intent on QualaTroActivity.
                                if (student != null) {
                                    // getStdId is parsed as an integer. A non-numeric value throws
                                    // NumberFormatException, which this catch does not take, so it
                                    // reaches the outer catch before the class is set and
                                    // QualaTroActivity opens.
                                    int stdid = Integer.parseInt(student.getStdId());
                                    intent.setClass(context, AbsentStdMainActivity.class);
                                    intent.putExtra("stdid", stdid);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;

                        // Opens the absence main screen in audit mode, with no student lookup.
                        case "auditstdleave":
                            intent.setClass(context, AbsentMainActivity.class);
                            intent.putExtra("isFromMsg", true);
                            intent.putExtra("method", "auditstdleave");
                            break;

                        // Unlike morning_stdleave_apply, the student is found through leave_idno
                        // in the local repository. The date and lesson extras are sent only when a
                        // student matches, and no match leaves QualaTroActivity.
                        case "stdleave_apply":
                            try {
                                String leaveIdno = raw_data.has("leave_idno") ? raw_data.getString("leave_idno") : "";
                                String leaveDate = raw_data.has("leave_date") ? raw_data.getString("leave_date") : "";
                                String leaveLesson = raw_data.has("leave_lesson") ? raw_data.getString("leave_lesson") : "";
                                StudentInfo stdInfo = StudentRepository.getInstance(context).findByIdno(leaveIdno);
                                if (stdInfo != null) {
                                    int stdID = Integer.parseInt(stdInfo.getStdId());

                                    intent.setClass(context, StdLeaveApplyActivity.class);
                                    intent.putExtra("stdid", stdID);
                                    intent.putExtra("isNewView", true);
                                    intent.putExtra("leave_date", leaveDate);
                                    intent.putExtra("leave_lesson", leaveLesson);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;

                        // The lesson and date fall back to empty strings. The has checks keep
                        // getString from throwing for missing fields.
                        case "rollcall":
                            try {
                                String rollcallLesson = raw_data.has("rollcall_lesson") ? raw_data.getString("rollcall_lesson") : "";
                                String rollcallDate = raw_data.has("rollcall_date") ? raw_data.getString("rollcall_date") : "";
                                intent.setClass(context, LsnStudentRollCallActivity.class);
                                intent.putExtra("isFromMsg", true);
                                intent.putExtra("rollcall_lesson", rollcallLesson);
                                intent.putExtra("rollcall_date", rollcallDate);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;

                        // history_stdid is read with optInt, so a missing or non-numeric value
                        // sends stdid 0.
                        case "checkrfidattend":
                            try {
                                intent.setClass(context, AbsentStdMainActivity.class);
                                Integer stdid = raw_data.optInt("history_stdid");
                                intent.putExtra("stdid", stdid);
                                intent.putExtra("action", action);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;

                        // The student id is taken straight from history_stdid, 0 when absent, with
                        // no repository lookup, so the leave form opens even without a matching
                        // student.
                        case "morning_stdleave_apply":
                            try {
                                String morningLeaveDate = raw_data.has("leave_date") ? raw_data.getString("leave_date") : "";
                                String morningLeaveAbsorders = raw_data.has("leave_absorders") ? raw_data.getString("leave_absorders") : "";
                                int stdid = raw_data.optInt("history_stdid");

                                intent.setClass(context, StdLeaveApplyActivity.class);
                                intent.putExtra("stdid", stdid);
                                intent.putExtra("isNewView", true);
                                intent.putExtra("leave_date", morningLeaveDate);
                                intent.putExtra("leave_absorders", morningLeaveAbsorders);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;

                        case "morning_main":
                            intent.setClass(context, MorningAbsentSchoolActivity.class);
                            break;

                        case "morning_rollcall":
                            // history_key is split on "_" into date, class id and order. For
                            // example, "X_701_3" gives classid "701", rollcall_type "2" and
                            // absorder 3, while "X_701_-1" keeps rollcall_type "1". A two-part key
                            // throws on index 2 inside the inner try and keeps type "1". A key
                            // with fewer parts, including "", throws on index 1 into the outer
                            // catch, and QualaTroActivity opens instead.
                            String _full_str3 = raw_data.optString("history_key");
                            AppLog.debug("QualaTroUtil", "notifyEvent: at 350 => history_key = " + _full_str3);
                            String[] _list3 = _full_str3.split("_");
                            intent.putExtra("auth", "1");
                            intent.putExtra("nowDate", _list3[0]);
                            intent.putExtra("classid", _list3[1]);
                            intent.putExtra("rollcall_type", "1");
                            try {
                                int order = Integer.parseInt(_list3[2]);
                                if (order == -1) {
                                    intent.putExtra("rollcall_type", "1");
                                } else {
                                    intent.putExtra("rollcall_type", "2");
                                    intent.putExtra("absorder", order);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            intent.setClass(context, MorningAbsentClassActivity.class);
                            break;
                    }
                    break;

                case 9: // national_lib
                case 10: // web-national_lib
                    switch (action) {
                        // Only overdue retargets, and both library module names share this
                        // handling.
                        case "overdue":
                            intent.setClass(context, National_libMainNewActivity.class);
                            intent.putExtra("fromMsg", true);
                            break;
                    }
                    break;

                case 11: // web-guard (訪客管理)
                    switch (action) {
                        case "detail":
                            intent.setClass(context, GuardActivity.class);
                            break;
                    }
                    break;

                case 12: // web-pickup (幼兒接送)
                    switch (action) {
                        case "detail":
                            intent.setClass(context, PickupActivity.class);
                            break;
                    }
                    break;

                // Opens the main screen for any action, with no nested action check.
                case 13: // web-galrebex
                    intent.setClass(context, GalreBexMainActivity.class);
                    break;

                // Both lunch module names forward their own name as prog_name_en along with the
                // list screen.
                case 14: // web-lunchmgt
                case 15: // lunchmgt
                    switch (action) {
                        case "list":
                            intent.setClass(context, LunchmgtNewActivity.class);
                            intent.putExtra("prog_name_en", module);
                            break;
                    }
                    break;

                case 16: // edu_annpush (教育放送臺)
                    // This local data shadows the static payload field inside this case only, and
                    // the static field is unchanged. JSONObject.put with a null value leaves the
                    // key out, so a field missing from the payload is simply absent from the JSON
                    // sent.
                    JSONObject data = new JSONObject();
                    switch (action) {
                        // detail reads channel_name, while channel and issue read name and store
                        // it as channel_name or issue_name, with a type tag.
                        case "detail":
                            intent.setClass(context, AppChannelDetailActivity.class);
                            data.put("channel_name", raw_data.opt("channel_name"));
                            data.put("uuid", raw_data.opt("uuid"));
                            intent.putExtra("data", data.toString());
                            break;
                        case "channel":
                            intent.setClass(context, AppChannelListActivity.class);
                            data.put("channel_name", raw_data.opt("name"));
                            data.put("uuid", raw_data.opt("uuid"));
                            data.put("type", "channel");
                            intent.putExtra("data", data.toString());
                            break;
                        case "issue":
                            intent.setClass(context, AppChannelListActivity.class);
                            data.put("issue_name", raw_data.opt("name"));
                            data.put("uuid", raw_data.opt("uuid"));
                            data.put("type", "issue");
                            intent.putExtra("data", data.toString());
                            break;
                    }
                    break;

                // detail and new_verify go to different screens, and any other action keeps the
                // default.
                case 17: // web-stdbasicmgt
                    if ("detail".equals(action)) {
                        intent.setClass(context, PSRegListActivity.class);
                    } else if ("new_verify".equals(action)) {
                        intent.setClass(context, StdfamVerifyListActivity.class);
                    }
                    break;

                case 18: // c_lesson
                    if ("like_tag".equals(action)) {
                        intent.setClass(context, C_lessonMainActivity.class);
                    }
                    break;

                // Three module names share this handling. The item is identified by item_uuid and
                // passed on as uuid.
                case 19: // web-edu_pmp
                case 20: // web-edupmp
                case 21: // app-edupmp
                    switch (action) {
                        case "detail":
                            intent.putExtra("uuid", raw_data.optString("item_uuid"));
                            intent.putExtra("fromMsg", true);
                            intent.setClass(context, EduPmpItemDetailActivity.class);
                            break;
                    }
                    break;

                // rollcall splits history_key the same way as morning_rollcall under the absence
                // modules, with the same results for short keys.
                case 22: // app-morning_absent
                    switch (action) {
                        case "rollcall":
                            String _full_str = raw_data.optString("history_key");
                            AppLog.debug("QualaTroUtil", "notifyEvent: at 350 => history_key = " + _full_str);
                            String[] _list = _full_str.split("_");
                            intent.putExtra("auth", "1");
                            intent.putExtra("nowDate", _list[0]);
                            intent.putExtra("classid", _list[1]);
                            intent.putExtra("rollcall_type", "1");
                            try {
                                int order = Integer.parseInt(_list[2]);
                                if (order == -1) {
                                    intent.putExtra("rollcall_type", "1");
                                } else {
                                    intent.putExtra("rollcall_type", "2");
                                    intent.putExtra("absorder", order);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            intent.setClass(context, MorningAbsentClassActivity.class);
                            break;
                        // As in morning_stdleave_apply, stdid comes from history_stdid and is 0
                        // when absent.
                        case "stdleave_apply":
                            try {
                                String leaveDate = raw_data.has("leave_date") ? raw_data.getString("leave_date") : "";
                                String leaveAbsorders = raw_data.has("leave_absorders") ? raw_data.getString("leave_absorders") : "";
                                int stdid = raw_data.optInt("history_stdid");

                                intent.setClass(context, StdLeaveApplyActivity.class);
                                intent.putExtra("stdid", stdid);
                                intent.putExtra("isNewView", true);
                                intent.putExtra("leave_date", leaveDate);
                                intent.putExtra("leave_absorders", leaveAbsorders);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;
                        case "main":
                            intent.setClass(context, MorningAbsentSchoolActivity.class);
                            break;
                    }
                    break;

                // survey and detail send identical extras, including the action string as
                // received. Any other action keeps the default.
                case 23: // app-survey123
                case 24: // web-survey123
                    if ("survey".equals(action)) {
                        intent.putExtra("survey_uuid", raw_data.optString("survey_uuid"));
                        intent.putExtra("fromMsg", true);
                        intent.putExtra("action", action);
                        intent.setClass(context, SurveyListActivity.class);
                    } else if ("detail".equals(action)) {
                        intent.putExtra("survey_uuid", raw_data.optString("survey_uuid"));
                        intent.putExtra("fromMsg", true);
                        intent.putExtra("action", action);
                        intent.setClass(context, SurveyListActivity.class);
                    }
                    break;

                // Unlike the survey123 modules, survey is forwarded as the action "dosurvey",
                // while detail is forwarded unchanged.
                case 25: // app-e-survey
                    if ("survey".equals(action)) {
                        intent.putExtra("survey_uuid", raw_data.optString("survey_uuid"));
                        intent.putExtra("fromMsg", true);
                        intent.putExtra("action", "dosurvey");
                        intent.setClass(context, eSurveyMain.class);
                    } else if ("detail".equals(action)) {
                        intent.putExtra("survey_uuid", raw_data.optString("survey_uuid"));
                        intent.putExtra("fromMsg", true);
                        intent.putExtra("action", action);
                        intent.setClass(context, eSurveyMain.class);
                    }
                    break;

                case 26: // stdhealth
                    if ("detail".equals(action)) {
                        // The new or old record screen is chosen by whether "health_new_version"
                        // is in the permission map. If the config permission is "0", neither is
                        // set and QualaTroActivity stays.
                        boolean isNewAuth = AppGlobals.getInstance().getPermissionMap().containsKey("health_new_version");
                        ConfigItem healthConfig = PrefsHelper.getInstance(context).findProgram("stdhealth");
                        int stdid = raw_data.optInt("stdid");
                        intent.putExtra("stdid", stdid);
                        intent.putExtra("fromMsg", true);
                        if (isNewAuth && !"0".equals(healthConfig.getPermission())) {
                            intent.setClass(context, StdRecordActivity.class);
                        } else if (!isNewAuth && !"0".equals(healthConfig.getPermission())) {
                            intent.setClass(context,
                                    tw.com.gartavan.app.scss12.schapp.models.stdhealth_old.StdRecordActivity.class);
                        }
                    }
                    break;

                // love_clinic sends revstdid as an int and health_record sends it as a string,
                // both under the stdid key. Each screen has to read the type it was sent.
                case 27: // web-health
                    if ("love_clinic".equals(action)) {
                        intent.setClass(context, ClinicListActivity.class);
                        intent.putExtra("stdid", raw_data.optInt("revstdid"));
                    } else if ("health_record".equals(action)) {
                        intent.setClass(context, HealthRecordActivity.class);
                        intent.putExtra("stdid", raw_data.optString("revstdid"));
                    } else if ("web_noti".equals(action)) {
                        // web_noti picks the new or old record screen the same way as stdhealth
                        // detail, using the web-health config item and sending no stdid.
                        boolean isNewAuth = AppGlobals.getInstance().getPermissionMap().containsKey("health_new_version");
                        ConfigItem healthConfig = PrefsHelper.getInstance(context).findProgram("web-health");
                        intent.putExtra("fromMsg", true);
                        if (isNewAuth && !"0".equals(healthConfig.getPermission())) {
                            intent.setClass(context, StdRecordActivity.class);
                        } else if (!isNewAuth && !"0".equals(healthConfig.getPermission())) {
                            intent.setClass(context,
                                    tw.com.gartavan.app.scss12.schapp.models.stdhealth_old.StdRecordActivity.class);
                        }
                    }
                    break;

                case 28: // web-scoremgt
                    if ("online_paper".equals(action)) {
                        intent.setClass(context, ScoremgtMainNewActivity.class);
                    }
                    break;

                // detail forwards the whole payload as a JSON string under data, with from_msg
                // set. main forwards no extras.
                case 29: // payeasy
                    switch (action) {
                        case "main":
                            intent.setClass(context, PayeasyStdListActivity.class);
                            break;
                        case "detail":
                            intent.setClass(context, PayeasyStdDetailActivity.class);
                            intent.putExtra("data", raw_data.toString());
                            intent.putExtra("from_msg", true);
                            break;
                    }
                    break;

                case 30: // app-edu_hr (教育104)
                    if ("reqmemo".equals(action)) {
                        intent.setClass(context, EduHRListActivity.class);
                        intent.putExtra("show_reqmemo", true);
                    }
                    break;

                case 31: // app-ems
                    if ("main".equals(action)) {
                        intent.setClass(context, EmsSchMainActivity.class);
                    }
                    break;

                // The five payload fields are copied as string extras and are empty when absent.
                case 32: // app-geo-fencing (地理圍欄)
                    if ("cam_single".equals(action)) {
                        intent.setClass(context, GeoFenceSinglePanelActivity.class);
                        intent.putExtra("schno", raw_data.optString("schno"));
                        intent.putExtra("school_domain", raw_data.optString("school_domain"));
                        intent.putExtra("deviceid", raw_data.optString("deviceid"));
                        intent.putExtra("device_name", raw_data.optString("device_name"));
                        intent.putExtra("broadcastid", raw_data.optString("broadcastid"));
                    }
                    break;

                // msg_id re-reads history_table_id, so it always equals module_id.
                case 33: // web-maintain
                    if ("main".equals(action)) {
                        intent.setClass(context, MaintainActivity.class);
                        intent.putExtra("msg_id", raw_data.optInt("history_table_id"));
                        intent.putExtra("from_msg", true);
                    }
                    break;

                case 34: // iPoint - web module
                case 35: // iPoint - app module
                    // The counter is reset and the target set to -1 for each ipoint notification.
                    // A count left over from an earlier notification therefore starts again from
                    // 0, and an action without a case below never launches.
                    stepIndex = 0;
                    targetStep = -1;
                    String activity_uuid = raw_data.optString("activity_uuid", "");
                    // With no activity uuid, the list screen opens through the normal final launch
                    // and no requests are sent.
                    if (StringUtil.isBlank(activity_uuid)) {
                        intent.setClass(context, IpointListActivity.class);
                    } else {
                        intent.putExtra("is_msg_action", true);
                        intent.putExtra("action", action);
                        intent.putExtra("activity_uuid", activity_uuid);
                        // The flag is cleared before the action switch. From here on, a screen
                        // opens only through launchIfReady once targetStep replies have succeeded.
                        shouldStartActivity = false;

                        switch (action) {
                            // targetStep 2 counts the getUtils and getSingleActivity replies that
                            // initIpointData requests.
                            case "ipoint_announce":
                                targetStep = 2;
                                initIpointData(activity_uuid);
                                intent.setClass(context, IpointAnnActivity.class);
                                intent.putExtra("function", "announce");
                                break;

                            case "ipoint_achieve_degree":
                                targetStep = 2;
                                initIpointData(activity_uuid);
                                intent.setClass(context, IpointAwdActivity.class);
                                intent.putExtra("function", "gift");
                                intent.putExtra("permit_idno", IpointCommon.currentUser.optString("idno"));
                                break;

                            // targetStep 3 adds the getVerifyList reply. An empty verify list
                            // shows a notice without counting, so the screen never opens.
                            case "ipoint_verify":
                                targetStep = 3;
                                initIpointData(activity_uuid);
                                intent.setClass(context, IpointPointVerifyActivity.class);
                                requestVerifyList(activity_uuid);
                                break;

                            case "ipoint_mypoint":
                                targetStep = 2;
                                initIpointData(activity_uuid);
                                intent.setClass(context, IpointPointMgtActivity.class);
                                break;

                            // getExchRecordList is the third counted reply. An empty result shows
                            // a notice and stops the count the same way.
                            case "ipoint_exchange_prize_apply":
                                targetStep = 3;
                                initIpointData(activity_uuid);
                                requestExchRecordList(activity_uuid);
                                intent.setClass(context, IpointAwdPrizeVerifyActivity.class);
                                break;

                            // The student is looked up by the idno in IpointCommon.currentUser,
                            // and that student's idno is forwarded as permit_idno.
                            case "ipoint_exchange_prize_success":
                                targetStep = 2;
                                initIpointData(activity_uuid);
                                StudentInfo stdInfo2 = StudentRepository
                                        .getInstance(context)
                                        .findByIdno(IpointCommon.currentUser.optString("idno"));
                                intent.setClass(context, IpointRecordActivity.class);
                                intent.putExtra("isAwdRecord", true);
                                intent.putExtra("isNormalPrize", true);
                                intent.putExtra("permit_idno", stdInfo2.getIdno());
                                break;

                            // The third reply is getValidPoint, which puts the computed mypoint
                            // extra on this intent before it counts.
                            case "permit_point":
                                targetStep = 3;
                                initIpointData(activity_uuid);
                                requestValidPoint(activity_uuid);
                                intent.setClass(context, IpointRecordActivity.class);
                                intent.putExtra("function", "record");
                                // sdate is the value returned by DateTools.currentTimestamp(8)
                                // with "0000" appended.
                                intent.putExtra("sdate", DateTools.currentTimestamp(8).concat("0000"));
                                intent.putExtra("permit_idno", IpointCommon.currentUser.optString("idno"));
                                break;
                        }
                    }
                    break;

                // Opens the main screen for any action.
                case 36: // web-c_security
                    intent.setClass(context, CSecurityMainActivity.class);
                    break;

                case 37: // system (系統訊息)
                    switch (action) {
                        case "qrcode_sso":
                            // getString throws when method or event_uuid is missing. That
                            // exception reaches the outer catch before the flag is cleared, so
                            // QualaTroActivity opens instead.
                            final String method = raw_data.getString("method");
                            String event_uuid = raw_data.getString("event_uuid");
                            JSONObject sso_data = new JSONObject();
                            sso_data.put("method", method);
                            sso_data.put("event_uuid", event_uuid);
                            // Only one attempt is made. The response handlers use
                            // QualaTroUtil.context as it stands when the response arrives, and a
                            // later notification may have replaced it by then.
                            new ApiRequest()
                                    .setMode(0)
                                    .setAttempts(1)
                                    .setAccountId(AppGlobals.getInstance().getTargetUrlBase())
                                    .setToken(AppGlobals.getInstance().getAccessToken())
                                    .setApiName("web-app_program/service/oauth_data/qrcode_sso/insert")
                                    .setUrl("qrcode_sso")
                                    .setParams(sso_data)
                                    .setSuccessListener((response, data1) -> {
                                        try {
                                            String error_message = data1.optString("error");
                                            if (!StringUtil.isBlank(data1.optString("url"))) {
                                                // A non-blank url wins and is opened through
                                                // ACTION_VIEW with "&app=true" appended. Otherwise a
                                                // non-blank error text is shown, and with neither a
                                                // generic failure dialog appears.
                                                String url = String.format("%s&app=true", data1.getString("url"));
                                                Intent web_intent = new Intent(
                                                        Intent.ACTION_VIEW,
                                                        Uri.parse(url));
                                                QualaTroUtil.context.startActivity(web_intent);
                                            } else if (!StringUtil.isBlank(error_message)) {
                                                new AlertDialog.Builder(QualaTroUtil.context)
                                                        .setTitle(R.string.error)
                                                        .setMessage(error_message)
                                                        .setPositiveButton(R.string.confirm, null)
                                                        .show();
                                            } else {
                                                new AlertDialog.Builder(QualaTroUtil.context)
                                                        .setTitle(R.string.error)
                                                        .setMessage("開啟失敗")
                                                        .setPositiveButton(R.string.confirm, null)
                                                        .show();
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    })
                                    .setFailureListener(error -> {
                                        new AlertDialog.Builder(QualaTroUtil.context)
                                                .setTitle(R.string.error)
                                                .setMessage("開啟失敗")
                                                .setPositiveButton(R.string.confirm, null)
                                                .show();
                                    })
                                    .execute();
                            // The flag is cleared right after execute so the default screen does
                            // not open, and the reply alone decides what the user sees.
                            shouldStartActivity = false;
                            break;

                        case "open_url":
                            // Without a url field, getString throws into the outer catch with the
                            // launch flag still set, and QualaTroActivity opens.
                            String _url = raw_data.getString("url");
                            // inner_webview defaults to false. When true, the URL opens in a
                            // CustomWebview dialog titled with the module title, which needs a
                            // FragmentActivity. With any other context the cast fails, only a log
                            // line is written and nothing opens.
                            if (raw_data.optBoolean("inner_webview", false)) {
                                try {
                                    FragmentManager manager = ((FragmentActivity) context).getSupportFragmentManager();
                                    CustomWebview.getInstance()
                                            .setUrl(_url)
                                            .setTitle2(moduleTitle)
                                            .setClearCache(true)
                                            .setRedirectKeyword("")
                                            .setResultCallback(new CustomWebview.ResultCallback() {
                                                @Override
                                                public void onResult(JSONObject data) { }
                                            })
                                            .show(manager, "open_url");
                                } catch (ClassCastException e) {
                                    AppLog.debug("QualaTroUtil", "Can't get fragment manager");
                                }
                            } else {
                                // Without inner_webview the URL goes to whatever app handles
                                // ACTION_VIEW for it.
                                Intent open_web_intent = new Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse(_url));
                                context.startActivity(open_web_intent);
                            }
                            shouldStartActivity = false;
                            break;

                        case "open_url_with_login":
                            // A missing client_id throws into the outer catch with the flag still
                            // set, so QualaTroActivity opens.
                            String client_id = raw_data.getString("client_id");
                            JSONObject client_data = new JSONObject();
                            // A client_data object from the payload is extended in place with
                            // client_id, the access token and is_app "1". A client_data that is
                            // not an object makes getJSONObject throw into the outer catch with
                            // the flag still set.
                            if (raw_data.has("client_data")) {
                                client_data = raw_data.getJSONObject("client_data");
                            }
                            client_data.put("client_id", client_id);
                            client_data.put("token", session.getAccessToken());
                            client_data.put("is_app", "1");
                            // The whole client_data JSON is encrypted and becomes the param query
                            // value. The format joins the target base directly to
                            // "web-root/angular/login/v1" with no separator added.
                            String encrypted_data = CryptoHelper.getInstance().encrypt(client_data.toString());
                            String open_url = String.format("%sweb-root/angular/login/v1?param=%s",
                                    session.getTargetUrlBase(),
                                    encrypted_data);

                            // The built login URL opens in one of the same two ways as open_url.
                            if (raw_data.optBoolean("inner_webview", false)) {
                                try {
                                    FragmentManager manager = ((FragmentActivity) context).getSupportFragmentManager();
                                    CustomWebview.getInstance()
                                            .setUrl(open_url)
                                            .setTitle2(moduleTitle)
                                            .setClearCache(true)
                                            .setRedirectKeyword("")
                                            .setResultCallback(new CustomWebview.ResultCallback() {
                                                @Override
                                                public void onResult(JSONObject data) { }
                                            })
                                            .show(manager, "open_url");
                                } catch (ClassCastException e) {
                                    AppLog.debug("QualaTroUtil", "Can't get fragment manager");
                                }
                            } else {
                                Intent open_web_intent = new Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse(open_url));
                                context.startActivity(open_web_intent);
                            }
                            shouldStartActivity = false;
                            break;

                        // When the session needs a refresh, that flag is cleared first, so the
                        // next sos_alarm takes the navigation path unless something sets it again.
                        // stdid is rewritten in the payload as a string, so 15 becomes "15" and a
                        // missing one "0", and the overlay gets the changed payload.
                        case "sos_alarm":
                            if (session.isNeedsRefresh()) {
                                session.setNeedsRefresh(false);
                                raw_data.put("stdid", String.valueOf(raw_data.optInt("stdid")));
                                SosAlarmOverlay.setBusy(true);
                                if (SosAlarmOverlay.isBusy()) {
                                    SosAlarmOverlay.handleSosTrigger(context, true, raw_data);
                                }
                            } else {
                                // A missing lat or lng reads as NaN through optDouble. Example:
                                // lat 23.7 and lng 120.5 give "23.7,120.5" and the URI
                                // google.navigation:q=23.7,120.5&mode=d, aimed at the Google Maps
                                // package.
                                String queryKey = raw_data.optDouble("lat") + "," + raw_data.optDouble("lng");
                                Uri gmmIntentUri = Uri.parse(
                                        String.format("google.navigation:q=%s&mode=d", queryKey));
                                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                                mapIntent.setPackage("com.google.android.apps.maps");

                                // If no installed app resolves the maps intent, the same
                                // destination opens as a Google Maps directions web URL in driving
                                // mode.
                                if (mapIntent.resolveActivity(context.getPackageManager()) != null) {
                                    context.startActivity(mapIntent);
                                } else {
                                    mapIntent = new Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse(String.format(
                                                    "https://www.google.com/maps/dir/?api=1&destination=%s&travelmode=driving",
                                                    queryKey)));
                                    context.startActivity(mapIntent);
                                }
                            }
                            shouldStartActivity = false;
                            break;
                    }
                    break;
            }
            // === END ACTION DISPATCH BLOCK ===


            EventTracker.getInstance().track(module, moduleTitle);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Launching sits outside the try, so a payload that throws partway still opens whatever
        // the intent held at that point. That is QualaTroActivity, set at the top, unless a branch
        // had already retargeted it. Branches that navigate on their own, or through API
        // responses, clear the flag first so this line does not open a second screen.
        if (shouldStartActivity) activity.startActivity(intent);
    }

    /**
     * Handles successful API responses from the ipoint and HMBook setting
     * API calls.
     *
     * <p>Populates IpointCommon with the received data, then calls
     * {@code launchIfReady()} to check if all expected callbacks have
     * been received.</p>
     *
     * @param ApiName the name of the API that responded
     * @param returnCode the return code string
     * @param para the extra object returned in the response
     * @param jsonArray the array of data returned in the response
     * @throws JSONException if parsing fails
     */
    public static void onApiSuccess(String ApiName, String returnCode, JSONObject para, JSONArray jsonArray) throws JSONException {
        AppLog.debug("QualaTroUtil", "ApiName = " + ApiName + " returnCode = " + returnCode + " para = " + jsonArray + " extra = " + para);

        // The dialog is dismissed before dispatch, so replies that end in a notice dialog also
        // close the loading indicator.
        if (progressDialog.isShowing()) progressDialog.dismiss();
        switch (ApiName) {
            case "getUtils":
                JSONArray typeArr = para.optJSONArray("type");
                JSONArray intervalArr = para.optJSONArray("interval");
                JSONArray pointTypeArr = para.optJSONArray("point_type");
                JSONArray autoArr = para.optJSONArray("auto");
                JSONArray pointLimitArr = para.optJSONArray("point_limit");

                // Each entry of type gets type_id and type_name copied from its id and name before
                // the array goes to loadReasonTypes. The other four arrays are turned into id-name
                // maps and stored with their source arrays.
                for (int i = 0; typeArr.length() > i; i++) {
                    JSONObject item = typeArr.optJSONObject(i);
                    item.put("type_id", item.optString("id"));
                    item.put("type_name", item.optString("name"));
                }
                IpointCommon.loadReasonTypes(typeArr);
                IpointCommon.setSubjectData(IpointCommon.buildIdNameMap(intervalArr), intervalArr);
                IpointCommon.setScoreData(IpointCommon.buildIdNameMap(pointTypeArr), pointTypeArr);
                IpointCommon.setActivityData(IpointCommon.buildIdNameMap(autoArr), autoArr);
                IpointCommon.setRuleData(IpointCommon.buildIdNameMap(pointLimitArr), pointLimitArr);
                // Once the arrays are processed, getUtils counts as one step whatever they hold.
                launchIfReady();
                break;

            case "getVerifyList":
                // A non-empty list is stored on the intent as verifyList and counted. An empty one
                // shows a non-cancelable notice whose dismiss listener does nothing, so the count
                // stops short.
                if (jsonArray.length() > 0) {
                    intent.putExtra("verifyList", jsonArray.toString());
                    launchIfReady();
                } else {
                    new AlertDialog.Builder(context)
                            .setTitle(R.string.notice)
                            .setCancelable(false)
                            .setMessage("目前已沒有任何需要審核的點數申請，謝謝您！")
                            .setPositiveButton(R.string.confirm, null)
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                }
                            })
                            .show();
                }
                break;

            case "getExchRecordList":
                // The exchange list is checked only for being non-empty. Unlike the verify list,
                // it is not put on the intent.
                if (jsonArray.length() > 0) {
                    launchIfReady();
                } else {
                    new AlertDialog.Builder(context)
                            .setTitle(R.string.notice)
                            .setCancelable(false)
                            .setMessage("目前已沒有任何需要審核的兌換申請，謝謝您！")
                            .setPositiveButton(R.string.confirm, null)
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                }
                            })
                            .show();
                }
                break;

            case "getSingleActivity":
                if (jsonArray.length() > 0) {
                    // Only the first activity is used. When the reply carries reason_type_list, it
                    // is copied onto that object and loaded into IpointCommon before
                    // setActivityInfo, so the data extra from launchIfReady includes it.
                    JSONObject obj = jsonArray.optJSONObject(0);
                    if (para.has("reason_type_list")) {
                        obj.put("reason_type_list", para.optJSONArray("reason_type_list"));
                        IpointCommon.loadReasonTypeData(para);
                    }
                    IpointCommon.setActivityInfo(obj);

                    // The activity info is stored before the role check, so it stays set even when
                    // the user has no role and the count stops here.
                    if (!IpointCommon.hasAnyRole()) {
                        new AlertDialog.Builder(context)
                                .setTitle(R.string.notice)
                                .setCancelable(false)
                                .setMessage("您不是本活動的參與人！")
                                .setPositiveButton(R.string.confirm, null)
                                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                    }
                                })
                                .show();
                    } else {
                        launchIfReady();
                    }
                } else {
                    new AlertDialog.Builder(context)
                            .setTitle(R.string.notice)
                            .setCancelable(false)
                            .setMessage("目前沒有符合您的相關活動！")
                            .setPositiveButton(R.string.confirm, null)
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                }
                            })
                            .show();
                }
                break;

            case "getValidPoint":
                AppLog.debug("QualaTroUtil", " extra = " + para);
                // Valid points are sum minus sum_used minus bid_used, with missing fields as 0.
                // For example, sum 120, sum_used 30 and bid_used 20 give 70, sent as mypoint.
                int myvalidpoint = para.optInt("sum") - para.optInt("sum_used") - para.optInt("bid_used");
                intent.putExtra("mypoint", myvalidpoint);
                launchIfReady();
                break;

            case "HMBookSetting":
                // This reply launches directly through activity, not through launchIfReady. With
                // chat enabled, a blank subject number or a parent role gives the book list, and
                // otherwise the lesson list. With chat off, the sch role gets the reply list with
                // subno, and any other role the parent reply list.
                if (para.optBoolean("clm2_app_chat_enable")) {
                    if (StringUtil.isBlank(subjectNo) || "par".equals(loginInfo.getRole())) {
                        intent.setClass(context, HMBookListActivity.class);
                    } else {
                        intent.setClass(context, HMBookLessonListActivity.class);
                    }
                } else {
                    if ("sch".equals(loginInfo.getRole())) {
                        intent.putExtra("subno", subjectNo);
                        intent.setClass(context, HMBookReplyListActivity.class);
                    } else {
                        intent.setClass(context, HMBookParReplyListActivity.class);
                    }
                }
                activity.startActivity(intent);
                break;
        }
    }

    /**
     * Sends an API request to fetch the HMBook setting.
     *
     * @param classid the class ID to query settings for
     */
    private static void requestHMBookSetting(String classid) {
        try {
            JSONObject postData = new JSONObject();
            // Only a parent with a non-blank class id sends clsno, and any other case posts an
            // empty object. The request name HMBookSetting is the key onApiSuccess matches.
            if ("par".equals(loginInfo.getRole()) && !StringUtil.isBlank(classid)) {
                postData.put("clsno", classid);
            }
            // Any failure here, including a context that is not an ApiCallback, is printed and
            // swallowed. No reply arrives, and since the caller already cleared the launch flag,
            // nothing opens.
            new ApiRequest3((ApiCallback) context).request(
                    "HMBookSetting",
                    session.getTargetUrlBase(),
                    "web-clm2/service/oauth_data/text/select",
                    postData,
                    session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends an API request to fetch a single ipoint activity's full detail
     * (role-based: school staff, or parent/student).
     *
     * @param activity_uuid the UUID of the activity to fetch
     */
    private static void requestSingleActivity(String activity_uuid) {
        // The loading dialog is shown only if it is not already up, because requestUtils shows it
        // first inside initIpointData.
        if (!progressDialog.isShowing()) {
            progressDialog.setMessage(context.getString(R.string.loading));
            progressDialog.show();
        }

        try {
            JSONObject postData = new JSONObject();
            postData.put("method", "getActivity");
            // The idno and the role below come from IpointCommon.currentUser when it has them and
            // fall back to the login info.
            postData.put("idno", IpointCommon.currentUser.optString("idno", loginInfo.getIdno()));
            postData.put("history", false);
            postData.put("school_type", loginInfo.getSchoolType());
            postData.put("reason_type", true);
            postData.put("activity_uuid", activity_uuid);
            postData.put("contain_history", true);
            postData.put("prog_dir", "app-ipoint2");

            String role = IpointCommon.currentUser.optString("role", loginInfo.getRole());
            switch (role) {
                case "sch":
                    String schoolNo = loginInfo.getSchoolNo();
                    // A school number of two letters or digits, three nines and any digit, for
                    // example "AB9995", sends role "edu", and others send "sch". Parents and
                    // students send "std" with the class id, and any other role sends no role
                    // field.
                    Matcher matcher = Pattern.compile("^[A-Za-z0-9]{2}[9]{3}[0-9]$").matcher(schoolNo);
                    postData.put("role", matcher.matches() ? "edu" : "sch");
                    break;
                case "par":
                case "std":
                    postData.put("role", "std");
                    postData.put("classid", loginInfo.getClassId());
                    break;
            }

            new ApiRequest3((ApiCallback) context).request(
                    "getSingleActivity",
                    session.getTargetUrlBase(),
                    "web-ipoint/service/oauth_data/ipoint/select",
                    postData,
                    session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends an API request to fetch helper/utility data for the ipoint module
     * (types, intervals, point types, auto rules and point limits).
     */
    private static void requestUtils() {
        // Unlike the other request methods, this one sets the message even when the dialog is
        // already showing.
        progressDialog.setMessage(context.getString(R.string.loading));
        if (!progressDialog.isShowing()) progressDialog.show();
        try {
            JSONObject postData = new JSONObject();
            postData.put("method", "getUtils");
            // Only the method name is posted. onApiSuccess reads the type, interval, point_type,
            // auto and point_limit arrays from the reply's para.
            new ApiRequest3((ApiCallback) context).request(
                    "getUtils",
                    session.getTargetUrlBase(),
                    "web-ipoint/service/oauth_data/ipoint/select",
                    postData,
                    session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends an API request to fetch the current user's valid points for
     * the given activity.
     *
     * @param activity_uuid the UUID of the activity
     */
    private static void requestValidPoint(String activity_uuid) {
        if (!progressDialog.isShowing()) {
            progressDialog.setMessage(context.getString(R.string.loading));
            progressDialog.show();
        }
        try {
            JSONObject postData = new JSONObject();
            // Asks for records with get_valid_point "1". The reply is routed as getValidPoint,
            // whose sum fields give mypoint.
            postData.put("method", "getRecord");
            postData.put("activity_uuid", activity_uuid);
            postData.put("permit_idno", IpointCommon.currentUser.optString("idno", loginInfo.getIdno()));
            postData.put("get_valid_point", "1");
            new ApiRequest3((ApiCallback) context).request(
                    "getValidPoint",
                    session.getTargetUrlBase(),
                    "web-ipoint/service/oauth_data/record/select",
                    postData,
                    session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends an API request to fetch the list of pending point verification
     * requests for the given activity.
     *
     * @param activity_uuid the UUID of the activity
     */
    private static void requestVerifyList(String activity_uuid) {
        if (!progressDialog.isShowing()) {
            progressDialog.setMessage(context.getString(R.string.loading));
            progressDialog.show();
        }
        try {
            JSONObject postData = new JSONObject();
            // Posted to the pointmgt endpoint. The reply name getVerifyList ties it to the case
            // that stores verifyList on the intent.
            postData.put("method", "getVerifyList");
            postData.put("activity_uuid", activity_uuid);
            new ApiRequest3((ApiCallback) context).request(
                    "getVerifyList",
                    session.getTargetUrlBase(),
                    "web-ipoint/service/oauth_data/pointmgt/select",
                    postData,
                    session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends an API request to fetch the list of prize exchange applications
     * for the given activity.
     *
     * @param activity_uuid the UUID of the activity
     */
    private static void requestExchRecordList(String activity_uuid) {
        if (!progressDialog.isShowing()) {
            progressDialog.setMessage(context.getString(R.string.loading));
            progressDialog.show();
        }
        try {
            JSONObject postData = new JSONObject();
            // Posted to the exch endpoint. Only whether the reply list is empty is used.
            postData.put("method", "getExchRecordList");
            postData.put("activity_uuid", activity_uuid);
            new ApiRequest3((ApiCallback) context).request(
                    "getExchRecordList",
                    session.getTargetUrlBase(),
                    "web-ipoint/service/oauth_data/exch/select",
                    postData,
                    session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
