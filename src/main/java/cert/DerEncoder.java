package cert;

import ce.CertParams;
import ce.CertificateHolder;
import wd.KeyPairSpec;

public abstract class DerEncoder {
    /**
     * Any failure, building the holder or encoding, returns null instead of throwing; callers must
     * check.
     */
    public static byte[] encodeCertificate(CertParams certParams, KeyPairSpec keyPairSpec) {
        try {
            return encodeDer(new CertificateHolder(certParams, keyPairSpec));
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] encodeDer(CertificateHolder certificateHolder) {
        try {
            return certificateHolder.getEncoded("DER");
        } catch (Exception e) {
            return null;
        }
    }
}
