/*
 * Lists the devices registered for the account and removes devices other than this one. onCreate
 * sets up the list and calls requestDevices, which sends appid, idno and the version id as
 * getUserDevices; onSuccess2 stores the reply in devices and redraws. Confirming a removal sends
 * the row's id and deviceid as deleteUserDevice. A successful delete requests the list again
 * rather than editing it locally, and a failure of either call shows the server's message in a
 * dialog.
 */
package tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.setting;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.ApiRequest3;
import app.core.AppGlobals;
import app.core2.AccountManager;
import app.listener.ApiCallback;

import base.BaseActivity;

import user.UserInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * Device management (裝置管理): the devices registered for this account on the central server.
 * Any device but this one can be removed, which unregisters it there.
 */
public class DeviceManagerActivity extends BaseActivity implements ApiCallback {

    private AppGlobals session;
    private UserInfo userInfo;
    private RecyclerView recyclerView;
    private AlleTextView noDataText;
    /**
     * Each getUserDevices reply replaces the whole array; the adapter reads it by position.
     */
    private JSONArray devices = new JSONArray();

    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null, -1, v -> finish()));
        navigationBar.setTitle("裝置管理");
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, navigationBar);
        } else {
            ft.replace(R.id.modeltopLayout, navigationBar);
        }
        ft.commit();
    }

    private void requestDevices() {
        try {
            JSONObject para = new JSONObject();
            para.put("appid", session.getAppId());
            para.put("idno", userInfo.getIdno());
            para.put("version_id", getString(R.string.maintain_version_id));
            // Sent to the fixed server base. The reply arrives in onSuccess2 or onFailure under
            // the name getUserDevices.
            new ApiRequest3(this).request("getUserDevices", session.getFixedUrlBase(), "scss-server/service/scss/webapi/userdevice/select", para);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void deleteDevice(JSONObject device) {
        try {
            JSONObject para = new JSONObject();
            // id and deviceid are taken from the row as the list reply gave them; a missing key
            // sends an empty string.
            para.put("id", device.optString("id"));
            para.put("appid", session.getAppId());
            para.put("deviceid", device.optString("deviceid"));
            para.put("idno", userInfo.getIdno());
            new ApiRequest3(this).request("deleteUserDevice", session.getFixedUrlBase(), "scss-server/service/scss/webapi/userdevice/delete", para);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void confirmDelete(JSONObject device) {
        // The device is removed only from the positive button; cancelling leaves everything
        // unchanged.
        new AlertDialog.Builder(this)
                .setTitle(R.string.notice)
                .setMessage("確定移除此裝置？")
                .setPositiveButton(R.string.confirm, (d, w) -> deleteDevice(device))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    @Override
    public void onSuccess2(String apiName, String returnCode, JSONObject extra, JSONArray result) throws JSONException {
        switch (apiName) {
            case "getUserDevices":
                devices = result;
                // The no-data text shows only for an empty reply.
                noDataText.setVisibility(devices.length() == 0 ? View.VISIBLE : View.GONE);
                recyclerView.getAdapter().notifyDataSetChanged();
                break;
            case "deleteUserDevice":
                // After a removal the list is fetched again, so it shows what the server now
                // holds.
                requestDevices();
                break;
            default:
                break;
        }
    }

    @Override
    public void onFailure(String apiName, String returnCode, JSONObject result) {
        // When the failure reply has no message, the unknown-error string is shown.
        String message = result.optString("message", getString(R.string.unkoown_error));
        // Only the text after the first colon is shown, so "E01:Not found" shows "Not found".
        // Without a colon, indexOf gives -1 and the whole message is shown.
        new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(message.substring(message.indexOf(":") + 1)).setPositiveButton(R.string.confirm, null).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppGlobals.getInstance().pushActivity(this);
        setContentView(R.layout.activity_device_manager);
        session = AppGlobals.getInstance();
        // Both requests send the user's idno, so the user is read before requestDevices runs
        // below.
        userInfo = AccountManager.getInstance(this).getCurrentUser();
        setupNavigationBar();
        recyclerView = findViewById(R.id.recyclerView);
        noDataText = findViewById(R.id.noDataText);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new DeviceAdapter(this));
        requestDevices();
    }

    private class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.ViewHolder> {
        private final Context context;

        DeviceAdapter(Context context) {
            this.context = context;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_device_manager, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            JSONObject device = devices.optJSONObject(position);
            if (device == null) device = new JSONObject();
            // A row whose deviceid equals this phone's id gets the (本機) suffix and no delete
            // button, so this device cannot remove itself.
            boolean isThis = session.getDeviceId().equals(device.optString("deviceid"));
            holder.nameText.setText(device.optString("typeno") + (isThis ? "（本機）" : ""));
            holder.infoText.setText(device.optString("osver") + "  " + device.optString("update_time"));
            holder.deleteBtn.setVisibility(isThis ? View.GONE : View.VISIBLE);
            // Copied into a variable that is never reassigned because the lambda cannot capture
            // device, which is reassigned above.
            JSONObject target = device;
            holder.deleteBtn.setOnClickListener(v -> confirmDelete(target));
        }

        @Override
        public int getItemCount() {
            return devices.length();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            AlleTextView nameText;
            AlleTextView infoText;
            AlleTextView deleteBtn;

            ViewHolder(View v) {
                super(v);
                nameText = v.findViewById(R.id.nameText);
                infoText = v.findViewById(R.id.infoText);
                deleteBtn = v.findViewById(R.id.deleteBtn);
            }
        }
    }
}
