package data;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.apipath.ApiPaths;
import app.core.AppGlobals;
import app.core.AppLog;
import app.core2.PrefsHelper;
import app.core2.StudentRepository;
import app.core2.TeacherClassStore;
import user.ClassInfo;
import user.ConfigItem;
import user.StudentInfo;

/**
 * 相簿模組（app-album）的共用資料：標題、導覽列顏色、管理權限、b/album API 路徑，
 * 以及標示學生用的年級／班級／學生清單（取自已載入的班級與學生資料）。
 */
public class AlbumDataStore {
    private static final String MODULE = "app-album";
    private static final String TAG = "AlbumDataStore";

    public static String title = "相簿";
    public static String moduleStyle = "#5399EB";

    /** 進入相簿首頁時呼叫：讀取模組名稱與目前身分的主題色 */
    public static void init(Context context) {
        ConfigItem item = PrefsHelper.getInstance(context).findProgram(MODULE);
        if (item != null && item.getName() != null && !item.getName().isEmpty()) {
            title = item.getName();
        }
        moduleStyle = AppGlobals.getInstance().getThemeColor();
    }

    /** 目前身分有開放相簿模組 */
    public static boolean isAvailable() {
        return PrefsHelper.getInstance().findProgram(MODULE) != null;
    }

    /** 相簿管理者（模組權限 "4"） */
    public static boolean isAdmin() {
        return "4".equals(PrefsHelper.getInstance().getString(MODULE));
    }

    /** 填入 b/album 路徑的 {router} 與 {auth} */
    public static String resolvePath(String path) {
        return ApiPaths.resolveUrl(path, MODULE);
    }

    /** 年級代碼 → {grade_id, grade_name, isSelected, all_stdid, all_std_count, selected_stdid} */
    public static Map getGradeMap() {
        Map gradeMap = new LinkedHashMap();
        Map classMap = getClassMap();
        for (Object value : classMap.values()) {
            JSONObject cls = (JSONObject) value;
            String gradeId = gradeOf(cls.optString("class_id"));
            try {
                JSONObject grade = (JSONObject) gradeMap.get(gradeId);
                if (grade == null) {
                    grade = newSelection();
                    grade.put("grade_id", gradeId);
                    grade.put("grade_name", gradeId + "年級");
                    gradeMap.put(gradeId, grade);
                }
                JSONArray all = grade.getJSONArray("all_stdid");
                JSONArray clsIds = cls.getJSONArray("all_stdid");
                for (int i = 0; i < clsIds.length(); i++) {
                    all.put(clsIds.get(i));
                }
                grade.put("all_std_count", all.length());
            } catch (JSONException e) {
                AppLog.error(TAG, e);
            }
        }
        return gradeMap;
    }

    /** 班級代碼 → {class_id, class_name, isSelected, all_stdid, all_std_count, selected_stdid} */
    public static Map getClassMap() {
        Map classMap = new LinkedHashMap();
        Map studentMap = getStudentMap();
        for (Object item : TeacherClassStore.getInstance().findByClassIdPrefix("")) {
            ClassInfo info = (ClassInfo) item;
            String classId = info.getClassId();
            if (classMap.containsKey(classId)) continue;
            try {
                JSONObject cls = newSelection();
                cls.put("class_id", classId);
                cls.put("class_name", info.getClassName());
                JSONArray all = cls.getJSONArray("all_stdid");
                List students = (List) studentMap.get(classId);
                for (Object student : students) {
                    all.put(((JSONObject) student).optString("std_id"));
                }
                cls.put("all_std_count", all.length());
                classMap.put(classId, cls);
            } catch (JSONException e) {
                AppLog.error(TAG, e);
            }
        }
        return classMap;
    }

    /** 班級代碼 → 學生 {std_id, std_name, std_no, std_classid, isSelected} 清單 */
    public static Map getStudentMap() {
        Map studentMap = new LinkedHashMap();
        for (Object item : TeacherClassStore.getInstance().findByClassIdPrefix("")) {
            String classId = ((ClassInfo) item).getClassId();
            if (studentMap.containsKey(classId)) continue;
            List list = new ArrayList();
            String grade = gradeOf(classId);
            String classCode = classId.substring(grade.length());
            for (StudentInfo info : StudentRepository.getInstance().getStudents(grade, classCode)) {
                try {
                    JSONObject student = new JSONObject();
                    student.put("std_id", info.getStdId());
                    student.put("std_name", info.getName());
                    student.put("std_no", info.getSeatNo());
                    student.put("std_classid", classId);
                    student.put("isSelected", false);
                    list.add(student);
                } catch (JSONException e) {
                    AppLog.error(TAG, e);
                }
            }
            studentMap.put(classId, list);
        }
        return studentMap;
    }

    /** 班級代碼去掉末兩碼（班別）為年級，如 "101" → "1"、"1201" → "12" */
    private static String gradeOf(String classId) {
        return classId.length() > 2 ? classId.substring(0, classId.length() - 2) : classId.substring(0, Math.min(1, classId.length()));
    }

    private static JSONObject newSelection() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("isSelected", false);
        obj.put("all_stdid", new JSONArray());
        obj.put("all_std_count", 0);
        obj.put("selected_stdid", new JSONArray());
        return obj;
    }
}
