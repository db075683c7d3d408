package cache;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;

import app.apipath.ApiPaths;

/**
 * 獎懲登錄（selmero）的記憶體快取：年級、班級、各班學生索引與依據、事由清單，以及 b/selmero 路徑。
 */
public class ApiCache {
    private static final String MODULE = "selmero";

    /**
     * 年級代碼 → 年級資料（JSONObject）。
     */
    private static final Map gradeMap = new LinkedHashMap();

    /**
     * 班級代碼 → 班級資料（JSONObject）。
     */
    private static final Map classMap = new LinkedHashMap();

    /**
     * 班級代碼 → 學生清單（JSONArray）。
     */
    private static final Map studentMap = new LinkedHashMap();

    private static JSONArray basisList = new JSONArray();

    private static JSONArray reasonList = new JSONArray();

    public static Map getGradeMap() {
        return gradeMap;
    }

    public static Map getClassMap() {
        return classMap;
    }

    public static Map getStudentMap() {
        return studentMap;
    }

    public static void saveBasisList(JSONArray list) {
        basisList = list;
    }

    public static void saveReasonList(JSONArray list) {
        reasonList = list;
    }

    public static JSONArray getBasisList() {
        return basisList;
    }

    public static JSONArray getReasonList() {
        return reasonList;
    }

    /**
     * 填入 "b/selmero/{router}/{auth}/..." 的 {router} 與 {auth}。
     */
    public static String buildPath(String path) {
        return ApiPaths.resolveUrl(path, MODULE);
    }
}
