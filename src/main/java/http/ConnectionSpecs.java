/*
 * Shares one OkHttp connection-spec list allowing modern TLS and plain-text connections; the class
 * cannot be instantiated.
 */
package http;

import java.util.Arrays;
import java.util.List;

import okhttp3.ConnectionSpec;

/**
 * OkHttp 連線規格：TLS 1.2/1.3，以及 http:// 伺服器用的明文連線。
 */
public final class ConnectionSpecs {
    public static final List<ConnectionSpec> TLS_SPECS = Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.CLEARTEXT);

    private ConnectionSpecs() {
    }
}
