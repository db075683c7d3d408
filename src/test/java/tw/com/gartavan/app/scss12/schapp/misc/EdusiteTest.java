package tw.com.gartavan.app.scss12.schapp.misc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.gartavan.app.scss12.schapp.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class EdusiteTest {

    /** The education websites screen lists the sites the server keeps. */
    @Test
    public void listsEducationSites() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("教育網站");

        assertTrue(app.describe(), app.texts().contains("教育雲"));
    }

    /** A parent sees the child's OIDC account with the password masked until the eye is tapped. */
    @Test
    public void parentSeesChildOidcAccount() {
        AppDriver app = AppDriver.signedIn(AppDriver.PARENT);
        app.openModule("教育網站");
        String texts = app.texts().toString();
        assertTrue(texts, texts.contains("wang1130001"));
        assertTrue(texts, texts.contains("********"));
        assertFalse(texts, texts.contains("Edu#2026"));

        app.tap("oidcPwOpenButton");
        assertTrue(app.describe(), app.texts().contains("Edu#2026"));
    }
}
