/*
 * Process-wide static state for the equipment lending screens, kept in plain static fields that
 * live as long as the process.
 */
package lordeto;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class LordeToCache {
                                       public static JSONArray lendingItems = new JSONArray();
                                       public static HashMap equipLibMap = new HashMap<String,String>();
                                       public static JSONArray reservationItems = new JSONArray();
                                       /**
                                        * LordeToDetailAdapter looks up each row's equip_lib_uuid
                                        * here to read lib_name.
                                        */
                                       public static HashMap equipLibDetailMap = new HashMap<String,JSONObject>();
                                       public static HashMap equipBasMap = new HashMap<String,JSONObject>();

    public static String selectedUuid;

    public static String selectedName;

}
