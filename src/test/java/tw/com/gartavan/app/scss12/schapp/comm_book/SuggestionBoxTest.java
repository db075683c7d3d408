package tw.com.gartavan.app.scss12.schapp.comm_book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.suggest.SuggestChatActivity;
import tw.com.gartavan.app.scss12.schapp.models.suggest.SuggestListActivity;

/** The suggestion box: a parent's list of suggestions, and one suggestion's conversation screen. */
@RunWith(RobolectricTestRunner.class)
public class SuggestionBoxTest {
    @Test
    public void parentOpensASuggestion() {
        AppDriver app = AppDriver.signedIn(AppDriver.PARENT);
        app.openModule("意見信箱");
        assertEquals(app.describe(), SuggestListActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("校門口接送動線"));
        app.waitMillis(1000).row("校門口接送動線");
        assertEquals(app.describe(), SuggestChatActivity.class, app.current().getClass());
    }
}
