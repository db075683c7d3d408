/*
 * Encodes text into QR Code or CODE 128 bitmaps with the ZXing BarcodeEncoder, sized from the
 * shorter screen side divided by dimension. Null or empty content and encoding errors both give
 * null.
 */
package qrcode;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.journeyapps.barcodescanner.BarcodeEncoder;

/**
 * 產生 QR Code 與一維條碼圖片；圖片寬度依螢幕寬度除以 dimension。
 */
public class QrCodeGenerator {
    private final Activity activity;
    /**
     * The default of 1 uses the full shorter side.
     */
    private int dimension = 1;

    public QrCodeGenerator(Activity activity) {
        this.activity = activity;
    }

    /** 圖片寬度為螢幕寬度的 1/dimension（小於 1 時視為 1）。 */
    public void setDimension(int dimension) {
        this.dimension = Math.max(1, dimension);
    }

    /** 文字的 QR Code；失敗時回傳 null。 */
    public Bitmap generate(String content) {
        // Example: on a 1080x2340 screen with dimension 3, the QR image is 360x360.
        int size = screenSide() / dimension;
        return encode(content, BarcodeFormat.QR_CODE, size, size);
    }

    /** 文字的 CODE 128 條碼；失敗時回傳 null。 */
    public Bitmap generateBarcode(String content) {
        int width = screenSide() / dimension;
        // Barcode height is a quarter of the width, so a width of 360 gives 90.
        return encode(content, BarcodeFormat.CODE_128, width, width / 4);
    }

    private Bitmap encode(String content, BarcodeFormat format, int width, int height) {
        if (content == null || content.isEmpty()) {
            return null;
        }
        try {
            return new BarcodeEncoder().encodeBitmap(content, format, width, height);
        } catch (WriterException | IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
    }

    private int screenSide() {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Using the shorter side keeps sizes the same in portrait and landscape.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
