/*
 * Pins one certificate per host. start() claims the host in busyHosts, then on a new thread
 * loadCertificate reads the cached PEM or downloads it with retries, checks that it parses, and
 * saves it. buildTrust then wraps the certificate in a one-entry KeyStore. The host is released
 * before either result is posted, so a callback may call start again at once. invalidate removes
 * the cached file so that the next start downloads afresh.
 */
package app.ui;

import android.os.Handler;
import android.os.Looper;

import app.core.AppLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import tw.com.gartavan.app.scss12.schapp.pub.App;

/**
 * 憑證綁定：每個主機一個憑證檔（files/certs/<host>.pem）。沒有憑證檔時向主機取得
 * school-server/cert.pem 並存檔，再以該憑證建出只信任它的 TrustManagerFactory。
 * 結果在主執行緒回呼 CertCallback；同一主機正在處理時回呼 onCertBusy（背景執行緒）。
 */
public class RetryTask {
    private static final String CERT_PATH = "school-server/cert.pem";

    /**
     * 正在處理中的主機
     */
    private static final Set<String> busyHosts = Collections.synchronizedSet(new HashSet<>());

    private final CertCallback callback;
    private final String apiName;
    private final String hostName;

    public RetryTask(CertCallback callback, String apiName, String hostName) {
        this.callback = callback;
        this.apiName = apiName;
        this.hostName = hostName;
    }

    /**
     * @param attempts 取得憑證檔的嘗試次數（至少一次）
     */
    public void start(int attempts) {
        // Another task already holds this host and will report to its own callback. This caller
        // gets only onCertBusy and must call start again itself.
        if (!busyHosts.add(hostName)) {
            new Thread(() -> callback.onCertBusy(hostName)).start();
            return;
        }
        new Thread(() -> {
            Handler main = new Handler(Looper.getMainLooper());
            try {
                // Math.max turns 0 or a negative count into a single attempt.
                TrustManagerFactory tmf = buildTrust(loadCertificate(Math.max(attempts, 1)));
                // Released before posting, so the host is free by the time onCertReady runs.
                busyHosts.remove(hostName);
                main.post(() -> callback.onCertReady(hostName, tmf));
            } catch (Exception e) {
                AppLog.debug("RetryTask", String.format("憑證綁定>>[%s]失敗。[%s] %s", apiName, hostName, e));
                busyHosts.remove(hostName);
                // Some exceptions carry no message, so toString() is used in that case.
                String message = e.getMessage() == null ? e.toString() : e.getMessage();
                main.post(() -> callback.onCertFailed(hostName, message));
            }
        }).start();
    }

    /**
     * 刪除主機的憑證檔，下次 start 時重新取得。
     *
     * @param deleteFile false 時只記錄，不刪檔
     */
    public void invalidate(String host, boolean deleteFile) {
        // The host parameter can differ from this task's hostName. apiName is used only in the log
        // text.
        AppLog.debug("RetryTask", String.format("憑證綁定>>[%s]移除憑證。[%s]", apiName, host));
        if (deleteFile) {
            File file = certFile(host);
            // A missing file is not treated as an error. A failed delete is only logged, so the
            // next start keeps using the old file.
            if (file.exists() && !file.delete()) {
                AppLog.debug("RetryTask", "憑證檔刪除失敗 " + file);
            }
        }
    }

    private static File certFile(String host) {
        File dir = new File(App.getContext().getFilesDir(), "certs");
        // '/' becomes '_' so a host string containing a path still maps to one file. For example,
        // "a.b/c" becomes "a.b_c.pem".
        return new File(dir, host.replace('/', '_') + ".pem");
    }

    private X509Certificate loadCertificate(int attempts) throws Exception {
        File file = certFile(hostName);
        if (!file.exists()) {
            IOException last = null;
            byte[] pem = null;
            // Stops at the first successful download. Only IOExceptions are retried, while any
            // other exception leaves at once. With attempts 3, two failures followed by a success
            // use the bytes from the third try.
            for (int i = 0; i < attempts && pem == null; i++) {
                try {
                    pem = download();
                } catch (IOException e) {
                    last = e;
                }
            }
            if (pem == null) {
                // last is set by every failed attempt and at least one attempt ran, so it holds
                // the most recent failure.
                throw last;
            }
            // 先確認內容是憑證再存檔
            parse(new ByteArrayInputStream(pem));
            // The result of mkdirs is not checked. If the directory is missing, FileOutputStream
            // throws and start reports failure.
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(pem);
            }
        }
        // A fresh download and an existing file both take this same read path.
        try (InputStream in = new FileInputStream(file)) {
            return parse(in);
        }
    }

    private static X509Certificate parse(InputStream in) throws Exception {
        // Reads one certificate from the start of the stream. The cast relies on the X.509 factory
        // returning X509Certificate.
        Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(in);
        return (X509Certificate) cert;
    }

    /**
     * 第一次連線時主機的憑證尚未綁定，這次下載以平台預設信任的憑證驗證主機，下載到的憑證之後才被信任。
     */
    private byte[] download() throws Exception {
        TrustManagerFactory platform = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore loads the platform's default trusted CAs.
        platform.init((KeyStore) null);
        SSLContext sc = SSLContext.getInstance("TLS");
        sc.init(null, platform.getTrustManagers(), new SecureRandom());
        HttpsURLConnection conn = (HttpsURLConnection) new URL("https://" + hostName + "/" + CERT_PATH).openConnection();
        conn.setSSLSocketFactory(sc.getSocketFactory());
        conn.setConnectTimeout(30000);
        conn.setReadTimeout(30000);
        try {
            // A non-200 status becomes an IOException, so the retry loop tries again.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                // read returns -1 at end of stream, which ends the loop. Every byte read is
                // appended.
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                return out.toByteArray();
            }
        } finally {
            // disconnect runs on every path, including a thrown status error.
            conn.disconnect();
        }
    }

    private static TrustManagerFactory buildTrust(X509Certificate cert) throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(null, null);
        // The only entry becomes the sole trust anchor, so a server chain that does not lead to
        // this certificate fails the handshake.
        keyStore.setCertificateEntry("ca", cert);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        return tmf;
    }
}
