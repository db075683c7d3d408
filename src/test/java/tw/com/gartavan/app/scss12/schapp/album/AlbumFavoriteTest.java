/*
 * Checks the album favourites list end to end as a parent. The first test starts from an empty
 * 我的最愛 list, favourites one photo from its detail screen, then finds that photo as the only cell
 * of the list and opens it with a hand-made tap. The second test restarts the server so the
 * signed-in session is gone. It then makes the albums screen close just as the favourites fragment
 * comes back, and checks that the app carries on to another screen.
 */
package tw.com.gartavan.app.scss12.schapp.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.app_album.AlbumPhotoDetailActivity;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

@RunWith(RobolectricTestRunner.class)
public class AlbumFavoriteTest {

    /** 家長在相片檢視收藏一張相片，「我的最愛」即列出它，點開進入相片檢視。 */
    @Test
    public void parentLikesAPhotoAndFindsItInFavourites() {
        // The list must be empty first, so the one cell found later can only come from the
        // favourite made in this test.
        AppDriver app = AppDriver.signedIn(AppDriver.PARENT);
        app.openModule("校園相簿");
        app.row("我的最愛");
        app.waitMillis(600);
        assertTrue(app.describe(), app.texts().contains("目前沒有相簿"));

        app.back();
        app.waitMillis(600);
        app.openModule("校園相簿");
        app.row("校慶運動會");
        app.waitMillis(600);
        app.row("拔河比賽");
        app.waitMillis(600);
        // The count reads 1 after this single favourite.
        app.tap("favoriteCountBtn");
        assertEquals("1", ((TextView) app.current().findViewById(R.id.favoriteCountText)).getText().toString());
        // The first back leaves the photo and the second leaves the album, returning to the screen
        // that offers 我的最愛.
        app.back();
        app.back();
        app.row("我的最愛");

        // 預設為瀑布流：相片不帶標題，單點第一張（以手勢判斷單點）
        app.waitMillis(600);
        assertFalse(app.describe(), app.texts().contains("目前沒有相簿"));
        ViewGroup list = app.current().findViewById(R.id.favoriteAlbumRecyclerView);
        // Exactly one child in the list: the photo just favourited.
        assertEquals(1, list.getChildCount());
        View cell = list.getChildAt(0).findViewById(R.id.layout);
        // Both events share the down time t, and the up follows 50 ms later at the same point (5,
        // 5), so the pair is a short press with no movement.
        long t = SystemClock.uptimeMillis();
        cell.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        cell.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        app.waitMillis(600);
        assertEquals(app.describe(), AlbumPhotoDetailActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("拔河比賽"));
    }

    /** 家長在「我的最愛」重新載入失敗（伺服器重啟，登入已失效）前就離開，程式照常執行。 */
    @Test
    public void parentLeavingWhileFavouritesFailKeepsTheAppRunning() {
        // Opens the favourites, goes into a class album and a photo, then restarts the server
        // before coming back.
        AppDriver app = AppDriver.signedIn(AppDriver.PARENT);
        app.openModule("校園相簿");
        app.row("我的最愛");
        app.waitMillis(600);
        // Kept so the assertion after back can compare against it, and so its fragment manager can
        // be reached.
        androidx.fragment.app.FragmentActivity albums = (androidx.fragment.app.FragmentActivity) app.current();
        app.row("班級相簿");
        app.waitMillis(600);
        app.row("戶外教學");
        AppDriver.restartServer();
        // the user leaves as soon as the favourites have been asked for again, before the answer
        albums.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new androidx.fragment.app.FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentResumed(androidx.fragment.app.FragmentManager fm, androidx.fragment.app.Fragment f) {
                // Registered with false, so only fragments of this activity's own manager trigger
                // it. When the favourites fragment resumes, the activity finishes at once, before
                // its reload can answer.
                if (f instanceof tw.com.gartavan.app.scss12.schapp.models.app_album.main.FavoriteAlbumMainFragment) albums.finish();
            }
        }, false);
        // This back resumes the favourites fragment and so fires the callback. The assertion only
        // needs the app to have moved to a screen other than the finished one.
        app.back();
        assertFalse(app.describe(), app.current() == albums);
    }
}
