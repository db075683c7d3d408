package tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.apps;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.youth.banner.Banner;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import app.dashboard.DashboardViewModel;
import app.date.DateTools;

import tw.com.gartavan.app.scss12.schapp.homepage.base_homepage.HomepageAppsFragmentBase;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * The home "apps" tab: a grid of the user's programs (AppGlobals.buildUserProgramArray), most used
 * first, with unread/unpaid badges, under the advertisement banner. A tap opens the program
 * through HomepageAppsFragmentBase.openProgram.
 */
public class HomepageAppsFragment extends HomepageAppsFragmentBase {

    protected RecyclerView recyclerView;
    protected AlleTextView weatherText;
    protected AppsAdapter adapter;
    protected final List<JSONObject> programs = new ArrayList<>();
    /** The ad_type of the popup ads. */
    protected static final String POPUP_AD_TYPE = "1";

    public static HomepageAppsFragment newInstance() {
        return new HomepageAppsFragment();
    }

    protected int getSpanCount() {
        return 4;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        banner = view.findViewById(R.id.banner);
        recyclerView = view.findViewById(R.id.recyclerView);
        adapter = new AppsAdapter(context);
        recyclerView.setLayoutManager(new GridLayoutManager(context, getSpanCount()));
        recyclerView.setAdapter(adapter);
        reloadData();
        // The homepage refreshes the unread and unpaid counts as they arrive; the badges follow.
        DashboardViewModel counts = new ViewModelProvider(requireActivity()).get(DashboardViewModel.class);
        counts.getUnreadCount().observe(getViewLifecycleOwner(), count -> adapter.notifyDataSetChanged());
        counts.getUnpaidCount().observe(getViewLifecycleOwner(), count -> adapter.notifyDataSetChanged());
        // A blank category asks for the home banner.
        requestAds("");
        // The weather of the phone's place: the location permission, its last location, then that place's weather.
        weatherText = view.findViewById(R.id.weatherText);
        if (weatherText != null) weatherViewModel.getWeather().observe(getViewLifecycleOwner(), this::showWeather);
        dashboardPresenter.requestLocationPermission();
        dashboardPresenter.requestLastLocation();
        // The popup ads show once a day, until their box stores today under popup_date.
        if (!DateTools.currentTimestamp(8).equals(PreferenceManager.getDefaultSharedPreferences(context).getString("popup_date", ""))) {
            requestAds(POPUP_AD_TYPE);
        }
    }

    /** The weather card: the place's weather, hidden while there is none. */
    private void showWeather(JSONArray weather) {
        JSONObject today = weather == null ? null : weather.optJSONObject(0);
        weatherText.setVisibility(today == null ? View.GONE : View.VISIBLE);
        if (today != null) {
            weatherText.setText(String.format("%s %s %s~%s°C", today.optString("city_name"), today.optString("wx"),
                    today.optString("min_t"), today.optString("max_t")));
        }
    }

    /**
     * Rebuilds the grid from the registered programs. Before the view exists there is nothing to
     * fill; onViewCreated and onResume call it again.
     */
    @Override
    protected void reloadData() {
        if (adapter == null) return;
        programs.clear();
        JSONArray appsList = appGlobals.buildUserProgramArray();
        for (int i = 0; i < appsList.length(); i++) {
            JSONObject item = appsList.optJSONObject(i);
            if (item != null) programs.add(item);
        }
        // The RWD programs (the session's module list) open as web pages from their own entries.
        // They are sorted with the others by their names.
        for (Object module : appGlobals.getModuleList()) {
            if (!(module instanceof JSONObject)) continue;
            try {
                JSONObject entry = new JSONObject(module.toString());
                entry.put("prog_name_en", entry.optString("program_name_en"));
                entry.put("prog_name", entry.optString("program_name"));
                programs.add(entry);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        applyModuleCounts();
        adapter.notifyDataSetChanged();
    }

    private void applyModuleCounts() {
        for (JSONObject item : programs) {
            Object count = moduleCounts.get(item.optString("prog_name_en"));
            if (count != null) {
                try {
                    item.put("click", count);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        sortPrograms(programs);
    }

    @Override
    protected void onModuleCountsLoaded() {
        if (adapter == null) return;
        applyModuleCounts();
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void refreshAfterResult() {
        reloadData();
    }

    /**
     * The drawable "icon_" + the program name (dashes as underscores), or the default app icon.
     */
    protected int findIcon(String progNameEn) {
        int icon = context.getResources().getIdentifier("icon_" + progNameEn.replace("-", "_"), "drawable", context.getPackageName());
        return icon != 0 ? icon : R.drawable.icon_app_default;
    }

    protected class AppsAdapter extends RecyclerView.Adapter<AppsAdapter.ViewHolder> {
        private final LayoutInflater inflater;

        AppsAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(inflater.inflate(R.layout.item_homepage_app, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            JSONObject item = programs.get(position);
            // An RWD program keeps the program list's own keys.
            String progNameEn = item.has("program_name_en") ? item.optString("program_name_en") : item.optString("prog_name_en");
            holder.nameText.setText(item.has("program_name") ? item.optString("program_name") : item.optString("prog_name"));
            holder.iconImage.setImageResource(findIcon(progNameEn));
            int badge = getBadgeCount(progNameEn);
            if (badge > 0) {
                holder.badgeText.setText(String.valueOf(badge));
                holder.badgeText.setVisibility(View.VISIBLE);
            } else {
                holder.badgeText.setVisibility(View.GONE);
            }
            holder.itemView.setOnClickListener(v -> openProgram(item));
        }

        @Override
        public int getItemCount() {
            return programs.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            ImageView iconImage;
            AlleTextView nameText;
            AlleTextView badgeText;

            ViewHolder(View v) {
                super(v);
                iconImage = v.findViewById(R.id.iconImage);
                nameText = v.findViewById(R.id.nameText);
                badgeText = v.findViewById(R.id.badgeText);
            }
        }
    }
}
