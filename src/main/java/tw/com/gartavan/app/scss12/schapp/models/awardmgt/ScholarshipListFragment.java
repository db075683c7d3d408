/*
 * Lists this semester's scholarships using apiName "getScholarshipList" and path award/getawards,
 * with seyearsem taken from the user's current semester. Rows show the name, dates and entry
 * method. A tap marks isExpired on the row and passes it to AwardmgtHelper before opening the
 * detail screen, without the "isRead" extra that the application list adds.
 */
package tw.com.gartavan.app.scss12.schapp.models.awardmgt;

import android.content.Intent;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import adapter.ItemHolder;
import app.date.DateTools;
import tw.com.gartavan.app.scss12.yunlinschapp.R;
import user.UserInfo;

/**
 * 本學期的獎學金列表（gen/award/getawards）。點選後以 AwardmgtHelper 交給明細畫面，
 * 報名截止日（date2）已過的標為 isExpired。
 */
public class ScholarshipListFragment extends AwardmgtListFragment {

    public static ScholarshipListFragment newInstance() {
        return new ScholarshipListFragment();
    }

    @Override
    protected String getApiName() {
        return "getScholarshipList";
    }

    @Override
    protected String getPath() {
        return "award/getawards";
    }

    @Override
    protected void putOperator(JSONObject operator, UserInfo user) throws JSONException {
        operator.put("seyearsem", user.getCurrentSemester());
    }

    @Override
    protected void bindRow(ItemHolder holder, JSONObject item, int position) {
        ((TextView) holder.getView(R.id.titleText)).setText(item.optString("name_display"));
        ((TextView) holder.getView(R.id.subText)).setText(item.optString("date_display"));
        ((TextView) holder.getView(R.id.statusText)).setText(item.optString("apply_display"));
        holder.itemView.setOnClickListener(v -> openDetail(item));
    }

    private void openDetail(JSONObject item) {
        String endDate = item.optString("date2");
        try {
            // isExpired is true only when date2 is non-empty and sorts before the current
            // timestamp in a plain string comparison, so both values need the same ordered format.
            // An empty date2 is never expired. The flag is written into the row object itself, so
            // it also stays in the adapter data.
            item.put("isExpired", !endDate.isEmpty() && endDate.compareTo(DateTools.currentTimestamp(8)) < 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AwardmgtHelper.setSelectedItem(item);
        startActivity(new Intent(requireContext(), AwardmgtDetailActivity.class));
    }
}
