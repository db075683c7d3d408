/*
 * Shows a booking confirmation. It reads the reserved item from the shared AppGlobals user info
 * and puts it into the generic detail layout under a navigation bar, then turns the layout's
 * action button into a close button. Nothing is sent back to the caller.
 */
package tw.com.gartavan.app.scss12.schapp.models.equip_lend;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import org.json.JSONObject;

import app.core.AppGlobals;
import base.BaseActivity;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * 預約完成：顯示預約的設備（由 AppGlobals.getUserInfo 交來）。
 */
public class LordeToSucessActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_campus_detail);
        JSONObject reserveInfo = AppGlobals.getInstance().getUserInfo();
        // With no shared info, optString below yields an empty string, so the message reads
        // "已完成預約：" with no item name.
        if (reserveInfo == null) reserveInfo = new JSONObject();

        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null,
                -1, v -> finish()));
        navigationBar.setTitle("預約成功");
        navigationBar.setBarColor("#415072");
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, navigationBar);
        } else {
            ft.replace(R.id.modeltopLayout, navigationBar);
        }
        ft.commit();

        LinearLayout contentLayout = findViewById(R.id.contentLayout);
        // The reused detail layout has no message view, so one is created and added to its content
        // area.
        TextView messageText = new TextView(this);
        messageText.setTextSize(18);
        messageText.setText(String.format("已完成預約：%s", reserveInfo.optString("name")));
        contentLayout.addView(messageText);

        Button doneButton = findViewById(R.id.actionButton);
        doneButton.setText(R.string.confirm);
        // The action button is made visible here, and both it and the back arrow only close the
        // screen.
        doneButton.setVisibility(View.VISIBLE);
        doneButton.setOnClickListener(v -> finish());
    }
}
