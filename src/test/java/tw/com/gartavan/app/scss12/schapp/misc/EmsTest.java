package tw.com.gartavan.app.scss12.schapp.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.ems.EmsAddValueClsActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class EmsTest {

    /** A teacher opens the classroom electricity and sees the stored-value balance. */
    @Test
    public void teacherSeesClassBalance() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);

        app.openModule("教室電力");
        app.waitMillis(600);
        app.tap("classWattLayout");

        assertEquals(EmsAddValueClsActivity.class, app.current().getClass());
        String texts = app.texts().toString();
        assertTrue(texts, texts.contains("老師陳大文"));
        assertTrue(texts, texts.contains("350.5"));
    }
}
