package tw.com.gartavan.app.scss12.schapp.models.leave_agent_new;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import base.BaseActivity;
import app.core.AppGlobals;
import app.download.DownloadCallback;
import app.download.FileUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import app.listener.UploadResultListener;
import org.json.JSONArray;
import org.json.JSONObject;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import app.ui.ViewStyler;

public class NewLeaveAgentApply2 extends BaseActivity implements
        UploadResultListener,
        DownloadCallback {

    private final String[] leaveSubTypes;
    private final int[] checkBoxValues;
    private CheckBox confirmCheckBox;
    private CheckBox[] checkBoxArray;
    private CheckBox confirmCheck;
    private int choiceIndex;
    private int countValue;
    private final List allPersons;
    private final List leaveTypeChoices;
    private final List approvedItems;
    private List selectedItems;
    private Map colorMap;
    private float marginFull;
    private float dayCountF;
    private float cornerRadius;
    private final int maxDays;
    private AppGlobals apiClient;
    private FileUtil dialogHelper;
    private ViewStyler viewStyler;
    private JSONArray leaveTypes;
    private JSONArray balanceArray;
    private JSONArray altList;
    private JSONObject detailJson;
    private JSONObject formData;
    private JSONObject appConfig;
    private AlleTextView reasonText;
    private AlleTextView dateText;
    private AlleTextView amountText;
    private EditText reasonEdit;
    private AlleTextView leaveTypeText;
    private AlleTextView typeText;
    private AlleTextView altNameText;
    private AlleTextView altDeptText;
    private AlleTextView holdNameText;
    private AlleTextView holdDeptText;
    private AlleTextView statusText;
    private AlleTextView approverText;
    private LinearLayout abroadLayout2;
    private ArrayList externalPersons;
    private int currentPage;
    private int nationIndex;
    private HashMap attachmentMap;
    private String pendingType;
    private String currentSubType;
    private boolean abroadNoticeLoaded;
    private HashMap leaveTypeMap;
    private String pendingMessage;
    private int attachMode;

    private void onModeFourClicked(View view) {
        attachMode = 4;
        showImageSourceDialog();
    }

    private void onModeThreeClicked(View view) {
        attachMode = 3;
        showImageSourceDialog();
    }

    private void onRangeSelected(String url, String fileName, View view) {
        requestDownloadFile(url, fileName);
    }

    private void onSelectAllClicked(View view) {
        // Every box takes the master box's state before the sub type is rebuilt.
        boolean checked = confirmCheckBox.isChecked();
        for (CheckBox cb : checkBoxArray) {
            cb.setChecked(checked);
        }
        refreshSelectedTypes();
    }

    private void onRefreshClicked(View view) {
        // The master box is synced first so it matches the individual boxes.
        syncSelectAllCheckBox();
        refreshSelectedTypes();
    }

    private void onEditClicked(View view) {
        validateAndSubmit();
    }

    private void onBackClicked(View view) {
        closeScreen();
    }

    private void onReloadClicked(View view) {
        reloadPage();
    }

    private void closeScreen() {
        finish();
    }

    private void selectLeaveType(int position) {
        // Only positions 0 and 1 read leaveSubTypes. Any other position shows abroadLayout2 and
        // never touches the array.
        if (position == 0 || position == 1) {
            String subType = leaveSubTypes[position];
            // The confirmation and photos are cleared before the new rule is requested, so nothing
            // from the previous sub type carries over.
            confirmCheck.setChecked(false);
            clearPhotoPaths();
            abroadLayout2.setVisibility(View.GONE);
            // The notice is requested only while abroadNoticeLoaded is false, but the rule is
            // requested on every selection.
            if (!abroadNoticeLoaded) {
                requestAbroadNotice(subType);
            }
            requestRegRule(subType);
        } else {
            resetAbroadViews();
            abroadLayout2.setVisibility(View.VISIBLE);
        }
    }

    // Joins the values of the checked boxes with "_" into the current sub type
    private void refreshSelectedTypes() {
        StringBuilder type = new StringBuilder();
        // checkBoxValues is read at the same index as checkBoxArray, so it needs at least as many
        // entries. For example, values {2,5,7} with the first and last boxes checked give "2_7".
        for (int i = 0; i < checkBoxArray.length; i++) {
            if (checkBoxArray[i].isChecked()) {
                // The separator goes only between entries, so a single checked box yields just its
                // value.
                if (type.length() > 0) {
                    type.append("_");
                }
                type.append(checkBoxValues[i]);
            }
        }
        currentSubType = type.toString();
        // With nothing checked there is no sub type to check, so the duration views are reset
        // instead of running the duplicate check.
        if (currentSubType.isEmpty()) {
            resetDurationViews();
        } else {
            checkDuplicateLeave();
        }
    }

}
