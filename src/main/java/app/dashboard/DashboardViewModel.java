/*
 * Holds LiveData for the home screen's weather array and two badge counts. The refresh methods
 * read the counts from the default shared preferences, with 0 when a key is absent, and publish
 * them. Another part of the app must write those keys and then call the matching refresh method
 * before a badge changes.
 */
package app.dashboard;

import android.content.Context;
import android.preference.PreferenceManager;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import org.json.JSONArray;

/**
 * Home screen state: the weather reply and the unread / unpaid badge counts, which the home keeps
 * in the preferences "apps_unread_count" and "apps_unpaid_count".
 */
public class DashboardViewModel extends ViewModel {

    private final MutableLiveData<JSONArray> weather = new MutableLiveData<>();
    /**
     * Starts at 0 so observers get a number before the first refresh.
     */
    private final MutableLiveData<Integer> unreadCount = new MutableLiveData<>(0);
    private final MutableLiveData<Integer> unpaidCount = new MutableLiveData<>(0);

    public MutableLiveData<JSONArray> getWeather() {
        return weather;
    }

    public MutableLiveData<Integer> getUnreadCount() {
        return unreadCount;
    }

    public MutableLiveData<Integer> getUnpaidCount() {
        return unpaidCount;
    }

    public void setWeather(JSONArray data) {
        // setValue must run on the main thread; the refresh methods below have the same
        // requirement.
        weather.setValue(data);
    }

    public void refreshUnreadBadge(Context context) {
        unreadCount.setValue(PreferenceManager.getDefaultSharedPreferences(context).getInt("apps_unread_count", 0));
    }

    public void refreshUnpaidBadge(Context context) {
        unpaidCount.setValue(PreferenceManager.getDefaultSharedPreferences(context).getInt("apps_unpaid_count", 0));
    }
}
