package tw.com.gartavan.app.scss12.schapp.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.download.DownloadListActivity;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

@RunWith(RobolectricTestRunner.class)
public class FileAreaTest {

    /** From the contact book's download button the school admin sees the module's file area and deletes a file. */
    @Test
    public void adminListsAndDeletesModuleFiles() {
        AppDriver app = AppDriver.signedIn(AppDriver.ADMIN);
        // the seed's school has the contact book's file area switched on
        app.openModule("聯絡簿");

        app.tapIcon(R.drawable.icon_download_white);

        assertEquals(DownloadListActivity.class, app.current().getClass());
        assertTrue(app.texts().toString(), app.texts().contains("聯絡簿使用說明.pdf"));
        String day = java.time.LocalDate.now().minusDays(14).toString();
        assertTrue(app.texts().toString(), app.texts().contains(day + " 09:30"));

        // the admin deletes the file after confirming
        app.waitMillis(600);
        app.tap("delBtn");
        assertTrue(app.texts().toString(), app.texts().contains("是否要刪除檔案-聯絡簿使用說明.pdf?"));
        app.row("確定");

        assertTrue(AppDriver.server().rows("web-download/download").isEmpty());
        assertFalse(app.texts().toString(), app.texts().contains("聯絡簿使用說明.pdf"));
    }

    /** The school admin picks a file for the contact book's file area: it is uploaded and listed. */
    @Test
    public void adminUploadsPickedFile() throws Exception {
        AppDriver app = AppDriver.signedIn(AppDriver.ADMIN);
        app.openModule("聯絡簿");
        app.tapIcon(R.drawable.icon_download_white);

        app.tapIcon(R.drawable.icon_plus);
        app.row("檔案庫");
        File file = File.createTempFile("file-area", ".pdf");
        File picked = new File(file.getParentFile(), "段考範圍.pdf");
        Files.write(picked.toPath(), "%PDF-1.4".getBytes());
        // the system picker hands the picked file back to the file area
        ShadowActivity.IntentForResult req = shadowOf(app.current()).getNextStartedActivityForResult();
        shadowOf(app.current()).receiveResult(req.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        app.settle();

        assertTrue(app.texts().toString(), app.texts().contains("段考範圍.pdf"));
        assertTrue(app.texts().toString(), app.texts().contains("聯絡簿使用說明.pdf"));
    }

    /** 海濱國小's principal opens his school's file area: 青山國小's file is not there, and the file he uploads is his school's. */
    @Test
    public void anotherSchoolsFileAreaHoldsItsOwnFiles() throws Exception {
        AppDriver app = new AppDriver().launch().signIn("青山縣", "綠水鄉", "海濱國小", "admin03", "admin123", null);
        app.openModule("聯絡簿");
        app.tapIcon(R.drawable.icon_download_white);
        assertEquals(app.describe(), DownloadListActivity.class, app.current().getClass());
        assertFalse(app.describe(), app.texts().contains("聯絡簿使用說明.pdf"));
        app.tapIcon(R.drawable.icon_plus).row("檔案庫");
        File picked = new File(File.createTempFile("file-area", ".pdf").getParentFile(), "海濱段考範圍.pdf");
        Files.write(picked.toPath(), "%PDF-1.4".getBytes());
        ShadowActivity.IntentForResult req = shadowOf(app.current()).getNextStartedActivityForResult();
        shadowOf(app.current()).receiveResult(req.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        app.settle();
        assertTrue(app.describe(), app.texts().contains("海濱段考範圍.pdf"));
        assertEquals("014608", AppDriver.server().rows("web-download/download").get(1).get("schno"));
        // 青山國小's admin lists his school's file only
        while (!(app.current() instanceof tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.HomePageNewActivity)) app.back();
        app.tap("menuBtn").waitMillis(700).row("登出").row("確定");
        app.signIn("青山縣", "青山市", "青山國小", "admin01", "admin123", null);
        app.openModule("聯絡簿").tapIcon(R.drawable.icon_download_white);
        assertTrue(app.describe(), app.texts().contains("聯絡簿使用說明.pdf"));
        assertFalse(app.describe(), app.texts().contains("海濱段考範圍.pdf"));
    }
}
