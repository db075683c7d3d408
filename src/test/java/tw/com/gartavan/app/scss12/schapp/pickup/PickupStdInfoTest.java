package tw.com.gartavan.app.scss12.schapp.pickup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Xml;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.pickup.PickupStdInfo;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/** The parent's side of 幼兒接送: the launcher's shortcut opens PickupStdInfo, where the parent says they are on the way. */
@RunWith(RobolectricTestRunner.class)
public class PickupStdInfoTest {
    private static final String[] KG_PARENT = {"parent02", "parent123"};

    /** The intent of the app's launcher shortcut, as the launcher reads it from the app's shortcuts. */
    private static Intent shortcut() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        XmlResourceParser p = res.getXml(R.xml.shortcuts_pickup);
        while (p.next() != XmlPullParser.END_DOCUMENT) {
            if (p.getEventType() == XmlPullParser.START_TAG && "intent".equals(p.getName())) {
                return Intent.parseIntent(res, p, Xml.asAttributeSet(p));
            }
        }
        throw new IllegalStateException("no shortcut intent");
    }

    @Test
    public void parentOpensPickupFromTheShortcutAndSetsOut() throws Exception {
        AppDriver app = AppDriver.signedIn(KG_PARENT);
        app.open(shortcut());
        app.waitMillis(600);
        assertEquals(app.describe(), PickupStdInfo.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("在校"));

        app.tap("departBtn");
        app.waitMillis(600);
        assertTrue(app.describe(), app.texts().contains("家長出發中"));
    }

    /** The parent's 接送管理 is the child's pickup: the parent sets out, and the gate shows when they will come. */
    @Test
    public void parentsModuleShowsTheChildAndTheGateTheExpectedTime() throws Exception {
        AppDriver app = AppDriver.signedIn(KG_PARENT);
        app.openModule("接送管理");
        assertEquals(app.describe(), PickupStdInfo.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("張小寶"));
        assertTrue(app.describe(), app.texts().contains("在校"));
        app.tap("departBtn");
        app.waitMillis(600);
        String hhmm = new java.text.SimpleDateFormat("HH:mm").format(new java.util.Date());
        assertTrue(app.describe(), app.texts().contains("家長出發中"));
        assertTrue(app.describe(), app.texts().contains(hhmm));

        // the teacher signs in on the same phone and opens the gate
        app.back().tap("menuBtn").waitMillis(700).row("登出").row("確定");
        AppDriver gate = app.signIn("青山縣", "青山市", "青山國小", AppDriver.TEACHER[0], AppDriver.TEACHER[1], null);
        gate.openModule("接送管理");
        gate.waitMillis(600);
        PickupGateTest.rowOf(gate, "張小寶");
        assertTrue(gate.describe(), gate.texts().contains(hhmm + " 到"));
    }
}
