package tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.appchannel;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResultLauncher;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Opens a bureau message row on its detail screen. Each key of args becomes a string extra
 * ("data" holds the row). The screen opens through the caller's result launcher, or under
 * requestCode when there is none.
 */
final class ActionLauncher {
    private static Class<? extends Activity> target = AppChannelDetailActivity.class;

    private ActionLauncher() {
    }

    /** Rows open on the message detail screen. */
    static void init() {
        target = AppChannelDetailActivity.class;
    }

    static void open(ActivityResultLauncher launcher, Activity activity, JSONObject args, boolean finishCaller, int requestCode) {
        Intent intent = new Intent(activity, target);
        Iterator<String> keys = args.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            intent.putExtra(key, args.optString(key));
        }
        if (launcher != null) {
            launcher.launch(intent);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
        if (finishCaller) {
            activity.finish();
        }
    }
}
