/*
 * Captures head-shot photos with an embedded camera fragment, crops them to the on-screen frame
 * and uploads them as a student's or teacher's profile picture. In mode "0" one person is handled:
 * the cropped capture may be face-checked, may trigger an overwrite warning, and then goes to a
 * preview dialog whose save button writes a JPEG on a background HandlerThread and starts one
 * upload. In mode "1" the activity walks through a list of student ids, keeping one bitmap per
 * position, and on the last student writes and uploads them all. Upload results return through the
 * ApiCallback methods, which clear cached photos, close the progress dialog and finish the
 * activity. The crop geometry set in onWindowFocusChanged must exist before cropBitmap runs.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentTransaction;

import app.listener.ApiCallback;

import app.api.UploadRequest;

import app.core.AppGlobals;
import app.core.AppLog;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import user.StudentInfo;
import user.UserInfo;

import app.ui.StyledDialogBuilder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.camera.CameraFragment;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import app.core2.AccountManager;
import app.core2.StudentRepository;

import headshot.AvatarLoader;
import headshot.FaceChecker;
import headshot.HeadShotChangeManager;

import app.feature.FeatureFlags;

import base.BaseActivity;

/**
 * 功能：調閱學生資料點選拍照
 * 開放對象：教師、家長、學生
 *
 * 動作：1.拍照
 */
public class StdCameraActivity extends BaseActivity implements ApiCallback, CameraFragment.CaptureListener {
    /**
     * Log tag made from the text after the last dot of the class name, e.g.
     * "a.b.StdCameraActivity" gives "StdCameraActivity".
     */
    private final String simpleName = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);

    private ImageView peopleBox, flashBtn;
    private AlleTextView nameText;
    private CardView actionBtn, prevBtn, nextBtn;
    private TextView nextText;
    /**
     * In mode "1" this is replaced by the "idno_list" extra and index points into it.
     */
    private ArrayList stdIdnoList = new ArrayList();
    private AppGlobals session;
    private ProgressDialog progressDialog;
    private HandlerThread saveThread;
    private Handler saveHandler;

    /**
     * Static, so the values are shared by every instance; written by onWindowFocusChanged and read
     * by cropBitmap, in preview-bitmap pixels.
     */
    private static int cropOffsetX, cropOffsetY;
    private static double widthScale, heightScale;

    //攝影用物件
    private CameraFragment cameraFragment;

    //宣告物件
    private StudentInfo stdInfo;
    private UserInfo account;

    //參數
    private String uploadType;
    private String mode;
    /**
     * Current position in stdIdnoList in mode "1", kept within 0..size-1 by the Next, Prev and
     * capture handlers.
     */
    private int index = 0;
    private String idno;
    private String teaId;
    /**
     * idList and bitmapList are fixed-size lists from Arrays.asList, the same length as
     * stdIdnoList, so set works but add or remove would throw; a slot stays null until a photo is
     * taken at that position.
     */
    private List idList;
    private List bitmapList;
    private String stdNo;
    /**
     * Set by SaveImageTask on the save thread and compared with bitmapList.size() in onSuccess2 to
     * decide when a batch is done.
     */
    private int savedCount;
    /**
     * Becomes true after the first batch capture; Next on the last student uploads only when it is
     * set.
     */
    private boolean hasPhotos = false;
    /**
     * Both flags read the same feature flag: faceCheckEnabled gates FaceChecker in
     * onPhotoCaptured, and checkEnabled gates the existing-photo lookup in handleCapture.
     */
    private boolean faceCheckEnabled = false;
    private boolean checkEnabled = false;
    /**
     * These static accessors take the activity explicitly and are used from SaveImageTask and the
     * anonymous FaceChecker callback.
     */
    static String getUploadType(StdCameraActivity s) {
        return s.uploadType;
    }

    static String getMode(StdCameraActivity s) {
        return s.mode;
    }

    static int getSavedCount(StdCameraActivity s) {
        return s.savedCount;
    }

    static String getStdNo(StdCameraActivity s) {
        return s.stdNo;
    }

    static String getTeaId(StdCameraActivity s) {
        return s.teaId;
    }

    static void setSavedCount(StdCameraActivity s, int v) {
        s.savedCount = v;
    }

    static void handleCapturedBitmap(StdCameraActivity s, Bitmap b) {
        s.handleCapture(b);
    }

    static void showToastMessage(StdCameraActivity s, String m) {
        s.showToast(m);
    }

    /**
     * Maps the peopleBox frame onto the captured bitmap with the scales from onWindowFocusChanged,
     * then resizes to the photo spec. The region is grown by heightScale and shifted down by half
     * the growth: box height 600 with heightScale 1.5 gives a 900-pixel crop starting at
     * cropOffsetY + 150. createBitmap throws if that region runs past the bitmap's edges.
     */
    private Bitmap cropBitmap(Bitmap bitmap) {
        int topOffset = (int) ((peopleBox.getHeight() * heightScale - peopleBox.getHeight()) / 2);
        Bitmap cropped = Bitmap.createBitmap(
                bitmap,
                cropOffsetX,
                cropOffsetY + topOffset,
                (int) (peopleBox.getWidth() * widthScale),
                (int) (peopleBox.getHeight() * heightScale),
                new Matrix(),
                true);
        // A spec without "width" or "height" falls back to 413 x 531.
        JSONObject spec = HeadShotChangeManager.getPhotoSpec(this);
        return Bitmap.createScaledBitmap(
                cropped,
                spec.optInt("width", 413),
                spec.optInt("height", 531),
                false);
    }

    private void bindViews() {
        peopleBox = (ImageView) findViewById(R.id.peopleBox);
        flashBtn = (ImageView) findViewById(R.id.flashBtn);
        nameText = (AlleTextView) findViewById(R.id.stdnameText);
        actionBtn = (CardView) findViewById(R.id.actionBtn);
        prevBtn = (CardView) findViewById(R.id.preBtn);
        nextBtn = (CardView) findViewById(R.id.nextBtn);
        nextText = (TextView) findViewById(R.id.nextText);
    }

    /**
     * Needs account to be set and the views bound, since the role decides uploadType and mode "1"
     * writes to nameText and the buttons. A mode other than "0" or "1" leaves every target field
     * unset.
     */
    private void readIntentExtras() {
        Intent intent = this.getIntent();
        mode = intent.hasExtra("mode") ? intent.getStringExtra("mode") : "";
        faceCheckEnabled = FeatureFlags.isEnabled(3);
        checkEnabled = FeatureFlags.isEnabled(3);
        // With the teacher-upload extra set to true, the student branch is used whatever the
        // account's role is.
        uploadType = intent.getBooleanExtra("isTeacherUploadStudentPic", false) ? "std" : account.getRole();
        switch (mode) {
            case "0":
                switch (uploadType) {
                    case "std":
                    case "par":
                        idno = intent.hasExtra("idno") ? intent.getStringExtra("idno") : "";
                        stdInfo = StudentRepository.getInstance(this).getStudent(idno);
                        // stdNo is later sent as the upload's stdid and used to clear the cached
                        // photo.
                        stdNo = stdInfo.getIdno().toString();
                        break;
                    case "sch":
                        teaId = intent.hasExtra("teaid") ? intent.getStringExtra("teaid") : "";
                        break;
                    default:
                        AppLog.debug(simpleName, "本功能開放對象：教師、家長、學生，謝謝。");
                        // finish() does not return from this method, so initialize still goes on
                        // to bind listeners and add the camera fragment.
                        this.finish();
                        break;
                }
                break;
            case "1":
                // Callers must pass a non-empty "idno_list": without it the list is null and
                // size() throws below, and an empty list makes get(0) throw.
                stdIdnoList = intent.hasExtra("idno_list")
                        ? intent.getStringArrayListExtra("idno_list")
                        : null;
                idList = Arrays.asList(new String[stdIdnoList.size()]);
                bitmapList = Arrays.asList(new Bitmap[stdIdnoList.size()]);
                stdInfo = StudentRepository.getInstance(this).getStudent((String) stdIdnoList.get(index));
                // Label shown as "<idno>號 <name>", e.g. idno "12" gives "12號 " followed by the
                // name.
                nameText.setText(String.format("%s號 %s", stdInfo.getIdno(), stdInfo.getName()));
                nameText.setVisibility(View.VISIBLE);
                // Starts at index 0, so there is no previous student to go back to.
                prevBtn.setVisibility(View.INVISIBLE);
                nextBtn.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Order matters: account is needed by readIntentExtras for the role, and the views must be
     * bound before it writes to them in mode "1".
     */
    private void initialize() {
        account = AccountManager.getInstance(this).getCurrentUser();
        bindViews();
        readIntentExtras();
        bindClickListeners();
        showCameraFragment();
    }

    private void onCropConfirmed(Bitmap bitmap, View v) {
        showPreviewDialog(bitmap);
    }

    /**
     * A blank existingPhotoPath means there is no photo on record, so the preview opens at once;
     * otherwise the overwrite warning is shown and only the confirm button leads on to the
     * preview, while cancel drops the capture.
     */
    private void showUploadConfirm(Bitmap bitmap, String existingPhotoPath) {
        if (StringUtil.isBlank(existingPhotoPath)) {
            showPreviewDialog(bitmap);
            return;
        }
        StyledDialogBuilder.with(this)
                .setMessage(HeadShotChangeManager.buildOverwriteWarning())
                .setMessageGravity(Gravity.START)
                .setCancelButton("取消", null)
                .setConfirmButton("確定", v -> onCropConfirmed(bitmap, v))
                .show();
    }

    private void onTeacherConfirmed(Bitmap bitmap, View v) {
        showPreviewDialog(bitmap);
    }

    /**
     * Teacher-side twin of showUploadConfirm, reached when the upload is not for a student or
     * parent.
     */
    private void showTeacherConfirm(Bitmap bitmap, String existingPhotoPath) {
        if (StringUtil.isBlank(existingPhotoPath)) {
            showPreviewDialog(bitmap);
            return;
        }
        StyledDialogBuilder.with(this)
                .setMessage(HeadShotChangeManager.buildOverwriteWarning())
                .setMessageGravity(Gravity.START)
                .setCancelButton("取消", null)
                .setConfirmButton("確定", v -> onTeacherConfirmed(bitmap, v))
                .show();
    }

    /**
     * Only shows a toast; nothing is saved.
     */
    private void onPreviewCancelled(DialogInterface dialog) {
        switch (mode) {
            case "0":
            case "1":
                break;
        }
        Toast.makeText(this, "已取消", Toast.LENGTH_SHORT).show();
    }

    private void onRetakeClicked(DialogInterface dialog, int which) {
        switch (mode) {
            case "0":
            case "1":
                break;
        }
        Toast.makeText(this, "重新拍攝", Toast.LENGTH_SHORT).show();
    }

    /**
     * The progress dialog is shown before the task is posted and is closed by onSuccess2,
     * onFailure or SaveImageTask's error path. saveHandler exists from onResume until onDestroy.
     */
    private void onSaveClicked(Bitmap bitmap, DialogInterface dialog, int which) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");
        progressDialog.show();
        saveHandler.post(new SaveImageTask(bitmap));
        switch (mode) {
            case "0":
                break;
            case "1":
                break;
        }
    }

    /**
     * On the last student this acts as the "完成" button and uploads what was captured, or reports
     * that there is nothing to upload. Elsewhere it advances without capturing, so that slot stays
     * null and is skipped when saving. isRapidTap stops a double tap from posting the batch twice.
     */
    private void onNextClicked(View v) {
        if (index == stdIdnoList.size() - 1) {
            if (session.isRapidTap()) return;
            if (hasPhotos) {
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage("資料處理中");
                progressDialog.show();
                saveHandler.post(new SaveImageTask(bitmapList, idList));
            } else {
                Toast.makeText(this, "無照片需上傳", Toast.LENGTH_SHORT).show();
            }
        } else {
            index++;
            stdInfo = StudentRepository.getInstance(this).getStudent((String) stdIdnoList.get(index));
            nameText.setText(String.format("%s號 %s", stdInfo.getIdno(), stdInfo.getName()));
            if (index == stdIdnoList.size() - 1) nextText.setText("完成");
        }
        // Shown only when there is a student to go back to.
        if (index > 0) prevBtn.setVisibility(View.VISIBLE);
    }

    /**
     * isRapidTap drops quick repeat taps so one press does not start two captures.
     */
    private void onCaptureClicked(View v) {
        if (session.isRapidTap()) return;
        cameraFragment.takePicture();
    }

    /**
     * Switches between flash off and flash on, with the matching off or auto icon.
     */
    private void onFlashClicked(View v) {
        if (cameraFragment.isFlashOn()) {
            flashBtn.setImageResource(R.drawable.icon_camera_flash_off);
            cameraFragment.setFlashOn(false);
        } else {
            flashBtn.setImageResource(R.drawable.icon_camera_flash_auto);
            cameraFragment.setFlashOn(true);
        }
    }

    /**
     * The Prev button is hidden at index 0, which keeps index from going negative. Stepping back
     * from the last student restores the "下一位" label, e.g. with 3 students, going from 2 to 1
     * matches size - 2.
     */
    private void onPrevClicked(View v) {
        index--;
        stdInfo = StudentRepository.getInstance(this).getStudent((String) stdIdnoList.get(index));
        nameText.setText(String.format("%s號 %s", stdInfo.getIdno(), stdInfo.getName()));
        if (index == 0) {
            prevBtn.setVisibility(View.INVISIBLE);
        } else if (index == stdIdnoList.size() - 2) {
            nextText.setText("下一位");
        }
    }

    private void finishWithResult() {
        this.setResult(RESULT_OK);
        this.finish();
    }

    /**
     * Mode "0" hands the bitmap on to the confirmation or preview flow. Mode "1" stores it at the
     * current index, replacing any earlier capture there after the user went back, and either
     * uploads the batch or moves to the next student.
     */
    private void handleCapture(Bitmap bitmap) {
        switch (mode) {
            case "0":
                if (checkEnabled) {
                    if (uploadType.equals("std") || uploadType.equals("par")) {
                        // Uses the stdInfo field, the student chosen by the extras whose photo
                        // is being uploaded.
                        new AvatarLoader().fetchStdPhoto(null, stdInfo.getPhoto(), existingPhotoPath -> showUploadConfirm(bitmap, existingPhotoPath));
                    } else {
                        new AvatarLoader().loadPersonalPhoto(existingPhotoPath -> showTeacherConfirm(bitmap, existingPhotoPath));
                    }
                } else {
                    showPreviewDialog(bitmap);
                }
                break;
            case "1":
                // The stored id is what saveStdImage later sends as stdid for this slot.
                idList.set(index, stdInfo.getIdno().toString());
                bitmapList.set(index, bitmap);
                hasPhotos = true;
                // For example, with 3 students a capture at index 2 saves the whole batch, while
                // one at index 0 moves to index 1.
                if (index == stdIdnoList.size() - 1) {
                    progressDialog = new ProgressDialog(StdCameraActivity.this);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setMessage("資料處理中");
                    progressDialog.show();
                    saveHandler.post(new SaveImageTask(bitmapList, idList));
                } else {
                    prevBtn.setVisibility(View.VISIBLE);
                    index++;
                    stdInfo = StudentRepository.getInstance(this).getStudent((String) stdIdnoList.get(index));
                    nameText.setText(String.format("%s號 %s", stdInfo.getIdno(), stdInfo.getName()));
                    if (index == stdIdnoList.size() - 1) nextText.setText("完成");
                }
                break;
        }
    }

    /**
     * Save starts the background write and upload; Retake and cancelling only show a toast.
     */
    private void showPreviewDialog(Bitmap bitmap) {
        TextView title = new TextView(this);
        title.setText("照片預覽");
        title.setPadding(30, 30, 30, 50);
        title.setTextSize(18);
        ImageView preview = new ImageView(this);
        preview.setImageBitmap(bitmap);
        new AlertDialog.Builder(this)
                .setCustomTitle(title)
                .setView(preview)
                .setOnCancelListener(dialog -> onPreviewCancelled(dialog))
                .setNeutralButton("重拍", (dialog, which) -> onRetakeClicked(dialog, which))
                .setPositiveButton("儲存", (dialog, which) -> onSaveClicked(bitmap, dialog, which))
                .show();
    }

    /**
     * Uses the back camera and places the fragment into cameraContainer, showing and resuming it
     * instead if it is already added.
     */
    private void showCameraFragment() {
        cameraFragment = CameraFragment.newInstance();
        cameraFragment.setFrontCamera(false);
        FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
        if (!cameraFragment.isAdded()) {
            transaction.add(R.id.cameraContainer, cameraFragment);
        } else {
            cameraFragment.onResume();
            transaction.show(cameraFragment);
        }
        transaction.commit();
    }

    private void bindClickListeners() {
        actionBtn.setOnClickListener(v -> onCaptureClicked(v));
        flashBtn.setOnClickListener(v -> onFlashClicked(v));
        prevBtn.setOnClickListener(v -> onPrevClicked(v));
        nextBtn.setOnClickListener(v -> onNextClicked(v));
    }

    private void showToast(final String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Called from every onResume; the null check keeps one save thread across resumes. Tasks
     * posted to saveHandler run on it, so writing files stays off the UI thread.
     */
    private void startSaveThread() {
        if (saveThread != null) return;
        saveThread = new HandlerThread("ImageSaveThread");
        saveThread.start();
        saveHandler = new Handler(saveThread.getLooper());
    }

    /**
     * Drops pending tasks, lets a running one finish through quitSafely, waits up to 10 seconds,
     * then clears the fields so the next startSaveThread builds a new thread. If the thread was
     * never started, the resulting exception is caught and printed.
     */
    private void stopSaveThread() {
        try {
            saveHandler.removeCallbacksAndMessages(null);
            saveThread.quitSafely();
            saveThread.join(10000);
            saveThread = null;
            saveHandler = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called by CameraFragment with the raw frame; the bitmap is cropped before any face check so
     * only the framed area is examined.
     */
    @Override
    public void onPhotoCaptured(Bitmap bitmap, String message){
        AppLog.debug(this.simpleName, "getCapturePhoto_bitmap = " + bitmap);
        AppLog.debug(this.simpleName, "message = " + message);
        Bitmap cropped = cropBitmap(bitmap);
        if (faceCheckEnabled) {
            FaceChecker.check(cropped, new FaceChecker.FaceCheckCallback() {
                @Override
                public void onResult(boolean success, int faceCount) {
                    // Exactly one face must be found; none, several or a failed check only shows a
                    // message and the photo is dropped.
                    if (success && faceCount == 1) {
                        handleCapturedBitmap(StdCameraActivity.this, cropped);
                    } else {
                        showToastMessage(StdCameraActivity.this, "請欲拍照者單人入鏡，謝謝");
                    }
                }
                @Override
                public void onError(Exception e) {
                    showToastMessage(StdCameraActivity.this, "人臉辨識出現異常");
                }
            });
        } else {
            handleCapture(cropped);
        }
    }

    /**
     * Writes captured bitmaps to shared storage and starts their uploads. The single-bitmap
     * constructor serves mode "0" and the two-list constructor serves mode "1"; run() picks the
     * branch from the activity's mode, not from which constructor was used.
     */
    public class SaveImageTask implements Runnable {
        private final String simpleName = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
        private Bitmap bitmap;
        private List bitmaps, names;

        public SaveImageTask(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public SaveImageTask(List bitmaps, List names) {
            this.bitmaps = bitmaps;
            this.names = names;
        }

        @Override
        public void run() {
            FileOutputStream out = null;
            try {
                // mkdir creates only the last directory, so the DCIM folder must already exist.
                String root = Environment.getExternalStorageDirectory() + "/DCIM/Camera/";
                File myDir = new File(root);
                if (!myDir.exists()) myDir.mkdir();
                // Files are named "IMG_<yyyyMMdd_HHmmss>_.jpg", and batch files add the slot
                // index, e.g. "IMG_<timestamp>_2_.jpg" for index 2.
                SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");
                String timestamp = df.format(new Date());
                switch (StdCameraActivity.getMode(StdCameraActivity.this)) {
                    case "0":
                        String fName = "IMG_" + timestamp + "_.jpg";
                        String fPath = root + fName;
                        File file = new File(fPath);
                        out = new FileOutputStream(fPath);
                        // Saved as JPEG at quality 100; the media-scanner broadcast lets the
                        // gallery see the file, and the file path is then handed to the upload.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        out.flush();
                        Uri uri = Uri.fromFile(file);
                        StdCameraActivity.this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                        switch (StdCameraActivity.getUploadType(StdCameraActivity.this)) {
                            case "std":
                            case "par":
                                StdCameraActivity.this.saveStdImage(fPath, StdCameraActivity.getStdNo(StdCameraActivity.this));
                                break;
                            case "sch":
                                StdCameraActivity.this.saveTeaImage(fPath, StdCameraActivity.getTeaId(StdCameraActivity.this));
                                break;
                        }
                        break;
                    case "1":
                        // The count is reset and then raised for every slot, null ones included,
                        // so after the loop it equals bitmaps.size(): 3 slots with one empty give
                        // 2 uploads and a count of 3.
                        StdCameraActivity.setSavedCount(StdCameraActivity.this, 0);
                        for (int i = 0; i < bitmaps.size(); i++) {
                            Bitmap bitmap = (Bitmap) bitmaps.get(i);
                            String stdId = (String) names.get(i);
                            if (bitmap != null) {
                                fName = "IMG_" + timestamp + "_" + i + "_" + ".jpg";
                                fPath = root + fName;
                                file = new File(fPath);
                                out = new FileOutputStream(fPath);
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                out.flush();
                                // Each stream is closed inside the loop because out is reused;
                                // finally closes only the last one again.
                                out.close();
                                uri = Uri.fromFile(file);
                                StdCameraActivity.this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                                StdCameraActivity.this.saveStdImage(fPath, stdId);
                            }
                            StdCameraActivity.setSavedCount(StdCameraActivity.this, StdCameraActivity.getSavedCount(StdCameraActivity.this) + 1);
                        }
                        break;
                }
                AppLog.debug(simpleName, "儲存成功");
            } catch (Exception e) {
                AppLog.debug(simpleName, "儲存失敗");
                e.printStackTrace();
                StdCameraActivity.this.runOnUiThread(() -> {
                    if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                    showToast("儲存失敗");
                });
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    //上傳學生頭像
    public void saveStdImage(String urlStr, String stdid){
        // Sends the saved file for the given student id; the result comes back to onSuccess2 or
        // onFailure under the name "std_pic_upload". It is called from the save thread, and errors
        // while building the request are only printed.
        AppLog.debug(simpleName, "saveStdImage");
        try {
            JSONObject para = new JSONObject();
            para.put ("db", "false");
            para.put ("file", "true");
            para.put ("scope", "private");
            para.put ("overwrite", "false");
            para.put ("stdid", stdid);
            para.put ("auto_resize_disable", "true");
            UploadRequest attachmentUpload = new UploadRequest(this);
            attachmentUpload.upload(
                    "std_pic_upload",
                    session.getTargetUrlBase(),
                    "oauth_upload/service/web-stdbasicmgt/app_std_pic_upload/save",
                    para,
                    session.getAccessToken(),
                    urlStr
            );
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    //上傳老師頭像
    public void saveTeaImage(String urlStr, String teaid){
        // Same as saveStdImage but keyed by teaid; results arrive under "tea_pic_upload".
        AppLog.debug(simpleName, "saveTeaImage");
        try {
            JSONObject para = new JSONObject();
            para.put ("db", "false");
            para.put ("file", "true");
            para.put ("scope", "private");
            para.put ("overwrite", "false");
            para.put ("teaid", teaid);
            para.put ("auto_resize_disable", "true");
            UploadRequest attachmentUpload = new UploadRequest(this);
            attachmentUpload.upload(
                    "tea_pic_upload",
                    session.getTargetUrlBase(),
                    "oauth_upload/service/web-people/app_tea_pic_upload/save",
                    para,
                    session.getAccessToken(),
                    urlStr
            );
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Handles upload success. Mode "0" and teacher uploads clear that person's cached photo and
     * finish. In mode "1" every upload calls this, but the activity finishes only when savedCount
     * equals the batch size, which is true once the save loop has passed every slot.
     */
    @Override
    public void onSuccess2(String apiName, String returnCode, JSONObject extra, JSONArray para){
        AppLog.debug(simpleName, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + para + " extra = " + extra);
        // progressDialog is always shown before an upload starts, so it is set by the time a
        // result arrives.
        if(progressDialog.isShowing()) progressDialog.dismiss();
        switch(apiName){
            case "std_pic_upload":
                switch (mode) {
                    case "0":
                        new AvatarLoader().removePhotoCache(uploadType, account.getAccountId(), stdNo);
                        Toast.makeText(StdCameraActivity.this, "上傳成功", Toast.LENGTH_SHORT).show();
                        finishWithResult();
                        break;
                    case "1":
                        if (savedCount == bitmapList.size()) {
                            // Null entries for students without a photo are passed to
                            // removePhotoCache too.
                            for (String id : (List<String>) idList) {
                                new AvatarLoader().removePhotoCache("std", account.getAccountId(), id);
                            }
                            Toast.makeText(StdCameraActivity.this, "上傳成功", Toast.LENGTH_SHORT).show();
                            finishWithResult();
                        }
                        break;
                }
                break;
            case "tea_pic_upload":
                new AvatarLoader().removePhotoCache(uploadType, account.getAccountId(), teaId);
                Toast.makeText(StdCameraActivity.this, "上傳成功", Toast.LENGTH_SHORT).show();
                finishWithResult();
                break;
        }
    }

    /**
     * session must be set before initialize, because the click handlers and the upload methods use
     * it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = AppGlobals.getInstance();
        session.pushActivity(StdCameraActivity.this);
        setContentView(R.layout.activity_std_camera);
        initialize();
    }

    /**
     * Stops the save thread so it does not outlive the activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopSaveThread();
    }

    @Override
    protected void onResume() {
        AppLog.debug(simpleName, "onResume");
        super.onResume();
        startSaveThread();
    }

    /**
     * Works out the scale between screen pixels and preview pixels. The preview height is paired
     * with the screen width and the preview width with the screen height. E.g. preview 1920x1080
     * on a 1080x2340 screen gives widthScale 1.0 and heightScale about 0.82; peopleBox right 980
     * gives cropOffsetX 100, and top 400 gives cropOffsetY 328. It runs on every focus change, and
     * any exception leaves the earlier values in place.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        AppLog.debug(simpleName, "onWindowFocusChanged");
        super.onWindowFocusChanged(hasFocus);
        try {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            Size previewSize = cameraFragment.getPreviewSize();

            widthScale = ((double) previewSize.getHeight()) / displayMetrics.widthPixels;
            // The X offset is measured from the screen's right edge to the frame's right edge.
            cropOffsetX = (int) ((displayMetrics.widthPixels - peopleBox.getRight()) * widthScale);

            heightScale = ((double) previewSize.getWidth()) / displayMetrics.heightPixels;
            cropOffsetY = (int) ((double) peopleBox.getTop() * heightScale);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only logs the message.
     */
    @Override
    public void onMessage(String message) {
        AppLog.debug(this.simpleName, "message = " + message);
    }

    /**
     * Shows the server's message, or a default text if it is blank, then finishes with RESULT_OK
     * as on success. In mode "1" the first failed upload ends the activity.
     */
    @Override
    public void onFailure(String apiName, String returnCode, JSONObject extra){
        AppLog.debug(simpleName, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + extra);
        if(progressDialog.isShowing()) progressDialog.dismiss();
        String message = extra.optString("message", "");
        switch(apiName){
            case "std_pic_upload":
                Toast.makeText(StdCameraActivity.this, StringUtil.isBlank(message)? "學生大頭照上傳失敗" : message, Toast.LENGTH_SHORT).show();
                finishWithResult();
                break;
            case "tea_pic_upload":
                Toast.makeText(StdCameraActivity.this, StringUtil.isBlank(message)? "教師大頭照上傳失敗" : message, Toast.LENGTH_SHORT).show();
                finishWithResult();
                break;
        }
    }
}
