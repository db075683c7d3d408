package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import user.UserInfo;

import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * The points bar at the top of the ipoint screens: whose points (name, and class or position
 * below it) and the point total, in the given background and text colours. viewMode "permit" is
 * a student's or parent's view and labels the total 我的點數; other modes label it 點數. A click
 * listener set by the host reacts to taps on the bar.
 */
public class IpointPubTop extends Fragment {

    private String viewMode = "";
    private String name = "";
    private String subName = "";
    private String points = "0";
    private String bgColor = "#ffffff";
    private String textColor = "#000000";
    private View.OnClickListener clickListener;

    /**
     * The bar for the signed-in user.
     */
    public static IpointPubTop newInstance(String viewMode, UserInfo user, String points, Context context,
                                           String bgColor, String textColor) {
        IpointPubTop top = new IpointPubTop();
        top.viewMode = viewMode != null ? viewMode : "";
        if (user != null) {
            top.name = user.getName();
            top.subName = "sch".equals(user.getRole()) ? user.getPosName() : user.getClassNo();
        }
        top.points = points != null ? points : "0";
        top.bgColor = bgColor;
        top.textColor = textColor;
        return top;
    }

    public static IpointPubTop create(String viewMode, UserInfo user, String sum, Context context,
                                      String bgColor, String textColor) {
        return newInstance(viewMode, user, sum, context, bgColor, textColor);
    }

    /**
     * The bar for another person (a student viewed by a teacher, or another teacher's record).
     */
    public static IpointPubTop createWithDetails(String viewMode, String name, String subName, String accountRole,
                                                 String schno, Integer userId, String sum,
                                                 String bgColor, String textColor) {
        IpointPubTop top = new IpointPubTop();
        top.viewMode = viewMode != null ? viewMode : "";
        top.name = name != null ? name : "";
        top.subName = subName != null ? subName : "";
        top.points = sum != null ? sum : "0";
        top.bgColor = bgColor;
        top.textColor = textColor;
        return top;
    }

    public void setClickListener(View.OnClickListener listener) {
        clickListener = listener;
        if (getView() != null) getView().setOnClickListener(listener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ipoint_pub_top, container, false);
        view.setBackgroundColor(Color.parseColor(bgColor));
        TextView nameText = view.findViewById(R.id.nameText);
        TextView subNameText = view.findViewById(R.id.subNameText);
        TextView pointLabel = view.findViewById(R.id.pointLabel);
        TextView pointText = view.findViewById(R.id.pointText);
        nameText.setText(name);
        subNameText.setText(subName);
        pointLabel.setText("permit".equals(viewMode) ? "我的點數" : "點數");
        pointText.setText(points);
        pointText.setTextColor(Color.parseColor(textColor));
        if (clickListener != null) view.setOnClickListener(clickListener);
        return view;
    }
}
