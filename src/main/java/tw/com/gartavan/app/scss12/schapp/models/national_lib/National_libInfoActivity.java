/*
 * Shows the details of one library book. Title, author, publisher, cover image and ISBN come from
 * the launching Intent's extras, and the description is fetched from the server. onCreate sets the
 * layout and calls initData, which builds the toolbar, binds the views and then loads the book, so
 * the view fields are bound before loadBookInfo uses them. The memo request goes out with the ISBN
 * from the extras, and a getBookMemo reply arriving through the UploadResultListener callbacks
 * fills the memo view.
 */
package tw.com.gartavan.app.scss12.schapp.models.national_lib;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;

import app.api.ApiRequest2;
import app.core.AppLog;
import app.core.AppGlobals;
import app.core2.AccountManager;
import app.listener.UploadResultListener;
import base.BaseActivity;
import user.UserInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class National_libInfoActivity extends BaseActivity implements UploadResultListener {

    /**
     * Simple class name used as the log tag: everything after the last dot of the full name, so
     * a.b.C gives C.
     */
    private final String className = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private AppGlobals session;
    private UserInfo userInfo;

    private ImageView bookImage;
    private AlleTextView bookNameView;
    private AlleTextView authorView;
    private AlleTextView publisherView;
    private AlleTextView isbnView;
    private AlleTextView memoView;

    private void setupExtras() {

    }

    /**
     * Builds a navigation bar whose left button closes the screen, titled with the main library
     * title plus a book-introduction suffix.
     */
    private void setupToolbar() {
        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null,
                -1, this::onBackClick));

        navigationBar.setTitle(String.format("%s-書籍介紹", getString(R.string.national_lib_title_main)));

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Adds the bar when the top slot is empty and otherwise replaces the fragment already
        // there, so only one bar sits in the slot; commitAllowingStateLoss lets the commit run
        // even after state has been saved.
        if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            fragmentTransaction.add(R.id.modeltopLayout, navigationBar);
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            fragmentTransaction.replace(R.id.modeltopLayout, navigationBar);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    private void loadBookInfo() {
        Intent intent = getIntent();
        // Each missing extra becomes an empty string, so the views and the memo request never
        // receive null; an absent isbn still sends a request with an empty isbn.
        String picPath = intent.hasExtra("pic_url") ? intent.getStringExtra("pic_url") : "";
        String bookName = intent.hasExtra("name_book") ? intent.getStringExtra("name_book") : "";
        String author = intent.hasExtra("name_auth") ? intent.getStringExtra("name_auth") : "";
        String publisher = intent.hasExtra("text_puba") ? intent.getStringExtra("text_puba") : "";
        String isbn = intent.hasExtra("isbn") ? intent.getStringExtra("isbn") : "";
        String noBook = intent.hasExtra("no_book") ? intent.getStringExtra("no_book") : "";

        // 請求書籍簡介
        requestBookMemo(isbn);

        // The memo request is already in flight here; these fields come straight from the extras,
        // while the memo view waits for the reply.
        Glide.with(this).load(picPath).into(this.bookImage);
        this.bookNameView.setText(bookName);
        this.authorView.setText(author);
        this.publisherView.setText(publisher);
        // Shows the ISBN, a line break, then a label followed by the no_book value; with both
        // extras absent only the line break and label remain.
        this.isbnView.setText(isbn.concat("\n登陸號:").concat(noBook));
    }

    /**
     * session must be set before loadBookInfo runs, because requestBookMemo reads the base URL and
     * access token from it.
     */
    private void initData() {
        this.session = AppGlobals.getInstance();
        this.userInfo = AccountManager.getInstance(this).getCurrentUser();
        AppLog.debug(className, "userdata = " + userInfo);
        setupToolbar();
        bindViews();
        setupExtras();
        loadBookInfo();
    }

    private void onBackClick(View view) {
        goBack();
    }

    private void bindViews() {
        this.bookImage = findViewById(R.id.lib_info_img);
        this.bookNameView = findViewById(R.id.lib_info_book_name);
        this.authorView = findViewById(R.id.lib_info_book_auth);
        this.publisherView = findViewById(R.id.lib_info_book_puba);
        this.isbnView = findViewById(R.id.lib_info_book_isbn);
        this.memoView = findViewById(R.id.lib_info_book_memo);
    }

    /**
     * Sends a getBookMemo call for the given ISBN; a JSON error while building the parameters is
     * only printed, and the request is still posted with whatever was added.
     */
    protected void requestBookMemo(String isbn) {
        JSONObject jParam = new JSONObject();
        try {
            jParam.put("method", "getBookMemo");
            jParam.put("isbn", isbn);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiRequest2 api = new ApiRequest2(this);
        api.post(session.getTargetUrlBase(), jParam, this.session.getAccessToken());
    }

    @Override
    public void onResult(JSONObject response, String ApiName) {

    }

    /**
     * Only the getBookMemo reply is handled: the memo field of the first element is shown, or
     * empty text when that field is absent. An empty array makes getJSONObject(0) throw
     * JSONException, which leaves this method.
     */
    @Override
    public void onResultArray(JSONArray para, String ApiName, JSONObject extraData) throws JSONException {
        AppLog.debug(className, "ApiName = " + ApiName + " para = " + para);
        switch (ApiName) {
            case "getBookMemo":
                String memo = "";
                if (para.getJSONObject(0).has("memo")) {
                    memo = para.getJSONObject(0).getString("memo");
                }
                this.memoView.setText(memo);
                break;
            default:
                break;
        }
    }

    public void goBack() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_national_lib_info);
        initData();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back-key event closes the screen; auto-repeated events from a held key go
        // to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
