/*
 * Signs in as the seeded teacher through AppDriver, opens the 線上測驗 module and reads, through
 * Robolectric's WebView shadow, the URL that the screen's web view loaded last.
 */
package tw.com.gartavan.app.scss12.schapp.misc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

@RunWith(RobolectricTestRunner.class)
public class EtestTest {

    /** Without a national-ID index the exam portal opens the school's exam login page. */
    @Test
    public void opensExamLoginPage() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);

        app.openModule("線上測驗");

        WebView web = app.current().findViewById(R.id.webview);
        // The whole URL string is compared, so any change to the host, port, path or is_app query
        // parameter fails the test.
        assertEquals("https://127.0.0.1:18443/jsp/app-etest/pub/index_login.jsp?is_app=1", shadowOf(web).getLastLoadedUrl());
    }
}
