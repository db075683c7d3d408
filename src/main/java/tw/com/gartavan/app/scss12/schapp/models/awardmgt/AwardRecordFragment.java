/*
 * Lists each student's award count and total amount for the user's class through the shared list
 * flow, using apiName "getAwardRecordList" and path stat/getstats.
 */
package tw.com.gartavan.app.scss12.schapp.models.awardmgt;

import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.NumberFormat;

import adapter.ItemHolder;
import tw.com.gartavan.app.scss12.yunlinschapp.R;
import user.UserInfo;

/**
 * 導師班上每位學生的獲獎紀錄（gen/stat/getstats）：獲獎次數與總金額。
 */
public class AwardRecordFragment extends AwardmgtListFragment {

    public static AwardRecordFragment newInstance() {
        return new AwardRecordFragment();
    }

    @Override
    protected String getApiName() {
        return "getAwardRecordList";
    }

    @Override
    protected String getPath() {
        return "stat/getstats";
    }

    @Override
    protected void putOperator(JSONObject operator, UserInfo user) throws JSONException {
        // Scoped by getClassUuid, unlike the application list, which sends the selected class.
        operator.put("selcls", user.getClassUuid());
    }

    /**
     * The seat number is trimmed and stripped of leading zeros, so "05" becomes "5" and "000"
     * becomes empty. A count such as "3次" loses its 次, so the row reads "獲獎 3 次".
     */
    @Override
    protected void bindRow(ItemHolder holder, JSONObject item, int position) {
        ((TextView) holder.getView(R.id.titleText)).setText(String.format("%s %s號 %s",
                item.optString("classname_display2"), item.optString("no").trim().replaceAll("^0+", ""),
                item.optString("name")));
        ((TextView) holder.getView(R.id.subText)).setText(String.format("獲獎 %s 次",
                item.optString("count", "0").replace("次", "")));
        String total = item.optString("tot", "0");
        // The total is grouped by the default locale's number format, so "12000" becomes "12,000"
        // under comma grouping. A non-integer value is logged and shown as received, always after
        // "$".
        try {
            total = NumberFormat.getNumberInstance().format(Long.parseLong(total));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        ((TextView) holder.getView(R.id.statusText)).setText("$" + total);
    }
}
