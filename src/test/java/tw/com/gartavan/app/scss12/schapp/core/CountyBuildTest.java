/*
 * Robolectric tests of screens that only county builds 13 and 14 offer. Each test signs a parent
 * in with the build number, answers the first prompt with 確定, and then walks the homepage's tab
 * strip and settings list. The helpers tab and settingRow locate views by exact text through the
 * depth-first find. For that reason, a target inside a RecyclerView must be laid out before it can
 * be matched, and settingRow scrolls until it is. The tests then assert on server rows, the
 * clipboard, the latest dialog, or the next started activity.
 */
package tw.com.gartavan.app.scss12.schapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import schoolserver.SchoolServer;
import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.account.ThirdPartyAccountActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.custom_homepage.v2.CustomServiceActivityV2;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/** Jobs that only the county builds offer, each from its build's start (app_flag). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class CountyBuildTest {

    /** Taps the homepage's tab that shows this name (the tab strip, not the drawer's menu). */
    static void tab(AppDriver app, String name) {
        View strip = app.current().findViewById(R.id.switchTabLayout);
        View item = find(strip, name);
        // Failing with the driver's screen description is easier to diagnose than a later null
        // pointer.
        if (item == null) throw new IllegalStateException("no tab " + name + " on " + app.describe());
        while (!item.hasOnClickListeners() && item.getParent() instanceof View) item = (View) item.getParent();
        item.performClick();
        app.settle();
    }

    /** Scrolls the settings list of the setting tab to the row and taps it. */
    static void settingRow(AppDriver app, String name) {
        // findList returns the first RecyclerView under the container in child order.
        RecyclerView list = findList(app.current().findViewById(R.id.container));
        // Only bound rows exist as views. The loop checks for the text before each scroll and
        // gives up after trying every adapter position. For example, with the row at position 9
        // off screen, scrolling to positions 0 through 9 lays it out and the next check ends the
        // loop.
        for (int i = 0; i < list.getAdapter().getItemCount() && find(list, name) == null; i++) {
            list.scrollToPosition(i);
            app.settle();
        }
        app.row(name);
    }

    /**
     * Searches depth first and returns null when the subtree holds no RecyclerView.
     */
    private static RecyclerView findList(View v) {
        if (v instanceof RecyclerView) return (RecyclerView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                RecyclerView r = findList(((ViewGroup) v).getChildAt(i));
                if (r != null) return r;
            }
        }
        return null;
    }

    private static View find(View v, String text) {
        // contentEquals compares against any CharSequence, spanned text included, but only a
        // whole-text match counts.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** Build 13: a parent's setting tab binds third-party logins: the seed's bound Google login is shown and unbound. */
    @Test
    public void thirdPartyLoginIsUnboundFromTheSettingTab() {
        SchoolServer server = AppDriver.server();
        // The build number selects county build 13. The 確定 tap answers the prompt shown after
        // sign-in, before the tabs are used.
        AppDriver app = AppDriver.signedIn(AppDriver.PARENT, 13);
        app.row("確定");
        tab(app, "設定");
        settingRow(app, "綁定第三方登入");
        assertEquals(app.describe(), ThirdPartyAccountActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("g-1001"));
        assertTrue(app.texts().contains("取消綁定"));

        // The wait gives the third-party screen time to settle before the bound login's button is
        // tapped to ask for unbinding.
        app.waitMillis(600).tap("googleLoginBtn");
        assertTrue(app.describe(), app.texts().contains("請問確定要解除Google帳戶綁定嗎？"));
        app.row("確定");
        // Confirming must leave the server's third_party_account table empty.
        assertEquals(0, server.rows("third_party_account").size());
        // The label is matched whole, padding spaces included.
        assertTrue(app.describe(), app.texts().contains("    綁定    "));
    }

    /** Build 13: the customer-service tab shows the school's service contact. */
    @Test
    public void customerServiceTabShowsTheSchoolsContact() {
        AppDriver app = AppDriver.signedIn(AppDriver.PARENT, 13);
        app.row("確定");
        tab(app, "客服諮詢");
        // This tab opens its own activity instead of switching content inside the homepage.
        assertEquals(app.describe(), CustomServiceActivityV2.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("05-5550100 #123"));
        assertTrue(app.texts().contains("service@school.example"));
        assertTrue(app.texts().contains("@school-help"));
    }

    /** Build 14: the setting tab's customer-service row shows the school's service info, whose mail the user copies. */
    @Test
    public void customerServiceRowShowsTheServiceInfoAndCopiesTheMail() {
        AppDriver app = AppDriver.signedIn(AppDriver.PARENT, 14);
        app.row("確定");
        tab(app, "設定");
        settingRow(app, "客服資訊");
        assertTrue(app.describe(), app.texts().contains("05-5550100"));
        assertTrue(app.texts().contains("校園客服"));
        // The hours are one string with a newline and double spaces, and it must match exactly.
        assertTrue(app.texts().contains("週一至週五\n08:00-12:00  13:00-17:00"));
        // Tapping copy must put the service mail on the system clipboard.
        app.tap("linear_copy");
        ClipboardManager clip = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class);
        assertEquals("service@school.example", clip.getText().toString());
    }

    /** Build 14: the service info's LINE row links to the school's LINE account. */
    @Test
    public void customerServiceLineLinkOpensTheLineAccount() {
        AppDriver app = AppDriver.signedIn(AppDriver.PARENT, 14);
        app.row("確定");
        tab(app, "設定");
        settingRow(app, "客服資訊");
        // The service info is shown in a dialog, so the view is looked up on the latest dialog
        // rather than on the activity.
        TextView line = ShadowDialog.getLatestDialog().findViewById(R.id.tv_line);
        ((Spanned) line.getText()).getSpans(0, line.length(), ClickableSpan.class)[0].onClick(line);
        // The span must have started a view activity whose data is the account address.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://line.me/R/ti/p/@school-help", opened.getDataString());
    }
}
