/*
 * Loads one page of sign-up records from a JSON object that stores its pages under the keys
 * "num1", "num2" and so on. Each entry in the chosen page becomes a SignRecord and is appended to
 * records, while pageIndex and hasData record the page that was requested and whether its key held
 * data.
 */
package tw.com.gartavan.app.scss12.schapp.models.c_lesson;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LessonPage {
    public ArrayList records;
    public Integer pageIndex;
    public Boolean hasData;

    public LessonPage() {
        records = new ArrayList();
    }

    public void loadPage(int pageNo, JSONObject data) {
        try {
            pageIndex = pageNo;
            // pageNo is zero-based, so page 0 reads "num1" and page 2 reads "num3". A missing or
            // null key sets hasData to false and leaves records unchanged.
            if (data.isNull(("num" + (pageNo + 1)))) {
                hasData = false;
                return;
            }
            hasData = true;
            JSONArray list = data.getJSONArray("num" + (pageNo + 1));
            for (int i = 0; i < list.length(); i++) {
                SignRecord sr = new SignRecord();
                sr.fromJson(list.getJSONObject(i));
                // records is never cleared here, so loading a second page appends its records
                // after those already held.
                records.add(sr);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    class SignRecord {
        public Integer recordId;
        public Integer lessonId;
        public String schoolNo;
        public String idNo;
        public String schoolName;
        public String signTime;
        public String signState;
        public String teacherName;

        private void fromJson(JSONObject data) {
            try {
                // Missing keys default to 0 or "". Any exception stops the parsing, and fields not
                // yet reached stay null.
                this.recordId = data.isNull("id") ? 0 : data.getInt("id");
                this.lessonId = data.isNull("lessonid") ? 0 : data.getInt("lessonid");
                this.schoolNo = data.isNull("dbschno") ? "" : data.getString("dbschno");
                this.idNo = data.isNull("idno") ? "" : data.getString("idno");
                this.schoolName = data.isNull("schname") ? "" : data.getString("schname");
                this.signTime = data.isNull("signtime") ? "" : data.getString("signtime");
                this.signState = data.isNull("state") ? "" : data.getString("state");
                this.teacherName = data.isNull("teaname") ? "" : data.getString("teaname");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
