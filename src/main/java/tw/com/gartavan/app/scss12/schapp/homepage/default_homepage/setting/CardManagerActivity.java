/*
 * Lets the user choose which programs show as home cards and in what order. loadPrograms fills
 * programs with the saved cards first, then every other user program, and marks the saved ones in
 * shown. In the adapter, the checkboxes add and remove names in shown, and the up and down buttons
 * swap neighbouring entries in programs. save writes only the checked programs, in list order, as
 * {prog_name_en, prog_name} to "CardList", then returns RESULT_OK and closes.
 */
package tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core.AppGlobals;

import base.BaseActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * Custom home cards (自訂卡片): the user picks which of the programs show as home cards and in
 * which order. Saving writes them to the "CardList" preference, which the cards tab reads, and
 * returns RESULT_OK.
 */
public class CardManagerActivity extends BaseActivity {

    /**
     * Holds the display order, which is also the save order; move swaps its entries in place.
     */
    private final List<JSONObject> programs = new ArrayList<>();
    /**
     * The prog_name_en of each checked program. A program's card is saved only if its name is in
     * this set.
     */
    private final Set<String> shown = new HashSet<>();
    private RecyclerView recyclerView;

    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null, -1, v -> finish()));
        navigationBar.setTitle("自訂卡片");
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // When the container already holds a fragment, for example after the activity is
        // recreated, the bar replaces it instead of adding a second one.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, navigationBar);
        } else {
            ft.replace(R.id.modeltopLayout, navigationBar);
        }
        ft.commit();
    }

    /**
     * Saved cards come first in their saved order, then the other programs.
     */
    private void loadPrograms() {
        AppGlobals session = AppGlobals.getInstance();
        // "0" means nothing has been saved yet; in that case the top menu serves as the starting
        // card list.
        String saved = PreferenceManager.getDefaultSharedPreferences(this).getString("CardList", "0");
        JSONArray cards;
        try {
            cards = "0".equals(saved) ? session.getTopMenuArray() : session.filterAvailablePrograms(new JSONArray(saved));
        } catch (Exception e) {
            // A saved list that fails to parse gives no saved cards, so every program shows
            // unchecked.
            cards = new JSONArray();
        }
        for (int i = 0; i < cards.length(); i++) {
            JSONObject card = cards.optJSONObject(i);
            if (card == null) continue;
            // Every card taken from the saved list starts checked.
            shown.add(card.optString("prog_name_en"));
            programs.add(card);
        }
        JSONArray all = session.buildUserProgramArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject program = all.optJSONObject(i);
            // Programs already taken from the saved list are not added again. For example, saved
            // [B] with user programs [A, B, C] gives the order B, A, C, with only B checked.
            if (program != null && !shown.contains(program.optString("prog_name_en"))) {
                programs.add(program);
            }
        }
    }

    private void save(View v) {
        JSONArray cards = new JSONArray();
        for (JSONObject program : programs) {
            // Unchecked programs are skipped. The order comes from programs, so rows moved with
            // the up and down buttons are saved in their new places.
            if (!shown.contains(program.optString("prog_name_en"))) continue;
            JSONObject card = new JSONObject();
            try {
                card.put("prog_name_en", program.optString("prog_name_en"));
                card.put("prog_name", program.optString("prog_name"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            cards.put(card);
        }
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putString("CardList", cards.toString());
        // apply updates the preference in memory at once and writes it to disk in the background.
        editor.apply();
        // Leaving through the back button finishes without this result.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_manager);
        setupNavigationBar();
        // The list is filled before the adapter is attached, so the first layout sees every
        // program.
        loadPrograms();
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new CardAdapter(this));
        findViewById(R.id.saveBtn).setOnClickListener(this::save);
    }

    private class CardAdapter extends RecyclerView.Adapter<CardAdapter.ViewHolder> {
        private final Context context;

        CardAdapter(Context context) {
            this.context = context;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_card_manager, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            JSONObject program = programs.get(position);
            String progNameEn = program.optString("prog_name_en");
            holder.nameText.setText(program.optString("prog_name"));
            // The old listener is removed before setChecked. Otherwise a recycled holder's
            // listener would add or remove the name of the program it showed before.
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setChecked(shown.contains(progNameEn));
            holder.checkBox.setOnCheckedChangeListener((b, checked) -> {
                if (checked) shown.add(progNameEn);
                else shown.remove(progNameEn);
            });
            // The position is read at click time because rows move after they are bound. move
            // rejects the -1 given for a row no longer bound.
            holder.upBtn.setOnClickListener(v -> move(holder.getBindingAdapterPosition(), -1));
            holder.downBtn.setOnClickListener(v -> move(holder.getBindingAdapterPosition(), 1));
        }

        private void move(int position, int step) {
            int target = position + step;
            // For example, the first row with step -1 gives target -1 and nothing moves; likewise
            // the last row with step 1.
            if (position < 0 || target < 0 || target >= programs.size()) return;
            Collections.swap(programs, position, target);
            notifyItemMoved(position, target);
        }

        @Override
        public int getItemCount() {
            return programs.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            CheckBox checkBox;
            AlleTextView nameText;
            ImageView upBtn;
            ImageView downBtn;

            ViewHolder(View v) {
                super(v);
                checkBox = v.findViewById(R.id.checkBox);
                nameText = v.findViewById(R.id.nameText);
                upBtn = v.findViewById(R.id.upBtn);
                downBtn = v.findViewById(R.id.downBtn);
            }
        }
    }
}
