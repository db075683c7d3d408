/*
 * Checks the 性向測驗 module's web page, and the SSO requests recorded on the test server, for each
 * role. A parent goes straight to the old scale with the tab bar hidden. A teacher gets tabs, and
 * selecting the second one makes a second request, for the new scale, and reloads the WebView.
 */
package tw.com.gartavan.app.scss12.schapp.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

@RunWith(RobolectricTestRunner.class)
public class AptitudeTestTest {

    /**
     * Base URL the WebView is expected to load; the scale is appended as the test_type query
     * parameter.
     */
    private static final String TEST_SITE = "http://127.0.0.1:18080/web-testtool/app/index.jsp";

    /** A parent gets no tabs: the old scale is asked for at once and its page opens. */
    @Test
    public void parentOpensTheOldScale() {
        AppDriver app = AppDriver.signedIn(AppDriver.PARENT);

        app.openModule("性向測驗");

        assertEquals(View.GONE, app.current().findViewById(R.id.layout_tab).getVisibility());
        WebView web = app.current().findViewById(R.id.webView);
        assertEquals(TEST_SITE + "?test_type=old_ver", shadowOf(web).getLastLoadedUrl());
        // The server keeps each request as a qrcode_sso row, and the last one must carry the scale
        // the page opened with.
        List<Map<String, Object>> asked = AppDriver.server().rows("qrcode_sso");
        assertEquals("old_ver", asked.get(asked.size() - 1).get("test_type"));
    }

    /** Staff see both scales as tabs; the second tab asks for the new scale. */
    @Test
    public void teacherSwitchesToTheSelfConceptScale() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);

        app.openModule("性向測驗");
        app.waitMillis(600);
        app.row("自我概念量表");

        List<Map<String, Object>> asked = AppDriver.server().rows("qrcode_sso");
        // Exactly two requests: the old scale when the module opens, then the new scale after
        // switching tabs.
        assertEquals(2, asked.size());
        assertEquals("old_ver", asked.get(0).get("test_type"));
        assertEquals("new_ver", asked.get(1).get("test_type"));
        assertTrue(app.describe(), shadowOf((WebView) app.current().findViewById(R.id.webView)).getLastLoadedUrl().equals(TEST_SITE + "?test_type=new_ver"));
    }
}
