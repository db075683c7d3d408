package classedit;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import app.core.AppGlobals;
import app.ui.ViewStyler;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * TeacherDetailDialog - 人員職務詳情
 *
 * 顯示一位人員的姓名與 schpositions 中的每個職務（處室 職務名稱）。
 */
public class TeacherDetailDialog extends Dialog {

    public TeacherDetailDialog(Context context, JSONObject teacher) {
        super(context);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_teacher_detail, null);
        setContentView(view);

        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = (int) (AppGlobals.getInstance().getScreenWidth() * 0.9);
            window.setAttributes(lp);
        }

        ViewStyler.with(context).cornerRadius(20.0F).backgroundColor("#FFFFFF").applyTo(view.findViewById(R.id.bgView));

        AlleTextView nameText = view.findViewById(R.id.tv_tea_name);
        nameText.setText(teacher.optString("teaname"));

        LinearLayout posLayout = view.findViewById(R.id.layout_positions);
        JSONArray positions = teacher.optJSONArray("schpositions");
        if (positions != null) {
            for (int i = 0; i < positions.length(); i++) {
                JSONObject pos = positions.optJSONObject(i);
                if (pos == null) continue;
                String deptName = pos.optString("deptName");
                AlleTextView row = new AlleTextView(context);
                row.setPadding(0, 8, 0, 8);
                // A JSON null comes back as the text "null", so it is left out like an empty name.
                row.setText(deptName.isEmpty() || "null".equals(deptName)
                        ? pos.optString("posName") : deptName + " " + pos.optString("posName"));
                posLayout.addView(row);
            }
        }

        AlleTextView closeButton = view.findViewById(R.id.btn_close);
        ViewStyler.with(context).cornerRadius(8.0F).backgroundColor("#D9D9D9").applyTo(closeButton);
        closeButton.setOnClickListener(v -> dismiss());
    }
}
