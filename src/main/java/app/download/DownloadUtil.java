/*
 * Downloads files over HTTP on a worker thread and stores them through FileUtil, choosing the
 * storage route by Android version. Each downloading path first checks storage permissions, then
 * starts a Thread whose runnable calls one save method. Every save method opens the URL with
 * openStream, may ask the server for a name via getFileName, hands the stream to FileUtil and
 * closes it. Results reach a DownloadCallback as a path or Uri string, or end in a toast.
 * downloadAnnexByToken first asks an API for a file uuid, then downloads it through
 * downloadByUuid.
 */
package app.download;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import app.listener.ApiRequest;

import app.core.AppLog;
import app.core.AppGlobals;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import app.ui.DomainUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import app.permission2.PermissionUtil;

import app.crypto.CryptoHelper;

public class DownloadUtil {
    /**
     * Log tag used by every AppLog call in this class.
     */
    static String TAG = "HTTPDownload";
    /**
     * Not used by downloadFile, which keeps each call's own callback for that call's result.
     */
    private static DownloadCallback callback;

    /**
     * Reports to the activity itself, so the activity must implement DownloadCallback; otherwise
     * the cast in downloadFile throws, and its catch only prints the error.
     */
    public static void downloadToStorage(Activity activity, String urlStr, String filename){
        downloadFile(activity, urlStr, filename,true);
    }

    /**
     * useCallback true sends the saved location to the activity as a DownloadCallback; false shows
     * a toast instead. Returns at once, because the work runs on a new thread.
     */
    public static void downloadFile(Activity activity, String url, String filename, boolean useCallback) {
        // check permission
        String[] permissions = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
        };
        // A true result returns before any download starts. No permission callback is passed, so
        // this call does not resume the download by itself.
        boolean permission_result = PermissionUtil.requestPermissionsIfNeeded(activity, null, permissions, null);
        if (permission_result) return;
        // call web http download
        try {
            AppLog.debug(TAG, "download url  = "  + url);
            DownloadCallback cb = null;
            if (useCallback){
                // The cast happens on the calling thread. A ClassCastException therefore lands in
                // the outer catch, and no thread is started.
                cb = (DownloadCallback) activity;
            }
            final DownloadCallback activityCallback = cb;
            Runnable sendThread = ()->{
                try {
                    DownloadUtil downloadUtil = new DownloadUtil();
                    // Android 10 (Q) and later save through a Uri: saveMediaUri when a callback is
                    // wanted, saveUriFile otherwise. Older versions write a File via saveFile.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        final Uri job;
                        if (useCallback){
                            job= downloadUtil.saveMediaUri(activity, url, filename);
                            // The callback runs on this worker thread, not the UI thread. If
                            // saveMediaUri returned null, toString throws here and the catch below
                            // prints it, so the callback is not called.
                            activityCallback.onDownloadResult(null, job.toString());
                        }else {
                            if (downloadUtil.saveUriFile(activity, url, filename) == null) return;
                        }
                    } else {
                        final File job;
                        job = downloadUtil.saveFile(activity, url, filename);
                        if (job == null) return;
                        if (useCallback)
                            activityCallback.onDownloadResult(null, job.getAbsolutePath());
                    }
                    // A toast must be shown from the UI thread, hence runOnUiThread. It appears
                    // only after a save that returned non-null.
                    if (!useCallback) activity.runOnUiThread(() -> Toast.makeText(activity.getApplication(), "下載完成", Toast.LENGTH_LONG).show());
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            };
            // Network I/O is not allowed on Android's main thread, so all fetching happens on this
            // thread. Exceptions inside it are only printed.
            new Thread(sendThread).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as downloadFile, but results go to the given cb instead of the activity, so the
     * activity need not implement DownloadCallback.
     */
    public static void downloadFileWithCallback(Activity activity, DownloadCallback cb, String url, String filename, boolean useCallback) {
        // check permission
        String[] permissions = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
        };
        boolean permission_result = PermissionUtil.requestPermissionsIfNeeded(activity, null, permissions, null);
        if (permission_result) return;
        // call web http download
        try {
            AppLog.debug(TAG, "download url  = "  + url);
            Runnable sendThread = ()->{
                try {
                    DownloadUtil downloadUtil = new DownloadUtil();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        String job;
                        if (useCallback){
                            // String.valueOf turns a null Uri into the text "null". cb is
                            // therefore still called after a failed save, with that text as
                            // filepath.
                            job = String.valueOf(downloadUtil.saveMediaUri(activity, url, filename));
                            cb.onDownloadResult(null, job);
                        }else {
                            if (downloadUtil.saveUriFile(activity, url, filename) == null) return;
                        }
                    } else {
                        File job;
                        job = downloadUtil.saveFile(activity, url, filename);
                        if (job == null) return;
                        if (useCallback)
                            cb.onDownloadResult(null, job.getAbsolutePath());
                    }
                    if (!useCallback) activity.runOnUiThread(() -> Toast.makeText(activity.getApplication(), "下載完成", Toast.LENGTH_LONG).show());
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            };
            new Thread(sendThread).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void downloadAndNotify(Context context, String urlStr, String Directory, String filename, JSONObject o) {
        try {
            String[] permissions = {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
            };
            // When permissions have to be asked for, this callback reruns the whole method if the
            // result is true.
            PermissionUtil.PermissionCallback cb = (ret) -> {
                if (ret) {
                   downloadAndNotify(context, urlStr, Directory, filename, o);
                }
            };
            // context must be an Activity here and, below, a DownloadCallback. Either failed cast
            // ends in the outer catch.
            boolean permission_result = PermissionUtil.requestPermissionsIfNeeded((Activity) context, null, permissions, cb);
            if (permission_result) return;
            AppLog.debug(TAG, "download url  = "  + urlStr);
            DownloadCallback cb1 = (DownloadCallback)context;
            AppLog.debug(TAG, "global.getAppID() = "  + context.getPackageName());
            Runnable sendThread = new Runnable() {
                @Override
                public void run() {
                    try {
                        String parent_path = "";
                        String path = "";
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            // On Q and later the file goes to the app's own directory via
                            // saveFileToAppDir, and Directory is not used. A null result makes
                            // getAbsolutePath throw, so no callback is made.
                            final File job = new DownloadUtil().saveFileToAppDir(context, urlStr, filename);
                            path = job.getAbsolutePath();
                            cb1.onDownloadResult(o, path);
                        } else {
                            // path is the package name plus Directory, with no storage root. It is
                            // what saveToFile receives as its directory, while the callback
                            // receives a path under external storage.
                            path = context.getPackageName() + Directory;
                            // Example: package com.x and Directory "docs" give <external
                            // storage>/com.x/docs, which is created with its parents if missing.
                            final File myDownload = new File(
                                    Environment.getExternalStorageDirectory().toString() + "/" + context.getPackageName(),
                                    Directory);
                            if(!myDownload.exists()) {
                                AppLog.debug(TAG, "Directory not exist!");
                                myDownload.mkdirs();
                            }
                            if(!myDownload.exists()){
                                AppLog.debug(TAG, "Directory not exist!");
                                myDownload.mkdirs();
                            }
                            AppLog.debug(TAG, "url = " + urlStr + " , target = " + Directory + " , filename = " + filename);
                            parent_path = myDownload + "/" + filename;
                            // The 0 or -1 result is only logged; the callback below fires with
                            // parent_path either way.
                            final int job = new DownloadUtil().saveToFile(urlStr, path, filename);
                            AppLog.debug(TAG, "path = " +  path);
                            AppLog.debug(TAG, "file = " +  parent_path);
                            AppLog.debug(TAG, "result = " +  job);
                            cb1.onDownloadResult(o, parent_path);
                        }
                    } catch (Exception ee){
                        ee.printStackTrace();
                    }
                }
            };
            new Thread(sendThread).start();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Resolves a server-side file path to a uuid through an API call, then downloads that uuid.
     * The activity must implement DownloadCallback, since downloadByUuid reports to it.
     */
    public static void downloadAnnexByToken(Activity activity, String domain, String fileUrl){

        // A blank domain falls back to the app's target base URL for both the token lookup and the
        // account id.
        String baseUrl = domain;
        if (StringUtil.isBlank(domain)){
            baseUrl = AppGlobals.getInstance().getTargetUrlBase();
        }
        // The token is looked up with baseUrl before any scheme is added. A null result falls back
        // to the global access token.
        String tenantId = DomainUtil.getDomainToken(baseUrl);
        if (tenantId==null) {
            tenantId = AppGlobals.getInstance().getAccessToken();
        }
        if (!baseUrl.startsWith("http")){
            baseUrl = "https://" + baseUrl + "/" ;
        }
        // The request body carries one field, param. It holds the encrypted JSON text of filepath
        // and, when a domain was given, domain. If building or encrypting fails, the body is sent
        // without param.
        JSONObject param = new JSONObject();
        try {
            JSONObject p = new JSONObject();
            if(!StringUtil.isBlank(domain)) p.put("domain", domain);
            p.put("filepath",fileUrl);
            AppLog.debug("fileDownloadByToken", p.toString());
            param.put("param", CryptoHelper.getInstance().encrypt(p.toString()));
        } catch (JSONException e) {
            e.printStackTrace();
        }catch (Exception e) {
            e.printStackTrace();
        }

        // The local name comes from the target base URL joined to fileUrl, even when a different
        // domain was given.
        String filename = FileUtil.getPath(activity, Uri.parse(AppGlobals.getInstance().getTargetUrlBase().concat(fileUrl)));

        ApiRequest req = new ApiRequest()
                .setMode(0)
                .setAttempts(1)
                .setAccountId(baseUrl)
                .setToken(tenantId)
                .setApiName("web-app_program/service/oauth_data/app_annex/select")
                .setUrl("getAlleAnnex")
                .setParams(param);

        // The response must hold a uuid. A blank one downloads nothing, and a missing one raises
        // JSONException, which is printed.
        req.setSuccessListener((key, data)-> {
            try {
                String uuid = data.getString("uuid");
                if (!StringUtil.isBlank(uuid))
                    DownloadUtil.downloadByUuid(activity, uuid, filename);
            } catch (JSONException e){
                e.printStackTrace();
            }
        });
        req.setFailureListener(data -> {

        });
        req.execute();
    }


    public static void downloadByUuid(Activity activity, String uuid, String filename){
        downloadFile(activity, AppGlobals.getInstance().getTargetUrlBase() + "/web-root/open/file/d/" + uuid, filename, true);
    }
    public static void downloadByUuidWithCallback(Activity activity, DownloadCallback cb, String uuid, String filename){
        downloadFileWithCallback(activity, cb, AppGlobals.getInstance().getTargetUrlBase() + "/web-root/open/file/d/" + uuid, filename, true);
    }

    /**
     * Saves through FileUtil.saveUri. The name "nonefileName" means the server is asked for the
     * name; if the server gives none, the name stays "nonefileName". Any failure returns null, and
     * the stream is closed either way.
     */
    public Uri saveUriFile(Context context, String urlStr, String filename) {

        InputStream in = null;
        try {
            if ("nonefileName".equals(filename))
                filename = getFileName(urlStr);
            in = openStream(urlStr);

            Uri job = FileUtil.saveUri(context, filename, in);
            return job;
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Returns 0 on success and -1 on any failure. The existence check joins its arguments
     * directly: "/a/" and "b.pdf" give "/a/b.pdf". An existing file is deleted first, and a failed
     * delete returns -1 before anything is written.
     */
    public int saveToFile(String urlStr, String destinationDir, String filename) {

        InputStream in = null;
        try {
            if ("nonefileName".equals(filename))
                filename = getFileName(urlStr);
            in = openStream(urlStr);

            if (FileUtil.exists(destinationDir + filename)){
                AppLog.debug(TAG, "file not exist");
                if (!FileUtil.deleteExisting(destinationDir + filename))
                    return -1;
            }

            File job = FileUtil.saveToFile(destinationDir, filename, in);
            if (job == null){
                AppLog.debug(TAG, "resultFile == null");
                return -1;
            }
            return 0;
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    /**
     * Pre-Q route used by both download entry points. It follows the same name and null-on-failure
     * rules as saveUriFile, writing through FileUtil.saveFile.
     */
    public File saveFile(Context context, String urlStr, String filename) {

        InputStream in = null;
        try {
            if ("nonefileName".equals(filename))
                filename = getFileName(urlStr);
            in = openStream(urlStr);

            File job = FileUtil.saveFile(context, filename, in);
            return job;
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Q-and-later route when a callback is wanted. It stores through FileUtil.saveMedia and
     * returns null on failure.
     */
    public Uri saveMediaUri(Context context, String urlStr, String filename) {

        InputStream in = null;
        try {
            if ("nonefileName".equals(filename))
                filename = getFileName(urlStr);
            in = openStream(urlStr);

            Uri job = FileUtil.saveMedia(context, filename, in);
            return job;
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Used by downloadAndNotify on Q and later. FileUtil.saveToAppDir writes the stream, and the
     * resulting File is returned, or null on failure.
     */
    public File saveFileToAppDir(Context context, String urlStr, String filename) {

        InputStream in = null;
        try {
            if ("nonefileName".equals(filename))
                filename = getFileName(urlStr);
            in = openStream(urlStr);

            File job = FileUtil.saveToAppDir(context, filename, in);
            return job;
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Makes its own request, separate from openStream's, only to read the Content-Disposition
     * header; the connection is dropped in finally. Returns "nonefileName" when no usable name is
     * found.
     */
    public String getFileName(String url) throws IOException {
        URL obj = new URL(url);

        HttpURLConnection httpConnection = (HttpURLConnection) obj.openConnection();
        String filename = "nonefileName";
        try {
        String disposition = httpConnection.getHeaderField("Content-Disposition");
        // Matches only the literal text "filename = ", with a space on each side of '='. Example:
        // "attachment; filename = docs/a.pdf" splits to "docs/a.pdf", and cutting after the last
        // '/' or '\' leaves "a.pdf".
        if (disposition != null && disposition.contains("filename = ")){
            String name = disposition.split("filename = ")[1];
            name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
            // Empty, "." and ".." names are refused, and the sentinel is kept. Together with the
            // cut above, the result has no directory part.
            if (!name.isEmpty() && !".".equals(name) && !"..".equals(name)) {
                filename = name;
            }
        }
        } finally {
            httpConnection.disconnect();
        }
        return filename;
    }

    public InputStream openStream(String urlStr) throws IOException {
        // A stored file's name may be non-ASCII (作業說明.pdf): it goes percent-encoded, as the phone's HTTP stack
        // sends it; '%' and the URL's reserved characters stay as they are.
        URL obj = new URL(Uri.encode(urlStr, ":/?#[]@!$&'()*+,;=%"));

        HttpURLConnection httpConnection = (HttpURLConnection) obj.openConnection();
        // getInputStream connects and throws IOException for an error status, which the save
        // methods turn into null or -1. The caller owns the returned stream; each save method
        // closes it in finally.
        return httpConnection.getInputStream();
    }

}
