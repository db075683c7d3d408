/*
 * Shows the chat rooms of one class to a manager. The room list arrives as a JSON array string in
 * the launching Intent rather than from a request. Tapping a room opens AppChatRoomActivity.
 * onCreate inflates the layout, and initData then reads the class extras, builds the navigation
 * bar, binds the header and creates the adapter, and finally fills the adapter from the Intent.
 * loadRooms depends on the adapter, so that order must be kept. Rooms that are flagged sensitive
 * or have conflicts are highlighted in the list.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_chat;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;

import adapter.ItemHolder;
import adapter.RecyclerAdapter;
import app.core.AppGlobals;
import app.core.AppLog;
import app.core2.AccountManager;
import app.ui.ViewStyler;
import base.BaseActivity;
import user.UserInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class AppChatManagerRoomListActivity extends BaseActivity {

    private final String TAG = "AppChatManagerRoomListActivity";

    private AppGlobals appGlobals;
    private UserInfo chatService;
    private ProgressDialog progressDialog;

    private AlleTextView classNameView;
    private AlleTextView conflictCountView;
    private RecyclerView roomRecyclerView;
    private RecyclerAdapter roomAdapter;

    /**
     * Holds the JSONObject rooms parsed from the Intent. The adapter receives this same list, so
     * it is cleared and refilled in place rather than replaced.
     */
    private List rooms = new ArrayList<>();
    /**
     * Normalised to an empty string in initData, so openRoomChat never stores null under the clsno
     * key.
     */
    private String clsno = "";
    private String className = "";

    /**
     * Copies this screen's clsno into the room object before serialising it, so the chat screen
     * gets the class along with the room fields. This modifies the same JSONObject held in rooms,
     * so repeated taps just overwrite the key. If the put fails, the error is logged and the room
     * is still opened without it.
     */
    private void openRoomChat(JSONObject room, View view) {
        try {
            room.put("clsno", clsno);
        } catch (Exception e) {
            AppLog.error(TAG, e.toString());
        }
        Intent intent = new Intent(this, AppChatRoomActivity.class);
        intent.putExtra("chatRoomData", room.toString());
        startActivity(intent);
    }

    private void onBackClick(View view) {
        finish();
    }

    /**
     * Rebuilds rooms from the "rooms" extra. A missing or blank extra leaves the list empty, and
     * entries that are not JSON objects are skipped. If the string does not parse, the error is
     * logged and the list stays empty, because it was cleared first. setData is reached on every
     * path.
     */
    private void loadRooms() {
        rooms.clear();
        try {
            String json = getIntent().getStringExtra("rooms");
            if (!StringUtil.isBlank(json)) {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject room = array.optJSONObject(i);
                    if (room != null) rooms.add(room);
                }
            }
        } catch (Exception e) {
            AppLog.error(TAG, e.toString());
        }
        roomAdapter.setData(rooms);
    }

    /**
     * Binds a recycled row. Every view's state is set on each call, including text that is cleared
     * and a badge that is hidden, so nothing from a previously bound room stays visible.
     */
    private void bindRoomItem(ItemHolder holder, JSONObject room, int position) {
        ConstraintLayout constraintBg = holder.getView(R.id.constraint_bg);
        View viewMark = holder.getView(R.id.view_mark);
        RoundedImageView imgPic = holder.getView(R.id.img_pic);
        AlleTextView tvInfo = holder.getView(R.id.tv_info);
        AlleTextView tvContent = holder.getView(R.id.tv_content);
        AlleTextView tvDateTime = holder.getView(R.id.tv_date_time);
        AlleTextView tvMessageCount = holder.getView(R.id.tv_message_count);

        ViewStyler.with(this)
                .backgroundColor("#C44848")
                .padding(0f, 0f, 6f, 6f)
                .cornerRadius(20f)
                .applyTo(tvMessageCount);

        // Either flag alone is enough. For example, is_sensitive absent with conflict_count 2
        // gives true, which shows the mark and the tinted background. With both keys missing the
        // result is false.
        boolean isSensitive = room.optBoolean("is_sensitive", false)
                || room.optInt("conflict_count", 0) > 0;

        viewMark.setVisibility(isSensitive ? View.VISIBLE : View.GONE);
        constraintBg.setBackgroundColor(Color.parseColor(isSensitive ? "#FFF4F1" : "#FFFFFF"));

        imgPic.setImageResource(R.drawable.icon_account_default);

        String chatName = room.optString("chatName");
        // Rooms without a chatName fall back to the class name taken from the Intent.
        tvInfo.setText(StringUtil.isBlank(chatName) ? className : chatName);

        tvContent.setText("");
        tvDateTime.setText("");
        tvMessageCount.setVisibility(View.GONE);

        // The lambda captures this row's room object, so a tap opens the room bound here and not
        // one from an earlier binding of the same holder.
        constraintBg.setOnClickListener(v -> openRoomChat(room, v));
    }

    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView(NavigationBar.createButton(
                this,
                R.drawable.icon_chevron_left,
                null,
                null,
                -1,
                v -> onBackClick(v)
        ));
        // The title is built from className, so initData must read the extra before calling this.
        navigationBar.setTitle(String.format("%s(%s)", ChatUtils.APP_NAME, className));

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Adding when the container is empty and replacing otherwise keeps a single navigation bar
        // there, even when fragments are restored on recreation. commitAllowingStateLoss does not
        // throw if the state has already been saved.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, navigationBar);
        } else {
            ft.replace(R.id.modeltopLayout, navigationBar);
        }
        ft.commitAllowingStateLoss();
    }

    private void setupRoomList() {
        roomAdapter = new RecyclerAdapter(
                this,
                R.layout.item_app_chat_room_list,
                (holder, object, position) -> bindRoomItem(holder, object, position));
        roomRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        roomRecyclerView.setAdapter(roomAdapter);
    }

    private void bindViews() {
        classNameView = findViewById(R.id.tv_class_name);
        conflictCountView = findViewById(R.id.tv_conflict_count);
        roomRecyclerView = findViewById(R.id.recyclerView);

        // The header count comes from this extra, defaulting to 0 when absent. It is not
        // recomputed from the rooms.
        int conflictCount = getIntent().getIntExtra("conflict_count", 0);

        classNameView.setText(className);
        conflictCountView.setText(String.format("衝突%s", conflictCount));

        ViewStyler.with(this).backgroundColor("#FFE7BF").padding(4f, 4f, 8f, 8f).cornerRadius(25f).applyTo(conflictCountView);

        // roomAdapter is created here, and loadRooms relies on it already existing.
        setupRoomList();
    }

    private void initData() {
        appGlobals = AppGlobals.getInstance();
        chatService = AccountManager.getInstance().getCurrentUser();

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));

        clsno = getIntent().getStringExtra("clsno");
        if (clsno == null) clsno = "";
        className = getIntent().getStringExtra("classname");

        setupNavigationBar();
        bindViews();
        loadRooms();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_chat_manager_room_list);
        initData();
    }
}
