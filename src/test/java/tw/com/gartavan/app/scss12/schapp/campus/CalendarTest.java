/*
 * Drives the calendar module. The first test checks the weekly list's events, scrolling to reach
 * later ones, then works out the current week number and its Sunday-to-Saturday range
 * independently of the app and matches both against the screen. It then toggles the important-only
 * filter and switches to the daily calendar, which must show the same week. The second test signs
 * in at another school and checks that that school's calendar holds its own events and not the
 * first school's.
 */
package tw.com.gartavan.app.scss12.schapp.campus;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.gartavan.app.scss12.schapp.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class CalendarTest {
    @Test
    public void teacherSeesWeeklyBriefAndDailyCalendar() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("行事曆");
        assertTrue(app.texts().contains("開學典禮"));
        app.current().findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.recyclerView_weeklyList).scrollBy(0, 2000);
        app.settle();
        assertTrue(app.texts().contains("防災演練"));
        // the week of today, counted from the first week of today's term (the stand-in's terms start on 1 Aug and 1 Feb)
        java.time.LocalDate today = java.time.LocalDate.now();
        // January belongs to the term that began in August of the previous year; months 8 to 12
        // start in month 8 of the same year, and months 2 to 7 start in month 2 of the same year.
        java.time.LocalDate start = java.time.LocalDate.of(today.getMonthValue() == 1 ? today.getYear() - 1 : today.getYear(),
                today.getMonthValue() >= 8 || today.getMonthValue() == 1 ? 8 : 2, 1);
        // getDayOfWeek runs from Monday = 1 to Sunday = 7, so % 7 makes Sunday 0; a Wednesday (3)
        // steps back three days to its Sunday.
        java.time.LocalDate sunday = today.minusDays(today.getDayOfWeek().getValue() % 7);
        // Both ends are snapped to their Sundays and one is added, so the week holding the term's
        // start is 第1週 and the following Sunday gives 第2週.
        long week = java.time.temporal.ChronoUnit.WEEKS.between(start.minusDays(start.getDayOfWeek().getValue() % 7), sunday) + 1;
        java.time.format.DateTimeFormatter md = java.time.format.DateTimeFormatter.ofPattern("MM月dd日");
        assertTrue(app.describe(), app.texts().contains("第" + week + "週"));
        assertTrue(app.describe(), app.texts().contains(sunday.format(md) + "~" + sunday.plusDays(6).format(md)));
        assertFalse(app.describe(), app.texts().contains("期末考"));

        // The important-only filter must keep the opening ceremony and drop the drill.
        app.tap("checkbox_showImportant");
        assertTrue(app.texts().contains("開學典禮"));
        assertFalse(app.texts().contains("防災演練"));

        app.row("日曆");
        assertTrue(app.texts().contains("開學典禮"));
        // The daily calendar shows the number without 第, and today must not fall in a week marked
        // as non-teaching.
        assertTrue(app.describe(), app.texts().contains(week + "週"));
        assertFalse(app.describe(), app.texts().contains("本日非教學週"));
    }

    @Test
    public void anotherSchoolsCalendarHoldsNotThisSchoolsEvents() throws Exception {
        AppDriver.server();
        AppDriver app = new AppDriver().launch();
        app.signIn("青山縣", "綠水鄉", "青山縣立綠水國民小學", "teacher02", "teacher123", null);
        // Dismisses the announcement dialog that may cover the homepage after sign-in.
        if (app.texts().contains("停電通知")) app.tap("confirmBtn");
        app.openModule("行事曆");
        assertFalse(app.describe(), app.texts().contains("開學典禮"));
        assertTrue(app.describe(), app.texts().contains("綠水校慶"));
    }
}
