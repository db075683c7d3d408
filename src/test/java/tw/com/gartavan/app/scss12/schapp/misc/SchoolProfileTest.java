package tw.com.gartavan.app.scss12.schapp.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.school_search.SchoolSearchDetailActivity;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

@RunWith(RobolectricTestRunner.class)
public class SchoolProfileTest {

    /** The principal opens the own school's profile (links and captioned counts), marks it a favourite, renames a staff member, and the profile lists the new name. */
    @Test
    public void principalRenamesAStaffMember() {
        AppDriver app = AppDriver.signedIn(AppDriver.ADMIN);
        if (app.texts().contains("確定")) app.row("確定");
        profile(app);
        assertEquals(app.describe(), SchoolSearchDetailActivity.class, app.current().getClass());
        List<String> texts = app.texts();
        assertTrue(texts.toString(), texts.containsAll(List.of("學校網站", "地圖導航", "撥打電話", "教職員數", "學生數", "班級數")));
        assertTrue(texts.toString(), texts.contains("陳大文"));
        // the heart tells a favourite from a school that isn't
        assertEquals(R.drawable.icon_heart, heart(app));
        app.waitMillis(600);
        app.tap("img_heart");
        assertEquals(R.drawable.icon_heart2, heart(app));

        app.row("陳大文");
        app.type("edittext", "陳大武");
        app.tap("tv_confirm");
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());

        app.back();
        app.row("青山縣立青山國民小學");
        assertTrue(app.describe(), app.texts().contains("陳大武"));
        assertFalse(app.describe(), app.texts().contains("陳大文"));

        // the extension of the same staff member (the first staff row's school phone)
        app.waitMillis(600);
        app.row("05-5550000#");
        app.type("edittext", "321");
        app.tap("tv_confirm");
        app.back();
        app.row("青山縣立青山國民小學");
        assertTrue(app.describe(), app.texts().contains("05-5550000#321"));
    }

    private static int heart(AppDriver app) {
        return org.robolectric.Shadows.shadowOf(((ImageView) app.current().findViewById(R.id.img_heart)).getDrawable()).getCreatedFromResId();
    }

    private static void profile(AppDriver app) {
        app.row("學校查詢");
        app.type("keywordEdit", "青山").tap("searchBtn");
        app.row("青山縣立青山國民小學");
    }
}
