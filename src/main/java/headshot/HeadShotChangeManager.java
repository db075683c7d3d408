/*
 * Runs the headshot change flow for the current user from one shared instance. attach binds an
 * activity, callback and helpers and registers a photo picker; showChangeConfirm checks the role,
 * shows a notice, then offers camera or gallery. A picked image goes through onPhotoPicked, which
 * checks orientation, size and ratio against getPhotoSpec, then goes to FaceChecker with a
 * PhotoUploadCallback that ends in uploadImageByRole. That method shows a progress dialog and
 * calls the student or teacher upload API, whose listeners report to the callback. attach must run
 * first, since the other instance methods read activityRef and userInfo.
 */
package headshot;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCaller;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import app.listener.ApiRequest;

import app.feature.FeatureFlags;

import app.core.AppGlobals;
import app.core.AppLog;

import app.core2.AccountManager;
import app.core2.StudentRepository;

import app.download.FileUtil;

import app.ui.StyledDialogBuilder;

import user.StudentInfo;
import user.UserInfo;

import java.io.File;
import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt.StdCameraActivity;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class HeadShotChangeManager {

    /**
     * Single shared instance created lazily by getInstance; because the state lives in its fields,
     * each attach replaces the activity, callback and picker set by the one before.
     */
    private static HeadShotChangeManager instance;
    /**
     * Held weakly so the manager does not keep a finished activity alive; get() returns null once
     * the activity is collected, and every dialog and toast here reads it.
     */
    WeakReference<Activity> activityRef;
    protected AppGlobals session;
    /**
     * Set in attach and not cleared on destroy; it decides the upload branch and the camera
     * extras.
     */
    protected UserInfo userInfo;
    private Callback callback;
    private FileUtil mediaHelper;
    /**
     * Created in attach; onPhotoPicked calls its processPhoto on the chosen file before the file
     * is decoded.
     */
    private PermissionChecker imageStore;
    /**
     * Set by uploadImageByRole and dismissed by each success and failure handler; cleared when the
     * attached activity is destroyed.
     */
    private ProgressDialog progressDialog;
    /**
     * Request code passed to startActivityForResult for the camera screen, so the activity's
     * result handler can tell that result apart.
     */
    private int requestCode = 555;
    /**
     * Picker launcher from registerPicker; null if registration was skipped, and cleared after the
     * attached activity is destroyed.
     */
    private ActivityResultLauncher<PickVisualMediaRequest> pickerLauncher;

    // ================= Interface =================
    public interface Callback {
        /**
         * Receives true after a successful upload and false after a failed one; validation
         * rejections, cancels and face-check failures call nothing.
         */
        void onResult(boolean success);
    }

    /**
     * Returns the required photo size and allowed height-to-width ratio range as JSON keys width,
     * height, minRate and maxRate. The default is at least 413 by 531 with a ratio from 1.25 to
     * 1.4; when feature flag 3 is off and the area code is "31", it is at least 264 by 330 with a
     * ratio of exactly 1.25, since 330 / 264 = 1.25. The default size itself lies in its range:
     * 531 / 413 is about 1.286.
     */
    public static JSONObject getPhotoSpec(Context context) {
        AccountManager accountManager = AccountManager.getInstance(context);
        UserInfo userInfo = accountManager.getCurrentUser();
        final int DEFAULT_IMG_WIDTH = 413;
        final int DEFAULT_IMG_HEIGHT = 531;
        double DEFAULT_MIN_RATE = 1.25;
        double DEFAULT_MAX_RATE = 1.4;

        int imgWidth = DEFAULT_IMG_WIDTH;
        int imgHeight = DEFAULT_IMG_HEIGHT;
        double minRate = DEFAULT_MIN_RATE;
        double maxRate = DEFAULT_MAX_RATE;

        // The area rule applies only while flag 3 is off; a current user must exist, since
        // getAreaCode is called on it directly.
        if (!FeatureFlags.isEnabled(3)
                && "31".equals(userInfo.getAreaCode())) {
            imgWidth = 264;
            imgHeight = 330;
            minRate = 1.25;
            maxRate = 1.25;
        }

        JSONObject photoSpec = new JSONObject();
        // The values are fixed numbers, so the catch only logs; readers of this JSON still fall
        // back to their own defaults through optInt and optDouble.
        try {
            photoSpec.put("width", imgWidth);
            photoSpec.put("height", imgHeight);
            photoSpec.put("minRate", minRate);
            photoSpec.put("maxRate", maxRate);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return photoSpec;
    }

    /**
     * Lazily creates the shared instance on the first call; later calls return the same object, so
     * state from a previous attach stays until attach is called again.
     */
    public static HeadShotChangeManager getInstance() {
        if (instance == null) {
            instance = new HeadShotChangeManager();
        }
        return instance;
    }

    /**
     * Builds the warning shown before replacing an existing photo, coloring two ranges red by
     * fixed character offsets: 5 to 14 covers the phrase about overwriting the original headshot
     * photo, and 17 to 21 the phrase saying it cannot be undone. The end index is exclusive, so
     * editing the text means recounting both ranges.
     */
    public static SpannableString buildOverwriteWarning() {
        final String warning = "上傳後將會覆蓋原本的頭像照片，並且無法復原\n請確認是否要上傳？";
        SpannableString spannable = new SpannableString(warning);
        spannable.setSpan(new ForegroundColorSpan(Color.RED), 5, 14, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(Color.RED), 17, 21, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    /**
     * With feature flag 3 on, only the "sch" role may change the headshot; with it off, "sch",
     * "par" and "std" may. Any other role gets false, and the role must be non-null because equals
     * is called on it.
     */
    public static boolean canChangeHeadShot() {
        String role = AccountManager.getInstance().getCurrentUser().getRole();

        if (FeatureFlags.isEnabled(3)) {
            return role.equals("sch");
        } else {
            return role.equals("sch")
                    || role.equals("par")
                    || role.equals("std");
        }
    }

    // ================= 私有流程方法 =================
    private void onPhotoPicked(Uri uri) {
        // A null URI means the picker closed without a choice, so only a log line is written.
        if (uri != null) {
            AppLog.debug("PhotoPicker", "Selected URI: " + uri);
            // Resolves the content URI to a filesystem path so the image can be opened as a File
            // and decoded by path.
            String filepath = FileUtil.getPath(activityRef.get(), uri);

            File file = new File(filepath);
            if (file.exists()) {
                // processPhoto runs before the decode, so the checks below see the file as it is
                // after that call.
                imageStore.processPhoto(file);
                String dstPath = file.getAbsolutePath();

                // 取得選取檔案的資訊 and 判別是否符合規定
                Bitmap bitmap = BitmapFactory.decodeFile(dstPath);
                int targetImgWidth = bitmap.getWidth();
                int targetImgHeight = bitmap.getHeight();
                // The ratio is height over width, so a portrait image gives a value above 1; for
                // 600 by 800 it is 800 / 600, about 1.33.
                double targetImgRatio = (double) targetImgHeight / (double) targetImgWidth;

                JSONObject photoSpec = getPhotoSpec(activityRef.get());
                // These fallbacks match the defaults in getPhotoSpec, so a missing key still
                // applies the standard rule.
                int dstWidth = photoSpec.optInt("width", 413);
                int dstHeight = photoSpec.optInt("height", 531);
                double minRate = photoSpec.optDouble("minRate", 1.25);
                // Formats the ratio for the message with two decimals and drops one trailing zero:
                // 1.25 stays "1.25" and 1.40 becomes "1.4"; only one zero goes, so 2.00 becomes
                // "2.0".
                String minRateStr = String.format("%.2f", minRate);
                if (minRateStr.endsWith("0")) {
                    minRateStr = minRateStr.substring(0, minRateStr.length() - 1);
                }

                double maxRate = photoSpec.optDouble("maxRate", 1.4);
                String maxRateStr = String.format("%.2f", maxRate);
                if(maxRateStr.endsWith("0")) {
                    maxRateStr = maxRateStr.substring(0, maxRateStr.length() - 1);
                }

                AppLog.debug("HeadShotChangeManager",
                        String.format("targetImgWidth = %d, targetImgHeight = %d, targetImgRatio = %.2f",
                                targetImgWidth, targetImgHeight, targetImgRatio));
                AppLog.debug("HeadShotChangeManager",
                        String.format("dstWidth = %d, dstHeight = %d, minRate = %.2f, minRateStr = %s, maxRate = %.2f, maxRateStr = %s",
                                dstWidth, dstHeight, minRate, minRateStr, maxRate, maxRateStr));

                // The checks run in order, and the first failure shows its message: landscape
                // first, then minimum size, then ratio. With the defaults, 800 by 600 is
                // landscape; 400 by 560 fails on size because 400 < 413; 500 by 800 passes the
                // size check, but its ratio of 1.6 is above 1.4; 600 by 800 passes all three. A
                // square image passes the first check, since only a height strictly below the
                // width is rejected.
                if (targetImgHeight < targetImgWidth) {
                    StyledDialogBuilder.with(activityRef.get())
                            .setMessageText("大頭照僅接受直立式照片!")
                            .show();
                } else if (dstWidth > targetImgWidth || dstHeight > targetImgHeight) {
                    StyledDialogBuilder.with(activityRef.get())
                            .setMessageText(String.format("圖片尺寸不得低於 %d * %d(直式)", dstWidth, dstHeight))
                            .show();
                } else if (minRate > targetImgRatio || targetImgRatio > maxRate) {
                    StyledDialogBuilder.with(activityRef.get())
                            .setMessageText(String.format("圖片高寬比(直式)需介於 %s ~ %s", minRateStr, maxRateStr))
                            .show();
                } else {
                    String finalDstPath = dstPath;
                    // The file is decoded again for the face check; a pass leads, through
                    // PhotoUploadCallback, to the overwrite prompt and the upload of this same
                    // path.
                    FaceChecker.check(BitmapFactory.decodeFile(dstPath), new PhotoUploadCallback(this, finalDstPath));
                }
            } else {
                // Reached when the resolved path does not exist on disk.
                new AlertDialog.Builder(activityRef.get())
                        .setTitle("錯誤")
                        .setMessage("找不到檔案")
                        .setPositiveButton(R.string.confirm, null)
                        .show();
            }
        } else {
            AppLog.debug("PhotoPicker", "No media selected");
        }
    }

    /**
     * Registers the photo picker on the activity and routes the chosen URI to onPhotoPicked. The
     * state test fails only for DESTROYED, and then null is returned. AndroidX also requires
     * registration before the owner reaches STARTED, so attach has to be called before the
     * activity is started.
     */
    private ActivityResultLauncher<PickVisualMediaRequest> registerPicker(LifecycleOwner owner) {
        ActivityResultLauncher<PickVisualMediaRequest> launcher = null;
        if (owner.getLifecycle().getCurrentState()
                .isAtLeast(Lifecycle.State.INITIALIZED)) {
            // The cast holds because attach only passes FragmentActivity instances, which
            // implement ActivityResultCaller.
            launcher = ((ActivityResultCaller) owner)
                    .registerForActivityResult(new ActivityResultContracts.PickVisualMedia(),
                            (Uri uri) -> onPhotoPicked(uri)
                    );
        }

        return launcher;
    }

    /**
     * Shows a non-cancelable choice list whose item order sets the index: 0 is the camera and 1 is
     * the gallery, matching the switch in onSourceSelected.
     */
    private void showPhotoSourceDialog(String role, View v) {
        final String[] options = {"相機", "圖片庫"};
        try {
            // Each option becomes an object with a text key, the shape that setJsonTextChoices is
            // given here.
            JSONArray choiceList = new JSONArray();
            for (String opt : options) {
                JSONObject choice = new JSONObject();
                choice.put("text", opt);
                choiceList.put(choice);
            }

            StyledDialogBuilder.with(activityRef.get())
                    .setCancelable(false)
                    .setTitle("請選擇照片來源")
                    .setJsonTextChoices(choiceList,
                            (dialog, which, triggerTag) -> onSourceSelected(role, dialog, which, triggerTag)
                    )
                    .setCancelButton("取消", null)
                    .showChoiceDialog();
        } catch (Exception e) {
            // A JSON or dialog error is only logged, and no choice dialog appears.
            e.printStackTrace();
        }
    }

    /**
     * Camera (0) starts StdCameraActivity with an id extra that depends on the role: the teacher
     * id for "sch", the linked student's idno for "par" and the user's own idno for "std"; other
     * roles get no id extra. Gallery (1) opens the picker registered in attach. Any other index
     * does nothing.
     */
    private void onSourceSelected(String role, DialogInterface dialog, int which, JSONObject obj) {
        switch (which) {
            case 0:
                Intent intent = new Intent(activityRef.get(), StdCameraActivity.class);
                switch (role) {
                    case "sch":
                        intent.putExtra("teaid", userInfo.getTeacherId());
                        break;
                    case "par":
                        intent.putExtra("idno", StudentRepository.getInstance(activityRef.get()).getStudent(userInfo.getStudentId()).getIdno());
                        break;
                    case "std":
                        intent.putExtra("idno", userInfo.getIdno());
                        break;
                }
                intent.putExtra("mode", "0");
                // The camera result returns to the attached activity under requestCode, not
                // through the picker path into onPhotoPicked.
                activityRef.get().startActivityForResult(intent, requestCode);
                break;
            case 1:
                // Uses the launcher registered in attach; after the activity is destroyed, this
                // field is null.
                mediaHelper.pickImage(pickerLauncher);
                break;
        }
    }

    /**
     * Stops the progress dialog, removes the cached photo keyed by role, school number and student
     * id, and shows a success toast. It then reports true through refreshPhoto.
     */
    private void onStdUploadSuccess(String stdId, JSONArray array, JSONObject jsonObject) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        AvatarLoader avtLoad = new AvatarLoader();
        avtLoad.removePhotoCache(userInfo.getRole(), userInfo.getSchoolNo(), stdId);
        Toast.makeText(activityRef.get(), "相片上傳成功", Toast.LENGTH_SHORT).show();
        refreshPhoto();
    }

    /**
     * Shows the server's message when it is non-blank, otherwise a fixed student-upload failure
     * text, then reports false to the callback if one is attached.
     */
    private void onStdUploadFailure(JSONObject errObj) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        String msg = errObj.optString("message", "");
        String tipMsg = "學生大頭照上傳失敗";
        if (!StringUtil.isBlank(msg)) {
            tipMsg = msg;
        }
        Toast.makeText(activityRef.get(), tipMsg, Toast.LENGTH_SHORT).show();

        if (callback != null) {
            callback.onResult(false);
        }
    }

    /**
     * Same steps as the student success path, with the cache entry keyed by teacher id.
     */
    private void onTeaUploadSuccess(String teaId, JSONArray array, JSONObject jsonObject) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        AvatarLoader avtLoad = new AvatarLoader();
        avtLoad.removePhotoCache(userInfo.getRole(), userInfo.getSchoolNo(), teaId);
        Toast.makeText(activityRef.get(), "相片上傳成功", Toast.LENGTH_SHORT).show();
        refreshPhoto();
    }

    /**
     * Same as the student failure path, but with the teacher fallback text.
     */
    private void onTeaUploadFailure(JSONObject errObj) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        String msg = errObj.optString("message", "");
        String tipMsg = "教師大頭照上傳失敗";
        if (!StringUtil.isBlank(msg)) {
            tipMsg = msg;
        }
        Toast.makeText(activityRef.get(), tipMsg, Toast.LENGTH_SHORT).show();

        if (callback != null) {
            callback.onResult(false);
        }
    }

    /**
     * Only reports success to the callback; redrawing the photo is up to whoever supplied the
     * callback.
     */
    private void refreshPhoto() {
        AppLog.debug("HeadShotChangeManager", "refreshPhoto");
        if (callback != null) {
            callback.onResult(true);
        }
    }

    // ================= 上傳圖片 =================
    void uploadImageByRole(String imgPath) {
        progressDialog = new ProgressDialog(activityRef.get());
        progressDialog.setCancelable(false);
        progressDialog.setMessage("相片上傳中...");
        progressDialog.show();

        switch (userInfo.getRole()) {
            case "std":
                // The lookup must find a record, since getStdId is read from it directly.
                StudentInfo stdInfo = StudentRepository.getInstance(activityRef.get()).findByIdno(userInfo.getIdno());
                uploadStdImage(imgPath, String.valueOf(stdInfo.getStdId()));
                break;
            case "par":
                stdInfo = StudentRepository.getInstance(activityRef.get()).getStudent(userInfo.getStudentId());
                uploadStdImage(imgPath, String.valueOf(stdInfo.getStdId()));
                break;
            case "sch":
                uploadTeaImage(imgPath, userInfo.getTeacherId());
                break;
            default:
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                break;
        }
    }

    // ================= API =================
    public void uploadStdImage(String path, String stdId) {
        AppLog.debug("HeadShotChangeManager", "saveStdImage");
        try {
            JSONObject params = new JSONObject();
            // Flag values are sent as strings, not booleans, and only stdid differs from the
            // teacher request, which sends teaid instead.
            params.put("db", "false");
            params.put("file", "true");
            params.put("scope", "private");
            params.put("overwrite", "false");
            params.put("stdid", stdId);
            params.put("auto_resize_disable", "true");

            new ApiRequest()
                    .setMode(2)
                    .setAttempts(1)
                    .setAccountId(AppGlobals.getInstance().getTargetUrlBase())
                    .setToken(AppGlobals.getInstance().getAccessToken())
                    .setApiName("oauth_upload/service/web-stdbasicmgt/app_std_pic_upload/save")
                    .setUrl("std_pic_upload")
                    .setExtraKey(path)
                    .setParams(params)
                    .setSuccessListener((JSONArray a, JSONObject o) -> {
                        onStdUploadSuccess(stdId, a, o);
                    })
                    .setFailureListener((JSONObject o) -> {
                        onStdUploadFailure(o);
                    })
                    .execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Teacher counterpart of uploadStdImage: the same flags and request setup, but a different API
     * name and URL, the teaid key and the teacher handlers.
     */
    public void uploadTeaImage(String path, String teaId) {
        AppLog.debug("HeadShotChangeManager", "saveTeaImage");
        try {
            JSONObject params = new JSONObject();
            params.put("db", "false");
            params.put("file", "true");
            params.put("scope", "private");
            params.put("overwrite", "false");
            params.put("teaid", teaId);
            params.put("auto_resize_disable", "true");

            new ApiRequest()
                    .setMode(2)
                    .setAttempts(1)
                    .setAccountId(AppGlobals.getInstance().getTargetUrlBase())
                    .setToken(AppGlobals.getInstance().getAccessToken())
                    .setApiName("oauth_upload/service/web-people/app_tea_pic_upload/save")
                    .setUrl("tea_pic_upload")
                    .setExtraKey(path)
                    .setParams(params)
                    .setSuccessListener((JSONArray a, JSONObject o) -> {
                        onTeaUploadSuccess(teaId, a, o);
                    })
                    .setFailureListener((JSONObject o) -> {
                        onTeaUploadFailure(o);
                    })
                    .execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ================= Activity 綁定 =================
    public void attach(Activity activity, Callback cb) {
        this.activityRef = new WeakReference<>(activity);
        this.callback = cb;
        session = AppGlobals.getInstance();
        userInfo = AccountManager.getInstance().getCurrentUser();

        FragmentActivity lifecycleOwner;
        // AppCompatActivity is a FragmentActivity, so both branches give the same kind of owner;
        // only the cast differs.
        if (activity instanceof AppCompatActivity) {
            lifecycleOwner = (AppCompatActivity) activity;
        } else if (activity instanceof FragmentActivity) {
            lifecycleOwner = (FragmentActivity) activity;
        } else {
            throw new IllegalArgumentException("Unsupported Activity type");
        }

        mediaHelper = new FileUtil(activityRef.get());
        imageStore = new PermissionChecker(activityRef.get());

        pickerLauncher = registerPicker(lifecycleOwner);
        // On destroy, the helpers, callback, dialog and launcher are cleared only if this manager
        // still points at this activity, so destroying an older activity does not wipe the state
        // of one attached later. activityRef, session and userInfo are kept.
        lifecycleOwner.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY && activityRef.get() == activity) {
                mediaHelper = null;
                imageStore = null;
                callback = null;
                progressDialog = null;
                pickerLauncher = null;
            }
        });
    }

    // ================= 外部呼叫入口 =================
    public void showChangeConfirm() {
        try {
            if(!canChangeHeadShot()) {
                if (FeatureFlags.isEnabled(3)) {
                    AppLog.debug("HeadShotChangeManager", "目前僅提供教師更換大頭照");
                } else {
                    AppLog.debug("HeadShotChangeManager", "目前僅提供教師、家長、學生更換大頭照");
                }
                return;
            }

            String role = AccountManager.getInstance().getCurrentUser().getRole();
            String limitString = "數位教職員證";
            String msgMark = "";
            if ("par".equals(role) || "std".equals(role)) {
                limitString = "學生證";
                msgMark = "\n\n※請注意，一學年僅可上傳3次";
            }
            String str = String.format("此為申請%s之重要識別照片，請上傳本人頭像\n(請勿上傳非本人或虛擬圖像)%s", limitString, msgMark);
            SpannableString spannable = new SpannableString(str);
            // The red spans are found with indexOf on the formatted text, so they follow the
            // phrases if the surrounding wording changes; the note span is added only when the
            // note was appended.
            spannable.setSpan(new ForegroundColorSpan(Color.RED),
                    str.indexOf("請上傳本人頭像"), str.indexOf("請上傳本人頭像") + "請上傳本人頭像".length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (str.contains("\n\n※請注意，一學年僅可上傳3次")) {
                spannable.setSpan(new ForegroundColorSpan(Color.RED),
                        str.indexOf("\n\n※請注意，一學年僅可上傳3次"), str.indexOf("\n\n※請注意，一學年僅可上傳3次") + "\n\n※請注意，一學年僅可上傳3次".length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            StyledDialogBuilder.with(activityRef.get())
                    .setMessage(spannable)
                    .setMessageGravity(Gravity.START)
                    .setCancelButton("取消", null)
                    .setConfirmButton("確定", (v) -> showPhotoSourceDialog(role, v))
                    .show();
        } catch (Exception e) {
            // Any error while building or showing the notice is only logged.
            e.printStackTrace();
        }
    }
}
