/*
 * Checks that a seeded program marked to open in the in-app web page opens from the app grid into
 * a dialog holding a WebView, which loads the server's HTTP base joined with the program's path.
 */
package tw.com.gartavan.app.scss12.schapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

@RunWith(RobolectricTestRunner.class)
public class CustomWebviewTest {

    /** The seed's RWD program with is_webview=1 opens from the app grid in the in-app web page, on its own address. */
    @Test
    public void anRwdProgramOpensInTheInAppWebPage() {
        AppDriver app = AppDriver.signedIn(AppDriver.PARENT);
        app.openModule("校園網站");
        assertTrue(app.describe(), app.texts().contains("校園網站"));
        // The page is inside a dialog, so the WebView is looked up on the latest dialog.
        WebView web = ShadowDialog.getLatestDialog().findViewById(R.id.webView);
        assertNotNull(web);
        // The expected address is built from the running server's base, so the page must load from
        // that server and not from a fixed host.
        assertEquals(AppDriver.server().httpBase() + "web-rwd/web-schweb", shadowOf(web).getLastLoadedUrl());
    }
}
