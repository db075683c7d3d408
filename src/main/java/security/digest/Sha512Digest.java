/*
 * Computes SHA-512 on Bouncy Castle's LongDigest, which does the buffering, padding and
 * compression. reset loads the eight 64-bit initial chaining words. doFinal finishes the message,
 * writes all eight words big-endian as 64 bytes and resets. copy and reset(Memoable) share state
 * through copyIn.
 */
package security.digest;

import org.bouncycastle.crypto.CryptoServiceProperties;
import org.bouncycastle.crypto.constraints.DefaultServiceProperties;
import org.bouncycastle.crypto.digests.LongDigest;
import org.bouncycastle.util.Memoable;
import org.bouncycastle.util.Pack;

public class Sha512Digest extends LongDigest {



  @Override
  public int doFinal(byte[] target, int offset) {
    finish();
    Pack.longToBigEndian(H1, target, offset);
    Pack.longToBigEndian(H2, target, offset + 8);
    Pack.longToBigEndian(H3, target, offset + 16);
    Pack.longToBigEndian(H4, target, offset + 24);
    Pack.longToBigEndian(H5, target, offset + 32);
    Pack.longToBigEndian(H6, target, offset + 40);
    Pack.longToBigEndian(H7, target, offset + 48);
    Pack.longToBigEndian(H8, target, offset + 56);
    // The reset makes the instance reusable for the next message.
    reset();
    return 64;
  }



  @Override
  public void reset() {
    super.reset();
    H1 = 0x6A09E667F3BCC908L;
    H2 = 0xBB67AE8584CAA73BL;
    H3 = 0x3C6EF372FE94F82BL;
    H4 = 0xA54FF53A5F1D36F1L;
    H5 = 0x510E527FADE682D1L;
    H6 = 0x9B05688C2B3E6C1FL;
    H7 = 0x1F83D9ABFB41BD6BL;
    H8 = 0x5BE0CD19137E2179L;
  }



  @Override
  public int getDigestSize() {
    return 64;
  }



  @Override
  public String getAlgorithmName() {
    return "SHA-512";
  }



  @Override
  public Memoable copy() {
    Sha512Digest d = new Sha512Digest();
    // copyIn carries over the chaining words and any buffered input, so the copy continues from
    // the same point.
    d.copyIn(this);
    return d;
  }



  @Override
  public void reset(Memoable other) {
    // Any Memoable that is not a Sha512Digest makes this cast throw ClassCastException.
    copyIn((Sha512Digest) other);
  }



  @Override
  public byte[] getEncodedState() {
    // Sized by LongDigest and filled by populateState with the current hashing state.
    byte[] encoded = new byte[getEncodedStateSize()];
    populateState(encoded);
    return encoded;
  }



  @Override
  protected CryptoServiceProperties cryptoServiceProperties() {
    // Reports 256 bits of security strength for this algorithm.
    return new DefaultServiceProperties(getAlgorithmName(), 256, null, purpose);
  }
}
