/*
 * Drives the refund bank-account panel of a student screen: it finds and styles the views, wires
 * their listeners, and moves between a read-only view and an edit form. The host calls loadBank,
 * which fetches the bank list, fills the code-to-name map and then loads the student's account
 * record. showRefundAccountData turns that record into a coloured status title and fills both the
 * text labels and the edit fields. A parent submits either a full account with a passbook photo
 * through a multipart upload or a "not provided" choice. A school user can approve or reject a
 * pending record. Each success reloads the record and returns the panel to read-only mode.
 */
package app.refund;

import android.app.Activity;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;

import app.api.UploadRequest;
import app.core.AppGlobals;
import app.core.AppLog;
import app.listener.ApiCallback;
import app.ui.StyledDialogBuilder;
import app.ui.ViewStyler;

import headshot.PermissionChecker;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import app.core2.AccountManager;
import app.core2.StudentRepository;
import user.ClassInfo;
import user.StudentInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * 退費帳戶區段。負責：
 * - 綁定/初始化 UI
 * - 顯示或編輯帳戶資料
 * - 透過 API 進行申請與審核
 */
public class RefundAccountSection {

    private static final String TAG = "RefundAccountSection";

    /**
     * 區段依賴的 Activity 能力。
     */
    public interface RefundActions {
        /**
         * The section reaches the server only through this API object and through the upload
         * request; the name getters below are used only in validateAndSubmit, to check the account
         * holder's name.
         */
        StdInfoApi getStudentApi();
        String getIdNo();
        String getStudentName();
        String getFatherName();
        String getMotherName();
        String getGuardian2Name();
        String getStudentNo();
        /**
         * isSchool picks the reviewer buttons (approve/reject) over the edit button in
         * showReadOnlyMode and is passed to the record query; isGuest makes the panel open
         * straight into edit mode when no record loads or when a record comes back with status
         * "3".
         */
        boolean isSchool();
        boolean isGuest();
        AppGlobals getAppGlobals();
        /**
         * Shown before loadRefundAccount, queryBranches, updateRefundAccount and uploads; the
         * matching hideProgress runs in their success and failure callbacks or in showError.
         */
        void showProgress(String message);
        void hideProgress();
        /**
         * Called after a successful "not provided" call, review or upload, before the result
         * dialog appears.
         */
        void onDataChanged();
        /**
         * Chosen by list position in showPicSourceDialog: 0 takes a photo, 1 picks one from the
         * gallery.
         */
        void onTakePhoto();
        void onPickPhoto();
    }

    private final Activity activity;
    private final RefundActions host;

    // Views
    private CardView hintCard;
    private LinearLayout refundLayout;
    private LinearLayout refundTitleLayout;
    private LinearLayout refundContentLayout;
    private LinearLayout refundInfoLayout;
    private LinearLayout picLayout;
    private AlleTextView titleText;
    private EditText bankNameEdit;
    private EditText branchEdit;
    private EditText branchNameEdit;
    private EditText bankEdit;
    private EditText accountEdit;
    private EditText nameEdit;
    private CheckBox provideCheck;
    private ImageView coverView;
    private ImageView chevronView;
    private CardView cancelCard;
    private CardView sendCard;
    private CardView rejectCard;
    private CardView passCard;
    private CardView editCard;
    private LinearLayout branchEditLayout;
    private LinearLayout actionLayout;
    private LinearLayout bankEditLayout;
    private LinearLayout branchLayout;
    private AlleTextView bankText;
    private AlleTextView branchText;
    private AlleTextView accountText;
    private AlleTextView nameText;
    private AlleTextView bankQuickSelect;
    private AlleTextView branchQuickSelect;
    private AlleTextView branchLineView;

    // State
    private JSONArray refundAccounts;
    /**
     * Raw bank JSON objects from the last loadBank; they feed the bank picker and are replaced as
     * a whole on each load.
     */
    private List bankList = new ArrayList();
    /**
     * Branch objects for the bank code that was last queried; replaced by queryBranches just
     * before the branch picker opens.
     */
    private List branchList = new ArrayList();
    /**
     * Maps a three-character bank code to its bank name so that typing a code fills the name;
     * filled in parseBankList, where a repeated code keeps the last name seen.
     */
    private final JSONObject bankCodes = new JSONObject();
    /**
     * Review status sent in the current approve/reject call; copied into verifyStatus only after
     * the user dismisses the success dialog.
     */
    private String pendingVerify;
    /**
     * Status of the loaded record ("0" pending, "1" passed, "2" not provided, "3" returned); stays
     * "" until a record loads, so the approve/reject buttons stay hidden until then.
     */
    private String verifyStatus = "";

    /**
     * The three steps must run in this order, because styling and listener setup read the fields
     * that bindViews assigns.
     */
    public RefundAccountSection(Activity activity, RefundActions host) {
        this.activity = activity;
        this.host = host;
        bindViews();
        setupStyles();
        bindListeners();
    }

    /**
     * Every lookup searches the activity's current layout, so the activity must have set its
     * content view before this section is built; otherwise these fields are null.
     */
    private void bindViews() {
        hintCard = (CardView) activity.findViewById(R.id.hintLayout);
        refundLayout = (LinearLayout) activity.findViewById(R.id.refundLayout);
        refundTitleLayout = (LinearLayout) activity.findViewById(R.id.refundTitleLayout);
        refundContentLayout = (LinearLayout) activity.findViewById(R.id.refundContentLayout);
        refundInfoLayout = (LinearLayout) activity.findViewById(R.id.refundInfoLayout);
        picLayout = (LinearLayout) activity.findViewById(R.id.picBtn);
        titleText = (AlleTextView) activity.findViewById(R.id.refundTitleText);
        branchNameEdit = (EditText) activity.findViewById(R.id.branchNameEdit);
        branchEdit = (EditText) activity.findViewById(R.id.branchEdit);
        accountEdit = (EditText) activity.findViewById(R.id.accountEdit);
        nameEdit = (EditText) activity.findViewById(R.id.nameEdit);
        provideCheck = (CheckBox) activity.findViewById(R.id.provideCheck);
        coverView = (ImageView) activity.findViewById(R.id.picView);
        cancelCard = (CardView) activity.findViewById(R.id.cancelBtn);
        sendCard = (CardView) activity.findViewById(R.id.sendBtn);
        rejectCard = (CardView) activity.findViewById(R.id.rejectBtn);
        passCard = (CardView) activity.findViewById(R.id.passBtn);
        editCard = (CardView) activity.findViewById(R.id.editBtn);
        branchEditLayout = (LinearLayout) activity.findViewById(R.id.branchEditLayout);
        actionLayout = (LinearLayout) activity.findViewById(R.id.actionLayout);
        bankText = (AlleTextView) activity.findViewById(R.id.bankText);
        branchText = (AlleTextView) activity.findViewById(R.id.branchText);
        accountText = (AlleTextView) activity.findViewById(R.id.accountText);
        nameText = (AlleTextView) activity.findViewById(R.id.nameText);
        chevronView = (ImageView) activity.findViewById(R.id.refundChev);
        bankQuickSelect = (AlleTextView) activity.findViewById(R.id.bankQuickSelect);
        branchQuickSelect = (AlleTextView) activity.findViewById(R.id.branchQuickSelect);
        bankEditLayout = (LinearLayout) activity.findViewById(R.id.bankEditLayout);
        bankEdit = (EditText) activity.findViewById(R.id.bankEdit);
        bankNameEdit = (EditText) activity.findViewById(R.id.bankNameEdit);
        branchLayout = (LinearLayout) activity.findViewById(R.id.layout_branch);
        branchLineView = (AlleTextView) activity.findViewById(R.id.layout_branch_line);
    }

    /**
     * Gives the six input fields a white rounded box with a grey border and gives the photo button
     * its own lighter frame.
     */
    private void setupStyles() {
        ViewStyler.with(activity)
            .backgroundColor("#ffffff").cornerRadius(5f)
            .stroke(1f, "#cccccc")
            .padding(5f, 5f, 5f, 5f)
            .applyTo(new View[]{bankEdit, bankNameEdit, branchEdit, branchNameEdit, accountEdit, nameEdit});
        ViewStyler.with(activity)
            .backgroundColor("#f4ffff")
            .stroke(1f, "#ebebeb")
            .padding(8f, 8f, 8f, 8f)
            .applyTo(picLayout);
    }

    private void bindListeners() {
        refundTitleLayout.setOnClickListener(this::toggleContent);
        provideCheck.setOnCheckedChangeListener(this::onProvideChecked);
        editCard.setOnClickListener(this::onEditClick);
        cancelCard.setOnClickListener(this::onCancelClick);
        sendCard.setOnClickListener(this::onSendClick);
        picLayout.setOnClickListener(this::onPicClick);
        passCard.setOnClickListener(this::confirmApprove);
        rejectCard.setOnClickListener(this::confirmReject);
        chevronView.setOnClickListener(this::onChevronClick);
        bankQuickSelect.setOnClickListener(this::onBankQuickSelect);
        branchQuickSelect.setOnClickListener(this::onBranchQuickSelect);
        // Setting text in code also fires this watcher, so both user input and
        // showRefundAccountData or the bank picker pass through it.
        bankEdit.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Acts only when the text is exactly three characters long: for "004" it updates
                // the branch row and, if bankCodes already holds "004", copies that bank name into
                // the name field. Two or four characters change nothing.
                if (s.length() == 3) {
                    String code = String.valueOf(s);
                    updateBranchVisibility(code);
                    if (bankCodes.has(code)) {
                        bankNameEdit.setText(bankCodes.optString(code));
                    }
                }
            }
            @Override public void afterTextChanged(Editable s) {}
        });
    }

    /**
     * Checking "not provided" hides the account form and shows the hint card; unchecking does the
     * reverse. Nothing is sent until the send button is pressed.
     */
    private void onProvideChecked(CompoundButton b, boolean isChecked) {
        if (isChecked) {
            hintCard.setVisibility(View.VISIBLE);
            refundInfoLayout.setVisibility(View.GONE);
        } else {
            hintCard.setVisibility(View.GONE);
            refundInfoLayout.setVisibility(View.VISIBLE);
        }
    }

    private void onEditClick(View v) { showEditMode(); }

    /**
     * Throws away unsaved edits by filling the fields again from the last loaded record, then
     * leaves edit mode; if no record has loaded, showRefundAccountData returns at once and only
     * the mode changes.
     */
    private void onCancelClick(View v) {
        try {
            showRefundAccountData(refundAccounts);
        } catch (JSONException e) {
            AppLog.debug(TAG, "cancelBtn setRefundAccount", e);
        }
        showReadOnlyMode();
    }

    /**
     * The checkbox decides which request goes out: the "not provided" call, or the full form after
     * validation.
     */
    private void onSendClick(View v) {
        if (this.provideCheck.isChecked()) {
            checkNoProvide();
        } else {
            validateAndSubmit();
        }
    }

    private void onPicClick(View v) { showPicSourceDialog(); }

    /**
     * Forwards to the title row's click handler, so the chevron and the title toggle the panel the
     * same way.
     */
    private void onChevronClick(View v) { this.refundTitleLayout.performClick(); }

    private void onBankQuickSelect(View v) { showBankPicker(); }

    /**
     * Uses whatever is typed in the bank-code field at the moment of the click, so the branch list
     * always matches the code shown, not the code last picked.
     */
    private void onBranchQuickSelect(View v) {
        queryBranches(bankEdit.getText().toString());
    }

    /**
     * Collapsing turns the chevron down here; expanding goes through showReadOnlyMode, which turns
     * it up, so the panel always opens in read-only mode.
     */
    private void toggleContent(View v) {
        if (refundContentLayout.getVisibility() == View.VISIBLE) {
            refundContentLayout.setVisibility(View.GONE);
            chevronView.setImageResource(R.drawable.icon_chevron_down);
        } else {
            refundContentLayout.setVisibility(View.VISIBLE);
            showReadOnlyMode();
        }
    }

    private void confirmApprove(View v) {
        StyledDialogBuilder.with(activity)
            .setCancelable(false)
            .setTitle(activity.getString(R.string.notice))
            .setMessageText("確定審核通過退費帳戶？")
            .setConfirmButton(activity.getString(R.string.confirm), this::approveRefund)
            .setCancelButton(activity.getString(R.string.cancel), null)
            .show();
    }

    /**
     * "1" is the status that showRefundAccountData labels as passed.
     */
    private void approveRefund(View d) {
        updateRefundAccount("1");
    }

    private void confirmReject(View v) {
        StyledDialogBuilder.with(activity)
            .setCancelable(false)
            .setTitle(activity.getString(R.string.notice))
            .setMessageText("確定審核退件退費帳戶？")
            .setConfirmButton(activity.getString(R.string.confirm), this::rejectRefund)
            .setCancelButton(activity.getString(R.string.cancel), null)
            .show();
    }

    /**
     * "3" is the status that showRefundAccountData labels as returned.
     */
    private void rejectRefund(View d) {
        updateRefundAccount("3");
    }

    // ── Load/show methods ──

    private void loadRefundAccount() {
        // Stores the returned array in refundAccounts so that cancel can restore it; a failure is
        // treated as "no application yet".
        host.getStudentApi().refundAccount(host.isSchool(), host.getStudentNo(), new StdInfoApi.ApiCallback() {
            @Override
            public void onSuccess(JSONArray data, JSONObject resp) {
                host.hideProgress();
                refundAccounts = data;
                try {
                    showRefundAccountData(data);
                } catch (JSONException e) {
                    AppLog.debug(TAG, "webapi_refund_account setRefundAccount", e);
                }
            }
            @Override
            public void onFailure(String err) {
                host.hideProgress();
                // The title falls back to the not-applied label, and only a guest gets the form
                // opened for a first application.
                titleText.setText("【尚未申請】");
                titleText.setTextColor(Color.parseColor("#CACACA"));
                if (host.isGuest()) {
                    refundContentLayout.setVisibility(View.VISIBLE);
                    showEditMode();
                }
            }
        });
    }

    public void showRefundLayout() {
        this.refundLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Public entry point; its success path chains into loadRefundAccount through parseBankList, so
     * the bank map is ready before the record's fields are filled.
     */
    public void loadBank() {
        host.getStudentApi().getRefundBank(new StdInfoApi.ApiCallback() {
            @Override
            public void onSuccess(JSONArray data, JSONObject resp) {
                try { parseBankList(data); } catch (JSONException e) {
                    AppLog.debug(TAG, "load setBank", e);
                }
            }
        });
    }

    /**
     * Glide loads the image asynchronously into the cover view; validateAndSubmit later reads
     * whatever drawable ends up there.
     */
    public void loadCover(String cover_url) {
        Glide.with(activity).load(cover_url).into(this.coverView);
    }

    /**
     * bankList is rebuilt on every call, but bankCodes is never cleared, so codes from earlier
     * loads stay in the map unless a new entry overwrites them.
     */
    private void parseBankList(JSONArray data) throws JSONException {
        bankList = new ArrayList();
        for (int i = 0; i < data.length(); i++) {
            JSONObject obj = data.getJSONObject(i);
            String name = obj.optString("bank_name");
            String no = obj.optString("bank_no");
            bankList.add(obj);
            bankCodes.put(no, name);
        }
        // Loading the record after the bank map keeps the order the watcher needs to resolve bank
        // names.
        loadRefundAccount();
    }

    // ── Private display methods ──

    private void updateBranchVisibility(String code) {
        // Bank code 700 has no branch, so its branch row and divider are hidden; validateAndSubmit
        // then skips the branch checks, and uploadRefundAccount sends empty branch fields.
        if ("700".equals(code)) {
            branchLayout.setVisibility(View.GONE);
            branchLineView.setVisibility(View.GONE);
        } else {
            branchLayout.setVisibility(View.VISIBLE);
            branchLineView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only the first record is shown; a null or empty array returns before any view is touched, so
     * the previous title and fields remain.
     */
    private void showRefundAccountData(JSONArray arry) throws JSONException {
        if (arry == null || arry.length() < 1) return;
        JSONObject info = arry.getJSONObject(0);
        String bankNo = info.optString("bank_no");
        String bankName = info.optString("bank_name");
        String branchName = info.optString("branch_name");
        String branchNo = info.optString("branch_no");
        updateBranchVisibility(bankNo);
        String account = info.optString("account");
        // Keeps the last five characters visible: "1234567890" becomes "*****67890".
        String accNo = maskAccount(account, 5);
        String accName = info.optString("acc_name");
        String base64 = info.optString("b64_acc_cover");
        verifyStatus = info.optString("verify");

        ForegroundColorSpan color;
        String label;
        // Statuses 0, 1 and 3 show holder, bank, branch and masked account with a status tag;
        // status 2 shows only its tag; any other value, including "", is labelled as not applied.
        switch (verifyStatus) {
            case "0":
                color = new ForegroundColorSpan(Color.parseColor("#E58778"));
                label = String.format("%s %s %s\n%s【待審核】", accName, bankName, branchName, accNo);
                break;
            case "1":
                color = new ForegroundColorSpan(Color.parseColor("#5E81BF"));
                label = String.format("%s %s %s\n%s【已通過】", accName, bankName, branchName, accNo);
                break;
            case "2":
                color = new ForegroundColorSpan(Color.parseColor("#18a5a5"));
                label = "【不便提供】";
                break;
            case "3":
                color = new ForegroundColorSpan(Color.parseColor("#E58778"));
                label = String.format("%s %s %s\n%s【已退回】", accName, bankName, branchName, accNo);
                break;
            default:
                color = new ForegroundColorSpan(Color.parseColor("#777777"));
                label = "【尚未申請】";
                break;
        }

        SpannableString str = new SpannableString(label);
        // The colour runs from the first 【 to the end of the label, which covers the status tag;
        // every label built above contains 【.
        str.setSpan(color, label.indexOf("【"), label.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        titleText.setText(str);

        // For status 2 only the checkbox is set, and the account fields keep whatever they held
        // before.
        if (verifyStatus.equals("2")) {
            provideCheck.setChecked(true);
        } else {
            provideCheck.setChecked(false);
            // Setting the code fires the watcher, which may fill the bank name from bankCodes; the
            // next line then overwrites it with the record's own name.
            bankEdit.setText(bankNo);
            bankNameEdit.setText(bankName);
            bankText.setText(String.format("%s %s", bankNo, bankName));
            branchNameEdit.setText(branchName);
            branchEdit.setText(branchNo);
            branchText.setText(String.format("%s %s", branchNo, branchName));
            accountEdit.setText(account);
            accountText.setText(account);
            nameEdit.setText(accName);
            nameText.setText(accName);
            Bitmap bitmap;
            try {
                // The data-URI prefix is stripped before decoding. A failed decode (no bitmap) is
                // only logged, and the previous image stays in coverView.
                bitmap = PermissionChecker.decodeBase64Bitmap(base64.replace("data:image/png;base64,", ""));
                if (bitmap != null) coverView.setImageBitmap(bitmap);
            } catch (Exception e) {
                AppLog.debug(TAG, "setRefundAccount decode cover", e);
            }
        }

        if (verifyStatus.equals("3") && host.isGuest()) {
            refundContentLayout.setVisibility(View.VISIBLE);
            showEditMode();
        }
        if (refundContentLayout.getVisibility() == View.VISIBLE) {
            showReadOnlyMode();
        }
    }

    /**
     * Swaps each read-only label for its input, shows the photo button, cancel and send, hides the
     * review and edit buttons, and unlocks the checkbox; showReadOnlyMode undoes each of these.
     */
    private void showEditMode() {
        this.chevronView.setImageResource(R.drawable.icon_chevron_up);
        this.bankText.setVisibility(View.GONE);
        this.branchText.setVisibility(View.GONE);
        this.accountText.setVisibility(View.GONE);
        this.nameText.setVisibility(View.GONE);
        this.bankQuickSelect.setVisibility(View.VISIBLE);
        this.bankEditLayout.setVisibility(View.VISIBLE);
        this.branchQuickSelect.setVisibility(View.VISIBLE);
        this.branchEditLayout.setVisibility(View.VISIBLE);
        this.accountEdit.setVisibility(View.VISIBLE);
        this.nameEdit.setVisibility(View.VISIBLE);
        this.coverView.setVisibility(View.VISIBLE);
        this.picLayout.setVisibility(View.VISIBLE);
        this.cancelCard.setVisibility(View.VISIBLE);
        this.sendCard.setVisibility(View.VISIBLE);
        this.rejectCard.setVisibility(View.GONE);
        this.passCard.setVisibility(View.GONE);
        this.editCard.setVisibility(View.GONE);
        this.provideCheck.setEnabled(true);
    }

    /**
     * Runs each time the panel expands and after cancel or a successful submit, so it also decides
     * which action buttons the current user sees.
     */
    private void showReadOnlyMode() {
        this.chevronView.setImageResource(R.drawable.icon_chevron_up);
        this.bankText.setVisibility(View.VISIBLE);
        this.branchText.setVisibility(View.VISIBLE);
        this.accountText.setVisibility(View.VISIBLE);
        this.nameText.setVisibility(View.VISIBLE);
        this.bankQuickSelect.setVisibility(View.GONE);
        this.bankEditLayout.setVisibility(View.GONE);
        this.branchQuickSelect.setVisibility(View.GONE);
        this.branchEditLayout.setVisibility(View.GONE);
        this.accountEdit.setVisibility(View.GONE);
        this.nameEdit.setVisibility(View.GONE);
        this.coverView.setVisibility(View.VISIBLE);
        this.picLayout.setVisibility(View.GONE);
        this.cancelCard.setVisibility(View.GONE);
        this.sendCard.setVisibility(View.GONE);
        if (host.isSchool()) {
            StudentInfo studentInfo = StudentRepository.getInstance(activity).findByIdno(host.getIdNo());
            ClassInfo classInfo = AccountManager.getInstance().getClassInfo();
            // The two fallbacks differ ("-1" against "-2"), so a missing student record or a
            // missing selected class can never count as a match.
            String studentClassCode = studentInfo != null ? studentInfo.getGrade().concat(studentInfo.getClassNo()) : "-1";
            String selectedClassCode = classInfo != null ? classInfo.getClassId() : "-2";
            // Review buttons appear only for a pending record and only when the teacher's selected
            // class equals the student's grade followed by class number, for example grade "3" and
            // class "05" against class id "305".
            if (this.verifyStatus.equals("0") && selectedClassCode.equals(studentClassCode)) {
                this.rejectCard.setVisibility(View.VISIBLE);
                this.passCard.setVisibility(View.VISIBLE);
            } else {
                this.rejectCard.setVisibility(View.GONE);
                this.passCard.setVisibility(View.GONE);
            }
            this.editCard.setVisibility(View.GONE);
        } else {
            this.editCard.setVisibility(View.VISIBLE);
            this.rejectCard.setVisibility(View.GONE);
            this.passCard.setVisibility(View.GONE);
        }
        this.provideCheck.setEnabled(false);
    }

    // ── Dialog methods ──

    private void showBankPicker() {
        // Picking a bank fills code and name together; the code change also fires the watcher, and
        // the branch row is then updated again directly.
        AccountListDialog.show(activity, bankList, false, obj -> {
            String code = obj.optString("bank_no");
            String name = obj.optString("bank_name");
            bankEdit.setText(code);
            bankNameEdit.setText(name);
            updateBranchVisibility(code);
        });
    }

    private void showBranchPicker() {
        // Fills only the branch fields; the branch list came from the bank code that was typed
        // when the branch button was pressed.
        AccountListDialog.show(activity, branchList, true, obj -> {
            branchEdit.setText(obj.optString("branch_no"));
            branchNameEdit.setText(obj.optString("branch_name"));
        });
    }

    private void showPicSourceDialog() {
        // The order of these two entries must match the indexes 0 and 1 handled in the choice
        // callback below.
        JSONArray xopt = new JSONArray();
        try {
            xopt.put(new JSONObject().put("text", "相機"));
            xopt.put(new JSONObject().put("text", "圖片庫"));
        } catch (JSONException e) {
            AppLog.debug(TAG, "selectPic build items", e);
        }
        StyledDialogBuilder.with(activity)
            .setTitle("請選擇照片來源")
            .setJsonTextChoices(xopt, (dialog, which, item) -> {
                switch (which) {
                    case 0: host.onTakePhoto(); break;
                    case 1: host.onPickPhoto(); break;
                }
            })
            .showChoiceDialog();
    }

    /**
     * Hides progress itself, so callers need not; a null error becomes the generic error string
     * before trimming.
     */
    private void showError(String err) {
        host.hideProgress();
        try {
            if (err == null) err = activity.getString(R.string.unkoown_error);
            // Shows only the text after the first colon: "E12:timeout" becomes "timeout", and text
            // with no colon is shown in full because indexOf gives -1.
            String msg = err.substring(err.indexOf(":") + 1);
            StyledDialogBuilder.with(activity)
                .setTitle(activity.getString(R.string.error))
                .setMessageText(msg)
                .setConfirmButton(activity.getString(R.string.confirm), null)
                .show();
        } catch (Exception e) {
            AppLog.debug(TAG, "showError", e);
        }
    }

    /**
     * Success needs the first item's "value" to be 1; an empty array or a missing value gives 0
     * and shows the failure dialog.
     */
    private void showApplyResultData(JSONArray arry) throws JSONException {
        int val = 0;
        if (arry.length() > 0) {
            val = arry.getJSONObject(0).optInt("value");
        }
        if (val == 1) {
            StyledDialogBuilder.with(activity)
                .setCancelable(false)
                .setTitle(activity.getString(R.string.notice))
                .setMessageText("申請成功")
                .setConfirmButton(activity.getString(R.string.confirm), v -> {
                    host.showProgress("資料處理中");
                    loadRefundAccount();
                    showReadOnlyMode();
                })
                .show();
        } else {
            StyledDialogBuilder.with(activity)
                .setTitle(activity.getString(R.string.error))
                .setMessageText("申請失敗")
                .setConfirmButton(activity.getString(R.string.confirm), null)
                .show();
        }
    }

    private void showReviewSuccess(JSONArray arry) {
        StyledDialogBuilder.with(activity)
            .setCancelable(false)
            .setTitle(activity.getString(R.string.notice))
            .setMessageText("審核成功")
            .setConfirmButton(activity.getString(R.string.confirm), v -> {
                // Applying the new status before showReadOnlyMode hides the approve/reject buttons
                // at once, since the status is no longer "0", while the reload is still running.
                verifyStatus = pendingVerify;
                host.showProgress("資料處理中");
                loadRefundAccount();
                showReadOnlyMode();
            })
            .show();
    }

    // ── API calls ──

    private void queryBranches(String bankNo) {
        // On success the full list replaces branchList and the picker opens; on failure showError
        // reports the message after hiding progress.
        host.showProgress("資料處理中");
        host.getStudentApi().getBranchList(bankNo, new StdInfoApi.ApiCallback() {
            @Override
            public void onSuccess(JSONArray data, JSONObject resp) {
                host.hideProgress();
                List list = new ArrayList();
                for (int i = 0; i < data.length(); i++) {
                    list.add(data.optJSONObject(i));
                }
                branchList = list;
                showBranchPicker();
            }
            @Override
            public void onFailure(String err) {
                host.hideProgress();
                showError(err);
            }
        });
    }

    /**
     * No progress indicator is shown for this call; the host is told about the change before the
     * success or failure dialog.
     */
    private void checkNoProvide() {
        host.getStudentApi().refundNoProvide(new StdInfoApi.ApiCallback() {
            @Override
            public void onSuccess(JSONArray data, JSONObject resp) {
                host.onDataChanged();
                try {
                    showApplyResultData(data);
                } catch (JSONException e) {
                    AppLog.debug(TAG, "refundNoProvide setNoProvide", e);
                }
            }
            @Override
            public void onFailure(String err) {
                showError(err);
            }
        });
    }

    /**
     * The status is saved in pendingVerify first, so the success dialog can apply it after the
     * call returns.
     */
    private void updateRefundAccount(final String st) {
        host.showProgress("資料處理中");
        pendingVerify = st;
        host.getStudentApi().updateRefundAccount(host.getStudentNo(), st, new StdInfoApi.ApiCallback() {
            @Override
            public void onSuccess(JSONArray data, JSONObject resp) {
                host.hideProgress();
                host.onDataChanged();
                showReviewSuccess(data);
            }
            @Override
            public void onFailure(String err) {
                host.hideProgress();
                showError(err);
            }
        });
    }

    /**
     * Checks run in order and stop at the first failure with a toast: bank name, bank code, branch
     * name and code (only while the branch row is visible), account, holder name, digits in the
     * name, and finally the photo.
     */
    private void validateAndSubmit() {
        if (bankNameEdit.getText().length() < 1) {
            Toast.makeText(activity, "請輸入銀行", Toast.LENGTH_LONG).show();
            return;
        }
        if (bankEdit.getText().length() < 1) {
            Toast.makeText(activity, "請輸入銀行代號", Toast.LENGTH_LONG).show();
            return;
        }
        if (branchNameEdit.getText().length() < 1 && branchLayout.getVisibility() == View.VISIBLE) {
            Toast.makeText(activity, "請輸入分行", Toast.LENGTH_LONG).show();
            return;
        }
        if (branchEdit.getText().length() < 1 && branchLayout.getVisibility() == View.VISIBLE) {
            Toast.makeText(activity, "請輸入分行代號", Toast.LENGTH_LONG).show();
            return;
        }
        if (accountEdit.getText().length() < 1) {
            Toast.makeText(activity, "請輸入帳號", Toast.LENGTH_LONG).show();
            return;
        }
        if (nameEdit.getText().length() < 1) {
            Toast.makeText(activity, "請輸入戶名", Toast.LENGTH_LONG).show();
            return;
        }
        // The name field is rewritten trimmed, but the digit check below still tests the untrimmed
        // text; later reads of the field get the trimmed value.
        String trimmed = nameEdit.getText().toString();
        nameEdit.setText(trimmed.trim());
        // The pattern asks for exactly as many non-digits as the text has characters, so any digit
        // fails: "Lin3" has length 4, and [^0-9]{4} does not match.
        if (!Pattern.matches(String.format("[^0-9]{%s}", trimmed.length()), trimmed)) {
            Toast.makeText(activity, "戶名不得含有數字", Toast.LENGTH_LONG).show();
            return;
        }
        // An empty cover view blocks the submission; otherwise its bitmap is what gets uploaded.
        if (coverView.getDrawable() == null) {
            Toast.makeText(activity, "請拍照或選擇存摺封面相片", Toast.LENGTH_LONG).show();
        } else {
            Bitmap bitmap = ((BitmapDrawable) coverView.getDrawable()).getBitmap();
            String name = nameEdit.getText().toString();
            // If the holder name matches none of the student, father, mother or second guardian
            // names, the user must confirm before the upload; a match uploads at once.
            if (!name.equals(host.getStudentName()) && !name.equals(host.getFatherName())
                    && !name.equals(host.getMotherName()) && !name.equals(host.getGuardian2Name())) {
                String msg = String.format(
                    "戶名與%s、%s、監護人1、監護人2不相符，是否繼續提交資料？",
                    host.getAppGlobals().getRelationCode("1"),
                    host.getAppGlobals().getRelationCode("2"));
                StyledDialogBuilder.with(activity)
                    .setTitle(activity.getString(R.string.notice))
                    .setMessageText(msg)
                    .setConfirmButton(activity.getString(R.string.confirm),
                        (v) -> uploadRefundAccount(bitmap))
                    .setCancelButton(activity.getString(R.string.cancel), null)
                    .show();
            } else {
                uploadRefundAccount(bitmap);
            }
        }
    }

    /**
     * Progress is shown before the network check, so the offline branch must hide it again.
     */
    private void uploadRefundAccount(Bitmap bitmap) {
        host.showProgress("資料處理中");
        if (host.getAppGlobals().isNetworkAvailable(activity)) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("bank_no", bankEdit.getText().toString());
                // Bank, branch and holder names are URL-encoded as UTF-8, while codes and the
                // account number are sent as typed.
                obj.put("bank_name", URLEncoder.encode(bankNameEdit.getText().toString(), "utf-8"));
                // Bank code 700 sends empty branch fields even if branch text was left over from
                // an earlier bank.
                if (!"700".equals(bankEdit.getText().toString())) {
                    obj.put("branch_no", branchEdit.getText().toString());
                    obj.put("branch_name", URLEncoder.encode(branchNameEdit.getText().toString(), "utf-8"));
                } else {
                    obj.put("branch_no", "");
                    obj.put("branch_name", "");
                }
                obj.put("account", accountEdit.getText().toString());
                obj.put("account_name", URLEncoder.encode(nameEdit.getText().toString(), "utf-8"));
                // the student whose record is open (a school user's edit names no child of its own)
                obj.put("stdno", host.getStudentNo());
                // The remaining keys are upload options passed to the server unchanged.
                obj.put("max_size", 30720);
                obj.put("parse", "true");
                obj.put("db", "false");
                obj.put("file", "true");
                obj.put("scope", "public");
                obj.put("overwrite", "false");
            } catch (Exception e) {
                AppLog.debug(TAG, "uploadData build object", e);
            }
            // The bitmap is first written to a temporary PNG file, and that file is uploaded with
            // the form object and the access token; the result comes back through UploadContext.
            new UploadRequest(new UploadContext()).upload(
                "refund_account_parent_apply",
                host.getAppGlobals().getTargetUrlBase(),
                "web-stdcharge/service/oauth_upload/refund_account_parent_apply/parse",
                obj,
                host.getAppGlobals().getAccessToken(),
                PermissionChecker.saveBitmapToTemp(activity, bitmap, "refund_account_parent_apply.png"));
        } else {
            host.hideProgress();
            Toast.makeText(activity, R.string.no_network, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Wraps the activity so one object serves the upload as both its Context and its result
     * callback, with access to this section's views and host.
     */
    private class UploadContext extends ContextWrapper implements ApiCallback {
        UploadContext() {
            super(RefundAccountSection.this.activity);
        }

        @Override
        public void onSuccess2(String module_name, String action_id, JSONObject jret, JSONArray jdata) {
            // Success takes the same steps as the "not provided" path: notify the host, hide
            // progress, then reload and show read-only after the dialog.
            host.onDataChanged();
            host.hideProgress();
            StyledDialogBuilder.with(activity)
                .setCancelable(false)
                .setTitle(activity.getString(R.string.notice))
                .setMessageText("申請成功")
                .setConfirmButton(activity.getString(R.string.confirm), v -> {
                    host.showProgress("資料處理中");
                    loadRefundAccount();
                    showReadOnlyMode();
                })
                .show();
        }

        @Override
        public void onFailure(String module_name, String action_id, JSONObject jret) {
            host.hideProgress();
            // Without a "message" key the generic error string is used; either way, only the text
            // after the first colon is shown, as in showError.
            String msg = jret.has("message") ? jret.optString("message") : activity.getString(R.string.unkoown_error);
            String trimmed = msg.substring(msg.indexOf(":") + 1);
            StyledDialogBuilder.with(activity)
                .setTitle(activity.getString(R.string.error))
                .setMessageText(trimmed)
                .setConfirmButton(activity.getString(R.string.confirm), null)
                .show();
        }
    }

    // 只保留末 showCount 碼，其餘以 * 遮蔽
    private String maskAccount(String accNo, int showCount) {
        String masked = "";
        // split("") gives one string per character, so the first length minus showCount entries
        // become "*"; an account shorter than showCount is returned unmasked, and an empty one
        // returns "".
        String[] chars = accNo.split("");
        for (int i = 0; i < chars.length - showCount; i++) {
            chars[i] = "*";
        }
        for (int i = 0; i < chars.length; i++) {
            masked = masked.concat(chars[i]);
        }
        return masked;
    }
}
