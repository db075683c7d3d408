/*
 * Searches the messages of one chat for a keyword and returns the chosen message to the caller.
 * init reads the chat id from the extra "chat_id" and fetches the current user's member record,
 * whose join_time goes into each search. It then builds the views, navigation bar, listeners and
 * result list. The keyboard's search action stores the keyword and posts a "searchChat" request.
 * Its callback refills the shared results list for the adapter, and bindResult highlights every
 * occurrence of the keyword in each row. Tapping a row finishes with RESULT_OK. Cancel and back
 * call finish without setting a result, so the caller gets RESULT_CANCELED.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_chat;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core2.AccountManager;

import api.client.ApiRequest;

import app.core.AppGlobals;
import app.core.AppLog;

import app.date.DateTools;

import app.ui.StyledDialogBuilder;

import user.UserInfo;

import java.util.ArrayList;
import java.util.List;

import base.BaseActivity;

import adapter.ItemHolder;
import adapter.RecyclerAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

//訊息搜尋
public class AppChatMessageSearchActivity extends BaseActivity
{
    private final String logTag = "AppChatMessageSearchActivity";
    private AppGlobals appGlobals;
    private UserInfo userInfo;
    private ProgressDialog progressDialog;
    private EditText searchInput;
    private ImageView cancelButton;
    private RecyclerView resultRecycler;
    private RecyclerAdapter resultAdapter;
    /**
     * Holds the rows of the latest search, shared between the request callback and the adapter.
     */
    private List results = new ArrayList<>();
    /**
     * Holds the current user's member record for this chat. Only its join_time is read, and it is
     * sent with every search.
     */
    private JSONObject jsonObj = new JSONObject();
    private String chatId = "";
    /**
     * Set only when a search runs. bindResult reads it, so rows are highlighted with the last
     * searched keyword, not with whatever is currently typed.
     */
    private String keyword = "";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_chat_message_search);
        init();
    }

    private void init()
    {
        appGlobals = AppGlobals.getInstance();
        userInfo = AccountManager.getInstance().getCurrentUser();
        progressDialog = new ProgressDialog( this);
        progressDialog.setMessage( getString( R.string.loading));
        // chatId is null when the extra is missing. org.json's put with a null value removes the
        // key, so the search is then sent without "chat_id".
        chatId = getIntent().getStringExtra( "chat_id");
        // The user id must parse as an int, otherwise Integer.parseInt throws
        // NumberFormatException and init stops here.
        jsonObj = ChatUtils.getMemberByUserId(
                Integer.parseInt( userInfo.getUserId()));
        // initViews must run first, because setListeners and setupResultList use the views it
        // finds.
        initViews();
        setupNavigationBar();
        setListeners();
        setupResultList();
    }

    private void initViews()
    {
        searchInput = (EditText) findViewById( R.id.et_search);
        cancelButton = (ImageView) findViewById( R.id.img_cancel_search);
        resultRecycler = (RecyclerView) findViewById( R.id.recyclerView);
    }
// 設定導航列
    private void setupNavigationBar()
    {
        NavigationBar localHMNavigationBar = NavigationBar.newInstance();
        Object localObject = (View.OnClickListener) view -> { onBackClicked( view); };
        getResources().getDimension( R.dimen.pic_size);
        getResources().getDimension( R.dimen.text_size_title);
        getResources().getDimension( R.dimen.margin_plus_half);
        ImageView cancelSerachIcon = NavigationBar.createButton(this,
                R.drawable.icon_chevron_left,
                null,
                null,
                -1, (View.OnClickListener)localObject);
        localHMNavigationBar.setLeftView( cancelSerachIcon);
        localHMNavigationBar.setTitle(  ChatUtils.APP_NAME);
        localObject = this.getSupportFragmentManager();
        FragmentTransaction localFragmentTransaction = ((FragmentManager)localObject).beginTransaction();
        // The bar is added when the container is empty and replaced otherwise, and both branches
        // commit even after the state has been saved.
        if (((FragmentManager)localObject).findFragmentById(R.id.frame_navigation_bar) == null)
        {
            localFragmentTransaction.add(R.id.frame_navigation_bar, localHMNavigationBar);
            localFragmentTransaction.commitAllowingStateLoss();
            return;
        }
        localFragmentTransaction.replace( R.id.frame_navigation_bar, localHMNavigationBar);
        localFragmentTransaction.commitAllowingStateLoss();
    }

    private void setListeners()
    {
        cancelButton.setOnClickListener( view -> { onCancelSearchClicked( view); });
        // 觸發搜尋動作
        searchInput.setOnEditorActionListener( (v, actionId, event) -> {
            return onEditorAction( v, actionId, event);
        });
    }

    private void setupResultList()
    {
        // Each row is bound by bindResult, which gets the row's JSON object and its position.
        resultAdapter = new RecyclerAdapter(this,
                R.layout.item_app_chat_messsage_search,
                (itemHolder, itemData, position) -> {
                    bindResult( itemHolder, itemData, position);
                });

        resultRecycler.setLayoutManager(new LinearLayoutManager( this));
        resultRecycler.setAdapter( resultAdapter);
    }

    private void bindResult(ItemHolder itemHolder , JSONObject itemData, int position)
    {
        ConstraintLayout bg = (ConstraintLayout) itemHolder.getView( R.id.constraint_bg);
        TextView textTitle = (AlleTextView) itemHolder.getView( R.id.tv_title);
        TextView textContent = (AlleTextView) itemHolder.getView( R.id.tv_content);
        TextView textDateTime = (AlleTextView) itemHolder.getView( R.id.tv_date_time);

        // The sender name comes from "parname". A missing field shows "".
        textTitle.setText( itemData.optString("parname"));

        String content = itemData.optString("content");
        SpannableString spannable = new SpannableString(content);
        // k starts at -1, so an empty keyword skips the loop. Otherwise indexOf("", n) would keep
        // returning n and the loop would never end. For example, content "abab" with keyword "ab"
        // colors [0,2) and then [2,4); the next indexOf from 4 returns -1. Matching is
        // case-sensitive.
        int k = -1;
        int m = keyword.length();
        int i2 = Color.parseColor( "#E6953D");
        if (!TextUtils.isEmpty( keyword)) {
            k = content.indexOf(keyword);
        }
        while (k >= 0){
            int n = k + m;
            spannable.setSpan(
                    new ForegroundColorSpan( i2), k, n, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            k = content.indexOf( keyword, n);
        }
        textContent.setText(spannable);

        String hmdate = itemData.optString("hmdate");
        // The format is chosen from hmdate compared with DateTools.currentTimestamp(8). A zero-day
        // difference shows only HH:mm, any other gives yyyy/MM/dd. The chosen format is applied to
        // "rplytime", not to hmdate.
        boolean bool = DateTools.daysBetween(
                DateTools.currentTimestamp( 8),
                hmdate) == 0;
        String str = "yyyy/MM/dd";
        if (bool)
            str = "HH:mm";
        textDateTime.setText(
                DateTools.formatDate(
                        itemData.optString("rplytime"), str));
        // The listener is set again on every bind and captures this row's itemData, so a recycled
        // view opens its current item.
        bg.setOnClickListener( (view)->{
            onResultClicked( itemData, view);
        });
    }

    private void searchMessages()
    {
        JSONObject jsonObject = new JSONObject();
        try {
            // The request body carries the method name, chat id, keyword and the member's
            // join_time. A failed put is only logged and the request still goes out.
            jsonObject.put("method", "searchChat");
            jsonObject.put("chat_id", this.chatId);
            jsonObject.put("keyword", this.keyword);
            jsonObject.put("join_time", this.jsonObj.optString("join_time"));
        } catch (JSONException e) {
            AppLog.error(this.logTag, e.toString());
        }
        // The progress dialog is shown before the request and dismissed in both callbacks.
        progressDialog.show();
        new ApiRequest(
                AppGlobals.getInstance().getTargetUrlBase(),
                "web-clm2/service/oauth_data/hmbook_chat/select")
                .setAccessToken(this.appGlobals.getAccessToken())
                .setParams(jsonObject)
                .executeAll("POST", new ApiRequest.ResultCallback() {
                    @Override
                    public void onSuccess(JSONArray jsonArr, JSONObject jsonObj) {
                        AppLog.debug(logTag, String.format("%s: extra = %s, results = %s", "searchMessage", jsonObj, jsonArr));
                        getProgressDialog( AppChatMessageSearchActivity.this).dismiss();
                        // A missing result is treated as empty, so the list is cleared.
                        if (jsonArr == null)
                            jsonArr = new JSONArray();

                        // Each result replaces the list instead of appending to it.
                        getResults( AppChatMessageSearchActivity.this).clear();
                        for (int i = 0; i < jsonArr.length(); i++) {
                            JSONObject item = jsonArr.optJSONObject(i);
                            getResults( AppChatMessageSearchActivity.this).add(item);
                        }
                        getResultAdapter( AppChatMessageSearchActivity.this).setData(
                                getResults( AppChatMessageSearchActivity.this));
                    }

                    @Override
                    public void onError( String errorMessage) {
                        // On error the message is shown in a dialog, and the previous results stay
                        // in the list.
                        AppLog.debug(logTag, String.format("%s: result = %s", "searchMessage", errorMessage));
                        getProgressDialog( AppChatMessageSearchActivity.this).dismiss();
                        StyledDialogBuilder.with(AppChatMessageSearchActivity.this)
                                .setTitle(getString(R.string.error))
                                .setMessageText(errorMessage)
                                .show();
                    }
                });
    }

    private void onResultClicked( JSONObject item, View paramView)
    {
        Intent localIntent = new Intent();
        localIntent.putExtra("keyword",
                this.keyword);
        localIntent.putExtra("selectedData",
                item.toString());
        // The caller receives the keyword and the chosen item as a JSON
        // string.
        setResult(RESULT_OK, localIntent);
        finish();
    }

    /**
     * The keyboard is hidden on any editor action. Only EditorInfo.IME_ACTION_SEARCH
     * runs a search and consumes the event.
     */
    private boolean onEditorAction(TextView paramTextView, int paramInt, KeyEvent paramKeyEvent)
    {
        ((InputMethodManager)getSystemService("input_method")).hideSoftInputFromWindow(this.searchInput.getWindowToken(), 0);
        if (paramInt == EditorInfo.IME_ACTION_SEARCH)
        {
            // The raw text is used without trimming. An empty field still sends a search with
            // keyword "" and highlights nothing.
            this.keyword = this.searchInput.getText().toString();
            searchMessages();
            return true;
        }
        return false;
    }

    private void onCancelSearchClicked(View paramView) {
        finish();
    }

    private void onBackClicked( View view) {
        finish();
    }

    /**
     * These static accessors let the anonymous request callback reach the activity's fields
     * through an explicit instance.
     */
    static RecyclerAdapter getResultAdapter( AppChatMessageSearchActivity msch) {
        return msch.resultAdapter;
    }

    static List getResults( AppChatMessageSearchActivity msch) {
        return msch.results;
    }

    static ProgressDialog getProgressDialog(AppChatMessageSearchActivity paramAppChatMessageSearchActivity) {
        return paramAppChatMessageSearchActivity.progressDialog;
    }
}
