package security.digest;

import org.bouncycastle.crypto.CryptoServiceProperties;
import org.bouncycastle.crypto.constraints.DefaultServiceProperties;
import org.bouncycastle.crypto.digests.LongDigest;
import org.bouncycastle.util.Memoable;
import org.bouncycastle.util.Pack;

public class Sha384Digest extends LongDigest {



  /**
   * Only the first six chaining words are written, 48 bytes from offset. H7 and H8 still feed
   * compression but are left out of the output. The state is reset afterwards.
   */
  @Override
  public int doFinal(byte[] target, int offset) {
    finish();
    Pack.longToBigEndian(H1, target, offset);
    Pack.longToBigEndian(H2, target, offset + 8);
    Pack.longToBigEndian(H3, target, offset + 16);
    Pack.longToBigEndian(H4, target, offset + 24);
    Pack.longToBigEndian(H5, target, offset + 32);
    Pack.longToBigEndian(H6, target, offset + 40);
    reset();
    return 48;
  }



  /**
   * Shares LongDigest with Sha512Digest. Only these initial values and the output length
   * differ.
   */
  @Override
  public void reset() {
    super.reset();
    H1 = 0xCBBB9D5DC1059ED8L;
    H2 = 0x629A292A367CD507L;
    H3 = 0x9159015A3070DD17L;
    H4 = 0x152FECD8F70E5939L;
    H5 = 0x67332667FFC00B31L;
    H6 = 0x8EB44A8768581511L;
    H7 = 0xDB0C2E0D64F98FA7L;
    H8 = 0x47B5481DBEFA4FA4L;
  }



  @Override
  public int getDigestSize() {
    return 48;
  }



  @Override
  public String getAlgorithmName() {
    return "SHA-384";
  }



  @Override
  public Memoable copy() {
    Sha384Digest d = new Sha384Digest();
    d.copyIn(this);
    return d;
  }



  @Override
  public void reset(Memoable other) {
    copyIn((Sha384Digest) other);
  }



  @Override
  public byte[] getEncodedState() {
    byte[] encoded = new byte[getEncodedStateSize()];
    populateState(encoded);
    return encoded;
  }



  @Override
  protected CryptoServiceProperties cryptoServiceProperties() {
    return new DefaultServiceProperties(getAlgorithmName(), 192, null, purpose);
  }
}
