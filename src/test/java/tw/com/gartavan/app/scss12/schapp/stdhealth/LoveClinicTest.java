package tw.com.gartavan.app.scss12.schapp.stdhealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.yunlinschapp.R;
import tw.com.gartavan.app.scss12.schapp.MainActivity;
import tw.com.gartavan.app.scss12.schapp.models.stdhealth.clinic.ClinicDocMainActivity;
import tw.com.gartavan.app.scss12.schapp.models.stdhealth.clinic.ClinicDocManageActivity;
import tw.com.gartavan.app.scss12.schapp.models.stdhealth.clinic.ClinicListActivity;

@RunWith(RobolectricTestRunner.class)
public class LoveClinicTest {

    /** On build 3 the parent's homepage reminds of the child's open recheck notice; its button lists them. */
    @Test
    public void theParentIsRemindedOfAnOpenRecheckNotice() {
        AppDriver app = AppDriver.signedIn(AppDriver.PARENT, 3);
        assertTrue(app.describe(), app.texts().contains("尚有1位子女(1張複檢單)"));
        app.tap("btn_goto_form_list");
        assertEquals(app.describe(), ClinicListActivity.class, app.current().getClass());
        // the child's tab bears the child's name, not the parent's
        assertTrue(app.describe(), app.texts().contains("王小明"));
        assertFalse(app.describe(), app.texts().contains("王志明"));
    }

    /** On build 3 the phone's camera reads the clinic's QR, a link into the app: the parent picks the child's notice and sends it to that clinic. */
    @Test
    public void theParentSendsARecheckNoticeToTheScannedClinic() {
        AppDriver app = AppDriver.signedIn(AppDriver.PARENT, 3);
        // the homepage's reminder of that notice, told not to come again
        app.tap("checkbox_notice").tap("img_ad_close");
        app.open(new Intent(Intent.ACTION_VIEW, Uri.parse("yunlinschapp://app/love_clinic/send_notice?sn=sight-0001"))
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName()));
        assertTrue(app.describe(), app.texts().containsAll(List.of("確定將複檢單送至青山眼科診所？", "取消")));
        app.row("王小明 – 視力檢查結果通知單").tap("confirm_btn");
        assertTrue(app.describe(), app.texts().containsAll(List.of("送至青山眼科診所？", "取消")));
        app.tap("confirm_btn");
        assertTrue(app.describe(), app.texts().contains("送出成功。"));
        Map<String, Object> form = AppDriver.server().rows("newSubClinic/sub_clinic_list").get(0);
        assertEquals(String.valueOf(form), "lc-0001", form.get("clinic_uuid"));
        assertEquals(String.valueOf(form), "sight-0001", form.get("sight_uuid"));
    }

    /** The health centre's love-clinic message opens the child's re-exam notices; the parent makes the form QR for the clinic. */
    @Test
    public void theParentMakesTheFormQrForARecheckNotice() {
        // the school's recheck notice came to the parent as a message (the seed's)
        AppDriver app = AppDriver.signedIn(AppDriver.PARENT);
        app.openModule("訊息中心");
        app.row("複檢通知");
        app.tap("actionText");
        assertEquals(app.describe(), ClinicListActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("視力檢查結果通知單"));
        // the clinics' ad closes with its close button, its "don't show again" box with it
        app.tap("img_ad_close");
        assertFalse(app.describe(), app.texts().contains("不再顯示"));

        int before = AppDriver.server().rows("qrcode_sso").size();
        app.tap("btn_qrcode");
        app.row("確定");
        List<Map<String, Object>> rows = AppDriver.server().rows("qrcode_sso");
        assertEquals(before + 1, rows.size());
        assertTrue(String.valueOf(rows.get(before)), String.valueOf(rows.get(before).get("clinic_list")).contains("lc-0001"));
        // the QR shown, of a size a clinic's scanner reads, links to this form
        android.widget.ImageView qr = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.img_qrcode);
        assertTrue(qr.getLayoutParams().width >= 150 * qr.getResources().getDisplayMetrics().density);
        assertTrue(app.describe(), decode(qr).endsWith("love_clinic_form_to_doc.jsp?uuid=" + rows.get(before).get("uuid")));
    }

    /** The text a scanner reads off the QR image. */
    private static String decode(android.widget.ImageView image) {
        android.graphics.Bitmap bitmap = ((android.graphics.drawable.BitmapDrawable) image.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        try {
            return new com.google.zxing.qrcode.QRCodeReader().decode(new com.google.zxing.BinaryBitmap(new com.google.zxing.common.HybridBinarizer(
                    new com.google.zxing.RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        } catch (com.google.zxing.ReaderException e) {
            throw new AssertionError("no QR code on the image", e);
        }
    }

    /** Clinic staff open their clinic from the homepage and change its phone number. */
    @Test
    public void theClinicStaffChangesTheClinicsPhone() {
        AppDriver app = AppDriver.signedIn(HealthCentreTest.NURSE);
        app.openModule("愛心診所");
        assertEquals(app.describe(), ClinicDocMainActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().containsAll(List.of("青山眼科診所", "切換診所")));
        app.tap("btn_manage");
        assertEquals(app.describe(), ClinicDocManageActivity.class, app.current().getClass());
        app.type("edit_phone", "055559999").tap("btn_save");
        assertEquals("055559999", String.valueOf(AppDriver.server().rows("web-schsearch/sight").get(0).get("contact_tel")));
    }

    /** A clinic without a name is not saved. */
    @Test
    public void aClinicWithoutANameIsRefused() {
        AppDriver app = AppDriver.signedIn(HealthCentreTest.NURSE);
        app.openModule("愛心診所");
        app.tap("btn_manage");
        app.type("edit_name", "").tap("btn_save");
        assertEquals("請輸入診所名稱", ShadowToast.getTextOfLatestToast());
        assertEquals("青山眼科診所", String.valueOf(AppDriver.server().rows("web-schsearch/sight").get(0).get("name")));
    }

    /** Clinic staff add a colleague to the clinic; one without a name is refused. */
    @Test
    public void theClinicStaffAddAColleague() {
        AppDriver app = AppDriver.signedIn(HealthCentreTest.NURSE);
        app.openModule("愛心診所");
        app.tap("btn_manage").tap("btn_person_setting");
        assertTrue(app.describe(), app.texts().contains("黃淑芬"));
        List<Map<String, Object>> staff = AppDriver.server().rows("web-schsearch/staff");
        int before = staff.size();

        app.tap("btn_add_person");
        // the dialog says what each field is and what its buttons do
        assertTrue(app.describe(), app.texts().containsAll(List.of("新增診所人員", "職務", "取消", "確定")));
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals("診所人員姓名", ((android.widget.EditText) dialog.findViewById(R.id.edit_name)).getHint().toString());
        app.type("edit_phone", "0912345678").tap("tv_confirm");
        assertEquals("請輸入診所人員姓名", ShadowToast.getTextOfLatestToast());
        assertEquals(before, staff.size());

        app.type("edit_name", "林醫師").tap("tv_confirm");
        assertEquals(before + 1, staff.size());
        Map<String, Object> added = staff.get(before);
        assertEquals(String.valueOf(added), "林醫師", added.get("staff_name"));
        assertEquals(String.valueOf(added), "sight-0001", added.get("sight_uuid"));
        // listed with the post the dialog showed
        app.row("確定");
        assertEquals(app.describe(), 2, java.util.Collections.frequency(app.texts(), "醫師"));
    }
}
