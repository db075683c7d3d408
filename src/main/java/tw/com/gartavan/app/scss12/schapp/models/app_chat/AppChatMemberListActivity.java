/*
 * Shows the members of one chat room as a vertical list. Each row has a name, a colored role tag
 * and a status tag that appears only for some members. onCreate reads the room id from the intent
 * extra "chatUuid" and builds the navigation bar fragment and the adapter. onResume then requests
 * the room's members. The request callback refills the shared memberList, hands it to the adapter
 * and adds the member count to the title. The adapter draws each row by calling bindMember.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_chat;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import api.client.ApiRequest;

import app.core.AppGlobals;
import app.core.AppLog;

import app.ui.ViewStyler;

import java.util.ArrayList;
import java.util.List;

import base.BaseActivity;

import adapter.ItemHolder;
import adapter.RecyclerAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

// Displays the chat room member list.
public class AppChatMemberListActivity extends BaseActivity
{
    private final String tag = "AppChatMemberListActivity";
    private RecyclerView recyclerView;
    private RecyclerAdapter adapter;
    private NavigationBar navigationBar;
    /**
     * Holds the JSONObject rows that the adapter uses as its data. Each successful load clears and
     * refills it, so members never pile up across loads.
     */
    private List memberList = new ArrayList<>();
    /**
     * An empty string means there is no room id. In that case loadMembers logs an error and sends
     * no request.
     */
    private String chatUuid = "";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_chat_member_list);
        this.chatUuid = this.getIntent().getStringExtra( "chatUuid");
        // A null extra becomes "" here, so the later StringUtil.isBlank check and the request body
        // never see null.
        if (this.chatUuid == null)
            this.chatUuid = "";
        // The adapter and navigation bar are built in onCreate, so they exist before onResume
        // starts the first request, whose callback uses both.
        initUi();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Because loading happens in onResume, the member list is fetched again each time the
        // activity returns to the foreground.
        loadMembers();
    }

    private void initUi()
    {
        setupNavigationBar();
        initRecyclerView();
    }

    private void initRecyclerView()
    {
        this.recyclerView = (RecyclerView) this.findViewById( R.id.recyclerView);
        // recyclerView must be looked up before this call, because setupAdapter sets its layout
        // manager and adapter.
        setupAdapter();
    }

    private void setupNavigationBar()
    {
        this.navigationBar = NavigationBar.newInstance();
        ImageView backButton = NavigationBar.createButton(this,
                R.drawable.icon_chevron_left,
                null,
                null,
                -1, (View view) -> {
                    this.onBackClicked( view);
                });

        this.navigationBar.setLeftView( backButton);
        // This is the starting title. A successful load replaces it with the count form, for
        // example "成員(3)".
        this.navigationBar.setTitle( "成員");

        FragmentManager localFragmentManager = this.getSupportFragmentManager();
        FragmentTransaction localFragmentTransaction = localFragmentManager.beginTransaction();
        // The bar is added when the container is empty and replaced otherwise, so the container
        // holds only one navigation bar.
        if (localFragmentManager.findFragmentById( R.id.modeltopLayout) == null)
            localFragmentTransaction.add( R.id.modeltopLayout, this.navigationBar);
        else
            localFragmentTransaction.replace( R.id.modeltopLayout, this.navigationBar);
        // commitAllowingStateLoss still commits after the activity state has been saved, where
        // commit() would throw IllegalStateException.
        localFragmentTransaction.commitAllowingStateLoss();
    }

    // Creates the member-list adapter.
    private void setupAdapter()
    {
        this.adapter = new RecyclerAdapter(
                this,
                R.layout.item_app_chat_member_list,
                (holder,itemData,position) -> {
                    this.bindMember( holder, itemData, position);
                });
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        this.recyclerView.setAdapter(this.adapter);
    }

    private void bindMember(ItemHolder itemHolder, JSONObject itemData, int position)
    {
        AlleTextView nameTv = (AlleTextView) itemHolder.getView( R.id.tv_name);
        AlleTextView roleTv = (AlleTextView) itemHolder.getView( R.id.tv_role);
        AlleTextView statusTv = (AlleTextView) itemHolder.getView( R.id.tv_status);
        ImageView photoImage = (ImageView) itemHolder.getView( R.id.img_photo);

        JSONObject localJSONObject = itemData;
        // A null row becomes an empty object, so every optString below returns "" and the row
        // draws blank instead of throwing.
        if (itemData == null)
            localJSONObject = new JSONObject();

        // The name comes from "displayName", or from "display_name" when the first is blank. It is
        // "" when both are blank.
        String str2 = this.firstNonBlank(new String[] { localJSONObject.optString("displayName") ,
                localJSONObject.optString("display_name")});
        nameTv.setText(str2);

        // str3 is the role color and starts as black. The name color is reset on every bind,
        // because a recycled view may still be grey from an earlier row whose status was "2".
        String str3 = "#000000";
        String str1 = "";
        nameTv.setTextColor(Color.parseColor(str3));

        str2 = this.firstNonBlank(new String[] { localJSONObject.optString("memberRole"),
                localJSONObject.optString("member_role")});
        // firstNonBlank never returns null, so this switch cannot throw NullPointerException. For
        // example, "par" gives label 家長 in #3E8039. "sol" gets 志工 but stays black. Any other value
        // leaves the label "" in black.
        switch(str2){
            case "sch":
                str1 = "老師";
                str3 = "#2040C6";
                break;
            case "par":
                str1 = "家長";
                str3 = "#3E8039";
                break;
            case "std":
                str1 = "學生";
                str3 = "#007BA1";
                break;
            case "sol":
                str1 = "志工";
                break;
            default:
                break;
        }

        roleTv.setText(str1);
        roleTv.setTextColor(Color.parseColor(str3));
        // The role tag's outline uses the same color as its text.
        ViewStyler.with( this).backgroundColor("#FFFFFF").cornerRadius(5f).paddingAll(4f).stroke(1f, str3).applyTo(roleTv);
        // The default photo is set on every bind so a grey icon left on a recycled view is
        // replaced.
        photoImage.setImageResource(R.drawable.icon_account_default);

        // Only a status of exactly "2" shows the status tag and greys the row: grey photo, #CCCCCC
        // name and role, and a grey role outline. Any other value, including a missing one, hides
        // the tag.
        boolean bool = "2".equals(localJSONObject.optString("status"));
        ViewStyler.with( this).backgroundColor("#F6D8D5").padding(4f, 4f, 8f, 8f).cornerRadius(10f).applyTo(statusTv);
        statusTv.setVisibility(bool ? View.VISIBLE : View.GONE);
        if (bool) {
            int i = Color.parseColor("#CCCCCC");
            photoImage.setImageResource(R.drawable.icon_account_default_gray);
            nameTv.setTextColor(i);
            roleTv.setTextColor(i);
            ViewStyler.with( this).backgroundColor("#FFFFFF").cornerRadius(5f).paddingAll(4f).stroke(1f, "#CCCCCC").applyTo(roleTv);
        }
    }

    /**
     * Returns the first argument, in order, that StringUtil.isBlank rejects, meaning it is not
     * null, empty or only whitespace. A null array, or all arguments blank, gives "". For example,
     * ("  ", "x") returns "x".
     */
    private String firstNonBlank(String... paramVarArgs)
    {
        if (paramVarArgs != null) {
            int i = paramVarArgs.length;
            for (int j = 0; j < i; j++) {
                String str = paramVarArgs[j];
                if (!StringUtil.isBlank(str))
                    return str;
            }
        }
        return "";
    }

    // Loads chat member data from the API.
    private void loadMembers()
    {
        if (!StringUtil.isBlank( this.chatUuid)) {
            String url = ChatUtils.buildChatUrl( "member/r/by-room");
            JSONObject jsonObj = new JSONObject();
            try {
                // If put fails, the error is only logged and the request is still sent.
                jsonObj.put("chatUuid", this.chatUuid);
            } catch (Exception e) {
                AppLog.error( this.tag, e.toString());
            }

            // The base URL and access token are read from AppGlobals at the moment of the call.
            new ApiRequest( AppGlobals.getInstance().getTargetUrlBase(), url).setAccessToken(AppGlobals.getInstance().getAccessToken())
                    .setParams( jsonObj)
                    .setPagingAndFields(0, 9999)
                    .executeSyit("GET", new ApiRequest.ResultCallback() {
                        @Override
                        public void onSuccess(JSONArray jsonArr, JSONObject jsonObj) {
                            AppLog.debug( tag, String.format("%s: extra = %s, results = %s", "getChatRoomMember", jsonObj, jsonArr));
                            // A null result keeps the previous list and title. Array entries that
                            // are not JSON objects are skipped.
                            if (jsonArr != null) {
                                getMemberList( AppChatMemberListActivity.this).clear();
                                for (int idx = 0; idx < jsonArr.length(); idx++) {
                                    JSONObject item = jsonArr.optJSONObject(idx);
                                    if (item != null)
                                        getMemberList( AppChatMemberListActivity.this).add(item);
                                }

                                getAdapter( AppChatMemberListActivity.this)
                                        .setData( getMemberList( AppChatMemberListActivity.this));
                                if (getNavigationBar( AppChatMemberListActivity.this) != null) {
                                    // The title shows the number of rows kept, so skipped entries
                                    // are not counted.
                                    getNavigationBar( AppChatMemberListActivity.this).setTitle( String.format("成員(%s)", Integer.valueOf(getMemberList( AppChatMemberListActivity.this).size())));
                                }
                            }
                        }
                        @Override
                        public void onError( String errorMessage) {
                            // On error only a log entry is written. The shown list and title stay
                            // as they were.
                            AppLog.error( tag, String.format("%s fail: message = %s", "getChatRoomMember", errorMessage));
                        }
                    });
        } else {
            AppLog.error( tag, "chatUuid is blank, skip getChatRoomMember");
        }
    }

    private void onBackClicked(View paramView)
    {
        this.finish();
    }

    /**
     * These static accessors let the anonymous request callback read the activity's fields through
     * an explicit instance.
     */
    static RecyclerAdapter getAdapter(AppChatMemberListActivity activity)
    {
        return activity.adapter;
    }

    static List getMemberList(AppChatMemberListActivity activity)
    {
        return activity.memberList;
    }

    static NavigationBar getNavigationBar(AppChatMemberListActivity activity)
    {
        return activity.navigationBar;
    }
}
