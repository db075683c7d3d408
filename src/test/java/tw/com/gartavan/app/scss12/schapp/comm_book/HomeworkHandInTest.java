package tw.com.gartavan.app.scss12.schapp.comm_book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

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
        app.type("et_answer", "寫完十個生字").tap("tv_finish");

        List<Map<String, Object>> procs = AppDriver.server().rows("hwk_proc");
        Map<String, Object> handedIn = procs.get(procs.size() - 1);
        assertEquals(procs.toString(), "寫完十個生字", handedIn.get("hwk_cnt"));
        assertEquals("hwk-0001", handedIn.get("hwk_uuid"));
        assertEquals("1130001", handedIn.get("std_idno"));
        assertEquals(app.describe(), CommHwkListActivity.class, app.current().getClass());
    }
}
