/*
 * Reads files from disk, decompresses gzip data in memory and parses a gzip-compressed JSON array
 * file. readGzipFile chains readBytes, which opens the file through openReadable's checks, into
 * gunzip. readJsonArray then decodes those bytes as text, lowercases a fixed set of upper-case
 * keys and parses the result, returning null on a read or parse failure instead of throwing.
 */
package app.file;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;

public abstract class FileUtils {
    /**
     * The checks run in order: a missing path gives FileNotFoundException, and a directory or an
     * unreadable file gives a plain IOException. A stream is returned only for an existing,
     * readable non-directory, and the caller must close it.
     */
    public static FileInputStream openReadable(File file) throws IOException {
        if (file.exists()) {
            if (file.isDirectory()) {
                throw new IOException("File '" + file + "' exists but is a directory");
            } else if (file.canRead()) {
                return new FileInputStream(file);
            } else {
                throw new IOException("File '" + file + "' cannot be read");
            }
        } else {
            throw new FileNotFoundException("File '" + file + "' does not exist");
        }
    }

    public static byte[] readBytes(File file) throws IOException {
        InputStream in = null;

        byte[] bytes;
        try {
            in = openReadable(file);
            // The read is sized by file.length() taken at this point, so the whole file goes into
            // one array. The finally block closes the stream whether or not the read succeeds.
            bytes = IOUtils.toByteArray(in, file.length());
        } finally {
            IOUtils.closeQuietly(in);
        }

        return bytes;
    }

    public static JSONArray readJsonArray(String filename) {
        try {
            File f = new File(filename);
            byte[] bytes = FileUtils.readGzipFile(f);
            // No charset is given, so the platform default charset decodes the bytes.
            String jsonString = new String(bytes);
            // Apart from the ID key, which only matches as a whole key, each replacement runs over
            // the whole text, values included, and each works on the result of the one before.
            jsonString = jsonString.replaceAll("\"ID\"(\\s*:)", "\"id\"$1")
                    .replaceAll("CHK_DATE", "chk_date")
                    .replaceAll("NO_BOOK", "no_book")
                    .replaceAll("CHK_NO", "chk_no")
                    .replaceAll("CHK_STATUS", "chk_status")
                    .replaceAll("BK_NAME", "bk_name")
                    .replaceAll("BK_GRP", "bk_grp")
                    .replaceAll("BK_SPE", "bk_spe")
                    .replaceAll("BK_PLACE", "bk_place")
                    .replaceAll("BK_STATUS", "bk_status")
                    .replaceAll("BK_INDEX", "bk_index")
                    .replaceAll("CHK_RESULT", "chk_result")
                    .replaceAll("CHK_USER", "chk_user")
                    .replaceAll("BOXID", "boxid")
                    .replaceAll("SHELF", "shelf");
            return new JSONArray(jsonString);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        // Reached only after a read or parse failure has been printed, so callers must handle
        // null.
        return null;
    }

    public static byte[] gunzip(byte[] data) {
        ByteArrayOutputStream out = null;
        ByteArrayInputStream in = null;
        GZIPInputStream ungzip = null;
        try {
            out = new ByteArrayOutputStream();
            in = new ByteArrayInputStream(data);
            ungzip = new GZIPInputStream(in);
            byte[] buffer = new byte[256];
            int n;
            // read returns -1 at end of stream, and each chunk of up to 256 bytes is appended as
            // it arrives.
            while ((n = ungzip.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
            }
            out.flush();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(ungzip);
            IOUtils.closeQuietly(out);
            IOUtils.closeQuietly(in);
        }
        // If the data is not valid gzip or is cut short, the exception is only printed, and
        // whatever was decompressed up to that point is returned, possibly an empty array.
        return out.toByteArray();
    }

    public static byte[] readGzipFile(File file) throws IOException {
        return gunzip(readBytes(file));
    }
}
