/*
 * Shows the pickup settings menu as three tappable rows, for places, on-duty and school bus, and
 * opens the matching screen for the row tapped. onCreate sets the layout and calls init. init gets
 * the shared session and the current user, looks up the rows, installs a navigation bar fragment
 * whose back button finishes the activity, and attaches one shared click listener to all three
 * rows.
 */
package tw.com.gartavan.app.scss12.schapp.models.pickup;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.core.AppGlobals;

import app.core2.AccountManager;

import base.BaseActivity;

import user.UserInfo;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class PickupSetting extends BaseActivity {
    private AppGlobals sessionManager;
    private RelativeLayout placeLayout;
    private RelativeLayout onDutyLayout;
    private RelativeLayout schBusLayout;
    private UserInfo userAccount;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppGlobals.getInstance().pushActivity(this);
        setContentView(R.layout.activity_pickup_setting);
        init();
    }

    private void init() {
        sessionManager = AppGlobals.getInstance();
        userAccount = AccountManager.getInstance(this).getCurrentUser();
        progressDialog = new ProgressDialog(this);

        findViews();
        setupNavigationBar();
        bindClickListeners();
    }

    private void findViews() {
        placeLayout = findViewById(R.id.placeLayout);
        onDutyLayout = findViewById(R.id.onDutyLayout);
        schBusLayout = findViewById(R.id.schBusLayout);
    }

    private void setupNavigationBar() {
        NavigationBar nb = NavigationBar.newInstance();
        int iconResId = R.drawable.icon_chevron_left;
        ImageView leftImgBtn = NavigationBar.createButton(this, iconResId, null, null, -1, this::onBackClick);

        String title = "幼兒接送 設定";
        nb.setTitle(title);
        nb.setLeftView(leftImgBtn);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The bar is added when the container is empty and replaced otherwise, so calling this
        // again does not stack two bars. commitAllowingStateLoss lets the commit run even after
        // the activity state has been saved, though the change may then be lost when the state is
        // restored.
        if(fm.findFragmentById(R.id.modeltopLayout) == null) ft.add(R.id.modeltopLayout, nb);
         else ft.replace(R.id.modeltopLayout, nb);
        ft.commitAllowingStateLoss();
    }

    private void onBackClick(View view) {
        goBack();
    }

    private void bindClickListeners() {
        View.OnClickListener cl = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while the progress dialog is showing, so no screen can be
                // opened during a pending operation.
                if(progressDialog.isShowing()) return;
                Intent it = new Intent();
                int id = v.getId();
                // The tapped view's id picks the target activity. This listener is only attached
                // to these three rows, so one branch always matches.
                if (id == R.id.placeLayout)
                    it.setClass(PickupSetting.this, PickupSettingPlace.class);
                else if (id == R.id.onDutyLayout)
                    it.setClass(PickupSetting.this, PickupSettingOnDuty.class);
                else if (id == R.id.schBusLayout)
                    it.setClass(PickupSetting.this, PickupSettingSchBus.class);
                startActivity(it);
            }
        };
        placeLayout.setOnClickListener(cl);
        onDutyLayout.setOnClickListener(cl);
        schBusLayout.setOnClickListener(cl);
    }

    /**
     * Finishing the activity returns to the activity below it in the task. The navigation bar's
     * back button reaches this through onBackClick.
     */
    public void goBack() {
        finish();
    }

}
