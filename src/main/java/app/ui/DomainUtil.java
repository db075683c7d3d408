/*
 * Static host-to-token map. Every method is synchronized on the class, so lookups and reset do not
 * interleave.
 */
package app.ui;

import java.util.HashMap;
import java.util.Map;

/**
 * 各主機另外取得的 access token；沒有時呼叫端改用登入的 token。
 */
public class DomainUtil {
    private static final Map<String, String> TOKENS = new HashMap<>();

    /** 主機的 token，沒有記錄時為 null */
    public static synchronized String getDomainToken(String host) {
        // A null host returns null without consulting the map.
        return host == null ? null : TOKENS.get(host);
    }

    /** 切換身分時清除 */
    public static synchronized void reset() {
        TOKENS.clear();
    }
}
