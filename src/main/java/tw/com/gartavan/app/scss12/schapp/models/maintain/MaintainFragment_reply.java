/*
 * Shows one repair record with status, factory and reply fields, plus an optional image pick.
 * newInstance stores the record as JSON text in the arguments. onCreateView parses it, resets the
 * static image fields, sets the static detailId from the record's id and fills the spinners from
 * MaintainActivity's status map and factory names. Image picks come back through onActivityResult
 * into the static fields, which other classes can read without an instance. submit assembles the
 * update parameters and posts them through MaintainApi without waiting for a reply.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.api.MaintainApi;
import app.core.AppGlobals;
import app.date.DateTools;
import app.download.FileUtil;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * 報修紀錄與回覆：顯示紀錄，回覆狀態、廠商、內容與一張照片；照片於更新成功後由 MaintainActivity 上傳。
 */
public class MaintainFragment_reply extends Fragment {
    /**
     * Request code for the image chooser; onActivityResult acts only on this code.
     */
    static final int REQUEST_IMAGE = 9302;
    /**
     * These fields are static, so the picked image and the record id are shared across instances;
     * onCreateView resets them for each new reply screen.
     */
    public static boolean hasImage = false;
    public static String imageInfo;
    public static long detailId;
    private JSONObject record = new JSONObject();
    private Spinner statusSpinner, factorySpinner;
    private EditText replyEdit;
    private TextView imageText;
    private final List<String> statusNames = new ArrayList<>();

    public static MaintainFragment_reply newInstance(JSONObject record) {
        MaintainFragment_reply fragment = new MaintainFragment_reply();
        Bundle args = new Bundle();
        // The record is passed as a string so it travels in the fragment arguments, which are kept
        // when the fragment is recreated.
        args.putString("record", record.toString());
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_maintain_reply, container, false);
        MaintainActivity activity = (MaintainActivity) requireActivity();
        // If parsing fails, the record stays an empty object, so detailId becomes 0 and every
        // shown field is empty.
        try {
            record = new JSONObject(requireArguments().getString("record"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        hasImage = false;
        imageInfo = null;
        detailId = record.optLong("id");
        ((TextView) root.findViewById(R.id.tv_maintain_detail)).setText(String.format("%s %s\n%s\n%s：%s",
                record.optString("apply_date"), activity.getLibName(record.optString("lib_no")), record.optString("content"),
                activity.getRepairReasonKey(record.optString("reason")), activity.getStatusCodeKey(record.optString("status"))));
        statusSpinner = root.findViewById(R.id.spinner_maintain_status);
        factorySpinner = root.findViewById(R.id.spinner_maintain_factory);
        replyEdit = root.findViewById(R.id.et_maintain_reply);
        imageText = root.findViewById(R.id.tv_maintain_image);
        statusNames.clear();
        // submit maps the spinner position back through statusNames, so the list must keep the
        // order built here. The keys are cast, so the map's keys must be strings.
        for (Object key : activity.getStatusCodeMap().keySet()) statusNames.add((String) key);
        statusSpinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, statusNames));
        // Without factory names the spinner is empty and its selected item is null, so submit then
        // sends no factory_id.
        String[] factories = MaintainActivity.factoryNames == null ? new String[0] : MaintainActivity.factoryNames;
        factorySpinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, factories));
        root.findViewById(R.id.tv_maintain_pick_image).setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            activity.startActivityForResult(intent, REQUEST_IMAGE);
        });
        root.findViewById(R.id.tv_maintain_reply_submit).setOnClickListener(v -> submit());
        return root;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (requestCode == REQUEST_IMAGE && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            imageInfo = FileUtil.getPath(requireContext(), data.getData());
            // A path that FileUtil cannot resolve sets hasImage to false and clears the label.
            hasImage = imageInfo != null;
            // Only the file name is shown: "/a/b/photo.jpg" gives "photo.jpg". A path with no
            // slash gives lastIndexOf -1, so the whole string shows.
            imageText.setText(hasImage ? imageInfo.substring(imageInfo.lastIndexOf("/") + 1) : "");
        }
    }

    private void submit() {
        MaintainActivity activity = (MaintainActivity) requireActivity();
        AppGlobals session = AppGlobals.getInstance();
        JSONObject params = new JSONObject();
        try {
            params.put("id", detailId);
            // With no status names there is nothing to look up, and the spinner position would be
            // -1.
            if (!statusNames.isEmpty()) {
                params.put("status", activity.getStatusCodeMap().get(statusNames.get(statusSpinner.getSelectedItemPosition())));
            }
            if (factorySpinner.getSelectedItem() != null) {
                // The factory id is looked up in factoryIdMap by the factory name shown in the
                // spinner.
                params.put("factory_id", MaintainActivity.factoryIdMap.opt((String) factorySpinner.getSelectedItem()));
            }
            params.put("reply", replyEdit.getText().toString());
            params.put("reply_date", DateTools.currentTimestamp(8));
            params.put("reply_teaid", activity.appConfig.getUserId());
        } catch (Exception e) {
            e.printStackTrace();
        }
        new MaintainApi(activity).updateMaintainDetail(session.getApiUrl(), params, session.getAccessToken());
    }
}
