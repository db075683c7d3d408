package tw.com.gartavan.app.scss12.schapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.servicedialog.CustomerServiceDialog;
import tw.com.gartavan.app.scss12.schapp.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class CustomerServiceTest {
    @Test
    public void theContactDialogShowsTheSchoolsServiceInfoAndCopiesTheMail() {
        AppDriver app = AppDriver.signedIn(AppDriver.PARENT);
        // As the settings row "客服諮詢" does on the homepage.
        new CustomerServiceDialog().showCustomerServiceDialog(app.current());
        app.settle();
        assertTrue(app.describe(), app.texts().contains("05-5550100"));
        assertTrue(app.texts().contains("service@school.example"));
        assertTrue(app.texts().contains("校園客服"));
        assertTrue(app.texts().contains("週一至週五\n08:00-12:00  13:00-17:00"));

        app.tap("linear_copy");
        ClipboardManager clip = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("service@school.example", clip.getText().toString());
    }
}
