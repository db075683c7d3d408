package tw.com.gartavan.app.scss12.schapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import base.LocalDataCleaner;
import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.HomePageNewActivity;
import tw.com.gartavan.app.scss12.schapp.screen_save.ScreenSaveActivity;
import tw.com.gartavan.app.scss12.schapp.screen_save.ScreenSaveService;

@RunWith(RobolectricTestRunner.class)
public class ScreenLockTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** The settings row "密碼鎖定" (drawer, 設定) opens the lock settings; the switch asks for a new PIN twice. */
    private AppDriver setPin(String first, String second) {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.row("確定");
        app.tap("menuBtn");
        for (int i = 0; i < 40; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        app.settle();
        app.row("設定");
        RecyclerView list = app.current().findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.settingRecyclerView);
        for (int i = 0; i < list.getAdapter().getItemCount() && !app.texts().contains("密碼鎖定"); i++) {
            list.scrollToPosition(i);
            app.settle();
        }
        app.row("密碼鎖定");
        app.tap("switch1");
        app.type("edittext", first);
        app.type("edittext", second);
        return app;
    }

    /** The lock screen asks for the PIN; its keys show their digits. */
    private static void keypad(AppDriver app, String pin) {
        assertTrue(app.describe(), app.texts().containsAll(java.util.List.of("請輸入密碼", "登出")));
        for (char c : pin.toCharArray()) app.row(String.valueOf(c));
    }

    @Test
    public void aPinSetTwiceLocksTheNextStartAndOnlyThatPinUnlocksIt() {
        AppDriver app = setPin("1234", "1234");
        assertTrue(LocalDataCleaner.isLockEnabled(context));
        assertTrue(app.current().findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.changePWLayout).isShown());

        AppDriver next = new AppDriver().launch();
        assertEquals(next.describe(), ScreenSaveActivity.class, next.current().getClass());
        keypad(next, "9999");
        assertEquals("密碼錯誤", ShadowToast.getTextOfLatestToast());
        assertEquals(ScreenSaveActivity.class, next.current().getClass());
        keypad(next, "123");
        // three digits typed: three dots coloured, the fourth still grey
        CardView dot3 = next.current().findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.img_3);
        assertTrue(dot3.isShown() && dot3.getWidth() > 0 && dot3.getHeight() > 0);
        assertEquals(Color.parseColor("#8fc8d6"), dot3.getCardBackgroundColor().getDefaultColor());
        next.row("4");
        assertEquals(next.describe(), HomePageNewActivity.class, next.current().getClass());
    }

    @Test
    public void aSecondPinThatDiffersIsRefused() {
        AppDriver app = setPin("1234", "4321");
        assertEquals("兩次輸入的新密碼不一樣", ShadowToast.getTextOfLatestToast());
        assertFalse(LocalDataCleaner.isLockEnabled(context));
        assertTrue(app.texts().contains("驗證新密碼"));
    }

    /**
     * The homepage starts the lock service when it comes back with the lock on; within the lock time
     * (five minutes from the homepage's return, by the phone's wall clock) the app stays open.
     */
    @Test
    public void theLockServiceRunsAndKeepsTheAppOpenWithinTheLockTime() {
        AppDriver app = setPin("1234", "1234");
        app.back().back();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ScreenSaveService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(ScreenSaveService.class, started).create().startCommand(0, 1);
        app.waitMillis(60 * 1000);
        assertEquals(app.describe(), HomePageNewActivity.class, app.current().getClass());
    }

    /**
     * With the lock on, the app is left idle on the homepage past the lock time (five minutes from its
     * return): the lock screen shows, and the PIN opens the app again. The phone's clock shows today;
     * app.date reads Robolectric's clock (instrumented), so the idle minutes pass on it.
     */
    @Test
    @Config(instrumentedPackages = "app.date")
    public void leftIdlePastTheLockTimeTheAppLocksAndThePinUnlocksIt() {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        AppDriver app = setPin("1234", "1234");
        app.back().back();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(ScreenSaveService.class, started).create().startCommand(0, 1);
        // idle, the screen looked at every 10 seconds (the lock service's own beat)
        for (int i = 0; i < 40 && !(app.current() instanceof ScreenSaveActivity); i++) app.waitMillis(10 * 1000);
        assertEquals(app.describe(), ScreenSaveActivity.class, app.current().getClass());
        keypad(app, "1234");
        assertEquals(app.describe(), HomePageNewActivity.class, app.current().getClass());
    }
}
