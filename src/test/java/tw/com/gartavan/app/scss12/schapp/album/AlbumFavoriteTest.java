package tw.com.gartavan.app.scss12.schapp.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.app_album.AlbumPhotoDetailActivity;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp")
public class AlbumFavoriteTest {

    /** 家長在「我的最愛」點開收藏的相片，進入相片檢視。 */
    @Test
    public void parentOpensFavouritePhoto() {
        Map<String, Object> pic = new LinkedHashMap<>();
        pic.put("uuid", "pic-5");
        pic.put("albumUuid", "alb-s-1");
        pic.put("albumName", "校慶運動會");
        pic.put("picName", "頒獎典禮");
        pic.put("photoStatus", "1");
        pic.put("like", "1");
        pic.put("likeCount", 3);
        pic.put("creUser", "1001");
        pic.put("seyear", "114");
        AppDriver.server().rows("album901/api3").add(pic);

        AppDriver app = AppDriver.signedIn(AppDriver.PARENT);
        app.openModule("校園相簿");
        app.row("我的最愛");

        // 預設為瀑布流：相片不帶標題，單點第一張（以手勢判斷單點）
        app.waitMillis(600);
        ViewGroup list = app.current().findViewById(R.id.favoriteAlbumRecyclerView);
        View cell = list.getChildAt(0).findViewById(R.id.layout);
        long t = SystemClock.uptimeMillis();
        cell.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        cell.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        app.waitMillis(600);
        assertEquals(app.describe(), AlbumPhotoDetailActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("頒獎典禮"));
    }
}
