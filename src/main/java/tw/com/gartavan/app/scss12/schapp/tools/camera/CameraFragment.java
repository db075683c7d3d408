/*
 * Shows a live camera preview on a SurfaceView and takes photos with the legacy
 * android.hardware.Camera API. The camera is opened in onResume and released in onPause, while the
 * preview needs both an open camera and an existing surface, so startPreview is called from both
 * sides and returns early until both are ready. Captured JPEG data is decoded, rotated by the
 * sensor orientation and passed to onPhotoCaptured; failures are logged and reported through
 * onMessage. These callbacks reach the host only if its Context implements CaptureListener.
 */
package tw.com.gartavan.app.scss12.schapp.tools.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.util.List;

import app.core.AppLog;

/**
 * 相機預覽與拍照。拍到的照片（依相機方向轉正）交給實作 CaptureListener 的宿主畫面；
 * 開啟或拍照失敗時以 onMessage 告知。
 */
@SuppressWarnings("deprecation")
public class CameraFragment extends Fragment implements SurfaceHolder.Callback {
    private static final String TAG = "CameraFragment";

    public interface CaptureListener {
        void onPhotoCaptured(Bitmap bitmap, String message);

        void onMessage(String message);
    }

    /**
     * Set in onAttach from the host context; stays null when it does not implement
     * CaptureListener, and then photos and messages are dropped.
     */
    private CaptureListener listener;
    private SurfaceView surfaceView;
    private Camera camera;
    /**
     * Keeps its previous value, 0 at first, when no camera faces the requested way.
     */
    private int cameraId = 0;
    /**
     * Read only in openCamera, so a change takes effect the next time the camera is opened.
     */
    private boolean frontCamera = false;
    /**
     * Kept while the camera is closed and applied again on each open.
     */
    private boolean flashOn = false;
    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed; startPreview needs it true.
     */
    private boolean surfaceReady = false;

    public static CameraFragment newInstance() {
        return new CameraFragment();
    }

    public void setFrontCamera(boolean front) {
        this.frontCamera = front;
    }

    public boolean isFlashOn() {
        return flashOn;
    }

    /**
     * Applied at once if the camera is open; otherwise stored for openCamera.
     */
    public void setFlashOn(boolean on) {
        this.flashOn = on;
        applyFlash();
    }

    /** 預覽尺寸（相機座標，寬為長邊）；相機未開啟時為 0x0 */
    public Size getPreviewSize() {
        if (camera == null) return new Size(0, 0);
        Camera.Size size = camera.getParameters().getPreviewSize();
        return new Size(size.width, size.height);
    }

    public void takePicture() {
        if (camera == null) {
            notifyMessage("相機尚未開啟");
            return;
        }
        try {
            // Only the JPEG callback is given. The camera stops its preview after a capture, so
            // startPreview runs again in the callback whether decoding succeeded or not.
            camera.takePicture(null, null, (data, cam) -> {
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                if (bitmap == null) {
                    notifyMessage("照片讀取失敗");
                } else if (listener != null) {
                    listener.onPhotoCaptured(rotate(bitmap), "拍照完成");
                }
                cam.startPreview();
            });
        } catch (RuntimeException e) {
            AppLog.error(TAG, e);
            notifyMessage("拍照失敗");
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof CaptureListener) {
            listener = (CaptureListener) context;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment's whole view is this SurfaceView; registering the fragment as its callback
        // drives surfaceReady and the preview start.
        surfaceView = new SurfaceView(inflater.getContext());
        surfaceView.getHolder().addCallback(this);
        return surfaceView;
    }

    @Override
    public void onResume() {
        super.onResume();
        openCamera();
    }

    @Override
    public void onPause() {
        // Released before super.onPause so the camera is freed while the fragment is paused;
        // onResume reopens it.
        releaseCamera();
        super.onPause();
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        surfaceReady = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
        startPreview();
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        surfaceReady = false;
        // The preview stops before the surface goes away; the camera stays open until onPause.
        if (camera != null) camera.stopPreview();
    }

    private void openCamera() {
        // Avoids opening twice while a camera is still held.
        if (camera != null) return;
        int facing = frontCamera ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Takes the first camera whose facing matches.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                cameraId = i;
                break;
            }
        }
        try {
            camera = Camera.open(cameraId);
            camera.setDisplayOrientation(displayRotation());
            applyFlash();
            startPreview();
        } catch (RuntimeException e) {
            AppLog.error(TAG, e);
            // Reset so later calls treat the camera as closed.
            camera = null;
            notifyMessage("無法開啟相機");
        }
    }

    private void startPreview() {
        // Returns until both pieces exist, so whichever of openCamera or surfaceCreated runs last
        // starts the preview.
        if (camera == null || !surfaceReady) return;
        try {
            camera.setPreviewDisplay(surfaceView.getHolder());
            camera.startPreview();
        } catch (Exception e) {
            AppLog.error(TAG, e);
            notifyMessage("無法開啟預覽");
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void applyFlash() {
        if (camera == null) return;
        Camera.Parameters params = camera.getParameters();
        List<String> modes = params.getSupportedFlashModes();
        // Flash on means auto mode; if the mode is not in the supported list, or the list is null,
        // the parameters stay unchanged.
        String mode = flashOn ? Camera.Parameters.FLASH_MODE_AUTO : Camera.Parameters.FLASH_MODE_OFF;
        if (modes != null && modes.contains(mode)) {
            params.setFlashMode(mode);
            camera.setParameters(params);
        }
    }

    /** 直式畫面下相機影像需轉的角度 */
    private int displayRotation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        // Front images are mirrored, so their angle is inverted: a front orientation of 270 gives
        // (360-270)%360 = 90, a back orientation of 90 gives 90.
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? (360 - info.orientation) % 360 : info.orientation;
    }

    private Bitmap rotate(Bitmap bitmap) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        // Orientation 0 returns the bitmap itself; otherwise it is rotated, e.g. 90 turns a
        // 4000x3000 image into 3000x4000.
        if (info.orientation == 0) return bitmap;
        Matrix matrix = new Matrix();
        matrix.postRotate(info.orientation);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    private void notifyMessage(String message) {
        if (listener != null) listener.onMessage(message);
    }
}
