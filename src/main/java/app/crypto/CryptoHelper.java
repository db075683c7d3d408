/*
 * Encrypts a string with AES in CBC mode and returns single-line Base64. The key and IV are the
 * UTF-8 bytes of two text values in the app config. The config is read again on every call, so a
 * changed key takes effect without recreating the singleton.
 */
package app.crypto;

import android.util.Base64;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.core.AppGlobals;

/**
 * 上傳身分證號、裝置代碼等欄位前的 AES 加密；金鑰與 IV 讀自 app_config.json 的 enc_key / enc_iv。
 */
public class CryptoHelper {
    private static CryptoHelper instance;

    public static synchronized CryptoHelper getInstance() {
        if (instance == null) {
            instance = new CryptoHelper();
        }
        return instance;
    }

    /** AES/CBC/PKCS5Padding，回傳 Base64 */
    public String encrypt(String plain) {
        try {
            JSONObject config = AppGlobals.getInstance().getAppConfig();
            // init accepts only a key whose UTF-8 byte length is an AES key size (16, 24 or 32)
            // and a 16-byte IV; any other length throws.
            byte[] key = config.optString("enc_key").getBytes(StandardCharsets.UTF_8);
            byte[] iv = config.optString("enc_iv").getBytes(StandardCharsets.UTF_8);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            // A null input is treated as the empty string, which encrypts to one block holding
            // only padding.
            byte[] enc = cipher.doFinal((plain == null ? "" : plain).getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(enc, Base64.NO_WRAP);
        } catch (Exception e) {
            // Every failure, including a bad key or IV length, reaches the caller as an unchecked
            // IllegalStateException that wraps the cause.
            throw new IllegalStateException("encrypt failed", e);
        }
    }
}
