/*
 * Stores the signed-in account's identities as a JSON array in private preferences. Each entry is
 * copied from the server data and stamped with the account name and identity number. saveRoles
 * replaces the whole array, and every read parses it again into RoleInfo objects, so findByRoleId
 * reflects the last save.
 */
package app.core2;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.App;
import user.RoleInfo;

/**
 * 登入帳號的所有身分（roles），存於偏好設定，供切換身分與首頁顯示使用。
 */
public class RoleRepository {
    private static final String PREFS_NAME = "role_store";
    private static final String KEY_ROLES = "roles";

    private static RoleRepository instance;

    private final SharedPreferences prefs;

    private RoleRepository(Context context) {
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized RoleRepository getInstance(Context context) {
        if (instance == null) {
            instance = new RoleRepository(context.getApplicationContext());
        }
        return instance;
    }

    public static RoleRepository getInstance() {
        return getInstance(App.getContext());
    }

    /**
     * 以新的身分清單取代舊的；每一筆記下帳號名稱與識別碼。
     */
    public void saveRoles(JSONArray roles, String name, String idno) {
        JSONArray stored = new JSONArray();
        for (int i = 0; i < roles.length(); i++) {
            JSONObject role = roles.optJSONObject(i);
            if (role == null) {
                continue;
            }
            try {
                // The role is copied through its text, so the added name and idno keys do not land
                // in the caller's objects.
                JSONObject copy = new JSONObject(role.toString());
                copy.put("name", name);
                copy.put("idno", idno);
                stored.put(copy);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Replaces any earlier list completely, even with an empty array when roles holds no
        // objects.
        prefs.edit().putString(KEY_ROLES, stored.toString()).apply();
    }

    public List<RoleInfo> getRoles() {
        List<RoleInfo> list = new ArrayList<>();
        try {
            // With nothing stored, "[]" yields an empty list.
            JSONArray stored = new JSONArray(prefs.getString(KEY_ROLES, "[]"));
            for (int i = 0; i < stored.length(); i++) {
                // getJSONObject throws on an entry that is not an object; the catch then ends the
                // loop, and the roles read up to that point are returned.
                list.add(new RoleInfo(stored.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * ca_index 相符的身分。
     */
    public List<RoleInfo> findByRoleId(String caIndex) {
        List<RoleInfo> list = new ArrayList<>();
        for (RoleInfo role : getRoles()) {
            // Exact string match; with no match the result is an empty list.
            if (role.getCaIndex().equals(caIndex)) {
                list.add(role);
            }
        }
        return list;
    }
}
