/*
 * Holds shared static state for the class-life screens and static helpers that read the current
 * account or a student, then fill lesson, homework, announcement and message list items. The state
 * is the section list from getPty, the lesson-type map and list, and the homework-type list.
 * Account helpers go through AccountManager's current user and return "" when it is null. Student
 * helpers go through StudentRepository and fall back to a newly built StudentInfo. The bind
 * methods fill views by id and attach click handlers that open edit or list activities with the
 * item's JSON. Deletes and replies go through LeaveDayAdapter only when the activity implements
 * UploadResultListener. typeMap must be filled before bindLsnView runs, or type labels stay blank.
 */
package dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import api.LeaveDayAdapter;
import app.core.AppGlobals;
import app.core2.AccountManager;
import app.core2.StudentRepository;
import app.date.DateTools;
import app.download.DownloadCallback;
import app.download.DownloadUtil;
import app.listener.UploadResultListener;
import tw.com.gartavan.app.scss12.schapp.models.comm_book.CommHwkAddActivity;
import tw.com.gartavan.app.scss12.schapp.models.comm_book.CommHwkWriteActivity;
import tw.com.gartavan.app.scss12.schapp.models.comm_book.CommLsnAddActivity;
import tw.com.gartavan.app.scss12.schapp.models.comm_book.CommLsnListActivity;
import tw.com.gartavan.app.scss12.yunlinschapp.R;
import user.StudentInfo;
import user.UserInfo;

/**
 * 班級生活圈的共用資料與畫面工具：getPty 的區塊、課程類型，使用者與學生查詢，以及課程、作業、公告、留言項目的繪製。
 */
public class CameraEditDialog {
    /** getPty 回傳、此使用者可看的區塊 */
    public static List<JSONObject> ptyList = new ArrayList<>();
    /** 課程類型代碼 → 名稱 */
    public static Map<String, String> typeMap = new HashMap<>();
    /** 課程類型（getLsn 的 extra.lsn_type_list） */
    public static List<JSONObject> typeList = new ArrayList<>();
    /** 作業規範（getStc 的 extra.hwk_type_list：hwk_type, hwk_type_str） */
    public static List<JSONObject> hwkTypeList = new ArrayList<>();

    /**
     * Assigns a new list instead of clearing the old one, so a reference taken earlier still holds
     * the previous sections. Elements that are not JSON objects are skipped: a 3-element array
     * with one number inside yields 2 entries. The array itself must not be null.
     */
    public static void setPtyList(JSONArray list) {
        ptyList = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject pty = list.optJSONObject(i);
            if (pty != null) ptyList.add(pty);
        }
    }

    /**
     * Every helper below null-checks this result and treats a missing user as empty strings.
     */
    public static UserInfo getCurrentAccount(Context context) {
        return AccountManager.getInstance(context).getCurrentUser();
    }

    /**
     * A null user gives "" instead of throwing.
     */
    public static String getIdno(UserInfo user) {
        return user == null ? "" : user.getIdno();
    }

    /** sch 教職員、par 家長、std 學生 */
    public static String getUserType(Context context) {
        UserInfo user = getCurrentAccount(context);
        // This role string is compared with "sch" and "std" elsewhere in this class to choose
        // between edit and submit behaviour.
        return user == null ? "" : user.getRole();
    }

    public static String getUserName(Context context) {
        UserInfo user = getCurrentAccount(context);
        return user == null ? "" : user.getName();
    }

    /** 目前所選學生的學生編號（stdid） */
    public static String getStdIndex(Context context) {
        UserInfo user = getCurrentAccount(context);
        // Returned as a string; bindHwkView parses it with Integer.parseInt and uses the account's
        // own idno when parsing fails.
        return user == null ? "" : user.getStudentId();
    }

    /** 使用者所在班級：教職員為導師班，其他為學生班級 */
    public static String getClsno(Context context) {
        UserInfo user = getCurrentAccount(context);
        if (user == null) return "";
        // Teachers ("sch") get getProClassId and every other role gets getClassNo, so the same
        // screen can see different class numbers per role.
        return "sch".equals(user.getRole()) ? user.getProClassId() : user.getClassNo();
    }

    /**
     * Never returns null: an unknown stdid yields a fresh StudentInfo, so the getters below run on
     * that object instead of throwing.
     */
    private static StudentInfo findStudent(Context context, int stdid) {
        StudentInfo student = StudentRepository.getInstance(context).getStudent(stdid);
        return student == null ? new StudentInfo() : student;
    }

    public static String getStdIdno(Context context, int stdid) {
        StudentInfo student = findStudent(context, stdid);
        // When the repository has no idno for this stdid and the signed-in user is a student, the
        // account's own idno is used instead. Teachers and parents get the empty value.
        if (student.getIdno().isEmpty() && "std".equals(getUserType(context))) {
            return getIdno(getCurrentAccount(context));
        }
        return student.getIdno();
    }

    public static String getClassNo(Context context, int stdid) {
        return findStudent(context, stdid).getClassId();
    }

    public static String getClassName(Context context, int stdid) {
        // The class name is read from toJson() under the "classname" key; optString gives "" when
        // that key is absent.
        return findStudent(context, stdid).toJson().optString("classname");
    }

    public static String getStudentName(Context context, int stdid) {
        return findStudent(context, stdid).getName();
    }

    public static String getSeatNo(Context context, int stdid) {
        return findStudent(context, stdid).getSeatNo();
    }

    /** 在 label 顯示「title (已輸入/上限)」並限制輸入長度 */
    public static void bindCounter(final TextView label, EditText input, final String title, final int max) {
        // setFilters replaces any filters already on the field with a single LengthFilter, so
        // typing or pasting stops at max characters.
        input.setFilters(new android.text.InputFilter[]{new android.text.InputFilter.LengthFilter(max)});
        // Example: with title "Content", max 200 and 12 characters already typed, the label reads
        // "Content (12/200)".
        label.setText(String.format("%s (%d/%d)", title, input.length(), max));
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only afterTextChanged does work: it recomputes the label from the edited text's
                // length after each change.
                label.setText(String.format("%s (%d/%d)", title, s.length(), max));
            }
        });
    }

    /**
     * Ids missing from the layout are skipped silently, so one bind method can serve layouts that
     * lack some of these views.
     */
    private static void setText(View view, int id, String text) {
        TextView textView = view.findViewById(id);
        if (textView != null) textView.setText(text);
    }

    /** mode 1：首頁預覽，點擊開啟課程列表並捲到此課程；mode 2：課程列表，授課教師可編輯或刪除 */
    public static View bindLsnView(final Activity activity, View view, final JSONObject lesson, int mode) {
        // Looks up the lsn_type code in typeMap; an unknown code, or a map not yet filled, leaves
        // the type label empty.
        String type = typeMap.get(lesson.optString("lsn_type"));
        setText(view, R.id.tv_lsn_name, lesson.optString("lsn_name"));
        setText(view, R.id.tv_lsn_type, type == null ? "" : type);
        setText(view, R.id.tv_lsn_class, String.format("%s %s", lesson.optString("lcname"), lesson.optString("clsname")));
        // Combines lsn_date formatted as MM/dd with the start and end times from DateTools, joined
        // by a hyphen.
        setText(view, R.id.tv_lsn_time, String.format("%s %s-%s", DateTools.formatDate(lesson.optString("lsn_date"), "MM/dd"),
                DateTools.formatTime(lesson.optString("lsn_stime")), DateTools.formatTime(lesson.optString("lsn_etime"))));
        setText(view, R.id.tv_lsn_desc, lesson.optString("lsn_desc"));
        final String link = lesson.optString("course_link");
        // Used without a null check, so every layout passed here must contain tv_lsn_link, and
        // also linear_res for bindResources.
        TextView linkText = view.findViewById(R.id.tv_lsn_link);
        linkText.setText(link);
        // An empty course_link hides the view, so its click listener cannot be reached.
        linkText.setVisibility(link.isEmpty() ? View.GONE : View.VISIBLE);
        linkText.setOnClickListener(v -> activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link))));
        // bindResources clears the container first, so rebinding a recycled view does not stack
        // old resource rows.
        bindResources(activity, view.findViewById(R.id.linear_res), lesson.optJSONArray("res_list"));

        // Any mode other than 1 takes the second branch. There, only "sch" users get the
        // edit-on-tap and delete-on-long-press handlers.
        if (mode == 1) {
            view.setOnClickListener(v -> {
                Intent intent = new Intent(activity, CommLsnListActivity.class);
                intent.putExtra("id", lesson.optInt("id"));
                activity.startActivity(intent);
            });
        } else if ("sch".equals(getUserType(activity))) {
            view.setOnClickListener(v -> {
                Intent intent = new Intent(activity, CommLsnAddActivity.class);
                intent.putExtra("type", "edit");
                // The full lesson JSON travels as a string under "obj", together with type "edit",
                // so the edit screen works from this snapshot.
                intent.putExtra("obj", lesson.toString());
                activity.startActivity(intent);
            });
            view.setOnLongClickListener(v -> {
                new AlertDialog.Builder(activity)
                        .setMessage("確定刪除此課程？")
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.confirm, (dialog, which) -> deleteLesson(activity, lesson))
                        .show();
                // Returning true consumes the long press, so the edit click does not also fire.
                return true;
            });
        }
        return view;
    }

    /**
     * Returns without sending when the activity is not an UploadResultListener, because
     * LeaveDayAdapter is built with the activity in that role. Otherwise it sends {method:
     * deleteLsn, uuid} with the target base URL and access token from AppGlobals.
     */
    private static void deleteLesson(Activity activity, JSONObject lesson) {
        if (!(activity instanceof UploadResultListener)) return;
        JSONObject para = new JSONObject();
        try {
            para.put("method", "deleteLsn");
            para.put("uuid", lesson.optString("uuid"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        AppGlobals session = AppGlobals.getInstance();
        new LeaveDayAdapter((UploadResultListener) activity).submit("deleteLsn", session.getTargetUrlBase(), para, session.getAccessToken());
    }

    /** 點擊時，教職員開啟作業編輯，家長與學生開啟繳交畫面 */
    public static View bindHwkView(final Activity activity, View view, final JSONObject homework) {
        setText(view, R.id.tv_hwk_name, homework.optString("hwk_name"));
        setText(view, R.id.tv_hwk_class, String.format("%s %s", homework.optString("lcname"), homework.optString("clsname")));
        setText(view, R.id.tv_hwk_deadline, String.format("繳交期限 %s %s", DateTools.formatDate(homework.optString("deadline_date"), "MM/dd"),
                DateTools.formatTime(homework.optString("deadline_time"))));
        // Shows processed over total: proc_count 18 and std_count 25 give "18/25", and missing
        // keys count as 0.
        setText(view, R.id.tv_hwk_count, String.format("%d/%d", homework.optInt("proc_count"), homework.optInt("std_count")));
        view.setOnClickListener(v -> {
            Intent intent;
            // The role is read at tap time, not at bind time, so it reflects whichever account is
            // current when the item is pressed.
            if ("sch".equals(getUserType(activity))) {
                intent = new Intent(activity, CommHwkAddActivity.class);
                intent.putExtra("type", "edit");
            } else {
                intent = new Intent(activity, CommHwkWriteActivity.class);
                intent.putExtra("hwk_uuid", homework.optString("uuid"));
                try {
                    // An empty or non-numeric index makes parseInt throw, and the catch then uses
                    // the signed-in account's idno. For example, "" uses the account idno, while
                    // "12" calls getStdIdno(activity, 12).
                    intent.putExtra("std_idno", getStdIdno(activity, Integer.parseInt(getStdIndex(activity))));
                } catch (NumberFormatException e) {
                    intent.putExtra("std_idno", getIdno(getCurrentAccount(activity)));
                }
            }
            // Both branches pass the whole homework JSON as "obj".
            intent.putExtra("obj", homework.toString());
            activity.startActivity(intent);
        });
        return view;
    }

    public static View bindAnnView(final Activity activity, View view, final JSONObject ann) {
        // Only fills title and content; no click handling is attached to announcement items.
        setText(view, R.id.tv_ann_title, ann.optString("title"));
        setText(view, R.id.tv_ann_content, ann.optString("cnt"));
        return view;
    }

    /** 家長看自己的留言；教職員在 item_comm_msg2 可直接回覆（updateReplyMsg） */
    public static View bindMsgView(final Activity activity, View view, final JSONObject message) {
        // Example: clsname "601", seat_no "5" and the two names give "601 5號 <stdname> →
        // <rec_name>".
        setText(view, R.id.tv_msg_name, String.format("%s %s號 %s → %s", message.optString("clsname"),
                message.optString("seat_no"), message.optString("stdname"), message.optString("rec_name")));
        setText(view, R.id.tv_msg_content, message.optString("cnt"));
        String reply = message.optString("reply_cnt");
        TextView replyText = view.findViewById(R.id.tv_msg_reply);
        replyText.setText(reply);
        // The reply row is shown only when reply_cnt is non-empty.
        replyText.setVisibility(reply.isEmpty() ? View.GONE : View.VISIBLE);

        final EditText replyEdit = view.findViewById(R.id.et_msg_reply);
        View sendButton = view.findViewById(R.id.tv_msg_send);
        // Only layouts that contain both the reply field and the send button get reply handling;
        // other layouts skip this block.
        if (replyEdit != null && sendButton != null) {
            // Replying is allowed only for "sch" users and only while the message has no reply;
            // once reply_cnt is set, both controls are hidden.
            boolean canReply = "sch".equals(getUserType(activity)) && reply.isEmpty();
            replyEdit.setVisibility(canReply ? View.VISIBLE : View.GONE);
            sendButton.setVisibility(canReply ? View.VISIBLE : View.GONE);
            sendButton.setOnClickListener(v -> {
                String text = replyEdit.getText().toString().trim();
                // Text that is blank after trimming is ignored, and the trimmed text is what gets
                // sent. The activity must implement UploadResultListener, or nothing is sent.
                if (text.isEmpty() || !(activity instanceof UploadResultListener)) return;
                JSONObject para = new JSONObject();
                try {
                    para.put("method", "updateReplyMsg");
                    para.put("uuid", message.optString("uuid"));
                    para.put("reply_cnt", text);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                AppGlobals session = AppGlobals.getInstance();
                // Uses updateMsg rather than submit, with the same base URL and token as
                // deleteLesson.
                new LeaveDayAdapter((UploadResultListener) activity).updateMsg("updateReplyMsg", session.getTargetUrlBase(), para, session.getAccessToken());
            });
        }
        return view;
    }

    /** 資源：01 連結、02 檔案（下載）、03 影片連結 */
    private static void bindResources(final Activity activity, LinearLayout container, JSONArray resList) {
        // Clears old rows first; a null res_list then leaves the container empty.
        container.removeAllViews();
        if (resList == null) return;
        LayoutInflater inflater = LayoutInflater.from(activity);
        for (int i = 0; i < resList.length(); i++) {
            final JSONObject res = resList.optJSONObject(i);
            // Non-object entries are skipped without adding a row.
            if (res == null) continue;
            View itemView = inflater.inflate(R.layout.item_lsn_res, container, false);
            ((TextView) itemView.findViewById(R.id.tv_title)).setText(res.optString("title"));
            // The delete icon is hidden because resources here are view-only.
            itemView.findViewById(R.id.img_del).setVisibility(View.GONE);
            itemView.setOnClickListener(v -> {
                String souCnt = res.optString("sou_cnt");
                // Only type "02" is downloaded; every other type is opened with ACTION_VIEW on
                // sou_cnt.
                if ("02".equals(res.optString("sou_type"))) {
                    // A path starting with "/central/webapi/" is prefixed with the target base
                    // URL, so "/central/webapi/x" becomes base + "/central/webapi/x". Any other
                    // value is used as given.
                    String url = souCnt.startsWith("/central/webapi/") ? AppGlobals.getInstance().getTargetUrlBase().concat(souCnt) : souCnt;
                    // The last argument tells DownloadUtil whether the activity implements
                    // DownloadCallback.
                    DownloadUtil.downloadFile(activity, url, res.optString("title"), activity instanceof DownloadCallback);
                } else {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(souCnt)));
                }
            });
            container.addView(itemView);
        }
    }
}
