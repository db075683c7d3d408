package tw.com.gartavan.app.scss12.schapp.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import schoolserver.PlatformFront;
import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.eii_platform.login.EiiLoginActivity;

/**
 * The EII build's start: its launcher, started as that build's phone starts it, with the platform's
 * fixed hosts (portal.example, staging.portal.example, api.example) reaching the stand-in through the
 * run's hosts mapping and PlatformFront.
 */
final class EiiStart {
    private EiiStart() {
    }

    static AppDriver launch() throws Exception {
        PlatformFront.start(AppDriver.server());
        // a new process, as AppDriver's launch makes it: the app's globals start empty; the phone's id
        java.lang.reflect.Field instance = app.core.AppGlobals.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "5c1a7e0d2b9f4e63");
        return new AppDriver().open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), EiiLoginActivity.class.getName()));
    }

    /**
     * The browser's part in the login dialog's web page (AppDriver.webForm looks only in the screen's
     * own window): posts the page's form and hands the answer to the dialog's WebView client.
     */
    static AppDriver dialogForm(AppDriver app, Map<String, String> fields) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView web = find(dialog.getWindow().getDecorView());
        String url = shadowOf(web).getLastLoadedUrl();
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> f : fields.entrySet()) {
            if (body.length() > 0) body.append('&');
            body.append(URLEncoder.encode(f.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(f.getValue(), "UTF-8"));
        }
        HttpsURLConnection c = (HttpsURLConnection) new URL(url).openConnection();
        c.setSSLSocketFactory(browserTls());
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        int status = c.getResponseCode();
        if (status >= 300 && status < 400) {
            String location = c.getHeaderField("Location");
            if (!web.getWebViewClient().shouldOverrideUrlLoading(web, location)) web.loadUrl(location);
        } else if (status >= 400) {
            String reason = c.getResponseMessage();
            web.getWebViewClient().onReceivedHttpError(web, mainFrame(url), new WebResourceResponse("text/html", "utf-8",
                    status, reason, Collections.emptyMap(), new ByteArrayInputStream(new byte[0])));
        }
        return app.settle();
    }

    /** The phone's browser trusts the platform's certificate, as it trusts its real, publicly issued one. */
    private static javax.net.ssl.SSLSocketFactory browserTls() throws Exception {
        java.security.KeyStore store = java.security.KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setCertificateEntry("platform", java.security.cert.CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(PlatformFront.start(AppDriver.server()).certPem().getBytes(StandardCharsets.US_ASCII))));
        javax.net.ssl.TrustManagerFactory tmf = javax.net.ssl.TrustManagerFactory.getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(store);
        javax.net.ssl.SSLContext tls = javax.net.ssl.SSLContext.getInstance("TLS");
        tls.init(null, tmf.getTrustManagers(), null);
        return tls.getSocketFactory();
    }

    private static WebResourceRequest mainFrame(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "POST"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private static WebView find(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView f = find(((ViewGroup) v).getChildAt(i));
                if (f != null) return f;
            }
        }
        return null;
    }
}
