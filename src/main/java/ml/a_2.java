package ml;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * IO 輔助：讀取固定長度的位元組、安靜地關閉串流（FileUtils 使用）。
 */
public final class a_2 {

    private a_2() {
    }

    /** 從 in 讀出剛好 size 個位元組；串流提前結束時丟出 IOException */
    public static byte[] d(InputStream in, long size) throws IOException {
        if (size < 0 || size > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Size must be between 0 and " + Integer.MAX_VALUE + ": " + size);
        }
        byte[] data = new byte[(int) size];
        int offset = 0;
        int n;
        while (offset < data.length && (n = in.read(data, offset, data.length - offset)) != -1) {
            offset += n;
        }
        if (offset != data.length) {
            throw new IOException("Unexpected read size. current: " + offset + ", expected: " + size);
        }
        return data;
    }

    /** 關閉 out，忽略 null 與關閉時的錯誤 */
    public static void a(OutputStream out) {
        closeQuietly(out);
    }

    /** 關閉 in，忽略 null 與關閉時的錯誤 */
    public static void b(InputStream in) {
        closeQuietly(in);
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
