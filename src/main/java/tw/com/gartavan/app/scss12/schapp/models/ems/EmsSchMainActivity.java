package tw.com.gartavan.app.scss12.schapp.models.ems;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.core.AppGlobals;

import base.BaseActivity;

import tw.com.gartavan.app.scss12.schapp.models.ems.app_lamp.EmsAppLampMainActivity;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * EMS home (能源管理), opened from the module list, the "app-ems"/"main" push and the EMS widget
 * ("emswidget"): class electricity, own electricity, stored-value records and classroom lamps.
 */
public class EmsSchMainActivity extends BaseActivity {

    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null, -1, v -> finish()));
        navigationBar.setTitle("能源管理");
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, navigationBar);
        } else {
            ft.replace(R.id.modeltopLayout, navigationBar);
        }
        ft.commit();
    }

    private void openAddValue(String extraKey) {
        Intent intent = new Intent(this, EmsAddValueClsActivity.class);
        if (extraKey != null) intent.putExtra(extraKey, true);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppGlobals.getInstance().pushActivity(this);
        setContentView(R.layout.activity_ems_sch_main);
        setupNavigationBar();
        findViewById(R.id.classWattLayout).setOnClickListener(v -> openAddValue(null));
        findViewById(R.id.selfWattLayout).setOnClickListener(v -> openAddValue("is_self"));
        findViewById(R.id.storedLayout).setOnClickListener(v -> openAddValue("fromStored"));
        findViewById(R.id.lampLayout).setOnClickListener(v -> startActivity(new Intent(this, EmsAppLampMainActivity.class)));
    }
}
