package tw.com.gartavan.app.scss12.schapp.models.leave_agent_new;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.flexbox.FlexboxLayout;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.flowLayout.TagFlowLayout;

import base.BaseActivity;
import app.download.DownloadCallback;
import app.listener.UploadResultListener;

/**
 * Activity that keeps references to its form's views. Every view field stays null until
 * bindViews() has run.
 */
public class NewLeaveAgentApply2 extends BaseActivity implements UploadResultListener, DownloadCallback {

    private AlleTextView tv_reason;
    private FlexboxLayout flexbox_public_to_rest;
    private AlleTextView tv_abroad_sdate;
    private TagFlowLayout tag_c14;
    private AlleTextView tv_abroad_edate;
    private TagFlowLayout tagflow_abroad_place;
    private SwitchCompat switch_cycle;
    private AlleTextView tv_abroad_add_file;
    private TagFlowLayout tagflow_ctc;
    private AlleTextView tv_cycle_label;
    private AlleTextView hDept;
    private TagFlowLayout tagflow_req_supply;
    private LinearLayout layout_cycle;
    private AlleTextView hName;
    private CardView cardView;
    private LinearLayout layout_cycle_dates;
    private AlleTextView tv_add_file;
    private CardView cardViewTwo;
    private FlexboxLayout flexbox_cycle_week;
    /**
     * tv_comp, holdQuick and altQuick have no access modifier, so any class in this package can
     * read or replace them directly, not only through this activity.
     */
    AlleTextView tv_comp;
    private LinearLayout layout_substitute;
    private CheckBox chkBox_week_1;
    AlleTextView holdQuick;
    private LinearLayout linear_substitute_title;
    private CheckBox chkBox_week_2;
    AlleTextView altQuick;
    private LinearLayout linear_substitute_class_schedule;
    private CheckBox chkBox_week_3;
    private LinearLayout linear_c14_block;
    private ImageView substitute_chevron_icon;
    private CheckBox chkBox_week_4;
    private LinearLayout linear_leave_type;
    private RecyclerView substituteRecyclerView;
    private CheckBox chkBox_week_5;
    private LinearLayout linear_leave_sub_type;
    private CheckBox chkBox_week_6;
    private LinearLayout linear_leave_sdate;
    private LinearLayout linear_substitute_button_layout;
    private CheckBox chkBox_week_0;
    private LinearLayout linear_leave_edate;
    private AlleTextView start_substitute_button;
    private CheckBox chkBox_week_all;
    private LinearLayout linear_comp_block;
    private AlleTextView clear_substitute_button;
    /**
     * The array index does not match the id suffix. Suffix n sits at index (n + 6) % 7:
     * chkBox_week_1 is at 0, chkBox_week_3 at 2, and chkBox_week_0 at 6.
     */
    private CheckBox[] chkBox_weeks;
    private LinearLayout linear_true_date_block;
    private LinearLayout linear_true_date;
    private LinearLayout linear_place_block;
    private LinearLayout linear_alt_depth;
    private LinearLayout linear_alt_name;
    private LinearLayout reason_linear;
    private LinearLayout linear_abroad_block;
    private LinearLayout linear_abroad_sdate;
    private LinearLayout linear_abroad_edate;
    private LinearLayout linear_abroad_file;
    private LinearLayout linear_holdDept;
    private LinearLayout linear_holdName;
    private LinearLayout linear_ctc_block;
    private LinearLayout linear_abroad_place_block;
    private LinearLayout memoLinear;
    private LinearLayout linear_file;
    private CheckBox chkBox_holiday;
    private ImageView accountImg;
    private CheckBox chkBox_lunch;
    private AlleTextView titleText;
    private CheckBox chkBox_public_to_rest;
    private AlleTextView nameText;
    private CheckBox chkBox_abroad_date;
    private AlleTextView genderText;
    private CheckBox chkBox_public_to_pay;
    private AlleTextView tv_unit;
    private CheckBox chkBox_turedate_extend;
    private AlleTextView tv_leaveType;
    private EditText edit_public_to_rest;
    private LinearLayout layout_go_abroad_mac;
    private AlleTextView tv_leaveSubType;
    private EditText edit_road_to_rest;
    private LinearLayout linear_signoff_file_block;
    private AlleTextView tv_workTime;
    private EditText edit_place;
    private CheckBox chkBox_mac_confirm;
    private AlleTextView tv_leave_sdate;
    private EditText edit_reason;
    private AlleTextView tv_mac_reminder;
    private AlleTextView tv_leave_to_edate;
    private EditText edit_abroad_country;
    private AlleTextView tv_mac_confirm_label;
    private AlleTextView tv_leave_edate;
    private EditText edit_abroad_connect;
    private AlleTextView tv_mac_link;
    private AlleTextView tv_leaveTotalTime;
    private EditText edit_abroad_memo;
    private String stateText;
    private AlleTextView tv_mac_reg_label;
    private AlleTextView leaveRemind;
    private EditText edit_supply_txt;
    private AlleTextView tv_mac_reg_required;
    private AlleTextView tv_roadToReset;
    private EditText leave_memoEdit;
    private AlleTextView tv_mac_reg_choose;
    private AlleTextView tv_roadToReset_unit;
    private RadioGroup radioGrp_allday;
    private AlleTextView tv_mac_reg_filename;
    private AlleTextView tv_true_date_title;
    private RadioButton radioBtn_allday;
    private AlleTextView tv_mac_report_label;
    private AlleTextView tv_true_date;
    private RadioButton radioBtn_am;
    private AlleTextView tv_mac_report_required;
    private AlleTextView tv_altDept;
    private RadioButton radioBtn_pm;
    private AlleTextView tv_mac_report_choose;
    private AlleTextView tv_alt_name;
    private RadioButton radioBtn_custom;
    private AlleTextView tv_mac_report_filename;
    /**
     * An int field starts at 0, so anything that reads currentMode before it is assigned sees mode
     * 0.
     */
    private int currentMode;

    /**
     * Fills the view fields from the content view. Call this only after setContentView.
     * findViewById searches the current view hierarchy and returns null for an id it cannot find
     * there, so an earlier call leaves every field null.
     */
    private void bindViews() {
        // All ids come from the yunlinschapp R class, not from an R in this class's package. Each
        // lookup therefore depends on the layout in use defining that id.
        accountImg = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.accountImg);
        // In several places the field name and the id differ. titleText uses positionText and
        // genderText uses sexText. Further down, cardView uses saveCardView and cardViewTwo uses
        // sendCardView. To trace a view back to its layout, search by id, not by field name.
        titleText = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.positionText);
        nameText = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.nameText);
        genderText = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.sexText);
        cardView = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.saveCardView);
        cardViewTwo = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.sendCardView);
        tv_unit = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_unit);
        tv_leaveType = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_leave_type);
        tv_leaveSubType = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_leave_sub_type);
        linear_c14_block = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.linear_c14_block);
        tag_c14 = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.tagflow_c14);
        tv_workTime = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_work_time);
        tv_leave_sdate = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_leave_sdate);
        tv_leave_to_edate = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_leave_to_edate);
        tv_leave_edate = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_leave_edate);
        tv_leaveTotalTime = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_leave_total_time);
        leaveRemind = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_leave_remind);
        tv_roadToReset = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_road_to_rest);
        tv_roadToReset_unit = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_road_to_rest_unit);
        tv_comp = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_comp);
        tv_true_date_title = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_true_date_title);
        tv_true_date = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_true_date);
        tv_altDept = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_alt_dept);
        tv_alt_name = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_alt_name);
        altQuick = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_alt_quick);
        tv_reason = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_reason);
        tv_abroad_sdate = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_abroad_sdate);
        tv_abroad_edate = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_abroad_edate);
        tv_abroad_add_file = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_abroad_add_file);
        hDept = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_hold_dept);
        hName = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_hold_name);
        holdQuick = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_hold_quick);
        tv_add_file = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_add_file);

        linear_leave_type = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.linear_leave_type);
        linear_leave_sub_type = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.linear_leave_sub_type);
        linear_leave_sdate = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.linear_leave_sdate);
        linear_leave_edate = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.linear_leave_edate);
        linear_comp_block = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.linear_comp_block);
        linear_true_date_block = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.linear_true_date_block);
        linear_true_date = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.linear_true_date);
        linear_place_block = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.linear_place_block);
        // The field is spelled linear_alt_depth, but it is bound to the linear_alt_dept id.
        linear_alt_depth = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.linear_alt_dept);
        linear_alt_name = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.linear_alt_name);
        reason_linear = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.linear_reason);

        linear_abroad_block = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.linear_abroad_block);
        linear_abroad_sdate = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.linear_abroad_sdate);
        linear_abroad_edate = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.linear_abroad_edate);
        linear_abroad_file = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.linear_abroad_file);

        linear_holdDept = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.linear_hold_dept);
        linear_holdName = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.linear_hold_name);
        linear_ctc_block = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.linear_ctc_block);
        // Bound to the linear_supply_txt_block id. Nothing in this code ties it to
        // tagflow_abroad_place, despite the field name.
        linear_abroad_place_block = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.linear_supply_txt_block);
        memoLinear = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.leave_memoLinear);
        linear_file = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.linear_file);

        chkBox_holiday = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.chkBox_holiday);

        chkBox_lunch = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.chkBox_lunch);

        chkBox_public_to_rest = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.chkBox_public_to_rest);

        chkBox_public_to_pay = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.chkBox_public_to_pay);

        chkBox_abroad_date = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.chkBox_abroad_date);

        chkBox_turedate_extend = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.chkBox_turedate_extend);

        edit_public_to_rest = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.edit_public_to_rest);

        edit_road_to_rest = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.edit_road_to_rest);

        edit_place = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.edit_place);

        edit_reason = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.edit_reason);

        edit_abroad_country = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.edit_abroad_country);

        edit_abroad_connect = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.edit_abroad_connect);

        edit_abroad_memo = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.edit_abroad_memo);

        edit_supply_txt = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.edit_supply_txt);

        leave_memoEdit = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.leave_memoEdit);


        radioGrp_allday = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.radioGrp_allday);
        radioBtn_allday = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.radioBtn_allday);
        radioBtn_am = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.radioBtn_am);
        radioBtn_pm = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.radioBtn_pm);
        radioBtn_custom = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.radioBtn_custom);


        switch_cycle = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.switch_cycle);
        tv_cycle_label = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_cycle_label);
        layout_cycle = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.layout_cycle);
        layout_cycle_dates = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.layout_cycle_dates);
        flexbox_cycle_week = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.flexbox_cycle_week);
        // These seven lookups must run before chkBox_weeks is built below. The array initializer
        // copies the field values as they are at that moment, so building it earlier would store
        // seven nulls.
        chkBox_week_1 = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.chkBox_week_1);
        chkBox_week_2 = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.chkBox_week_2);
        chkBox_week_3 = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.chkBox_week_3);
        chkBox_week_4 = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.chkBox_week_4);
        chkBox_week_5 = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.chkBox_week_5);
        chkBox_week_6 = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.chkBox_week_6);
        chkBox_week_0 = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.chkBox_week_0);
        // chkBox_week_all is left out of chkBox_weeks, so a loop over that array sees only the
        // seven day boxes and never the all-days box.
        chkBox_week_all = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.chkBox_week_all);

        // Monday through Saturday, then Sunday
        chkBox_weeks = new CheckBox[]{
            chkBox_week_1 , chkBox_week_2 , chkBox_week_3 , chkBox_week_4 ,
            chkBox_week_5 , chkBox_week_6 , chkBox_week_0
        };

        flexbox_public_to_rest = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.flexbox_public_to_rest);

        tagflow_abroad_place = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.tagflow_abroad_place);
        tagflow_ctc = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.tagflow_ctc);
        tagflow_req_supply = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.tagflow_req_supply);



        layout_go_abroad_mac = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.layout_go_abroad_mac);
        linear_signoff_file_block = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.linear_signoff_file_block);

        chkBox_mac_confirm = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.chkBox_mac_confirm);
        tv_mac_reminder = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_mac_reminder);
        tv_mac_confirm_label = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_mac_confirm_label);
        tv_mac_link = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_mac_link);
        tv_mac_reg_label = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_mac_reg_label);
        tv_mac_reg_required = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_mac_reg_required);
        tv_mac_reg_choose = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_mac_reg_choose);
        tv_mac_reg_filename = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_mac_reg_filename);
        tv_mac_report_label = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_mac_report_label);
        tv_mac_report_required = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_mac_report_required);
        tv_mac_report_choose = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_mac_report_choose);
        tv_mac_report_filename = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_mac_report_filename);

        layout_substitute = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.layout_substitute);
        linear_substitute_title = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.linear_substitute_title);
        linear_substitute_class_schedule = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.linear_substitute_class_schedule);
        substitute_chevron_icon = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.substitute_chevron_icon);
        substituteRecyclerView = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.substituteRecyclerView);
        linear_substitute_button_layout = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.linear_substitute_button_layout);
        start_substitute_button = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.start_substitute_button);
        clear_substitute_button = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.clear_substitute_button);


    } // private void bindViews() {

    // Static helpers giving access to private members
    static String getStateText(NewLeaveAgentApply2 apply) {
        return apply.stateText;
    }

    /**
     * Passes s to apply.handleResult unchanged. apply must not be null, or this throws a
     * NullPointerException before handleResult runs.
     */
    static void callHandleResult(NewLeaveAgentApply2 apply, String s) {
        apply.handleResult(s);
    }

}
