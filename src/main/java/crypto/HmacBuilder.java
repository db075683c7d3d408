package crypto;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC 計算：create().algorithm(..).key(..).init().update(..).digest()，digest 為小寫十六進位字串。
 */
public class HmacBuilder {
    private String algorithm = "HmacSHA256";
    private byte[] key = new byte[0];
    private Mac mac;

    public static HmacBuilder create() {
        return new HmacBuilder();
    }

    public HmacBuilder algorithm(String algorithm) {
        this.algorithm = algorithm;
        return this;
    }

    public HmacBuilder key(String key) {
        this.key = key.getBytes(StandardCharsets.UTF_8);
        return this;
    }

    public HmacBuilder init() {
        try {
            mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(key, algorithm));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return this;
    }

    public HmacBuilder update(byte[] data) {
        mac.update(data);
        return this;
    }

    public String digest() {
        StringBuilder sb = new StringBuilder();
        for (byte b : mac.doFinal()) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
