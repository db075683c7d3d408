package tw.com.gartavan.app.scss12.schapp.stdbasicmgt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

@RunWith(RobolectricTestRunner.class)
public class FamilyEditTest {
    private static final String[] KINDERGARTEN_ADMIN = {"kgadmin01", "kgadmin123"};

    private static AppDriver openRecord() {
        AppDriver app = AppDriver.signedIn(KINDERGARTEN_ADMIN);
        app.row("確定");
        app.row("學籍管理");
        app.row("幼兒園大班");
        app.row(" 幼兒園大班 1號 張小寶 ");
        return app;
    }

    @Test
    public void managerChangesTheFathersPhone() {
        AppDriver app = openRecord();
        app.tap("btn_edit_family");
        app.type("et_p1_phone", "0912000099");
        app.tap("tv_confirm");
        Map<String, Object> saved = AppDriver.server().rows("stdparent").stream()
                .filter(r -> "1130004".equals(String.valueOf(r.get("stdid")))).findFirst().get();
        assertEquals("張志強", saved.get("fname"));
        assertEquals("0912000099", saved.get("fgsm"));
        // The record reloads with the saved phone.
        assertTrue(app.describe(), app.texts().contains("0912000099"));
    }

    @Test
    public void managerAddsAnEmergencyContactAndTheRecordListsIt() {
        AppDriver app = openRecord();
        // the record lists the stored emergency contact
        assertTrue(app.describe(), app.texts().containsAll(java.util.List.of("緊急聯絡人1", "張阿嬤(祖母)")));
        app.tap("btn_edit_emergency");
        // the editor lists the student's stored contacts
        assertTrue(app.describe(), String.join("|", app.texts()).contains("張阿嬤"));
        app.tap("addText");
        // the new row is the last of the editor's rows
        android.view.ViewGroup rows = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.rowContainer);
        android.view.View added = rows.getChildAt(rows.getChildCount() - 1);
        // the editor holds its rows, 新增, 取消 and 儲存: no fields of its own under 儲存
        assertEquals(4, ((android.view.ViewGroup) rows.getParent()).getChildCount());
        ((android.widget.EditText) added.findViewById(R.id.nameEdit)).setText("張阿公");
        ((android.widget.EditText) added.findViewById(R.id.callEdit)).setText("祖父");
        ((android.widget.EditText) added.findViewById(R.id.gsmEdit)).setText("0912000088");
        app.tap("confirmButton");
        assertEquals("儲存成功", ShadowToast.getTextOfLatestToast());
        // and, reloaded, the one just added
        assertTrue(app.describe(), app.texts().containsAll(java.util.List.of("緊急聯絡人2", "張阿公(祖父)", "0912000088")));
        assertTrue(String.valueOf(AppDriver.server().rows("stdmem")), AppDriver.server().rows("stdmem").stream()
                .anyMatch(m -> "1130004".equals(String.valueOf(m.get("stdid"))) && "0912000088".equals(m.get("gsm"))));

        // saved again without 張阿嬤: she is dropped, and 張阿公 is kept once, not added again
        app.tap("btn_edit_emergency");
        app.row("刪除");
        app.tap("confirmButton");
        assertEquals("儲存成功", ShadowToast.getTextOfLatestToast());
        assertTrue(app.describe(), app.texts().containsAll(java.util.List.of("緊急聯絡人1", "張阿公(祖父)")));
        assertFalse(app.describe(), app.texts().contains("張阿嬤(祖母)"));
        assertFalse(app.describe(), app.texts().contains("緊急聯絡人2"));
    }
}
