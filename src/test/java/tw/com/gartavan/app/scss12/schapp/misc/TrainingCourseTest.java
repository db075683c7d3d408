package tw.com.gartavan.app.scss12.schapp.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.c_lesson.C_lesson_SigninActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class TrainingCourseTest {

    /** The organiser picks a course and a session and signs a participant in by ID number. */
    @Test
    public void organiserSignsInByIdNumber() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);

        app.openModule("研習課程");
        app.waitMillis(600);
        app.row("資訊融入教學研習");
        assertEquals(C_lesson_SigninActivity.class, app.current().getClass());
        String texts = app.texts().toString();
        assertTrue(texts, texts.contains("研習日期：12-15 09:00 ~ 12-15 16:00"));
        assertTrue(texts, texts.contains("第1次簽到"));
        assertTrue(texts, texts.contains("已簽到：1人"));

        app.tap("SignInLayout");
        app.type("InputSignData", "TEST-T001");
        app.tap("InputBtn");

        assertEquals("簽到成功", ShadowToast.getTextOfLatestToast());

        Map<String, Object> row = AppDriver.server().rows("signin").get(0);
        assertEquals("TEST-T001", String.valueOf(row.get("signdata")));
        assertEquals("1", String.valueOf(row.get("signnums")));
        assertEquals("501", String.valueOf(row.get("lessonid")));
    }
}
