/*
 * Builds a modal Android dialog for adding or editing a student: an ID number is checked first,
 * then a form of name, birth date, registered and contact addresses, phone, seat number,
 * enrollment date and class is filled in. The dialog loads no data itself; it reports ID checks,
 * city choices, submit and cancel through Listener, and the host answers by calling public setters
 * such as showCheckResult, setDistList, setCityList and setClassList. Picker choices and dates are
 * kept in fields beside their views, and getFormData gathers them into one JSONObject. A passed ID
 * check or edit mode enables the form.
 */
package app.dialog2;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.core.AppGlobals;
import app.core.AppLog;

import app.date.DateTools;

import java.util.Calendar;

import app.ui.StyledDialogBuilder;
import app.ui.ViewStyler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * Non-cancelable dialog sized to 92% of the screen width; all views are bound and wired during
 * construction, so the public setters can be called right after new.
 */
public class StdAddStudentDialog extends Dialog {

    /**
     * Picks which of the two parallel address field sets a picker, setter or callback refers to;
     * every method taking it treats any value other than REG as CONTACT.
     */
    public enum AddressType {
        REG,
        CONTACT
    }

    /**
     * onCheckId receives a trimmed, non-blank ID; onAreaSelected fires after a city pick so the
     * host can load districts and call setDistList; onSubmit fires only after validateForm passes
     * and leaves the dialog open; onCancel runs just before dismiss.
     */
    public interface Listener {
        void onCheckId(String idno);
        void onAreaSelected(AddressType type, JSONObject area);
        void onSubmit(JSONObject formData);
        default void onCancel() {
        }
    }

    /**
     * Lets showPicker hand the chosen JSON item back to the per-field handler.
     */
    private interface ItemCallback {
        void onItemSelected(JSONObject item);
    }

    private final Context context;
    /**
     * May be null; every call site checks before calling it.
     */
    private final Listener listener;

    private EditText idnoEdit;
    private AlleTextView checkButton;
    private LinearLayout checkResultLayout;
    private ImageView checkResultImage;
    private AlleTextView checkResultTitle;
    private AlleTextView checkResultMsg;
    private LinearLayout formLayout;

    private EditText stdNoEdit;
    private EditText nameEdit;
    private EditText regAddrEdit;
    private EditText contactAddrEdit;
    private EditText phoneEdit;
    private EditText noEdit;

    private AlleTextView labelIdno;
    private AlleTextView labelStdNo;
    private AlleTextView labelName;
    private AlleTextView labelBirth;
    private AlleTextView labelReg;
    private AlleTextView labelContact;
    private AlleTextView labelPhone;
    private AlleTextView labelEnroll;
    private AlleTextView labelClass;
    private AlleTextView labelNo;

    private LinearLayout layoutBirth;
    private LinearLayout layoutEnroll;
    private AlleTextView birthText;
    private AlleTextView enrollText;

    private LinearLayout layoutRegCity;
    private LinearLayout layoutRegDist;
    private LinearLayout layoutContactCity;
    private LinearLayout layoutContactDist;
    private LinearLayout layoutClass;

    private AlleTextView regCityText;
    private AlleTextView regDistText;
    private AlleTextView contactCityText;
    private AlleTextView contactDistText;
    private AlleTextView classText;
    private CheckBox sameAddressBox;

    private AlleTextView cancelButton;
    private AlleTextView confirmButton;

    /**
     * Null until the host supplies them; showPicker shows a toast instead of opening on a null or
     * empty list.
     */
    private JSONArray cityList;
    private JSONArray regDistList;
    private JSONArray contactDistList;
    private JSONArray classList;

    /**
     * Null means nothing chosen; validateForm requires the registered pair and checks the contact
     * pair only when the same-address box is unchecked.
     */
    private JSONObject regCity;
    private JSONObject regDist;
    private JSONObject contactCity;
    private JSONObject contactDist;
    private JSONObject classItem;

    /**
     * Empty until a date is chosen or set; setBirthday turns null into "", so length checks on
     * these fields are safe.
     */
    private String birthday = "";
    private String enrollDate = "";
    private boolean sameAddress = false;
    private boolean editMode = false;

    public StdAddStudentDialog(Context context, Listener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
        // Android requires window features to be requested before setContentView, so this order
        // must stay.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_std_add_student);
        // Back press and outside touch do not close the dialog, so the cancel button is the path
        // that notifies onCancel.
        setCancelable(false);

        Window window = getWindow();
        if (window != null) {
            // Transparent window background lets the rounded white background set in
            // applyBackgrounds show its corners.
            window.setBackgroundDrawableResource(android.R.color.transparent);
            WindowManager.LayoutParams params = window.getAttributes();
            // For a 1080-pixel-wide screen this is 1080 * 0.92 = 993.6, truncated by the cast to
            // 993.
            params.width = (int) (AppGlobals.getInstance().getScreenWidth() * 0.92);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
        }

        // Runs after setContentView so every findViewById in init finds its view.
        init();
    }

    /**
     * Depends on bindViews having filled the view fields; init calls it after bindViews.
     */
    private void applyBackgrounds() {
        ViewStyler.with(context)
                .backgroundColor("#FFFFFF")
                .cornerRadius(8.0f)
                .applyTo(findViewById(R.id.layout_root));

        styleDefaultBox(idnoEdit);
        ViewStyler.with(context).backgroundColors("#4E82E6", "#3E72D6").cornerRadius(3.0f).applyTo(checkButton);
        ViewStyler.with(context).backgroundColor("#F0F0F0").cornerRadius(4.0f).applyTo(checkResultLayout);

        styleDefaultBox(stdNoEdit);
        styleDefaultBox(nameEdit);
        styleDefaultBox(regAddrEdit);
        styleDefaultBox(contactAddrEdit);
        styleDefaultBox(phoneEdit);
        styleDefaultBox(noEdit);

        styleLightBorderBox(layoutBirth);
        styleLightBorderBox(layoutEnroll);
        styleGrayBorderBox(layoutRegCity);
        styleGrayBorderBox(layoutRegDist);
        styleGrayBorderBox(layoutContactCity);
        styleGrayBorderBox(layoutContactDist);
        styleGrayBorderBox(layoutClass);

        ViewStyler.with(context).backgroundColors("#AFAFAF", "#9F9F9F").cornerRadius(50.0f).applyTo(cancelButton);
        ViewStyler.with(context).backgroundColors("#007BA1", "#209BC1").cornerRadius(50.0f).applyTo(confirmButton);
    }

    private void bindViews() {
        idnoEdit = findViewById(R.id.et_idno);
        checkButton = findViewById(R.id.btn_check);
        checkResultLayout = findViewById(R.id.layout_check_result);
        checkResultImage = findViewById(R.id.img_check_result);
        checkResultTitle = findViewById(R.id.tv_check_result_title);
        checkResultMsg = findViewById(R.id.tv_check_result_msg);
        formLayout = findViewById(R.id.layout_form);

        stdNoEdit = findViewById(R.id.et_stdno);
        nameEdit = findViewById(R.id.et_name);
        regAddrEdit = findViewById(R.id.et_reg_addr);
        contactAddrEdit = findViewById(R.id.et_contact_addr);
        phoneEdit = findViewById(R.id.et_phone);
        noEdit = findViewById(R.id.et_no);

        labelIdno = findViewById(R.id.tv_label_idno);
        labelStdNo = findViewById(R.id.tv_label_stdno);
        labelName = findViewById(R.id.tv_label_name);
        labelBirth = findViewById(R.id.tv_label_birth);
        labelReg = findViewById(R.id.tv_label_reg);
        labelContact = findViewById(R.id.tv_label_contact);
        labelPhone = findViewById(R.id.tv_label_phone);
        labelEnroll = findViewById(R.id.tv_label_enroll);
        labelClass = findViewById(R.id.tv_label_class);
        labelNo = findViewById(R.id.tv_label_no);

        layoutBirth = findViewById(R.id.layout_birth);
        layoutEnroll = findViewById(R.id.layout_enroll);
        birthText = findViewById(R.id.tv_birth);
        enrollText = findViewById(R.id.tv_enroll);

        layoutRegCity = findViewById(R.id.layout_reg_city);
        layoutRegDist = findViewById(R.id.layout_reg_dist);
        layoutContactCity = findViewById(R.id.layout_contact_city);
        layoutContactDist = findViewById(R.id.layout_contact_dist);
        layoutClass = findViewById(R.id.layout_class);

        regCityText = findViewById(R.id.tv_reg_city);
        regDistText = findViewById(R.id.tv_reg_dist);
        contactCityText = findViewById(R.id.tv_contact_city);
        contactDistText = findViewById(R.id.tv_contact_dist);
        classText = findViewById(R.id.tv_class);
        sameAddressBox = findViewById(R.id.cb_same_address);

        cancelButton = findViewById(R.id.tv_cancel);
        confirmButton = findViewById(R.id.tv_confirm);
    }

    /**
     * Only the seat number label gets the red asterisk from markRequiredLabel; the others are
     * plain text.
     */
    private void setLabels() {
        labelIdno.setText("身分證字號");
        labelStdNo.setText("幼生學號");
        labelName.setText("幼生姓名");
        labelBirth.setText("出生年月日");
        labelReg.setText("戶籍地址");
        labelContact.setText("聯絡地址");
        labelPhone.setText("聯絡電話");
        labelEnroll.setText("入學日期");
        labelClass.setText("編入班級");
        markRequiredLabel(labelNo, "座號");
    }

    private void setListeners() {
        checkButton.setOnClickListener(this::onCheckIdClick);
        layoutBirth.setOnClickListener(this::onBirthClick);
        layoutEnroll.setOnClickListener(this::onEnrollClick);
        layoutRegCity.setOnClickListener(this::onRegCityClick);
        layoutRegDist.setOnClickListener(this::onRegDistClick);
        layoutContactCity.setOnClickListener(this::onContactCityClick);
        layoutContactDist.setOnClickListener(this::onContactDistClick);
        layoutClass.setOnClickListener(this::onClassClick);
        sameAddressBox.setOnCheckedChangeListener(this::onSameAddressChanged);
        cancelButton.setOnClickListener(this::onCancelClick);
        confirmButton.setOnClickListener(this::onConfirmClick);
    }

    /**
     * A blank ID stops here with a toast; otherwise the result comes back later when the host
     * calls showCheckResult.
     */
    private void onCheckIdClick(View v) {
        String idno = getTrimmedText(idnoEdit);
        if (StringUtil.isBlank(idno)) {
            showToast("請輸入身分證字號");
            return;
        }
        if (listener != null) {
            listener.onCheckId(idno);
        }
    }

    private void onBirthClick(View v) {
        showDatePicker(true);
    }

    private void onEnrollClick(View v) {
        showDatePicker(false);
    }

    private void onRegCityClick(View v) {
        showCityPicker(AddressType.REG);
    }

    private void onRegDistClick(View v) {
        showDistPicker(AddressType.REG);
    }

    private void onContactCityClick(View v) {
        showCityPicker(AddressType.CONTACT);
    }

    private void onContactDistClick(View v) {
        showDistPicker(AddressType.CONTACT);
    }

    private void onClassClick(View v) {
        showClassPicker();
    }

    /**
     * Also reached on the first setChecked; init separately calls updateSameAddressState for the
     * starting state.
     */
    private void onSameAddressChanged(CompoundButton buttonView, boolean isChecked) {
        sameAddress = isChecked;
        updateSameAddressState();
    }

    /**
     * The listener is told before the dialog is dismissed.
     */
    private void onCancelClick(View v) {
        if (listener != null) {
            listener.onCancel();
        }
        dismiss();
    }

    /**
     * On success the dialog stays open; closing it after submit is up to the host.
     */
    private void onConfirmClick(View v) {
        String validationError = validateForm();
        if (validationError != null) {
            showToast(validationError);
            return;
        }
        if (listener != null) {
            listener.onSubmit(getFormData());
        }
    }

    // Dates are stored as yyyyMMdd; an existing value preselects the picker
    private void showDatePicker(final boolean isBirthday) {
        // Any value not exactly 8 characters long opens the picker on today; otherwise digits 5–6
        // of "03" become month 2, since Calendar months start at 0.
        Calendar calendar = Calendar.getInstance();
        String current = isBirthday ? birthday : enrollDate;
        if (current.length() == 8) {
            int year = Integer.parseInt(current.substring(0, 4));
            int month = Integer.parseInt(current.substring(4, 6)) - 1;
            int day = Integer.parseInt(current.substring(6, 8));
            calendar.set(year, month, day);
        }

        // The picker reports a zero-based month, passed unchanged to onDateSet.
        new DatePickerDialog(
                context,
                (view, year, month, dayOfMonth) -> onDateSet(isBirthday, year, month, dayOfMonth),
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
        ).show();
    }

    /**
     * The raw value goes into the field used for submission and the formatted one into the label,
     * so both always change together.
     */
    private void onDateSet(boolean isBirthday, int year, int month, int dayOfMonth) {
        String raw = DateTools.formatYmd(year, month, dayOfMonth);
        String display = DateTools.formatDate(raw, "YYY年MM月dd日");
        if (isBirthday) {
            birthday = raw;
            birthText.setText(display);
        } else {
            enrollDate = raw;
            enrollText.setText(display);
        }
    }

    /**
     * Both address types pick from the same city list.
     */
    private void showCityPicker(AddressType type) {
        showPicker("選擇縣市", cityList, item -> onCitySelected(type, item));
    }

    /**
     * The district list is null right after a city change until the host calls setDistList, so
     * opening it then only shows the empty-list toast.
     */
    private void showDistPicker(AddressType type) {
        JSONArray list = type == AddressType.REG ? regDistList : contactDistList;
        showPicker("選擇鄉鎮區", list, item -> onDistSelected(type, item));
    }

    private void showClassPicker() {
        showPicker("選擇班級", classList, this::onClassSelected);
    }

    /**
     * Items are labelled by their "name" key, and the callback receives the chosen JSONObject
     * itself.
     */
    private void showPicker(String title, JSONArray list, ItemCallback callback) {
        if (list == null || list.length() == 0) {
            showToast("尚無可選擇的項目");
            return;
        }
        StyledDialogBuilder.with(context)
                .setTitle(title)
                .setJsonChoices(list, "name", (dialog, pos, item) -> callback.onItemSelected(item))
                .showChoiceDialog();
    }

    // A new city invalidates the previously chosen district and its list
    private void onCitySelected(AddressType type, JSONObject item) {
        // The listener is called after the district state is reset, so a setDistList the host
        // makes inside onAreaSelected is not wiped by that reset.
        if (type == AddressType.REG) {
            regCity = item;
            regDist = null;
            regDistList = null;
            regCityText.setText(item.optString("name"));
            regDistText.setText("");
        } else {
            contactCity = item;
            contactDist = null;
            contactDistList = null;
            contactCityText.setText(item.optString("name"));
            contactDistText.setText("");
        }
        if (listener != null) {
            listener.onAreaSelected(type, item);
        }
    }

    /**
     * Choosing a district updates local state only; the host is not notified.
     */
    private void onDistSelected(AddressType type, JSONObject item) {
        if (type == AddressType.REG) {
            regDist = item;
            regDistText.setText(item.optString("name"));
        } else {
            contactDist = item;
            contactDistText.setText(item.optString("name"));
        }
    }

    private void onClassSelected(JSONObject item) {
        classItem = item;
        classText.setText(item.optString("name"));
    }

    // Copies the registered address into the contact fields and locks them while checked
    private void updateSameAddressState() {
        // The copy is a snapshot taken when the box is checked; later changes to the registered
        // fields are not carried over, and unchecking leaves the copied values in place. The
        // contact district list shares the registered list's JSONArray.
        if (sameAddress) {
            contactCity = regCity;
            contactDist = regDist;
            contactDistList = regDistList;
            contactCityText.setText(regCityText.getText());
            contactDistText.setText(regDistText.getText());
            contactAddrEdit.setText(getTrimmedText(regAddrEdit));
        }

        // With the box unchecked, as at init, this enables the contact fields at full opacity.
        layoutContactCity.setEnabled(!sameAddress);
        layoutContactDist.setEnabled(!sameAddress);
        contactAddrEdit.setEnabled(!sameAddress);

        float alpha = sameAddress ? 0.5f : 1.0f;
        layoutContactCity.setAlpha(alpha);
        layoutContactDist.setAlpha(alpha);
        contactAddrEdit.setAlpha(alpha);
    }

    /**
     * setViewTreeEnabled turns every child back on, so the contact fields are disabled again
     * afterwards while the same-address box is checked.
     */
    public void setFormEnabled(boolean enabled) {
        formLayout.setAlpha(enabled ? 1.0f : 0.4f);
        setViewTreeEnabled(formLayout, enabled);
        if (enabled && sameAddress) {
            layoutContactCity.setEnabled(false);
            layoutContactDist.setEnabled(false);
            contactAddrEdit.setEnabled(false);
        }
        confirmButton.setEnabled(enabled);
    }

    /**
     * Walks the view tree depth-first, applying the same flag to every descendant.
     */
    private void setViewTreeEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setViewTreeEnabled(group.getChildAt(i), enabled);
            }
        }
    }

    /**
     * Blocks editing by removing focus and click handling and drops the background so the field
     * reads as plain text; a null view is ignored.
     */
    private void lockField(EditText editText) {
        if (editText == null) {
            return;
        }
        editText.setFocusable(false);
        editText.setFocusableInTouchMode(false);
        editText.setClickable(false);
        editText.setBackground(null);
    }

    private void styleLightBorderBox(View view) {
        ViewStyler.with(context)
                .backgroundColor("#FFFFFF")
                .cornerRadius(3.0f)
                .stroke(1.0f, "#D8DEE2")
                .applyTo(view);
    }

    private void styleGrayBorderBox(View view) {
        ViewStyler.with(context)
                .backgroundColor("#FFFFFF")
                .cornerRadius(3.0f)
                .stroke(1.0f, "#BEBEBE")
                .applyTo(view);
    }

    private void styleDefaultBox(View view) {
        ViewStyler.with(context)
                .backgroundColor("#FFFFFF")
                .cornerRadius(3.0f)
                .stroke(1.0f, "#DDDDDD")
                .applyTo(view);
    }

    /**
     * For "座號" the builder holds "座號 *", length 4, so start is 3 and the red span covers only the
     * asterisk.
     */
    private void markRequiredLabel(AlleTextView textView, String label) {
        SpannableStringBuilder builder = new SpannableStringBuilder(label + " *");
        int start = builder.length() - 1;
        builder.setSpan(new ForegroundColorSpan(Color.parseColor("#C44848")), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(builder);
    }

    private void showToast(String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    // Returns the first validation message, or null when the form is valid
    private String validateForm() {
        // Checks run in this order and the first failure wins, so the toast names the earliest
        // missing field.
        if (StringUtil.isBlank(getTrimmedText(idnoEdit))) {
            return "請輸入身分證字號";
        }

        // In edit mode only the ID is required; all other fields pass as they are.
        if (editMode) {
            return null;
        }

        if (StringUtil.isBlank(getTrimmedText(nameEdit))) {
            return "請輸入幼生姓名";
        }
        if (StringUtil.isBlank(birthday)) {
            return "請選擇出生年月日";
        }
        if (regCity == null) {
            return "請選擇戶籍縣市";
        }
        if (regDist == null) {
            return "請選擇戶籍鄉鎮區";
        }
        if (StringUtil.isBlank(getTrimmedText(regAddrEdit))) {
            return "請輸入戶籍地址";
        }
        if (StringUtil.isBlank(getTrimmedText(phoneEdit))) {
            return "請輸入聯絡電話";
        }
        // Student number, enrollment date and class are never checked here.
        if (StringUtil.isBlank(getTrimmedText(noEdit))) {
            return "請輸入座號";
        }
        if (!sameAddress) {
            if (contactCity == null) {
                return "請選擇聯絡縣市";
            }
            if (contactDist == null) {
                return "請選擇聯絡鄉鎮區";
            }
            if (StringUtil.isBlank(getTrimmedText(contactAddrEdit))) {
                return "請輸入聯絡地址";
            }
        }
        return null;
    }

    private String getTrimmedText(EditText editText) {
        // A null Editable reads as "", so callers can test the result with isBlank directly.
        return editText.getText() == null ? "" : editText.getText().toString().trim();
    }

    public void setCityList(JSONArray cityList) {
        this.cityList = cityList;
    }

    /**
     * Called by the host, typically in response to onAreaSelected, to fill the district picker for
     * one address type.
     */
    public void setDistList(AddressType type, JSONArray distList) {
        if (type == AddressType.REG) {
            regDistList = distList;
        } else {
            contactDistList = distList;
        }
    }

    public void setClassList(JSONArray classList) {
        this.classList = classList;
    }

    /**
     * Green tint and text on success, red on failure; the same flag enables or disables the form.
     */
    public void showCheckResult(boolean success, String message) {
        checkResultLayout.setVisibility(View.VISIBLE);
        String color = success ? "#4F9B49" : "#C44848";
        checkResultImage.setColorFilter(Color.parseColor(color));
        checkResultTitle.setText(success ? "系統檢查通過" : "系統檢查未通過");
        checkResultTitle.setTextColor(Color.parseColor(color));
        checkResultMsg.setText(message);
        setFormEnabled(success);
    }

    /**
     * Passing false only stores the flag and changes no views.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        if (!editMode) {
            return;
        }

        AlleTextView title = findViewById(R.id.tv_dialog_title);
        if (title != null) {
            title.setText("編輯資料");
        }
        // setFormEnabled runs before lockField, so the student number field stays enabled but not
        // focusable or clickable.
        confirmButton.setText("儲存");
        setFormEnabled(true);
        checkButton.setVisibility(View.GONE);
        lockField(stdNoEdit);
    }

    public void setIdno(String idno) {
        idnoEdit.setText(idno == null ? "" : idno);
    }

    public void setStdNo(String stdNo) {
        stdNoEdit.setText(stdNo == null ? "" : stdNo);
    }

    public void setName(String name) {
        nameEdit.setText(name == null ? "" : name);
    }

    public void setSeatNo(String no) {
        noEdit.setText(no == null ? "" : no);
    }

    /**
     * Any non-null value is stored, but the label changes only for an 8-character value.
     */
    public void setBirthday(String birthday) {
        this.birthday = birthday == null ? "" : birthday;
        if (this.birthday.length() == 8) {
            birthText.setText(DateTools.formatDate(this.birthday, "YYY年MM月dd日"));
        }
    }

    /**
     * Null or wrong-length input is ignored and the previous date is kept.
     */
    public void setEnrollDate(String enrollDate) {
        if (enrollDate != null && enrollDate.length() == 8) {
            this.enrollDate = enrollDate;
            enrollText.setText(DateTools.formatDate(this.enrollDate, "YYY年MM月dd日"));
        }
    }

    public void setPhone(String phone) {
        phoneEdit.setText(phone == null ? "" : phone);
    }

    public void setRegAddr(String addr) {
        regAddrEdit.setText(addr == null ? "" : addr);
    }

    public void setContactAddr(String addr) {
        contactAddrEdit.setText(addr == null ? "" : addr);
    }

    /**
     * Despite the name, it sets either city. Unlike onCitySelected it neither clears the district
     * nor notifies the listener, so the host can prefill city and then district without starting a
     * reload.
     */
    public void setContactCity(AddressType type, JSONObject city) {
        if (city == null) {
            return;
        }
        if (type == AddressType.REG) {
            regCity = city;
            regCityText.setText(city.optString("name"));
        } else {
            contactCity = city;
            contactCityText.setText(city.optString("name"));
        }
    }

    public void setDistrict(AddressType type, JSONObject dist) {
        if (dist == null) {
            return;
        }
        if (type == AddressType.REG) {
            regDist = dist;
            regDistText.setText(dist.optString("name"));
        } else {
            contactDist = dist;
            contactDistText.setText(dist.optString("name"));
        }
    }

    /**
     * Null is ignored, keeping any earlier selection.
     */
    public void setClassItem(JSONObject item) {
        if (item == null) {
            return;
        }
        classItem = item;
        classText.setText(item.optString("name"));
    }

    /**
     * Missing selections are written as JSONObject.NULL so every key is always present; the
     * same-address flag is sent alongside the contact fields, which hold the copied values when it
     * is set.
     */
    public JSONObject getFormData() {
        JSONObject result = new JSONObject();
        try {
            result.put("idno", getTrimmedText(idnoEdit));
            result.put("stdno", getTrimmedText(stdNoEdit));
            result.put("name", getTrimmedText(nameEdit));
            result.put("birthday", birthday);
            result.put("reg_city", regCity == null ? JSONObject.NULL : regCity);
            result.put("reg_dist", regDist == null ? JSONObject.NULL : regDist);
            result.put("reg_addr", getTrimmedText(regAddrEdit));
            result.put("contact_city", contactCity == null ? JSONObject.NULL : contactCity);
            result.put("contact_dist", contactDist == null ? JSONObject.NULL : contactDist);
            result.put("contact_addr", getTrimmedText(contactAddrEdit));
            result.put("same_address", sameAddress);
            result.put("phone", getTrimmedText(phoneEdit));
            result.put("no", getTrimmedText(noEdit));
            result.put("enroll_date", enrollDate);
            result.put("class", classItem == null ? JSONObject.NULL : classItem);
        } catch (JSONException e) {
            // If a put throws, the error is logged and the partly filled object is still returned.
            AppLog.error("StdAddStudentDialog", "getFormData error", e);
        }
        return result;
    }
    /**
     * bindViews must come first because every later step uses the bound fields;
     * updateSameAddressState runs last to set the contact fields' enabled state and opacity.
     */
    private void init() {
        bindViews();
        setLabels();
        applyBackgrounds();
        setListeners();
        updateSameAddressState();
    }
}
