package tw.com.gartavan.app.scss12.schapp.misc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import tw.com.gartavan.app.scss12.schapp.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class EdusiteTest {

    /** The education websites screen lists the sites the server keeps. */
    @Test
    public void listsEducationSites() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        Map<String, Object> row = new HashMap<>();
        row.put("uuid", "site-0001");
        row.put("siteTitle", "教育雲");
        row.put("siteContent", "https://cloud.example/");
        row.put("siteType", "1");
        AppDriver.server().rows("siteList").add(row);

        app.openModule("教育網站");

        assertTrue(app.describe(), app.texts().contains("教育雲"));
    }

    /** A parent sees the child's OIDC account with the password masked until the eye is tapped. */
    @Test
    public void parentSeesChildOidcAccount() {
        AppDriver app = AppDriver.signedIn(AppDriver.PARENT);
        Map<String, Object> account = new HashMap<>();
        account.put("acc", "wang1130001");
        account.put("pwd", "Edu#2026");
        Map<String, Object> row = new HashMap<>();
        row.put("stdidno", "1130001");
        row.put("data", account);
        AppDriver.server().rows("oidcInfo/getOidcInfo").add(row);

        app.openModule("教育網站");
        String texts = app.texts().toString();
        assertTrue(texts, texts.contains("wang1130001"));
        assertTrue(texts, texts.contains("********"));
        assertFalse(texts, texts.contains("Edu#2026"));

        app.tap("oidcPwOpenButton");
        assertTrue(app.describe(), app.texts().contains("Edu#2026"));
    }
}
