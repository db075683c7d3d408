package tw.com.gartavan.app.scss12.schapp.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.service_learn.ServiceStdListActivity;

@RunWith(RobolectricTestRunner.class)
public class ServiceLearnTest {

    /** A homeroom teacher opening service learning goes straight to the class's students and their hours. */
    @Test
    public void homeroomTeacherSeesClassServiceHours() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("服務學習");

        assertEquals(ServiceStdListActivity.class, app.current().getClass());
        assertTrue(app.describe(), String.join(" ", app.texts()).contains("王小明"));

        // the yearly history, then the title bar's back returns to this term's view
        app.tap("cardview_history");
        assertTrue(app.describe(), String.join(" ", app.texts()).contains("歷年分數時數統計"));
        app.tapIcon(android.R.drawable.ic_media_previous);
        assertEquals(app.describe(), ServiceStdListActivity.class, app.current().getClass());
        assertFalse(app.describe(), String.join(" ", app.texts()).contains("歷年分數時數統計"));
    }
}
