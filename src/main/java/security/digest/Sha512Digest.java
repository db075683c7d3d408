package security.digest;

import util.ByteWriter;

public class Sha512Digest extends LongBlockDigest {



  /**
   * Writes all eight chaining words big-endian, 64 bytes from offset, so target must hold
   * offset+64 bytes. The state is reset afterwards so the instance can take a new message.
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
    ByteWriter.longToBigEndian(h6, target, offset + 48);
    ByteWriter.longToBigEndian(h7, target, offset + 56);
    reset();
    return 64;
  }



  /**
   * super.reset runs first, then these initial values are set.
   */
  @Override
  public void reset() {
    super.reset();
    h0 = 0x6A09E667F3BCC908L;
    h1 = 0xBB67AE8584CAA73BL;
    h2 = 0x3C6EF372FE94F82BL;
    h3 = 0xA54FF53A5F1D36F1L;
    h4 = 0x510E527FADE682D1L;
    h5 = 0x9B05688C2B3E6C1FL;
    h6 = 0x1F83D9ABFB41BD6BL;
    h7 = 0x5BE0CD19137E2179L;
  }



  @Override
  public int getDigestLength() {
    return 64;
  }



  @Override
  public String getAlgorithm() {
    return "SHA-512";
  }
}
