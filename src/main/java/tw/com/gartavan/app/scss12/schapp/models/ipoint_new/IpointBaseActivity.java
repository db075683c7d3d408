/*
 * Gives the ipoint screens a shared top bar, with a back button that finishes the screen and a
 * menu button that opens the right-hand drawer. The bar is built in onPostCreate, after the
 * subclass's onCreate has set its content view, so the lookups by id can find the drawer and the
 * top slot.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import android.os.Bundle;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import base.BaseActivity;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * 點數活動各畫面的共同父類別：上方導覽列（返回、右側選單按鈕）與右側抽屜選單（menulist）。
 * 畫面於 onCreate 完成後才建立導覽列，子類別覆寫 setupNavigationBar 設定標題與按鈕。
 */
public class IpointBaseActivity extends BaseActivity {
    protected DrawerLayout drawerLayout;
    protected View toolbarLayout;
    protected NavigationBar navigationBar;
    protected View menuButton;

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setupNavigationBar();
    }

    protected void setupNavigationBar() {
        // drawerLayout stays null when the layout has no view with this id; openMenu checks for
        // that.
        drawerLayout = findViewById(R.id.drawerLayout);
        toolbarLayout = findViewById(R.id.modeltopLayout);
        navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null, -1, v -> finish()));
        menuButton = NavigationBar.createButton(this, R.drawable.icon_ipoint_menu, null, null, -1, v -> openMenu());
        // A fixed id lets the button be found later with findViewById(R.id.menuBtn).
        menuButton.setId(R.id.menuBtn);
        navigationBar.setRightView(menuButton);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Adds the bar the first time and replaces it when the slot already holds a fragment, such
        // as one restored after the activity is recreated or one left by an earlier call.
        if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            transaction.add(R.id.modeltopLayout, navigationBar);
        } else {
            transaction.replace(R.id.modeltopLayout, navigationBar);
        }
        transaction.commit();
    }

    private void openMenu() {
        if (drawerLayout != null) {
            drawerLayout.openDrawer(GravityCompat.END);
        }
    }
}
