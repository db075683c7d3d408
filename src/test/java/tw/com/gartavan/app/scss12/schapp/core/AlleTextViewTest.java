package tw.com.gartavan.app.scss12.schapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import schoolserver.SchoolServer;
import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

@RunWith(RobolectricTestRunner.class)
public class AlleTextViewTest {
    @Test
    public void aRareGlyphIsShownAsTheSchoolsImageAndTheRestAsText() throws Exception {
        SchoolServer server = AppDriver.server();
        trustSchoolCertificate(server);
        AppDriver app = new AppDriver().launch().signIn("青山縣", "青山市", "青山國小", AppDriver.TEACHER[0], AppDriver.TEACHER[1], null);
        // A name with a character of Unicode plane 2, shown in one of the screen's text views.
        AlleTextView name = new AlleTextView(app.current());
        ((ViewGroup) app.current().getWindow().getDecorView()).addView(name);
        name.setText("陳\uD840\uDC3E文");
        assertEquals("陳\uD840\uDC3E文", name.getText().toString());
        ImageSpan[] images = {};
        for (long end = System.currentTimeMillis() + 60000; images.length == 0 && System.currentTimeMillis() < end; ) {
            app.waitMillis(100);
            images = ((Spanned) name.getText()).getSpans(0, name.length(), ImageSpan.class);
        }
        assertEquals(1, images.length);
        assertEquals(1, ((Spanned) name.getText()).getSpanStart(images[0]));
        assertTrue(images[0].getDrawable().getBounds().width() > 0);
    }

    /** A reused row given a new name before the old name's image arrives keeps the new name. */
    @Test
    public void aNewTextIsNotOverwrittenByTheOldTextsLateImage() throws Exception {
        SchoolServer server = AppDriver.server();
        trustSchoolCertificate(server);
        AppDriver app = new AppDriver().launch().signIn("青山縣", "青山市", "青山國小", AppDriver.TEACHER[0], AppDriver.TEACHER[1], null);
        ViewGroup decor = (ViewGroup) app.current().getWindow().getDecorView();
        // The new name's glyph was shown before, so its image is at hand at once; the old name's comes later.
        AlleTextView earlier = new AlleTextView(app.current());
        decor.addView(earlier);
        earlier.setText("王\uD840\uDC0B明");
        waitForImage(app, earlier);
        AlleTextView row = new AlleTextView(app.current());
        decor.addView(row);
        row.setText("陳\uD840\uDC3E文");
        row.setText("王\uD840\uDC0B明");
        // Another view asks for the old name's image; once it has it, the row's old request has been answered too.
        AlleTextView other = new AlleTextView(app.current());
        decor.addView(other);
        other.setText("陳\uD840\uDC3E文");
        waitForImage(app, other);
        app.waitMillis(500);
        assertEquals("王\uD840\uDC0B明", row.getText().toString());
    }

    private static void waitForImage(AppDriver app, AlleTextView view) {
        ImageSpan[] images = {};
        for (long end = System.currentTimeMillis() + 60000; images.length == 0 && System.currentTimeMillis() < end; ) {
            app.waitMillis(100);
            images = ((Spanned) view.getText()).getSpans(0, view.length(), ImageSpan.class);
        }
        assertEquals(1, images.length);
    }

    /** The phone trusts the school's certificate, as it trusts a real school's CA-signed one. */
    static void trustSchoolCertificate(SchoolServer server) throws Exception {
        java.security.KeyStore ks = java.security.KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setCertificateEntry("school", java.security.cert.CertificateFactory.getInstance("X.509")
                .generateCertificate(new java.io.ByteArrayInputStream(server.certPem().getBytes(java.nio.charset.StandardCharsets.US_ASCII))));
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
}
