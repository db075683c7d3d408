/*
 * A parent opens 數學習作第一課, which the teacher marked 需訂正 with a comment, types a corrected answer
 * and sends it. The test then reopens it under 已完成 and expects the new answer. The screen holds
 * one answer box and send button per record, so shown() walks the view tree depth first and
 * returns the first visible view with the given id.
 */
package tw.com.gartavan.app.scss12.schapp.comm_book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.comm_book.CommHwkWriteActivity;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/** A homework the teacher marked "needs correction" gets a new record from the parent. */
@RunWith(RobolectricTestRunner.class)
public class HomeworkCorrectionTest {
    /** The shown view of this id: each record of the screen has its own answer box and send button. */
    private static View shown(View v, int id) {
        // A hidden view hides its whole subtree, so that branch is skipped. The method returns
        // null when no visible view matches.
        if (!v.isShown()) return null;
        if (v.getId() == id) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = shown(((ViewGroup) v).getChildAt(i), id);
                if (f != null) return f;
            }
        }
        return null;
    }

    @Test
    public void parentHandsInACorrection() {
        AppDriver app = AppDriver.signedIn(AppDriver.PARENT);
        app.openModule("班級經營");
        app.tap("linear_header_hwk").row("數學習作第一課");
        assertEquals(app.describe(), CommHwkWriteActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("需訂正"));
        assertTrue(app.describe(), app.texts().contains("第一題再算一次"));

        View screen = app.current().getWindow().getDecorView();
        // Only the visible et_answer is taken, not a hidden box belonging to an earlier record.
        EditText answer = (EditText) shown(screen, R.id.et_answer);
        assertNotNull(app.describe(), answer);
        answer.setText("3+4=7");
        // The send button is found the same way, as the visible tv_finish.
        shown(screen, R.id.tv_finish).performClick();
        // Lets the send and any screen change finish before the list is read.
        app.settle();

        // The sent correction moves the homework under 已完成, where it is reopened.
        app.row("已完成").row("數學習作第一課");
        assertTrue("the correction shows again: " + app.describe(), app.texts().contains("3+4=7"));
    }
}
