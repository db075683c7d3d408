package tw.com.gartavan.app.scss12.schapp.hmbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.TimePickerDialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.hmbook.TempGroupListActivity;
import tw.com.gartavan.app.scss12.schapp.models.hmbook.TempReplyListActivity;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/** Body-temperature tracking from the school-wide contact book: grade, class, a student's reading. */
@RunWith(RobolectricTestRunner.class)
public class TemperatureTest {
    @Test
    public void schoolRecordsAStudentsTemperature() {
        AppDriver app = AppDriver.signedIn(AppDriver.ADMIN);
        app.openModule("聯絡簿");
        app.tap("tempText");
        assertEquals(app.describe(), TempGroupListActivity.class, app.current().getClass());
        app.row("一年級").row("一年甲班");
        assertEquals(app.describe(), TempReplyListActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("王小明"));

        app.tap("addBtn").row("35.6°C");
        assertEquals("儲存完成", ShadowToast.getTextOfLatestToast());
        // the reading shows in his own item, under his seat and name
        List<String> shown = app.texts();
        assertTrue("the reading shows under 王小明: " + app.describe(), shown.indexOf("王小明") >= 0 && shown.indexOf("王小明") < shown.indexOf("35.6°C"));

        // its time set to 07:30 is kept: the list and the stored reading read it
        app.tap("teaTimeText");
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(7, 30);
        app.tap("button1");
        List<Map<String, Object>> stored = AppDriver.server().rows("web-clm2/temperature");
        assertTrue(app.describe(), app.texts().contains("07:30") && stored.size() == 1 && String.valueOf(stored.get(0).get("time_tea")).matches("\\d{8}0730.*"));

        // its trash icon deletes it: gone from the list and from the stored readings
        app.tap("teaDeleteBtn");
        assertEquals("刪除成功", ShadowToast.getTextOfLatestToast());
        assertTrue(app.describe(), !app.texts().contains("35.6°C") && AppDriver.server().rows("web-clm2/temperature").isEmpty());
    }

    /** The overview counts a class's measured pupils and the school's feverish ones, whose list opens from the count. */
    @Test
    public void overviewCountsMeasuredAndFeverishPupils() {
        AppDriver app = AppDriver.signedIn(AppDriver.ADMIN);
        app.openModule("聯絡簿");
        app.tap("tempText").row("一年級").row("一年乙班");
        app.tap("addBtn");
        android.widget.ListView temps = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        while (!app.texts().contains("37.8°C") && temps.canScrollList(1)) {
            temps.scrollListBy(temps.getHeight() / 2); // the user scrolls to the value
            app.settle();
        }
        app.row("37.8°C");
        assertEquals("儲存完成", ShadowToast.getTextOfLatestToast());

        app.back().until(() -> app.texts().contains("1位發燒"));
        assertTrue(app.describe(), app.texts().contains("導師量測(1/2)") && app.texts().contains("1位發燒"));
        app.tap("countText");
        assertEquals(app.describe(), TempReplyListActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("全校") && app.texts().contains("陳小美") && app.texts().contains("37.8°C") && !app.texts().contains("黃小玉"));
    }

    /** Tomorrow's list offers no add button (a reading for the future can't be entered); back on today it does. */
    @Test
    public void aReadingForTomorrowIsRefused() {
        AppDriver app = AppDriver.signedIn(AppDriver.ADMIN);
        app.openModule("聯絡簿");
        app.tap("tempText").row("一年級").row("一年甲班");

        app.row("›");
        assertTrue(app.describe(), app.texts().contains("王小明") && !app.current().findViewById(R.id.addBtn).isShown());
        app.row("‹");
        assertTrue(app.describe(), app.current().findViewById(R.id.addBtn).isShown());
    }

    /** A parent's reading of 37.5 or above is labelled fever in the teacher rows' fever red. */
    @Test
    public void parentsFeverReadingShowsInFeverRed() {
        AppDriver app = AppDriver.signedIn(AppDriver.ADMIN);
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        AppDriver.server().rows("web-clm2/temperature").add(new HashMap<>(Map.of("id", 901L, "date", today, "clsno", "101",
                "stdid", "1130001", "stdname", "王小明", "temperature_par", "38.2", "time_par", today + "073000", "hot", true)));
        app.openModule("聯絡簿");
        app.tap("tempText").row("一年級").row("一年甲班");

        TextView label = app.current().findViewById(R.id.parLibText);
        assertEquals(app.describe(), "發燒", label.getText().toString());
        assertEquals(Color.parseColor("#ff6860"), ((GradientDrawable) label.getBackground()).getColor().getDefaultColor());
    }
}
