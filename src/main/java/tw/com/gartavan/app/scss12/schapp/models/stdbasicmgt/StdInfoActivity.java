/*
 * Shows one student's record in four sections (header, family, relatives and emergency, refund
 * account) and lets staff edit them, suspend guardian registration, change class or transfer the
 * student out. initViews builds the APIs and sections and then reads the intent, and
 * loadStudentInfo binds the header. The header's onIdLoaded action then starts loadStudentDetails
 * for the family, sibling and emergency data. Sections call back only through the four action
 * objects, which read shared fields such as session, the guardian names, studentId and
 * progressDialog. A class change chains TransferClassCallback, OldClassRemoveCallback and
 * NewClassAddCallback before saveBasicInfo runs.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.backup.StdMgmtFeature;
import base.BaseActivity;
import app.core.AppGlobals;
import app.core.AppLog;
import app.date.DateTools;
import app.dialog2.EmergencyEditDialog;
import app.dialog2.FamilyEditDialog;
import app.dialog2.StdAddStudentDialog;
import app.download.FileUtil;
import app.refund.FamilyInfoSection;
import app.refund.RefundAccountSection;
import app.refund.StdInfoApi;
import app.refund.StdRelativesSection;
import app.refund.StudentHeaderSection;
import app.ui.StyledDialogBuilder;
import app.ui.ViewStyler;
import app.core2.AccountManager;
import app.core2.StudentRepository;
import app.core2.TeacherClassStore;
import user.ClassInfo;
import user.StudentInfo;
import user.UserInfo;
import headshot.PermissionChecker;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt.transfer.StdTransferApi;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class StdInfoActivity extends BaseActivity {

    /**
     * These are filled from the fname, mname, sname and s2name fields of the parent info in
     * loadStudentDetails. They stay null until that response arrives, and the refund actions hand
     * them out as they are.
     */
    private String fatherName, motherName, studentName, guardian2Name;

    /**
     * Read from the intent extras. When true, tapping the name in the header closes this screen
     * instead of opening the favorite list.
     */
    private boolean fromFavorite;
    /**
     * Read from the intent extras and reported to the header section as isRestricted.
     */
    private boolean fromMorningAbsent;

    /**
     * Keeps the text after the last dot of the class name, so a.b.StdInfoActivity gives
     * StdInfoActivity.
     */
    private final String logTag =
            getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    private AppGlobals appGlobals;
    private UserInfo session;

    /**
     * One dialog is shared by every load and save in this class. showErrorMessage, a successful
     * loadStudentInfo and the refund hideProgress action dismiss it. The relatives section's
     * isLoading reports whether it is showing.
     */
    private ProgressDialog progressDialog;
    private NavigationBar navigationBar;

    /**
     * Set by the refund section's onTakePhoto action, then read when the camera result reaches
     * onActivityResult.
     */
    private File photoFile = null;
    private FileUtil photoPicker;
    private PermissionChecker photoStore;

    private StdInfoApi studentApi;
    /**
     * This field is package-private so the transfer callbacks can issue the move-out, move-in and
     * restore calls through the activity.
     */
    StdTransferApi transferApi;
    private StudentHeaderSection infoHeader;
    private FamilyInfoSection contactController;
    private StdRelativesSection recordController;
    private RefundAccountSection refundController;

    /**
     * Student id number from the intent, or empty. Every StudentRepository lookup in this class
     * uses it as the key.
     */
    private String idNo = "";
    private String studentNo = "";
    /**
     * The stdid of the parent info record, used by changeCustody and getChangeCustodyUser. It
     * stays empty until loadStudentDetails succeeds.
     */
    String studentId = "";
    /**
     * The id last passed to loadStudentDetails. While it is empty, no details have been requested,
     * so the saves skip the reload.
     */
    String detailId = "";
    /**
     * The first parent info record. It starts as an empty object, so the family editor can open
     * before details arrive, and it is never null after a load.
     */
    private JSONObject studentInfo = new JSONObject();

    /**
     * Registered while the activity is constructed, because the Activity Result API requires
     * registration before the activity is started. The picked Uri goes to onPhotoPicked.
     */
    private final ActivityResultLauncher<?> photoPickerLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.PickVisualMedia(),
                    this::onPhotoPicked
            );

    /**
     * Header actions. Edit mode follows the preschool feature flag, and a guest is a session whose
     * role is "par". A loaded id starts the detail requests, and a finished bind resets the refund
     * section.
     */
    private final StudentHeaderSection.StudentHeaderActions infoHeaderCallbacks =
            new StudentHeaderSection.StudentHeaderActions() {
                @Override public boolean isEditMode() {
                    return StdMgmtFeature.hasPreschoolFeature(StdInfoActivity.this);
                }
                @Override public boolean isGuest() {
                    return "par".equals(session.getRole());
                }
                @Override public void onIdLoaded(String newIdNo) {
                    loadStudentDetails(newIdNo);
                }
                @Override public boolean isRestricted() {
                    return fromMorningAbsent;
                }
                @Override public void onNameClick() {
                    if (fromFavorite) {
                        finish();
                    } else {
                        openFavoriteList();
                    }
                }
                @Override public void onTitleChanged(String title) {
                    if (navigationBar != null) navigationBar.setTitle(title);
                }
                @Override public void onBindFinished() {
                    resetRefundState();
                }
                @Override public void onEditBasicClick() {
                    showBasicInfoEditor();
                }
            };

    /**
     * Family section actions. Suspend and custody actions both open dialogs or requests that act
     * on the guardian ids supplied by the section.
     */
    private final FamilyInfoSection.FamilyInfoActions contactCallbacks =
            new FamilyInfoSection.FamilyInfoActions() {
                @Override public boolean isEditMode() {
                    return StdMgmtFeature.hasPreschoolFeature(StdInfoActivity.this);
                }
                @Override public void onPhoneClick(String phone) {
                    dialPhone(phone);
                }
                @Override public void onSuspendClick(String guardianId, String guardianType,
                                                     String operation) {
                    showSuspendDialog(guardianId, guardianType, operation);
                }
                @Override public boolean canManage() {
                    return isSchoolOrAdmin();
                }
                @Override public void onCustodyCheck(String realName, String custodian) {
                    checkFamilyRestriction(realName, custodian);
                }
                @Override public void onEditClick() {
                    showFamilyEditor();
                }
            };

    /**
     * Relatives and emergency section actions. isLoading is true only while the shared progress
     * dialog is showing, and onAppUserFound makes the header's app indicator visible.
     */
    private final StdRelativesSection.StdRelativesActions recordCallbacks =
            new StdRelativesSection.StdRelativesActions() {
                @Override public boolean isLoading() {
                    return progressDialog != null && progressDialog.isShowing();
                }
                @Override public boolean isEditMode() {
                    return StdMgmtFeature.hasPreschoolFeature(StdInfoActivity.this);
                }
                @Override public boolean isGuest() {
                    return "par".equals(session.getRole());
                }
                @Override public void onPhoneClick(String phone) {
                    dialPhone(phone);
                }
                @Override public void onSuspendClick(String guardianId, String guardianType,
                                                     String operation) {
                    showSuspendDialog(guardianId, guardianType, operation);
                }
                @Override public boolean canManage() {
                    return isSchoolOrAdmin();
                }
                @Override public void onCustodyCheck(String realName, String custodian) {
                    checkFamilyRestriction(realName, custodian);
                }
                @Override public void onEditEmergencyClick() {
                    showEmergencyEditor();
                }
                @Override public void onAppUserFound() {
                    infoHeader.setAppVisible(true);
                }
            };

    /**
     * Refund section actions. Apart from the photo, progress and onDataChanged actions, they only
     * expose fields of this activity, so values such as the guardian names reflect the latest
     * loadStudentDetails response.
     */
    private final RefundAccountSection.RefundActions refundCallbacks =
            new RefundAccountSection.RefundActions() {
                @Override public boolean isGuest() {
                    return "par".equals(session.getRole());
                }
                @Override public String getMotherName() {
                    return motherName;
                }
                @Override public void hideProgress() {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
                @Override public String getGuardian2Name() {
                    return guardian2Name;
                }
                @Override public AppGlobals getAppGlobals() {
                    return appGlobals;
                }
                @Override public String getFatherName() {
                    return fatherName;
                }
                @Override public StdInfoApi getStudentApi() {
                    return studentApi;
                }
                @Override public String getStudentNo() {
                    return studentNo;
                }
                @Override public boolean isSchool() {
                    return "sch".equals(session.getRole());
                }
                @Override public void onTakePhoto() {
                    photoFile = photoStore.takePhoto();
                }
                // If a dialog is already showing, the new message is ignored and the earlier one
                // stays on screen.
                @Override public void showProgress(String message) {
                    if (!progressDialog.isShowing()) {
                        progressDialog.setMessage(message);
                        progressDialog.show();
                    }
                }
                @Override public void onPickPhoto() {
                    photoPicker.pickImage(photoPickerLauncher);
                }
                // Marks the result as RESULT_OK, so the activity that started this one can tell
                // that refund data was changed.
                @Override public void onDataChanged() {
                    setResult(RESULT_OK);
                }
                @Override public String getIdNo() {
                    return idNo;
                }
                @Override public String getStudentName() {
                    return studentName;
                }
            };


    /**
     * appGlobals must be set before initViews, because the API objects are built from it there.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appGlobals = AppGlobals.getInstance();
        appGlobals.pushActivity(this);

        setContentView(R.layout.activity_std_basic_list_info);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The session must be read first, because the button visibility below and every action object
     * use it. readIntentExtras runs last, because it calls loadStudentInfo, which needs
     * studentApi, progressDialog and infoHeader to exist.
     */
    private void initViews() {
        this.session = AccountManager.getInstance(this).getCurrentUser();
        this.progressDialog = new ProgressDialog(this);
        this.photoPicker = new FileUtil(this);
        this.photoStore = new PermissionChecker(this);
        this.studentApi = new StdInfoApi(appGlobals);
        this.transferApi = new StdTransferApi(appGlobals);

        this.infoHeader = new StudentHeaderSection(this, infoHeaderCallbacks);
        this.contactController = new FamilyInfoSection(this, contactCallbacks);
        this.recordController = new StdRelativesSection(this, recordCallbacks);
        this.refundController = new RefundAccountSection(this, refundCallbacks);

        // 移出按鈕
        AlleTextView btnTransferOut = findViewById(R.id.btn_transfer_out);
        // The transfer-out button shows only when the preschool feature is on and
        // isSpecialClassCode rejects the session's school number.
        btnTransferOut.setVisibility(
                StdMgmtFeature.hasPreschoolFeature(this)
                        && !isSpecialClassCode(session.getSchoolNo())
                        ? View.VISIBLE : View.GONE);

        // 套用顏色與圓角
        ViewStyler.with(this)
                .backgroundColor("#007BA1")
                .cornerRadius(50.0F)
                .applyTo(btnTransferOut);

        btnTransferOut.setOnClickListener(this::onTransferOutClicked);

        readIntentExtras();
        infoHeader.refreshFavorites();
    }

    /**
     * A missing extra becomes an empty string. Only this method fills idNo, fromFavorite and
     * fromMorningAbsent.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();

        idNo = intent.hasExtra("idno") ? intent.getStringExtra("idno") : "";
        StudentRepository.getInstance(this).findByIdno(idNo);

        fromFavorite = intent.getBooleanExtra("isFromFavorite", false);
        fromMorningAbsent = intent.getBooleanExtra("from_morning_absent", false);

        String className = intent.hasExtra("classname") ? intent.getStringExtra("classname") : "";
        // The local studentNo only builds the title, and the field of the same name is set later
        // from stdno. A seat extra of "5" becomes "5號".
        String studentNo = intent.hasExtra("no") ? intent.getStringExtra("no").concat("號") : "";
        String studentName = intent.hasExtra("name") ? intent.getStringExtra("name") : "";

        loadStudentInfo();
        // With class "A", seat "5號" and name "B", the title reads "A 5號 B". A missing part leaves
        // an extra space.
        setupNavigationBar(String.format("%s %s %s", className, studentNo, studentName));
        infoHeader.setClassInfo(className,
                intent.hasExtra("no") ? intent.getStringExtra("no") : "",
                studentName);
    }

    /**
     * Runs after each header bind. The refund layout and bank list appear only when the permission
     * map holds the key "stdbasicmgt_refund".
     */
    private void resetRefundState() {
        if (appGlobals.getPermissionMap().containsKey("stdbasicmgt_refund")) {
            refundController.showRefundLayout();
            refundController.loadBank();
        }
    }

    /**
     * Builds the class choices for the basic editor from the teacher's classes. A null list gives
     * an empty array, a null item is skipped, and an item whose JSON fails is logged and left out.
     */
    private JSONArray buildClassOptions() {
        JSONArray classArray = new JSONArray();
        List<ClassInfo> sessionClasses = TeacherClassStore.getInstance(this).getMyClasses();
        if (sessionClasses == null) return classArray;
        for (ClassInfo item : sessionClasses) {
            if (item == null) continue;
            try {
                String classId = nullToEmpty(item.getClassId());
                String year = nullToEmpty(item.getSeyear());
                // The leading year is stripped only when classId is strictly longer and starts
                // with it. With year "113", classId "113101" gives classno "101", while classId
                // "113" stays "113".
                String classNo = !year.isEmpty() && classId.length() > year.length()
                        && classId.startsWith(year)
                        ? classId.substring(year.length()) : classId;
                classArray.put(new JSONObject()
                        .put("name", item.getClassName())
                        .put("classid", classId)
                        .put("year", year)
                        .put("classno", classNo));
            } catch (Exception e) {
                AppLog.error(logTag, "buildClassOptions", e);
            }
        }
        return classArray;
    }

    // ===== 停權對話框 =====

    private void showSuspendDialog(String guardianId, String guardianName, String operation) {
        // Drops the tap when isRapidTap reports a repeated tap, so the dialog does not open twice.
        if (appGlobals.isRapidTap()) return;

        String title, message, confirmText;

        // For "open" the dialog offers to restore the guardian's registration. Any other operation
        // asks to confirm cancelling the guardian's account, and the wording depends on the
        // application package id.
        if("open".equals(operation)){
            title="家長已停權";
            message = String.format( "此家長已被設定停權，無法登入也無法註冊「%s」帳號，若要恢復權限，可按復權按鈕，謝謝。", getString( R.string.app_name )) ;
            confirmText="復權";
        }
        else if(getPackageName().equals( "tw.com.ischool.ntpc" )){
            title = "提示";
            message = String.format("此功能將註銷「親師生平台帳號」、「%s」的APP帳號，並註記此手機號碼為停權號碼，爾後此手機號碼將無法登入及重新註冊「%s」，請問是否確認註銷？(再次點選此功能，即可進行復權)。", guardianId, getString(R.string.app_name));
            confirmText = "確定";
        }else{
            title = "提示";
            message = String.format("此功能將註銷「%s」的APP帳號，並註記此手機號碼為停權號碼，爾後此手機號碼將無法登入及重新註冊「%s」，請問是否確認註銷？(再次點選此功能，即可進行復權)。", guardianId, getString(R.string.app_name));
            confirmText = "確定";
        }



        StyledDialogBuilder.with( this )
                .setCancelable( false )
                .setTitle( title )
                .setMessageText( message )
                .setCancelButton( getString( R.string.cancel ), null )
                .setConfirmButton( confirmText,
                        view -> onSuspendConfirmed(guardianId, guardianName, operation, view) )
                .show();
    }

    /**
     * The clicked view is not used. The confirm button only forwards the three strings to
     * toggleRegistrationFeature.
     */
    private void onSuspendConfirmed(String guardianId, String guardianType, String operation,
                                    View view) {
        toggleRegistrationFeature(guardianId, guardianType, operation);
    }


    // ===== 移出按鈕 =====

    private void onTransferOutClicked(View view) {
        confirmTransferOut();
    }

    /**
     * A transfer-out needs the uuid from the header data. With no header data or no uuid, only an
     * error dialog is shown and no request is made.
     */
    private void confirmTransferOut() {
        JSONObject details = infoHeader.getHeaderJson() != null
                ? infoHeader.getHeaderJson() : new JSONObject();
        String studentUuid = details.optString("uuid");
        if (studentUuid.isEmpty()) {
            StyledDialogBuilder.with(this)
                    .setMessageText(getString(R.string.error))
                    .setConfirmButton(getString(R.string.confirm), null)
                    .show();
            return;
        }
        StyledDialogBuilder.with(this)
                .setMessageText(getString(R.string.stdmgt_transfer_out_confirm))
                .setConfirmButton(getString(R.string.confirm),
                        view -> onTransferOutConfirmed(studentUuid, view))
                .setCancelButton(getString(R.string.cancel), null)
                .show();
    }

    private void onTransferOutConfirmed(String studentUuid, View view) {
        transferOut(studentUuid);
    }

    // ===== Section action handlers =====

    private void showBasicInfoEditor() {
        // Opens the basic-info editor prefilled from the header data, preselects the current
        // class, and loads city and district lists asynchronously after the dialog is shown.
        JSONObject headerData = infoHeader.getHeaderJson() != null
                ? infoHeader.getHeaderJson() : new JSONObject();

        // The one-element array lets the anonymous listener refer to the dialog that is still
        // being constructed in the same statement.
        StdAddStudentDialog[] holder = new StdAddStudentDialog[1];
        holder[0] = new StdAddStudentDialog(this, new StdAddStudentDialog.Listener() {
            @Override public void onCheckId(String idno) {}
            @Override
            public void onAreaSelected(StdAddStudentDialog.AddressType type, JSONObject city) {
                studentApi.getCityOptions(city.optString("no"), new StdInfoApi.ApiCallback() {
                    @Override
                    public void onSuccess(JSONArray response, JSONObject classOption) {
                        holder[0].setDistList(type,
                                response != null ? response : new JSONArray());
                    }
                });
            }
            @Override public void onSubmit(JSONObject form) {
                saveBasicFromDialog(form, holder[0]);
            }
        });

        holder[0].setEditMode(true);
        holder[0].setIdno(headerData.optString("idno"));
        holder[0].setStdNo(headerData.optString("stdno"));
        holder[0].setName(headerData.optString("name"));
        holder[0].setBirthday(headerData.optString("birthday"));
        holder[0].setRegAddr(headerData.optString("hpe"));
        holder[0].setContactAddr(headerData.optString("cpe"));
        holder[0].setPhone(headerData.optString("cptel"));
        holder[0].setSeatNo(headerData.optString("no"));
        holder[0].setEnrollDate(headerData.optString("indate"));

        JSONArray classArr = buildClassOptions();
        holder[0].setClassList(classArr);
        // The current class id is the year followed by the class code, as in buildClassOptions:
        // year "113" and code "101" give "113101". It is preselected only when an option has that
        // classid.
        StudentInfo stdinfo = StudentRepository.getInstance(this).findByIdno(idNo);
        if (stdinfo != null) {
            String currentClassId =
                    nullToEmpty(stdinfo.getYear()) + nullToEmpty(stdinfo.getClassCode());
            JSONObject preClass = findClassOption(classArr, "classid", currentClassId);
            if (preClass != null) holder[0].setClassItem(preClass);
        }

        holder[0].show();

        // The saved city and district codes for the registered (hpa, hpb) and contact (cpa, cpb)
        // addresses are captured before the asynchronous country request.
        final String hpa = headerData.optString("hpa"),
                hpb = headerData.optString("hpb");
        final String cpa = headerData.optString("cpa"),
                cpb = headerData.optString("cpb");

        // The city list must arrive before either address can be matched, so both addresses are
        // bound inside this callback. A null list is treated as empty.
        studentApi.getCountryOptions(new StdInfoApi.ApiCallback() {
            @Override
            public void onSuccess(JSONArray cityList, JSONObject classOption) {
                JSONArray safeList = cityList != null ? cityList : new JSONArray();
                holder[0].setCityList(safeList);
                loadAndBindRecord(holder[0], StdAddStudentDialog.AddressType.REG,
                        safeList, hpa, hpb);
                loadAndBindRecord(holder[0], StdAddStudentDialog.AddressType.CONTACT,
                        safeList, cpa, cpb);
            }
        });
    }

    /**
     * Selects a saved city in the dialog, then fetches that city's districts and selects the saved
     * district.
     */
    private void loadAndBindRecord(StdAddStudentDialog dialog,
                                   StdAddStudentDialog.AddressType type,
                                   JSONArray cityList,
                                   String cityNo, String distNo) {
        JSONObject city = findRecordByNo(cityList, cityNo);
        // If the saved city is not in the list, the district list for this address is never
        // loaded, and the district stays unset.
        if (city == null) return;
        dialog.setContactCity(type, city);
        studentApi.getCityOptions(cityNo, new StdInfoApi.ApiCallback() {
            @Override
            public void onSuccess(JSONArray response, JSONObject classOption) {
                JSONArray safe = response != null ? response : new JSONArray();
                dialog.setDistList(type, safe);
                // findRecordByNo returns null when the saved district is missing, so the dialog
                // receives null in that case.
                dialog.setDistrict(type, findRecordByNo(safe, distNo));
            }
        });
    }

    /**
     * The array is passed whole to SaveAllCallback, so the dialog can be dismissed when the save
     * response arrives.
     */
    private void showFamilyEditor() {
        FamilyEditDialog[] holder = new FamilyEditDialog[1];
        // The form is saved through saveFamilyRecords, which replaces stdid with the repository
        // value when one is available.
        holder[0] = new FamilyEditDialog(this,
                form -> saveFamilyRecords(holder, form));
        holder[0].fillForm(studentInfo);
        holder[0].show();
    }

    /**
     * Loads this student's emergency contacts once and opens the editor on them. The loaded list
     * is kept as original, so the save can be computed as a diff.
     */
    private void showEmergencyEditor() {
        StudentInfo studentinfo = StudentRepository.getInstance(this).findByIdno(idNo);
        // Without a repository entry for idNo there is no student number, so an error is shown and
        // nothing is requested.
        Integer sidObj = studentinfo != null ? Integer.valueOf(studentinfo.getStdId()) : null;
        if (sidObj == null) {
            showErrorMessage("無法取得學生編號，請重新進入後再試");
            return;
        }
        final int stdid = sidObj;

        studentApi.getStdMemSingle(stdid, new StdInfoApi.ApiCallback() {
            @Override
            public void onSuccess(JSONArray rawList, JSONObject classOption) {
                // The list is unwrapped to plain rows, so that the editor and saveEmergencyDiff
                // compare the same shape of data.
                JSONArray original = normalizeResponseArray(rawList);
                EmergencyEditDialog[] holder = new EmergencyEditDialog[1];
                holder[0] = new EmergencyEditDialog(StdInfoActivity.this, edited ->
                        saveEmergency(stdid, original, holder, edited));
                holder[0].setData(original);
                holder[0].show();
            }
            @Override public void onFailure(String errorMessage) {
                showErrorMessage(errorMessage);
            }
        });
    }

    // ===== Shared helpers =====

    private void dialPhone(String phone) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + phone));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppLog.error("StdInfoActivity", "dialPhone: no dialer available", e);
        }
    }

    /**
     * Installs a navigation bar with a back button that finishes this activity.
     */
    private void setupNavigationBar(String title) {
        navigationBar = NavigationBar.newInstance();
        navigationBar.setTitle(title);
        navigationBar.setLeftView(
                NavigationBar.createButton(
                        this,
                        R.drawable.icon_chevron_left,
                        null, null, -1,
                        this::onNavBack));

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The bar is added when the container is empty and replaced otherwise, so calling this
        // again swaps the bar instead of stacking a second one.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, navigationBar);
        } else {
            ft.replace(R.id.modeltopLayout, navigationBar);
        }
        ft.commit();
    }

    private void onNavBack(View view) {
        finishActivity();
    }

    private void openFavoriteList() {
        Intent intent = new Intent(this, stdFavoriteActivity.class);
        intent.putExtra("modelName", "關注學生列表");
        startActivity(intent);
    }

    /**
     * Dismisses any progress dialog, then shows the message in an error dialog. A null message
     * becomes the unknown-error string, and any failure while building the dialog is only logged.
     */
    void showErrorMessage(String message) {
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        try {
            if (message == null) message = getString(R.string.unkoown_error);
            // Only the text after the first ASCII colon is shown: "E1:timeout" shows "timeout".
            // Without a colon, indexOf returns -1 and substring(0) keeps the whole message. The
            // full-width colons in this class's own prefixes are not matched.
            int idx = message.indexOf(":");
            String detail = message.substring(idx + 1);

            StyledDialogBuilder.with(this)
                    .setTitle(getString(R.string.error))
                    .setMessageText(detail)
                    .setConfirmButton(getString(R.string.confirm), null)
                    .show();
        } catch (Exception e) {
            AppLog.error(logTag, "showError", e);
        }
    }

    /**
     * Gravity.LEFT left-aligns multi-line server messages.
     */
    private void showMessageDialog(String title, String message) {
        StyledDialogBuilder.with(this)
                .setCancelable(false)
                .setMessageGravity(Gravity.LEFT)
                .setTitle(title)
                .setMessageText(message)
                .setConfirmButton(getString(R.string.confirm), null)
                .show();
    }

    private void finishActivity() {
        finish();
    }

    // ===== API-loading, transform, and save-response handlers =====

    private void loadStudentInfo() {
        if (!progressDialog.isShowing()) {
            progressDialog.setMessage("資料處理中");
            progressDialog.show();
        }

        // The request tells the server whether the viewer is a guardian, meaning a session with
        // role "par".
        boolean isGuardian = "par".equals(session.getRole());
        studentApi.getStdBasicInfo(idNo, isGuardian,
                session.getUserId(), session.getSchoolNo(),
                new StdInfoApi.ApiCallback() {
                    @Override
                    public void onSuccess(JSONArray response, JSONObject classOption) {
                        if (progressDialog.isShowing()) progressDialog.dismiss();
                        // If the response is empty, studentNo keeps its previous value, but the
                        // header is still bound.
                        JSONObject first = response.optJSONObject(0);
                        if (first != null) studentNo = first.optString("stdno");
                        try {
                            infoHeader.bind(response);
                        } catch (Exception e) {
                            AppLog.error(logTag, "webapi_getStdbasicInfo header.bind", e);
                        }
                    }

                    @Override
                    public void onFailure(String errorMessage) {
                        showErrorMessage( errorMessage );
                    }
                });
    }
    /**
     * Sends three independent requests (parent info, siblings, emergency contacts) whose responses
     * may arrive in any order. Each one fills only its own section.
     */
    void loadStudentDetails(String newIdno) {
        // This is set before the requests run, so a save that reloads later reuses this id even if
        // the responses fail.
        detailId = newIdno;

        studentApi.getStdParentInfo( newIdno, new StdInfoApi.ApiCallback() {
            @Override
            public void onSuccess(JSONArray response, JSONObject classOption) {
                studentInfo = response.optJSONObject( 0 );
                if (studentInfo == null) studentInfo = new JSONObject();
                studentId = studentInfo.optString( "stdid" );
                fatherName = studentInfo.optString( "fname" );
                motherName = studentInfo.optString( "mname" );
                studentName = studentInfo.optString( "sname" );
                guardian2Name = studentInfo.optString( "s2name" );
                contactController.bind( studentInfo, appGlobals );

                // The app indicator turns on when any of the four guardian flags is "1". This
                // method never turns it off.
                if ("1".equals( studentInfo.optString( "fapp" ) ) ||
                        "1".equals( studentInfo.optString( "mapp" ) ) ||
                        "1".equals( studentInfo.optString( "sapp" ) ) ||
                        "1".equals( studentInfo.optString( "s2app" ) )
                ) {
                    infoHeader.setAppVisible( true );
                }

                if ("1".equals( studentInfo.optString( "facc" ) ) ||
                        "1".equals( studentInfo.optString( "macc" ) ) ||
                        "1".equals( studentInfo.optString( "sacc" ) ) ||
                        "1".equals( studentInfo.optString( "s2acc" ) )
                ) {
                    infoHeader.setAccVisible( true );
                }
            }
        } );


        // Sibling data goes straight to the relatives section. This request and the one below have
        // no failure handler.
        studentApi.getStdBroInfo( newIdno, new StdInfoApi.ApiCallback() {
            @Override
            public void onSuccess(JSONArray response, JSONObject classOption) {
                recordController.setSiblings( response );
            }
        } );


        studentApi.getStdMemInfo( newIdno, new StdInfoApi.ApiCallback() {
            @Override
            public void onSuccess(JSONArray response, JSONObject classOption) {
                recordController.setEmergency( response );

            }
        } );
    }

    /**
     * Sends the suspend or restore request for one guardian, reports the outcome, and refreshes
     * the basic info.
     */
    private void toggleRegistrationFeature(String guardianId, String guardianType, String operation) {
        if (!progressDialog.isShowing()) {
            progressDialog.setMessage("資料處理中");
            progressDialog.show();
        }

        studentApi.changeCustody(studentId, guardianId, guardianType, operation,
                new StdInfoApi.ApiCallback() {
                    @Override
                    public void onSuccess(JSONArray response, JSONObject classOption) {
                        // Both flags default to false when missing. A restore ("open") succeeds on
                        // normalOk alone, while a cancellation needs both normalOk and closeOpOk.
                        boolean normalOk = classOption.optBoolean("is_normal_operation_success");
                        boolean closeOpOk = classOption.optBoolean("is_close_option_opertaion_success");

                        String tip;
                        if ("open".equals(operation)) {
                            tip = normalOk ? "恢復註冊功能成功" : "恢復註冊功能失敗";
                        } else {
                            tip = (normalOk && closeOpOk) ? "註銷註冊功能成功" : "註銷註冊功能失敗";
                        }

                        StyledDialogBuilder.with(StdInfoActivity.this)
                                .setCancelable(false)
                                .setTitle(getString(R.string.notice))
                                .setMessageText(tip)
                                .setConfirmButton(getString(R.string.confirm), null)
                                .show();

                        // The indicators are hidden after each response. Only loadStudentDetails
                        // or the onAppUserFound action can make them visible again.
                        loadStudentInfo();
                        infoHeader.setAppVisible(false);
                        infoHeader.setAccVisible(false);
                    }

                    @Override
                    public void onFailure(String errorMessage) {
                        showErrorMessage(errorMessage);
                    }
                });
    }


    /**
     * Asks the server for a custody notice about a guardian and shows it left-aligned. Sessions
     * with role "par" only log and return.
     */
    private void checkFamilyRestriction(String realName, String custodian) {
        // Because of this return, guardians never trigger the custody request.
        if ("par".equals(session.getRole())) {
            AppLog.info(logTag, "i am par");
            return;
        }
        studentApi.getChangeCustodyUser(studentId, realName, custodian,
                new StdInfoApi.ApiCallback() {
                    @Override
                    public void onSuccess(JSONArray response, JSONObject classOption) {
                        if (classOption != null && classOption.has("msg")) {
                            showMessageDialog("提示", classOption.optString("msg"));
                        }
                    }
                });
    }

    /**
     * Builds and sends a transfer-out record for the student. On success the user confirms a
     * dialog and the screen closes; on failure the error text is shown unchanged.
     */
    private void transferOut(String studentUuid) {
        StudentInfo stdinfo = StudentRepository.getInstance(this).findByIdno(idNo);
        // The old class id is the year followed by the class code from the repository. It is empty
        // when the student is not found there.
        String oclassid = stdinfo != null
                ? nullToEmpty(stdinfo.getYear()) + nullToEmpty(stdinfo.getClassCode()) : "";

        JSONObject body = new JSONObject();
        try {
            body.put("studentUuid", studentUuid);
            body.put("seyear", session.getSchoolYear());
            body.put("sesem", session.getSemester());
            body.put("modlib", "2");
            body.put("moddate",
                    DateTools.currentTimestamp( 8 ));
            body.put("modtype", "10");
            body.put("oclassid", oclassid);

        } catch (Exception e) {
            AppLog.error(logTag, "doTransferOut body", e);
        }

        transferApi.addRecord(body, new StdTransferApi.ApiCallback() {
            @Override
            public void onSuccess(JSONArray response, JSONObject classOption) {
                // The activity finishes only when the user presses confirm, not as soon as the
                // response arrives.
                StyledDialogBuilder.with(StdInfoActivity.this)
                        .setMessageText(getString(R.string.stdmgt_transfer_out_success))
                        .setConfirmButton(getString(R.string.confirm),
                                view -> finish())
                        .show();
            }
            @Override public void onError(String errorMessage) {
                StyledDialogBuilder.with(StdInfoActivity.this)
                        .setTitle(getString(R.string.error))
                        .setMessageText(errorMessage)
                        .setConfirmButton(getString(R.string.confirm), null)
                        .show();
            }
        });
    }

    /**
     * Maps the editor form onto the modifyStudent body and picks the path. A class change goes
     * through transferClass, and anything else goes straight to saveBasicInfo.
     */
    private void saveBasicFromDialog(JSONObject form, StdAddStudentDialog dialog) {
        StudentInfo stdinfo = StudentRepository.getInstance(this).findByIdno(idNo);
        Integer sidObj = stdinfo != null ? Integer.valueOf(stdinfo.getStdId()) : null;
        if (sidObj == null) {
            showErrorMessage("無法取得學生編號，請重新進入後再試");
            return;
        }
        final int stdid = sidObj;

        JSONObject body = new JSONObject();
        try {
            body.put("id", sidObj);
            body.put("idno", form.optString("idno"));
            body.put("stdno", form.optString("stdno"));
            body.put("name", form.optString("name"));
            body.put("birthday", form.optString("birthday"));
            body.put("no", form.optString("no"));
            body.put("cptel", form.optString("phone"));

            JSONObject reg_city = form.optJSONObject("reg_city"),
                    reg_dist = form.optJSONObject("reg_dist");
            body.put("hpa", reg_city != null ? reg_city.optString("no") : "");
            body.put("hpb", reg_dist != null ? reg_dist.optString("no") : "");
            body.put("hpe", form.optString("reg_addr"));
            body.put("hpostal", reg_dist != null ? reg_dist.optString("postal") : "");

            JSONObject cont_city = form.optJSONObject("contact_city"),
                    cont_dist = form.optJSONObject("contact_dist");
            body.put("cpa", cont_city != null ? cont_city.optString("no") : "");
            body.put("cpb", cont_dist != null ? cont_dist.optString("no") : "");
            body.put("cpe", form.optString("contact_addr"));
            body.put("cpostal", cont_dist != null ? cont_dist.optString("postal") : "");

            String indate = form.optString("enroll_date");
            // The enrollment date is sent only when it is non-empty, so a blank field leaves
            // indate out of the body.
            if (indate != null && !indate.isEmpty()) body.put("indate", indate);
        } catch (Exception e) {
            AppLog.error(logTag, "saveBasicFromDialog build body", e);
        }

        // The check on sidObj above guarantees that stdinfo is non-null here.
        String oldClassId = nullToEmpty(stdinfo.getYear()) + nullToEmpty(stdinfo.getClassCode());
        JSONObject selectedClass = form.optJSONObject("class");
        String newClassId = selectedClass != null
                ? selectedClass.optString("classid") : "";

        // A transfer runs only when a class is selected, its id is non-empty and it differs from
        // the current one. Current "113101" with selected "113102" transfers, while selecting
        // "113101" again only saves.
        if (selectedClass != null && !newClassId.isEmpty()
                && !newClassId.equals(oldClassId)) {
            transferClass(stdid, oldClassId, newClassId, body, dialog);
        } else {
            saveBasicInfo(body, dialog);
        }
    }

    /**
     * Starts the class change by listing the old class's students. TransferClassCallback needs
     * that list to find this student's semester record.
     */
    private void transferClass(int stdid, String oldClassId, String newClassId,
                               JSONObject basicBody, StdAddStudentDialog dialog) {
        transferApi.getGradStudents(oldClassId,
                new TransferClassCallback(this, stdid, newClassId, basicBody, dialog, oldClassId));
    }

    /**
     * This method is package-private so NewClassAddCallback can finish a class change with it. On
     * success the editor closes, and confirming the success dialog reloads the basic info.
     */
    void saveBasicInfo(JSONObject body, StdAddStudentDialog dialog) {
        studentApi.modifyStudent(body, new StdInfoApi.ApiCallback() {
            @Override
            public void onSuccess(JSONArray response, JSONObject classOption) {
                if (dialog != null) dialog.dismiss();
                StyledDialogBuilder.with(StdInfoActivity.this)
                        .setMessageText("儲存成功")
                        .setConfirmButton(getString(R.string.confirm),
                                view -> loadStudentInfo())
                        .show();
            }
            @Override
            public void onFailure(String errorMessage) {
                showErrorMessage(errorMessage);
            }
        });
    }

    /**
     * Sends the family form through updateStdFam, using SaveAllCallback to close the dialog and
     * reload details.
     */
    private void saveFamilyRecords(FamilyEditDialog[] holder, JSONObject body) {
        StudentInfo stdinfo = StudentRepository.getInstance(this).findByIdno(idNo);
        if (stdinfo != null && stdinfo.getStdId() != null) {
            try {
                // If getStdId does not parse as an integer, the exception is logged and the body
                // keeps whatever stdid the form put there.
                body.put("stdid", Integer.parseInt(stdinfo.getStdId()));
            } catch (Exception e) {
                AppLog.error(logTag, "family stdid override", e);
            }
        }
        studentApi.updateStdFam(body, new SaveAllCallback(this, holder));
    }

    private void saveEmergency(int stdid, JSONArray original,
                               EmergencyEditDialog[] holder, JSONArray edited) {
        saveEmergencyDiff(stdid, original, edited, holder[0]);
    }

    /**
     * Compares the edited rows with the loaded ones and builds a list of insert, update and drop
     * operations. The list runs in edited-row order first, then the drops. Original [A, B] edited
     * to [A changed, new C] gives update A, insert C, drop B.
     */
    private void saveEmergencyDiff(int stdid, JSONArray original, JSONArray edited,
                                   EmergencyEditDialog dialog) {
        JSONArray pendingOps = new JSONArray();

        try {
            for (int i = 0; i < edited.length(); i++) {
                JSONObject editedRow = edited.optJSONObject(i);
                if (editedRow == null) continue;

                String rowUuid = editedRow.optString("uuid");
                String rowName = editedRow.optString("name").trim();
                // A new row with no name, gsm or call is ignored. A row that keeps a uuid is never
                // treated as blank, so clearing an existing contact still sends an update.
                boolean isAllEmpty = rowUuid.isEmpty() && rowName.isEmpty()
                        && editedRow.optString("gsm").trim().isEmpty()
                        && editedRow.optString("call").trim().isEmpty();
                if (isAllEmpty) continue;

                // Rows without a uuid are new and are inserted for this stdid, with tke set to
                // "1".
                if (rowUuid.isEmpty()) {
                    JSONObject insertBody = new JSONObject();
                    insertBody.put("stdid", stdid);
                    insertBody.put("name", editedRow.optString("name"));
                    insertBody.put("call", editedRow.optString("call"));
                    insertBody.put("gsm", editedRow.optString("gsm"));
                    insertBody.put("tke", "1");
                    pendingOps.put(new JSONObject()
                            .put("op", "insert").put("body", insertBody));
                } else {
                    JSONObject originalRow = findEmergencyByUuid(original, rowUuid);
                    // The update starts from a copy of the loaded row, so fields the editor does
                    // not show are sent back unchanged. Only uuid, name, call and gsm are
                    // replaced.
                    JSONObject updateBody = (originalRow != null)
                            ? new JSONObject(originalRow.toString()) : new JSONObject();
                    updateBody.put("uuid", rowUuid);
                    updateBody.put("name", editedRow.optString("name"));
                    updateBody.put("call", editedRow.optString("call"));
                    updateBody.put("gsm", editedRow.optString("gsm"));
                    pendingOps.put(new JSONObject()
                            .put("op", "update").put("body", updateBody));
                }
            }

            // Each loaded uuid is searched for among the edited rows. A row with an empty uuid can
            // never be dropped.
            for (int i = 0; i < original.length(); i++) {
                JSONObject originalRow = original.optJSONObject(i);
                if (originalRow == null) continue;

                String rowUuid = originalRow.optString("uuid");
                if (rowUuid.isEmpty()) continue;

                boolean isStillPresent = false;
                for (int j = 0; j < edited.length(); j++) {
                    JSONObject editedRow = edited.optJSONObject(j);
                    if (editedRow != null && rowUuid.equals(editedRow.optString("uuid"))) {
                        isStillPresent = true;
                        break;
                    }
                }
                // A loaded contact whose uuid no longer appears in the edited list was removed in
                // the editor, so it is dropped by uuid.
                if (!isStillPresent) {
                    pendingOps.put(new JSONObject()
                            .put("op", "drop").put("body",
                                    new JSONObject().put("uuid", rowUuid)));
                }
            }
        } catch (Exception e) {
            AppLog.error(logTag, "saveEmergencyDiff build", e);
        }

        // With nothing to send, the dialog closes and "未變更" is shown instead of making any
        // request.
        if (pendingOps.length() == 0) {
            Toast.makeText(this, "未變更", Toast.LENGTH_SHORT).show();
            if (dialog != null) dialog.dismiss();
            return;
        }
        applyPendingOps(pendingOps, 0, dialog);
    }

    /**
     * Runs the operations one at a time. Each request starts only after the previous one succeeds,
     * so the first failure stops the run and leaves the earlier operations applied.
     */
    private void applyPendingOps(JSONArray ops, int index, EmergencyEditDialog dialog) {
        // Past the last index, every operation has succeeded: the user sees a toast and the dialog
        // closes.
        if (index >= ops.length()) {
            Toast.makeText(this, "儲存成功", Toast.LENGTH_SHORT).show();
            if (dialog != null) dialog.dismiss();
            // Details are reloaded, by the id they were loaded with, only once they have loaded.
            if (!detailId.isEmpty()) loadStudentDetails(detailId);
            return;
        }

        JSONObject entry = ops.optJSONObject(index);
        String operation = entry != null ? entry.optString("op") : "";
        JSONObject body = entry != null ? entry.optJSONObject("body") : new JSONObject();

        StdInfoApi.ApiCallback nextCallback = new StdInfoApi.ApiCallback() {
            @Override
            public void onSuccess(JSONArray response, JSONObject classOption) {
                // The recursion advances only from a success callback, which keeps the requests in
                // list order.
                applyPendingOps(ops, index + 1, dialog);
            }
            @Override
            public void onFailure(String errorMessage) {
                // The position is 1-based, so a failure on the first operation reads "第 1 筆".
                showErrorMessage("第 " + (index + 1) + " 筆儲存失敗：" + errorMessage);
            }
        };

        switch (operation) {
            case "insert":
                studentApi.insertStdMem(body, nextCallback);
                break;
            case "update":
                studentApi.updateStdMem(body, nextCallback);
                break;
            case "drop":
                studentApi.dropStdMem(body, nextCallback);
                break;
            // An entry with an unknown or missing op is skipped without a request.
            default:
                applyPendingOps(ops, index + 1, dialog);
                break;
        }
    }

    /**
     * Hands the picked Uri to the file helper and shows the last file it reports as the refund
     * cover image. A null Uri means nothing was picked and is only logged.
     */
    private void onPhotoPicked(Uri uri) {
        if (uri != null) {
            AppLog.info("PhotoPicker", "Selected URI: " + uri);
            photoPicker.setUris(uri);
            File[] current = photoPicker.getFiles();
            if (current != null && current.length > 0) {
                // The most recent file is the last one in the array, so it is the one used as the
                // cover.
                refundController.loadCover(current[current.length - 1].getAbsolutePath());
            }
        } else {
            AppLog.info("PhotoPicker", "No media selected");
        }
    }

    /**
     * Handles the camera result: for request 9981 with RESULT_OK and a stored photoFile, the photo
     * is processed and shown as the refund cover. Errors are only logged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 9981 && resultCode == RESULT_OK) {
            try {
                if (photoFile != null) {
                    photoStore.processPhoto(photoFile);
                    refundController.loadCover(photoFile.getAbsolutePath());
                }
            } catch (Exception e) {
                AppLog.error(logTag, "onActivityResult", e);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back key event finishes the screen. Repeated events from a held key fall
        // through to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            finishActivity();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // ===== Generic JSON / data helpers =====

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    /**
     * Checks whether characters 2 to 5 of the school number are "9999": "AB9999" returns true,
     * while null or any value shorter than 6 characters returns false.
     */
    private boolean isSpecialClassCode(String schoolCode) {
        if (schoolCode != null && schoolCode.length() >= 6
                && "9999".equals(schoolCode.substring(2, 6))) {
            return true;
        }
        return false;
    }

    /**
     * The debug flag also grants management actions to non-"sch" roles.
     */
    private boolean isSchoolOrAdmin() {
        return "sch".equals(session.getRole()) || appGlobals.DEBUG;
    }

    /**
     * Unwraps a response that may carry an envelope. [{"code":0,"data":[x,y]}] gives [x,y], and
     * {"data":{x}} gives [x]. A plain row list such as [{"uuid":"u1"}] is returned unchanged, and
     * null gives an empty array.
     */
    private JSONArray normalizeResponseArray(JSONArray root) {
        if (root == null) return new JSONArray();
        JSONObject first = root.optJSONObject(0);
        if (first == null) return root;
        // Only a first element with a data or code key counts as an envelope. Any other array is
        // already a row list.
        if (!first.has("data") && !first.has("code")) return root;
        // An envelope whose data is neither an array nor an object yields an empty list.
        JSONArray arr = first.optJSONArray("data");
        if (arr != null) return arr;
        JSONObject obj = first.optJSONObject("data");
        if (obj != null) {
            JSONArray wrapped = new JSONArray();
            wrapped.put(obj);
            return wrapped;
        }
        return new JSONArray();
    }

    /**
     * Returns the first item whose field equals the value, or null when nothing matches or an
     * argument is null.
     */
    private JSONObject findClassOption(JSONArray list, String fieldName, String expectedValue) {
        if (list == null || expectedValue == null) return null;
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item != null && expectedValue.equals(item.optString(fieldName)))
                return item;
        }
        return null;
    }

    /**
     * Same linear search as findClassOption, keyed on "no", used for both city and district
     * records.
     */
    private JSONObject findRecordByNo(JSONArray list, String targetNo) {
        if (list == null || targetNo == null) return null;
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item != null && targetNo.equals(item.optString("no")))
                return item;
        }
        return null;
    }

    /**
     * The uuid match lets saveEmergencyDiff start an update from the full loaded row.
     */
    private JSONObject findEmergencyByUuid(JSONArray original, String uuid) {
        if (original == null || uuid == null) return null;
        for (int i = 0; i < original.length(); i++) {
            JSONObject item = original.optJSONObject(i);
            if (item != null && uuid.equals(item.optString("uuid"))) return item;
        }
        return null;
    }

    /**
     * This method is package-private for TransferClassCallback. It returns the stdsemUuid of the
     * first row for this student, or an empty string when none matches.
     */
    String findSemesterUuid(JSONArray responseRoot, int stdid) {
        if (responseRoot == null) return "";
        for (int i = 0; i < responseRoot.length(); i++) {
            JSONObject obj = responseRoot.optJSONObject(i);
            if (obj == null) continue;
            // stdid may arrive as a number or as text, so 42 matches both 42 and "42".
            if (obj.optInt("stdid", -1) == stdid
                    || String.valueOf(stdid).equals(obj.optString("stdid"))) {
                return obj.optString("stdsemUuid");
            }
        }
        return "";
    }

}
