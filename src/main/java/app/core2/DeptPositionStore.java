/*
 * Holds department positions in memory, loaded from a JSON array and searched linearly by
 * department id, position id or position name. The list is static and nothing is written to disk,
 * so the data lives until clear is called or the process ends. loadPositions appends to what is
 * already held, so a caller that wants a fresh set calls clear first.
 */
package app.core2;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.App;
import user.DeptPosition;

/**
 * 单例存储部门职务资料。
 */
public class DeptPositionStore {

    private static DeptPositionStore instance;

    // 职务列表（不持久化）
    private static ArrayList positions = new ArrayList();

    /**
     * The context is not used; both getInstance overloads only create the shared instance.
     */
    private DeptPositionStore(Context context) {}

    public static DeptPositionStore getInstance() {
        if (instance == null) {
            instance = new DeptPositionStore(App.getContext());
        }
        return instance;
    }

    public static DeptPositionStore getInstance(Context context) {
        if (instance == null) {
            instance = new DeptPositionStore(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * 从 JSONArray 批量加载
     */
    public void loadPositions(JSONArray arr) throws JSONException {
        for (int i = 0; i < arr.length(); i++) {
            JSONObject obj = arr.getJSONObject(i);

            // A null or absent field is stored as an empty string, so the getters used in the
            // lookups below never return null for loaded entries.
            String deptId = obj.isNull("dept_id") ? "" : obj.getString("dept_id");
            String posId = obj.isNull("pos_id") ? "" : obj.getString("pos_id");
            String posName = obj.isNull("pos_name") ? "" : obj.getString("pos_name");

            DeptPosition dp = new DeptPosition(null, deptId, posId, posName);

            // 仅保留 status 为 1 的职务
            if ("1".equals(obj.optString("status"))) {
                positions.add(dp);
            }
        }
    }

    /**
     * 清除所有资料
     */
    public void clear() {
        // A new list replaces the old one, so a list returned earlier by getAll keeps its old
        // contents.
        positions = new ArrayList();
    }

    public DeptPosition findByPosName(String posName) {
        for (int i = 0; i < positions.size(); i++) {
            DeptPosition dp = (DeptPosition) positions.get(i);
            // Case-insensitive, unlike the other lookups; the first match in load order wins.
            if (dp.getPosName().equalsIgnoreCase(posName)) {
                return dp;
            }
        }
        return null;
    }

    public DeptPosition findByDeptId(String deptId) {
        for (int i = 0; i < positions.size(); i++) {
            DeptPosition dp = (DeptPosition) positions.get(i);
            if (dp.getDeptId().equals(deptId)) {
                return dp;
            }
        }
        return null;
    }

    public List getAll() {
        // Returns the live list, not a copy, so later loads show through it.
        return positions;
    }

    /**
     * Collects every match in load order, and returns an empty list when there is none.
     */
    public List findByPosId(String posId) {
        List result = new ArrayList();
        for (int i = 0; i < positions.size(); i++) {
            DeptPosition dp = (DeptPosition) positions.get(i);
            if (dp.getPosId().equals(posId)) {
                result.add(dp);
            }
        }
        return result;
    }

    /**
     * 根據 dept_id 取得 pos_id
     */
    public String getPosIdByDeptId(String deptId) {
        for (int i = 0; i < positions.size(); i++) {
            DeptPosition dp = (DeptPosition) positions.get(i);
            if (dp.getDeptId().equals(deptId)) {
                return dp.getPosId();
            }
        }
        // An empty string, not null, signals that no position has this department id.
        return "";
    }

    /**
     * 根據 dept_id 取得 pos_name
     */
    public String getPosNameByDeptId(String deptId) {
        for (int i = 0; i < positions.size(); i++) {
            DeptPosition dp = (DeptPosition) positions.get(i);
            if (dp.getDeptId().equals(deptId)) {
                return dp.getPosName();
            }
        }
        return "";
    }
}
