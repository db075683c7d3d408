package tw.com.gartavan.app.scss12.schapp.comm_book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.counseling.CounselingCaseActivity;

/** 學生輔導工作: the counsellor reviews a case's record and approves it, or returns it with a reason. */
@RunWith(RobolectricTestRunner.class)
public class CounselingTest {
    /** Signs the counsellor in and opens the record waiting for their sign. */
    private static AppDriver openRecord() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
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
    public void counsellorReviewsARecordAndApprovesIt() {
        AppDriver app = openRecord();
        app.tap("linear_approve").tap("button1");
        assertTrue(AppDriver.server().rows("cslmainflow").toString(), sign() != null);
        assertEquals("1", sign().get("sign_tag"));
    }

    @Test
    public void counsellorReturnsARecordWithAReason() {
        AppDriver app = openRecord();
        app.tap("linear_not_approve");
        editText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText("請補上晤談時間");
        app.tap("cardview_confirm");
        assertTrue(AppDriver.server().rows("cslmainflow").toString(), sign() != null);
        assertEquals("0", sign().get("sign_tag"));
        assertEquals("請補上晤談時間", sign().get("retinp"));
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
