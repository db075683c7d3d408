package tw.com.gartavan.app.scss12.schapp.stdbasicmgt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.yunlinschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt.StdInfoActivity;
import tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt.StdRefundListActivity;

@RunWith(RobolectricTestRunner.class)
public class StudentRefundTest {
    private static final String SUMMARY = "學生退費帳戶登記 已通過0人/待審1人/未填2人";

    @Test
    public void tutorSeesTheClassRefundStatusAndAStudentsPendingAccount() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.row("學籍管理");
        assertTrue(app.describe(), app.texts().contains(SUMMARY));
        app.tap("refundLayout");
        assertEquals(app.describe(), StdRefundListActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().containsAll(List.of("【待審核】", "【尚未申請】")));
        // 王小明 a boy, 林小華 a girl
        assertTrue(app.describe(), app.texts().containsAll(List.of("男", "女")));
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
        // The review buttons show for the tutor's own class (grade and class number make the class id), in the
        // account's section that its title unfolds.
        app.tap("refundTitleLayout");
        assertEquals(View.VISIBLE, app.current().findViewById(R.id.passBtn).getVisibility());
        // a school reviews the account and never edits it: the parent enters it
        assertEquals(View.GONE, app.current().findViewById(R.id.editBtn).getVisibility());
        app.tap("passBtn");
        app.row("確定");
        assertEquals("1", String.valueOf(AppDriver.server().rows("refund_account").get(0).get("verify")));
    }

    @Test
    public void withoutTheRefundRightNoRefundStatusIsShown() {
        // the seed: the refund right is another school's; this tutor's student has an account waiting for review
        AppDriver app = otherSchoolTutor();
        app.openModule("學籍管理");
        assertTrue(app.describe(), app.texts().contains("學生退費帳戶登記 已通過0人/待審0人/未填1人"));
        app.row(" 一年甲班 1號 吳小安 ");
        assertFalse(app.describe(), app.texts().toString().contains("吳明德 臺灣銀行"));
    }

    /**
     * A parent on the V2 build (whose school gives parents the record's direct right) opens the child's record from
     * the user card and edits the refund account: bank 700 (no branch), a new number.
     */
    private static AppDriver parentEditsTheRefundAccount(String[] parent) {
        AppDriver app = AppDriver.signedIn(parent, 13);
        app.row("確定");
        app.tap("picView1");
        assertEquals(app.describe(), StdInfoActivity.class, app.current().getClass());
        app.tap("refundTitleLayout");
        app.tap("editBtn");
        app.type("bankEdit", "700");
        assertTrue(app.describe(), app.texts().contains("中華郵政"));
        app.type("accountEdit", "00012345678901");
        return app;
    }

    /** The branch picker's search finds a branch by the name its row shows. */
    @Test
    public void theBranchSearchFindsABranchByItsName() {
        AppDriver app = AppDriver.signedIn(AppDriver.PARENT, 13);
        app.row("確定");
        app.tap("picView1");
        app.tap("refundTitleLayout");
        app.tap("editBtn");
        app.tap("branchQuickSelect");
        app.type("search_box", "青山");
        assertTrue(app.describe(), app.texts().contains("0012青山分行"));
    }

    /** The passbook photo picked from the gallery is uploaded with the account, which the record shows waiting for review. */
    @Test
    public void parentSavesANewRefundAccountWithAPickedPassbookPhoto() throws Exception {
        AppDriver app = parentEditsTheRefundAccount(AppDriver.PARENT);
        pickPassbook(app);
        app.tap("sendBtn");
        assertTrue(app.describe(), app.texts().contains("申請成功"));
        app.row("確定");
        assertTrue(app.describe(), app.texts().contains("王志明 中華郵政 \n*********78901【待審核】"));
        assertFalse(app.describe(), app.texts().contains("王志明 臺灣銀行 青山分行\n*******67890【待審核】"));
    }

    /** The system's photo picker hands back a passbook image picked from the gallery. */
    private static void pickPassbook(AppDriver app) throws Exception {
        app.tap("picBtn");
        app.row("圖片庫");
        // the system's photo picker hands back the picked image
        File picked = new File(app.current().getCacheDir(), "passbook.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ShadowActivity.IntentForResult picker = shadowOf(app.current()).getNextStartedActivityForResult();
        shadowOf(app.current()).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        app.settle();
    }

    /** A child with no account yet: without a passbook photo nothing is sent, the form asks for one. */
    @Test
    public void aRefundAccountWithoutAPassbookPhotoIsNotSent() {
        AppDriver app = parentEditsTheRefundAccount(new String[] {"parent02", "parent123"});
        int before = AppDriver.server().rows("refund_account").size();
        app.type("nameEdit", "李美玲");
        app.tap("sendBtn");
        assertEquals("請拍照或選擇存摺封面相片", ShadowToast.getTextOfLatestToast());
        assertEquals(before, AppDriver.server().rows("refund_account").size());
    }

    /** The tutor of 海濱國小, another school, signed in past the school's popup ad. */
    private static AppDriver otherSchoolTutor() {
        AppDriver app = AppDriver.signedIn(new String[] {"teacher03", "teacher123"});
        if (app.texts().contains("今日不再顯示")) app.back();
        return app;
    }
}
