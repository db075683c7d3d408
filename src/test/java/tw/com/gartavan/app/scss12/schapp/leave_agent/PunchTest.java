package tw.com.gartavan.app.scss12.schapp.leave_agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.leave_agent_new.NewLeavePunch;

@RunWith(RobolectricTestRunner.class)
public class PunchTest {
    @Test
    public void aTeacherClocksIn() {
        AppDriver app = LeaveAgentFlow.signedIn(AppDriver.TEACHER);
        // No screen of the program opens the clock yet: it is started as its launcher would.
        app.open(new Intent(RuntimeEnvironment.getApplication(), NewLeavePunch.class));
        int before = LeaveAgentFlow.server.rows("signlog").size();
        app.tap("inSetText");
        assertEquals(before + 1, LeaveAgentFlow.server.rows("signlog").size());
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("上班 刷卡成功"));
    }
}
