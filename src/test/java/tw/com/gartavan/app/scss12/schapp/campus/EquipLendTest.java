package tw.com.gartavan.app.scss12.schapp.campus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.equip_lend.LordeToDetailActivity;
import tw.com.gartavan.app.scss12.schapp.models.equip_lend.LordeToMainMoreActivity;
import tw.com.gartavan.app.scss12.schapp.models.equip_lend.LordeToReserveActivity;
import tw.com.gartavan.app.scss12.schapp.models.equip_lend.LordeToSucessActivity;

@RunWith(RobolectricTestRunner.class)
public class EquipLendTest {
    @Test
    public void teacherSeesLendingOverview() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("設備借用");
        assertTrue(app.texts().contains("目前借用1筆"));
        assertTrue(app.texts().contains("單槍投影機"));
        assertTrue(app.texts().contains("預約清單0筆"));
    }

    /** 更多 lists the current lendings, 查看 the past ones, and a lending opens its equipment's detail. */
    @Test
    public void moreViewAndDetailOpen() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("設備借用");
        app.waitMillis(600);

        app.row("更多");
        assertEquals(LordeToMainMoreActivity.class, app.current().getClass());
        assertTrue(app.texts().toString(), app.texts().contains("單槍投影機"));
        app.back();
        app.row("查看");
        assertEquals(LordeToMainMoreActivity.class, app.current().getClass());
        assertTrue(app.texts().toString(), app.texts().contains("歷次借用0筆"));
        app.back();
        app.row("單槍投影機");
        assertEquals(LordeToDetailActivity.class, app.current().getClass());
        assertTrue(app.texts().toString(), app.texts().contains("設備名稱：單槍投影機"));
    }

    /** A teacher books free equipment by time: it is booked and shows in the overview's reservations. */
    @Test
    public void teacherReservesEquipment() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("設備借用");
        app.waitMillis(600);
        app.row("我要預約");
        app.waitMillis(600);
        app.row("筆記型電腦");
        app.waitMillis(600);
        app.row("我要預約");
        app.waitMillis(1500);
        // booking by time: the return choices show (the end date's row), the period picker doesn't
        assertTrue(app.describe(), app.seen("指定日期歸還") && !app.texts().contains("選擇節次"));
        app.tap("confirmBtn");

        assertEquals(LordeToSucessActivity.class, app.current().getClass());
        assertTrue(app.texts().toString(), app.texts().contains("已完成預約：筆記型電腦"));
        app.back();
        // the same time again is refused, and the conflict row shows the stored booking's start ~ end
        app.row("筆記型電腦");
        app.waitMillis(600);
        app.row("我要預約");
        app.waitMillis(1500);
        app.tap("confirmBtn");
        assertTrue(app.describe(), app.texts().contains("此時段已有預約或借用"));
        Map<String, Object> booked = AppDriver.server().rows("web-equip-lend/equip_reserve").get(0);
        assertTrue(app.describe(), app.seen(shown(booked.get("e_lend_time")) + " ~ " + shown(booked.get("e_return_time"))));
        app.back();
        app.back();
        app.back();
        app.waitMillis(600);
        assertTrue(app.describe(), app.texts().contains("預約清單1筆"));
    }

    /** A booking to 學期末 runs to the term's end: a second one of the same equipment is refused, its conflict reading ~ 學期末. */
    @Test
    public void secondBookingToTermEndIsRefused() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("設備借用").waitMillis(600).row("我要預約").waitMillis(600);
        for (int i = 0; i < 2; i++) {
            app.row("筆記型電腦").waitMillis(600).row("我要預約").waitMillis(1500);
            app.tap("sesemRadio").tap("confirmBtn");
            if (i > 0) break;
            assertTrue(app.describe(), app.texts().contains("已完成預約：筆記型電腦"));
            app.back();
        }
        assertEquals(LordeToReserveActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("此時段已有預約或借用"));
        assertEquals(1, AppDriver.server().rows("web-equip-lend/equip_reserve").size());
        assertTrue(app.describe(), app.seen(shown(AppDriver.server().rows("web-equip-lend/equip_reserve").get(0).get("e_lend_time")) + " ~ 學期末"));
    }

    /** A stored yyyyMMddHHmm as the row shows it: the Republic's year, e.g. 115-12-16 08:00. */
    private static String shown(Object time) {
        String t = String.valueOf(time);
        return String.format("%d-%s-%s %s:%s", Integer.parseInt(t.substring(0, 4)) - 1911, t.substring(4, 6), t.substring(6, 8), t.substring(8, 10), t.substring(10, 12));
    }

    /** Another school's teacher is offered their own school's equipment, not 青山國小's. */
    @Test
    public void anotherSchoolsTeacherIsNotOfferedThisSchoolsEquipment() throws Exception {
        AppDriver.server();
        AppDriver app = new AppDriver().launch();
        app.signIn("青山縣", "綠水鄉", "青山縣立綠水國民小學", "teacher02", "teacher123", null);
        if (app.texts().contains("停電通知")) app.tap("confirmBtn");
        app.openModule("設備借用");
        app.waitMillis(600);
        app.row("我要預約");
        app.waitMillis(600);
        assertFalse(app.describe(), app.texts().contains("筆記型電腦"));
        app.row("實物投影機");
        app.waitMillis(600);
        app.row("我要預約");
        app.waitMillis(1500);
        app.tap("confirmBtn");
        assertTrue(app.describe(), app.texts().contains("已完成預約：實物投影機"));
    }

    /** 海濱國中's teacher reserves her school's own equipment. */
    @Test
    public void juniorHighTeacherReservesHerSchoolsEquipment() throws Exception {
        AppDriver.server();
        AppDriver app = new AppDriver().launch().signIn("青山縣", "綠水鄉", "海濱國中", "teacher04", "teacher123", null);
        app.openModule("設備借用").waitMillis(600).row("我要預約").waitMillis(600);
        app.row("平板電腦").waitMillis(600).row("我要預約").waitMillis(1500).tap("confirmBtn");
        assertTrue(app.describe(), app.texts().contains("已完成預約：平板電腦"));
    }

    /** Equipment lent out over the chosen time is refused with the conflict. */
    @Test
    public void lentEquipmentIsRefused() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("設備借用");
        app.waitMillis(600);
        app.row("我要預約");
        app.waitMillis(600);
        app.row("單槍投影機");
        app.waitMillis(600);
        app.row("我要預約");
        app.waitMillis(1500);
        app.tap("confirmBtn");

        assertEquals(LordeToReserveActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().toString().contains("此時段已有預約或借用"));
        // the lending's row: lent at its start, due back at its return time
        Map<String, Object> lent = AppDriver.server().rows("web-equip-lend/equip_lend").get(0);
        assertTrue(app.describe(), app.seen(shown(lent.get("e_lend_time")) + " ~ " + shown(lent.get("s_return_time"))));
    }
}
