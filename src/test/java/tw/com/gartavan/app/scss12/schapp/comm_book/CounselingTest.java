package tw.com.gartavan.app.scss12.schapp.comm_book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.HomePageNewActivity;
import tw.com.gartavan.app.scss12.schapp.models.counseling.CounselingCaseActivity;

/** 學生輔導工作: the counsellor reviews a case's record and approves it, or returns it with a reason. */
@RunWith(RobolectricTestRunner.class)
public class CounselingTest {
    /** Signs the account in and opens the record waiting for the counsellor's sign. */
    private static AppDriver openRecord(String[] account) {
        return openRecord(AppDriver.signedIn(account));
    }

    private static AppDriver openRecord(AppDriver app) {
        app.openModule("學生輔導工作");
        assertEquals(app.describe(), CounselingCaseActivity.class, app.current().getClass());
        app.row("個案晤談紀錄");
        app.row("待簽核");
        assertTrue(app.describe(), app.texts().contains("晤談摘要：學生情緒穩定，願意與同學合作。"));
        return app;
    }

    private static Map<String, Object> sign() {
        return AppDriver.server().rows("cslmainflow").stream()
                .filter(r -> "cslf-0001".equals(r.get("csl_uuid"))).findFirst().orElse(null);
    }

    @Test
    public void counsellorReviewsARecordAndApprovesIt() throws Exception {
        AppDriver app = openRecord(AppDriver.TEACHER);
        app.tap("linear_approve").tap("button1");
        assertTrue(AppDriver.server().rows("cslmainflow").toString(), sign() != null);
        assertEquals("1", sign().get("sign_tag"));
        // the record now waits for the principal, no longer for him
        app.row("個案晤談紀錄").row("待簽核");
        assertTrue(app.describe(), app.texts().stream().anyMatch(s -> s.startsWith("校長李美玲 簽核中")) && !app.texts().contains("通過"));
        // the principal signs it too: its last step signed, the form is 已簽核, no longer 待簽核
        while (!(app.current() instanceof HomePageNewActivity)) app.back();
        app.tap("menuBtn").waitMillis(700).row("登出").row("確定");
        app.signIn("青山縣", "青山市", "青山國小", AppDriver.ADMIN[0], AppDriver.ADMIN[1], null);
        openRecord(app).tap("linear_approve").tap("button1").row("個案晤談紀錄");
        assertTrue(app.describe(), app.until(() -> app.texts().contains("已簽核")).texts().contains("已簽核") && !app.texts().contains("待簽核"));
    }

    /** The school nurse reads the record, but its sign is the counsellor's: she gets no 通過 or 退回. */
    @Test
    public void aStaffMemberWhoIsNotItsSignerCannotSignIt() {
        AppDriver app = openRecord(new String[] {"nurse01", "nurse123"});
        assertFalse(app.describe(), app.texts().contains("通過") || app.texts().contains("退回"));
    }

    @Test
    public void counsellorReturnsARecordWithAReason() {
        AppDriver app = openRecord(AppDriver.TEACHER);
        app.tap("linear_not_approve");
        editText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText("請補上晤談時間");
        app.tap("cardview_confirm");
        assertTrue(AppDriver.server().rows("cslmainflow").toString(), sign() != null);
        assertEquals("0", sign().get("sign_tag"));
        assertEquals("請補上晤談時間", sign().get("retinp"));
        app.row("個案晤談紀錄");
        assertTrue(app.describe(), app.until(() -> app.texts().contains("已退回")).texts().contains("已退回"));
        // reopened, its panel reads the refusal as the list does: the stored flow leaves no step open
        app.row("已退回");
        assertTrue(app.describe(), app.texts().stream().anyMatch(s -> s.startsWith("輔導組長陳大文 已退回")) && app.texts().stream().noneMatch(s -> s.contains("簽核中")));
        List<?> flow = (List<?>) AppDriver.server().rows("web-counseling/cslform").stream().filter(f -> "cslf-0001".equals(f.get("cslUuid"))).findFirst().get().get("sign_flow");
        assertTrue(flow.toString(), flow.stream().noneMatch(s -> "".equals(((Map<?, ?>) s).get("sign_status"))));
    }

    private static EditText editText(View v) {
        if (v instanceof EditText) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
