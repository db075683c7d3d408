/*
 * Form for a new repair request inside MaintainActivity, with a location spinner, a reason
 * spinner, a content field and an optional photo. The lists come from the activity: activeLibNames
 * for locations and getRepairReasonMap for reasons. The photo picker is started on the activity,
 * and the chosen path is stored in imageInfo with hasImage raised. save() checks the form, builds
 * the request from the activity's activeLibs and appConfig, shows progress and sends it through
 * MaintainApi.
 */
package tw.com.gartavan.app.scss12.schapp.models.maintain;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import java.util.ArrayList;
import java.util.List;

import app.api.MaintainApi;
import app.core.AppGlobals;
import app.date.DateTools;
import app.download.FileUtil;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * 新增報修：地點、原因、內容與一張照片。save() 送出，照片於新增成功後由 MaintainActivity 上傳。
 */
public class MaintainFragment_add extends Fragment {
    /**
     * Request code of the image picker; the result must come back with this code to be handled.
     */
    static final int REQUEST_IMAGE = 9301;
    /** 新增時是否附加照片 */
    public static boolean hasImage = false;
    /** 附加照片的檔案路徑 */
    public String imageInfo;
    private Spinner libSpinner, reasonSpinner;
    private EditText contentEdit;
    private TextView imageText;
    /**
     * Reason labels in the order the spinner shows them; the spinner position indexes this list in
     * save().
     */
    private final List<String> reasonNames = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_maintain_add, container, false);
        MaintainActivity activity = (MaintainActivity) requireActivity();
        // hasImage is static, so it is reset each time the form view is built, so an earlier
        // form's photo does not carry over.
        hasImage = false;
        libSpinner = root.findViewById(R.id.spinner_maintain_lib);
        reasonSpinner = root.findViewById(R.id.spinner_maintain_reason);
        contentEdit = root.findViewById(R.id.et_maintain_content);
        imageText = root.findViewById(R.id.tv_maintain_image);
        // With no location names the spinner is empty, and save() then sees position -1 and
        // refuses to send.
        String[] libNames = MaintainActivity.activeLibNames == null ? new String[0] : MaintainActivity.activeLibNames;
        libSpinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, libNames));
        reasonNames.clear();
        // Spinner labels are the map's keys in its iteration order; save() turns the chosen label
        // back into the map value.
        for (Object key : activity.getRepairReasonMap().keySet()) reasonNames.add((String) key);
        reasonSpinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, reasonNames));
        root.findViewById(R.id.tv_maintain_pick_image).setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            // The activity, not the fragment, starts the picker, so the result reaches this
            // fragment's onActivityResult only if the activity passes it on.
            activity.startActivityForResult(intent, REQUEST_IMAGE);
        });
        return root;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Cancelled picks, other request codes and results without a URI change nothing.
        if (requestCode == REQUEST_IMAGE && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            imageInfo = FileUtil.getPath(requireContext(), data.getData());
            // FileUtil.getPath may give null; then hasImage is false and the label is cleared.
            hasImage = imageInfo != null;
            // Shows only the file name, e.g. "/sdcard/DCIM/a.jpg" gives "a.jpg"; a path without a
            // slash is shown whole.
            imageText.setText(hasImage ? imageInfo.substring(imageInfo.lastIndexOf("/") + 1) : "");
        }
    }

    public void save() {
        MaintainActivity activity = (MaintainActivity) requireActivity();
        int libIndex = libSpinner.getSelectedItemPosition();
        // An empty spinner gives -1; blank or whitespace-only content also stops the save with a
        // toast.
        if (libIndex < 0 || StringUtil.isBlank(contentEdit.getText().toString())) {
            Toast.makeText(activity, "請選擇地點並輸入報修內容", Toast.LENGTH_SHORT).show();
            return;
        }
        AppGlobals session = AppGlobals.getInstance();
        JSONObject params = new JSONObject();
        try {
            // The spinner index is used on activeLibs, so activeLibs and activeLibNames must list
            // the same locations in the same order.
            params.put("lib_no", activity.activeLibs.getJSONObject(libIndex).optString("no"));
            // Sends the map value for the chosen label, or an empty string when there are no
            // reasons.
            params.put("reason", reasonNames.isEmpty() ? "" : activity.getRepairReasonMap().get(reasonNames.get(reasonSpinner.getSelectedItemPosition())));
            params.put("content", contentEdit.getText().toString());
            // Every new request is sent with the fixed status "01".
            params.put("status", "01");
            params.put("apply_date", DateTools.currentTimestamp(8));
            params.put("apply_teaid", activity.appConfig.getUserId());
            params.put("apply_name", activity.appConfig.getName());
        } catch (Exception e) {
            // Any failure while building params is only printed, and the request below is still
            // sent with the keys set so far.
            e.printStackTrace();
        }
        // The progress indicator is shown before the request is sent.
        activity.showProgress();
        new MaintainApi(activity).insertMaintainDetail(session.getApiUrl(), params, session.getAccessToken());
    }
}
