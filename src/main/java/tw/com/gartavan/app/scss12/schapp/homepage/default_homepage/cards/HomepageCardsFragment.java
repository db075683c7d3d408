/*
 * Builds the home cards tab from card data held by the base class. The view is set up first, then
 * the card list and each program's data are loaded, and updateCards turns the user's program array
 * into one JSON card per program found in cardsByProgram. Each card carries that program's rows
 * from cardDataMap, and CardsAdapter draws them from the shared cards list, so updateCards has to
 * run again whenever that data changes. For the "sch" role the punch setting is checked, and
 * onPunchCardLoaded shows the punch entry and may start the beacon scanner. A tap on the punch
 * entry then opens the beacon sign-in or the online punch, depending on whether beaconInfo is set.
 */
package tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.cards;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.beacon.BeaconScanner;

import tw.com.gartavan.app.scss12.schapp.homepage.base_homepage.HomepageCardsFragmentBase;
import tw.com.gartavan.app.scss12.schapp.models.absent.BLESignActivity;
import tw.com.gartavan.app.scss12.schapp.models.leave_agent_new.NewLeavePunch;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * The home "cards" tab (today's information): one card per program chosen in the card list, in
 * the user's program order, each listing the rows its reply gave (title, content, time). A tap on
 * a card opens its program.
 */
public class HomepageCardsFragment extends HomepageCardsFragmentBase {

    protected RecyclerView recyclerView;
    protected AlleTextView punchText;
    protected CardsAdapter adapter;
    /**
     * One JSON object per shown card, with keys prog_name_en, prog_name, program, list_size and
     * dataList. updateCards clears and refills it in place, and the adapter reads it by position.
     */
    protected final List<JSONObject> cards = new ArrayList<>();

    public static HomepageCardsFragment newInstance() {
        return new HomepageCardsFragment();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bannerView = view.findViewById(R.id.banner);
        beaconLocationText = view.findViewById(R.id.beaconLocationText);
        recyclerView = view.findViewById(R.id.recyclerView);
        punchText = view.findViewById(R.id.punchText);
        punchText.setOnClickListener(this::openPunch);
        // The adapter must exist before the loading steps below, because updateCards and
        // refreshOnResumeCards do nothing while it is null.
        adapter = new CardsAdapter(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);

        refreshOnResume = false;
        loadCardList();
        refreshCardsForPrograms();
        try {
            updateCards(); // the role's cards show before (or without) any card's data
        } catch (JSONException e) {
            e.printStackTrace();
        }
        loadAdvertisement("");
        if ("sch".equals(appDataStore.getRole())) {
            checkPunchCardSetting();
        }
    }

    /**
     * Reloads the card list and the data of every card; runs on resume after the program list
     * changed.
     */
    @Override
    protected void refreshOnResumeCards() {
        // Before onViewCreated has run there is no adapter and no view to fill, so the refresh is
        // skipped.
        if (adapter == null) return;
        refreshOnResume = false;
        loadCardList();
        refreshCardsForPrograms();
    }

    /**
     * Punching enabled shows the punch entry. With the beacon punch (ibeacon_punchin) the scanner
     * starts, and the nearest beacon it finds becomes beaconInfo.
     */
    @Override
    protected void onPunchCardLoaded() throws JSONException {
        // With punching off, the entry stays hidden and no scanner starts, but the cards are still
        // rebuilt below.
        boolean punchEnabled = appGlobals.isPunchEnabled();
        punchText.setVisibility(punchEnabled ? View.VISIBLE : View.GONE);
        if (punchEnabled && appGlobals.getPermissionMap().containsKey("ibeacon_punchin")) {
            beaconManager = BeaconScanner.getInstance(this);
            // The phone's state is read first; a scanner that can scan loads the beacon list again.
            beaconManager.checkPermissions();
            beaconManager.configure2();
        }
        updateCards();
    }

    /**
     * At a beacon the punch is signed there (BLESignActivity with that beacon as maxBeacon);
     * elsewhere it is leave_agent's online punch.
     */
    private void openPunch(View v) {
        Intent intent;
        // beaconInfo is sent in its string form under maxBeacon. While no beacon is known, the tap
        // falls back to NewLeavePunch.
        if (beaconInfo != null) {
            intent = new Intent(context, BLESignActivity.class);
            intent.putExtra("maxBeacon", beaconInfo.toString());
        } else {
            intent = new Intent(context, NewLeavePunch.class);
        }
        startActivity(intent);
    }

    /**
     * Rebuilds the cards from the loaded data, in the order of the user's programs.
     */
    @Override
    protected void updateCards() throws JSONException {
        // Called before the view exists, this returns without touching cards.
        if (adapter == null) return;
        cards.clear();
        JSONArray programs = appGlobals.buildUserProgramArray();
        for (int i = 0; i < programs.length(); i++) {
            JSONObject program = programs.getJSONObject(i);
            String progNameEn = program.optString("prog_name_en");
            // Programs with no entry in cardsByProgram get no card, so the card order follows
            // buildUserProgramArray. For example, programs A, B, C with cards for C and A give the
            // cards A, then C.
            if (!cardsByProgram.containsKey(progNameEn)) continue;
            Object data = cardDataMap.get(progNameEn);
            // A missing or non-array value gives an empty dataList, so the card shows its empty
            // text instead of failing.
            JSONArray dataList = data instanceof JSONArray ? (JSONArray) data : new JSONArray();
            JSONObject card = new JSONObject();
            card.put("prog_name_en", progNameEn);
            card.put("prog_name", program.optString("prog_name"));
            card.put("program", program);
            card.put("list_size", dataList.length());
            card.put("dataList", dataList);
            cards.add(card);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * The tap opens something only when the program holds a Class under model_class; otherwise
     * nothing happens. The opened activity receives prog_name_en.
     */
    private void openCard(JSONObject card) {
        JSONObject program = card.optJSONObject("program");
        Object modelClass = program == null ? null : program.opt("model_class");
        if (modelClass instanceof Class) {
            Intent intent = new Intent(context, (Class) modelClass);
            intent.putExtra("prog_name_en", card.optString("prog_name_en"));
            startActivity(intent);
        }
    }

    protected class CardsAdapter extends RecyclerView.Adapter<CardsAdapter.ViewHolder> {
        private final LayoutInflater inflater;

        CardsAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(inflater.inflate(R.layout.item_homepage_card, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            JSONObject card = cards.get(position);
            JSONArray dataList = card.optJSONArray("dataList");
            holder.titleText.setText(card.optString("prog_name"));
            // Rows are cleared first because a recycled holder still holds the rows of the card it
            // showed before.
            holder.rowsLayout.removeAllViews();
            for (int i = 0; i < dataList.length(); i++) {
                JSONObject row = dataList.optJSONObject(i);
                // Entries that are not objects are skipped, but emptyText below still counts them.
                // A list made only of such entries therefore shows neither rows nor the empty
                // text.
                if (row == null) continue;
                View rowView = inflater.inflate(R.layout.item_homepage_card_row, holder.rowsLayout, false);
                ((AlleTextView) rowView.findViewById(R.id.titleText)).setText(row.optString("title"));
                ((AlleTextView) rowView.findViewById(R.id.contentText)).setText(row.optString("content"));
                ((AlleTextView) rowView.findViewById(R.id.timeText)).setText(row.optString("time"));
                holder.rowsLayout.addView(rowView);
            }
            holder.emptyText.setVisibility(dataList.length() == 0 ? View.VISIBLE : View.GONE);
            // The listener is set on each bind so that it opens the card now at this position.
            holder.itemView.setOnClickListener(v -> openCard(card));
        }

        @Override
        public int getItemCount() {
            return cards.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            AlleTextView titleText;
            AlleTextView emptyText;
            LinearLayout rowsLayout;

            ViewHolder(View v) {
                super(v);
                titleText = v.findViewById(R.id.titleText);
                emptyText = v.findViewById(R.id.emptyText);
                rowsLayout = v.findViewById(R.id.rowsLayout);
            }
        }
    }
}
