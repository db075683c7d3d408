/*
 * An instance bound to an Activity takes a photo into a new temp file and later hands that file to
 * the media scanner. Static helpers check camera permission and resize, re-encode, decode or
 * render bitmaps into the app cache. takePhoto returns the file at once, but the camera result
 * arrives in the caller's onActivityResult under REQUEST_CAMERA, and processPhoto belongs after
 * that. When takePhoto returns null, permission was just requested or the file could not be
 * created. Image helpers signal failure by returning the original path or null.
 */
package headshot;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 相機與相片工具：確認相機權限、拍照到暫存檔、把相片加入媒體庫，以及上傳前的圖片縮放壓縮。
 */
public class PermissionChecker {
    /** 拍照的 request code，結果回到呼叫端的 onActivityResult。 */
    public static final int REQUEST_CAMERA = 9981;
    /**
     * Request code for the camera permission; the answer arrives in the activity's
     * onRequestPermissionsResult with this code.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 9980;

    private final Activity activity;

    public PermissionChecker(Activity activity) {
        this.activity = activity;
    }

    /**
     * 開相機拍照，相片寫入新建的暫存檔並回傳該檔；沒有相機權限時先要求權限並回傳 null。
     */
    public File takePhoto() {
        if (!checkCameraPermission(activity)) {
            return null;
        }
        try {
            // Prefers the app's external Pictures directory and falls back to internal cache when
            // getExternalFilesDir returns null, which it does when external storage is
            // unavailable.
            File dir = activity.getExternalFilesDir("Pictures");
            if (dir == null) {
                dir = activity.getCacheDir();
            }
            String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.TAIWAN).format(new Date());
            // createTempFile adds a unique part after the prefix, so two shots in the same second
            // still get separate files.
            File file = File.createTempFile("IMG_" + stamp + "_", ".jpg", dir);
            // The authority must match a FileProvider declared as package name + ".fileprovider";
            // getUriForFile rejects any other.
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            // The write grant lets the camera app write into this content URI.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            activity.startActivityForResult(intent, REQUEST_CAMERA);
            // The returned file is empty until the camera app writes it, so it should be read only
            // after the REQUEST_CAMERA result.
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** 拍好的相片交給媒體庫掃描，使其出現在相簿。 */
    public void processPhoto(File file) {
        if (file != null && file.exists()) {
            // Passing null MIME types and a null callback lets the scanner infer the type, and no
            // completion is reported back.
            MediaScannerConnection.scanFile(activity, new String[]{file.getAbsolutePath()}, null, null);
        }
    }

    /** 已有相機權限時回傳 true；沒有時向使用者要求並回傳 false。 */
    public static boolean checkCameraPermission(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        return false;
    }

    /** checkCameraPermission 的反面：還需要相機權限時回傳 true（並已要求）。 */
    public static boolean needsPermission(Activity activity) {
        // Has the same side effect as checkCameraPermission: it requests the permission when it is
        // missing.
        return !checkCameraPermission(activity);
    }

    /** 依長邊等比縮小到 maxSize 以內；已夠小時原圖回傳。 */
    public static Bitmap scaleBitmap(Bitmap bitmap, int maxSize) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int longSide = Math.max(w, h);
        if (longSide <= maxSize) {
            return bitmap;
        }
        // Example: 4000×3000 with maxSize 1600 gives ratio 0.4 and an output of 1600×1200.
        float ratio = (float) maxSize / longSide;
        return Bitmap.createScaledBitmap(bitmap, Math.round(w * ratio), Math.round(h * ratio), true);
    }

    /** 以 inSampleSize 讀入圖片，存成快取中的 name.jpg 並回傳路徑；失敗時回傳原路徑。 */
    public static String compressImage(Context context, String path, String name, int sampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Values below 1 are raised to 1, meaning full size. A sampleSize of 4 decodes a 4000×3000
        // image at about 1000×750.
        options.inSampleSize = Math.max(1, sampleSize);
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return path;
        }
        // Always written at quality 90 as name.jpg in the cache directory, replacing any file of
        // that name.
        File out = writeJpeg(context, bitmap, name + ".jpg", 90);
        return out == null ? path : out.getAbsolutePath();
    }

    /** 縮到長邊 maxSize 並以 quality 壓成 JPEG 暫存檔；失敗時回傳 null。 */
    public static File compressImage(Context context, String path, int maxSize, int quality) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return null;
        }
        // The output keeps the source file name and appends ".jpg", so photo.png becomes
        // photo.png.jpg in the cache.
        return writeJpeg(context, scaleBitmap(bitmap, maxSize), new File(path).getName() + ".jpg", quality);
    }

    /** 把 Bitmap 存成快取中的 PNG 並回傳路徑；失敗時回傳 null。 */
    public static String saveBitmapToTemp(Context context, Bitmap bitmap, String name) {
        // The name is used as given with no extension added; the PNG encoder is lossless and
        // ignores the 100 quality value.
        File out = new File(context.getCacheDir(), name);
        try (OutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            return out.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** 上傳前的檔案：圖片縮到長邊 1600 後壓成 JPEG（以 apiName 命名），其他檔案原路徑回傳。 */
    public static String prepareFile(Context context, String path, String apiName) {
        return prepareIndexedFile(context, path, apiName, 0);
    }

    /** 同 prepareFile，檔名加上序號 index。 */
    public static String prepareIndexedFile(Context context, String path, String apiName, int index) {
        // Only the extension decides whether a file is treated as an image. A null path compares
        // as "" and is returned as null; "a.PDF" is returned unchanged.
        String lower = path == null ? "" : path.toLowerCase(Locale.ROOT);
        if (!(lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png"))) {
            return path;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return path;
        }
        // Example: apiName "upload" with index 2 writes upload_2.jpg at quality 85. prepareFile
        // always uses index 0, so repeated calls with one apiName overwrite the same cache file.
        File out = writeJpeg(context, scaleBitmap(bitmap, 1600), apiName + "_" + index + ".jpg", 85);
        return out == null ? path : out.getAbsolutePath();
    }

    /** 把 view 以 width × height 排版後畫成 Bitmap（例如地圖標記）。 */
    public static Bitmap createBitmapFromView(int width, int height, View view) {
        // EXACTLY specs force the given size whatever the view's LayoutParams say, and layout must
        // run before draw, or the view has no bounds to draw in.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Base64 字串（可含 data: 前綴）轉成 Bitmap；失敗時回傳 null。 */
    public static Bitmap decodeBase64Bitmap(String data) {
        if (data == null) {
            return null;
        }
        // Everything up to the first comma is dropped, so "data:image/png;base64,<data>" keeps
        // only "<data>"; a string without a comma is decoded as is.
        String raw = data.contains(",") ? data.substring(data.indexOf(',') + 1) : data;
        try {
            byte[] bytes = Base64.decode(raw, Base64.DEFAULT);
            // decodeByteArray returns null for bytes that are valid Base64 but not an image.
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Glide 快取用的簽章：檔案更新時間不同時簽章也不同；沒有更新時間時回傳空字串。
     */
    public static String getSignatureKey(String url, String name, String updateTime) {
        if (updateTime == null || updateTime.isEmpty()) {
            return "";
        }
        // Example: url "u", a null name and updateTime "t" give "u||t".
        return url + "|" + (name == null ? "" : name) + "|" + updateTime;
    }

    /**
     * Writes into the cache directory, replacing an existing file of the same name; an IOException
     * while opening or writing makes it return null.
     */
    private static File writeJpeg(Context context, Bitmap bitmap, String name, int quality) {
        File out = new File(context.getCacheDir(), name);
        try (OutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, os);
            return out;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
