/*
 * Lists scholarship applications for the user's selected class through the AwardmgtListFragment
 * flow, using apiName "getApplyList" and path apply/getapplys. Each row shows the scholarship
 * name, the student's class, number and name, and a coloured status. Tapping a row stores it in
 * AwardmgtHelper and opens the detail screen with requestCode "isRead".
 */
package tw.com.gartavan.app.scss12.schapp.models.awardmgt;

import android.content.Intent;
import android.graphics.Color;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import adapter.ItemHolder;
import tw.com.gartavan.app.scss12.yunlinschapp.R;
import user.UserInfo;

/**
 * 導師班上學生的獎學金申請情形（gen/apply/getapplys，全部）。點選後以唯讀方式開啟該獎學金明細。
 */
public class ApplicationSituationFragment extends AwardmgtListFragment {

    public static ApplicationSituationFragment newInstance() {
        return new ApplicationSituationFragment();
    }

    @Override
    protected String getApiName() {
        return "getApplyList";
    }

    @Override
    protected String getPath() {
        return "apply/getapplys";
    }

    @Override
    protected void putOperator(JSONObject operator, UserInfo user) throws JSONException {
        operator.put("is_get_all", "1");
        operator.put("selcls", user.getSelectedClass());
    }

    @Override
    protected void bindRow(ItemHolder holder, JSONObject item, int position) {
        ((TextView) holder.getView(R.id.titleText)).setText(item.optString("name_display"));
        ((TextView) holder.getView(R.id.subText)).setText(String.format("%s %s號 %s",
                item.optString("classname_display2"), item.optString("no"), item.optString("name")));
        TextView statusText = holder.getView(R.id.statusText);
        String status = item.optString("status_display");
        statusText.setText(status);
        // The colour follows the status text: text containing "已獲獎" gets "#ff8b00", text
        // containing "未" or "退" gets "#e53935", and anything else gets "#898989".
        statusText.setTextColor(Color.parseColor(AwardmgtHelper.getStatusStyle(status).optString("textColor")));
        holder.itemView.setOnClickListener(v -> openDetail(item));
    }

    private void openDetail(JSONObject item) {
        // Stored before startActivity, so AwardmgtHelper already holds this row when the detail
        // activity starts.
        AwardmgtHelper.setSelectedItem(item);
        Intent intent = new Intent(requireContext(), AwardmgtDetailActivity.class);
        intent.putExtra("requestCode", "isRead");
        startActivity(intent);
    }
}
