/*
 * Lets the user review prize-exchange requests for one activity. The activity's uuid comes from
 * the Intent's "data" JSON and is used to fetch its exchange records into a RecyclerView. Each row
 * has approve and reject buttons, and the navigation bar adds an approve-all button. Every
 * decision builds an exchange_list of idno, exchange_point and exch_record_uuid items, which
 * verifyRecords sends together with the reviewer's session identity. Replies arrive through the
 * UploadResultListener callbacks: onResultArray dispatches on the API name and reloads the list
 * after each verification, while onResult shows the server message in an error dialog. The
 * progress dialog is shown before each request and dismissed in both callbacks.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.core2.AccountManager;
import app.core2.StudentRepository;
import app.core2.TeacherClassStore;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.IpointApi;

import app.core.AppGlobals;
import app.core.AppLog;

import app.date.DateTools;

import app.listener.UploadResultListener;

import base.BaseActivity;

import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import headshot.AvatarLoader;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import user.StudentInfo;
import user.UserInfo;

/**
 * IpointAwdPrizeVerifyActivity
 * 獎品兌換審核
 */

public class IpointAwdPrizeVerifyActivity extends BaseActivity implements UploadResultListener {
    /**
     * Keeps only the simple class name for log lines: "a.b.IpointAwdPrizeVerifyActivity" becomes
     * "IpointAwdPrizeVerifyActivity".
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    private AppGlobals config;
    private UserInfo userSession;
    private ProgressDialog progressDialog;
    private JSONObject dataJson;

    private RecyclerView recyclerView;
    private ExchangeRecordAdapter adapter;
    /**
     * Stays null until the first record list arrives, and approveAll relies on that null to tell
     * "not loaded" apart from "loaded but empty". The raw List holds JSONObject rows.
     */
    private List records; // 宣告List

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ipoint_awd_prize_verify);
        AppGlobals.getInstance().pushActivity(this);

        setupView();
    }

    /**
     * 解析前一個activity傳進的data
     * 放資料到dataJson這個JSONObject裡面
     * */
    private void parseIntentData() {
        Intent data = getIntent();
        String dataString = data.getStringExtra("data");
        try {
            if (StringUtil.isBlank(dataString))
                dataJson = new JSONObject();
            else
                dataJson = new JSONObject(dataString);
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    private void setupView() {
        config = AppGlobals.getInstance();
        userSession = AccountManager.getInstance(this).getCurrentUser();
        progressDialog = new ProgressDialog(this);
        // Must run before loadExchangeRecords, which reads the activity uuid from dataJson.
        parseIntentData();

        findViews();
        initNavigationBar();

        // 設定 RecyclerView
        adapter = new ExchangeRecordAdapter(this, new ArrayList<>());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // 載入兌換獎品紀錄
        loadExchangeRecords();
    }

    /**
     * @param v 呼叫這個事件的元件
     *          回上頁事件
     * */
    private void onBackClick(View v) {
        goBack();
    }

    private void onApproveAllClick(View v) {
        approveAll();
    }

    private void findViews() {
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
    }
private void initNavigationBar() {
    NavigationBar navigationbar = NavigationBar.newInstance();
    float padding_16 = getResources().getDimension(R.dimen.margin_plus_half);
    ImageView leftView = NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null,
            -1, this::onBackClick); // 返回
    //導覽列右邊再塞一個按鈕
    float txtSize = getResources().getDimension(R.dimen.text_size_title);
    // The right-hand text button "全部通過" triggers approveAll through onApproveAllClick.
    TextView toReport = NavigationBar.createTextButton(this, "全部通過",
            txtSize, -1, this::onApproveAllClick);
    navigationbar.setLeftView(leftView);
    navigationbar.setRightView(toReport, padding_16);


    navigationbar.setTitle("IPoint-獎品兌換");
    FragmentTransaction fragementTransaction = getSupportFragmentManager().beginTransaction();
    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.modeltopLayout);
    if (fragment == null) {
        fragementTransaction.add(R.id.modeltopLayout, navigationbar); //尚未加入時, 就以Add方式塞TOP元件
        fragementTransaction.commitAllowingStateLoss();
    } else {
        fragementTransaction.replace(R.id.modeltopLayout, navigationbar);
        fragementTransaction.commitAllowingStateLoss();
    }

}

    /**
     * 讀取兌獎紀錄
     */
    private void loadExchangeRecords() {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            JSONObject inner = new JSONObject();
            inner.put("method", "getExchRecordList");
            // A missing uuid becomes "", and the request is sent anyway.
            inner.put("activity_uuid", dataJson.optString("uuid"));

            // The name "getExchRecordList" passed here is the same one handled by a case in
            // onResultArray.
            new IpointApi(this).selectExch("getExchRecordList", config.getTargetUrlBase(),
                    inner, userSession.getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 驗證兌換紀錄
     */
    private void verifyRecords(JSONArray exchangeList, String type) {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            JSONObject inner = new JSONObject();
            inner.put("method", "verifyExchangeRecord");
            inner.put("activity_uuid", dataJson.optString("uuid"));
            inner.put("exchange_list", exchangeList);
            // The reviewer's school number, ID number, name, position and role all come from the
            // current session, so every verification records who approved or rejected it.
            inner.put("approve_schno", userSession.getSchoolNo());
            inner.put("approve_idno", userSession.getIdno());
            inner.put("approve_name", userSession.getName());
            inner.put("approve_posid", userSession.getPosId());
            inner.put("approve_posname", userSession.getPosName());
            inner.put("approve_role", userSession.getRole());
            inner.put("type", type); // 1: 通過, 2: 不通過

            new IpointApi(this).updateExch("verifyExchangeRecord", config.getTargetUrlBase(),
                    inner, userSession.getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResult(JSONObject result, String typeName) {
        // Every call to this callback is shown under the error title, whatever the message text
        // says.
        progressDialog.dismiss();
        String title = getString(R.string.error);

         try {
             String message = "";
             if (result.has("message")) {
                 message = result.getString("message");
             } else {
                 message = getString(R.string.unkoown_error);
             }

             // Drops everything up to and including the first colon: "E01:Timeout" becomes
             // "Timeout". With no colon, indexOf returns -1 and substring(0) keeps the whole
             // message.
             message = message.substring(message.indexOf(":") + 1);
             new AlertDialog.Builder(this)
                     .setTitle(title)
                     .setMessage(message)
                     .setPositiveButton(R.string.confirm, null)
                     .show();
         } catch (Exception e) {
             e.printStackTrace();
         }
    }

    @Override
    public void onResultArray(JSONArray responseArray, String api_name, JSONObject result) {
        AppLog.debug(tag, "ApiName = " + api_name + " para = " + responseArray + " extra = " + result);
        progressDialog.dismiss();
        switch (api_name) {
            case "verifyExchangeRecord":
                // Reads "value" from the first element of the reply, which is expected to hold at
                // least one object; any positive number counts as success.
                int is_success = responseArray.optJSONObject(0).optInt("value");
                if (is_success > 0) {
                    Toast.makeText(this, "審核成功", Toast.LENGTH_SHORT).show();
                } else {
                    // On failure, the toast shows the "msg" field of the extra result object, or
                    // "審核失敗" if that field is absent.
                    String message = result.optString("msg", "審核失敗");
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                }
                // The list is reloaded whether or not the verification succeeded, so the rows
                // always match the server's state.
                loadExchangeRecords(); // 重新載入紀錄
                break;

            case "getExchRecordList":
                // A fresh list is built on each reply and handed to the adapter, so the activity
                // and the adapter share the same list object afterwards.
                records = new ArrayList<>();
                for (int i = 0; i < responseArray.length(); i++) {
                    records.add(responseArray.optJSONObject(i));
                }
                adapter.updateRecords(records);
                break;

            default:
                break;
        }
    }

    /**
     * goBack()
     * 返回上一頁的fn
     * */
    public void goBack() {
        finish();
    }

    /**
     * 全部同意
     */
    public void approveAll() {
        if (records == null) { // 紀錄尚未載入
            return;
        }
        // When records have loaded but are empty, an empty exchange_list is still sent.
        JSONArray exchangeList = new JSONArray();
        for (JSONObject record : (List<JSONObject>) records) {
            try {
                String idno = record.optString("exchange_idno");
                // Here the point value goes out as a string, whereas the row buttons send the
                // optInt value as a number.
                String exchangePoint = record.optString("commodity_exchange_point");
                String uuid = record.optString("uuid");

                JSONObject item = new JSONObject();
                item.put("idno", idno);
                item.put("exchange_point", exchangePoint);
                item.put("exch_record_uuid", uuid);
                exchangeList.put(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        verifyRecords(exchangeList, "1"); // 1: 通過
    }

    /**
     * 兌獎紀錄 Adapter
     */
    public class ExchangeRecordAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;
        private List records;

        public ExchangeRecordAdapter(Context context, List records) {
            this.inflater = LayoutInflater.from(context);
            this.records = records;
        }

        /**
         * Swaps the list reference and rebinds every row; no per-item change is computed.
         */
        public void updateRecords(List newRecords) {
            records = newRecords;
            notifyDataSetChanged();
        }

        @Override
        public ExchangeRecordHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = inflater.inflate(R.layout.item_ipoint_prize, parent, false);
            return new ExchangeRecordHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder genericHolder, int position) {
            JSONObject record = (JSONObject) records.get(position);
            ExchangeRecordHolder holder = (ExchangeRecordHolder) genericHolder;
            try {
                final String uuid = record.optString("uuid");
                String commodityName = record.optString("commodity_name");
                final String exchangeIdno = record.optString("exchange_idno");
                final int commodityExchangePoint = record.optInt("commodity_exchange_point");
                String schSname = record.optString("sch_sname");
                String schName = record.optString("sch_name");
                String exchangeSchno = record.optString("exchange_schno");
                int exchangeStdId = record.optInt("exchange_stdid");
                String exchangeName = record.optString("exchange_name");
                String exchangeDate = record.optString("exchange_date");

                String title = commodityName;
                // Looks the student up by exchange_stdid in the local repository, which gives null
                // when the student is not known there.
                StudentInfo student = StudentRepository.getInstance(IpointAwdPrizeVerifyActivity.this).getStudent(exchangeStdId);
                String content;
                // A student from the reviewer's own school who is known locally is shown as class
                // name, seat number and name; for example, grade "3" plus class "05" gives the key
                // "305". Any other student is shown as the school short name plus exchange_name,
                // with the photo looked up under the exchange school.
                if (exchangeSchno.equals(userSession.getSchoolNo()) && student != null) {
                    String className = TeacherClassStore.getInstance(IpointAwdPrizeVerifyActivity.this)
                            .getClassName(student.getGrade().concat(student.getClassNo()));
                    AvatarLoader.loadStdPhoto(holder.picView, userSession.getSchoolNo(), exchangeStdId);
                    content = String.format("%s %s號 %s", className, student.getSeatNo(), student.getName());
                } else {
                    AvatarLoader.loadStdPhoto(holder.picView, exchangeSchno, exchangeStdId);
                    content = String.format("%s %s", schSname, exchangeName);
                }

                holder.titleView.setText(title);
                holder.contentView.setText(content);
                holder.dateView.setText(DateTools.formatDate(exchangeDate, "YYY/MM/dd HH:mm"));

                // 同意按鈕
                holder.approveLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Builds a one-item list from the values captured when this row was
                            // bound, then approves it with type "1".
                            JSONArray exchangeList = new JSONArray();
                            JSONObject item = new JSONObject();
                            item.put("idno", exchangeIdno);
                            item.put("exchange_point", commodityExchangePoint);
                            item.put("exch_record_uuid", uuid);
                            exchangeList.put(item);
                            verifyRecords(exchangeList, "1"); // 1: 通過
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

                // 不同意按鈕
                holder.rejectLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Same one-item list as the approve button, but sent with type "2" to
                            // reject just this record.
                            JSONArray exchangeList = new JSONArray();
                            JSONObject item = new JSONObject();
                            item.put("idno", exchangeIdno);
                            item.put("exchange_point", commodityExchangePoint);
                            item.put("exch_record_uuid", uuid);
                            exchangeList.put(item);
                            verifyRecords(exchangeList, "2"); // 2: 不通過
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            // Counts the list most recently handed in through the constructor or updateRecords.
            return records.size();
        }

        /**
         * Caches the row's views once at creation, so onBindViewHolder only sets text, photo and
         * listeners.
         */
        class ExchangeRecordHolder extends RecyclerView.ViewHolder {
            LinearLayout layoutRoot, rejectLayout, approveLayout;
            RoundedImageView picView;
            AlleTextView titleView, contentView, dateView;

            ExchangeRecordHolder(View itemView) {
                super(itemView);
                layoutRoot = itemView.findViewById(R.id.layout);
                rejectLayout = itemView.findViewById(R.id.linear_reject);
                approveLayout = itemView.findViewById(R.id.linear_approve);
                picView = itemView.findViewById(R.id.img_pic);
                titleView = itemView.findViewById(R.id.tv_title);
                dateView = itemView.findViewById(R.id.tv_date);
                contentView = itemView.findViewById(R.id.tv_content);
            }
        }
    }
}
