/*
 * Holds the scholarship item picked in a list and answers role and status questions. The selection
 * lives in one static field: lists call setSelectedItem before starting a screen, and
 * getDetailData and getSelectedInfo both return that same object. Roles come from AccountManager's
 * current user. Status and entry-method checks look for substrings in display text rather than
 * codes.
 */
package tw.com.gartavan.app.scss12.schapp.models.awardmgt;

import org.json.JSONException;
import org.json.JSONObject;

import app.core2.AccountManager;
import tw.com.gartavan.app.scss12.yunlinschapp.R;
import user.UserInfo;

/**
 * 獎學金管理的身分判斷、狀態樣式，以及清單交給明細、推薦畫面的所選獎學金。
 */
public abstract class AwardmgtHelper {
    /** 清單點選的獎學金（明細與推薦畫面讀取） */
    private static JSONObject selectedItem = new JSONObject();

    public static void setSelectedItem(JSONObject item) {
        // Null becomes an empty object, so readers never get null.
        selectedItem = item == null ? new JSONObject() : item;
    }

    public static JSONObject getDetailData() {
        // Returns the shared object itself, so a change made by one reader is seen by every later
        // reader.
        return selectedItem;
    }

    public static JSONObject getSelectedInfo() {
        return selectedItem;
    }

    private static String getRole() {
        UserInfo user = AccountManager.getInstance().getCurrentUser();
        // With no current user the role is "", which none of the role checks match.
        return user == null ? "" : user.getRole();
    }

    /** 有班級的教職員（班級導師），可看申請情形、獲獎紀錄並推薦學生 */
    public static boolean isEditor() {
        UserInfo user = AccountManager.getInstance().getCurrentUser();
        // Requires role "sch" and a non-empty class uuid, so a "sch" user without a class is not
        // an editor.
        return user != null && "sch".equals(user.getRole()) && !user.getClassUuid().isEmpty();
    }

    public static boolean isStudent() {
        return "std".equals(getRole());
    }

    public static boolean isParent() {
        return "par".equals(getRole());
    }

    /** 本功能開放對象：班級導師、家長、學生 */
    public static boolean isFeatureOpen() {
        return isEditor() || isStudent() || isParent();
    }

    /** 報名方式為導師推薦 */
    public static boolean isRecommended(String applyText) {
        // These are substring tests, so a text containing both "推薦" and "申請" passes this check and
        // canApply alike.
        return applyText != null && applyText.contains("推薦");
    }

    public static boolean canRecommend(String applyText) {
        return isRecommended(applyText);
    }

    /** 報名方式為家長申請 */
    public static boolean canApply(String applyText) {
        return applyText != null && applyText.contains("申請");
    }

    /** 尚待處理的申請（待審核等） */
    public static boolean isPendingStatus(String statusText) {
        // True for any text containing "待", for example "待審核".
        return statusText != null && statusText.contains("待");
    }

    /** 申請狀態的文字顏色 textColor 與圖示 picName */
    public static JSONObject getStatusStyle(String statusText) {
        JSONObject style = new JSONObject();
        String textColor;
        int picName;
        // statusText must be non-null. "已獲獎" is tested first, so "未獲獎" skips that branch and turns
        // red through "未", while "待審核" falls through to grey with the clock icon.
        if (statusText.contains("已獲獎")) {
            textColor = "#ff8b00";
            picName = R.drawable.icon_check2;
        } else if (statusText.contains("未") || statusText.contains("退")) {
            textColor = "#e53935";
            picName = R.drawable.icon_close_circle;
        } else {
            textColor = "#898989";
            picName = R.drawable.icon_pickup_clock_grey;
        }
        try {
            style.put("textColor", textColor);
            style.put("picName", picName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return style;
    }
}
