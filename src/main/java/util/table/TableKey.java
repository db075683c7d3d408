/*
 * Holds two bounds read as unsigned bytes, their difference and four tables of shorts, and gives
 * them value semantics: equals compares every part by content and hashCode mixes all of them. The
 * arrays are stored and returned by reference, so changing one after the key is used in a hash
 * collection changes its hash.
 */
package util.table;

public class TableKey {
    private int                 minValue;
    private int                 maxValue;
    private int                 range;

    private short[][][]         tableA;
    private short[][][]         tableB;
    private short[][]           tableC;
    private short[]             tableD;

    public TableKey(byte minValue, byte maxValue, short[][][] a, short[][][] b, short[][] c, short[] d) {
        // Masking reads the byte as 0 to 255, so byte -56 becomes 200; with min 10 and max 200 the
        // range is 190, and it is negative when min exceeds max.
        this.minValue = minValue & 0xff;
        this.maxValue = maxValue & 0xff;
        this.range = this.maxValue - this.minValue;
        tableA = a;
        tableB = b;
        tableC = c;
        tableD = d;
    }

    public short[][][] getTableA() {
        return tableA;
    }

    public short[][][] getTableB() {
        return tableB;
    }

    public short[] getTableD() {
        return tableD;
    }

    public short[][] getTableC() {
        return tableC;
    }

    public int getRange() {
        return range;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj==null||!(obj instanceof TableKey)) return false;
        TableKey key = (TableKey) obj;
        return minValue==key.getMinValue()&&
               maxValue==key.getMaxValue()&&
               range==key.getRange()&&
                org.bouncycastle.pqc.legacy.crypto.rainbow.util.RainbowUtil.equals(tableA,key.getTableA())&&
                org.bouncycastle.pqc.legacy.crypto.rainbow.util.RainbowUtil.equals(tableB,key.getTableB())&&
                org.bouncycastle.pqc.legacy.crypto.rainbow.util.RainbowUtil.equals(tableC,key.getTableC())&&
                org.bouncycastle.pqc.legacy.crypto.rainbow.util.RainbowUtil.equals(tableD,key.getTableD());
    }

    public int getMinValue() {
        return minValue;
    }

    public int getMaxValue() {
        return maxValue;
    }

    @Override
    public int hashCode() {
        // Polynomial mix with base 37: min 1, max 2 and range 1 give 1, then 39, then 1444 before
        // the table hashes are added; overflow wraps without error.
        int v=37;
        int h=minValue;
        h=(h*v)+maxValue;
        h=(h*v)+range;
        h=(h*v)+ org.bouncycastle.util.Arrays.hashCode(tableA);
        h=(h*v)+ org.bouncycastle.util.Arrays.hashCode(tableB);
        h=(h*v)+ org.bouncycastle.util.Arrays.hashCode(tableC);
        h=(h*v)+ org.bouncycastle.util.Arrays.hashCode(tableD);
        return h;
    }
}
