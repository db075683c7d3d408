package tw.com.gartavan.app.scss12.schapp.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;


import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.ems.EmsAddValueClsActivity;
import tw.com.gartavan.app.scss12.schapp.models.ems.EmsService;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import widget.EmsWidgetProvider;

@RunWith(RobolectricTestRunner.class)
public class EmsTest {

    /** A teacher opens the classroom electricity and sees the stored-value balance. */
    @Test
    public void teacherSeesClassBalance() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);

        app.openModule("教室電力");
        app.waitMillis(600);
        String entries = app.texts().toString();
        for (String entry : new String[] {"班級用電", "個人用電", "儲值紀錄", "智慧電燈管理"}) assertTrue(entries, entries.contains(entry));
        app.tap("classWattLayout");

        assertEquals(EmsAddValueClsActivity.class, app.current().getClass());
        String texts = app.texts().toString();
        assertTrue(texts, texts.contains("老師陳大文"));
        assertTrue(texts, texts.contains("350.5"));
    }

    /** The month tabs are the months of the teacher's records (newest first), and the screen settles on the first with its days. */
    @Test
    public void monthTabsFromRecords() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);

        app.openModule("教室電力");
        app.waitMillis(600);
        app.tap("classWattLayout");
        app.waitMillis(1500);

        List<String> texts = app.texts();
        String month = new SimpleDateFormat("M").format(new Date(System.currentTimeMillis() - 86400000L)) + "月";
        String older = new SimpleDateFormat("M").format(new Date(System.currentTimeMillis() - 40 * 86400000L)) + "月";
        assertTrue(texts.toString(), texts.indexOf(month) >= 0 && texts.indexOf(month) < texts.indexOf(older));
        assertTrue(texts.toString(), !texts.contains("資料處理中"));
        // the newest month's day records
        assertTrue(texts.toString(), texts.contains("使用 用電 10 度"));
        assertTrue(texts.toString(), !texts.contains("使用 用電 12 度"));

        // tapping the older month's tab shows that month's days
        app.row(older);
        texts = app.texts();
        assertTrue(texts.toString(), texts.contains("使用 用電 12 度"));
        assertTrue(texts.toString(), !texts.contains("使用 用電 10 度"));
    }

    /** The stored-value records (class mode's stored tab) list the classroom's top-ups and refunds, newest first. */
    @Test
    public void storedTabListsTopUpsAndRefunds() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);

        app.openModule("教室電力");
        app.waitMillis(600);
        app.tap("storedLayout");
        app.waitMillis(1500);

        List<String> texts = app.texts();
        assertTrue(texts.toString(), texts.contains("退費 冷氣卡退費") && texts.contains("-50"));
        assertTrue(texts.toString(), texts.contains("儲值 班級儲值") && texts.contains("+500"));
        assertTrue(texts.toString(), texts.indexOf("退費 冷氣卡退費") < texts.indexOf("儲值 班級儲值"));
        assertTrue(texts.toString(), !texts.contains("+0") && !texts.contains("資料處理中"));
    }

    /**
     * 海濱國小's tutor, whose classroom is not metered, sees none of 青山國小's classroom in class mode, its stored records or
     * its lamps; the own usage shows no stored value yet.
     */
    @Test
    public void anotherSchoolsTutorSeesNoOtherClassroom() {
        AppDriver app = AppDriver.signedIn(new String[] {"teacher03", "teacher123"});
        if (app.texts().contains("今日不再顯示")) app.back();
        app.openModule("教室電力");
        app.waitMillis(600);
        app.tap("classWattLayout");
        app.waitMillis(1500);
        String texts = app.texts().toString();
        assertTrue(texts, !texts.contains("使用 用電 10 度") && !texts.contains("350.5") && texts.contains("老師林志豪"));

        app.back().tap("storedLayout");
        app.waitMillis(1500);
        texts = app.texts().toString();
        assertTrue(texts, !texts.contains("退費 冷氣卡退費") && !texts.contains("儲值 班級儲值"));

        // the own usage of a person with no stored value yet: 0, and the screen settles
        app.back().tap("selfWattLayout").waitMillis(1500);
        assertTrue(app.describe(), app.texts().contains("0") && !app.texts().contains("資料處理中"));

        // nor 青山國小's lamps to switch
        app.back().tap("lampLayout");
        assertTrue(app.describe(), app.texts().contains("全部開啟") && !app.texts().contains("前排燈") && !app.texts().contains("資料處理中"));
    }

    /** The self view shows the caller's own stored value, the alert setting and the newest month's usage. */
    @Test
    public void selfViewShowsOwnUsage() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);

        app.openModule("教室電力");
        app.waitMillis(600);
        app.tap("selfWattLayout");
        app.waitMillis(1500);

        List<String> texts = app.texts();
        assertTrue(texts.toString(), !texts.contains("資料處理中"));
        assertTrue(texts.toString(), texts.contains("老師陳大文") && texts.contains("350.5"));
        assertTrue(texts.toString(), texts.contains("當儲值金低於100元時，系統將會自動推播通知班導師"));
        assertTrue(texts.toString(), texts.contains("使用 用電 10 度"));
    }

    /** With an EMS widget on the home screen the homepage starts the EMS service, whose poll fills the widget: the units used are summed from the classroom's usage rows (12 + 10). */
    @Test
    public void widgetShowsPolledBalance() {
        Application phone = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(phone));
        int widget = widgets.createWidget(EmsWidgetProvider.class, R.layout.widget_ems);

        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        Intent started = null;
        for (Intent i = shadowOf(phone).getNextStartedService(); i != null; i = shadowOf(phone).getNextStartedService()) {
            if (EmsService.class.getName().equals(i.getComponent().getClassName())) started = i;
        }
        assertNotNull("the homepage did not start the EMS service", started);
        // the phone runs the started service
        Robolectric.setupService(EmsService.class);
        app.settle();

        View shown = widgets.getViewFor(widget);
        assertEquals("餘額 350.5", ((TextView) shown.findViewById(R.id.balanceText)).getText().toString());
        assertEquals("已用 22 度", ((TextView) shown.findViewById(R.id.usedText)).getText().toString());
    }
}
