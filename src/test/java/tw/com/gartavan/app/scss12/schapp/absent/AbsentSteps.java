package tw.com.gartavan.app.scss12.schapp.absent;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.core.AppGlobals;
import schoolserver.SchoolServer;
import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/** Steps the absent tests share. */
final class AbsentSteps {
    /** The stand-in the last signedIn started (AppDriver.server() would start a fresh one). */
    static SchoolServer server;

    private AbsentSteps() {
    }

    /**
     * Signs in afresh. Robolectric keeps the app's static state between tests, where a phone would
     * start a new process: the previous test's last tap would make the first taps "too rapid".
     */
    static AppDriver signedIn(String[] account) {
        return signedIn(account, "青山縣", "青山市", "青山國小");
    }

    /** Signs in afresh at the school chosen by county, town and name. */
    static AppDriver signedIn(String[] account, String county, String town, String school) {
        try {
            java.lang.reflect.Field tap = AppGlobals.class.getDeclaredField("lastTapTime");
            tap.setAccessible(true);
            tap.setLong(AppGlobals.getInstance(), 0L);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        server = AppDriver.server();
        AppDriver app = new AppDriver().launch();
        try {
            return app.signIn(county, town, school, account[0], account[1], null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The tab strip of 請假 shows one tab at a time: swipe it to the tab, then tap the tab. */
    static AppDriver tab(AppDriver app, int index) {
        RecyclerView strip = app.current().findViewById(R.id.switchTabLayout).findViewById(R.id.recyclerView);
        strip.scrollToPosition(index);
        app.settle();
        View tab = strip.findViewHolderForAdapterPosition(index).itemView;
        tab.findViewById(R.id.layout).performClick();
        return app.settle();
    }

    /** Swipes the list on by its height, as a user reads on. */
    static AppDriver scroll(AppDriver app, int list) {
        View v = app.current().findViewById(list);
        v.scrollBy(0, v.getHeight());
        return app.settle();
    }

    /**
     * Swipes the list on until it shows the text (or ends), as a user reads on: a row may be taller than the list;
     * then back towards its top (a list the user left scrolled).
     */
    static boolean scrolledTo(AppDriver app, int list, String text) {
        while (app.texts().stream().noneMatch(t -> t.trim().equals(text)) && app.current().findViewById(list).canScrollVertically(1)) {
            scroll(app, list);
        }
        View v = app.current().findViewById(list);
        while (app.texts().stream().noneMatch(t -> t.trim().equals(text)) && v.canScrollVertically(-1)) {
            v.scrollBy(0, -v.getHeight());
            app.settle();
        }
        return app.texts().stream().anyMatch(t -> t.trim().equals(text));
    }
}
