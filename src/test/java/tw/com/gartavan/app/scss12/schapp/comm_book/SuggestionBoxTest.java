/*
 * Robolectric tests of the 意見信箱 module, driven through AppDriver and signed in as a parent, a
 * teacher or the principal. They cover filing and opening a suggestion and replying in its chat,
 * searching by words of a suggestion's content, reading the count line, and adding a Q&A item that
 * another school's parent must not see.
 */
package tw.com.gartavan.app.scss12.schapp.comm_book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.suggest.SuggestChatActivity;
import tw.com.gartavan.app.scss12.schapp.models.suggest.SuggestListActivity;
import tw.com.gartavan.app.scss12.schapp.models.suggest.SuggestQAListActivity;
import tw.com.gartavan.app.scss12.schapp.models.suggest.SuggestSearchActivity;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/** The suggestion box: a parent files and opens suggestions; the school searches, counts and adds Q&A items. */
@RunWith(RobolectricTestRunner.class)
public class SuggestionBoxTest {
    @Test
    public void parentFilesASuggestionAndOpensOne() {
        AppDriver app = AppDriver.signedIn(AppDriver.PARENT);
        app.openModule("意見信箱");
        assertEquals(app.describe(), SuggestListActivity.class, app.current().getClass());
        app.waitMillis(1000).row("新增");
        // Submitting an empty form shows the title-and-content prompt; back closes that prompt and
        // leaves the form open for typing.
        app.tap("tv_form_submit");
        assertTrue("a blank suggestion is refused: " + app.describe(), app.texts().contains("請輸入標題與內容"));
        app.back();
        app.type("et_form_title", "午餐菜色").type("et_form_content", "希望增加蔬菜").tap("tv_form_submit");
        assertEquals(app.describe(), SuggestListActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("午餐菜色"));
        app.row("午餐菜色").waitMillis(1000);
        assertEquals(app.describe(), SuggestChatActivity.class, app.current().getClass());
        assertTrue("the new suggestion opens with its content: " + app.describe(), app.texts().contains("希望增加蔬菜"));
        app.type("msgEdit", "一週兩次也好").tap("sendBtn").waitMillis(3000);
        // After sending, the chat's input must be empty, read straight from the msgEdit view.
        assertEquals("the sent reply leaves the input box", "", ((EditText) app.current().findViewById(R.id.msgEdit)).getText().toString());
        assertTrue("the parent's reply shows in the conversation: " + app.describe(), app.texts().contains("一週兩次也好"));
        app.back();
        // Back returns to the list, where a seeded suggestion also opens in the chat screen.
        app.row("校門口接送動線");
        assertEquals(app.describe(), SuggestChatActivity.class, app.current().getClass());
    }

    @Test
    public void teacherSearchesTheSuggestions() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("意見信箱");
        app.waitMillis(1000).row("搜尋");
        assertEquals(app.describe(), SuggestSearchActivity.class, app.current().getClass());
        // 車子太多 is text from the seeded suggestion's content, not its title, and the match shows as
        // class, student and title in one line.
        app.type("et_form_title", "車子太多").tap("tv_form_submit");
        assertTrue(app.describe(), app.texts().contains("一年甲班 王小明 校門口接送動線"));
        // A search for words found nowhere in that suggestion drops its line from the results.
        app.type("et_form_title", "營養午餐").tap("tv_form_submit");
        assertFalse(app.describe(), app.texts().contains("一年甲班 王小明 校門口接送動線"));
    }

    @Test
    public void principalCountsSuggestionsAndAddsAQuestion() throws Exception {
        AppDriver app = AppDriver.signedIn(AppDriver.ADMIN);
        app.openModule("意見信箱");
        app.waitMillis(1000).row("更多");
        app.row("統計");
        // The count line for 青山國小 must read one suggestion, one not closed and none overdue.
        assertTrue(app.describe(), app.texts().contains("青山國小：共 1 件，未結案 1 件，逾期 0 件"));
        // Two backs leave 統計 and the 更多 menu; 設定 is then opened and left at once before the Q&A
        // list.
        app.back().back();
        app.row("更多");
        app.row("設定");
        app.back();
        app.row("Q & A");
        assertEquals(app.describe(), SuggestQAListActivity.class, app.current().getClass());
        app.row("新增");
        app.type("et_form_title", "幾點可以接送？").type("et_form_content", "下午四點起").tap("tv_form_submit");
        assertEquals(app.describe(), SuggestQAListActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("幾點可以接送？"));

        // Three backs reach the homepage, whose menu is given 700 ms to open before signing out.
        app.back().back().back().tap("menuBtn").waitMillis(700).row("登出");
        app.row("確定");
        app.signIn("青山縣", "綠水鄉", "海濱國小", "parent03", "parent123", null);
        app.openModule("意見信箱");
        // A parent of 海濱國小 sees 常見問題(0), so the question added here stays with its own school.
        assertTrue("another school's parent reads none of this school's questions: " + app.describe(), app.texts().contains("常見問題(0)"));
    }
}
