/*
 * Walks a teacher through recording a commendation. In a picker dialog the teacher drills down
 * from grade to class to student, then fills in a count, a reason and a basis and submits the
 * record. The private helpers find picker rows by the text they show, searching each row's view
 * tree recursively. They click the row's layout so that the level opens instead of its check box
 * being toggled.
 */
package tw.com.gartavan.app.scss12.schapp.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.rew_pun.SelmeRoAddActivity;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

@RunWith(RobolectricTestRunner.class)
public class RewardsTest {

    /**
     * A teacher opens 獎懲登錄: the picker offers the school's grades, classes and students (loaded from the
     * server); one student is picked, given a commendation with a reason and a basis, and the record is submitted.
     */
    @Test
    public void teacherRecordsAReward() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("獎懲登錄");
        assertEquals(app.describe(), SelmeRoAddActivity.class, app.current().getClass());
        // The grades are loaded from the server, so time is let pass before reading them.
        app.waitMillis(600);
        assertTrue(app.describe(), app.texts().containsAll(List.of("一年級", "幼兒園")));

        open(app, "一年級");
        assertTrue(app.describe(), app.texts().containsAll(List.of("一年甲班", "一年乙班")));
        open(app, "一年甲班");
        assertTrue(app.describe(), app.texts().containsAll(List.of("1王小明", "2林小華")));
        app.row("1王小明");
        app.tap("confirmBtn");

        List<String> texts = app.texts();
        // Only the picked student carries over to the form; the classmate left unticked in the
        // picker must not appear.
        assertTrue(texts.toString(), texts.contains("王小明") && !texts.contains("林小華"));
        app.type("edit_count_commend", "1");
        app.tap("linear_reason");
        // row returns the driver, so the reason is chosen and its dialog confirmed in one chain.
        app.row("熱心公務").row("確定");
        app.tap("linear_basis");
        app.row("學生獎懲辦法第四條").row("確定");
        assertTrue(app.describe(), app.texts().containsAll(List.of("熱心公務", "學生獎懲辦法第四條")));

        app.tap("tv_confirm");
        assertTrue(app.describe(), app.texts().contains("提交成功"));
    }

    /** Opens a grade or class of the picker (its row, not its check box). */
    private static void open(AppDriver app, String name) {
        app.waitMillis(600);
        // Only the rows the RecyclerView has laid out are its children, so the wanted row has to
        // be on screen to be found.
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.listRecyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // The click goes to R.id.layout, not the row view itself, and every visible row that
            // shows the name is clicked.
            if (shows(row, name)) row.findViewById(R.id.layout).performClick();
        }
        app.settle();
    }

    private static boolean shows(View v, String text) {
        // The match needs the whole text to be equal, so 一年級 does not match a row showing 一年甲班.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }
}
