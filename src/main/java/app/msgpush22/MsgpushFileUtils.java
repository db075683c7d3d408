package app.msgpush22;

import app.apipath.ApiPaths;
import app.codec.ParamCodec;
import app.core.AppLog;

/**
 * msgpush2 檔案相關工具類別。
 * <p>
 * 檔案 URL 格式：{@code base/web-root/open/file/d/{fileName}}
 * 允許副檔名：圖片（jpg/jpeg/png/gif）；附件（另加 pdf/doc/docx/xls/xlsx/ppt/pptx/zip）
 */
public abstract class MsgpushFileUtils extends ApiPaths {

    private static final String FILE_PATH = "/web-root/open/file/d/";

    /** 圖片類允許副檔名。 */
    public static final String[] imageExtensions = {"jpg", "jpeg", "png", "gif"};
    /** 附件類允許副檔名（包含圖片）。 */
    public static final String[] documentExtensions = {
            "pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "jpg", "jpeg", "png", "gif", "zip"
    };

    /** 以學校 base 組出檔案下載基底 URL。 */
    public static String getFileBaseUrl(String buildUrl) {
        // A null base gives a relative path that begins with the file path. Only one trailing
        // slash is removed, so "base/" becomes "base/web-root/open/file/d/".
        String base = buildUrl != null ? buildUrl : "";
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base + FILE_PATH;
    }

    /** @return {@code app-msgpush2} 服務 URL（指定 base）。 */
    public static String buildServiceUrl(String buildUrl) {
        return resolveUrl(buildUrl, "app-msgpush2");
    }

    /**
     * 產生檔案下載/預覽 URL。
     *
     * @param buildUrl 學校 base
     * @param fileName 後端回傳之檔名
     * @return 完整檔案 URL；{@code fileName} 為空時回 {@code null}
     */
    public static String buildFileUrl(String buildUrl, String fileName) {
        // A null or empty name returns null rather than the bare directory URL.
        if (fileName == null || fileName.isEmpty()) {
            return null;
        }
        return getFileBaseUrl(buildUrl) + fileName;
    }

    /** @return 檔名是否屬於指定類別允許的副檔名 */
    public static boolean isAllowedExtension(String fileName, FileCategory category) {
        if (fileName == null) {
            return false;
        }
        // The extension is the text after the last dot, so "a.tar.PNG" gives "png". Names with no
        // dot, or ending in a dot, are rejected.
        int dot = fileName.lastIndexOf('.');
        if (dot < 0 || dot == fileName.length() - 1) {
            return false;
        }
        String ext = fileName.substring(dot + 1).toLowerCase(java.util.Locale.ROOT);
        // Any category other than COVER_IMAGE, null included, uses the document list.
        String[] allowed = (category == FileCategory.COVER_IMAGE) ? imageExtensions : documentExtensions;
        for (String a : allowed) {
            if (a.equals(ext)) return true;
        }
        return false;
    }

    /**
     * 產生 UUID query 參數（{@code o=_b_<編碼後的 uuid>}）。
     *
     * @return {@code ?o=_b_xxx}；編碼失敗時回空字串
     */
    public static String buildUuidQuery(String fromUuid) {
        try {
            // A null uuid is encoded as an empty string. Any exception yields "", so callers can
            // always append the result.
            return "?o=_b_" + ParamCodec.encode(fromUuid != null ? fromUuid : "");
        } catch (Exception e) {
            AppLog.error("Msgpush2Utils", "encodeUuidQuery failed", e);
            return "";
        }
    }

}
