/*
 * Holds students in a static in-memory list loaded from server JSON and finds them by any of
 * several ids, by class, or by class and seat. Every lookup scans the list in load order and
 * returns the first match, or null when none matches. birthdayStats is package-visible and counts
 * birth months for students or staff contacts; ContactRepository uses it too.
 */
package app.core2;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.App;
import user.StudentInfo;

/**
 * 單例存儲學生資料（登入後由伺服器的 stu_list 載入，不持久化）。
 */
public class StudentRepository {
    private static StudentRepository instance;

    /**
     * Static and never saved; clear swaps in a new list, so lists handed out earlier keep the old
     * students.
     */
    private static ArrayList<StudentInfo> students = new ArrayList<>();

    private StudentRepository(Context context) {
    }

    public static synchronized StudentRepository getInstance(Context context) {
        if (instance == null) {
            instance = new StudentRepository(context.getApplicationContext());
        }
        return instance;
    }

    public static StudentRepository getInstance() {
        return getInstance(App.getContext());
    }

    /**
     * Appends entries that are objects and skips the rest; unlike the department and contact
     * stores, no school code is added.
     */
    public void insertAll(JSONArray arr) {
        for (int i = 0; i < arr.length(); i++) {
            JSONObject obj = arr.optJSONObject(i);
            if (obj != null) {
                students.add(new StudentInfo(obj));
            }
        }
    }

    public void clear() {
        students = new ArrayList<>();
    }

    /** 依學生編號（stdid）找學生；沒有時回傳 null。 */
    public StudentInfo getStudent(String stdid) {
        for (StudentInfo s : students) {
            if (s.getStdId().equals(stdid)) {
                return s;
            }
        }
        return null;
    }

    public StudentInfo getStudent(int stdid) {
        // The number becomes decimal text, so 7 matches "7" but not "07".
        return getStudent(String.valueOf(stdid));
    }

    /** 年級、班別與座號都相符的學生。 */
    public StudentInfo getStudent(String grade, String classCode, String seatNo) {
        // Narrows the list to the class first, then returns the first student whose seat matches
        // exactly.
        for (StudentInfo s : getStudents(grade, classCode)) {
            if (s.getSeatNo().equals(seatNo)) {
                return s;
            }
        }
        return null;
    }

    /** 某年級某班的學生。 */
    public List<StudentInfo> getStudents(String grade, String classCode) {
        List<StudentInfo> list = new ArrayList<>();
        for (StudentInfo s : students) {
            // Exact string comparison, so grade "1" and "01" are different.
            if (s.getGrade().equals(grade) && s.getClassCode().equals(classCode)) {
                list.add(s);
            }
        }
        return list;
    }

    public StudentInfo findByIdno(String idno) {
        for (StudentInfo s : students) {
            if (s.getIdno().equals(idno)) {
                return s;
            }
        }
        return null;
    }

    public StudentInfo findByPid(String pid) {
        for (StudentInfo s : students) {
            if (s.getPid().equals(pid)) {
                return s;
            }
        }
        return null;
    }

    public StudentInfo findByUuid(String uuid) {
        for (StudentInfo s : students) {
            if (s.getUuid().equals(uuid)) {
                return s;
            }
        }
        return null;
    }

    public StudentInfo findByStdNo(String stdno) {
        for (StudentInfo s : students) {
            if (s.getStudentNo().equals(stdno)) {
                return s;
            }
        }
        return null;
    }

    /**
     * 全部學生的生日月份統計："countMap" 為 月份(Integer) → 人數，"list" 為 month（"MM"）當月壽星。
     */
    public JSONObject getBirthdayStats(String month) {
        return birthdayStats(students, month);
    }

    /** 同上，只算某年級某班。 */
    public JSONObject getBirthdayStats(String month, String grade, String classCode) {
        return birthdayStats(getStudents(grade, classCode), month);
    }

    /**
     * Each element that is not a StudentInfo is cast to ContactInfo, so the list must hold only
     * these two types.
     */
    static JSONObject birthdayStats(List<?> people, String month) {
        HashMap<Integer, Integer> countMap = new HashMap<>();
        List<Object> list = new ArrayList<>();
        // If month does not parse, target stays -1, so no one matches and "list" is empty while
        // the counts are still filled.
        int target = -1;
        try {
            target = Integer.parseInt(month);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        for (Object o : people) {
            String birthday = o instanceof StudentInfo ? ((StudentInfo) o).getBirthday()
                    : ((user.ContactInfo) o).getBirthday();
            int m = birthMonth(birthday);
            // People whose birthday cannot be read are left out of both the counts and the list.
            if (m < 1) {
                continue;
            }
            Integer count = countMap.get(m);
            // Birth months 3, 3 and 7 give the counts {3=2, 7=1}.
            countMap.put(m, count == null ? 1 : count + 1);
            if (m == target) {
                list.add(o);
            }
        }
        JSONObject result = new JSONObject();
        try {
            result.put("countMap", countMap);
            result.put("list", list);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /** 生日（yyyyMMdd、yyyy-MM-dd 或民國 yyyMMdd）的月份；無法判讀時回傳 0。 */
    private static int birthMonth(String birthday) {
        // After the non-digits are removed, the month is the two digits before the last two, so
        // digits ending in 0315 give month 3 in all three formats.
        String digits = birthday == null ? "" : birthday.replaceAll("[^0-9]", "");
        // Fewer than four digits cannot hold a month and a day, so 0 is returned.
        if (digits.length() < 4) {
            return 0;
        }
        try {
            return Integer.parseInt(digits.substring(digits.length() - 4, digits.length() - 2));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
