/*
 * Checks that an exception thrown while a module screen is open brings the app back to the
 * homepage and leaves a report in the fake server's appexceptionlog. The report must name the
 * screen's class, carry the exception message and hold the school number. The process-wide default
 * handler is saved first and restored in finally, so later tests don't run with the handler left
 * in place here.
 */
package tw.com.gartavan.app.scss12.schapp.homepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.HomePageNewActivity;
import tw.com.gartavan.app.scss12.schapp.models.app_prtyfix.homepage.PrtyfixMain;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    @Test
    public void aScreensCrashIsReportedByTheHomepageWhenTheAppStartsAgain() {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        try {
            AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
            app.openModule("團購修繕");
            assertEquals(app.describe(), PrtyfixMain.class, app.current().getClass());
            // The screen fails with an exception that nothing catches.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                    new IllegalStateException("修繕清單讀取失敗"));
            // Runs the pending work so the screen change and the stored report exist before the
            // assertions read them.
            app.settle();
            assertEquals(app.describe(), HomePageNewActivity.class, app.current().getClass());
            List<Map<String, Object>> reports = AppDriver.server().rows("appexceptionlog");
            assertFalse(reports.isEmpty());
            Map<String, Object> report = reports.get(0);
            // The fully qualified name of the screen open at the time is what identifies the
            // failing module.
            assertEquals(PrtyfixMain.class.getName(), report.get("errormodel"));
            assertTrue(String.valueOf(report), String.valueOf(report.get("errormessage")).contains("修繕清單讀取失敗"));
            // String.valueOf turns the stored value into text whatever its type, so a number or a
            // string compares the same.
            assertEquals("090601", String.valueOf(report.get("schno")));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
