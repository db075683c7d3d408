/*
 * Starts the EII build's login activity with a MAIN/LAUNCHER intent, as a home screen would, and
 * taps its privacy checkbox, which opens the policy activity. Agreeing there must return to the
 * login activity with the checkbox ticked. AppDriver.server() is called before the launch, as in
 * the other tests.
 */
package tw.com.gartavan.app.scss12.schapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.account.AccountPolicyActivity;
import tw.com.gartavan.app.scss12.schapp.eii_platform.login.EiiLoginActivity;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

@RunWith(RobolectricTestRunner.class)
public class EiiPrivacyTest {

    /**
     * The EII build's launcher (started as the phone's launcher starts it): its privacy checkbox opens
     * the policy, and agreeing there ticks it.
     */
    @Test
    public void thePrivacyCheckboxOpensThePolicyAndAgreeingTicksIt() {
        AppDriver.server();
        // The explicit class name with the launcher category reproduces how a home screen starts
        // the activity.
        AppDriver app = new AppDriver().open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), EiiLoginActivity.class.getName()));
        app.tap("checkbox_privacy_policy");
        assertEquals(app.describe(), AccountPolicyActivity.class, app.current().getClass());
        // Agreeing must finish the policy screen, so the login activity is current again.
        app.tap("registBtn");
        assertEquals(app.describe(), EiiLoginActivity.class, app.current().getClass());
        // The checkbox state is read after returning, so it reflects the agree result and not only
        // the earlier tap.
        assertTrue(((CheckBox) app.current().findViewById(R.id.checkbox_privacy_policy)).isChecked());
    }
}
