/*
 * Holds two short matrices, a short vector and a size as a KeySpec. The constructor stores the
 * given arrays as they are, and each getter returns that same array, so a caller's changes to the
 * arrays show through this object.
 */
package security.keyspec;

import java.security.spec.KeySpec;

public class MatrixKeySpec implements KeySpec {
  private short[][] matrixA;
  private short[][] matrixB;
  private short[] vector;
  private int size;



  public MatrixKeySpec(int size, short[][] A, short[][] B, short[] s) {
    this.size = size;
    this.matrixA = A;
    this.matrixB = B;
    this.vector = s;
  }



  public short[][] getMatrixA() {
    return this.matrixA;
  }




  public short[] getVector() {
    return this.vector;
  }




  public short[][] getMatrixB() {
    return this.matrixB;
  }




  public int getSize() {
    return this.size;
  }
}
