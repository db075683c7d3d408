package tw.com.gartavan.app.scss12.schapp.pickup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.pickup.PickupActivity;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/** Jobs 1-4 of the pickup part: the gate screen of 接送管理 for staff. */
@RunWith(RobolectricTestRunner.class)
public class PickupGateTest {

    /** Signs in as a teacher and opens the gate screen (the seed: 王小恩's parent arrived at 正門, 林小晴 staying). */
    private static AppDriver openGate() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("接送管理");
        assertEquals(PickupActivity.class, app.current().getClass());
        return app;
    }

    @Test
    public void teacherWatchesArrivalsAtTheGate() {
        AppDriver app = openGate();
        List<String> texts = app.texts();
        assertTrue(texts.toString(), texts.contains("王小恩"));
        assertTrue(texts.toString(), texts.contains("已抵達"));
        try { rowOf(app, "林小晴"); fail("a staying child is not on the way"); } catch (IllegalStateException expected) { }
        // in school, the bus child's row bears the bus mark
        app.row("在校學生");
        app.waitMillis(600);
        android.widget.ImageView bus = rowOf(app, "張小寶").findViewById(R.id.busImg);
        assertTrue(app.describe(), bus.isShown() && bus.getDrawable() != null);
    }

    @Test
    public void teacherRemindsTheHomeroomTeacher() {
        AppDriver app = openGate();
        app.waitMillis(600);
        app.tap("remindCardView");
        assertEquals("已通知導師", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void teacherMarksAStayingChildOnLeave() {
        AppDriver app = openGate();
        app.row("在校學生");
        app.waitMillis(600);
        // every child still in school shows; with 只看在校 off, each row shows its status
        app.tap("showLinear");
        assertTrue(app.describe(), shows(app, "林小晴", "滯留"));
        leaveOf(app, "林小晴").performClick();
        app.settle();
        assertEquals("修改狀態成功", ShadowToast.getTextOfLatestToast());
        assertTrue(app.describe(), shows(app, "林小晴", "請假"));
        // the bus child on leave shows 請假, no longer 校車
        leaveOf(app, "張小寶").performClick();
        app.settle();
        assertTrue(app.describe(), shows(app, "張小寶", "請假"));
        assertTrue(AppDriver.server().rows("pickup").stream().anyMatch(r -> "1130004".equals(r.get("stdid")) && "-1".equals(r.get("status")) && !r.containsKey("out_type")));
    }

    /** A teacher of another school picks among that school's places only, not 青山國小's. */
    @Test
    public void anotherSchoolsTeacherSeesOnlyItsOwnPlaces() throws Exception {
        AppDriver app = AppDriver.signedIn(new String[] {"teacher03", "teacher123"});
        if (app.texts().contains("今日不再顯示")) app.back();
        app.openModule("接送管理").waitMillis(600);
        app.row("幼兒接送 全部位置▼");
        assertTrue(app.describe(), app.texts().contains("全部位置"));
        assertFalse(app.describe(), app.texts().contains("正門(A)"));
        // a school without a kindergarten has no child to pick up, not its pupil nor 青山國小's child
        app.back().row("在校學生").waitMillis(600);
        assertFalse(app.describe(), app.texts().contains("吳小安") || app.texts().contains("張小寶"));
    }

    /** The list row that shows this name, swiping the list on (a row fills much of the phone) as the user does. */
    static View rowOf(AppDriver app, String name) {
        return rowOf(app, app.current().findViewById(R.id.recyclerView), name);
    }

    private static View rowOf(AppDriver app, RecyclerView list, String name) {
        for (list.scrollToPosition(0), app.settle(); ; list.scrollBy(0, list.getHeight()), app.settle()) {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (texts(list.getChildAt(i)).contains(name)) return list.getChildAt(i);
            }
            if (!list.canScrollVertically(1)) break;
        }
        throw new IllegalStateException("no row " + name + " on " + app.describe());
    }

    /** The row's status tag shows this word. */
    private static boolean shows(AppDriver app, String name, String tag) {
        return texts(rowOf(app, name).findViewById(R.id.tagText)).contains(tag);
    }

    /** The row's own 請假 button (each row has one). */
    private static View leaveOf(AppDriver app, String name) {
        return rowOf(app, name).findViewById(R.id.leaveLinear);
    }

    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView && v.isShown()) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    @Test
    public void teacherSeesWhoMayPickUpAChild() {
        AppDriver app = openGate();
        app.waitMillis(600);
        app.row("王小恩");
        List<String> texts = app.texts();
        assertTrue(texts.toString(), texts.contains("王媽媽"));
        assertTrue(texts.toString(), texts.contains("0912345678"));
        // the one to pick up is called from the list: 王爸爸's row dials his number
        rowOf(app, org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView), "王爸爸");
        app.row("王爸爸");
        android.content.Intent dial = org.robolectric.Shadows.shadowOf(app.current()).getNextStartedActivityForResult().intent;
        assertEquals(String.valueOf(dial), "tel:0912345679", String.valueOf(dial.getData()));
    }
}
