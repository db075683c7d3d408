package tw.com.gartavan.app.scss12.schapp.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.app_album.AlbumPhotoDetailActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp")
public class AlbumApplyCoverTest {

    /** 家長在相片檢視申請遮蔽：未填理由時不送出，填了理由才送出申請。 */
    @Test
    public void parentAsksToMaskPhotoAndEmptyReasonIsRefused() {
        Map<String, Object> pic = new LinkedHashMap<>();
        pic.put("uuid", "pic-7");
        pic.put("albumUuid", "alb-s-1");
        pic.put("picName", "拔河比賽");
        pic.put("photoStatus", "1");
        pic.put("creUser", "1001");
        pic.put("seyear", "114");
        AppDriver.server().rows("album001_02/table1").add(0, pic);
        Map<String, Object> alias = new LinkedHashMap<>();
        alias.put("resource", "album001_02/table1");
        alias.put("field", "uuid");
        alias.put("value", "alb-s-1");
        alias.put("means", List.of("pic-7"));
        AppDriver.server().rows("alias").add(alias);

        AppDriver app = AppDriver.signedIn(AppDriver.PARENT);
        app.openModule("校園相簿");
        app.row("校慶運動會");
        app.waitMillis(600);
        app.row("拔河比賽");
        assertEquals(app.describe(), AlbumPhotoDetailActivity.class, app.current().getClass());

        app.waitMillis(600);
        app.tap("applyCoverBtn");
        app.tap("tv_confirm");
        assertEquals("請填寫申請理由", ShadowToast.getTextOfLatestToast());
        assertTrue(AppDriver.server().rows("album003").isEmpty());

        app.type("et_apply_reason", "不願露臉");
        app.tap("tv_confirm");
        List<Map<String, Object>> applied = AppDriver.server().rows("album003");
        assertEquals(applied.toString(), 1, applied.size());
        assertEquals("pic-7", applied.get(0).get("photoUuid"));
        assertEquals("不願露臉", applied.get(0).get("applyReason"));
    }
}
