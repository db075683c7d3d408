package tw.com.gartavan.app.scss12.schapp.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.app_album.AlbumCoverApplyReviewActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp")
public class AlbumCoverReviewTest {

    /** 教師從待審核通知條進入遮蔽申請審核，同意一筆申請。 */
    @Test
    public void teacherAgreesToMaskRequest() {
        AppDriver.server().rows("album001_01/form1_body1_blockCount").get(0).put("blockCount", "1");
        Map<String, Object> apply = new LinkedHashMap<>();
        apply.put("uuid", "ap-1");
        apply.put("statusTab", "1");
        apply.put("type", "1");
        apply.put("albumName", "校慶運動會");
        apply.put("picName", "大隊接力");
        apply.put("applyUserName", "林家長");
        apply.put("applyReason", "不願露臉");
        AppDriver.server().rows("album003/table1").add(apply);

        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("校園相簿");
        assertTrue(app.describe(), app.texts().contains("肖像權申請遮蔽，待審核共1筆"));
        app.waitMillis(600);
        app.tap("applyNoticeLayout");
        assertEquals(app.describe(), AlbumCoverApplyReviewActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("大隊接力"));

        app.waitMillis(600);
        app.tap("agreeBtn");
        app.row("是");
        assertEquals(Boolean.TRUE, apply.get("agree"));
    }
}
