package tw.com.gartavan.app.scss12.schapp.ipoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.ipoint.IpointAnnActivity;
import tw.com.gartavan.app.scss12.schapp.models.ipoint.IpointAnnDetailActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp")
public class IpointAnnTest {

    /** 給點教師從選單開啟活動公告，點選公告看內容。 */
    @Test
    public void giverReadsActivityAnnouncement() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("榮譽點數");
        app.row("品德點數活動");
        app.tap("menuBtn");
        app.row("活動公告");
        assertEquals(app.describe(), IpointAnnActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("期末兌獎日"));

        app.row("期末兌獎日");
        assertEquals(app.describe(), IpointAnnDetailActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("一月二十日中午在學務處兌換獎品"));
    }
}
