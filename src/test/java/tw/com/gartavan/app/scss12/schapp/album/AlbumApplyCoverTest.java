/*
 * Plays both sides of a portrait-mask request on one simulated phone. A parent files the request
 * from a photo's detail page and signs out, then a teacher signs in and approves it in the review
 * list. The checks follow the pending count from two to one and the photo leaving both the review
 * list and its album, whose title then reads (2).
 */
package tw.com.gartavan.app.scss12.schapp.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.app_album.AlbumCoverApplyReviewActivity;
import tw.com.gartavan.app.scss12.schapp.models.app_album.AlbumPhotoDetailActivity;

@RunWith(RobolectricTestRunner.class)
public class AlbumApplyCoverTest {

    /**
     * 家長在相片檢視申請遮蔽（未填理由時不送出）；教師看到待審核筆數與這筆申請，同意後相片不再列在相簿。
     */
    @Test
    public void parentAsksToMaskPhotoAndTeacherAgrees() throws Exception {
        AppDriver parent = AppDriver.signedIn(AppDriver.PARENT);
        parent.openModule("校園相簿");
        parent.row("校慶運動會");
        parent.waitMillis(600);
        parent.row("拔河比賽");
        assertEquals(parent.describe(), AlbumPhotoDetailActivity.class, parent.current().getClass());

        parent.waitMillis(600);
        parent.tap("applyCoverBtn");
        // Confirming with an empty reason is refused with a toast before the reason is typed.
        parent.tap("tv_confirm");
        assertEquals("請填寫申請理由", ShadowToast.getTextOfLatestToast());
        parent.type("et_apply_reason", "不想被拍到");
        parent.tap("tv_confirm");
        assertEquals("已送出遮蔽申請", ShadowToast.getTextOfLatestToast());

        // 家長登出，教師在同一支手機登入
        AppDriver app = parent.back().back().back();
        app.waitMillis(600);
        app.tap("menuBtn");
        Bitmap frame = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
        // Draws the decor view 40 times, 16 ms apart, about 640 ms of frames, so the menu's
        // animation runs before 登出 is looked up.
        for (int i = 0; i < 40; i++) {
            app.current().getWindow().getDecorView().draw(new Canvas(frame));
            app.waitMillis(16);
        }
        app.row("登出");
        app.row("確定");
        app.signIn("青山縣", "青山市", "青山國小", AppDriver.TEACHER[0], AppDriver.TEACHER[1], null);
        app.waitMillis(600);
        app.openModule("校園相簿");
        // Two pending: the one request the fixture already holds, which AlbumCoverReviewTest sees
        // alone, plus the parent's new one.
        assertTrue(app.describe(), app.texts().contains("肖像權申請遮蔽，待審核共2筆"));
        app.waitMillis(600);
        app.tap("applyNoticeLayout");
        assertEquals(app.describe(), AlbumCoverApplyReviewActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("拔河比賽"));
        assertTrue(app.describe(), app.texts().stream().anyMatch(t -> t.contains("不想被拍到")));

        // 最新的申請在最上面
        app.waitMillis(600);
        // Agreeing and confirming with 是 drops the request from the list and hides its photo,
        // leaving one pending.
        app.tap("agreeBtn");
        app.row("是");
        app.waitMillis(600);
        assertFalse(app.describe(), app.texts().contains("拔河比賽"));
        app.back();
        app.waitMillis(600);
        assertTrue(app.describe(), app.texts().contains("肖像權申請遮蔽，待審核共1筆"));
        app.row("校慶運動會");
        app.waitMillis(600);
        assertFalse(app.describe(), app.texts().contains("拔河比賽"));
        assertTrue(app.describe(), app.texts().contains("校慶運動會(2)"));
    }
}
