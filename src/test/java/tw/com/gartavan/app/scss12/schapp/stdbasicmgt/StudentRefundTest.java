package tw.com.gartavan.app.scss12.schapp.stdbasicmgt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.yunlinschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt.StdInfoActivity;
import tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt.StdRefundListActivity;

@RunWith(RobolectricTestRunner.class)
public class StudentRefundTest {
    private static final String SUMMARY = "學生退費帳戶登記 已通過0人/待審1人/未填1人";

    @Test
    public void tutorSeesTheClassRefundStatusAndAStudentsPendingAccount() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.row("學籍管理");
        assertTrue(app.describe(), app.texts().contains(SUMMARY));
        app.tap("refundLayout");
        assertEquals(app.describe(), StdRefundListActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().containsAll(List.of("【待審核】", "【尚未申請】")));
        app.waitMillis(600);
        app.row(" 1號 王小明 ");
        assertEquals(app.describe(), StdInfoActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("王志明 臺灣銀行 青山分行\n*******67890【待審核】"));
    }

    @Test
    public void tutorApprovesAPendingRefundAccountOfTheirClass() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.row("學籍管理");
        app.row(" 一年甲班 1號 王小明 ");
        // The review buttons show for the tutor's own class (grade and class number make the class id).
        assertEquals(View.VISIBLE, app.current().findViewById(R.id.passBtn).getVisibility());
        app.tap("passBtn");
        app.row("確定");
        assertEquals("1", String.valueOf(AppDriver.server().rows("refund_account").get(0).get("verify")));
    }

    @Test
    public void withoutTheRefundRightNoRefundStatusIsShown() {
        for (Map<String, Object> extra : AppDriver.server().rows("extra")) {
            if (extra.get("method_list") instanceof List) {
                ((List<?>) extra.get("method_list")).removeIf(m -> "stdbasicmgt_refund".equals(((Map<?, ?>) m).get("program_name_en")));
            }
        }
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.row("學籍管理");
        assertFalse(app.describe(), app.texts().contains(SUMMARY));
        app.row(" 一年甲班 1號 王小明 ");
        assertFalse(app.describe(), app.texts().contains("王志明 臺灣銀行 青山分行\n*******67890【待審核】"));
    }
}
