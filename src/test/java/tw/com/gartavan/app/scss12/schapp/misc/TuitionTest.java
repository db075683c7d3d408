/*
 * Checks that a signed-in parent sees the school's tuition bills in both paid states and can open
 * an unpaid one into its detail screen.
 */
package tw.com.gartavan.app.scss12.schapp.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.tuition.TuitionDetailActivity;

@RunWith(RobolectricTestRunner.class)
public class TuitionTest {

    /** A parent sees the school's tuition bills with their paid state and opens one. */
    @Test
    public void parentSeesBillsAndOpensOne() {
        AppDriver app = AppDriver.signedIn(AppDriver.PARENT);

        app.openModule("學雜費");
        String texts = app.texts().toString();
        assertTrue(texts, texts.contains("青山國小"));
        assertTrue(texts, texts.contains("尚未繳費"));
        assertTrue(texts, texts.contains("已繳費"));

        app.waitMillis(600);
        // The bill is picked by its status text 尚未繳費, so the row opened is an unpaid one.
        app.row("尚未繳費");
        assertEquals(TuitionDetailActivity.class, app.current().getClass());
    }
}
