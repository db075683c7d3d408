package tw.com.gartavan.app.scss12.schapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.core.AppGlobals;
import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.tools.CustomWebview;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

@RunWith(RobolectricTestRunner.class)
public class CustomWebviewTest {
    private static WebResourceRequest navigation(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return true; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void theSheetOpensThePageWithTheTokenAndClosesOnTheRedirectKeyword() {
        AppDriver app = AppDriver.signedIn(AppDriver.PARENT);
        String page = AppGlobals.getInstance().getTargetUrlBase() + "web-sso/rest/Redirect/login/page/sysmaintain?returnUrl=x";
        int[] results = {0};
        // As the homepage opens a linked school site in its bottom sheet.
        CustomWebview sheet = CustomWebview.getInstance()
                .setTitle2("綜合查詢")
                .setBackgroundColor("#C4E1E1")
                .setClearCache(true)
                .setCookieKey(null)
                .setAuthToken("stu-token")
                .setRedirectKeyword("WebAuth.do")
                .setResultCallback(result -> results[0]++);
        sheet.setUrl(page);
        sheet.show(((FragmentActivity) app.current()).getSupportFragmentManager(), "taitung_stdweb");
        app.settle();
        assertTrue(app.describe(), app.texts().contains("綜合查詢"));
        WebView web = sheet.getDialog().findViewById(R.id.webView);
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        assertEquals("Bearer stu-token", shadowOf(web).getLastAdditionalHttpHeaders().get("Authorization"));

        // A link inside the site stays in the sheet; the finishing redirect closes it.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, navigation(page + "&next=2"));
        assertEquals(0, results[0]);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, navigation(AppGlobals.getInstance().getTargetUrlBase() + "WebAuth.do?done=1"));
        app.settle();
        assertTrue(results[0] > 0);
        assertFalse(sheet.isAdded());
    }
}
