package tw.com.gartavan.app.scss12.schapp.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.national_lib.National_libRecordActivity;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    /** With no inventory or overdue rights the library home goes on to the user's reading records. */
    @Test
    public void libraryHomeShowsReadingRecords() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        Map<String, Object> row = new HashMap<>();
        row.put("schno", "090601");
        row.put("idno", "TEST-T001");
        row.put("name_book", "小王子");
        row.put("date_lend", "2026-12-01");
        row.put("date_return", "2026-12-10");
        AppDriver.server().rows("record").add(row);

        app.openModule("國資圖");

        assertEquals(National_libRecordActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("小王子"));
    }
}
