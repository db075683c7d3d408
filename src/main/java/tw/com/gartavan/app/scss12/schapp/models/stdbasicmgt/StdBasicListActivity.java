/*
 * Entry screen for student records management that first decides, from stored permission values,
 * whether the user may use it. A user without a manage value is sent to their own class list when
 * a school-role homeroom teacher, and otherwise gets a dialog that closes the screen. Allowed
 * users get a navigation bar, a tab bar when the transfer feature is available, and fragments kept
 * in a list whose indexes match the tab titles; selectTab shows one and hides the others. The
 * favorites count is refreshed on resume and whenever StudentListFragment reports a change.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.backup.StdMgmtFeature;
import app.core.AppGlobals;
import app.core2.AccountManager;
import app.core2.PrefsHelper;
import app.core2.StdFavoriteStore;
import app.ui.StyledDialogBuilder;

import base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.schapp.models.human_resource.fragment.HumanResourceClassFragment;
import tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt.fragment.StudentListFragment;
import tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt.fragment.TransferFragment;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.pub.SchTabLayout;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import user.ClassInfo;
import user.UserInfo;

public class StdBasicListActivity extends BaseActivity implements StudentListFragment.OnFavoriteChangedListener {
    /**
     * Log tag made of the text after the last dot of the class name, here "StdBasicListActivity".
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    /**
     * Index of the student list both in fragments and among the tab titles.
     */
    private final int TAB_STUDENT_LIST = 0;

    private AlleTextView countText;          // 收藏夾數量

    private SchTabLayout tabLayout;

    private NavigationBar navigationBar;

    /**
     * Holds the tab fragments in tab order: the student list, then, when hasTransfer, transfer and
     * class management. selectTab only adds, hides and shows them, so each keeps its state across
     * tab switches.
     */
    private final List fragments = new ArrayList();
    /**
     * -1 means no tab is shown yet, which lets the first selectTab(0) pass the same-tab check.
     */
    private int currentTab = -1;

    private AppGlobals appManager;
    private UserInfo userInfo;

    /**
     * Passed to StudentListFragment and set from the preschool feature check.
     */
    private boolean isAdmin = false;
    // 是否有入離校作業功能
    private boolean hasTransfer = false;
    // 是否通過班級篩選檢查
    private boolean allowed = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appManager = AppGlobals.getInstance();
        appManager.pushActivity(this);
        setContentView(R.layout.models_std_basic_list);

        init();
    }

    /**
     * userInfo must be read before checkClassAccess, which reaches getCurrentClass. When the check
     * sends the user to the class list, allowed stays true, so the remaining setup still runs for
     * this finishing activity.
     */
    private void init() {
        userInfo = AccountManager.getInstance().getCurrentUser();
        isAdmin = StdMgmtFeature.hasPreschoolFeature(this);
        hasTransfer = StdMgmtFeature.isStdMgmtAvailable(this);

        initViews();
        checkClassAccess();

        // 檢查未通過時，顯示對話框後關閉，不繼續初始化
        if (!allowed) {
            return;
        }

        setupNavigation();
        setupTabs();
        setupFragments();
    }

    /**
     * 取得目前登入使用者的班級（學校端模式）
     */
    private ClassInfo getCurrentClass() {
        // Accounts whose role is not "sch" never get a class here.
        if (!userInfo.getRole().equals("sch")) {
            return new ClassInfo();
        }
        ClassInfo classInfo = AccountManager.getInstance(this).getClassInfo();
        // A class counts only when it exists, has a non-blank id and the user is its homeroom
        // teacher; callers test the class id for blank to tell the two results apart.
        if (classInfo == null || StringUtil.isBlank(classInfo.getClassId()) || !AccountManager.getInstance(this).isHomeroomTeacher()) {
            return new ClassInfo();
        }
        return classInfo;
    }

    private void initViews() {
        countText = findViewById(R.id.std_basicText1);
        tabLayout = findViewById(R.id.layout_tab);

        // Tapping the favorites count opens the favorites list.
        countText.setOnClickListener(this::onCountClick);
    }

    private void onCountClick(View view) {
        openFavorite();
    }

    private void onBackClick(View view) {
        handleBack();
    }

    private void onConfirmClick(View view) {
        finish();
    }

    /**
     * Blank prefs count as 0, and management is allowed if either value grants it. For example,
     * "2" and blank allows management; "3" and blank does not. A non-numeric value makes
     * parseInt throw NumberFormatException.
     */
    private void checkClassAccess() {
        String stdPermi = PrefsHelper.getInstance(this).getString("stdbasicmgt");
        String webstdPermi = PrefsHelper.getInstance(this).getString("web-stdbasicmgt");
        int stdValue = StringUtil.isBlank(stdPermi) ? 0 : Integer.parseInt(stdPermi);
        int webValue = StringUtil.isBlank(webstdPermi) ? 0 : Integer.parseInt(webstdPermi);
        // Only the values 4 and 2 grant management; any other number falls through to the
        // class-teacher check below.
        boolean hasManagePrivilege = (stdValue == 4 || stdValue == 2 || webValue == 4 || webValue == 2);

        if (!hasManagePrivilege) {
            ClassInfo classInfo = getCurrentClass();
            if (!StringUtil.isBlank(classInfo.getClassId())) {
                // A homeroom teacher without the privilege goes straight to their own class list,
                // flagged as class teacher, and this screen closes.
                openClassList(classInfo.getClassId(), classInfo.getClassName(), true);
                finish();
            } else {
                // A false value stops init and the resume refresh; the dialog's confirm button
                // then closes the screen.
                allowed = false;
                showNotOpenDialog();
            }
        }
    }

    private void setupFragments() {
        fragments.clear();
        fragments.add(StudentListFragment.newInstance(isAdmin));
        if (hasTransfer) {
            fragments.add(TransferFragment.newInstance());
            fragments.add(HumanResourceClassFragment.newInstance());
        }

        // Shows the student list; currentTab is still -1 here, so the same-tab check lets it
        // through.
        selectTab(TAB_STUDENT_LIST);
    }

    private void setupNavigation() {
        navigationBar = NavigationBar.newInstance();
        navigationBar.setTitle(StdMgmtFeature.getStdMgmtTitle(this));

        // The left chevron runs the same back handling as the hardware back key.
        ImageView imgLeft = NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null, -1,
                v -> onBackClick(v));
        navigationBar.setLeftView(imgLeft);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment fmModealTop = fm.findFragmentById(R.id.modeltopLayout);
        // Same add-or-replace pattern as any header mount, so recreation does not stack two
        // navigation bars.
        if (fmModealTop == null) {
            ft.add(R.id.modeltopLayout, navigationBar);
        } else {
            ft.replace(R.id.modeltopLayout, navigationBar);
        }
        ft.commitAllowingStateLoss();
    }

    private void openFavorite() {
        Intent intent = new Intent(this, stdFavoriteActivity.class);
        intent.putExtra("modelName", "關注學生列表");
        startActivity(intent);
    }

    private void setupTabs() {
        // 如果未開放入離校模組，隱藏 Tab
        if (!hasTransfer) {
            tabLayout.setVisibility(View.GONE);
            return;
        }

        tabLayout.setVisibility(View.VISIBLE);
        tabLayout
                .setSelectedTextColor(Color.parseColor("#3c4386"))
                .setUnselectedTextColor(Color.parseColor("#888888"))
                .setSelectedBgColor(Color.parseColor("#FFFFFF"))
                .setUnselectedBgColor(Color.parseColor("#E8EAEB"))
                .setIndicatorColor(Color.parseColor("#3c4386"))
                .setIndicatorHeight(4)
                .setTextSize(16.0F)
                .setBoldSelected(false)
                .setOnTabSelectedListener(index -> selectTab(index));

        // Titles must stay in the order of fragments, since the listener passes the tapped index
        // straight to selectTab.
        tabLayout.setTabs(new String[]{"學生列表", "入離校作業", "班級管理"});

        // Runs before setupFragments fills the list; if this fires the listener, selectTab stops
        // at its bounds check, and setupFragments then shows tab 0.
        tabLayout.selectTab(TAB_STUDENT_LIST);
    }

    private void showNotOpenDialog() {
        // Not cancelable, so the only way out is the confirm button, which finishes the activity.
        StyledDialogBuilder.with(this)
                .setCancelable(Boolean.FALSE)
                .setMessageText("本功能開放對象：學籍管理之管理權、進階瀏覽權、班級導師，謝謝")
                .setConfirmButton(getString(R.string.confirm), v -> onConfirmClick(v))
                .show();
    }

    /**
     * Switching from tab 0 to 1 for the first time adds TransferFragment, hides the student list,
     * shows the transfer fragment and sets currentTab to 1; going back to 0 only hides and shows.
     */
    private void selectTab(int index) {
        if (currentTab == index) return;
        if (index < 0 || index >= fragments.size()) return;

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        Fragment target = (Fragment) fragments.get(index);
        if (!target.isAdded()) {
            ft.add(R.id.frame_content, target);
        }

        if (currentTab != -1 && currentTab < fragments.size()) {
            Fragment current = (Fragment) fragments.get(currentTab);
            ft.hide(current);
        }

        ft.show(target).commit();
        currentTab = index;
    }

    private void openClassList(String classId, String className, boolean isClsTeacher) {
        Intent intent = new Intent(this, stdClassListActivity.class);
        intent.putExtra("modelName", StdMgmtFeature.getStdMgmtTitle(this));
        intent.putExtra("classid", classId);
        intent.putExtra("classname", className);
        intent.putExtra("isClsTeacher", isClsTeacher);
        startActivity(intent);
    }

    public void handleBack() {
        // StudentListFragment gets the first chance to consume back, and returning true keeps the
        // activity open; other tabs close the screen directly.
        Fragment current = (currentTab >= 0 && currentTab < fragments.size())
                ? (Fragment) fragments.get(currentTab) : null;
        if (current instanceof StudentListFragment) {
            if (((StudentListFragment) current).onBackPressed()) {
                return;
            }
        }
        finish();
    }

    @Override
    public void onChanged() {
        // Counts the favorites stored for the current account; a null result shows 0.
        String userId = FavoriteHelper.resolveName(userInfo.getAccountId());
        List list = StdFavoriteStore.getInstance(this).findByUser(userId);
        countText.setText(list == null ? "0" : String.valueOf(list.size()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The count is refreshed only after the access check has passed.
        if (allowed) {
            onChanged();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event is handled; repeats from a held key go to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            handleBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
