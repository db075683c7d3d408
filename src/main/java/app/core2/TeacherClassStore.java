/*
 * Holds the class list and each class's teacher names in memory, filled from a JSON array by
 * loadClasses and read by lookups on class id, teacher id and school type. Both collections are
 * static and never persisted. loadClasses appends to the list and overwrites map entries by class
 * id, while clear replaces both. getTeacherNames returns the names joined at load time, but
 * getTeachers and getTeacherNameText resolve the four teacher ids through ContactRepository on
 * each call. getMyClasses keeps the classes whose school type the current user's flags select.
 */
package app.core2;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.schapp.pub.App;
import user.ClassInfo;
import user.ContactInfo;
import user.UserInfo;

/**
 * 單例存儲班級資料。
 */
public class TeacherClassStore {

    private static TeacherClassStore instance;

    // 班級列表（不持久化）
    private static ArrayList classes = new ArrayList();
    // 班級代碼 → 教師姓名字串（多位老師以「、」分隔），由 loadClasses 填入
    private static HashMap teacherNamesByClass = new HashMap();

    /**
     * The context is not used.
     */
    private TeacherClassStore(Context context) {}

    public static TeacherClassStore getInstance() {
        if (instance == null) {
            instance = new TeacherClassStore(App.getContext().getApplicationContext());
        }
        return instance;
    }

    public static TeacherClassStore getInstance(Context context) {
        if (instance == null) {
            // The passed context is not used; the instance is built from App.getContext() in
            // either overload.
            instance = new TeacherClassStore(App.getContext());
        }
        return instance;
    }

    /**
     * 從 JSONArray 載入班級資料
     */
    public void loadClasses(JSONArray arr) throws JSONException {
        for (int i = 0; i < arr.length(); i++) {
            JSONObject obj = arr.getJSONObject(i);

            // 四個教師編號欄位都是 NULL 的紀錄略過
            if (obj.isNull("teaid") && obj.isNull("teaid2") && obj.isNull("teaid3") && obj.isNull("teaid4")) continue;

            String classid = obj.isNull("classid") ? "" : obj.getString("classid");
            String classname = obj.isNull("classname") ? "" : obj.getString("classname");

            // optInt gives 0 for a missing or null field, so 0 marks an empty teacher slot in
            // every lookup below.
            int teaid1 = obj.optInt("teaid", 0);
            int teaid2 = obj.optInt("teaid2", 0);
            int teaid3 = obj.optInt("teaid3", 0);
            int teaid4 = obj.optInt("teaid4", 0);

            String classlib = obj.isNull("classlib") ? "" : obj.getString("classlib");
            String special = obj.isNull("special") ? "" : obj.getString("special");
            String sesem = obj.isNull("sesem") ? "" : obj.getString("sesem");
            String seyear = obj.isNull("seyear") ? "" : obj.getString("seyear");

            String teaname = obj.isNull("teaname") ? "" : obj.getString("teaname");

            // 缺班級代碼或班級名稱的紀錄略過
            if (classname.equals("") || classid.equals("")) continue;

            // The first character of the class id becomes the school type used by
            // getDistinctGroups and filterByFlags, and the empty-id check above keeps this from
            // throwing. Example: classid "J101" gives "J".
            String schtype = classid.substring(0, 1);

            ClassInfo cls = new ClassInfo(null, classid, classlib, classname, sesem, seyear, special,
                teaid1, teaid2, teaid3, teaid4, teaname, schtype);
            // A repeated class id is appended again, while the name map below keeps only the last
            // entry's names.
            classes.add(cls);

            StringBuilder namesB = new StringBuilder();
            String[] tnKeys = {"teaname", "teaname2", "teaname3", "teaname4"};
            for (int k = 0; k < tnKeys.length; k++) {
                // Blank names are skipped and the rest are joined with 、. Example: "A", null, "B"
                // gives "A、B", and a class with no names maps to an empty string.
                String raw = obj.isNull(tnKeys[k]) ? "" : obj.optString(tnKeys[k]);
                if (StringUtil.isBlank(raw)) continue;
                if (namesB.length() > 0) namesB.append("、");
                namesB.append(raw);
            }
            teacherNamesByClass.put(classid, namesB.toString());
        }
    }

    /**
     * 清除所有資料
     */
    public void clear() {
        classes = new ArrayList();
        // Both collections are replaced, so references handed out earlier keep their old contents.
        teacherNamesByClass = new HashMap();
    }

    public List getTeachers(Context context, ClassInfo cls) {
        List teachers = new ArrayList();

        // Only the first class equal to cls is used, and its teacher ids are read from cls itself.
        // If a lookup throws NullPointerException, the loop moves on to any later equal entry
        // instead of stopping.
        for (ClassInfo item : (ArrayList<ClassInfo>) classes) {
            if (item.equals(cls)) {
                try {
                    ContactInfo t1 = ContactRepository.getInstance(context).findById(cls.getTeaid());
                    ContactInfo t2 = ContactRepository.getInstance(context).findById(cls.getTeaid2());
                    ContactInfo t3 = ContactRepository.getInstance(context).findById(cls.getTeaid3());
                    ContactInfo t4 = ContactRepository.getInstance(context).findById(cls.getTeaid4());

                    // Ids with no contact are skipped, so the list can hold fewer than four names,
                    // or none at all.
                    if (t1 != null) teachers.add(t1.getName());
                    if (t2 != null) teachers.add(t2.getName());
                    if (t3 != null) teachers.add(t3.getName());
                    if (t4 != null) teachers.add(t4.getName());
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    continue;
                }
                break;
            }
        }
        return teachers;
    }

    /**
     * 取得 loadClasses 記下的班級教師姓名字串
     */
    public String getTeacherNames(String classid) {
        // Returns null for a class id that was never loaded, unlike getClassName, which returns an
        // empty string.
        return (String) teacherNamesByClass.get(classid);
    }

    public String getTeacherNameText(Context context, ClassInfo cls) {
        String tmp = "";
        for (String value : (List<String>) this.getTeachers(context, cls)) {
            // Each name is prefixed with 、 and the leading one is cut below. Example: ["A","B"]
            // builds "、A、B" and returns "A、B"; no teachers gives an empty string.
            tmp = tmp.concat("、").concat(value);
        }
        if(!StringUtil.isBlank(tmp)) tmp = tmp.substring(1);
        return tmp;
    }

    public ClassInfo findByClassId(String classid) {
        for (int i = 0; i < classes.size(); i++) {
            ClassInfo item = (ClassInfo) classes.get(i);
            if (item.getClassId().equals(classid)) {
                return item;
            }
        }
        return null;
    }

    public ClassInfo findByTeacherId(int teaid) {
        for (int i = 0; i < classes.size(); i++) {
            ClassInfo item = (ClassInfo) classes.get(i);
            int t1 = item.getTeaid();
            int t2 = item.getTeaid2();
            int t3 = item.getTeaid3();
            int t4 = item.getTeaid4();
            // The first class holding teaid in any of its four slots wins; a teaid of 0 matches
            // any class with an empty slot.
            if (t1 == teaid || t2 == teaid || t3 == teaid || t4 == teaid) {
                return item;
            }
        }
        return null;
    }

    public ClassInfo findByTeacherIdText(String teaid) {
        for (int i = 0; i < classes.size(); i++) {
            ClassInfo item = (ClassInfo) classes.get(i);
            int t1 = item.getTeaid();
            int t2 = item.getTeaid2();
            int t3 = item.getTeaid3();
            int t4 = item.getTeaid4();
            // Matches on the decimal text of each id, so "007" does not match 7.
            if (String.valueOf(t1).equals(teaid) || String.valueOf(t2).equals(teaid)
                || String.valueOf(t3).equals(teaid) || String.valueOf(t4).equals(teaid)) {
                return item;
            }
        }
        return null;
    }

    public String getClassName(String classid) {
        for (int i = 0; i < classes.size(); i++) {
            ClassInfo item = (ClassInfo) classes.get(i);
            if (item.getClassId().equals(classid)) {
                return item.getClassName();
            }
        }
        return "";
    }

    public List<ClassInfo> getMyClasses() {
        UserInfo user = AccountManager.getInstance().getCurrentUser();
        // The labels and values are comma lists paired by position; filterByFlags keeps the labels
        // whose value is "1".
        List groups = filterByFlags(user.getFlagLabels(), user.getFlagValues());
        return groups;
    }

    public List findByClassIdPrefix(String prefix) {
        ArrayList result = new ArrayList();
        for (int i = 0; i < classes.size(); i++) {
            ClassInfo item = (ClassInfo) classes.get(i);
            // The match is case-sensitive and keeps list order; an empty prefix returns every
            // class.
            if (item.getClassId().startsWith(prefix)) {
                result.add(item);
            }
        }
        return result;
    }

    public List<String> getDistinctGroups() {
        List<String> groups = new ArrayList<>();
        for (int i = 0; i < classes.size(); i++) {
            // Collects the distinct school types in the order first seen.
            String lib = ((ClassInfo) classes.get(i)).getSchtype();
            if (!groups.contains(lib)) {
                groups.add(lib);
            }
        }
        return groups;
    }

    /**
     * True only when the class id matches and the teacher holds one of its four slots; every entry
     * with that class id is checked.
     */
    public boolean hasTeacherClass(String teacherId, String classId) {
        for (int i = 0; i < classes.size(); i++) {
            ClassInfo item = (ClassInfo) classes.get(i);
            String currentClassId = item.getClassId();
            int t1 = item.getTeaid();
            int t2 = item.getTeaid2();
            int t3 = item.getTeaid3();
            int t4 = item.getTeaid4();
            if (currentClassId.equals(classId)) {
                if (String.valueOf(t1).equals(teacherId) || String.valueOf(t2).equals(teacherId)
                    || String.valueOf(t3).equals(teacherId) || String.valueOf(t4).equals(teacherId)) {
                    return true;
                }
            }
        }
        return false;
    }

    // 取出旗標為 "1" 的群組，再篩出屬於這些群組的班級
    private List filterByFlags(String flags, String values) {
        String[] labels = flags.split(",");
        String[] selections = values.split(",");
        List usedLabels = new ArrayList();
        ArrayList filteredClasses = new ArrayList();

        for (int i = 0; i < labels.length; i++) {
            // values must have at least as many comma-separated parts as flags, or this index
            // throws. Example: flags "J,H" with values "1,0" keeps only J.
            if ("1".equals(selections[i])) {
                usedLabels.add(labels[i]);
            }
        }

        for (int j = 0; j < classes.size(); j++) {
            ClassInfo item = (ClassInfo) classes.get(j);
            // Keeps the classes whose school type is among the selected labels, in list order.
            if (usedLabels.contains(item.getSchtype())) {
                filteredClasses.add(item);
            }
        }
        return filteredClasses;
    }

    public ClassInfo findFirstByClassId(String classId) {
        for (int i = 0; i < classes.size(); i++) {
            ClassInfo item = (ClassInfo) classes.get(i);
            // Same first-match rule as findByClassId, and null when the id is absent.
            if (item.getClassId().equals(classId)) {
                return item;
            }
        }
        return null;
    }
}
