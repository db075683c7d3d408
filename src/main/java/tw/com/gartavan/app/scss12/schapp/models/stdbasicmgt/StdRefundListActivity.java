/*
 * Shows a class's list of students with their refund-account registration status. On create it
 * reads the class name and ID from the intent, sets up the header fragment and views, draws the
 * favorite list from AppGlobals with whatever verify values it already carries, and then asks the
 * server for refund_account data. The reply arrives in onSuccess2: each student's verify status
 * and a sort index are written into the list entries, the tallies in the summary text are counted
 * again, the list is sorted and a new adapter is built. The adapter reads favoriteStuList by
 * position. When the student-info screen returns RESULT_OK, the request is sent again.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.listener.ApiCallback;

import app.api.ApiRequest3;

import app.core.AbsentActionListener;
import core.AlleCallback;
import app.core.AppGlobals;
import app.core.AppLog;

import app.core2.AccountManager;

import base.BaseActivity;

import user.UserInfo;

import app.ui.ViewStyler;

import tw.com.gartavan.app.scss12.yunlinschapp.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.Modeltop;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class StdRefundListActivity extends BaseActivity implements ApiCallback, AlleCallback, AbsentActionListener {

    /**
     * Takes the simple class name, the text after the last '.', so "a.b.StdRefundListActivity"
     * becomes "StdRefundListActivity"; it is used as the log tag.
     */
    private final String tag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private AlleTextView noDataText;
    private AlleTextView summaryText;
    private RecyclerView recyclerView;
    private LinearLayout refundLayout;
    private AppGlobals sessionManager;
    private RefundAdapter adapter;
    private UserInfo relation;
    /**
     * Holds JSONObject entries in display order. The adapter reads it directly, so it is replaced
     * and sorted before each new adapter is set.
     */
    ArrayList favoriteStuList = new ArrayList();
    String clsno = "";

    /**
     * Copies the elements into an ArrayList so that Collections.sort can reorder them without
     * changing the JSONArray's order; the list holds the same element objects.
     */
    private static ArrayList toList(JSONArray array) {
        ArrayList list = new ArrayList();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.opt(i));
        }
        return list;
    }

    /**
     * Counts students by the verify value each entry already has: a counts "1" or "2", b counts
     * "0", d counts "3", and c counts anything else, including a missing value. For example,
     * ["0","1","2","","3"] gives a=2, b=1, c=1, d=1.
     */
    private void init_MyData(){
        favoriteStuList  = toList(AppGlobals.getInstance().getFavoriteList());
        int a = 0;
        int b = 0;
        int c = 0;
        int d = 0;
        for (int i = 0; i < favoriteStuList.size(); i++) {
            JSONObject obj = (JSONObject) favoriteStuList.get(i);
            String v = obj.optString("verify");
            switch (v) {
                case "0":
                    b++;
                    break;
                case "1":
                case "2":
                    a++;
                    break;
                case "3":
                    d++;
                    break;
                default:
                    c++;
                    break;
            }
        }

        String r = String.format("\u5b78\u751f\u9000\u8cbb\u5e33\u6236\u767b\u8a18 \u5df2\u901a\u904e%d\u4eba/\u5f85\u5be9%d\u4eba/\u672a\u586b%d\u4eba/\u9000\u56de%d\u4eba", a, b, c, d);
        // With no "3" entries the three-count format is used, so the last tally is left off the
        // summary.
        if(d < 1){
            r = String.format("\u5b78\u751f\u9000\u8cbb\u5e33\u6236\u767b\u8a18 \u5df2\u901a\u904e%d\u4eba/\u5f85\u5be9%d\u4eba/\u672a\u586b%d\u4eba", a, b, c);
        }

        summaryText.setText(r);

        // 依 index 由大到小排序
        Collections.sort(favoriteStuList, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                JSONObject a = (JSONObject) o1;
                JSONObject b = (JSONObject) o2;
                return b.optInt("index") - a.optInt("index");
            }
        });

        // A new adapter is built rather than the old one being notified, so the view always reads
        // the current list.
        adapter = new RefundAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    private void setDummyData_MyData(JSONArray para) throws JSONException {
        // Rebuilt for each response. When the server sends the same stdno twice, the later row's
        // verify value wins.
        map = new HashMap<>();
        for (int i = 0; i < para.length(); i++) {
            JSONObject object = para.getJSONObject(i);
            String stdno = object.optString("stdno");
            String verify = object.optString("verify");
            map.put(stdno, verify); // 以學號為 key 存放審核狀態
        }

        favoriteStuList = toList(AppGlobals.getInstance().getFavoriteList());
        int a = 0;
        int b = 0;
        int c = 0;
        int d = 0;
        for (int i = 0; i < favoriteStuList.size(); i++) {
            JSONObject object = (JSONObject) favoriteStuList.get(i);
            String stdno = object.optString("stdno");
            String verify;
            // A student with no server row gets verify "", which falls to the default case below:
            // it counts as not filled and gets index 2.
            if (map.containsKey(stdno)) {
                verify = (String) map.get(stdno);
            } else {
                verify = "";
            }
            // The server's status overwrites any earlier verify value on the entry. A
            // JSONException from put leaves the method and reaches onSuccess2's caller.
            object.put("verify", verify);

            // index 決定列表排序順序
            switch (verify) {
                case "0":
                    b++;
                    object.put("index", 5);
                    break;
                case "1":
                    a++;
                    object.put("index", 4);
                    break;
                case "2":
                    a++;
                    object.put("index", 3);
                    break;
                case "3":
                    d++;
                    object.put("index", 1);
                    break;
                default:
                    c++;
                    object.put("index", 2);
                    break;
            }
        }

        String r = String.format("\u5b78\u751f\u9000\u8cbb\u5e33\u6236\u767b\u8a18 \u5df2\u901a\u904e%d\u4eba/\u5f85\u5be9%d\u4eba/\u672a\u586b%d\u4eba/\u9000\u56de%d\u4eba", a, b, c, d);
        if(d < 1){
            r = String.format("\u5b78\u751f\u9000\u8cbb\u5e33\u6236\u767b\u8a18 \u5df2\u901a\u904e%d\u4eba/\u5f85\u5be9%d\u4eba/\u672a\u586b%d\u4eba", a, b, c);
        }

        summaryText.setText(r);

        Collections.sort(favoriteStuList, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                JSONObject a = (JSONObject) o1;
                JSONObject b = (JSONObject) o2;
                return b.optInt("index") - a.optInt("index");
            }
        });

        adapter = new RefundAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    /**
     * Maps stdno to the verify string from the latest refund_account response; it starts empty.
     */
    private HashMap map = new HashMap<>();

    /**
     * Adds the header fragment when the container is empty and replaces it otherwise.
     * commitAllowingStateLoss lets the commit go ahead even after the state has been saved.
     */
    private void showModeltopFragment(String modeltopName, int tag){
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment modeltopFragment = fragmentManager.findFragmentById(R.id.modeltopLayout);
        if (modeltopFragment == null) {
            transaction.add(R.id.modeltopLayout, Modeltop.newInstance(modeltopName,tag));
            transaction.commitAllowingStateLoss();
        } else {
            transaction.replace(R.id.modeltopLayout, Modeltop.newInstance(modeltopName,tag));
            transaction.commitAllowingStateLoss();
        }
    }

    private void goToStuInfo(String idno){

        Intent intent = new Intent(this, StdInfoActivity.class);
        intent.putExtra("idno", idno);
        // The request code is 111, but onActivityResult checks only the result code.
        startActivityForResult(intent, 111);
    }

    /**
     * The order matters. clsno must be set before requestRefundAccount sends it, and initView must
     * run before setBackground and init_MyData, which use the views it finds.
     */
    private void init_Data(){
        relation = AccountManager.getInstance(this).getCurrentUser();

        String clsName = getIntent().getStringExtra("classname");
        clsno =  getIntent().getStringExtra("classid");

        // Expects the intent to carry a classname extra, because String.concat throws
        // NullPointerException on null.
        showModeltopFragment("\u9000\u8cbb\u5e33\u6236 ".concat(clsName),4);

        initView();
        setBackground();
        init_MyData();
        requestRefundAccount();
    }

    private void setBackground() {
        ViewStyler.with(this)
                .backgroundColor("#f5f5f5")
                .cornerRadius(4.0F)
                .applyTo(refundLayout);
    }

    private void initView() {
        recyclerView = findViewById(R.id.std_birRecyclerView1);
        noDataText = findViewById(R.id.nodata);
        summaryText = findViewById(R.id.refundText);
        refundLayout = findViewById(R.id.refundLayout);
    }

    /**
     * Sends clsno to the refund_account select service. The answer comes back asynchronously to
     * onSuccess2 or onFailure under the link name "refund_account". sessionManager must already be
     * set, which onCreate does before init_Data.
     */
    public void requestRefundAccount() {
        JSONObject requestPara = new JSONObject();
        try {
            requestPara.put("clsno", clsno);
            new ApiRequest3(this).request("refund_account", sessionManager.getTargetUrlBase(),
                    "web-stdcharge/service/oauth_data/refund_account/select",
                    requestPara, sessionManager.getAccessToken());
        } catch (Exception e) {
            // Any exception while building or sending the request is only printed, and the list
            // keeps its current contents.
            e.printStackTrace();
        }
    }


    class RefundViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout itemLayout;
        AlleTextView nameText;
        AlleTextView sexText;
        AlleTextView statusText;
        ImageView photoImage;

        RefundViewHolder(View itemView) {
            super(itemView);
            itemLayout = itemView.findViewById(R.id.bir_itemLayout1);
            nameText = itemView.findViewById(R.id.bir_itemText1);
            sexText = itemView.findViewById(R.id.bir_itemText2);
            photoImage = itemView.findViewById(R.id.bir_itemImg1);
            statusText = itemView.findViewById(R.id.statusText);
        }
    }

    /**
     * Has no list of its own: the item count and each row come from the activity's favoriteStuList
     * at bind time.
     */
    public class RefundAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;

        public RefundAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.activity_std_refund_item, parent, false);
            return new RefundViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            RefundViewHolder itemholder = (RefundViewHolder) holder;
            try {
                JSONObject stu = (JSONObject) favoriteStuList.get(position);
                String birday = stu.optString("birthday");
                String classno = stu.optString("no");
                String ename = stu.optString("ename");
                String sex =  stu.optString("sex");
                // the roster's code: "1" 男, "0" 女
                sex = "1".equals(sex) ? "\u7537" : "0".equals(sex) ? "\u5973" : sex;
                String stuname = stu.optString("name");
                String stuindex = stu.optString("id");
                String stuId = stu.optString("stdno");
                String schapp = stu.optString("app");
                String schyear = stu.optString("year");
                String classnum = stu.optString("classno");
                String idacc = stu.optString("acc");

                String idno = stu.optString("idno");

                itemholder.photoImage.setImageResource(R.drawable.icon_account_default);

                // The row text is the entry's "no" value followed by the student name.
                String classInfo = String.format(" %s\u865f %s ",classno,stuname);
                itemholder.nameText.setText( classInfo);
                itemholder.sexText.setText(sex);
                // Only the male label gets the blue color; female and any unmapped code get pink.
                if (sex.equals("\u7537")) {
                    itemholder.sexText.setTextColor(Color.parseColor("#4c7fe0"));
                } else {
                    itemholder.sexText.setTextColor(Color.parseColor("#ff769b"));
                }

                String verify = stu.optString("verify");
                String verifyText;
                // Picks the color and label for the status. "0" and "3" share one color, and a
                // missing or unknown value falls to the default.
                switch(verify){
                    case "0":
                        itemholder.statusText.setTextColor(Color.parseColor("#E58778"));
                        verifyText = "\u5f85\u5be9\u6838";
                        break;
                    case "1":
                        itemholder.statusText.setTextColor(Color.parseColor("#5E81BF"));
                        verifyText = "\u5df2\u901a\u904e";
                        break;
                    case "2":
                        itemholder.statusText.setTextColor(Color.parseColor("#18a5a5"));
                        verifyText = "\u4e0d\u4fbf\u63d0\u4f9b";
                        break;
                    case "3":
                        itemholder.statusText.setTextColor(Color.parseColor("#E58778"));
                        verifyText = "\u5df2\u9000\u56de";
                        break;
                    default:
                        itemholder.statusText.setTextColor(Color.parseColor("#777777"));
                        verifyText = "\u5c1a\u672a\u7533\u8acb";
                        break;
                }
                itemholder.statusText.setText("\u3010"+verifyText+"\u3011");

                // 點擊項目開啟學生資料頁
                itemholder.itemLayout.setOnClickListener(v -> {
                    try {
                        goToStuInfo(idno);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return favoriteStuList.size();
        }

    }

    @Override
    public void onSelected(int index) {

    }

    @Override
    public void onCloseAction() {
        // Closing is handled the same way as going back: the activity finishes.
        onBackAction();
    }

    @Override
    public void onBackAction() {
        finish();
    }

    @Override
    public void onExtraAction() { }

    @Override
    public void onSuccess2(String linkName, String result, JSONObject api_para, JSONArray result_data) throws JSONException {
        AppLog.debug(tag, "ApiName = " + linkName + " returnCode = " + result + " para = " + result_data + " extra = " + api_para);
        // Dispatches on the link name. Only refund_account is handled, and other names are ignored
        // after logging.
        switch (linkName) {
            case "refund_account":
                setDummyData_MyData(result_data);
                break;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A RESULT_OK from the child screen is passed up to this activity's caller and the
        // statuses are fetched again; other results change nothing.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            requestRefundAccount();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned before init_Data, because requestRefundAccount reads the base URL and token
        // from it.
        sessionManager = AppGlobals.getInstance();
        sessionManager.pushActivity(this);

        setContentView(R.layout.activity_std_refund);
        init_Data();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press of the back key, with a repeat count of 0, finishes the activity;
        // repeats go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onBackAction();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onFailure(String linkName, String result, JSONObject api_para) {
        AppLog.debug(tag, "ApiName = " + linkName + " returnCode = " + result + " para = " + api_para);
        try {
            // Uses the text after the first ':' in the message, so "E01:Timeout" shows "Timeout".
            // A message without a colon makes indexOf return -1 and shows the whole string. A null
            // api_para throws inside the try, and then no dialog is shown.
            String errorMsg = api_para.has("message") ? api_para.getString("message") : getString(R.string.unkoown_error);
            String msg = errorMsg.substring(errorMsg.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(msg)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
