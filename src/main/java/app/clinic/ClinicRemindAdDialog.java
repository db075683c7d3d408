/*
 * Shows a full-screen, non-cancelable reminder with the number of children and outstanding recheck
 * forms. It offers a button that opens the clinic list screen and a checkbox that records whether
 * to stop reminding. The window is stretched edge to edge, and the root layout is padded by the
 * system bar insets so content stays clear of the bars. Checkbox changes are written to the
 * clinicPrefs preferences, together with a string snapshot of the form list.
 */
package app.clinic;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import app.core.AppGlobals;
import app.ui.ViewStyler;

import app.feature.FeatureFlags;

import java.util.List;

import tw.com.gartavan.app.scss12.schapp.models.stdhealth.clinic.ClinicListActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.OutLineTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class ClinicRemindAdDialog extends Dialog {
    private final String tag = "ClinicRemindAdDialog";
    private Context context;
    private final AppGlobals config;

    private ConstraintLayout dialogLayout;
    private ImageView adImage, adCloseBtn;
    private OutLineTextView tvCount;
    private AlleTextView btnGotoFormList;
    private CheckBox checkboxNotice;


    /**
     * Raw lists: only their sizes are shown, and clinicList's toString is what gets stored when
     * the checkbox is ticked.
     */
    private List students;
    private List clinicList;

    public ClinicRemindAdDialog(Context context, List students,List clinicList) {
        super(context);
        setContentView(R.layout.dialog_clinic_remind_ad); // 對應 XML 檔名

        this.context = context;
        this.config = AppGlobals.getInstance();
        this.students = students;
        this.clinicList = clinicList;
        setupWindow();
    }

    private void setupWindow() {
        setCancelable(false);
        Window window = getWindow();
        if (window != null) {
            // 內容延伸至系統列區域
            WindowCompat.setDecorFitsSystemWindows(window, false);

            int width = WindowManager.LayoutParams.MATCH_PARENT;
            int height = WindowManager.LayoutParams.MATCH_PARENT;

            // 設定透明背景（Dialog）
            window.setBackgroundDrawableResource(android.R.color.transparent);

            // 設定寬高（全螢幕）
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.width = width;
            layoutParams.height = height;
            window.setAttributes(layoutParams);

            // Below Android 11 (API 30), the legacy immersive flags hide the status and navigation
            // bars; on newer versions no flags are set here.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                window.getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                );
            }
        }


        bindViews();
        bindListeners();

        // Feature flag 3 decides whether the ad drawable is shown; otherwise the image view is
        // cleared.
        if(FeatureFlags.isEnabled(3)) {
            adImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_clinic_remind_ads));
        }else{
            adImage.setImageDrawable(null);
        }

        // For example, 2 students and 3 forms give "尚有2位子女(3張複檢單)"; both lists must be non-null.
        tvCount.setText(String.format("尚有%s位子女(%s張複檢單)",students.size(),clinicList.size()));
    }

    private void bindViews() {
        dialogLayout = findViewById(R.id.dialog_layout);

        tvCount = findViewById(R.id.tv_count);
        btnGotoFormList = findViewById(R.id.btn_goto_form_list);
        checkboxNotice = findViewById(R.id.checkbox_notice);
        adImage = findViewById(R.id.img_ad);
        adCloseBtn = findViewById(R.id.img_ad_close);

        // Because the decor no longer fits system windows, this listener pads the root by the
        // system bar insets. Returning CONSUMED stops the insets from being passed on to child
        // views.
        ViewCompat.setOnApplyWindowInsetsListener(dialogLayout, (view, insets) -> {
            Insets systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());

            view.setPadding(
                    systemBarsInsets.left,
                    systemBarsInsets.top,
                    systemBarsInsets.right,
                    systemBarsInsets.bottom
            );

            return WindowInsetsCompat.CONSUMED;
        });


        ViewStyler.with(context)
                .backgroundColors("#ED9E20","#CD7E00")
                .cornerRadius(20.0F)
                .paddingAll(18.0F)
                .applyTo(btnGotoFormList);

    }

    private void bindListeners() {
        adCloseBtn.setOnClickListener(view -> { onCloseClicked(view);});
        btnGotoFormList.setOnClickListener(view -> { onGotoFormListClicked(view);});
        checkboxNotice.setOnCheckedChangeListener((compoundButton, b) -> {onNoticeCheckedChanged(compoundButton,b); });
    }

    private void onCloseClicked(View v) {
        dismiss();
    }

    /**
     * Starts the clinic list screen from the dialog's context, then closes the reminder.
     */
    private void onGotoFormListClicked(View v) {
        Intent intent = new Intent(context , ClinicListActivity.class);
        context.startActivity(intent);
        dismiss();
    }

    private void onNoticeCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Ticking stores the current form list and doNotNotice true; unticking blanks the list and
        // stores false, so a saved non-empty list goes with doNotNotice true.
        if (b) {
            saveSetting("clinicList",clinicList.toString());
            saveSetting("doNotNotice",true);
        } else {
            saveSetting("clinicList","");
            saveSetting("doNotNotice",false);
        }
    }

    /**
     * Each call opens its own editor and writes one key with apply, which persists asynchronously.
     * A Boolean is stored as a boolean and every other value is cast to String, so any other type
     * would throw ClassCastException.
     */
    private void saveSetting(String key, Object val) {
        SharedPreferences prefsSaver = context.getSharedPreferences("clinicPrefs", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefsSaver.edit();
        if (val instanceof Boolean) {
            editor.putBoolean(key, (boolean) val);
        } else {
            editor.putString(key, (String) val);
        }
        editor.apply();

    }
}
