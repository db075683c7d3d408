/*
 * Keeps school-year terms in memory, loaded from JSON and ordered newest first. It answers lookups
 * by date, by year and term, and by how many years back a grade reaches. The list is static and
 * never persisted, and loadSemesters appends and then re-sorts the whole list, so calling clear
 * before reloading keeps terms from repeating. findByDate and filterPreviousTerms parse string
 * fields as integers and log a bad value instead of throwing.
 */
package app.core2;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import user.SemesterTerm;

/**
 * 單例存儲學年學期資料。
 */
public class SemesterStore {

    private static SemesterStore instance;

    // 學年學期列表（不持久化）
    private static ArrayList semesters = new ArrayList();

    private SemesterStore() {}

    /**
     * The context is accepted but not used.
     */
    private SemesterStore(Context context) {}

    public static SemesterStore getInstance() {
        if (instance == null) {
            instance = new SemesterStore();
        }
        return instance;
    }

    public static SemesterStore getInstance(Context context) {
        if (instance == null) {
            instance = new SemesterStore(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * 批量載入後排序
     */
    public void loadSemesters(JSONArray arr) throws JSONException {
        for (int i = 0; i < arr.length(); i++) {
            JSONObject obj = arr.getJSONObject(i);
            String sem_end = obj.isNull("sem_end") ? "" : obj.getString("sem_end");
            String sem_start = obj.isNull("sem_start") ? "" : obj.getString("sem_start");
            String sesem = obj.isNull("sesem") ? "" : obj.getString("sesem");
            String seyear = obj.isNull("seyear") ? "" : obj.getString("seyear");
            // The null first argument leaves the id unset; nothing in this class reads it.
            SemesterTerm record = new SemesterTerm(null, seyear, sesem, sem_start, sem_end);
            semesters.add(record);
        }

        // 排序：降序，最新學期在最前
        Collections.sort(semesters, new Comparator<SemesterTerm>() {
            @Override
            public int compare(SemesterTerm a, SemesterTerm b) {
                // The arguments are swapped to sort in descending order. Years compare as strings,
                // so the order is numeric only while all years have the same number of digits.
                // Example: 112 sorts before 111, and within 112 term 2 comes before term 1.
                int vA = b.getSeyear().compareTo(a.getSeyear());
                if (vA == 0) {
                    return b.getSesem().compareTo(a.getSesem());
                }
                return vA;
            }
        });
    }

    /**
     * 清除所有資料
     */
    public void clear() {
        // A new list replaces the old one, so a list returned earlier by getAll keeps its old
        // contents.
        semesters = new ArrayList();
    }

    /**
     * If no term contains the date, this returns the last term in the list rather than null. It
     * returns null only when the list is empty. A term whose bounds fail to parse is skipped.
     */
    public SemesterTerm findByDate(String date) {
        SemesterTerm result = null;
        try {
            // A date that does not parse as an int goes to the outer catch while result is still
            // null.
            int date_int = Integer.parseInt(date);
            for (int i = 0; i < semesters.size(); i++) {
                result = (SemesterTerm) semesters.get(i);
                String sem_start = result.getSemStart();
                String sem_end = result.getSemEnd();
                try {
                    int start_int = Integer.parseInt(sem_start);
                    int end_int = Integer.parseInt(sem_end);
                    // Both bounds are inclusive, and the loop stops at the first term that
                    // contains the date, which under the newest-first sort is the latest such
                    // term.
                    if (start_int <= date_int && end_int >= date_int) {
                        break;
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public SemesterTerm findByYearAndTerm(String seyear, String sesem) {
        for (int i = 0; i < semesters.size(); i++) {
            SemesterTerm r = (SemesterTerm) semesters.get(i);
            String year = r.getSeyear();
            String term = r.getSesem();
            if (year.equals(seyear) && term.equals(sesem)) {
                return r;
            }
        }
        return null;
    }

    public List filterPreviousTerms(String grade, String currYear, String nowDate) {
        List result = new ArrayList();
        try {
            // currYear and grade must parse as ints after the letter mapping; otherwise the catch
            // returns the still-empty result.
            int currYearInt = Integer.parseInt(currYear);
            String gradeLower = grade;
            if (gradeLower.equalsIgnoreCase("a")) {
                gradeLower = "1";
            } else if (gradeLower.equalsIgnoreCase("b")) {
                gradeLower = "2";
            } else if (gradeLower.equalsIgnoreCase("c")) {
                gradeLower = "3";
            }

            int gradeInt = Integer.parseInt(gradeLower);
            if (gradeInt >= 7) {
                // Grades 7 and up are shifted down by 6, so grade 8 counts as 2 years.
                gradeInt -= 6;
            }
            // Example: grade "b" maps to 2, and with currYear 112 this gives earliestYear 111, so
            // terms of 111 and 112 can qualify.
            int earliestYear = currYearInt - gradeInt + 1;

            for (int i = 0; i < semesters.size(); i++) {
                SemesterTerm r = (SemesterTerm) semesters.get(i);
                int yearInt = Integer.parseInt(r.getSeyear());
                // Years after currYear are dropped, and every term of an earlier year within the
                // range is added.
                if (yearInt >= earliestYear && currYearInt >= yearInt) {
                    if (yearInt == currYearInt) {
                        int nowDate_int = Integer.parseInt(nowDate);
                        int start_int = Integer.parseInt(r.getSesem());
                        if (nowDate_int >= start_int) {
                            result.add(r);
                        }
                    } else {
                        result.add(r);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public List getAll() {
        // Returns the live list, not a copy.
        return semesters;
    }
}
