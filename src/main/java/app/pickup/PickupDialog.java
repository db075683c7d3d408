/*
 * Bottom-sheet dialog where the user answers a pickup request described by the payload JSON: take
 * the child back or not, and if so pick an arrival time. Tab clicks go through updateChoice, the
 * time picker fills time, and the submit button runs confirm, which validates the input and sets
 * the submitting flag. Both answers first post par_takeback through sendReply. On success an
 * accept continues to submitApply to create an application, while a decline finishes at once. The
 * listener is told of success, and the dialog closes with a slide-down that mirrors the slide-in
 * from onStart.
 */
package app.pickup;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import api.client.ApiRequest;

import app.core.AppLog;
import app.core.AppGlobals;

import java.util.Calendar;

import app.ui.ViewStyler;
import app.ui.StyledDialogBuilder;

import org.json.JSONArray;
import org.json.JSONObject;

import app.date.DateTools;

import app.binding.StdPickupDialog;

public class PickupDialog extends Dialog {

    private final Context context;
    private final AppGlobals appGlobals;
    /**
     * Set once in the constructor; every view lookup and styling call goes through it, so it must
     * exist before setupListeners runs.
     */
    private StdPickupDialog binding;

    private final JSONObject payload;
    private final String studentId;
    private final String classInfo;
    /**
     * May be null, and each call site checks it; it fires only after a server call succeeds.
     */
    private final PickupListener listener;
    /**
     * Blocks repeat submits while a request is in flight. confirm sets it before any request, and
     * only an error or exception clears it, since a success dismisses the dialog.
     */
    private boolean submitting = false;

    // Choice: null=pending, true=accept, false=decline
    private Boolean accepted = null;
    // Arrival time (HHmm)
    private String time = "";

    public interface PickupListener {
        void onSubmitted();
    }

    public PickupDialog(Context context, JSONObject payload,
                              String studentId, String classInfo,
                              PickupListener listener) {
        super(context);
        this.context = context;
        this.appGlobals = AppGlobals.getInstance();
        this.payload = payload;
        this.studentId = studentId;
        this.classInfo = classInfo;
        this.listener = listener;

        // Inflated and set as content before the window is configured and listeners are attached,
        // because setupListeners styles and wires these views.
        binding = StdPickupDialog.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        Window window = getWindow();
        // Full width, content height, pinned to the bottom; the transparent window background lets
        // the content panel's own rounded white background show.
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setAttributes(params);
            window.setGravity(Gravity.BOTTOM);
        }

        setupListeners();
    }

    /**
     * Stores the choice and restyles both tabs; null leaves both unselected. The arrival-time area
     * is shown only for accept, so switching to decline hides a picked time, but the time field
     * keeps its value.
     */
    private void updateChoice(Boolean choice) {
        accepted = choice;
        boolean isAccept = Boolean.TRUE.equals(choice);
        boolean isDecline = Boolean.FALSE.equals(choice);

        styleTab(binding.optionAcceptText, isAccept, "#007BA1");
        styleTab(binding.optionDeclineText, isDecline, "#C44848");

        binding.acceptDetailLayout.setVisibility(isAccept ? View.VISIBLE : View.GONE);
    }

    /**
     * A selected tab takes the given color and an unselected one a light gray; only TextView tabs
     * get their text color changed.
     */
    private void styleTab(View tab, boolean selected, String color) {
        ViewStyler.with(context)
                .backgroundColor(selected ? color : "#F2F2F2")
                .cornerRadius(4f)
                .applyTo(tab);

        // 選取時文字為白色，否則為灰色
        if (tab instanceof TextView) {
            ((TextView) tab).setTextColor(
                    selected ? Color.WHITE : Color.parseColor("#666666"));
        }
    }

    /**
     * Gives the content panel a white background rounded on two corners, and gives the
     * arrival-time field a thin border and padding.
     */
    private void styleButtons() {
        ViewStyler.with(context)
                .backgroundColor("#FFFFFF")
                .cornerRadii(8, 8, 0, 0)
                .applyTo(binding.contentLayout);

        ViewStyler.with(context)
                .backgroundColor("#FFFFFF")
                .cornerRadius(4f)
                .stroke(1f, "#DDDDDD")
                .paddingAll(8f)
                .applyTo(binding.arrivalTimeText);

    }

    // ===== Confirm: accept / decline / validate =====

    private void confirm() {
        // Ignores taps while a previous submit is still pending.
        if (submitting) return;

        // No tab chosen yet: prompt the user and stay open without sending anything.
        if (accepted == null) {
            StyledDialogBuilder.with(context).setMessageText("請選擇接回或不接回").show();
            return;
        }

        if (accepted) {
            // 接回：需要選時間
            if (time.isEmpty()) {
                StyledDialogBuilder.with(context).setMessageText("請選擇到校時間").show();
                return;
            }
            submitting = true;
            sendAccept();
        } else {
            // 不接回
            submitting = true;
            sendDecline();
        }
    }

    /** 接回：先送 par_takeback 再建 apply */
    private void sendAccept() {
        // The reply is the text from DateTools.currentTimestamp(8), then the HHmm time, then "00"
        // for seconds; with time "0905" it ends in "090500". The same string becomes the
        // application's start_time.
        String currentTimestamp = DateTools.currentTimestamp(8);
        String reply = currentTimestamp + time + "00";

        // submitApply runs only from this success callback, so no application is created when the
        // par_takeback update fails.
        sendReply(reply, () -> submitApply(reply));
    }

    /** 不接回：送 par_takeback = "0" */
    private void sendDecline() {
        // A decline needs only the par_takeback update; on success it notifies the listener, shows
        // a confirmation and closes.
        sendReply("0", () -> {
            if (listener != null) listener.onSubmitted();
            StyledDialogBuilder.with(context).setMessageText("已回覆不接回").show();
            dismiss();
        });
    }

    // ===== Shared API helpers =====

    /** 建立接回申請單 */
    private void submitApply(String startTime) {
        // Builds the application body from payload fields plus fixed values (one person, status
        // "0", school role as visitor) and posts it to the new_apply endpoint. Success notifies
        // the listener and closes; an error shows the server message and clears submitting so the
        // user can retry.
        try {
            JSONObject body = new JSONObject();
            body.put("person_type", "家長帶回");
            body.put("person_role", "par");
            body.put("person_schno", payload.optString("person_schno"));
            body.put("schno", payload.optString("person_schno"));
            body.put("idno", payload.optString("idno"));
            body.put("name", payload.optString("name"));
            body.put("phone", payload.optString("phone"));
            body.put("visitor_role", "sch");
            body.put("visitor_id", payload.optString("visitor_id"));
            body.put("visitor_name", payload.optString("visitor_name"));
            body.put("reason", payload.optString("reason"));
            body.put("number", 1);
            body.put("start_time", startTime);
            body.put("status", "0");
            body.put("stdid", studentId);
            body.put("nurse_idno", payload.optString("nurse_idno"));

            new ApiRequest(appGlobals.getTargetUrlBase(),
                    "web-galrebex/res/apply/new_apply")
                    .setParams(body)
                    .setAccessToken(appGlobals.getAccessToken())
                    .executeAllNormal("POST", new ApiRequest.ResultCallback() {
                        @Override public void onSuccess(JSONArray items, JSONObject item) {
                            if (listener != null) listener.onSubmitted();
                            StyledDialogBuilder.with(context).setMessageText("已送出，待老師審核").show();
                            dismiss();
                        }
                        @Override public void onError(String msg) {
                            submitting = false;
                            StyledDialogBuilder.with(context).setMessageText(msg).show();
                        }
                    });
        } catch (Exception e) {
            // A failure while building the JSON is only logged, and clearing submitting lets the
            // user press submit again.
            submitting = false;
            AppLog.debug("StdPickupDialog", "doCreate error", e);
        }
    }

    /**
     * 更新 par_takeback：
     *   - 不接回 "0"
     *   - 接回 到校時間
     */
    private void sendReply(String reply, Runnable onDone) {
        // Posts a par_takeback update for the payload's health_id, using 0 and empty strings when
        // payload is null. onDone runs only on success; on error the message is shown, submitting
        // is cleared and the dialog stays open.
        try {
            JSONObject body = new JSONObject();
            body.put("method", "read");
            body.put("id", payload != null ? payload.optInt("health_id") : 0);
            body.put("type", "par_takeback");
            body.put("par_takeback", reply);
            body.put("idno", payload != null ? payload.optString("idno") : "");
            body.put("name", payload != null ? payload.optString("name") : "");

            new ApiRequest(appGlobals.getTargetUrlBase(),
                    "web-stdhealth/service/oauth_data/health_acc/update")
                    .setParams(body)
                    .setAccessToken(appGlobals.getAccessToken())
                    .executeAll("POST", new ApiRequest.ResultCallback() {
                        @Override public void onSuccess(JSONArray items, JSONObject item) {
                            if (onDone != null) onDone.run();
                        }
                        @Override public void onError(String msg) {
                            submitting = false;
                            StyledDialogBuilder.with(context).setMessageText(msg).show();
                        }
                    });
        } catch (Exception e) {
            submitting = false;
            AppLog.debug("StdPickupDialog", "writeParentReply error", e);
        }
    }

    private void setupListeners() {
        styleButtons();

        // Reason
        String reason = payload != null ? payload.optString("reason") : "";
        // A missing or empty reason falls back to a fixed default label.
        binding.reasonText.setText(reason.isEmpty() ? "家長帶回" : reason);

        // Action buttons
        binding.cancelBtn.setOnClickListener(this::onCancelClick);
        binding.arrivalTimeText.setOnClickListener(this::onArrivalTimeClick);
        binding.submitBtn.setOnClickListener(this::onConfirmClick);

        // Choice tabs
        binding.optionAcceptText.setOnClickListener(this::onAcceptClick);
        binding.optionDeclineText.setOnClickListener(this::onDeclineClick);

        // Starts with no choice: both tabs gray and the time area hidden.
        updateChoice(null);
    }


    private void onCancelClick(View v) {
        dismiss();
    }

    private void onArrivalTimeClick(View v) {
        showTimePicker();
    }

    private void onConfirmClick(View v) {
        confirm();
    }

    private void onAcceptClick(View v) {
        updateChoice(true);
    }

    /** 不接回 */
    private void onDeclineClick(View v) {
        updateChoice(false);
    }

    /** 時間選擇完成 */
    private void onTimeSet(TimePicker view, int hour, int minute) {
        // Zero-padded HHmm, e.g. hour 9 and minute 5 give "0905". This raw value is what confirm
        // checks and sendAccept sends; the field shows the DateTools-formatted version.
        time = String.format("%02d%02d", hour, minute);
        binding.arrivalTimeText.setText(DateTools.formatTime(time));
    }

    private void showTimePicker() {
        Calendar cal = Calendar.getInstance();
        // Opens in 24-hour mode, preset to the current time; nothing is stored until a time is
        // confirmed.
        new TimePickerDialog(context,
                (view, hour, minute) -> onTimeSet(view, hour, minute),
                cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE),
                true)
                .show();
    }

    // ===== Keyboard & Animation =====

    private void dismissNow() {
        // Bypasses the animated override to really close the dialog; it is called only when the
        // slide-out ends.
        super.dismiss();
    }

    @Override
    public void dismiss() {
        // Slides the content down by its own height over 100 ms and closes only when the animation
        // ends, so cancel and both success paths all animate out.
        View v = getWindow().getDecorView().findViewById(android.R.id.content);
        v.animate()
                .translationY(v.getHeight())
                .setDuration(100)
                .withEndAction(this::dismissNow)
                .start();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // On a touch-down outside the focused EditText, clears its focus and hides the soft
        // keyboard; the event is still dispatched normally in every case.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View focused = getCurrentFocus();
            if (focused instanceof EditText) {
                Rect outRect = new Rect();
                focused.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                    focused.clearFocus();
                    InputMethodManager imm = (InputMethodManager)
                            context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
                    }
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /** 入場動畫：底部滑入 */
    @Override
    protected void onStart() {
        super.onStart();
        View v = getWindow().getDecorView().findViewById(android.R.id.content);
        // Starts one full content height below its resting place and slides up over 100 ms,
        // matching the distance and duration of the dismiss animation.
        Animation a = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f);
        a.setDuration(100);
        v.startAnimation(a);
    }
}
