/*
 * Keeps the modules available to the current identity as one JSON object in private preferences,
 * keyed by each module's English name. Each value holds the directory, type, class, permission,
 * display name, sort and custom flag. Writes read the whole object, change one key and write it
 * all back. Reads rebuild ConfigItem objects from the stored JSON on every call. When no module is
 * found, getString returns "0" as its permission, and getAuths does the same for an entry that is
 * not an object.
 */
package app.core2;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.App;
import user.ConfigItem;
import user.ModuleEntity;

/**
 * 目前身分可用的模組（程式）清單與其權限值，存於偏好設定；以英文代碼（program_name_en）為鍵。
 */
public class PrefsHelper {
    private static final String PREFS_NAME = "program_prefs";
    private static final String KEY_PROGRAMS = "programs";

    private static PrefsHelper instance;

    private final SharedPreferences prefs;

    private PrefsHelper(Context context) {
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized PrefsHelper getInstance(Context context) {
        if (instance == null) {
            instance = new PrefsHelper(context.getApplicationContext());
        }
        return instance;
    }

    public static PrefsHelper getInstance() {
        return getInstance(App.getContext());
    }

    /**
     * 依伺服器回傳的程式資料加入（或覆蓋）一個模組。
     */
    public synchronized void addProgram(JSONObject program) {
        // A missing auth key becomes "0" rather than the empty string optString would give; other
        // missing keys become empty strings, and custom starts as false.
        ConfigItem item = new ConfigItem(null,
                program.optString("prog_dir"),
                program.optString("program_type"),
                program.optString("model_class"),
                program.has("auth") ? program.optString("auth") : "0",
                program.optString("program_name"),
                program.optString("program_name_en"),
                program.optString("sort"),
                false);
        addItem(item);
    }

    public synchronized void addItem(ConfigItem item) {
        JSONObject all = readAll();
        try {
            JSONObject obj = new JSONObject();
            obj.put("prog_dir", item.getProgDir());
            obj.put("program_type", item.getProgramType());
            obj.put("model_class", item.getModelClass());
            obj.put("auth", item.getPermission());
            obj.put("program_name", item.getName());
            obj.put("program_name_en", item.getProgramNameEn());
            obj.put("sort", item.getSort());
            obj.put("custom", item.getCustom());
            // The English name is the key, so adding the same module again overwrites the earlier
            // entry instead of duplicating it.
            all.put(item.getProgramNameEn(), obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        writeAll(all);
    }

    public synchronized void removeProgram(String programNameEn) {
        JSONObject all = readAll();
        all.remove(programNameEn);
        writeAll(all);
    }

    public synchronized void clearPrograms() {
        // Removes every module in one step.
        prefs.edit().remove(KEY_PROGRAMS).apply();
    }

    /**
     * 改寫一個模組的權限值；模組不存在時不做事。
     */
    public synchronized void updateValue(String programNameEn, String value) {
        JSONObject all = readAll();
        // optJSONObject gives null both for a missing key and for a value that is not an object.
        JSONObject obj = all.optJSONObject(programNameEn);
        if (obj == null) {
            return;
        }
        try {
            // obj is held inside all, so this change is what writeAll saves.
            obj.put("auth", value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        writeAll(all);
    }

    /**
     * 找模組；沒有時回傳 null。
     */
    public synchronized ConfigItem findProgram(String programNameEn) {
        JSONObject obj = readAll().optJSONObject(programNameEn);
        return obj == null ? null : toItem(obj);
    }

    /**
     * 與 programNameEn 相符的模組（0 或 1 筆）。
     */
    public List<ConfigItem> getModules(String programNameEn) {
        // Keys are unique, so the list holds at most one item.
        List<ConfigItem> list = new ArrayList<>();
        ConfigItem item = findProgram(programNameEn);
        if (item != null) {
            list.add(item);
        }
        return list;
    }

    /**
     * 模組的版本（權限值）；沒有時回傳 null。
     */
    public ModuleEntity getModule(String programNameEn) {
        ConfigItem item = findProgram(programNameEn);
        // The module's permission text is passed as the second ModuleEntity value.
        return item == null ? null : new ModuleEntity(item.getProgramNameEn(), item.getPermission());
    }

    /**
     * 模組的權限值；沒有該模組時回傳 "0"。
     */
    public String getString(String programNameEn) {
        ConfigItem item = findProgram(programNameEn);
        // Callers get "0" for an absent module, the same value addProgram stores when auth is
        // missing.
        return item == null ? "0" : item.getPermission();
    }

    /**
     * 上傳裝置資料用的權限清單：[{program_name_en, auth}]，附帶帳號識別與學校代碼。
     */
    public synchronized JSONArray getAuths(String idno, String schno) {
        // Each stored module yields one entry, such as
        // {"idno":…,"schno":…,"program_name_en":"lib","auth":"2"}, with the same idno and schno on
        // every entry.
        JSONArray result = new JSONArray();
        JSONObject all = readAll();
        Iterator<String> keys = all.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject obj = all.optJSONObject(key);
            try {
                JSONObject auth = new JSONObject();
                auth.put("idno", idno);
                auth.put("schno", schno);
                auth.put("program_name_en", key);
                auth.put("auth", obj == null ? "0" : obj.optString("auth"));
                result.put(auth);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    private ConfigItem toItem(JSONObject obj) {
        // The first field is null; custom reads as false when it is missing.
        return new ConfigItem(null, obj.optString("prog_dir"), obj.optString("program_type"),
                obj.optString("model_class"), obj.optString("auth"), obj.optString("program_name"),
                obj.optString("program_name_en"), obj.optString("sort"), obj.optBoolean("custom"));
    }

    private JSONObject readAll() {
        try {
            return new JSONObject(prefs.getString(KEY_PROGRAMS, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private void writeAll(JSONObject all) {
        prefs.edit().putString(KEY_PROGRAMS, all.toString()).apply();
    }
}
