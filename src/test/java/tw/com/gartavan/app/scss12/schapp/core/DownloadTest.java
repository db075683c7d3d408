package tw.com.gartavan.app.scss12.schapp.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.download.DownloadUtil;
import schoolserver.SchoolServer;
import tw.com.gartavan.app.scss12.schapp.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /** A teacher posts a photo on the school's web site; the stand-in answers its uuid. */
    private static String attach(SchoolServer server, String name, byte[] content) throws Exception {
        String boundary = "b0undary";
        HttpURLConnection c = (HttpURLConnection) new URL(server.httpBase() + "oauth_upload/service/web-annpush/annex/save").openConnection();
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name
                    + "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(content);
            out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("result").getJSONObject("save").getString("uuid");
        }
    }

    /** The phone trusts the school's certificate, as it trusts a real school's CA-signed one. */
    static void trustSchoolCertificate(SchoolServer server) throws Exception {
        java.security.KeyStore ks = java.security.KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setCertificateEntry("school", java.security.cert.CertificateFactory.getInstance("X.509")
                .generateCertificate(new java.io.ByteArrayInputStream(server.certPem().getBytes(StandardCharsets.US_ASCII))));
        java.io.File f = java.io.File.createTempFile("school-trust", ".p12");
        f.deleteOnExit();
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(f)) {
            ks.store(out, "school".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", f.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "school");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        // HttpsURLConnection keeps the default factory it made first; it gets one that trusts the school too.
        javax.net.ssl.TrustManagerFactory tmf = javax.net.ssl.TrustManagerFactory.getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        javax.net.ssl.SSLContext tls = javax.net.ssl.SSLContext.getInstance("TLS");
        tls.init(null, tmf.getTrustManagers(), null);
        javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    }

    @Test
    public void aPhotoIsDownloadedByItsUuidIntoThePhonesPictures() throws Exception {
        SchoolServer server = AppDriver.server();
        trustSchoolCertificate(server);
        AppDriver app = new AppDriver().launch().signIn("青山縣", "青山市", "青山國小", AppDriver.TEACHER[0], AppDriver.TEACHER[1], null);
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, jpeg);
        byte[] photo = jpeg.toByteArray();
        String uuid = attach(server, "trip.jpg", photo);

        BlockingQueue<String> saved = new ArrayBlockingQueue<>(1);
        Activity screen = app.current();
        DownloadUtil.downloadByUuidWithCallback(screen, (params, path) -> saved.add(path), uuid, "trip.jpg");
        String where = saved.poll(20, TimeUnit.SECONDS);
        assertNotNull(where);
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        try (InputStream in = screen.getContentResolver().openInputStream(Uri.parse(where))) {
            in.transferTo(got);
        }
        assertArrayEquals(photo, got.toByteArray());
    }
}
