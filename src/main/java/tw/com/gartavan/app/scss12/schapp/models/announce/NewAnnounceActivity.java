/*
 * Shows the signed-in user's announcements as a scrolling list that the user can expand, with
 * links that can be opened and attachments that can be downloaded. On creation it puts a title
 * header fragment at the top and asks the API for the importance levels. When that reply arrives
 * it fills the id-to-name map and only then asks for the announcement list, so rows can show
 * importance names. Each announcement becomes a JSON item bound by the inner adapter. Tapping an
 * attachment builds a download URL from the shared config and user, and the download callback
 * opens the saved file.
 */
package tw.com.gartavan.app.scss12.schapp.models.announce;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core.AppGlobals;
import app.core.AppLog;
import app.core.ApiCallback;
import app.core2.AccountManager;
import app.listener.UploadResultListener;
import api.ApiClient;
import base.BaseActivity;
import app.date.DateTools;
import user.UserInfo;
import app.download.DownloadCallback;
import app.download.DownloadUtil;
import app.download.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.Modeltop;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class NewAnnounceActivity extends BaseActivity implements UploadResultListener, ApiCallback, DownloadCallback {
    /**
     * Keeps only the text after the last dot of the class name as the log tag, e.g.
     * "tw.com...announce.NewAnnounceActivity" becomes "NewAnnounceActivity".
     */
    private final String tag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private RecyclerView mRecycleView;
    private ProgressDialog dialog;
    /**
     * Maps an importance id, stored as a string, to its display name; filled by the "getImpType"
     * reply and read in onBindViewHolder through each item's opn_impt value.
     */
    private final HashMap<String, String> imp_type = new HashMap<>();
    private UserInfo userInfo;
    private AppGlobals apiConfig;
    /**
     * Hidden only when the announcement list reply is non-empty; nothing here makes it visible
     * again.
     */
    private AlleTextView noData;

    /**
     * Config and user are read first because the attachment click handlers use them later to build
     * download URLs. The views must be looked up before any reply can call showAnnounces. The
     * progress dialog is shown after the importance request is sent and is dismissed in the result
     * callbacks.
     */
    private void startLoading() {
        apiConfig = AppGlobals.getInstance();
        userInfo = AccountManager.getInstance(NewAnnounceActivity.this).getCurrentUser();
        findViews();
        showModeltopFragment();
        setupListeners();
        requestImpTypes();
        dialog = new ProgressDialog(this);
        String message = getString(R.string.loading);
        dialog.setMessage(message);
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this activity with the global instance before the layout is set and loading
        // starts.
        AppGlobals.getInstance().pushActivity(this);
        setContentView(R.layout.activity_new_announce);
        startLoading();
    }

    //下載檔案
    private void downloadFile(String fileUrl, String fileName) {
        AppLog.debug(tag, "file url = " + fileUrl);
        // The result is delivered to onDownloadResult, since this activity is the
        // DownloadCallback.
        DownloadUtil.downloadToStorage(NewAnnounceActivity.this, fileUrl, fileName);
    }

    //显示配置好的公告内容
    private void showAnnounces(JSONArray showdata1) throws JSONException {
        List data = new ArrayList();
        for (int i = 0; i < showdata1.length(); i++) {
            JSONObject item = showdata1.optJSONObject(i);
            String content = "";
            if (item.has("opn_content")) {
                content = item.optString("opn_content");
            }
            String textContent1 = content;
            Spanned spanned1 = Html.fromHtml(textContent1);
            String textContent = String.valueOf(spanned1);
            boolean fold = textContent.length() > 100;
            item.put("fold", fold);
            data.add(item);
        }
        AppLog.debug(tag, "data = " + data);
        // A new adapter and layout manager are installed on each call, so the list is replaced
        // rather than appended to.
        AnnounceAdapter mAdapter = new AnnounceAdapter(this, data);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mRecycleView.setLayoutManager(layoutManager);
        mRecycleView.setAdapter(mAdapter);
    }

    private void findViews() {
        noData = findViewById(R.id.noData);
        mRecycleView = findViewById(R.id.recyclerView);
    }

    /**
     * Has no body; kept in the startLoading sequence.
     */
    private void setupListeners() {

    }

    //顶部标题栏
    private void showModeltopFragment() {
        // Adds the header when the container is empty and replaces it when a fragment is already
        // there. Both branches pass the same title and the order value 4, so the header ends up
        // the same either way.
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment modeltopFragment = fragmentManager.findFragmentById(R.id.modeltopLayout);
        if (modeltopFragment == null) {
            String pub_txt = "公告管理";
            String cc_order = "4";
            Fragment fragment = Modeltop.newInstance(pub_txt, Integer.parseInt(cc_order));
            fragmentTransaction.add(R.id.modeltopLayout, fragment);
            fragmentTransaction.commit();
        } else {
            String pub_txt = "公告管理";
            String cc_order = "4";
            Fragment fragment = Modeltop.newInstance(pub_txt, Integer.parseInt(cc_order));
            fragmentTransaction.replace(R.id.modeltopLayout, fragment);
            fragmentTransaction.commit();
        }

    }

    /**
     * Binds the raw list of JSONObject items built by showAnnounces; each element is cast back to
     * JSONObject when bound.
     */
    public class AnnounceAdapter extends RecyclerView.Adapter {
        private final List items;

        private final LayoutInflater inflater;

        public AnnounceAdapter(Context context, List items) {
            inflater = LayoutInflater.from(context);
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Rebinds every row; this is how the "fold" change made by a tap becomes visible.
         */
        public void refreshList() {
            AppLog.debug(tag, "list = " + items);
            this.notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            int layout = R.layout.models_announce_index_list_item_new;
            View itemView = inflater.inflate(layout, parent, false);
            return new AnnounceViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            // Every field falls back to an empty string, or 0 for id, when its key is missing, so
            // a partial item still binds.
            final JSONObject item = (JSONObject) items.get(position);
            AnnounceAdapter.AnnounceViewHolder viewHolder = (AnnounceAdapter.AnnounceViewHolder) holder;
            final JSONArray attach;
            final JSONArray old_attach;

            //app表格定义栏位
            int id = 0;
            String opn_content = "", opn_title = "", opn_sdate = "", opn_edate = "", opn_uuid = "", opn_impt = "", con_time = "", con_croom = "", con_cpos = "", days = "",
                    urlA, urlB;
            boolean fold;

            //將公告data值對應至各個變數
            if (item.has("id")) id = item.optInt("id");
            if (item.has("attach")) {
                attach = item.optJSONArray("attach");
            } else {
                attach = new JSONArray();
            }
            if (item.has("oldattach")) {
                old_attach = item.optJSONArray("oldattach");
            } else {
                old_attach = new JSONArray();
            }

            if (item.has("opn_title")) opn_title = item.optString("opn_title");
            if (item.has("opn_sdate")) opn_sdate = item.optString("opn_sdate");
            if (item.has("opn_edate")) opn_edate = item.optString("opn_edate");
            if (item.has("opn_impt")) opn_impt = item.optString("opn_impt");
            if (item.has("opn_content")) opn_content = item.optString("opn_content");
            if (item.has("con_croom")) con_croom = item.optString("con_croom");
            if (item.has("con_cpos")) con_cpos = item.optString("con_cpos");
            if (item.has("days")) days = item.optString("days");
            if (item.has("con_time")) con_time = item.optString("con_time");
            if (item.has("opn_uuid")) opn_uuid = item.optString("opn_uuid");
            if (item.has("opn_urla")) {
                urlA = item.optString("opn_urla");
            } else urlA = "";
            if (item.has("opn_urlb")) {
                urlB = item.optString("opn_urlb");
            } else urlB = "";

            fold = item.optBoolean("fold");

            //設定標題
            viewHolder.title.setText(opn_title);
            //設定公告期間
            String period = String.format("%s 公告至 %s", DateTools.formatDate(opn_sdate, "yyyy-MM-dd"), DateTools.formatDate(opn_edate, "yyyy-MM-dd"));
            viewHolder.period.setText(period);
            //設定重要度
            viewHolder.importance.setText(imp_type.get(opn_impt));
            //設定人員
            viewHolder.man.setText(String.format("%s %s ", con_croom, con_cpos));
            //設定時間
            viewHolder.modTime.setText(DateTools.timeAgo(con_time, 1).concat("發布"));
            //設定公告內容
            Spanned spanned = Html.fromHtml(opn_content);
            String textContent = String.valueOf(spanned);
            SpannableString ss;
            // The fold branch cuts the same plain-text rendering that showAnnounces measured, so
            // substring(0, 100) is within range whenever fold is true.
            if (fold) {
                viewHolder.content.setText(String.format("%s...(更多)", textContent.substring(0, 100)));
                // The position is copied into a final local so the anonymous listener can use it
                // to find the item to expand.
                final int temPosition = position;
                viewHolder.content.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            JSONObject item = (JSONObject) items.get(temPosition);
                            // Clears the flag in the shared item, so the next bind takes the else
                            // branch and shows the full HTML.
                            item.put("fold", false);
                            refreshList();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                viewHolder.content.setText(Html.fromHtml(opn_content));
                // Removing the listener matters because ViewHolders are reused; without it an
                // expanded or short row could keep an earlier row's expand handler.
                viewHolder.content.setOnClickListener(null);
            }

            //設定連結
            ss = new SpannableString("參考連結一");
            ss.setSpan(new UnderlineSpan(), 0, ss.length(), 0);
            viewHolder.refLink1.setText(ss);
            ss = new SpannableString("參考連結二");
            ss.setSpan(new UnderlineSpan(), 0, ss.length(), 0);
            viewHolder.refLink2.setText(ss);
            // Copied into a final local so the click listener can capture it; an empty URL hides
            // the link instead.
            String finalUrlA = urlA;
            if (urlA.equals("")) {
                viewHolder.refLink1.setVisibility(View.GONE);
            } else {
                viewHolder.refLink1.setVisibility(View.VISIBLE);
                viewHolder.refLink1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Uri uri = Uri.parse(finalUrlA);
                        // ACTION_VIEW lets the system choose an app that can handle the URL, such
                        // as a browser.
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    }
                });
            }
            String finalUrlB = urlB;
            if (urlB.equals("")) {
                viewHolder.refLink2.setVisibility(View.GONE);
            } else {
                viewHolder.refLink2.setVisibility(View.VISIBLE);
                viewHolder.refLink2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Uri uri = Uri.parse(finalUrlB);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    }
                });
            }

            //設定檔案連接
            JSONArray my_attach = new JSONArray();
            String title, path;
            int flag = 0;   //0為無附件，1為新附件(attach)，2為舊附件(oldattach)
            // New attachments ("attach") win over old ones ("oldattach"); the old list is used
            // only when the new one is empty, and the file area is hidden when both are empty.
            if (attach.length() > 0) {
                flag = 1;
                viewHolder.fileLayout.setVisibility(View.VISIBLE);
                my_attach = attach;
            } else if (old_attach.length() > 0) {
                flag = 2;
                my_attach = old_attach;
                viewHolder.fileLayout.setVisibility(View.VISIBLE);
            } else viewHolder.fileLayout.setVisibility(View.GONE);
            AppLog.debug(tag, "my_attach = " + my_attach);

            if (flag != 0) {
                //此為設定檔案連結的區塊
                final JSONArray array = my_attach;
                final int announceId = id;
                LayoutInflater attachInflater = LayoutInflater.from(NewAnnounceActivity.this);
                LinearLayout.LayoutParams fileLineParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                // Clears file rows left from a previous bind of this recycled holder; without it,
                // attachment rows would build up.
                viewHolder.fileLayout.removeAllViews();
                for (int j = 0; j < array.length(); j++) {
                    LinearLayout fileLinear = (LinearLayout) attachInflater.inflate(R.layout.activity_new_announce_item, null);
                    final AlleTextView textView = fileLinear.findViewById(com.youth.banner.R.id.text);
                    //設定檔名
                    JSONObject att = array.optJSONObject(j);
                    // An attachment with no "filename" gets an empty, underlined label.
                    if (att.has("filename")) {
                        title = att.optString("filename");
                    } else title = "";
                    //設定檔案路徑
                    path = att.optString("path");
                    SpannableString sp1 = new SpannableString(title);
                    sp1.setSpan(new UnderlineSpan(), 0, sp1.length(), 0);
                    textView.setText(sp1);
                    final int type = flag;
                    final String finalTitle = title;
                    final String finalPath = path;
                    textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String fileUrl;
                            // A new attachment's URL is built from the announcement id and file
                            // name, e.g. id 12 and "a.pdf" give base + "/central/" + accountId +
                            // "/photoes/announce/12/a.pdf". An old attachment appends its "path"
                            // value straight after "/photoes", so that path has to start with "/".
                            if (type == 1) {
                                fileUrl = apiConfig.getTargetUrlBase() + "/central/"
                                        + userInfo.getAccountId() + "/photoes/" + "announce/" + announceId + "/" + finalTitle;
                            } else {
                                fileUrl = apiConfig.getTargetUrlBase() + "/central/"
                                        + userInfo.getAccountId() + "/photoes" + finalPath;
                            }
                            // The file name label is also used as the saved file's name.
                            String name = finalTitle;
                            downloadFile(fileUrl, name);
                        }
                    });
                    fileLinear.setLayoutParams(fileLineParams);
                    viewHolder.fileLayout.addView(fileLinear);
                }
                //此為設定檔案連結的區塊-end
            }
        }

        class AnnounceViewHolder extends RecyclerView.ViewHolder {
            /**
             * isRead and importanceImg are looked up here but not set during binding.
             */
            AlleTextView title, period, importance, content, man, modTime, isRead, refLink1, refLink2;
            ImageView importanceImg;
            LinearLayout fileLayout;

            AnnounceViewHolder(View itemView) {
                super(itemView);
                title = itemView.findViewById(R.id.ann_title);
                period = itemView.findViewById(R.id.ann_period);
                importance = itemView.findViewById(R.id.ann_importance);
                content = itemView.findViewById(R.id.ann_content);
                man = itemView.findViewById(R.id.ann_man);
                modTime = itemView.findViewById(R.id.mod_time);
                isRead = itemView.findViewById(R.id.ann_isRead);
                importanceImg = itemView.findViewById(R.id.ann_importanceImg);
                fileLayout = itemView.findViewById(R.id.fileLinear);
                refLink1 = itemView.findViewById(R.id.urlText1);
                refLink2 = itemView.findViewById(R.id.urlText2);
            }
        }
    }

    @Override
    public void onFinish() {
        // Closes this screen when this callback is invoked.
        finish();
    }

    @Override
    public void onLoadStart() {

    }

    @Override
    public void onLoadEnd() {

    }

    /**
     * Handles replies that come back as a single object and treats them as errors. It uses the
     * "message" value or a localized fallback, then drops everything up to the first colon. For
     * example, "E01:Token expired" becomes "Token expired". With no colon, indexOf gives -1 and
     * the whole message is kept.
     */
    @Override
    public void onResult(JSONObject result, String apiName) {
        String message;
        try {
            dialog.dismiss();
            if (result.has("message")) {
                message = result.getString("message");
            } else {
                message = this.getString(R.string.unkoown_error);
            }
            message = message.substring(message.indexOf(":") + 1);

            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirm, null)
                    .show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResultArray(JSONArray result, String apiName, JSONObject para) throws JSONException {
        AppLog.debug(tag, "ApiName = " + apiName + " para = " + result + " extra = " + para);
        // Dismissed on every array reply, including the importance reply that comes before the
        // list request.
        dialog.dismiss();
        switch (apiName) {
            case "getImpType":
                JSONObject data;
                for (int i = 0; i < result.length(); i++) {
                    data = result.getJSONObject(i);
                    int to_id = data.getInt("id");
                    String to_name = data.getString("name");
                    // Ids are stored as strings so they match the opn_impt strings read from
                    // announcement items.
                    imp_type.put(String.valueOf(to_id), to_name);
                }
                // Sent only after the map is filled, so rows bound from the list can already show
                // importance names.
                requestAnnounceList();
                break;
            case "getAnnounceList":
                if (result.length() > 0) {
                    noData.setVisibility(View.GONE);
                }
                showAnnounces(result);
                break;
        }
    }

    @Override
    public void onDownloadResult(JSONObject result, final String path) {
        // Posts to the UI thread because showing a Toast and starting another activity have to
        // happen there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(NewAnnounceActivity.this, "下載完成", Toast.LENGTH_LONG).show();
                AppLog.debug(tag, "path = " + path);
                // From Android Q on, the path is parsed as a Uri string and opened directly. On
                // older versions it is turned into a File first, and an IOException there is only
                // printed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Uri uri = Uri.parse(path);
                    FileUtil.openUri(NewAnnounceActivity.this, uri);
                } else {
                    try {
                        File file = FileUtil.toFile(path);
                        FileUtil.openFile(NewAnnounceActivity.this, file);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }
        });
    }

    protected void requestAnnounceList() {
        //請求公告列表資訊
        JSONObject para = new JSONObject();
        // Sends an empty parameter object together with the config base URL and access token; the
        // reply arrives in onResultArray as "getAnnounceList".
        new ApiClient(this).fetchAnnounceList(apiConfig.getTargetUrlBase(), para, apiConfig.getAccessToken());
    }

    protected void requestImpTypes() {
        //請求公告重要度資料
        try {
            JSONObject para = new JSONObject();
            // Asks for importance type "1"; the reply arrives in onResultArray as "getImpType" and
            // starts the list request.
            para.put("type", "1");
            new ApiClient(this).fetchImpTypes(apiConfig.getTargetUrlBase(), para, apiConfig.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
