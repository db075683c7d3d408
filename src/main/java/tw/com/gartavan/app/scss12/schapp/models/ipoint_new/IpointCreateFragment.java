/*
 * Builds one page of form from a single activity JSONObject and writes every edit straight back
 * into it, so saving never reads the views. onResume parses the arguments once, while activity is
 * still null. It then clears formLayout and adds the section titles, fields or checkboxes for the
 * requested page. Text fields pass through shown and stored, which convert dates between the typed
 * form and the saved form. Checkboxes store the strings 1 and 0. save copies the object and adds
 * the user, method and reason-type list, and the ApiCallback methods report the outcome.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.api.ApiRequest3;
import app.core.AppGlobals;
import app.core.AppLog;
import app.core2.AccountManager;
import app.listener.ApiCallback;
import user.UserInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import java.util.ArrayList;
import java.util.List;

import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * 建立/設定活動的「參數」、「權限」、「獎勵」頁（由引數 page 決定：parameter、permission、award）；建立模式的獎勵頁有「建立」按鈕。
 * 三頁共用同一份活動資料：設定模式取自 data，複製建立取自 copy_activity_data。
 * save() 檢查必填後以 ipoint/insert（建立）或 ipoint/update（設定）送出，成功後關閉畫面。
 */
public class IpointCreateFragment extends Fragment implements ApiCallback {
    private final String logTag = "IpointCreateFragment";
    /**
     * The activity being edited; it is null until the first onResume, and every field and checkbox
     * listener writes into it.
     */
    private JSONObject activity;
    /**
     * True when the function argument is setting; it picks data over copy_activity_data, the
     * update path and method, and drops the create button.
     */
    private boolean isSettingMode = false;
    private LinearLayout formLayout;
    private LayoutInflater inflater;

    public static IpointCreateFragment newInstance() {
        return new IpointCreateFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        View view = inflater.inflate(R.layout.fragment_ipoint_create, container, false);
        formLayout = view.findViewById(R.id.formLayout);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (formLayout == null) return;
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        // Parsed only once, so edits on this page survive a pause and resume instead of being
        // reset from the arguments.
        if (activity == null) {
            isSettingMode = "setting".equals(args.getString("function"));
            // In create mode without copy_activity_data, parse gets a blank string and returns an
            // empty object, which starts a new activity.
            activity = parse(args.getString(isSettingMode ? "data" : "copy_activity_data"));
        }
        showPage(args.getString("page", "parameter"));
    }

    private JSONObject parse(String json) {
        try {
            // A blank string and malformed JSON both give an empty object instead of an error.
            return StringUtil.isBlank(json) ? new JSONObject() : new JSONObject(json);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private void showPage(String page) {
        // Views from the previous call are dropped; their listeners have already written into
        // activity.
        formLayout.removeAllViews();
        // Any page other than permission or award, including the default parameter, shows the text
        // fields.
        switch (page) {
            case "permission":
                addSection("可給點人員");
                addFlags(IpointCommon.giverTypes);
                addSection("積點對象");
                addFlags(IpointCommon.permitTypes);
                break;
            case "award":
                addSection("獎勵方式");
                addFlag("awd_degree", "學位設定");
                addFlag("awd_prize", "獎品兌換");
                addFlag("awd_bid", "獎品競標");
                if (!isSettingMode) addCreateButton();
                break;
            default:
                addField("activity_name", "活動名稱");
                addField("sdate", "開始日期（yyyy-MM-dd）");
                addField("edate", "結束日期（yyyy-MM-dd）");
                addField("memo", "活動說明");
                break;
        }
    }

    private void addSection(String title) {
        TextView text = (TextView) inflater.inflate(R.layout.item_ipoint_create_section, formLayout, false);
        text.setText(title);
        formLayout.addView(text);
    }

    /** 建立模式不顯示上方導覽列，最後一頁（獎勵）以此按鈕送出。 */
    private void addCreateButton() {
        TextView button = (TextView) inflater.inflate(R.layout.item_ipoint_create_button, formLayout, false);
        button.setText("建立");
        // The host must be an IpointCreateActivity, because the cast fails for any other activity.
        button.setOnClickListener(v -> ((IpointCreateActivity) requireActivity()).onSaveClicked());
        formLayout.addView(button);
    }

    private void addField(String key, String hint) {
        EditText edit = (EditText) inflater.inflate(R.layout.item_ipoint_create_field, formLayout, false);
        edit.setHint(hint);
        // The saved value is set before the watcher is added, so filling the field does not write
        // back into activity.
        edit.setText(shown(key));
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every edit, so a half-typed date that does not yet match yyyy-MM-dd is
                // stored as typed until the last digit completes it.
                put(key, stored(key, s.toString()));
            }
        });
        formLayout.addView(edit);
    }

    /** 日期欄位以 yyyy-MM-dd 顯示與輸入；活動存為 yyyyMMddHHmm（開始 0000、結束 2359），活動清單與過期判斷讀此格式。 */
    private String shown(String key) {
        // A twelve-digit value such as yyyyMMdd0000 is cut at positions 4, 6 and 8 to give
        // yyyy-MM-dd. Any other value, empty or of another length, is shown unchanged.
        String value = activity.optString(key);
        return key.endsWith("date") && value.matches("\\d{12}") ? value.substring(0, 4) + "-" + value.substring(4, 6) + "-" + value.substring(6, 8) : value;
    }

    private static String stored(String key, String typed) {
        // Only sdate gets 0000; every other key ending in date, edate here, gets 2359. Text that
        // is not a full yyyy-MM-dd is kept as typed, so shown will not reformat it later.
        return key.endsWith("date") && typed.matches("\\d{4}-\\d{2}-\\d{2}") ? typed.replace("-", "") + ("sdate".equals(key) ? "0000" : "2359") : typed;
    }

    /**
     * Each element must be a JSONObject with name and text, or the cast throws.
     */
    private void addFlags(List types) {
        for (Object type : types) {
            JSONObject json = (JSONObject) type;
            addFlag(json.optString("name"), json.optString("text"));
        }
    }

    private void addFlag(String key, String text) {
        CheckBox checkBox = (CheckBox) inflater.inflate(R.layout.item_ipoint_create_flag, formLayout, false);
        checkBox.setText(text);
        // optString turns a numeric 1 into the string 1 too, so both show as checked; a missing
        // key or any other value shows unchecked.
        checkBox.setChecked("1".equals(activity.optString(key)));
        // A flag the user never touches keeps the value it had in activity, or stays absent.
        checkBox.setOnCheckedChangeListener((button, checked) -> put(key, checked ? "1" : "0"));
        formLayout.addView(checkBox);
    }

    private void put(String key, String value) {
        try {
            activity.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 活動名稱與起訖日期為必填；缺少時只提示，不送出。
     */
    public void save() {
        // The check reads activity, not the views, and isBlank also treats whitespace-only values
        // as missing.
        if (StringUtil.isBlank(activity.optString("activity_name"))
                || StringUtil.isBlank(activity.optString("sdate"))
                || StringUtil.isBlank(activity.optString("edate"))) {
            Toast.makeText(requireContext(), "請填寫活動名稱與起訖日期", Toast.LENGTH_SHORT).show();
            return;
        }
        AppGlobals session = AppGlobals.getInstance();
        UserInfo userInfo = AccountManager.getInstance(requireContext()).getCurrentUser();
        try {
            // The copy made through toString keeps the request fields out of activity, so a failed
            // save can be retried from the same form.
            JSONObject params = new JSONObject(activity.toString());
            params.put("method", isSettingMode ? "updateActivity" : "newActivity");
            params.put("idno", userInfo.getIdno());
            params.put("schno", userInfo.getSchoolNo());
            params.put("prog_dir", "app-ipoint2");
            // the reason types with the reasons the 事由 tab holds for them
            JSONArray types = new JSONArray();
            // Each valid type takes its reasons from IpointCommon's map by type_id; a type with no
            // entry is sent with an empty reason_list.
            for (Object type : IpointCommon.getValidTypes()) {
                List reasons = (List) IpointCommon.getReasonListMap().get(((JSONObject) type).optString("type_id"));
                // Parsing type.toString() copies the type, so adding reason_list leaves the object
                // held by IpointCommon unchanged.
                types.put(new JSONObject(type.toString()).put("reason_list", new JSONArray(reasons != null ? reasons : new ArrayList())));
            }
            params.put("reason_type_list", types);
            String path = isSettingMode ? "web-ipoint/service/oauth_data/ipoint/update" : "web-ipoint/service/oauth_data/ipoint/insert";
            new ApiRequest3(this).request("saveActivity", session.getTargetUrlBase(), path, params, session.getAccessToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess2(String apiName, String callbackKey, JSONObject extra, JSONArray result) throws JSONException {
        AppLog.debug(logTag, "ApiName = " + apiName + " result = " + result);
        Activity host = getActivity();
        // The user may have left the screen before the reply arrives; then nothing is shown.
        if (host == null) return;
        Toast.makeText(host, isSettingMode ? "活動設定已儲存" : "活動建立成功", Toast.LENGTH_SHORT).show();
        host.finish();
    }

    @Override
    public void onFailure(String apiName, String callbackKey, JSONObject result) {
        Activity host = getActivity();
        if (host == null) return;
        String message = result != null ? result.optString("message", getString(R.string.unkoown_error)) : getString(R.string.unkoown_error);
        new AlertDialog.Builder(host)
                .setTitle(R.string.error)
                .setMessage(message.substring(message.indexOf(":") + 1))
                .setPositiveButton(R.string.confirm, null)
                .show();
    }
}
