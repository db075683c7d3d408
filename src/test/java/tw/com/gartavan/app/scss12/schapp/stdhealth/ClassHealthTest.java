package tw.com.gartavan.app.scss12.schapp.stdhealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.net.URL;
import java.nio.charset.StandardCharsets;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.stdhealth.HealthClassActivity;
import tw.com.gartavan.app.scss12.schapp.models.stdhealth.HealthScreeningWebActivity;
import tw.com.gartavan.app.scss12.schapp.models.stdhealth.HealthStatWebActivity;
import tw.com.gartavan.app.scss12.yunlinschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.stdhealth.StdHealthClassActivity;
import tw.com.gartavan.app.scss12.schapp.models.stdhealth.HealthRecordActivity;

@RunWith(RobolectricTestRunner.class)
public class ClassHealthTest {
    @Test
    public void theHomeroomTeacherSeesTheClassHealthOverview() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("學生健康");
        assertEquals(app.describe(), HealthClassActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("一年甲班 陳大文"));
        // the class's pupils, each opening the pupil's health record (the growth view forwards to it on this build)
        assertTrue(app.describe(), app.texts().contains("林小華"));
        app.row("王小明");
        assertEquals(app.describe(), HealthRecordActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("124.0"));
    }

    /** The class's visits of the day: opening marks them read by the teacher, whose 簽閱 of one stays when the list is opened again. */
    @Test
    public void theHomeroomTeacherReadsAndSignsTheClassVisits() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("學生健康").tap("linear_switch");
        assertEquals(app.describe(), StdHealthClassActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().containsAll(java.util.List.of("導師：陳大文", "2號 林小華 內科")));
        // today's visits of the class: two pupils, two visits (the 2024 visit is not today's)
        assertEquals(app.describe(), "2", ((android.widget.TextView) app.current().findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_total_count)).getText().toString());
        // a visit without photos shows no photo box: the box sits in the photo container the row hides
        assertTrue(app.describe(), !app.current().findViewById(R.id.linear_photo).isShown());
        // the parents read today's visits today
        String today = new java.text.SimpleDateFormat("MM-dd").format(new java.util.Date());
        assertTrue(app.describe(), app.texts().stream().filter(s -> s.endsWith("家長已讀")).allMatch(s -> s.startsWith(today)));
        Map<String, Object> row = HealthCentreTest.visit(2);
        // the read's time is stored; the visit stays its pupil's
        assertTrue(String.valueOf(row), row.containsKey("tea_readtime") && "1130002".equals(row.get("idno")));
        long signs = app.texts().stream().filter("簽閱"::equals).count();
        // on the phone the date bar's frame leaves the list about one row: the row's 簽閱 is reached by scrolling the list
        assertTrue(app.describe(), app.seen("簽閱"));
        app.tap("tv_sign").back().tap("linear_switch");
        assertEquals(app.describe(), signs - 1, app.texts().stream().filter("簽閱"::equals).count());
        assertEquals(1, AppDriver.server().rows("health_acc").stream().filter(v -> v.containsKey("tea_signtime") && v.get("stdid").equals(v.get("idno"))).count());
    }

    /** On build 3 the class's statistics icon (the title bar's chart, no id) opens the school's statistics page: the term's visits per class. */
    @Test
    public void theHomeroomTeacherOpensTheStatisticsPage() throws Exception {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER, 3);
        app.openModule("學生健康").tap("linear_switch");
        app.tapIcon(R.drawable.icon_stat_white);
        assertEquals(app.describe(), HealthStatWebActivity.class, app.current().getClass());
        String url = shadowOf((WebView) app.current().findViewById(R.id.webView)).getLastLoadedUrl();
        assertTrue(url, url.endsWith("/home-ntpc/090601"));
        // the browser's part: the page that address shows
        String page = new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(page, page.contains("<td>一年甲班</td><td>3</td>") && page.contains("<td>一年乙班</td><td>1</td>"));
    }

    /** The class's screening checklist opens the screening web page, signed in for the class. */
    @Test
    public void theHomeroomTeacherOpensTheScreeningChecklist() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("學生健康").tap("linear_screening");
        assertEquals(app.describe(), HealthScreeningWebActivity.class, app.current().getClass());
        WebView web = app.current().findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.webView);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith(AppDriver.server().httpsBase()) && url.contains("web-root/angular/login/v1?param="));
    }
}
