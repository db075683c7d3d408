/*
 * Dialog for entering a maintenance reply, with category, repair, manufacturer and date rows plus
 * directions and cost fields. The constructor inflates the layout and sizes the window to 90% of
 * the screen width. bindViews then finds the views, shows the current date, wires the clicks and
 * applies the styles. The chosen date lives in the date field: the picker starts from it, and
 * onDateSelected updates it and its label. show and dismiss toggle FLAG_NOT_TOUCHABLE on the host
 * Activity window, blocking touches to the Activity while the dialog is up.
 */
package maintain.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.core.AppGlobals;

import app.ui.ViewStyler;

import app.date.FastDatePicker;

import app.date.DateTools;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class MaintainReplyDialog extends Dialog {
    private final Context context;
    private final Activity activity;
    private final AppGlobals session;
    private MaintainReplyListener listener;
    /**
     * A field initializer, so it is set after super(context) and before bindViews formats it into
     * dateText.
     */
    private String date = DateTools.currentTimestamp(8);

    private ConstraintLayout background;
    private LinearLayout topBar, categoryRow, repairRow, manufacturerRow, dateRow;
    private ImageView closeImage;
    private AlleTextView categoryText, repairText, manufacturerText, dateText, selectText, cancelText, confirmText;
    private EditText directionsInput, costInput;

    public interface MaintainReplyListener {}

    public MaintainReplyDialog(Context context, MaintainReplyListener listener) {
        super(context);
        // Inflated with a null parent, so the root's layout params are ignored; width and height
        // are set on the window below instead.
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_maintain_reply, null);
        setContentView(view);

        /* 設置基本參數 */
        this.session = AppGlobals.getInstance();
        this.context = context;
        // Throws ClassCastException unless the context is an Activity. The Activity window is
        // needed for the touch flags.
        this.activity = (Activity) context;
        this.listener = listener;

        Window window = this.getWindow();
        if(window != null){
            WindowManager.LayoutParams params = window.getAttributes();
            // For example, a screen width of 1080 gives (int)(1080 * 0.9) = 972.
            params.width = (int)(session.getScreenWidth() * 0.9);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;

            // A transparent window background lets the rounded corners drawn by styleViews show.
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setAttributes(params);
        }

        bindViews(view);
    }

    /** 綁定 view、設定 listener */
    private void bindViews(View view) {
        background = view.findViewById(R.id.constraint_bg);
        topBar = view.findViewById(R.id.linear_top_bar);
        closeImage = view.findViewById(R.id.img_close);
        categoryRow = view.findViewById(R.id.linear_category);
        categoryText = view.findViewById(R.id.tv_category);
        repairRow = view.findViewById(R.id.linear_repair);
        repairText = view.findViewById(R.id.tv_repair);
        manufacturerRow = view.findViewById(R.id.linear_manufacturer);
        manufacturerText = view.findViewById(R.id.tv_manufacturer);
        dateRow = view.findViewById(R.id.linear_date);
        dateText = view.findViewById(R.id.tv_date);
        dateText.setText(DateTools.formatDate(date, "yyyy/MM/dd"));
        directionsInput = view.findViewById(R.id.et_directions);
        costInput = view.findViewById(R.id.et_cost);
        selectText = view.findViewById(R.id.tv_select);
        cancelText = view.findViewById(R.id.tv_cancel);
        confirmText = view.findViewById(R.id.tv_confirm);

        // Runs after every findViewById above, since both methods use these fields.
        bindClickListeners();
        styleViews();
    }

    /** 按鈕監聽 */
    private void bindClickListeners() {
        closeImage.setOnClickListener(this::onCloseClick);
        cancelText.setOnClickListener(this::onCancelClick);
        confirmText.setOnClickListener(this::onConfirmClick);

        categoryRow.setOnClickListener(v -> {});
        repairRow.setOnClickListener(v -> {});
        manufacturerRow.setOnClickListener(v -> {});
        dateRow.setOnClickListener(this::openDatePicker);
    }

    /** 設定外觀樣式 */
    private void styleViews() {
        // Resource dimensions come back in pixels. The buttons below use literal padding values
        // instead.
        float margin = context.getResources().getDimension(R.dimen.margin);
        float marginHalf = context.getResources().getDimension(R.dimen.margin_half);
        float marginQuarter = context.getResources().getDimension(R.dimen.margin_quarter);

        ViewStyler.with(context).backgroundColor("#FFFFFF").cornerRadius(10).applyTo(background);
        ViewStyler.with(context).backgroundColor("#1C7DB9").padding(marginHalf, marginHalf, margin, marginHalf).cornerRadii(10,10,0,0).applyTo(topBar);

        ViewStyler.with(context).cornerRadius(25).backgroundColor("#ADADAD").padding(8,8,12,12).applyTo(cancelText);
        ViewStyler.with(context).cornerRadius(25).backgroundColor("#1C7DB9").padding(8,8,12,12).applyTo(confirmText);

        ViewStyler.with(context).cornerRadius(5).stroke(1, "#B5BED3").padding(marginQuarter, marginQuarter, marginHalf, marginHalf).applyTo(new View[]{categoryRow, repairRow, manufacturerRow, dateRow});
        ViewStyler.with(context).cornerRadius(5).backgroundColor("#29A8AD").padding(marginQuarter, marginQuarter, marginHalf, marginHalf).applyTo(selectText);
    }

    private void onCloseClick(View view) {
        dismiss();
    }

    private void onCancelClick(View view) {
        dismiss();
    }

    private void onConfirmClick(View view) {
        dismiss();
    }

    /** 開啟日期選擇器 */
    private void openDatePicker(View view) {
        // The picker opens on the date currently held and reports the choice back through
        // onDateSelected.
        FastDatePicker picker = new FastDatePicker(context, date, "",  DateTools.currentTimestamp(8), this::onDateSelected);
        picker.show();
    }

    /** 當使用者選完日期後 callback */
    private void onDateSelected(String selectDate) {
        // The raw value is kept so that reopening the picker starts from the chosen date.
        date = selectDate;
        dateText.setText(DateTools.formatDate(selectDate, "yyyy/MM/dd"));
    }

    private void clearDialogFlag() {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    private void addDialogFlag() {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    /** 稍微延遲恢復 Activity 的觸控 */
    private void deferClearFlag() {
        // Touches on the Activity are restored 100 ms later on the main looper, not at once.
        new Handler(Looper.getMainLooper()).postDelayed(this::clearDialogFlag, 100);
    }

    @Override
    public void dismiss() {
        // runOnUiThread runs at once when already on the UI thread, so the restore is scheduled
        // before the dialog closes. Dialog.cancel also goes through dismiss, so a back press
        // restores touch too.
        activity.runOnUiThread(this::deferClearFlag);
        super.dismiss();
    }

    @Override
    public void show() {
        // The Activity stays untouchable until dismiss runs, so each show must be paired with a
        // dismiss.
        activity.runOnUiThread(this::addDialogFlag);
        super.show();
    }
}
