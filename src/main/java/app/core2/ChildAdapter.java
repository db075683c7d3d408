/*
 * Holds the school's departments in a static in-memory list, filled from server JSON and searched
 * by department id. Because the list is static, every instance shares it. insertAll appends, so
 * callers clear before reloading or entries are duplicated. The context passed in is not stored.
 */
package app.core2;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.App;
import user.Department;

/**
 * 單例存儲學校的處室（登入後由伺服器的 dept_list 載入，不持久化）。
 */
public class ChildAdapter {
    private static ChildAdapter instance;

    /**
     * Static and never saved, so the contents are lost when the process ends.
     */
    private static ArrayList<Department> departments = new ArrayList<>();

    private ChildAdapter(Context context) {
    }

    public static synchronized ChildAdapter getInstance(Context context) {
        if (instance == null) {
            instance = new ChildAdapter(context.getApplicationContext());
        }
        return instance;
    }

    public static ChildAdapter getInstance() {
        return getInstance(App.getContext());
    }

    /** 載入處室，每筆記下所屬學校代碼。 */
    public void insertAll(JSONArray arr, String schno) {
        for (int i = 0; i < arr.length(); i++) {
            JSONObject obj = arr.optJSONObject(i);
            if (obj == null) {
                continue;
            }
            try {
                // The school code is written into the server's own object before it is wrapped, so
                // the caller's array gains the key as well.
                obj.put("schno", schno);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            departments.add(new Department(obj));
        }
    }

    public void clear() {
        // A new list replaces the old one, so a list handed out earlier by getDepartments keeps
        // its old entries.
        departments = new ArrayList<>();
    }

    /** 所有處室，依載入順序。 */
    public List getDepartments() {
        return departments;
    }

    /** 處室代號的名稱；找不到時回傳 null。 */
    public String getDeptName(String deptId) {
        // Linear scan in load order; the first department whose id matches wins.
        for (Department d : departments) {
            if (d.getId().equals(deptId)) {
                return d.getName();
            }
        }
        return null;
    }
}
