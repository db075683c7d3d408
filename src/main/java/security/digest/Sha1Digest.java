/*
 * Computes SHA-1 on top of Bouncy Castle's GeneralDigest. GeneralDigest buffers the input bytes
 * and passes each 4-byte group to processWord, which packs it into the schedule. When 16 words are
 * filled, processBlock compresses them into h0..h4. GeneralDigest's finish pads the message, calls
 * processLength and then processBlock. doFinal then writes the 20-byte result and resets the
 * state. copy and reset(Memoable) duplicate every field, so a partly hashed state can be forked.
 */
package security.digest;

import org.bouncycastle.crypto.CryptoServiceProperties;
import org.bouncycastle.crypto.constraints.DefaultServiceProperties;
import org.bouncycastle.crypto.digests.GeneralDigest;
import org.bouncycastle.util.Memoable;
import org.bouncycastle.util.Pack;

/**
 * SHA-1 over 32-bit big-endian words. processWord fills schedule[0..15], and each full block of 16
 * words is compressed at once. Slots 16..79 are expanded in place.
 */
public class Sha1Digest extends GeneralDigest {
  /**
   * These five chaining words are loaded by reset, updated after each block and written out by
   * doFinal.
   */
  private int h0;
  private int h1;
  private int h2;
  private int h3;
  private int h4;
  /**
   * The number of message words already placed in schedule[0..15]. Between calls it stays in the
   * range 0 to 15.
   */
  private int bufferPos;
  private int[] schedule = new int[80];



  public Sha1Digest() {
    super();
    reset();
  }



  /**
   * Bitwise choice: each bit comes from y where x has a 1 and from z where x has a 0. Used in
   * steps 0 to 19.
   */
  private int ch(int x, int y, int z) {
    return (~x & z) | (y & x);
  }



  /**
   * Bitwise majority of the three inputs. Used in steps 40 to 59.
   */
  private int maj(int x, int y, int z) {
    return (x & z) ^ (x & y) ^ (y & z);
  }



  /**
   * Used in steps 20 to 39 and 60 to 79.
   */
  private int parity(int x, int y, int z) {
    return x ^ y ^ z;
  }



  @Override
  protected void processBlock() {
    int a;
    int b;
    int c;
    int d;
    int e;
    int t1;

    int i;

    // Each word is the XOR of the words 3, 8, 14 and 16 places back, rotated left by one bit.
    for (i = 16; i < 80; i += 1) {
      t1 = this.schedule[i-3] ^ this.schedule[i-8] ^ this.schedule[i-14] 
        ^ this.schedule[i-16];
      this.schedule[i] = (t1 << 1) | (t1 >>> 31);
    }

    a = h0;
    b = h1;
    c = h2;
    d = h3;
    e = h4;

    // i walks through all 80 schedule words across the four rounds
    i = 0;
    // Each pass does five steps. Instead of shuffling the variables, each step rotates their
    // roles, so after five steps the names line up again. Four passes make the 20 steps of this
    // group and leave i at 20.
    for (int step = 0; step < 4; step += 1) {
      e += ((a << 5) | (a >>> 27)) + ch(b, c, d) + this.schedule[i] + 1518500249;
      b = (b << 30) | (b >>> 2);

      d += ((e << 5) | (e >>> 27)) + ch(a, b, c) + this.schedule[i+1] + 1518500249;
      a = (a << 30) | (a >>> 2);

      c += ((d << 5) | (d >>> 27)) + ch(e, a, b) + this.schedule[i+2] + 1518500249;
      e = (e << 30) | (e >>> 2);

      b += ((c << 5) | (c >>> 27)) + ch(d, e, a) + this.schedule[i+3] + 1518500249;
      d = (d << 30) | (d >>> 2);

      a += ((b << 5) | (b >>> 27)) + ch(c, d, e) + this.schedule[i+4] + 1518500249;
      c = (c << 30) | (c >>> 2);

      i += 5;
    }

    // Same shape with parity and the second group's constant. This group covers steps 20 to 39.
    for (int step = 0; step < 4; step += 1) {
      e += ((a << 5) | (a >>> 27)) + parity(b, c, d) + this.schedule[i] + 1859775393;
      b = (b << 30) | (b >>> 2);

      d += ((e << 5) | (e >>> 27)) + parity(a, b, c) + this.schedule[i+1] + 1859775393;
      a = (a << 30) | (a >>> 2);

      c += ((d << 5) | (d >>> 27)) + parity(e, a, b) + this.schedule[i+2] + 1859775393;
      e = (e << 30) | (e >>> 2);

      b += ((c << 5) | (c >>> 27)) + parity(d, e, a) + this.schedule[i+3] + 1859775393;
      d = (d << 30) | (d >>> 2);

      a += ((b << 5) | (b >>> 27)) + parity(c, d, e) + this.schedule[i+4] + 1859775393;
      c = (c << 30) | (c >>> 2);

      i += 5;
    }

    // This group covers steps 40 to 59 with maj. The constant is written as a negative int because
    // it does not fit in a positive one.
    for (int step = 0; step < 4; step += 1) {
      e += ((a << 5) | (a >>> 27)) + maj(b, c, d) + this.schedule[i] - 1894007588;
      b = (b << 30) | (b >>> 2);

      d += ((e << 5) | (e >>> 27)) + maj(a, b, c) + this.schedule[i+1] - 1894007588;
      a = (a << 30) | (a >>> 2);

      c += ((d << 5) | (d >>> 27)) + maj(e, a, b) + this.schedule[i+2] - 1894007588;
      e = (e << 30) | (e >>> 2);

      b += ((c << 5) | (c >>> 27)) + maj(d, e, a) + this.schedule[i+3] - 1894007588;
      d = (d << 30) | (d >>> 2);

      a += ((b << 5) | (b >>> 27)) + maj(c, d, e) + this.schedule[i+4] - 1894007588;
      c = (c << 30) | (c >>> 2);

      i += 5;
    }

    // The final group covers steps 60 to 79 and leaves i at 80.
    for (int step = 0; step <= 3; step += 1) {
      e += ((a << 5) | (a >>> 27)) + parity(b, c, d) + this.schedule[i] - 899497514;
      b = b << 30 | (b >>> 2);

      d += ((e << 5) | (e >>> 27)) + parity(a, b, c) + this.schedule[i + 1] - 899497514;
      a = a << 30 | (a >>> 2);

      c += ((d << 5) | (d >>> 27)) + parity(e, a, b) + this.schedule[i + 2] - 899497514;
      e = e << 30 | (e >>> 2);

      b += ((c << 5) | (c >>> 27)) + parity(d, e, a) + this.schedule[i + 3] - 899497514;
      d = d << 30 | (d >>> 2);

      a += ((b << 5) | (b >>> 27)) + parity(c, d, e) + this.schedule[i + 4] - 899497514;
      c = c << 30 | (c >>> 2);

      i += 5;
    }

    // The block's result is added to the chaining words, so every block builds on the previous
    // ones.
    h0 += a;
    h1 += b;
    h2 += c;
    h3 += d;
    h4 += e;

    // Zeroing words 0..15 means processLength always finds an empty block with zeros before the
    // length.
    this.bufferPos = 0;
    for (i = 0; i < 16; i += 1) {
      schedule[i] = 0;
    }
  }



  @Override
  protected void processLength(long l) {
    // A bufferPos of 15 means slot 14 already holds data, so that block is compressed first. Its
    // zeroed words then take the length.
    if (this.bufferPos > 14) {
      processBlock();
    }
    // The length goes in as two big-endian words, the high half in slot 14 and the low half in
    // slot 15.
    this.schedule[14] = (int)(l>>>32);
    this.schedule[15] = (int)(l);
  }



  @Override
  protected void processWord(byte[] word, int pos) {
    // The bytes are packed big-endian. Example: 0x01 0x02 0x03 0x04 gives 0x01020304. The sign
    // bits of the first byte fall off in the shift, so it needs no mask.
    int w = word[pos] << 24
      | (word[pos+1] & 0xFF) << 16
      | (word[pos+2] & 0xFF) << 8
      | word[pos+3] & 0xFF;

    this.schedule[this.bufferPos] = w;
    this.bufferPos += 1;

    // The 16th word completes a block, which is compressed at once.
    if (this.bufferPos == 16) {
      processBlock();
    }
  }



  @Override
  public int doFinal(byte[] target, int offset) {
    finish();
    Pack.intToBigEndian(h0, target, offset);
    Pack.intToBigEndian(h1, target, offset + 4);
    Pack.intToBigEndian(h2, target, offset + 8);
    Pack.intToBigEndian(h3, target, offset + 12);
    Pack.intToBigEndian(h4, target, offset + 16);
    // Resetting after output lets the same instance hash a new message.
    reset();
    return 20;
  }



  @Override
  public void reset() {
    super.reset();
    // The standard SHA-1 initial chaining values.
    this.h0 = 0x67452301;
    this.h1 = 0xEFCDAB89;
    this.h2 = 0x98BADCFE;
    this.h3 = 0x10325476;
    this.h4 = 0xC3D2E1F0;
    this.bufferPos = 0;
    // All 80 slots are cleared, including the expanded tail from the last block.
    for (int i = 0; i < this.schedule.length; i += 1) {
      this.schedule[i] = 0;
    }
  }



  @Override
  public int getDigestSize() {
    return 20;
  }



  @Override
  public String getAlgorithmName() {
    return "SHA-1";
  }



  @Override
  public Memoable copy() {
    Sha1Digest d = new Sha1Digest();
    d.reset(this);
    return d;
  }



  @Override
  public void reset(Memoable other) {
    // Any Memoable that is not a Sha1Digest makes this cast throw ClassCastException.
    Sha1Digest d = (Sha1Digest) other;
    copyIn(d);
    this.h0 = d.h0;
    this.h1 = d.h1;
    this.h2 = d.h2;
    this.h3 = d.h3;
    this.h4 = d.h4;
    // All 80 slots are copied, so the copy resumes with the same partly filled block.
    System.arraycopy(d.schedule, 0, this.schedule, 0, d.schedule.length);
    this.bufferPos = d.bufferPos;
  }



  @Override
  protected CryptoServiceProperties cryptoServiceProperties() {
    // Reports 80 bits of security strength for this algorithm.
    return new DefaultServiceProperties(getAlgorithmName(), 80, null, purpose);
  }



}
