package tw.com.gartavan.app.scss12.schapp.models.leave_agent_new;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import com.google.android.flexbox.FlexboxLayout;

import app.core.AppLog;
import app.core2.ContactRepository;
import app.download.DownloadCallback;
import app.download.DownloadUtil;
import app.listener.UploadResultListener;
import base.BaseActivity;
import headshot.PermissionChecker;
import user.ContactInfo;
import user.UserInfo;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

/**
 * Leave application form with deputy selection. Each pick is written into formData under the keys
 * that are sent with the form, and the labels are shown in the matching text views.
 */
public class NewLeaveAgentApply2 extends BaseActivity implements UploadResultListener, DownloadCallback {

    private AlleTextView holdDeptText;
    private FlexboxLayout attachFlex;
    private LinearLayout contentLayout;
    private CheckBox halfDayCheck;
    private CheckBox fullDayCheck;
    private CheckBox confirmCheckBox;
    private CheckBox[] checkBoxArray;
    private UserInfo userInfo;
    private PermissionChecker permissionChecker;
    private LinearLayout extraLayout;
    private CheckBox optionCheckBox;
    private LinearLayout abroadLayout;
    private String countryCode;
    private LinearLayout cycleDateLayout;
    private AlleTextView dateRangeText;
    private String amAttachHour;
    private EditText abroadMemoEdit;
    private String pendingType;
    private AlleTextView altPosText;
    private AlleTextView altNameView;
    private AlleTextView specDateText;
    private AlleTextView actualDateText;
    private AlleTextView altDeptText;
    private final String logTag;
    private JSONObject formData;
    private JSONArray leaveTypes;
    private HashMap leaveTypeMap;
    private JSONArray balanceArray;
    private JSONArray altList;
    private JSONArray fileArray;
    private JSONArray cycleDateArray;
    private JSONArray extraArray;
    private JSONArray attachmentArray;
    private String endDateValue;
    private final String[] abroadOptions;
    private List allPersons;
    private final List approvedItems;
    private final List leaveTypeChoices;
    private final List holdItems;
    private int choiceIndex;
    private JSONObject appConfig;
    private boolean isEditMode;
    private JSONArray bereavementTargets;
    private JSONArray cacheArray;

    /**
     * Shows a single-choice dialog for the given form field and stores the selection in the form data.
     */
    private void showChoiceDialog(String key) {
        String title = "";
        String[] options = new String[]{};
        String reqNo;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch (key) {
            case "leave_type":
                title = "選擇請假類別";
                options = new String[leaveTypes.length()];
                for (int i = 0; i < leaveTypes.length(); i++) {
                    JSONObject leaveItem = leaveTypes.optJSONObject(i);
                    options[i] = leaveItem.has("name") ? leaveItem.optString("name") : "";
                }

                break;
            case "leave_sub_type":
                reqNo = formData.optString("reqclassify_no");
                // Leave type "12" uses the bereavement target list, and the pick is stored as
                // "object" instead of "spec_type".
                if (reqNo.equals("12")) {
                    title = "選擇喪亡對象";
                    options = new String[bereavementTargets.length()];
                    for (int i = 0; i < bereavementTargets.length(); i++) {
                        JSONObject leaveItem = bereavementTargets.optJSONObject(i);
                        options[i] = leaveItem.optString("name");
                    }
                } else {
                    title = "選擇請假子類別";

                    // Only entries whose "no" matches the chosen leave type get a label.
                    options = new String[extraArray.length()];
                    for (int i = 0; i < extraArray.length(); i++) {
                        JSONObject leaveItem = extraArray.optJSONObject(i);
                        String label = leaveItem.optString("label");
                        String code = leaveItem.optString("no");
                        if (code.equals(reqNo)) {
                            options[i] = label;
                        }
                    }
                }
                break;
            case "hold_dept":
                title = "選擇導護代理處室";
                // "外聘教師" is added as one extra final item only when there are external teachers.
                // With 4 departments and a non-empty cacheArray there are 5 options, and index 4
                // is the external entry. The click handler checks the text before it indexes the
                // department list, so that extra index is never read from it.
                options = new String[balanceArray.length() + (cacheArray.length() > 0 ? 1 : 0)];
                for (int i = 0; i < balanceArray.length(); i++) {
                    JSONObject deptItem = balanceArray.optJSONObject(i);
                    options[i] = deptItem.has("dept_name") ? deptItem.optString("dept_name") : "";
                }
                if (cacheArray.length() > 0) {
                    options[options.length - 1] = "外聘教師";
                }
                break;
            case "hold_name":
                HashMap<String, String> posMap = new HashMap<>();
                title = "選擇導護代理人員";
                StringBuilder code = new StringBuilder();
                // Builds a SQL-style IN list of distinct position ids, e.g. ids A1, B2, A1 give
                // "'A1','B2',". The trailing comma is cut below. posMap keeps the first name seen
                // for each id.
                for (int i = 0; i < fileArray.length(); i++) {
                    JSONObject obj = fileArray.optJSONObject(i);
                    // Both "pos_id" and "posid" are accepted. After a pick, fileArray is rebuilt
                    // with "posid" entries, so opening this dialog again still finds the ids.
                    String pos_id = obj.has("pos_id") ? obj.optString("pos_id") : (obj.has("posid") ? obj.optString("posid") : "");
                    String pos_name = obj.has("pos_name") ? obj.optString("pos_name") : (obj.has("posname") ? obj.optString("posname") : "");
                    if (!posMap.containsKey(pos_id)) {
                        posMap.put(pos_id, pos_name);
                        code.append("'");
                        code.append(pos_id);
                        code.append("',");
                    }
                }
                if (!code.toString().equals("")) {
                    code = new StringBuilder(code.substring(0, code.length() - 1));
                    ContactRepository contactRepository = ContactRepository.getInstance(NewLeaveAgentApply2.this);
                    List<ContactInfo> list = contactRepository.queryByPositions(code.toString(), userInfo.getSchoolCode());
                    // Removes the applicant from the candidates by account id. The check is
                    // skipped when the account id is null or empty.
                    String myPosID = userInfo.getAccountId();
                    for (int i = 0; i < list.size(); i++) {
                        String posID = list.get(i).getAccountId();
                        if (myPosID != null && !myPosID.isEmpty() && myPosID.equals(posID)) {
                            list.remove(i);
                        }

                    }
                    options = new String[list.size()];
                    // fileArray is replaced by one entry per person, in the same order as options.
                    // The hold_name click reads this array by index through getHoldPosList, and it
                    // needs the posid, posidName, teaid and teaName keys.
                    fileArray = new JSONArray();
                    for (int i = 0; i < list.size(); i++) {
                        String teaName = list.get(i).getName();
                        String posID = list.get(i).getPosId();
                        // teaid is stored as text and turned back into an int with
                        // Integer.parseInt when the person is picked.
                        String teaID = String.valueOf(list.get(i).getTeaId());
                        options[i] = teaName;
                        JSONObject item = new JSONObject();
                        try {
                            item.put("posid", posID);
                            item.put("posidName", posMap.get(posID));
                            item.put("teaid", teaID);
                            item.put("teaName", teaName);
                            fileArray.put(item);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    if ("外聘教師".equals(holdDeptText.getText().toString())) {
                        options = new String[cacheArray.length()];
                        for (int i = 0; i < cacheArray.length(); i++) {
                            JSONObject deptItem = cacheArray.optJSONObject(i);
                            options[i] = deptItem.optString("out_name");
                        }
                    }
                }
                break;
            case "reason":
                title = "選擇請假事由";
                // Slot 0 is always "其他" (other), so reason entries move up by one. Three reasons
                // give four options, and the reason at index 2 appears as option 3. The click
                // handler shows the free-text remark only for index 0.
                options = new String[attachmentArray.length() + 1];
                options[0] = "其他";
                for (int i = 1; i < attachmentArray.length() + 1; i++) {
                    JSONObject deptItem = attachmentArray.optJSONObject(i - 1);
                    options[i] = deptItem.optString("reason");
                }
                break;

            case "alt_dept":
                title = "選擇職務代理處室";
                options = new String[balanceArray.length() + (cacheArray.length() > 0 ? 1 : 0)];
                for (int i = 0; i < balanceArray.length(); i++) {
                    JSONObject deptItem = balanceArray.optJSONObject(i);
                    options[i] = deptItem.has("dept_name") ? deptItem.optString("dept_name") : "";
                }
                if (cacheArray.length() > 0) {
                    options[options.length - 1] = "外聘教師";
                }

                break;
            case "alt_name":
                HashMap<String, String> posMap3 = new HashMap<>();
                title = "選擇職務代理人員";
                StringBuilder code2 = new StringBuilder();
                for (int i = 0; i < altList.length(); i++) {
                    JSONObject obj = altList.optJSONObject(i);
                    String pos_id = obj.has("pos_id") ? obj.optString("pos_id") : (obj.has("posid") ? obj.optString("posid") : "");
                    String pos_name = obj.has("pos_name") ? obj.optString("pos_name") : (obj.has("posname") ? obj.optString("posname") : "");
                    if (!posMap3.containsKey(pos_id)) {
                        posMap3.put(pos_id, pos_name);
                        code2.append("'");
                        code2.append(pos_id);
                        code2.append("',");
                    }
                }
                AppLog.debug(logTag, "constr = " + code2);
                if (!code2.toString().equals("")) {
                    code2 = new StringBuilder(code2.substring(0, code2.length() - 1));
                    ContactRepository contactRepository = ContactRepository.getInstance(NewLeaveAgentApply2.this);
                    List<ContactInfo> list = contactRepository.queryByPositions(code2.toString(), userInfo.getSchoolCode());
                    String myPosID = userInfo.getAccountId();
                    for (int i = 0; i < list.size(); i++) {
                        String posID = list.get(i).getAccountId();
                        if (myPosID != null && !myPosID.isEmpty() && myPosID.equals(posID)) {
                            list.remove(i);
                        }

                    }
                    options = new String[list.size()];
                    altList = new JSONArray();
                    for (int i = 0; i < list.size(); i++) {
                        String teaName = list.get(i).getName();
                        String posID = list.get(i).getPosId();
                        String teaID = String.valueOf(list.get(i).getTeaId());
                        options[i] = teaName;
                        JSONObject item = new JSONObject();
                        try {
                            item.put("posid", posID);
                            item.put("posidName", posMap3.get(posID));
                            item.put("teaid", teaID);
                            item.put("teaName", teaName);
                            altList.put(item);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    if ("外聘教師".equals(altDeptText.getText().toString())) {
                        options = new String[cacheArray.length()];
                        for (int i = 0; i < cacheArray.length(); i++) {
                            JSONObject deptItem = cacheArray.optJSONObject(i);
                            options[i] = deptItem.optString("out_name");
                        }
                    }
                }
                break;
            // Unknown keys open no dialog.
            default:
                return;
        }

        builder.setTitle(title);
        // Effectively final copy, so the click listener can read the options that were shown.
        String[] finalOptions = options;
        // The index passed back is used directly as an index into the array each case reads. The
        // options built above must therefore keep the same order as that array, with no entries
        // skipped or reordered. -1 means no item starts out selected.
        builder.setSingleChoiceItems(options, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog is closed before any parsing. A JSONException thrown by getJSONObject
                // or getString in the cases below then ends the pick without writing more fields,
                // and the dialog does not stay open.
                dialog.dismiss();
                try {

                    switch (key) {
                        case "leave_type":
                            JSONObject item = getLeaveTypes(NewLeaveAgentApply2.this).optJSONObject(which);
                            String no = item.optString("no");
                            String name = item.optString("name");
                            getReasonText2(NewLeaveAgentApply2.this).setText(name);
                            getFormData(NewLeaveAgentApply2.this).put("reqclassify_name", name);
                            getFormData(NewLeaveAgentApply2.this).put("reqclassify_no", no);
                            getApproverText(NewLeaveAgentApply2.this).setText("選擇請假子類別");
                            // The sub type depends on the leave type, so an earlier sub type
                            // choice is cleared and its label reset whenever the leave type
                            // changes.
                            getFormData(NewLeaveAgentApply2.this).remove("spec_type");
                            triggerApplyLeaveType(NewLeaveAgentApply2.this);
                            break;
                        case "leave_sub_type":
                            String reqclassify_no = getFormData(NewLeaveAgentApply2.this).optString("reqclassify_no");
                            if (reqclassify_no.equals("12")) {
                                JSONObject item2 = getFullList(NewLeaveAgentApply2.this).optJSONObject(which);
                                String code = item2.optString("code");
                                String name2 = item2.optString("name");
                                getApproverText(NewLeaveAgentApply2.this).setText(name2);
                                getFormData(NewLeaveAgentApply2.this).put("object", code);

                            } else {
                                JSONObject item2 = getItemsArray(NewLeaveAgentApply2.this).optJSONObject(which);
                                String label = item2.optString("label");
                                String value = item2.optString("value");
                                getApproverText(NewLeaveAgentApply2.this).setText(label);
                                getFormData(NewLeaveAgentApply2.this).put("spec_type", value);
                                // For leave type "14", sub type "3" needs an extra date. The label
                                // comes from that type's config and falls back to "事實發生日" when the
                                // config has none.
                                if (reqclassify_no.equals("14")) {
                                    if (value.equals("3")) {
                                        JSONObject mm = (JSONObject) getLeaveTypeMap(NewLeaveAgentApply2.this).get(reqclassify_no);
                                        String turedate_desc = mm.optString("turedate_desc", "事實發生日");
                                        getCycleDateLayout(NewLeaveAgentApply2.this).setVisibility(View.VISIBLE);
                                        getSpecDateText(NewLeaveAgentApply2.this).setText(turedate_desc);

                                    } else {
                                        getCycleDateLayout(NewLeaveAgentApply2.this).setVisibility(View.GONE);
                                    }
                                }
                            }

                            break;
                        case "alt_dept":
                            if ("外聘教師".equals(finalOptions[which])) {
                                getTitleText(NewLeaveAgentApply2.this).setText("外聘教師");
                                // "reqout" marks an external deputy department. In org.json,
                                // putting null removes the key, so the department name is dropped
                                // rather than stored as null.
                                getFormData(NewLeaveAgentApply2.this).put("alt_dept", "reqout");
                                getFormData(NewLeaveAgentApply2.this).put("alt_dept_name", null);
                                setHourArray(NewLeaveAgentApply2.this, new JSONArray());
                            } else {
                                JSONObject person = getPersonArray(NewLeaveAgentApply2.this).optJSONObject(which);
                                String dept_id = person.optString("dept_id");
                                String dept_name = person.optString("dept_name");
                                setHourArray(NewLeaveAgentApply2.this, person.optJSONArray("positions") == null ? new JSONArray() : person.optJSONArray("positions"));
                                getTitleText(NewLeaveAgentApply2.this).setText(dept_name);
                                getFormData(NewLeaveAgentApply2.this).put("alt_dept", dept_id);
                                getFormData(NewLeaveAgentApply2.this).put("alt_dept_name", dept_name);
                            }
                            // A new department makes any previously chosen deputy invalid, so the
                            // person fields are cleared and the person label reset.
                            getSummaryText(NewLeaveAgentApply2.this).setText("選擇人員");
                            getFormData(NewLeaveAgentApply2.this).remove("alt_posid");
                            getFormData(NewLeaveAgentApply2.this).remove("alt_posid_name");
                            getFormData(NewLeaveAgentApply2.this).remove("req_alt");
                            getFormData(NewLeaveAgentApply2.this).remove("req_alt_name");
                            break;
                        case "alt_name":
                            getSummaryText(NewLeaveAgentApply2.this).setText(finalOptions[which]);
                            // The department label decides which list the index refers to. For
                            // external teachers the stored value is the list entry's "id", which
                            // optInt turns into 0 when it is missing. The position fields are
                            // removed.
                            if ("外聘教師".equals(getTitleText(NewLeaveAgentApply2.this).getText().toString())) {
                                JSONObject person = getJsonItems(NewLeaveAgentApply2.this).optJSONObject(which);
                                getFormData(NewLeaveAgentApply2.this).put("alt_posid", null);
                                getFormData(NewLeaveAgentApply2.this).put("alt_posid_name", null);
                                getFormData(NewLeaveAgentApply2.this).put("req_alt", person.optInt("id"));
                                getFormData(NewLeaveAgentApply2.this).put("req_alt_name", null);
                            } else {
                                JSONObject item2 = getAltList(NewLeaveAgentApply2.this).getJSONObject(which);
                                String teaName = item2.getString("teaName");
                                String posidName = item2.getString("posidName");
                                String posid = item2.getString("posid");
                                String teaID = item2.getString("teaid");

                                getFormData(NewLeaveAgentApply2.this).put("alt_posid", posid);
                                getFormData(NewLeaveAgentApply2.this).put("alt_posid_name", posidName);
                                getFormData(NewLeaveAgentApply2.this).put("req_alt", Integer.parseInt(teaID));
                                getFormData(NewLeaveAgentApply2.this).put("req_alt_name", teaName);
                                // Only internal staff trigger a detail load, and it is tagged
                                // "alt" so the result is applied to the deputy.
                                loadPersonDetail(teaID, "alt");

                            }
                            break;
                        case "hold_dept":
                            if ("外聘教師".equals(finalOptions[which])) {
                                getStartDateText(NewLeaveAgentApply2.this).setText("外聘教師");
                                getFormData(NewLeaveAgentApply2.this).put("hold_dept", "reqout");
                                getFormData(NewLeaveAgentApply2.this).put("hold_dept_name", null);
                                setFileArray(NewLeaveAgentApply2.this, new JSONArray());
                            } else {
                                JSONObject person = getPersonArray(NewLeaveAgentApply2.this).optJSONObject(which);
                                String dept_id = person.optString("dept_id");
                                String dept_name = person.optString("dept_name");
                                setFileArray(NewLeaveAgentApply2.this, person.optJSONArray("positions") == null ? new JSONArray() : person.optJSONArray("positions"));
                                getStartDateText(NewLeaveAgentApply2.this).setText(dept_name);
                                getFormData(NewLeaveAgentApply2.this).put("hold_dept", dept_id);
                                getFormData(NewLeaveAgentApply2.this).put("hold_dept_name", dept_name);
                            }
                            // Same reset as for the deputy: changing the duty department clears
                            // the chosen duty person.
                            getEndDateText(NewLeaveAgentApply2.this).setText("選擇人員");
                            getFormData(NewLeaveAgentApply2.this).remove("hold_posid");
                            getFormData(NewLeaveAgentApply2.this).remove("hold_posid_name");
                            getFormData(NewLeaveAgentApply2.this).remove("req_hold");
                            getFormData(NewLeaveAgentApply2.this).remove("req_hold_name");
                            break;
                        case "hold_name":
                            getEndDateText(NewLeaveAgentApply2.this).setText(finalOptions[which]);
                            if ("外聘教師".equals(getStartDateText(NewLeaveAgentApply2.this).getText().toString())) {
                                JSONObject person = getJsonItems(NewLeaveAgentApply2.this).optJSONObject(which);
                                getFormData(NewLeaveAgentApply2.this).put("hold_posid", null);
                                getFormData(NewLeaveAgentApply2.this).put("req_hold", person.optInt("id"));
                                getFormData(NewLeaveAgentApply2.this).put("req_hold_name", null);
                            } else {
                                JSONObject item2 = getHoldPosList(NewLeaveAgentApply2.this).getJSONObject(which);
                                String teaName = item2.getString("teaName");
                                String posidName = item2.getString("posidName");
                                String posid = item2.getString("posid");
                                String teaID = item2.getString("teaid");

                                getFormData(NewLeaveAgentApply2.this).put("hold_posid", posid);
                                getFormData(NewLeaveAgentApply2.this).put("hold_posid_name", posidName);
                                getFormData(NewLeaveAgentApply2.this).put("req_hold", Integer.parseInt(teaID));
                                getFormData(NewLeaveAgentApply2.this).put("req_hold_name", teaName);
                                // Tagged "hold" so the loaded detail is applied to the duty
                                // substitute rather than the deputy.
                                loadPersonDetail(teaID, "hold");

                            }
                            break;
                        case "reason":
                            getBalanceText(NewLeaveAgentApply2.this).setText(finalOptions[which]);
                            if (which == 0) {
                                getRemarkEdit(NewLeaveAgentApply2.this).setVisibility(View.VISIBLE);

                            } else {
                                getRemarkEdit(NewLeaveAgentApply2.this).setVisibility(View.GONE);
                            }
                            break;


                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    /**
     * Returns the person list rebuilt by the hold_name dialog, so dialog indexes map straight onto
     * it.
     */
    static JSONArray getHoldPosList(NewLeaveAgentApply2 apply) {
        return apply.fileArray;
    }

    static AlleTextView getActualDateText(NewLeaveAgentApply2 apply) {
        return apply.actualDateText;
    }

    private void startDownload(String url, String fileName) {
        DownloadUtil.download(this, url, fileName);
    }

    static PermissionChecker getPermissionChecker(NewLeaveAgentApply2 apply) {
        return apply.permissionChecker;
    }

    static AlleTextView getSpecDateText(NewLeaveAgentApply2 apply) {
        return apply.specDateText;
    }

    /**
     * Does nothing when mac_url is blank. A URL that no app can open is logged and reported in a
     * dialog, not thrown.
     */
    private void openMacUrl() {
        String url = appConfig.optString("mac_url");
        if (!StringUtil.isBlank(url)) {
            try {
                startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
                return;
            } catch (Exception e) {
                AppLog.error(logTag, "openMacUrl failed", e);
                showErrorDialog(getString(tw.com.gartavan.app.scss12.yunlinschapp.R.string.notice),
                        "無法開啟連結");
                return;
            }
        }
    }
}
