/*
 * Exercises the 教育網站 module: the listed sites, the principal adding and deleting a site, the split
 * of sites by school, and a parent's OIDC account with its masked password. Adding goes through
 * the dialog opened by the plus icon, whose fields are found by hint with typeByHint. Deleting
 * taps the row's own delete button, confirms, and dismisses the success message before the list is
 * checked again. The school test logs out through the menu and signs in at another school on the
 * same AppDriver.
 */
package tw.com.gartavan.app.scss12.schapp.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

@RunWith(RobolectricTestRunner.class)
public class EdusiteTest {

    /** The education websites screen lists the sites the server keeps. */
    @Test
    public void listsEducationSites() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("教育網站");

        assertTrue(app.describe(), app.texts().contains("教育雲"));
    }

    /** The portal admin (the principal) adds a site, which joins the list, then deletes it, and the list reloads without it. */
    @Test
    public void adminAddsAndDeletesASite() {
        AppDriver app = AppDriver.signedIn(AppDriver.ADMIN);
        app.openModule("教育網站");
        assertTrue(app.describe(), app.texts().contains("教育雲"));

        // The plus icon is found by its drawable; the dialog it opens is taken as the latest
        // dialog shown.
        app.tapIcon(R.drawable.icon_plus_white);
        Dialog add = ShadowDialog.getLatestDialog();
        assertTrue(app.describe(), app.texts().contains("新增網站"));
        typeByHint(add.getWindow().getDecorView(), "網站名稱", "青山閱讀網");
        typeByHint(add.getWindow().getDecorView(), "網址", "https://read.example/");
        app.row("確定");
        assertEquals("新增成功", ShadowToast.getTextOfLatestToast());
        assertTrue(app.describe(), app.texts().contains("青山閱讀網"));

        // the added site's row: its delete button
        View row = app.current().findViewById(R.id.recyclerView);
        // Walks the list's child views and clicks delete on the row whose siteTitle reads 青山閱讀網.
        for (int i = 0; i < ((ViewGroup) row).getChildCount(); i++) {
            View c = ((ViewGroup) row).getChildAt(i);
            if (((TextView) c.findViewById(R.id.siteTitle)).getText().toString().equals("青山閱讀網")) c.findViewById(R.id.deleteButton).performClick();
        }
        // Lets the confirm dialog raised by the click appear before its text is checked.
        app.settle();
        assertTrue(app.describe(), app.texts().contains("確定要刪除「青山閱讀網」？"));
        app.row("確定");
        assertTrue(app.describe(), app.texts().contains("刪除成功"));
        // Dismisses the success message before the list is checked.
        app.row("確認");
        assertFalse(app.describe(), app.texts().contains("青山閱讀網"));
        assertTrue(app.describe(), app.texts().contains("教育雲"));
    }

    /** 海濱國小's principal adds a site: it is 海濱國小's, and 青山國小's teacher sees the shared 教育雲 only. */
    @Test
    public void aSchoolsSiteKeepsToItsSchool() throws Exception {
        AppDriver app = new AppDriver().launch().signIn("青山縣", "綠水鄉", "海濱國小", "admin03", "admin123", null);
        app.openModule("教育網站").tapIcon(R.drawable.icon_plus_white);
        Dialog add = ShadowDialog.getLatestDialog();
        typeByHint(add.getWindow().getDecorView(), "網站名稱", "海濱閱讀網");
        typeByHint(add.getWindow().getDecorView(), "網址", "https://sea-read.example/");
        app.row("確定");
        assertTrue(app.describe(), app.texts().containsAll(java.util.List.of("教育雲", "海濱閱讀網")));
        // The server's second siteList row is taken as the site just added, and its schno must be
        // 014608.
        java.util.Map<String, Object> site = AppDriver.server().rows("siteList").get(1);
        assertEquals(site.toString(), "014608", site.get("schno"));
        // Logs out through the side menu, waiting 700 ms for it to open, then signs in at 青山國小 on
        // the same driver.
        app.back().tap("menuBtn").waitMillis(700).row("登出").row("確定");
        app.signIn("青山縣", "青山市", "青山國小", "teacher01", "teacher123", null);
        app.openModule("教育網站");
        assertTrue(app.describe(), app.texts().contains("教育雲"));
        assertFalse(app.describe(), app.texts().contains("海濱閱讀網"));
    }

    /**
     * Depth-first search of the view tree that sets the text of every EditText whose hint equals
     * hint. String.valueOf turns a null hint into the text null. If no field matches, nothing
     * changes and no error is raised.
     */
    private static void typeByHint(View v, String hint, String text) {
        if (v instanceof EditText && hint.equals(String.valueOf(((EditText) v).getHint()))) ((EditText) v).setText(text);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) typeByHint(((ViewGroup) v).getChildAt(i), hint, text);
    }

    /** A parent sees the child's OIDC account with the password masked until the eye is tapped. */
    @Test
    public void parentSeesChildOidcAccount() {
        AppDriver app = AppDriver.signedIn(AppDriver.PARENT);
        app.openModule("教育網站");
        String texts = app.texts().toString();
        assertTrue(texts, texts.contains("wang1130001"));
        assertTrue(texts, texts.contains("********"));
        assertFalse(texts, texts.contains("Edu#2026"));

        app.tap("oidcPwOpenButton");
        assertTrue(app.describe(), app.texts().contains("Edu#2026"));
    }

    /** At another school (海濱國小) the parent sees his own child's account. */
    @Test
    public void anotherSchoolsParentSeesHisChildsAccount() throws Exception {
        AppDriver app = new AppDriver().launch().signIn("青山縣", "綠水鄉", "海濱國小", "parent03", "parent123", null);
        app.openModule("教育網站");
        // The account shown is the 海濱國小 child's, not the home school's wang1130001.
        assertTrue(app.describe(), app.texts().contains("wu1460001"));
    }
}
