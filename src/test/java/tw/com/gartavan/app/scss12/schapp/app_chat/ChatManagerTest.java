package tw.com.gartavan.app.scss12.schapp.app_chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.app_chat.AppChatMainActivity;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/** The school's chat manager sees every class's rooms with their conflict totals, and only its own classes'. */
@RunWith(RobolectricTestRunner.class)
public class ChatManagerTest {
    @Test
    public void managerSeesTheClassesWithTheirConflicts() {
        AppDriver app = AppDriver.signedIn(AppDriver.ADMIN);
        app.openModule("校園聊天");
        assertEquals(app.describe(), AppChatMainActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("統計"));
        assertTrue(app.describe(), app.texts().contains("一年甲班"));
        // The conflicts of a class's rooms add up.
        assertTrue(app.describe(), app.texts().contains("衝突3"));
        // only the school's classes (bascls) have rooms listed: 青山國小 has no 二年甲班, so neither the list nor 統計 shows a 二年級
        assertTrue(AppDriver.server().rows("bascls").stream().noneMatch(c -> "090601".equals(c.get("schno")) && "二年甲班".equals(c.get("classname"))));
        assertFalse(app.describe(), app.texts().contains("二年甲班"));
        app.row("統計");
        assertTrue(app.describe(), app.texts().stream().anyMatch(t -> t.contains("一年級")));
        assertFalse(app.describe(), app.texts().stream().anyMatch(t -> t.contains("二年級")));
    }

    /** Another school's chat manager (海濱國小's principal) sees its own class's room, none of 青山國小's, nor their messages in 統計. */
    @Test
    public void anotherSchoolsManagerSeesItsOwnSchool() throws Exception {
        AppDriver.server();
        AppDriver app = new AppDriver().launch().signIn("青山縣", "綠水鄉", "海濱國小", "admin03", "admin123", null);
        if (app.texts().contains("今日不再顯示")) app.back();
        app.openModule("校園聊天");
        assertTrue(app.describe(), app.texts().contains("統計"));
        assertFalse(app.describe(), app.texts().contains("二年甲班"));
        assertTrue(app.describe(), app.texts().contains("林志豪"));
        app.row("統計");
        assertEquals(app.describe(), "0", ((android.widget.TextView) app.current().findViewById(R.id.tv_total_count)).getText().toString());
    }

    /** A manager who leaves the chat while its reload is failing (the stand-in restarted: the session is gone) is not thrown out of the app. */
    @Test
    public void leavingWhileAReloadFailsKeepsTheAppRunning() {
        AppDriver app = AppDriver.signedIn(AppDriver.ADMIN);
        app.openModule("校園聊天");
        androidx.fragment.app.FragmentActivity chat = (androidx.fragment.app.FragmentActivity) app.current();
        app.row("統計");
        AppDriver.restartServer();
        // the user leaves as soon as the list has asked again, before the answer
        chat.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new androidx.fragment.app.FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentResumed(androidx.fragment.app.FragmentManager fm, androidx.fragment.app.Fragment f) {
                chat.finish();
            }
        }, false);
        app.back();
        assertFalse(app.describe(), app.current() instanceof AppChatMainActivity);
    }

    /** The class the manager chose stays the one listed when the list is loaded again on coming back to it. */
    @Test
    public void theChosenClassStaysListedOnComingBack() {
        AppDriver app = AppDriver.signedIn(AppDriver.ADMIN);
        app.openModule("校園聊天");
        assertTrue(app.describe(), app.texts().containsAll(java.util.List.of("一年甲班", "一年乙班")));
        app.tap("linear_class_option");
        app.row("一年乙班");
        assertFalse(app.describe(), app.texts().contains("一年甲班"));
        app.row("統計");
        app.back();
        assertEquals(app.describe(), AppChatMainActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("一年乙班"));
        assertFalse(app.describe(), app.texts().contains("一年甲班"));
    }
}
