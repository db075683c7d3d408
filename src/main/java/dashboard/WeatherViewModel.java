package dashboard;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import org.json.JSONArray;

/**
 * The weather reply ("getWeather") shared by the home fragments of one activity.
 */
public class WeatherViewModel extends ViewModel {

    private final MutableLiveData<JSONArray> weather = new MutableLiveData<>();

    public MutableLiveData<JSONArray> getWeather() {
        return weather;
    }

    public void setWeather(JSONArray data) {
        weather.setValue(data);
    }
}
