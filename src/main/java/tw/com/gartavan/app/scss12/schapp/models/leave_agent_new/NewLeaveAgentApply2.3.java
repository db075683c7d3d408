package tw.com.gartavan.app.scss12.schapp.models.leave_agent_new;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.flexbox.FlexboxLayout;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.date.DateTools;
import app.date.FastDatePicker;
import app.date.TimePickerDialog2;
import app.download.DownloadCallback;
import app.listener.UploadResultListener;
import base.BaseActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class NewLeaveAgentApply2 extends BaseActivity implements DownloadCallback, UploadResultListener {
    private SwitchCompat abroadSwitch;
    private AlleTextView abroadAddFileText;
    private AlleTextView altNameText;
    private LinearLayout attachmentContainer;
    private CardView attachCardA;
    private LinearLayout detailLayout;
    private AlleTextView addFileText;
    private CardView attachCardB;
    private FlexboxLayout attachFlex;
    AlleTextView compLeaveText;
    private CheckBox chkIncludeHoliday;
    private LinearLayout abroadLayout;
    private ImageView arrowImage;
    private LinearLayout leaveTypeLayout;
    private RecyclerView dayRecycler;
    private LinearLayout leaveSubTypeLayout;
    private LeaveAgentAdapter adapter;
    private LinearLayout leaveStartDateLayout;
    private LinearLayout footerLayout;
    private LinearLayout leaveEndDateLayout;
    private AlleTextView confirmButton;
    private AlleTextView clearSubstituteButton;
    private LinearLayout holdDeptLayout;
    private LinearLayout altDeptLayout;
    private LinearLayout altNameLayout;
    private LinearLayout reasonLayout;
    private LinearLayout abroadStartDateLayout;
    private LinearLayout abroadEndDateLayout;
    private LinearLayout dayListLayout;
    private LinearLayout holdNameLayout;
    private LinearLayout trueDateLayout;
    private LinearLayout abroadDetailLayout;
    private CheckBox holidayCheckBox;
    private CheckBox lunchCheckBox;
    private int currentPage;
    private CheckBox optionCheckBox;
    private CheckBox abroadDateCheckBox;
    private LinearLayout abroadFileLayout;
    private String countryCode;
    private String amAttachMinute;
    private AlleTextView dateText2;
    private EditText abroadMemoEdit;
    private String amDetachMinute;
    private AlleTextView countText;
    private AlleTextView summaryText;
    private AlleTextView altPosText;
    private RadioGroup allDayRadioGroup;
    private AlleTextView hintLabel;
    private String fileLabelValue;
    private ArrayList external;
    private JSONArray attachmentArray;
    private JSONArray leaveTypes;
    private JSONArray altTeacherArray;
    private double totalDays;
    private final int[] buttonColors;
    private boolean cycleEnabled;
    private String downloadFileName;
    private boolean checkEnabled;
    private JSONArray balanceArray;
    private final String[] optionLabels;
    private int attachmentCount;
    private int countValue;
    private int attachMode;
    private String currentSubType;
    private int nationIndex;
    private boolean altEssential;
    private String applyId;
    private boolean hasAttachments;

    // Sets one shared click handler on the form's views and handles the all-day / half-day / custom time choice.
    private void bindClickListeners() {
        View.OnClickListener clickListener = new View.OnClickListener() {

            private void applyStartDateTime(String day, String time) {
                try {
                    // Date and time are concatenated unchanged, so the picked time must already be
                    // in the stored form. Any failure here is swallowed without a message.
                    getFormData(NewLeaveAgentApply2.this).put("req_start", day + time);
                    getStatusText(NewLeaveAgentApply2.this).setText(DateTools.formatDate(day + time, "YYY-MM-dd(E) HH:mm"));
                    NewLeaveAgentApply2.this.checkDuplicateLeave();
                } catch (Exception error) {
                }
            }

            private void pickStartDate(String initial, String day) {
                // Custom mode asks for a time and stores exactly what was picked. Every other mode
                // fills in both ends from the stored allday code and never opens a time picker.
                if (getTimeRadioGroup(NewLeaveAgentApply2.this).getCheckedRadioButtonId() == R.id.radioBtn_custom) {
                    new TimePickerDialog2(NewLeaveAgentApply2.this, initial, picked -> this.applyStartDateTime(day, picked)).show();
                    return;
                }
                try {
                    switch (getFormData(NewLeaveAgentApply2.this).optString("allday", "0")) {
                        case "0": // 全天
                            // The stored value is the picked day followed by two appended parts,
                            // so later code can cut the date back out with substring(0, 8).
                            // All-day and morning share the same start; they differ only in the
                            // end suffix.
                            getFormData(NewLeaveAgentApply2.this).put("req_start", String.format("%s%s%s", day, getUnitCode(NewLeaveAgentApply2.this), getReqNo(NewLeaveAgentApply2.this)));
                            getFormData(NewLeaveAgentApply2.this).put("req_end", String.format("%s%s%s", day, getReqType(NewLeaveAgentApply2.this), getReqTime(NewLeaveAgentApply2.this)));
                            break;
                        case "1": // 上午
                            getFormData(NewLeaveAgentApply2.this).put("req_start", String.format("%s%s%s", day, getUnitCode(NewLeaveAgentApply2.this), getReqNo(NewLeaveAgentApply2.this)));
                            getFormData(NewLeaveAgentApply2.this).put("req_end", String.format("%s%s%s", day, getLeaveType(NewLeaveAgentApply2.this), getTeacherId(NewLeaveAgentApply2.this)));
                            break;
                        // The afternoon uses its own start parts but the same end parts as all
                        // day.
                        case "2": // 下午
                            getFormData(NewLeaveAgentApply2.this).put("req_start", String.format("%s%s%s", day, getPmStartHour(NewLeaveAgentApply2.this), getPendingInput(NewLeaveAgentApply2.this)));
                            getFormData(NewLeaveAgentApply2.this).put("req_end", String.format("%s%s%s", day, getReqType(NewLeaveAgentApply2.this), getReqTime(NewLeaveAgentApply2.this)));
                            break;
                    }

                    // In the fixed modes only the date is shown, because the time part comes from
                    // the mode, not from the user.
                    getStatusText(NewLeaveAgentApply2.this).setText(DateTools.formatDate(day, "YYY-MM-dd(E)"));
                    NewLeaveAgentApply2.this.checkDuplicateLeave();
                } catch (Exception error) {
                }
            }

            private void applyEndDateTime(String day, String time) {
                try {
                    getFormData(NewLeaveAgentApply2.this).put("req_end", day + time);
                    getAmountText(NewLeaveAgentApply2.this).setText(DateTools.formatDate(day + time, "YYY-MM-dd(E) HH:mm"));
                    NewLeaveAgentApply2.this.checkDuplicateLeave();
                } catch (Exception error) {
                }
            }

            private void pickEndDate(String initial, String day) {
                // The end date is always followed by a time picker, whatever the mode. It opens at
                // the time built from getUnitCode and getReqNo.
                new TimePickerDialog2(NewLeaveAgentApply2.this, initial, picked -> this.applyEndDateTime(day, picked)).show();
            }

            private void applyTrueDate(String date) {
                try {
                    // The key is spelled "turedate" and is written exactly as spelled.
                    getFormData(NewLeaveAgentApply2.this).put("turedate", date);
                    getAltNameView(NewLeaveAgentApply2.this).setText(DateTools.formatDate(date, "YYY-MM-dd(E)"));
                } catch (Exception error) {
                }
            }

            private void applyAbroadStartDate(String date) {
                try {
                    getFormData(NewLeaveAgentApply2.this).put("go_abroad_sdate", date);
                    getReasonText(NewLeaveAgentApply2.this).setText(DateTools.formatDate(date, "YYY-MM-dd(E)"));
                } catch (Exception error) {
                }
            }

            private void applyAbroadEndDate(String date) {
                try {
                    getFormData(NewLeaveAgentApply2.this).put("go_abroad_edate", date);
                    getLeaveDaysText(NewLeaveAgentApply2.this).setText(DateTools.formatDate(date, "YYY-MM-dd(E)"));
                } catch (Exception error) {
                }
            }

            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                try {
                    getFormData(NewLeaveAgentApply2.this).optString("req_start", "197001010000");
                    String reqEnd = getFormData(NewLeaveAgentApply2.this).optString("req_end", "297001010000");
                    String startValue = String.format("%s%s", getUnitCode(NewLeaveAgentApply2.this), getReqNo(NewLeaveAgentApply2.this));
                    String.format("%s%s", getReqType(NewLeaveAgentApply2.this), getReqTime(NewLeaveAgentApply2.this));
                    switch (v.getId()) {
                        case R.id.clear_substitute_button:
                            // While the leave data reports busy, the click is ignored and the
                            // substitute assignments are left untouched.
                            if (getLeaveData(NewLeaveAgentApply2.this).isBusy()) {
                                break;
                            } else {
                                // Only rows flagged is_select lose their substitute fields. The
                                // adapter is notified afterwards so the list redraws.
                                for (JSONObject person : (ArrayList<JSONObject>) getSelectedPersons(NewLeaveAgentApply2.this)) {
                                    if (person.optBoolean("is_select")) {
                                        person.remove("sub_leader");
                                        person.remove("sub_leader_str");
                                        person.remove("sub_teaid");
                                        person.remove("sub_teaname");
                                        person.remove("tealib");
                                    }
                                }

                                getSubstituteAdapter(NewLeaveAgentApply2.this).notifyDataSetChanged();
                                break;
                            }
                        case R.id.linear_abroad_edate:
                            new FastDatePicker(NewLeaveAgentApply2.this, picked -> this.applyAbroadEndDate(picked)).show();
                            break;
                        case R.id.linear_abroad_sdate:
                            new FastDatePicker(NewLeaveAgentApply2.this, picked -> this.applyAbroadStartDate(picked)).show();
                            break;
                        case R.id.linear_alt_dept:
                            forwardInput(NewLeaveAgentApply2.this, "alt_dept");
                            break;
                        case R.id.linear_alt_name:
                            forwardInput(NewLeaveAgentApply2.this, "alt_name");
                            break;
                        case R.id.linear_hold_dept:
                            forwardInput(NewLeaveAgentApply2.this, "hold_dept");
                            break;
                        case R.id.linear_hold_name:
                            forwardInput(NewLeaveAgentApply2.this, "hold_name");
                            break;
                        case R.id.linear_leave_edate:
                            new FastDatePicker(NewLeaveAgentApply2.this, picked -> this.pickEndDate(startValue, picked)).show();
                            break;
                        case R.id.linear_leave_sdate:
                            // Only in custom mode does the start picker receive the stored end
                            // value. In every other mode it receives an empty string.
                            String customStart = getTimeRadioGroup(NewLeaveAgentApply2.this).getCheckedRadioButtonId() == R.id.radioBtn_custom ? reqEnd : "";
                            new FastDatePicker(NewLeaveAgentApply2.this, "", customStart, picked -> this.pickStartDate(startValue, picked)).show();
                            break;
                        case R.id.linear_leave_sub_type:
                            forwardInput(NewLeaveAgentApply2.this, "leave_sub_type");
                            break;
                        case R.id.linear_leave_type:
                            forwardInput(NewLeaveAgentApply2.this, "leave_type");
                            break;
                        case R.id.linear_reason:
                            forwardInput(NewLeaveAgentApply2.this, "reason");
                            break;
                        case R.id.linear_substitute_title:
                            // Toggles the panel and swaps the chevron so the icon matches the
                            // panel's visibility.
                            if (getTypeSubPanel(NewLeaveAgentApply2.this).getVisibility() == LinearLayout.VISIBLE) {
                                getSignatureImage(NewLeaveAgentApply2.this).setImageResource(R.drawable.icon_chevron_right);
                                getTypeSubPanel(NewLeaveAgentApply2.this).setVisibility(LinearLayout.GONE);
                                break;
                            } else {
                                getSignatureImage(NewLeaveAgentApply2.this).setImageResource(R.drawable.icon_chevron_down);
                                getTypeSubPanel(NewLeaveAgentApply2.this).setVisibility(LinearLayout.VISIBLE);
                                break;

                            }
                        case R.id.linear_true_date:
                            new FastDatePicker(NewLeaveAgentApply2.this, picked -> this.applyTrueDate(picked)).show();
                            break;
                        case R.id.saveCardView:
                            // Saving marks catagory as 1. In day mode it goes through
                            // triggerRefreshCycle; otherwise it takes the same cycleMode path as
                            // sending.
                            getFormData(NewLeaveAgentApply2.this).put("catagory", 1);
                            if (isDayMode(NewLeaveAgentApply2.this)) {
                                triggerRefreshCycle(NewLeaveAgentApply2.this);
                            } else {
                                cycleMode(NewLeaveAgentApply2.this);
                            }
                            break;
                        case R.id.sendCardView:
                            // Sending marks catagory as 2 and always goes through cycleMode.
                            getFormData(NewLeaveAgentApply2.this).put("catagory", 2);
                            cycleMode(NewLeaveAgentApply2.this);
                            break;
                        case R.id.start_substitute_button:
                            // This uses the same busy guard as clearing. Both person lists are
                            // emptied before the selection itself is reset.
                            if (getLeaveData(NewLeaveAgentApply2.this).isBusy()) {
                                break;
                            } else {
                                getInternalPersons(NewLeaveAgentApply2.this).clear();
                                getExternalPersons(NewLeaveAgentApply2.this).clear();
                                NewLeaveAgentApply2.this.clearSubstituteSelection();
                                break;
                            }
                        case R.id.tv_abroad_add_file:
                            // The option value set before the refresh is 2 for the abroad file
                            // link and 1 for the ordinary one.
                            setSelectedOption(NewLeaveAgentApply2.this, 2);
                            triggerRefresh(NewLeaveAgentApply2.this);
                            break;
                        case R.id.tv_add_file:
                            setSelectedOption(NewLeaveAgentApply2.this, 1);
                            triggerRefresh(NewLeaveAgentApply2.this);
                            break;
                        case R.id.tv_comp:
                            // The result of this screen comes back under request code 101. It
                            // carries the memo, total hours and classification number from the
                            // form data.
                            Intent intent = new Intent(NewLeaveAgentApply2.this, NewLeaveAgentApplyComp.class);
                            intent.putExtra("data", getFormData(NewLeaveAgentApply2.this).optString("req_memo"));
                            intent.putExtra("total", getTotalHours(NewLeaveAgentApply2.this));
                            intent.putExtra("reqclassify_no", getFormData(NewLeaveAgentApply2.this).optString("reqclassify_no"));
                            startActivityForResult(intent, 101);
                            break;
                        // Toggling either checkbox can change the requested span, so the duplicate
                        // check is run again.
                        case R.id.chkBox_holiday:
                        case R.id.chkBox_lunch:
                            checkDuplicateLeave();
                            break;
                        default:
                            break;
                    }
                } catch (JSONException error) {
                    error.printStackTrace();
                }
            }
        };

        attachCardA.setOnClickListener(clickListener);
        attachCardB.setOnClickListener(clickListener);
        leaveTypeLayout.setOnClickListener(clickListener);
        leaveSubTypeLayout.setOnClickListener(clickListener);
        leaveStartDateLayout.setOnClickListener(clickListener);
        leaveEndDateLayout.setOnClickListener(clickListener);
        compLeaveText.setOnClickListener(clickListener);
        holdDeptLayout.setOnClickListener(clickListener);
        altDeptLayout.setOnClickListener(clickListener);
        altNameLayout.setOnClickListener(clickListener);
        reasonLayout.setOnClickListener(clickListener);
        abroadDateCheckBox.setOnClickListener(clickListener);
        abroadStartDateLayout.setOnClickListener(clickListener);
        abroadEndDateLayout.setOnClickListener(clickListener);
        abroadAddFileText.setOnClickListener(clickListener);
        holdNameLayout.setOnClickListener(clickListener);
        trueDateLayout.setOnClickListener(clickListener);
        addFileText.setOnClickListener(clickListener);
        lunchCheckBox.setOnClickListener(clickListener);
        holidayCheckBox.setOnClickListener(clickListener);
        abroadLayout.setOnClickListener(clickListener);
        confirmButton.setOnClickListener(clickListener);
        clearSubstituteButton.setOnClickListener(clickListener);
        // These three views get their own handlers instead of the shared listener.
        altPosText.setOnClickListener(view -> onModeThreeClicked(view));
        hintLabel.setOnClickListener(view -> onModeFourClicked(view));
        dateText2.setOnClickListener(view -> onReloadClicked(view));

        allDayRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                try {
                    String pattern = "yyyy-MM-dd(E)";
                    // Keep only the yyyyMMdd date part of the stored values.
                    String start = getFormData(NewLeaveAgentApply2.this).optString("req_start").substring(0, 8);
                    String end = getFormData(NewLeaveAgentApply2.this).optString("req_end").substring(0, 8);
                    // This first switch only sets visibility and the display pattern. Custom mode
                    // shows the extra panels and adds HH:mm; the three fixed modes hide them and
                    // reload the details.
                    switch (checkedId) {
                        case R.id.radioBtn_allday:
                        case R.id.radioBtn_am:
                        case R.id.radioBtn_pm:
                            getTypeText(NewLeaveAgentApply2.this).setVisibility(View.GONE);
                            getDayPanel(NewLeaveAgentApply2.this).setVisibility(View.GONE);
                            getIgnoreCheckBox(NewLeaveAgentApply2.this).setVisibility(View.GONE);
                            getAbroadSwitch(NewLeaveAgentApply2.this).setVisibility(View.GONE);
                            getDaysText(NewLeaveAgentApply2.this).setVisibility(View.GONE);
                            triggerLoadDetails(NewLeaveAgentApply2.this);
                            break;
                        case R.id.radioBtn_custom:
                            pattern = "yyyy-MM-dd(E) HH:mm";
                            getTypeText(NewLeaveAgentApply2.this).setVisibility(View.VISIBLE);
                            getDayPanel(NewLeaveAgentApply2.this).setVisibility(View.VISIBLE);
                            getIgnoreCheckBox(NewLeaveAgentApply2.this).setVisibility(View.VISIBLE);
                            getAbroadSwitch(NewLeaveAgentApply2.this).setVisibility(View.VISIBLE);
                            getDaysText(NewLeaveAgentApply2.this).setVisibility(View.VISIBLE);
                            break;
                        default:
                            break;
                    }

                    // Each button writes its allday code: all day "0", morning "1", afternoon "2",
                    // custom "3". This matches the codes pickStartDate reads back.
                    switch (checkedId) {
                        case R.id.radioBtn_allday:
                            getFormData(NewLeaveAgentApply2.this).put("allday", "0");
                            start += getUnitCode(NewLeaveAgentApply2.this) + getReqNo(NewLeaveAgentApply2.this);
                            // The end is rebuilt from the start's date, so switching to a fixed
                            // mode folds a multi-day range onto the start day.
                            end = start.substring(0, 8) + getReqType(NewLeaveAgentApply2.this) + getReqTime(NewLeaveAgentApply2.this);
                            break;
                        case R.id.radioBtn_am:
                            getFormData(NewLeaveAgentApply2.this).put("allday", "1");
                            start += getUnitCode(NewLeaveAgentApply2.this) + getReqNo(NewLeaveAgentApply2.this);
                            end = start.substring(0, 8) + getLeaveType(NewLeaveAgentApply2.this) + getTeacherId(NewLeaveAgentApply2.this);
                            break;
                        case R.id.radioBtn_custom:
                            getFormData(NewLeaveAgentApply2.this).put("allday", "3");
                            start += getUnitCode(NewLeaveAgentApply2.this) + getReqNo(NewLeaveAgentApply2.this);
                            // Custom mode is the only case that keeps the end's own date. A custom
                            // range can therefore span several days, while the other three modes
                            // stay on one day.
                            end += getReqType(NewLeaveAgentApply2.this) + getReqTime(NewLeaveAgentApply2.this);
                            break;
                        case R.id.radioBtn_pm:
                            getFormData(NewLeaveAgentApply2.this).put("allday", "2");
                            start += getPmStartHour(NewLeaveAgentApply2.this) + getPendingInput(NewLeaveAgentApply2.this);
                            end = start.substring(0, 8) + getReqType(NewLeaveAgentApply2.this) + getReqTime(NewLeaveAgentApply2.this);
                            break;
                    }

                    getFormData(NewLeaveAgentApply2.this).put("req_start", start);
                    getFormData(NewLeaveAgentApply2.this).put("req_end", end);
                    getStatusText(NewLeaveAgentApply2.this).setText(DateTools.formatDate(start, pattern));
                    getAmountText(NewLeaveAgentApply2.this).setText(DateTools.formatDate(end, pattern));
                } catch (Exception error) {
                    error.printStackTrace();
                }

                // This sits outside the try, so the duplicate check runs even when rebuilding the
                // range failed.
                NewLeaveAgentApply2.this.checkDuplicateLeave();
            }
        });

        // The second binding step runs only after all listeners above have been set.
        this.bindClickListeners2();
    }
}
