/*
 * Builds OkHttp clients that share timeouts, TLS connection specs and retry on connection failure.
 * buildSslClient also installs the socket factory and trust manager of a certificate-specific SSL
 * context.
 */
package api.client;

import http.ConnectionSpecs;
import okhttp3.OkHttpClient;

import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public abstract class ClientFactory {
    public static OkHttpClient buildClient(long timeout) {
        return new OkHttpClient.Builder()
                .connectTimeout(timeout, TimeUnit.SECONDS)
                .readTimeout(timeout, TimeUnit.SECONDS)
                .connectionSpecs(ConnectionSpecs.TLS_SPECS)
                .retryOnConnectionFailure(true)
                .build();
    }

    /**
     * Uses the first trust manager, which must be an X509TrustManager or the cast throws.
     */
    public static OkHttpClient buildSslClient(SSLContext sslContext, TrustManagerFactory tmf, long timeout) {
        return new OkHttpClient.Builder()
                .sslSocketFactory(sslContext.getSocketFactory(), (X509TrustManager) tmf.getTrustManagers()[0])
                .connectTimeout(timeout, TimeUnit.SECONDS)
                .readTimeout(timeout, TimeUnit.SECONDS)
                .connectionSpecs(ConnectionSpecs.TLS_SPECS)
                .retryOnConnectionFailure(true)
                .build();
    }
}
