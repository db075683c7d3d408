package tw.com.gartavan.app.scss12.schapp.guard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.app_smart_gate.GalreBexAddVisitorApplicationActivity;
import tw.com.gartavan.app.scss12.schapp.models.app_smart_gate.GalreBexMainActivity;

@RunWith(RobolectricTestRunner.class)
public class GalreBexVisitListTest {
    @Test
    public void staffSeesTheirVisitsAndTheirVisitors() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);

        app.openModule("智慧校門");
        assertEquals(app.describe(), GalreBexMainActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("事由：洽公"));
        // the seeded visit's entry time and stay (five days from now, 09:00 for an hour)
        java.time.LocalDate day = java.time.LocalDate.now().plusDays(5);
        assertTrue(app.describe(), app.texts().contains(String.format("%d-%02d-%02d 09:00", day.getYear() - 1911, day.getMonthValue(), day.getDayOfMonth())));
        assertTrue(app.describe(), app.texts().contains("1.0小時"));
        // the visit's school is one of the county's (the seed's), not a made-up one
        assertTrue(app.describe(), app.texts().contains("海濱國小"));
        assertFalse(app.describe(), app.texts().contains("林訪客"));

        app.row("我的訪客");
        assertTrue(app.describe(), app.texts().contains("林訪客"));
        assertTrue(app.describe(), app.texts().contains("拜訪教務處 陳大文 (送便當)"));
        // the seeded visit to 綠水國小 is its host's visitor, not this teacher's
        assertFalse(app.describe(), app.texts().toString().contains("參加校務會議"));

        // the visit's detail shows what its row holds: host, times and status
        app.row("林訪客");
        assertTrue(app.describe(), app.texts().containsAll(java.util.List.of("教務處 陳大文", "60分鐘",
                String.format("%d-%02d-%02d 10:00", day.getYear() - 1911, day.getMonthValue(), day.getDayOfMonth()))));
        app.current().findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.recyclerView).scrollBy(0, 2000);
        app.settle();
        assertTrue(app.describe(), app.texts().contains("已核准"));
        assertFalse(app.describe(), app.texts().contains("查無資料"));
        // 我的拜訪's 編輯 opens it with its buttons named
        app.back().row("我的拜訪");
        app.tap("editBtn");
        assertTrue(app.describe(), app.texts().containsAll(java.util.List.of("教務處 林老師", "核准", "取消申請")));
    }

    @Test
    public void aManagersWholeSchoolTabHoldsTodaysVisitsToTheSchool() {
        AppDriver app = AppDriver.signedIn(AppDriver.ADMIN);
        app.openModule("智慧校門");
        assertTrue(app.describe(), app.texts().contains("全校訪客"));
        assertTrue(app.describe(), app.texts().contains("黃訪客"));
        // a teacher's own visit to 海濱國小 and a visit five days away are not 青山國小's visits of today
        assertFalse(app.describe(), app.texts().contains("我自己"));
        assertFalse(app.describe(), app.texts().contains("林訪客"));
    }

    @Test
    public void anApplicationWithoutASchoolIsNotSent() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        int before = AppDriver.server().rows("apply").size();
        app.openModule("智慧校門");
        app.tap("addBtn");
        assertEquals(app.describe(), GalreBexAddVisitorApplicationActivity.class, app.current().getClass());
        app.tap("confirmBtn");
        assertEquals("請選擇學校", ShadowToast.getTextOfLatestToast());
        assertEquals(before, AppDriver.server().rows("apply").size());
    }
}
