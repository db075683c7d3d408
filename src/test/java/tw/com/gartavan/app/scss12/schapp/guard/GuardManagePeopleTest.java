/*
 * Checks adding a volunteer on a 360x640 dp mdpi screen. The form reached from the volunteer group
 * stores name, ID number, birthday and a scanned card. It refuses incomplete input in a fixed
 * order without storing anything. openAddVolunteer is the shared path to the GuardManageAdd form,
 * and scan comes from GuardGateTest.
 */
package tw.com.gartavan.app.scss12.schapp.guard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static tw.com.gartavan.app.scss12.schapp.guard.GuardGateTest.row;
import static tw.com.gartavan.app.scss12.schapp.guard.GuardGateTest.scan;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.guard.GuardManageAdd;
import tw.com.gartavan.app.scss12.schapp.models.guard.GuardManageList;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class GuardManagePeopleTest {
    private static AppDriver openAddVolunteer() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("門禁訪客");
        app.tap("scanText");
        app.row("志工人數");
        app.row("新增");
        assertEquals(app.describe(), GuardManageAdd.class, app.current().getClass());
        return app;
    }

    @Test
    public void guardAddsAVolunteerWithACard() {
        AppDriver app = openAddVolunteer();
        app.type("nameEdit", "陳志工").type("idnoEdit", "B123456789").tap("linear_male");
        // OK on the date dialog accepts its preset date, which is enough to pass the birthday
        // check.
        app.tap("birLinear").row("OK");
        scan(app, "0012345699");
        assertTrue(app.describe(), app.texts().contains("已成功綁定數位證"));
        app.tap("sendLinear").row("確定");

        assertEquals(app.describe(), GuardManageList.class, app.current().getClass());
        // Picks the first manage row with a serv key and expects it to be the one just sent.
        Map<String, Object> stored = AppDriver.server().rows("manage").stream()
                .filter(r -> r.containsKey("serv")).findFirst().orElseThrow(AssertionError::new);
        assertEquals("陳志工", stored.get("name"));
        assertEquals("0012345699", stored.get("rfid_key16"));
        assertEquals("0", stored.get("serv"));
        assertTrue(app.describe(), app.texts().contains("陳志工"));
        // its card, sent with no 卡號, shows without one in 卡片管理
        app.row("陳志工");
        assertTrue(app.describe(), app.texts().contains("可使用"));
        // No shown text reads null, so the missing card number is not printed literally.
        assertFalse(app.describe(), app.texts().contains("null"));
        app.back();
        app.back();
        // Two backs return to the group screen, where the volunteer count has risen from the
        // seed's 1 to 2.
        assertEquals(app.describe(), "2", GuardGateTest.countOf(app, "志工人數"));
    }

    @Test
    public void theFormRefusesMissingFields() {
        AppDriver app = openAddVolunteer();
        app.tap("sendLinear");
        assertTrue(app.describe(), app.texts().contains("請輸入姓名"));
        app.row("確定");
        // Validation runs in order: name first, then birthday, then ID length. Each message dialog
        // is closed with 確定 before the next try.
        app.type("nameEdit", "林志工").type("idnoEdit", "A123456789").tap("sendLinear");
        assertTrue(app.describe(), app.texts().contains("請輸入生日"));
        app.row("確定");
        // With a birthday now set, the six-character ID A12345 fails the completeness check
        // instead.
        app.type("idnoEdit", "A12345").tap("birLinear").row("OK").tap("sendLinear");
        assertTrue(app.describe(), app.texts().contains("請輸入完整身分證字號"));
        // the seed's two people (林志工, 海濱國中's 吳外聘): nothing was stored
        assertEquals(2, AppDriver.server().rows("manage").size());
    }
}
