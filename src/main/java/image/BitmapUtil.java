/*
 * Scales a bitmap proportionally to a target width.
 */
package image;

import android.graphics.Bitmap;

/**
 * 圖片縮放。
 */
public class BitmapUtil {

    /** 等比例縮放到寬度 size（像素）。 */
    public static Bitmap scale(Bitmap source, int size) {
        if (source == null || size <= 0 || source.getWidth() == 0) return source;
        // Height keeps the aspect ratio and is at least 1: a 400x300 bitmap scaled to 200 becomes
        // 200x150.
        int height = Math.max(1, Math.round(source.getHeight() * (size / (float) source.getWidth())));
        return Bitmap.createScaledBitmap(source, size, height, true);
    }
}
