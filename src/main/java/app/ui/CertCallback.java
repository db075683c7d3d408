/*
 * Outcome of RetryTask.start for a single host. Ready and failed arrive on the main thread, while
 * busy arrives on a newly started background thread.
 */
package app.ui;

import javax.net.ssl.TrustManagerFactory;

/**
 * 憑證綁定的結果。RetryTask 處理完一個主機後呼叫其中一個方法。
 */
public interface CertCallback {
    /**
     * 主機的憑證已可使用，tmf 只信任該憑證。
     */
    void onCertReady(String hostName, TrustManagerFactory tmf);

    /**
     * 同一主機的憑證正在處理中，呼叫端稍後再呼叫 RetryTask.start。
     */
    void onCertBusy(String hostName);

    /**
     * message is the exception's message, or its toString() when the message is null.
     */
    void onCertFailed(String hostName, String message);
}
