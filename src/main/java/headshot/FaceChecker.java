/*
 * Counts the faces in a bitmap with Android's FaceDetector and reports either the count or the
 * exception through the callback, on the caller's thread before check returns. At most MAX_FACES
 * faces can be reported.
 */
package headshot;

import android.graphics.Bitmap;
import android.media.FaceDetector;

/**
 * 檢查相片中有幾張人臉（大頭照須單人入鏡）。
 */
public class FaceChecker {
    private static final int MAX_FACES = 5;

    public interface FaceCheckCallback {
        void onResult(boolean success, int faceCount);

        void onError(Exception e);
    }

    /** 以系統的人臉偵測找出 bitmap 中的人臉數，結果交給 callback。 */
    public static void check(Bitmap bitmap, FaceCheckCallback callback) {
        try {
            // FaceDetector needs an RGB_565 bitmap of even width.
            int width = bitmap.getWidth() - bitmap.getWidth() % 2;
            Bitmap src = Bitmap.createBitmap(bitmap, 0, 0, width, bitmap.getHeight());
            // The RGB_565 copy is immutable (false), which is enough because the detector only
            // reads pixels.
            Bitmap rgb = src.copy(Bitmap.Config.RGB_565, false);
            FaceDetector detector = new FaceDetector(width, rgb.getHeight(), MAX_FACES);
            FaceDetector.Face[] faces = new FaceDetector.Face[MAX_FACES];
            // The count is capped at MAX_FACES, so a photo with 7 faces reports at most 5.
            int count = detector.findFaces(rgb, faces);
            // success is true whenever no exception occurs, including a count of 0, so the caller
            // decides what counts as a valid headshot.
            callback.onResult(true, count);
        } catch (Exception e) {
            callback.onError(e);
        }
    }
}
