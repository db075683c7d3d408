/*
 * Signs in as a teacher, opens the only pending mask request from the notice bar and disagrees
 * with it, then checks that the request leaves the list, the pending bar no longer reads one, and
 * the photo still shows in its album.
 */
package tw.com.gartavan.app.scss12.schapp.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.app_album.AlbumCoverApplyReviewActivity;

@RunWith(RobolectricTestRunner.class)
public class AlbumCoverReviewTest {

    /** 教師從待審核通知條進入遮蔽申請審核，不同意一筆申請：申請離開清單，相片仍列在相簿。 */
    @Test
    public void teacherDisagreesWithMaskRequest() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("校園相簿");
        assertTrue(app.describe(), app.texts().contains("肖像權申請遮蔽，待審核共1筆"));
        app.waitMillis(600);
        app.tap("applyNoticeLayout");
        assertEquals(app.describe(), AlbumCoverApplyReviewActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("大隊接力"));
        assertTrue(app.describe(), app.texts().contains("校慶運動會"));

        app.waitMillis(600);
        app.tap("disagreeBtn");
        // 是 confirms the disagreement; the request then leaves the review list.
        app.row("是");
        app.waitMillis(600);
        assertFalse(app.describe(), app.texts().contains("大隊接力"));
        app.back();
        app.waitMillis(600);
        // With its single request answered, the bar no longer reads 待審核共1筆.
        assertFalse(app.describe(), app.texts().contains("肖像權申請遮蔽，待審核共1筆"));
        app.row("校慶運動會");
        app.waitMillis(600);
        assertTrue(app.describe(), app.texts().contains("大隊接力"));
    }
}
