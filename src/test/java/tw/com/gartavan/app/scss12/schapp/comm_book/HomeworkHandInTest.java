package tw.com.gartavan.app.scss12.schapp.comm_book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.comm_book.CommHwkListActivity;
import tw.com.gartavan.app.scss12.schapp.models.comm_book.CommHwkWriteActivity;

/** A parent hands in a written answer to a homework. */
@RunWith(RobolectricTestRunner.class)
public class HomeworkHandInTest {
    @Test
    public void parentHandsInAnAnswer() {
        AppDriver app = AppDriver.signedIn(AppDriver.PARENT);
        app.openModule("班級經營");
        app.tap("linear_header_hwk").row("生字抄寫");
        assertEquals(app.describe(), CommHwkWriteActivity.class, app.current().getClass());
        // an unmarked record has no teacher's comment or status yet, not even their titles
        assertFalse(app.describe(), app.texts().stream().anyMatch(t -> t.startsWith("老師評語")));
        app.type("et_answer", "寫完十個生字").tap("tv_finish");

        assertEquals(app.describe(), CommHwkListActivity.class, app.current().getClass());
        assertFalse("back on 未完成, it is gone: " + app.describe(), app.texts().contains("生字抄寫"));
        app.row("已完成");
        assertTrue("a handed-in homework is finished: " + app.describe(), app.texts().contains("生字抄寫"));
        app.row("生字抄寫");
        assertTrue("the handed-in answer shows again: " + app.describe(), app.texts().contains("寫完十個生字"));
    }
}
