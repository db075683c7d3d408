/*
 * Holds staff contacts in a static in-memory list loaded from server JSON, with lookups by teacher
 * id, identity number and position code. insertAll appends and tags each entry with the school
 * code, so a reload needs clear first. clear swaps in a new list rather than emptying the old one.
 * Birthday statistics are delegated to the shared counter in StudentRepository.
 */
package app.core2;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.App;
import user.ContactInfo;

/**
 * 單例存儲教職員聯絡人（登入後由伺服器的 tea_list 載入，不持久化）。
 */
public class ContactRepository {
    private static ContactRepository instance;

    private static ArrayList<ContactInfo> contacts = new ArrayList<>();

    private ContactRepository(Context context) {
    }

    public static synchronized ContactRepository getInstance(Context context) {
        if (instance == null) {
            instance = new ContactRepository(context.getApplicationContext());
        }
        return instance;
    }

    public static ContactRepository getInstance() {
        return getInstance(App.getContext());
    }

    /** 載入聯絡人，每筆記下所屬學校代碼。 */
    public void insertAll(JSONArray arr, String schno) {
        for (int i = 0; i < arr.length(); i++) {
            JSONObject obj = arr.optJSONObject(i);
            if (obj == null) {
                continue;
            }
            try {
                // The key is added to the caller's object itself, not to a copy.
                obj.put("schno", schno);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            contacts.add(new ContactInfo(obj));
        }
    }

    public void clear() {
        // Replaces the list, so a list returned earlier by getContacts still holds the old
        // contacts.
        contacts = new ArrayList<>();
    }

    public List<ContactInfo> getContacts() {
        return contacts;
    }

    /** 依教師編號（teaid）找聯絡人；沒有時回傳 null。 */
    public ContactInfo findById(String teaid) {
        for (ContactInfo c : contacts) {
            // The first match in load order is returned.
            if (c.getTeaId().equals(teaid)) {
                return c;
            }
        }
        return null;
    }

    public ContactInfo findById(int teaid) {
        // The number is turned into decimal text, so 12 finds "12" but not "012".
        return findById(String.valueOf(teaid));
    }

    public ContactInfo findByIdno(String idno) {
        for (ContactInfo c : contacts) {
            if (c.getIdno().equals(idno)) {
                return c;
            }
        }
        return null;
    }

    /** 職務代碼在清單（如 "'P1','P2'"）中且屬於該校的聯絡人。 */
    public List<ContactInfo> findByPosIds(String posIds, String schno) {
        List<ContactInfo> list = new ArrayList<>();
        for (ContactInfo c : contacts) {
            // The position code is wrapped in single quotes before the text search, so P1 matches
            // "'P1','P2'" but not "'P10'"; the school code must match as well.
            if (posIds.contains("'" + c.getPosId() + "'") && c.getSchno().equals(schno)) {
                list.add(c);
            }
        }
        return list;
    }

    /** 教職員生日統計，格式同 StudentRepository.getBirthdayStats。 */
    public JSONObject getBirthdayStats(String month) {
        // The contact list is passed in, and birthdayStats reads it through its ContactInfo
        // branch.
        return StudentRepository.birthdayStats(contacts, month);
    }
}
