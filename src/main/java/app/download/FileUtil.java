/*
 * Turns picked content into local files and writes streams out to device storage. pickFile opens
 * the system chooser, and the activity must forward its result to handleActivityResult. That
 * method gathers one or many Uris and passes them to setUris, where getPath copies each content
 * Uri into the cache directory and the new File list replaces the old one. Static helpers open
 * files through a FileProvider, save streams either by path or through MediaStore depending on the
 * API level, and ask the media scanner to index saved images.
 */
package app.download;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * 檔案工具：挑選檔案（附件、圖片）並複製到快取，開啟、存放與加入相簿。
 */
public class FileUtil {
    /** pickFile 的 request code，結果交給 handleActivityResult。 */
    public static final int REQUEST_PICK_FILE = 9973;

    private final Activity activity;
    /**
     * Holds the files from the latest setUris call only; each pick replaces the list instead of
     * adding to it.
     */
    private final List<File> files = new ArrayList<>();

    public FileUtil(Activity activity) {
        this.activity = activity;
    }

    /** 以系統檔案選擇器挑一個檔案。 */
    public void pickFile(String mimeType) {
        pickFile(mimeType, false);
    }

    /** 以系統檔案選擇器挑檔案；multiple 為 true 時可多選。 */
    public void pickFile(String mimeType, boolean multiple) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(mimeType);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Multi-select results come back as ClipData, which handleActivityResult reads first.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
        activity.startActivityForResult(Intent.createChooser(intent, null), REQUEST_PICK_FILE);
    }

    /** 以相片挑選器（PickVisualMedia）挑圖片。 */
    @SuppressWarnings("unchecked")
    public void pickImage(ActivityResultLauncher launcher) {
        // The picked image arrives in the launcher's own callback, not in handleActivityResult, so
        // that callback has to call setUris before the image appears in files.
        launcher.launch(new PickVisualMediaRequest.Builder()
                .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                .build());
    }

    /** 收下 pickFile 的結果；其他 request code 不處理。 */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick or a foreign request code returns early and leaves the current files
        // untouched.
        if (requestCode != REQUEST_PICK_FILE || resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        List<Uri> uris = new ArrayList<>();
        // Multiple picks arrive as ClipData and single picks usually only in getData, so ClipData
        // is checked first and getData is the fallback.
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                uris.add(clip.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        // An empty Uri list still reaches setUris, which then clears the previous files.
        setUris(uris.toArray(new Uri[0]));
    }

    /** 以挑到的 Uri 取代目前的檔案（各複製一份到快取）。 */
    public void setUris(Uri[] uris) {
        files.clear();
        for (Uri uri : uris) {
            // A Uri whose copy fails yields null and is dropped, so files can end up shorter than
            // uris.
            String path = getPath(activity, uri);
            if (path != null) {
                files.add(new File(path));
            }
        }
    }

    public void setUris(Uri uri) {
        setUris(new Uri[]{uri});
    }

    public File[] getFiles() {
        return files.toArray(new File[0]);
    }

    /** Uri 對應的本機路徑；content:// 會先複製到快取目錄。失敗時回傳 null。 */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        ContentResolver resolver = context.getContentResolver();
        // queryName puts a millisecond timestamp in front of the name, so picking the same
        // document twice creates two separate cache files.
        String name = queryName(resolver, uri);
        File out = new File(context.getCacheDir(), name);
        try (InputStream in = resolver.openInputStream(uri)) {
            // openInputStream may return null, and that case is treated as a failure.
            if (in == null) {
                return null;
            }
            copy(in, out);
            return out.getAbsolutePath();
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** 路徑的 File；檔案不存在時丟出 IOException。 */
    public static File toFile(String path) throws IOException {
        File file = new File(path);
        if (!file.exists()) {
            throw new IOException("file not found: " + path);
        }
        return file;
    }

    public static String getMimeType(File file) {
        // The extension is lowercased before lookup, e.g. "report.PDF" gives "pdf" and then
        // application/pdf; an unknown or empty extension falls back to application/octet-stream.
        String ext = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        String type = ext == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
        return type == null ? "application/octet-stream" : type;
    }

    /** 以其他 App 開啟檔案（經 FileProvider）。 */
    public static void openFile(Context context, File file) {
        // The authority must match a provider declared as package name plus ".fileprovider", and
        // the file must lie under one of that provider's configured paths, otherwise getUriForFile
        // throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        openUri(context, uri, getMimeType(file));
    }

    /** 以其他 App 開啟 Uri。 */
    public static void openUri(Context context, Uri uri) {
        openUri(context, uri, context.getContentResolver().getType(uri));
    }

    private static void openUri(Context context, Uri uri, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType == null ? "*/*" : mimeType);
        // The read grant lets the target app open the content Uri; NEW_TASK allows starting from a
        // non-activity context.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        // The chooser intent needs its own NEW_TASK flag because it is the intent that actually
        // gets started.
        context.startActivity(Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** 讓媒體庫掃描 Uri 指向的檔案，使其出現在相簿。 */
    public static void addToGallery(Context context, Uri uri) {
        // Only file Uris have a path the scanner can take; a content Uri just notifies its
        // observers of a change.
        String path = "file".equals(uri.getScheme()) ? uri.getPath() : null;
        if (path != null) {
            MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
        } else {
            context.getContentResolver().notifyChange(uri, null);
        }
    }

    /** 把檔案複製到公用的 Pictures 目錄並讓媒體庫掃描。 */
    public static void copyToGallery(Context context, File file) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        // A file in Pictures with the same name is overwritten.
        File out = new File(dir, file.getName());
        try (InputStream in = new FileInputStream(file)) {
            copy(in, out);
        }
        MediaScannerConnection.scanFile(context, new String[]{out.getAbsolutePath()}, null, null);
    }

    public static boolean exists(String path) {
        return new File(path).exists();
    }

    public static boolean deleteExisting(String path) {
        File file = new File(path);
        // Returns true when nothing is left at the path, whether it never existed or was deleted
        // just now.
        return !file.exists() || file.delete();
    }

    /** 把串流存成 dir/name。失敗時回傳 null。 */
    public static File saveToFile(String dir, String name, InputStream in) {
        // The input stream is not closed here, so the caller still owns it.
        File folder = new File(dir);
        if (!folder.exists() && !folder.mkdirs()) {
            return null;
        }
        File out = new File(folder, name);
        try {
            // An existing file with the same name is overwritten.
            copy(in, out);
            return out;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** 存到公用的 Download 目錄（API 29 以前的做法）。 */
    public static File saveFile(Context context, String name, InputStream in) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        return saveToFile(dir.getAbsolutePath(), name, in);
    }

    /** 存到 App 自己的外部檔案目錄。 */
    public static File saveToAppDir(Context context, String name, InputStream in) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // getExternalFilesDir returns null when external storage is unavailable, so the internal
        // files directory is used instead.
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return saveToFile(dir.getAbsolutePath(), name, in);
    }

    /** 經 MediaStore 存到 Download（API 29 起）。失敗時回傳 null。 */
    public static Uri saveUri(Context context, String name, InputStream in) {
        // Below Android 10 this writes a plain file into the public Download folder and returns a
        // file Uri; from 10 on it inserts a MediaStore entry with a relative path.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            File file = saveFile(context, name, in);
            return file == null ? null : Uri.fromFile(file);
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
        return insert(context, MediaStore.Downloads.EXTERNAL_CONTENT_URI, values, in);
    }

    /** 經 MediaStore 存到 Pictures（API 29 起），會出現在相簿；不是圖片的檔案存到 Download。失敗時回傳 null。 */
    public static Uri saveMedia(Context context, String name, InputStream in) {
        // The type is guessed only from the name's extension, e.g. "a.jpg" gives image/jpeg and
        // goes to Pictures, while "a.pdf" goes to saveUri.
        String type = URLConnection.guessContentTypeFromName(name);
        if (type == null || !type.startsWith("image/")) {
            return saveUri(context, name, in);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            File file = saveToFile(dir.getAbsolutePath(), name, in);
            return file == null ? null : Uri.fromFile(file);
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
        return insert(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values, in);
    }

    private static Uri insert(Context context, Uri collection, ContentValues values, InputStream in) {
        ContentResolver resolver = context.getContentResolver();
        // The entry is created before any bytes are written; a null from insert or from
        // openOutputStream returns null.
        Uri uri = resolver.insert(collection, values);
        if (uri == null) {
            return null;
        }
        try (OutputStream out = resolver.openOutputStream(uri)) {
            if (out == null) {
                return null;
            }
            byte[] buf = new byte[8192];
            int n;
            // Copies in 8 KB chunks until read reports no more bytes.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return uri;
        } catch (IOException e) {
            e.printStackTrace();
            // Deletes the half-written entry so no broken item stays in the collection.
            resolver.delete(uri, null, null);
            return null;
        }
    }

    private static String queryName(ContentResolver resolver, Uri uri) {
        String name = null;
        // Only the display-name column is queried; provider errors are logged and the code falls
        // through to the Uri path.
        try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        if (name == null || name.isEmpty()) {
            // Falls back to the final name part of the last path segment, or "file" when the Uri
            // has no segment.
            name = uri.getLastPathSegment() == null ? "file" : new File(uri.getLastPathSegment()).getName();
        }
        // For example, "notes.pdf" becomes the current millisecond count, an underscore, and
        // "notes.pdf".
        return System.currentTimeMillis() + "_" + name;
    }

    private static void copy(InputStream in, File out) throws IOException {
        // try-with-resources closes only the output stream; the caller's input stream stays open.
        try (OutputStream os = new FileOutputStream(out)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                os.write(buf, 0, n);
            }
        }
    }
}
