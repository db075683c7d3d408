package tw.com.gartavan.app.scss12.schapp.homepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.yunlinschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.leave_agent.LeaveAgentActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.appchannel.AppChannelDetailActivity;
import tw.com.gartavan.app.scss12.schapp.models.school_search.SchoolSearchDetailActivity;

@RunWith(RobolectricTestRunner.class)
public class HomepageTabsTest {

    @Test
    public void todaysInfoShowsTheLeaveAwaitingApproval() {
        AppDriver app = AppDriver.signedIn(AppDriver.ADMIN);
        app.row("確定");
        app.row("今日資訊");
        assertTrue(app.describe(), app.texts().contains("導師 - 陳大文   事假"));
        // the card opens its module: the principal's leave management, two awaiting approval
        app.row("差勤請假");
        assertEquals(app.describe(), LeaveAgentActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("差假管理"));
    }

    /** A parent's programs have no card that fetches data: their cards show all the same, each with no data yet. */
    @Test
    public void todaysInfoShowsAParentsCards() {
        AppDriver app = AppDriver.signedIn(AppDriver.PARENT);
        app.row("確定");
        app.row("今日資訊");
        assertTrue(app.describe(), app.texts().contains("健康中心") && app.texts().contains("目前沒有資料"));
    }

    /** On the start's phone (Launch), whose screen holds two rows of the channel list. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-mdpi")
    public void bureauPushTabListsTheSubscribedMessagesAndOpensOne() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.row("確定");
        app.row("局端推播");
        assertTrue(app.describe(), app.texts().contains("已訂閱 1 個頻道 1 個議題"));
        // the registration prompt is the tourist's only
        assertFalse(app.describe(), app.texts().contains("立即註冊"));
        assertTrue(app.describe(), app.texts().contains(" 颱風停課通知"));
        assertFalse(app.describe(), app.texts().contains(" 腸病毒防治宣導"));

        // 所有議題 comes in one page: its pager (the page and its arrows) is hidden
        app.row("所有議題");
        assertFalse(app.describe(), app.texts().contains("第 1 頁"));
        // 所有頻道: every channel with its latest message; the star subscribes to the one not yet followed
        app.row("所有頻道");
        assertFalse("the subscription summary is 我的訊息's", app.texts().contains("已訂閱 1 個頻道 1 個議題"));
        // the list gives way to the pager below it: the user scrolls it to the second channel
        android.view.View list = app.current().findViewById(R.id.container).findViewById(R.id.recyclerView);
        list.scrollBy(0, list.getHeight());
        assertTrue(app.settle().describe(), app.texts().contains("青山縣衛生局"));
        assertTrue(app.describe(), app.texts().contains("腸病毒防治宣導"));
        app.tapIcon(R.drawable.icon_star_hollow_yellow);
        app.row("我的訊息");
        assertTrue(app.describe(), app.texts().contains("已訂閱 2 個頻道 1 個議題"));
        java.util.List<String> texts = new java.util.ArrayList<>(app.texts());
        while (list.canScrollVertically(1)) {
            list.scrollBy(0, list.getHeight());
            texts.addAll(app.settle().texts());
        }
        assertTrue(app.describe(), texts.contains(" 腸病毒防治宣導"));
        // 訂閱管理 (above the bottom tabs, under the list that gives way) lists both channels, each marked subscribed
        assertTrue("the pager and 訂閱管理 in sight: " + app.describe(), app.seen("第 1 頁") && app.seen("訂閱管理"));
        app.row("訂閱管理");
        assertEquals(app.describe(), 2, app.texts().stream().filter("已訂閱"::equals).count());
        app.back();

        app.row(" 颱風停課通知");
        assertEquals(app.describe(), AppChannelDetailActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("明日全縣停止上班上課"));
        assertTrue(app.describe(), app.texts().contains(java.time.LocalDate.now().minusDays(1).toString()));
    }

    @Test
    public void schoolSearchTabFindsASchoolAndOpensItsProfile() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.row("確定");
        app.row("學校查詢");
        assertFalse("nothing searched yet, no 查無學校: " + app.describe(), app.texts().contains("查無學校"));
        app.type("keywordEdit", "海濱").tap("searchBtn");
        assertTrue(app.describe(), app.texts().contains("青山縣立海濱國民小學"));
        assertFalse(app.describe(), app.texts().contains("青山縣立青山國民小學"));
        app.row("青山縣立海濱國民小學");
        assertEquals(app.describe(), SchoolSearchDetailActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("青山縣綠水鄉海濱路3號"));

        // no field reads "null"
        app.back();
        app.type("keywordEdit", "綠水").tap("searchBtn");
        assertTrue(app.describe(), app.texts().contains("青山縣立綠水國民小學"));
        assertFalse(app.describe(), app.texts().contains("null"));
        // the tabs stay, so the user goes on to another
        app.row("局端推播");
        assertTrue(app.describe(), app.texts().contains("我的訊息"));
    }
}
