/*
 * Holds a teacher's course schedule entries in a static in-memory list filled from synced JSON.
 * query filters on teacher, subject and class, and a null or empty filter matches any value.
 * findBySubjectAndClass calls query with no teacher filter and then sorts the result by the date
 * text. insertAll appends, so a reload needs clear first.
 */
package app.core2;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import user.Schedule;

/**
 * 單例存儲教師的課務排程（不持久化）；查詢條件為空字串時不篩選該欄。
 */
public class ScheduleDao {
    private static ScheduleDao instance;

    private static ArrayList<Schedule> schedules = new ArrayList<>();

    private ScheduleDao(Context context) {
    }

    public static synchronized ScheduleDao getInstance(Context context) {
        if (instance == null) {
            instance = new ScheduleDao(context.getApplicationContext());
        }
        return instance;
    }

    /** 同步資料的 schedule_list（teaid, subno, clsno, group_key, name, description, date）逐筆加入。 */
    public void insertAll(JSONArray arr) {
        for (int i = 0; i < arr.length(); i++) {
            JSONObject obj = arr.optJSONObject(i);
            if (obj == null) {
                continue;
            }
            // Missing fields become empty strings through optString; the first constructor value
            // is null.
            schedules.add(new Schedule(null, obj.optString("teaid"), obj.optString("subno"), obj.optString("clsno"),
                    obj.optString("group_key"), obj.optString("name"), obj.optString("description"), obj.optString("date")));
        }
    }

    public void clear() {
        // A new list replaces the old one, so lists returned earlier keep their entries.
        schedules = new ArrayList<>();
    }

    /** 依教師、科目、班級篩選，依載入順序。 */
    public List<Schedule> query(String teaId, String subno, String clsno) {
        List<Schedule> list = new ArrayList<>();
        for (Schedule s : schedules) {
            if (matches(teaId, s.getTeaId()) && matches(subno, s.getSubno()) && matches(clsno, s.getClsno())) {
                list.add(s);
            }
        }
        return list;
    }

    /** 某科目某班級的排程，依日期先後。 */
    public List<Schedule> findBySubjectAndClass(String subno, String clsno) {
        List<Schedule> list = query("", subno, clsno);
        // Dates are compared as text; String.valueOf turns a null date into "null", so such an
        // entry sorts by that text instead of failing.
        list.sort((a, b) -> String.valueOf(a.getDate()).compareTo(String.valueOf(b.getDate())));
        return list;
    }

    private static boolean matches(String filter, String value) {
        // A null or empty filter matches anything, so query("", "MATH", "") returns every MATH
        // entry for any teacher and class.
        return filter == null || filter.isEmpty() || filter.equals(value);
    }
}
