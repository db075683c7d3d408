package tw.com.gartavan.app.scss12.schapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;


import android.widget.ImageView;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.core.AppGlobals;
import app.core2.AccountManager;
import headshot.AvatarLoader;
import schoolserver.SchoolServer;
import tw.com.gartavan.app.scss12.schapp.AppDriver;
import user.UserInfo;

@RunWith(RobolectricTestRunner.class)
public class ProfilePhotoTest {
    @Test
    public void theLoaderShowsTheTeachersStoredPhoto() throws Exception {
        SchoolServer server = AppDriver.server();
        AppDriver app = new AppDriver().launch().signIn("青山縣", "青山市", "青山國小", AppDriver.TEACHER[0], AppDriver.TEACHER[1], null);
        UserInfo user = AccountManager.getInstance().getCurrentUser();
        // The school keeps a photo as the teacher's personal photo.
        Map<String, Object> record = new HashMap<>();
        record.put("resource", "personal_photo");
        record.put("uuid", "photo-1001");
        record.put("expire_time", "20991231235959");
        server.rows("extra").add(record);
        String[] shown = new String[1];
        new AvatarLoader().fetchTeaPhoto(user.getSchoolNo(), Integer.valueOf(user.getTeacherId()), url -> shown[0] = url);
        app.settle();
        assertNotNull(shown[0]);
        assertEquals(AppGlobals.getInstance().getTargetUrlBase() + "web-root/open/file/d/photo-1001", shown[0]);
    }

    @Test
    public void aTeacherWithNoPhotoOnRecordSeesTheDefaultPictureOnTheUserCard() throws Exception {
        AppDriver.server();
        // The build with app_flag 13 shows the V2 homepage with the user's card.
        AppDriver app = new AppDriver().launch(13);
        app.signIn("青山縣", "青山市", "青山國小", AppDriver.TEACHER[0], AppDriver.TEACHER[1], null);
        app.row("確定");
        ImageView picture = app.current().findViewById(app.current().getResources()
                .getIdentifier("picView1", "id", app.current().getPackageName()));
        assertNotNull(app.describe(), picture.getDrawable());
    }
}
