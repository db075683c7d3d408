/*
 * Shows the recommended-book list for one grade and lets the user switch grades. onCreate builds
 * the views and the navigation bar, then calls loadGrades. loadGrades fills gradeList with {k,
 * text} entries, shows the first entry and calls fetchBookList with its k. Tapping the grade card
 * opens a choice dialog over gradeList, and each choice fetches again. A successful fetch copies
 * the books into bookList and hands them to the adapter, which draws each row through
 * bindBookItem; tapping a row opens showBookDetail. progressDialog is shown before every fetch and
 * dismissed in both request callbacks.
 */
package tw.com.gartavan.app.scss12.schapp.models.library;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import api.client.ApiRequest;

import app.ui.DensityUtil;
import app.ui.StyledDialogBuilder;
import app.ui.ViewStyler;

import app.core2.AccountManager;

import base.BaseActivity;

import app.core.AppGlobals;
import app.core.AppLog;

import java.util.ArrayList;
import java.util.List;

import library.LibraryUtils;

import adapter.ItemHolder;
import adapter.RecyclerAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.schapp.models.ipoint_new.IpointCommon;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import user.UserInfo;

public class LibBonusListActivity extends BaseActivity {
    private final String tag = "LibBonusListActivity";

    private AppGlobals config;
    private UserInfo user;
    /**
     * Not cancelable, so the user waits until a request callback dismisses it.
     */
    private ProgressDialog progressDialog;   // 轉圈圈

    // layout
    private LinearLayout gradeLayout;
    private AlleTextView gradeText, noDataText;
    private RecyclerView recyclerView;

    private RecyclerAdapter adapter;

    // 資料
    private JSONArray gradeList = new JSONArray();
    /**
     * Cleared only when a non-empty result arrives, so an empty result hides the list but leaves
     * the previous books in the adapter.
     */
    private ArrayList bookList = new ArrayList();   // 書籍列表

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lib_bonus_list);

        config = AppGlobals.getInstance();
        user = AccountManager.getInstance(this).getCurrentUser();

        progressDialog = new ProgressDialog(this); // 轉圈圈畫面
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.loading));

        // Must run before styleGradeCard, bindListeners and loadGrades, which all use the views it
        // looks up.
        initViews();

        styleGradeCard();
        bindListeners();

        setupNavigationBar();
        loadGrades();
    }

    private void initViews() {
        // layout
        gradeLayout = findViewById(R.id.linear_grade);
        gradeText = findViewById(R.id.tv_grade);
        noDataText = findViewById(R.id.tv_no_data);
        recyclerView = findViewById(R.id.recyclerView);

        // 書籍列表 adapter
        adapter = new RecyclerAdapter(this, R.layout.item_book,
                this::bindBookItem);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    /**
     * o is one gradeList entry; its k goes to fetchBookList as bonus_year and its text replaces
     * the grade label.
     */
    private void onGradeSelected(DialogInterface di, int i, JSONObject o) {
        String key = o.optString("k");
        String text = o.optString("text");

        gradeText.setText(text);  //選到哪個年級

        progressDialog.show();
        fetchBookList(key);
    }

    private void onGradeClick(View v) {
        // A tap that config reports as too soon after the last one is dropped, so a double tap
        // does not open two dialogs.
        if (config.isRapidTap()) return;

        // Each gradeList entry is listed by its text; the dialog cannot be cancelled, so closing
        // it needs a choice.
        StyledDialogBuilder.with(this)
                .setTitle("請選擇")
                .setCancelable(Boolean.FALSE)
                .setJsonTextChoices(gradeList, this::onGradeSelected)
                .showChoiceDialog();
    }

    private void onBackClick(View v) {
        finish();
    }

    //呼叫畫面並填入資料
    private void showBookDetail(LayoutInflater inflater, float margin, JSONObject o, View v) {
        // The detail dialog builds its book view from the inflater and margin that bindBookItem
        // passes in, so it looks like the list row.
        View view = LayoutInflater.from(LibBonusListActivity.this).inflate(R.layout.dialog_lib, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(LibBonusListActivity.this);
        builder.setCancelable(true);
        builder.setView(view);
        AlertDialog dialog = builder.create();
        TextView tvTitle = view.findViewById(R.id.tv_title);
        AlleTextView tvSr = view.findViewById(R.id.tv_sr);
        LinearLayout linearBook = view.findViewById(R.id.linear_book);
        CardView cardClose = view.findViewById(R.id.card_close);
        tvTitle.setText("書籍介紹");
        // tv_sr is part of the shared dialog_lib layout and is hidden for the book detail.
        tvSr.setVisibility(View.GONE);
        View bookView = inflater.inflate(R.layout.item_book, null);
        LinearLayout linearMemo = bookView.findViewById(R.id.linear_memo);
        ViewStyler.with(this)
                .backgroundColor("#EEEEEE").cornerRadius(5.0F)
                .padding(margin,margin,margin,margin)
                .applyTo(linearMemo);
        // Same binder as the list row, but it passes 6 where the row passes 5.
        LibraryUtils.bindBookView(this,bookView,o,6,"",false);
        linearBook.addView(bookView);
        // The close card dismisses the dialog; because setCancelable(true) is set, back or an
        // outside tap also closes it.
        cardClose.setOnClickListener(new DialogCloseListener(dialog));

        dialog.show();
    }

    private void styleGradeCard() {
        ViewStyler.with(this)
                .backgroundColors("#FFFFFF", "#E8E8E8")
                .cornerRadius(6.0F)
                .stroke(1.0F, "#0DAFD7")
                .pressedStroke(1.0F, "#0DAFD7")
                .elevation(10.0F)
                .applyTo(gradeLayout);
    }

    private void loadGrades() {
        // Ipoint 主機
        if (config.getTargetUrlBase().contains("ipoint.syit")) {
            AppLog.debug(tag, "Ipoint主機");
            // The school type must be an integer string; it is decremented before decoding, so "3"
            // becomes "2".
            IpointCommon.buildGradeOptions(config.decodeSchoolTypes(""+ (Integer.parseInt(user.getSchoolType())-1)));
            // Items hold text and value; value is stored under k so both branches give gradeList
            // the same {k, text} shape.
            List gradeDataList = IpointCommon.getGradeItems();
            AppLog.debug(tag, "gradeDataList = "+gradeDataList);

            String text = "";
            String value = "";
            try {
                for(int i=0; i< gradeDataList.size(); i++){
                    text = ((JSONObject) gradeDataList.get(i)).optString("text");
                    value = ((JSONObject) gradeDataList.get(i)).optString("value");
                    // 準備物件
                    JSONObject o = new JSONObject();
                    o.put("k", value);
                    o.put("text", text);
                    // 加入array
                    gradeList.put(o);
                }
            } catch (JSONException e) {
                AppLog.error(tag, e.toString());
            }
        }
        // 其他主機
        else {
            String gradeNums = user.getGradeNums();
            String hasEduCates = user.getHasEduCates();

            // A blank string gives an empty array, which leads to the no-data path below.
            String[] classes = (StringUtil.isBlank(gradeNums)) ? new String[0] : gradeNums.split(",");
            String[] hasEdus = (StringUtil.isBlank(hasEduCates)) ? new String[0] : hasEduCates.split(",");

            try {
                for (int i = 0; i < classes.length; i++) {
                    // Flags pair with codes by index, and a missing flag counts as "". Example:
                    // gradeNums "7,8,9" with hasEduCates "1,0" keeps only 7, because 8 has flag 0
                    // and 9 has none.
                    String hasEdu = (hasEdus.length > i) ? hasEdus[i] : "";
                    if ("1".equals(hasEdu)) {
                        String code = classes[i];

                        // 準備物件
                        JSONObject o = new JSONObject();
                        o.put("k", code);
                        o.put("text", LibraryUtils.gradeName(code));

                        // 加入array
                        gradeList.put(o);
                    }
                }
            } catch (JSONException e) {
                AppLog.error(tag, e.toString());
            }
        }
        AppLog.debug(tag, "gradeList = "+gradeList);

        // The first entry is the initial selection; when the list is empty the grade label keeps
        // its layout text and no request is sent.
        JSONObject o = gradeList.optJSONObject(0);    //初始顯示的年屆
        if (o == null) {
            AppLog.error(tag, "gradeList 無資料，不查詢推薦書籍");
            // 清單無資料
            recyclerView.setVisibility(View.GONE);
            noDataText.setVisibility(View.VISIBLE);
            return;
        }

        gradeText.setText(o.optString("text"));

        progressDialog.show();
        fetchBookList(o.optString("k"));
    }

    private void bindListeners() {
        gradeLayout.setOnClickListener(this::onGradeClick);
    }

    // 標題bar
    private void setupNavigationBar() {
        NavigationBar navBar = NavigationBar.newInstance();
        navBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null, -1, this::onBackClick));
        navBar.setTitle("推薦書籍清單");
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // Uses add the first time and replace when a fragment already sits in the container, so
        // only one bar is shown.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            transaction.add(R.id.modeltopLayout, navBar);
            transaction.commitAllowingStateLoss();
        } else {
            transaction.replace(R.id.modeltopLayout, navBar);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Called by the adapter for each row; o is one book object from bookList.
     */
    private void bindBookItem(ItemHolder itemHolder, JSONObject o, int position) {

        // Captured by the click lambda so the detail dialog can inflate its own item_book.
        LayoutInflater inflater = LayoutInflater.from(this);

        // 取得view
        LinearLayout layout = itemHolder.getView(R.id.layout);
        LinearLayout linearMemo = itemHolder.getView(R.id.linear_memo);

        // 設定邊界
        int defPadding = (int) getResources().getDimension(R.dimen.margin);
        // The bottom padding is 0, so stacked rows share one margin instead of two.
        layout.setPadding(defPadding, defPadding, defPadding, 0);

        // margin_half is converted from pixels with DensityUtil.pxToDp; the same value styles the
        // memo box here and in the detail dialog.
        float margin = DensityUtil.pxToDp(getResources().getDimension(R.dimen.margin_half), this);
        ViewStyler.with(this)
                .backgroundColor("#EEEEEE").cornerRadius(5.0F)
                .padding(margin,margin,margin,margin)
                .applyTo(linearMemo);
        LibraryUtils.bindBookView(this,layout,o,5,"",false);
        layout.setOnClickListener(view -> showBookDetail(inflater,margin,o,view)); //點擊書籍後呼叫畫面
    }

    /**
     * year is the k of the selected grade; params.path names the l_book_bonus select path, while
     * the request itself goes to the app_path endpoint.
     */
    private void fetchBookList(String year) {
        JSONObject params = new JSONObject();
        try {
            params.put("path", "web-national_lib/service/oauth_data/l_book_bonus/select");
            params.put("bonus_year", year);
            params.put("schno", user.getSchoolNo());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new ApiRequest(config.getTargetUrlBase(), "web-national_lib/service/oauth_data/app_path/select")
                .setAccessToken(config.getAccessToken())
                .setParams(params)
                .executeAll("POST", new ApiRequest.ResultCallback() {
                    @Override
                    public void onSuccess(JSONArray results, JSONObject extra) {
                        AppLog.debug(tag, String.format("%s: extra = %s, results = %s", "getBonusList", extra, results));
                        progressDialog.dismiss();
                        try {
                            if (results.length() > 0) {
                                bookList.clear();

                                for (int i = 0; i < results.length(); i++) {
                                    JSONObject book = results.optJSONObject(i);
                                    String path = book.optString("photo_path");
                                    // Each book is copied through toString, so rewriting
                                    // photo_path leaves the results entry unchanged.
                                    JSONObject o = new JSONObject(book.toString());

                                    // A path that does not contain the fixed host is replaced with
                                    // an image URL on that host built from no_isbn. For example,
                                    // no_isbn "123" gives ".../bookpic/123.jpg", and a missing
                                    // no_isbn gives ".../bookpic/.jpg".
                                    if (!path.contains("https://read.moe.edu.tw")) {
                                        o.put("photo_path", String.format(
                                                "https://read.moe.edu.tw/central/isbnlib/bookpic/%s.jpg",
                                                book.optString("no_isbn", "")));
                                    }
                                    bookList.add(o);
                                }
                                // The list must be shown again here because an earlier empty
                                // result or empty grade list may have hidden it.
                                recyclerView.setVisibility(View.VISIBLE);
                                noDataText.setVisibility(View.GONE);
                                adapter.setData(bookList);
                            } else {
                                // 清單無書籍
                                recyclerView.setVisibility(View.GONE);
                                noDataText.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception e) {
                            AppLog.error(tag, e.toString());
                        }
                    }

                    @Override
                    public void onError(String errorInfo) {
                        AppLog.debug(tag, String.format("%s: result = %s", "getBonusList", errorInfo));
                        // Dismissed before the error dialog opens, so the error text is not hidden
                        // behind the spinner.
                        progressDialog.dismiss();
                        new androidx.appcompat.app.AlertDialog.Builder(LibBonusListActivity.this)
                                .setTitle(R.string.error)
                                .setMessage(errorInfo)
                                .setPositiveButton(R.string.confirm, null)
                                .show();
                    }
                });
    }

    /**
     * Keeps the dialog it was built with and dismisses that dialog on click.
     */
    public class DialogCloseListener implements View.OnClickListener{
        private AlertDialog alertDialog;
        DialogCloseListener(final AlertDialog ad) {
            alertDialog = ad;
        }
        @Override
        public void onClick(View v) {
            alertDialog.dismiss();
        }
    }

}
