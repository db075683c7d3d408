/*
 * Shows a bottom-anchored form dialog for a record's name, registration number, country and city
 * selection and address, then posts it to one of four server endpoints chosen by the mode flags.
 * The constructor inflates the binding and runs initWindow, which styles the views, wires the
 * listeners and applies mode-specific titles and field locking through setupViews and fillFields.
 * initWindow then fills the region pickers from the list cached in ClmUtils, or fetches and caches
 * that list first when the cache is empty. The pickers set selectedCountry and selectedCity, whose
 * ids go into the request bodies. onSubmitClick validates the form in a fixed order and routes to
 * one submit method; each submit method builds a body and hands it to a post method that shows a
 * loading dialog and closes this dialog on success.
 */
package app.lornevex;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import app.common.ClmUtils;

import api.client.ApiRequest;

import app.core.AppLog;
import app.core.AppGlobals;

import app.ui.ViewStyler;
import app.ui.StyledDialogBuilder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.yunlinschapp.R;

import app.binding.LorneVexAddSchoolDialog;

/**
 * Both opening and closing slide vertically over 100 ms; see onStart and the dismiss override.
 */
public class LorneVexAddForSchoolDialog extends Dialog {

    private final String logTag = "LorneVexAddForSchoolDialog";
    private LorneVexAddSchoolDialog binding;
    private final AppGlobals appSession;
    private Context context;
    /**
     * Source record for pre-filling the form. submitEditSight writes the edited values back into
     * this same object before posting it.
     */
    private JSONObject sightData;
    /**
     * Each flag changes something. editMode locks the person fields and picks the edit endpoint.
     * createMode unlocks every field and starts with empty region pickers. authMode wins over both
     * in the title, the person-field visibility and the submit route. With all three false, the
     * form is read-only and submits through submitSightAuth.
     */
    private boolean editMode;
    private boolean createMode;
    private boolean authMode = false;
    /**
     * Created lazily by showLoading and reused, so there is at most one loading dialog per form.
     */
    private ProgressDialog loadingDialog;
    /**
     * Starts as empty arrays and objects rather than null, so length() and optString() calls work
     * before any selection. optString then yields an empty string for the ids.
     */
    private JSONArray countryList = new JSONArray();
    private JSONArray cityList = new JSONArray();
    private JSONObject selectedCountry = new JSONObject();
    private JSONObject selectedCity = new JSONObject();

    /**
     * Convenience form that leaves authMode off.
     */
    public LorneVexAddForSchoolDialog(Context context, boolean editMode, boolean createMode, JSONObject sightData) {
        this(context, editMode, createMode, sightData, false);
    }

    public LorneVexAddForSchoolDialog(
            Context context, boolean editMode, boolean createMode, JSONObject sightData, boolean authMode) {
        // setContentView must run before initWindow, because initWindow reads the binding's views
        // and the window.
        super(context);
        binding = LorneVexAddSchoolDialog.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        this.context = context;
        // appSession must be assigned before initWindow runs, since initWindow can reach
        // fetchCityList and the click guards through it.
        this.appSession = AppGlobals.getInstance();
        this.sightData = sightData;
        this.editMode = editMode;
        this.createMode = createMode;
        this.authMode = authMode;
        // Runs all view setup and the region lookup from inside the constructor. Every field that
        // setup reads is therefore assigned above.
        initWindow();
    }

    private void bindClickListeners() {
        binding.selectCountryBtn.setOnClickListener(v -> onCountryClick(v));
        binding.selectCityBtn.setOnClickListener(v -> onCityClick(v));
        binding.cancelBtn.setOnClickListener(v -> onCancelClick(v));
        binding.createBtn.setOnClickListener(v -> onSubmitClick(v));
    }

    private void setupViews() {
        // The title is set in three passes, and later passes override earlier ones. With editMode
        // and authMode both true, the auth title and button text win.
        binding.titleText.setText("新增安親班");
        if (editMode) {
            binding.titleText.setText("編輯安親班");
            binding.createBtn.setText("儲存");
        }
        // In auth mode the person name and phone rows are hidden. onSubmitClick matches this by
        // skipping the person checks when authMode is set.
        if (authMode) {
            binding.titleText.setText(createMode ? "新增安親班" : "確認安親班資料");
            binding.createBtn.setText("申請授權");
            binding.personNameLayout.setVisibility(View.GONE);
            binding.personPhoneLayout.setVisibility(View.GONE);

            // Assumes sightData is non-null in auth mode. An empty schname leaves
            // receiveSchoolText in its layout-defined state.
            String schname = sightData.optString("schname");
            if (!StringUtil.isBlank(schname)) {
                binding.receiveSchoolText.setText(String.format("受理學校：%s", schname));
                binding.receiveSchoolText.setVisibility(View.VISIBLE);
            }
        }
        // Runs after the title setup so it can apply the mode-based enabling and copy the record's
        // values into the fields.
        fillFields(sightData);

        // Checks every character of the inserted text against the whitelist. One bad character
        // rejects the whole insertion, because returning "" replaces the entire chunk. For
        // example, pasting "AB C" inserts nothing because of the space, while "AB-C" is accepted
        // unchanged, since returning null keeps the source as typed.
        InputFilter filter = ((source, start, end, dest, dstart, dend) -> {
            for (int i = start; i < end; i++) {
                String character = String.valueOf(source.charAt(i));
                String pattern = "^[a-zA-Z0-9\\u4e00-\\u9fa5()（）\\[\\]\\./_\\-]+$";
                if (!character.matches(pattern)) {
                    return "";
                }
            }
            return null;
        });
        // The phone field gets no filter. Its content is checked only at submit time by
        // ClmUtils.isMobileNumber.
        binding.lorneVexNameEditText.setFilters(new InputFilter[]{filter});
        binding.caseNumberEditText.setFilters(new InputFilter[]{filter});
        binding.addressEditText.setFilters(new InputFilter[]{filter});
        binding.personNameEditText.setFilters(new InputFilter[]{filter});
    }

    private void initWindow() {
        // With this off, the back key and outside touches do not close the form. It closes only
        // through the cancel button or a successful submit.
        this.setCancelable(false);
        Window window = this.getWindow();

        if (window != null) {
            WindowManager.LayoutParams attr = window.getAttributes();
            attr.width = ViewGroup.LayoutParams.MATCH_PARENT;
            attr.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            // The transparent window background lets the rounded top corners drawn by
            // applyBackgrounds show, instead of a square default frame.
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setAttributes(attr);
            // Bottom gravity plus full width gives the sheet placement that the slide-in in
            // onStart and the slide-out in dismiss are built around.
            window.setGravity(Gravity.BOTTOM);
        }

        // Styling and listeners come before setupViews, which may disable some of the same views
        // through fillFields.
        applyBackgrounds();
        bindClickListeners();
        setupViews();

        // An empty cache triggers a network fetch whose success path caches the result and then
        // calls populateRegion. Otherwise the cached list is used at once.
        if (ClmUtils.getCountries().length() < 1) {
            fetchCityList();
        } else {
            populateRegion();
        }
    }

    /**
     * Closes the dialog directly. The overridden dismiss() ends its animation here because calling
     * dismiss() again would re-enter the override and restart the animation.
     */
    private void dismissNow() {
        super.dismiss();
    }

    /**
     * The city list belongs to the chosen country, so the previous city selection is cleared. The
     * city label goes back to the same placeholder text that onSubmitClick treats as "no city
     * chosen".
     */
    private void onCountrySelected(DialogInterface dialog, int which, JSONObject item) {
        selectedCountry = item;
        // A country without a city_list key gets an empty list, so onCityClick will show the
        // choose-country hint.
        cityList = selectedCountry.has("city_list")
                ? selectedCountry.optJSONArray("city_list")
                : new JSONArray();
        binding.countryText.setText(selectedCountry.optString("country"));
        selectedCity = new JSONObject();
        binding.cityText.setText("區域");
    }

    private void onCountryClick(View view) {
        if (appSession.isRapidTap()) {
            return;
        }

        StyledDialogBuilder.with(context)
                .setTitle("請選擇縣市")
                .setJsonTextChoices(this.countryList, this::onCountrySelected)
                .showChoiceDialog();
    }

    private void onCitySelected(DialogInterface dialog, int which, JSONObject item) {
        selectedCity = item;
        binding.cityText.setText(selectedCity.optString("city"));
    }

    private void onCityClick(View view) {
        // This check comes before the rapid-tap guard, so the hint still shows when there are no
        // cities to pick from.
        if (cityList.length() < 1) {
            StyledDialogBuilder.with(context)
                    .setMessageText("請先選擇縣市")
                    .show();
            return;
        }

        // Returns early when the shared session's isRapidTap() reports true, so repeated taps do
        // not stack picker dialogs.
        if (appSession.isRapidTap()) {
            return;
        }

        StyledDialogBuilder.with(context)
                .setTitle("請選擇地區")
                .setJsonTextChoices(this.cityList, this::onCitySelected)
                .showChoiceDialog();
    }

    private void onCancelClick(View view) {
        dismiss();
    }

    private void onSubmitClick(View view) {
        // Checks run in on-screen order. The first failure shows its message and stops, so only
        // one message is shown per tap.
        if (StringUtil.isBlank(binding.lorneVexNameEditText.getText().toString())) {
            StyledDialogBuilder.with(context)
                    .setMessageText("請輸入安親班名稱！")
                    .show();
            return;
        }

        if (StringUtil.isBlank(binding.caseNumberEditText.getText().toString())) {
            StyledDialogBuilder.with(context)
                    .setMessageText("請輸入立案字號")
                    .show();
            return;
        }

        // The region labels are checked by their text. The placeholder texts set in
        // onCountrySelected and populateRegion count as empty, just like a blank label.
        if (StringUtil.isBlank(binding.countryText.getText().toString())
                || "縣市".equals(binding.countryText.getText().toString())) {
            StyledDialogBuilder.with(context)
                    .setMessageText("請選擇縣市")
                    .show();
            return;
        }

        if (StringUtil.isBlank(binding.cityText.getText().toString())
                || "區域".equals(binding.cityText.getText().toString())) {
            StyledDialogBuilder.with(context)
                    .setMessageText("請選擇地區")
                    .show();
            return;
        }

        if (StringUtil.isBlank(binding.addressEditText.getText().toString())) {
            StyledDialogBuilder.with(context)
                    .setMessageText("請輸入安親班地址")
                    .show();
            return;
        }

        // The person checks apply only in create mode and in the read-only mode. In edit mode
        // those fields are locked, and in auth mode they are hidden. In read-only mode the values
        // come from ceoName and ceoMobile in the record, so a record without a valid mobile number
        // cannot be submitted.
        if (!editMode && !authMode) {
            if (StringUtil.isBlank(binding.personNameEditText.getText().toString())) {
                StyledDialogBuilder.with(context)
                        .setMessageText("請輸入負責人姓名")
                        .show();
                return;
            }

            if (StringUtil.isBlank(binding.personPhoneEditText.getText().toString())) {
                StyledDialogBuilder.with(context)
                        .setMessageText("請輸入負責人電話")
                        .show();
                return;
            }

            if (!ClmUtils.isMobileNumber(binding.personPhoneEditText.getText().toString())) {
                StyledDialogBuilder.with(context)
                        .setMessageText("請輸入正確的手機號碼")
                        .show();
                return;
            }
        }

        // Auth mode is routed first, so it takes priority even when editMode or createMode is also
        // true.
        if (authMode) {
            submitAuthApply();
            return;
        }

        if (editMode) {
            submitEditSight();
        } else if (createMode) {
            submitNewSight();
        } else {
            // Neither edit nor create: the record's identifiers are sent without any of the form
            // values.
            submitSightAuth();
        }
    }

    /**
     * Called with sightData itself from setupViews. The enabling below runs every time, and the
     * value copying only when there is data.
     */
    private void fillFields(JSONObject sight) {
        // The registration number is never editable in any mode. Its value comes only from the
        // record or from the field's existing text.
        binding.caseNumberEditText.setEnabled(false);
        // Edit mode locks only the person fields. Name, region pickers and address keep their
        // enabled state from the layout.
        if (editMode) {
            binding.personNameEditText.setEnabled(false);
            binding.personPhoneEditText.setEnabled(false);
        } else if (createMode) {
            binding.lorneVexNameEditText.setEnabled(true);
            binding.selectCountryBtn.setEnabled(true);
            binding.selectCityBtn.setEnabled(true);
            binding.addressEditText.setEnabled(true);
            binding.personNameEditText.setEnabled(true);
            binding.personPhoneEditText.setEnabled(true);
        } else {
            binding.lorneVexNameEditText.setEnabled(false);
            binding.selectCountryBtn.setEnabled(false);
            binding.selectCityBtn.setEnabled(false);
            binding.addressEditText.setEnabled(false);
            binding.personNameEditText.setEnabled(false);
            binding.personPhoneEditText.setEnabled(false);
        }

        // An empty record leaves the fields and region pickers untouched. The region step is then
        // left to initWindow's populateRegion call.
        if (this.sightData.length() == 0 && sight.length() == 0) {
            return;
        }

        this.sightData = sight;
        String name = this.sightData.optString("name");
        String recNo = this.sightData.optString("rec_no");
        String recNoOld = this.sightData.optString("recNo");
        String ceoName = this.sightData.optString("ceoName");
        String ceoMobile = this.sightData.optString("ceoMobile");

        binding.lorneVexNameEditText.setText(name);
        // Prefers rec_no and falls back to the recNo key when rec_no is blank.
        recNo = StringUtil.isBlank(recNo) ? recNoOld : recNo;
        // In auth mode, every non-digit is stripped. For example, "AB-0012 3" becomes "00123".
        if (authMode && !StringUtil.isBlank(recNo)) {
            recNo = recNo.replaceAll("\\D", "");
        }

        // If both keys are blank, the field keeps whatever text it already had instead of being
        // cleared.
        recNo = StringUtil.isBlank(recNo) ? binding.caseNumberEditText.getText().toString() : recNo;
        binding.caseNumberEditText.setText(recNo);
        binding.personNameEditText.setText(ceoName);
        binding.personPhoneEditText.setText(ceoMobile);
        // Edit mode is skipped here, but initWindow still calls populateRegion once the country
        // list is available, so edit forms get their region filled as well.
        if (!editMode) {
            populateRegion();
        }
    }

    /**
     * Safe to call repeatedly: each run recomputes the selection and the address from sightData.
     * This matters because it can run from fillFields, from initWindow and again after
     * fetchCityList completes.
     */
    private void populateRegion() {
        try {
            countryList = ClmUtils.getCountries();
            // Pre-selects region from the record in every mode except pure create mode. Pure
            // create mode resets the pickers and the address to their placeholders instead.
            if (editMode || !createMode) {
                // The record's ids are read under both the snake_case and the camelCase key names.
                // A match on either one selects the entry.
                String address = sightData.optString("croad");
                String countryId = sightData.optString("ccountry_id");
                String cityId = sightData.optString("ccity_id");
                String ccountryId = sightData.optString("ccountryId");
                String ccityId = sightData.optString("ccityId");

                for (int i = 0; i < countryList.length(); i++) {
                    JSONObject country = countryList.getJSONObject(i);
                    String countryText = country.optString("country");
                    String countryIdNew = country.optString("countryid_new");
                    // The loop has no break, so a later match replaces an earlier one. Each match
                    // removes every occurrence of its country name from the address.
                    if (countryIdNew.equals(countryId) || countryIdNew.equals(ccountryId)) {
                        selectedCountry = country;
                        binding.countryText.setText(countryText);
                        cityList = country.has("city_list")
                                ? country.optJSONArray("city_list")
                                : new JSONArray();
                        // Strips the region names so the address field holds only the part below
                        // city level. For example, if the stored road is "CountryACityBRoad 5",
                        // "CountryA" is removed here and "CityB" in the city loop, leaving "Road
                        // 5".
                        address = address.replace(countryText, "");
                    }
                }

                // Uses the city list of the country matched above. If no country matched, it uses
                // whatever cityList held before, which is an empty array on first use.
                for (int i = 0; i < cityList.length(); i++) {
                    JSONObject city = cityList.getJSONObject(i);
                    String cityText = city.optString("city");
                    String cityIdNew = city.optString("city_id");
                    if (cityIdNew.equals(cityId) || cityIdNew.equals(ccityId)) {
                        selectedCity = city;
                        binding.cityText.setText(cityText);
                        address = address.replace(cityText, "");
                    }
                }

                binding.addressEditText.setText(address);
            } else {
                cityList = new JSONArray();
                selectedCountry = new JSONObject();
                selectedCity = new JSONObject();
                binding.countryText.setText("縣市");
                binding.cityText.setText("區域");
                binding.addressEditText.setText("");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void applyBackgrounds() {
        // Only the top corners are rounded, matching the sheet's bottom placement.
        ViewStyler.with(context)
                .backgroundColor("#FFFFFF")
                .cornerRadii(8.0F, 8.0F, 0.0F, 0.0F)
                .applyTo(binding.contentLayout);

        ViewStyler.with(context)
                .backgroundColors("#FFFFFF", "#E8E8E8")
                .cornerRadius(4.0F)
                .stroke(1.0F, "#F1F1F1")
                .pressedStroke(1.0F, "#F1F1F1")
                .paddingAll(8.0F)
                .applyTo(new View[]{binding.lorneVexNameEditText, binding.caseNumberEditText,
                        binding.selectCountryBtn, binding.selectCityBtn, binding.addressEditText,
                        binding.personNameEditText, binding.personPhoneEditText});
    }

    /**
     * If the dialog is already showing, the call returns without changing the message, so the
     * first caller's text stays visible.
     */
    private void showLoading(String message) {
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(context);
        }

        // Not cancelable, so the user cannot dismiss the loading dialog while a request is
        // pending.
        if (!loadingDialog.isShowing()) {
            loadingDialog.setCancelable(false);
            loadingDialog.setMessage(message);
            loadingDialog.show();
        }
    }

    /**
     * Does nothing if the loading dialog was never created or is already hidden. It is therefore
     * called on both the success and error paths.
     */
    private void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Builds a new body. The school fields come from sightData and the rest from the form. If no
     * country or city was picked, its id is sent as an empty string.
     */
    private void submitAuthApply() {
        try {
            JSONObject body = new JSONObject();
            body.put("schno", sightData.optString("schno"));
            body.put("schname", sightData.optString("schname"));
            body.put("rec_no", binding.caseNumberEditText.getText().toString());
            body.put("name", binding.lorneVexNameEditText.getText().toString());
            body.put("ccountryId", selectedCountry.optString("countryid_new"));
            body.put("ccityId", selectedCity.optString("city_id"));
            body.put("croad", binding.addressEditText.getText().toString());
            postApplyAuth(body);
        } catch (Exception e) {
            AppLog.error(logTag, "doApplyAuth error", e);
        }
    }

    private void submitNewSight() {
        try {
            // Person name and mobile are sent only here, the one body that includes them.
            JSONObject body = new JSONObject();
            body.put("name", binding.lorneVexNameEditText.getText().toString());
            body.put("rec_no", binding.caseNumberEditText.getText().toString());
            body.put("ccountryId", selectedCountry.optString("countryid_new"));
            body.put("ccityId", selectedCity.optString("city_id"));
            body.put("croad", binding.addressEditText.getText().toString());
            body.put("ceoName", binding.personNameEditText.getText().toString());
            body.put("ceoMobile", binding.personPhoneEditText.getText().toString());
            postNewSight(body);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mutates sightData in place and posts the whole object. Every other key the record already
     * held is sent along unchanged, including rec_no and the ceo fields, which are locked in edit
     * mode.
     */
    private void submitEditSight() {
        try {
            sightData.put("name", binding.lorneVexNameEditText.getText().toString());
            sightData.put("ccountryId", selectedCountry.optString("countryid_new"));
            sightData.put("ccityId", selectedCity.optString("city_id"));
            sightData.put("croad", binding.addressEditText.getText().toString());
            postEditSight(sightData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses libno, libno_sub and the record's uuid, which is renamed to sight_uuid. None of the
     * form fields are included.
     */
    private void submitSightAuth() {
        try {
            JSONObject data = new JSONObject();
            data.put("libno", sightData.optString("libno"));
            data.put("libno_sub", sightData.optString("libno_sub"));
            data.put("sight_uuid", sightData.optString("uuid"));
            postSightAuth(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the country list with its nested city lists. The request uses the fixed base URL,
     * empty params and no access token, unlike the post methods below.
     */
    private void fetchCityList() {
        try {
            showLoading(context.getString(R.string.loading));
            JSONObject params = new JSONObject();
            String router = "scss-server/service/scss/webapi/addr_gencity/select";
            new ApiRequest(appSession.getFixedUrlBase(), router)
                    .setParams(params)
                    .executeAll("POST", new ApiRequest.ResultCallback() {
                        @Override
                        public void onSuccess(JSONArray response, JSONObject details) {
                            AppLog.debug("API_SUCCESS", "getAddrGenCityList = " + response.toString());
                            try {
                                // Caches the list in ClmUtils before populating, so later
                                // instances of this dialog skip the fetch.
                                ClmUtils.setCountries(response);
                                populateRegion();
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                // The finally block hides the loading dialog even when caching or
                                // populating throws.
                                hideLoading();
                            }
                        }

                        @Override
                        public void onError(String error) {
                            // On failure the pickers keep their empty lists. Picking a city then
                            // shows the choose-country hint, and submit fails at the country
                            // check.
                            AppLog.debug("API_FAIL", "getAddrGenCityList = " + error);
                            hideLoading();
                            StyledDialogBuilder.with(context)
                                    .setTitle(context.getString(R.string.error))
                                    .setMessageText(error)
                                    .show();
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void postApplyAuth(JSONObject params) {
        try {
            showLoading(context.getString(R.string.loading));
            // The router template is expanded by ClmUtils.buildUrl before use. All four post
            // methods follow this pattern, along with the target base URL and the session access
            // token.
            String router = "b/clm2/{router}/{auth}/lorneVexAuth/c/applyAuth";
            router = ClmUtils.buildUrl(router);
            new ApiRequest(appSession.getTargetUrlBase(), router)
                    .setParams(params)
                    .setAccessToken(appSession.getAccessToken())
                    .executeSyit("POST", new ApiRequest.ResultCallback() {
                        @Override
                        public void onSuccess(JSONArray response, JSONObject details) {
                            AppLog.debug("API_SUCCESS", "applyAuth = " + response.toString());
                            hideLoading();
                            String message = "已送出授權申請，待學校審核";
                            // Uses the server's message from the first response item when it is
                            // non-blank, and the built-in text otherwise.
                            if (response.length() > 0) {
                                JSONObject item = response.optJSONObject(0);
                                message = item.optString("message");
                                message = StringUtil.isBlank(message)
                                        ? "已送出授權申請，待學校審核"
                                        : message;
                            }

                            // This dialog stays open until the user confirms the result message;
                            // only then is it dismissed.
                            StyledDialogBuilder.with(context)
                                    .setMessageText(message)
                                    .setConfirmButton("確定", v -> onConfirmed(v))
                                    .show();
                        }

                        // Defined on the callback object. The dismiss() it calls closes the form
                        // with the animated exit.
                        private void onConfirmed(View v) {
                            dismiss();
                        }

                        @Override
                        public void onError(String error) {
                            AppLog.debug("API_FAIL", "applyAuth = " + error);
                            hideLoading();
                            StyledDialogBuilder.with(context)
                                    .setTitle(context.getString(R.string.error))
                                    .setMessageText(error)
                                    .show();
                        }
                    });
        } catch (Exception e) {
            AppLog.error(logTag, "webapi_applyAuth error", e);
        }
    }

    private void postNewSight(JSONObject params) {
        try {
            showLoading(context.getString(R.string.loading));
            String router = "b/clm2/{router}/{auth}/newLorneVex/c/newLorneVexSight";
            router = ClmUtils.buildUrl(router);
            new ApiRequest(appSession.getTargetUrlBase(), router)
                    .setParams(params)
                    .setAccessToken(appSession.getAccessToken())
                    .executeSyit("POST", new ApiRequest.ResultCallback() {
                        @Override
                        public void onSuccess(JSONArray response, JSONObject details) {
                            AppLog.debug("API_SUCCESS", "newLorneVexSight = " + response.toString());
                            try {
                                // dismiss() only starts the 100 ms slide-out. The form is actually
                                // removed in dismissNow when the animation ends, and hideLoading
                                // runs right away in the finally block.
                                dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                hideLoading();
                            }
                        }

                        @Override
                        public void onError(String error) {
                            // On failure the form stays open with the user's input intact, so the
                            // user can retry.
                            AppLog.debug("API_FAIL", "newLorneVexSight = " + error);
                            hideLoading();
                            StyledDialogBuilder.with(context)
                                    .setTitle(context.getString(R.string.error))
                                    .setMessageText(error)
                                    .show();
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void postSightAuth(JSONObject params) {
        try {
            showLoading(context.getString(R.string.loading));
            String router = "b/clm2/{router}/{auth}/newRec/c/newRec";
            router = ClmUtils.buildUrl(router);
            new ApiRequest(appSession.getTargetUrlBase(), router)
                    .setParams(params)
                    .setAccessToken(appSession.getAccessToken())
                    .executeSyit("POST", new ApiRequest.ResultCallback() {
                        @Override
                        public void onSuccess(JSONArray response, JSONObject details) {
                            // Logged under a different name than the endpoint path, so search the
                            // logs by this label.
                            AppLog.debug("API_SUCCESS", "newLorneVexSightAuth = " + response.toString());
                            try {
                                dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                hideLoading();
                            }
                        }

                        @Override
                        public void onError(String error) {
                            AppLog.debug("API_FAIL", "newLorneVexSightAuth = " + error);
                            hideLoading();
                            StyledDialogBuilder.with(context)
                                    .setTitle(context.getString(R.string.error))
                                    .setMessageText(error)
                                    .show();
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void postEditSight(JSONObject params) {
        try {
            showLoading(context.getString(R.string.loading));
            String router = "b/clm2/{router}/{auth}/newLorneVex/u/setLorneVexSight";
            router = ClmUtils.buildUrl(router);
            new ApiRequest(appSession.getTargetUrlBase(), router)
                    .setParams(params)
                    .setAccessToken(appSession.getAccessToken())
                    .executeSyit("POST", new ApiRequest.ResultCallback() {
                        @Override
                        public void onSuccess(JSONArray response, JSONObject details) {
                            AppLog.debug("API_SUCCESS", "setLorneVexSight = " + response.toString());
                            try {
                                // Same close sequence as postNewSight: the slide-out starts, then
                                // the loading dialog is hidden.
                                dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                hideLoading();
                            }
                        }

                        @Override
                        public void onError(String error) {
                            AppLog.debug("API_FAIL", "setLorneVexSight = " + error);
                            hideLoading();
                            StyledDialogBuilder.with(context)
                                    .setTitle(context.getString(R.string.error))
                                    .setMessageText(error)
                                    .show();
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Slides the content view down by its own height over 100 ms before actually closing. Every
     * close path goes through here, including cancel and the success callbacks.
     */
    @Override
    public void dismiss() {
        // Assumes the dialog has a window, which holds once setContentView has run in the
        // constructor.
        View root = getWindow().getDecorView().findViewById(android.R.id.content);
        root.animate()
                .translationY(root.getHeight())
                .setDuration(100)
                .withEndAction(() -> dismissNow())
                .start();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View view = getCurrentFocus();
            if (view instanceof EditText) {
                Rect r = new Rect();
                // The visible rect is in screen coordinates, which matches the raw touch
                // coordinates. The comparison therefore works even though the dialog is not full
                // screen.
                view.getGlobalVisibleRect(r);
                // Clears focus and hides the soft keyboard only when the press lands outside the
                // focused field.
                if (!r.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                    view.clearFocus();
                    InputMethodManager imm =
                            (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        }
        // The event is always passed on, so the tap that closed the keyboard still reaches the
        // button or field under it.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onStart() {
        super.onStart();
        View root = getWindow().getDecorView().findViewById(android.R.id.content);
        // Moves the content from one full own-height below its resting place up to zero, which
        // reverses the slide-out in dismiss.
        Animation anim = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f
        );
        anim.setDuration(100);
        root.startAnimation(anim);
    }
}
