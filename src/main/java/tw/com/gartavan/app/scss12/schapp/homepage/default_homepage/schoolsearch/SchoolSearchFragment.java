/*
 * Shows a list of schools. It starts from the host's "msglist" argument and is replaced by the
 * reply to each keyword search. The search button sends the trimmed keyword as getSchList.
 * onSuccess2 stores the result array in schools and onFailure empties it, and both redraw through
 * showSchools, while the adapter reads schools by position. A tapped row opens the school's detail
 * with its schno.
 */
package tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.schoolsearch;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.ApiRequest3;
import app.core.AppGlobals;
import app.listener.ApiCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.models.school_search.SchoolSearchDetailActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * The "schsearch" tab: finds schools by keyword and opens a school's profile
 * (SchoolSearchDetailActivity, extra schno). The host passes the starting list as JSON under
 * "msglist".
 */
public class SchoolSearchFragment extends Fragment implements ApiCallback {

    /**
     * Kept from onAttach; the adapter inflates its rows with it.
     */
    private Context context;
    private EditText keywordEdit;
    private AlleTextView searchBtn;
    private AlleTextView noDataText;
    private RecyclerView recyclerView;
    /**
     * Starts empty, so the adapter counts zero rows before any data arrives. Each reply replaces
     * the whole array rather than editing it.
     */
    private JSONArray schools = new JSONArray();

    public static SchoolSearchFragment newInstance() {
        return new SchoolSearchFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_school_search, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        keywordEdit = view.findViewById(R.id.keywordEdit);
        searchBtn = view.findViewById(R.id.searchBtn);
        noDataText = view.findViewById(R.id.noDataText);
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(new SchoolAdapter());
        if (getArguments() != null) {
            try {
                // A malformed "msglist" leaves the empty array, so the tab starts blank and
                // without the no-data text.
                schools = new JSONArray(getArguments().getString("msglist", "[]"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // A blank keyword is still sent, as an empty string.
        searchBtn.setOnClickListener(v -> search(keywordEdit.getText().toString().trim()));
        if (schools.length() > 0) showSchools(); // 查無學校 answers a search, not the empty tab
    }

    private void search(String keyword) {
        try {
            JSONObject para = new JSONObject();
            para.put("keyword", keyword);
            AppGlobals session = AppGlobals.getInstance();
            // The reply arrives in onSuccess2 or onFailure under the name getSchList.
            new ApiRequest3(this).request("getSchList", session.getTargetUrlBase(), "web-schsearch/service/oauth_data/school/select", para, session.getAccessToken());
        } catch (Exception e) {
            // A failure while building or sending the request is only printed, so the list stays
            // as it was.
            e.printStackTrace();
        }
    }

    private void showSchools() {
        // The no-data text shows only when schools is empty. It is set before the adapter redraws.
        noDataText.setVisibility(schools.length() == 0 ? View.VISIBLE : View.GONE);
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onSuccess2(String apiName, String returnCode, JSONObject extra, JSONArray result) throws JSONException {
        // Replies for other api names are ignored.
        if ("getSchList".equals(apiName)) {
            schools = result;
            showSchools();
        }
    }

    @Override
    public void onFailure(String apiName, String returnCode, JSONObject result) {
        // Any failure, whatever its api name, clears the list, so an error reads as "no results".
        schools = new JSONArray();
        showSchools();
    }

    private class SchoolAdapter extends RecyclerView.Adapter<SchoolAdapter.ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_school_search, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            JSONObject school = schools.optJSONObject(position);
            // An entry that is not an object shows as a blank row, and tapping it sends an empty
            // schno.
            if (school == null) school = new JSONObject();
            // schno is read once per bind and captured by the click listener below.
            String schno = school.optString("schno");
            holder.nameText.setText(school.optString("name"));
            holder.addressText.setText(school.optString("address"));
            holder.itemView.setOnClickListener(v -> {
                Intent intent = new Intent(context, SchoolSearchDetailActivity.class);
                intent.putExtra("schno", schno);
                startActivity(intent);
            });
        }

        @Override
        public int getItemCount() {
            return schools.length();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            AlleTextView nameText;
            AlleTextView addressText;

            ViewHolder(View v) {
                super(v);
                nameText = v.findViewById(R.id.nameText);
                addressText = v.findViewById(R.id.addressText);
            }
        }
    }
}
