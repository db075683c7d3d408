/*
 * Shows records awaiting verification, each pairing a student with a parent's name, id number,
 * birth date and relation, and lets the user approve or reject each one. onCreate registers the
 * activity with AppGlobals, then initData sets shared state, mounts the Modeltop header and calls
 * loadVerifyList. Both network calls go through ApiRequest3 with this activity as the callback, so
 * results come back to onSuccess2 or onFailure under the api name passed as the first argument.
 * The inner VerifyAdapter renders the returned JSONArray, and its buttons call updateVerify and
 * drop the row locally in the same click.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.ApiRequest3;
import app.listener.ApiCallback;
import app.core.AppGlobals;
import app.core.AppLog;
import app.core2.AccountManager;
import app.date.DateTools;
import listener.ModeltopListener;

import base.BaseActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.Modeltop;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import user.ClassInfo;
import user.UserInfo;

public class PSRegListActivity extends BaseActivity implements ModeltopListener, ApiCallback {
    /**
     * Log tag made of the text after the last dot of the class name, here "PSRegListActivity".
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    private AppGlobals appManager;
    private UserInfo userInfo;
    /**
     * Created in initData; onFailure dismisses it before showing the error.
     */
    private ProgressDialog progressDialog;

    /**
     * Gets its layout manager and adapter only when the getVerifyList response arrives, so it
     * shows nothing until then.
     */
    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_p_s_reg_list);

        AppGlobals.getInstance().pushActivity(this);

        initData();

    }

    /**
     * Order matters: recyclerView must be found before loadVerifyList because onSuccess2 sets its
     * adapter, and userInfo and appManager must be set before the request builds its parameters.
     */
    private void initData() {
        this.appManager = AppGlobals.getInstance();
        this.userInfo = AccountManager.getInstance(this).getCurrentUser();
        this.progressDialog = new ProgressDialog(this);

        findRecyclerView();

        showModelTop();

        initEmpty();

        loadVerifyList();

    }

    private void initEmpty() {
    }

    private void findRecyclerView() {
        recyclerView = findViewById(R.id.recyclerView);

    }

    /**
     * Adds the header when modeltopLayout is empty and replaces the existing fragment otherwise,
     * so a recreated activity does not stack two headers. commitAllowingStateLoss lets the commit
     * run even after state has been saved, at the cost of the change not surviving a restore.
     */
    private void showModelTop() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment modealTop = fm.findFragmentById(R.id.modeltopLayout);
        if (modealTop == null) {
            ft.add(R.id.modeltopLayout, Modeltop.newInstance("親師生平台綁定", 4));
            ft.commitAllowingStateLoss();
        } else {
            ft.replace(R.id.modeltopLayout, Modeltop.newInstance("親師生平台綁定", 4));
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public void onFailure(String apiName, String returnCode, JSONObject para) {
        AppLog.debug(tag, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + para);
        // A null para or any failure while building the dialog is caught and only printed.
        try {
            progressDialog.dismiss();
            // Takes the "message" field when present, otherwise the app's unknown-error string.
            String msg = para.has("message") ? para.getString("message") : getString(R.string.unkoown_error);
            // Keeps the text after the first colon, so "E01:Token expired" becomes "Token
            // expired"; with no colon indexOf gives -1 and the whole message is kept.
            msg = msg.substring(msg.indexOf(":") + 1);
            new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(msg).setPositiveButton(R.string.confirm, null).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess2(String apiName, String responseCode, JSONObject jsonObject, JSONArray jsonArray) {
        AppLog.debug(tag, "ApiName = " + apiName + " returnCode = " + responseCode + " para = " + jsonArray + " extra = " + jsonObject);
        // apiName is the first argument given to ApiRequest3.request, so each case matches one of
        // the two request methods below.
        switch (apiName) {
            case "getVerifyList": {
                // Each list response builds a fresh adapter over the returned array; the adapter
                // then owns that array and removes rows from it.
                VerifyAdapter adapter = new VerifyAdapter(this, jsonArray);
                recyclerView.setLayoutManager(new LinearLayoutManager(this));
                recyclerView.setAdapter(adapter);
                break;
            }
            case "updateVerify": {
                // A "msg" field in the update response is shown under the error title; a response
                // without it gives no feedback.
                if (jsonObject.has("msg")) {
                    try {
                        new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(jsonObject.optString("msg")).setPositiveButton(R.string.confirm, null).show();
                    } catch (Exception ignored) {}
                }
                break;
            }
        }
    }

    @Override
    public void onTopLeftClick() {
        // The header's left button closes this screen; the extra and right buttons do nothing.
        finish();
    }

    @Override
    public void onTopExtraClick() {}

    @Override
    public void onTopRightClick() {}

    /**
     * When there is no class info, "classid" is sent as an empty string. Both calls send the push
     * token.
     */
    protected void loadVerifyList() {
        try {
            ClassInfo classInfo = AccountManager.getInstance().getClassInfo();
            JSONObject jparam = new JSONObject();
            jparam.put("method", "getVerifyList");
            jparam.put("schno", userInfo.getSchoolNo());
            jparam.put("classid", classInfo == null ? "" : classInfo.getClassId());
            // The response arrives in onSuccess2 under "getVerifyList", which builds the adapter;
            // a failure goes to onFailure instead.
            new ApiRequest3(this).request("getVerifyList", appManager.getTargetUrlBase(), "web-stdbasicmgt/service/oauth_data/app_psreg/select", jparam, appManager.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends one decision for a student-parent pair; the row buttons pass status "1" to approve and
     * "3" to reject. Teacher id, position id, school year and semester come from the current user,
     * so userInfo must be loaded before any click. A JSON error is printed and no request is sent.
     */
    protected void updateVerify(String stdid, String parrelid, String paridno, String status) {
        try {
            JSONObject jparam = new JSONObject();
            jparam.put("method", "updateVerify");
            jparam.put("schno", userInfo.getSchoolNo());
            jparam.put("stdid", stdid);
            jparam.put("parrelid", parrelid);
            jparam.put("paridno", paridno);
            jparam.put("status", status);
            jparam.put("teaid", userInfo.getTeacherId());
            jparam.put("posid", userInfo.getPosId());
            jparam.put("seyear", userInfo.getSchoolYear());
            jparam.put("sesem", userInfo.getSemester());
            new ApiRequest3(this).request("updateVerify", appManager.getTargetUrlBase(), "web-stdbasicmgt/rest/service/AppPsreg", jparam, appManager.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inner, non-static class so rows can call the activity's updateVerify and reach appManager,
     * recyclerView and tag. items holds one JSONObject per pending record and shrinks in place as
     * rows are decided.
     */
    public class VerifyAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;
        private JSONArray items;

        public VerifyAdapter(Context context, JSONArray list) {
            this.inflater = LayoutInflater.from(context);
            this.items = list;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_psreg_verify, parent, false);
            return new VerifyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // optJSONObject gives null for a missing or non-object entry; the NullPointerException
            // that follows is caught below and the row keeps its previous contents.
            JSONObject item = items.optJSONObject(position);
            VerifyViewHolder viewHolder = (VerifyViewHolder) holder;
            try {
                // Missing numeric fields read as 0 and missing text fields as an empty string, so
                // an absent key does not stop the row from binding.
                int stdid = item.optInt("stdid");
                int parbasid = item.optInt("parbasid");
                int parrelid = item.optInt("parrelid");
                String no = item.optString("no");
                String stdname = item.optString("stdname");
                String parname = item.optString("parname");
                String paridno = item.optString("paridno");
                String parbirth = item.optString("parbirth");
                String parlibno = item.optString("parlibno");

                // Relation codes "1" to "3" take their label from appManager.getRelationCode; any
                // other value, including empty, keeps this default label.
                String parlibname = "其他親屬";
                switch (parlibno) {
                    case "1":
                        parlibname = appManager.getRelationCode("1");
                        break;
                    case "2":
                        parlibname = appManager.getRelationCode("2");
                        break;
                    case "3":
                        parlibname = appManager.getRelationCode("3");
                        break;
                }
                viewHolder.nameText.setText(stdname);
                viewHolder.parentNameText.setText(parname);
                viewHolder.idText.setText(paridno);
                viewHolder.birthText.setText(DateTools.formatDate(parbirth, "YYY-MM-dd"));
                viewHolder.relationText.setText(parlibname);

                // Both handlers capture stdid, parrelid, paridno and position as they were when
                // this row was bound.
                viewHolder.rejectButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        updateVerify(String.valueOf(stdid), String.valueOf(parrelid), paridno, "3");

                        // The row is removed at once, before the server answers. Because refresh
                        // calls notifyDataSetChanged, every visible row is rebound and its
                        // captured position renewed: deciding row 1 of 3 leaves 2 items, and the
                        // former row 2 rebinds as position 1.
                        items.remove(position);
                        refresh(items);
                    }
                });
                viewHolder.approveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        updateVerify(String.valueOf(stdid), String.valueOf(parrelid), paridno, "1");

                        items.remove(position);
                        refresh(items);
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return items.length();
        }

        /**
         * Swaps in the list and redraws every row rather than animating a single removal.
         */
        public void refresh(JSONArray list) {
            this.items = list;
            AppLog.debug(tag, "list = " + list);
            notifyDataSetChanged();
            // hide the list once every request has been handled
            if (list.length() == 0) {
                recyclerView.setVisibility(View.GONE);
            }
        }

        /**
         * Looks up the five text fields and the two clickable layouts once per inflated row, so
         * binding only sets text and listeners.
         */
        class VerifyViewHolder extends RecyclerView.ViewHolder {
            AlleTextView nameText;
            AlleTextView parentNameText;
            AlleTextView idText;
            AlleTextView birthText;
            AlleTextView relationText;
            LinearLayout rejectButton;
            LinearLayout approveButton;

            VerifyViewHolder(View itemView) {
                super(itemView);
                this.nameText = itemView.findViewById(R.id.stdname);
                this.parentNameText = itemView.findViewById(R.id.parname);
                this.idText = itemView.findViewById(R.id.idno);
                this.birthText = itemView.findViewById(R.id.birth);
                this.relationText = itemView.findViewById(R.id.relation);
                this.rejectButton = itemView.findViewById(R.id.reject);
                this.approveButton = itemView.findViewById(R.id.approve);
            }
        }
    }

}
