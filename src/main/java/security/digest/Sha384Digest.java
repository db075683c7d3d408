package security.digest;

import util.ByteWriter;

public class Sha384Digest extends LongBlockDigest {



  /**
   * Only the first six chaining words are written, 48 bytes from offset. h6 and h7 still feed
   * compression but are left out of the output. The state is reset afterwards.
   */
  @Override
  public int digest(byte[] target, int offset) {
    finish();
    ByteWriter.longToBigEndian(h0, target, offset);
    ByteWriter.longToBigEndian(h1, target, offset + 8);
    ByteWriter.longToBigEndian(h2, target, offset + 16);
    ByteWriter.longToBigEndian(h3, target, offset + 24);
    ByteWriter.longToBigEndian(h4, target, offset + 32);
    ByteWriter.longToBigEndian(h5, target, offset + 40);
    reset();
    return 48;
  }



  /**
   * Shares LongBlockDigest with Sha512Digest. Only these initial values and the output length
   * differ.
   */
  @Override
  public void reset() {
    super.reset();
    h0 = 0xCBBB9D5DC1059ED8L;
    h1 = 0x629A292A367CD507L;
    h2 = 0x9159015A3070DD17L;
    h3 = 0x152FECD8F70E5939L;
    h4 = 0x67332667FFC00B31L;
    h5 = 0x8EB44A8768581511L;
    h6 = 0xDB0C2E0D64F98FA7L;
    h7 = 0x47B5481DBEFA4FA4L;
  }



  @Override
  public int getDigestLength() {
    return 48;
  }



  @Override
  public String getAlgorithm() {
    return "SHA-384";
  }
}
