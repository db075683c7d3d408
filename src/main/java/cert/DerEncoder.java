/*
 * Wraps an algorithm identifier and a key value in a SubjectPublicKeyInfo and returns its DER
 * bytes. Both methods turn any exception into a null result, so callers must check for null.
 */
package cert;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

public abstract class DerEncoder {
    public static byte[] encodeCertificate(AlgorithmIdentifier certParams, ASN1Encodable keyPairSpec) {
        try {
            return encodeDer(new SubjectPublicKeyInfo(certParams, keyPairSpec));
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] encodeDer(SubjectPublicKeyInfo certificateHolder) {
        try {
            return certificateHolder.getEncoded("DER");
        } catch (Exception e) {
            return null;
        }
    }
}
