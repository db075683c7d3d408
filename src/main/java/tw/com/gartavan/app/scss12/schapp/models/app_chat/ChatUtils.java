/*
 * Static helpers shared by the chat screens: the chat API URL prefix, chat-mode checks against a
 * stored preference and the permission map, and tolerant JSON readers that accept either camelCase
 * or snake_case keys. It also holds one process-wide member cache. loadMembers rebuilds the cache
 * from a member list, and upsertMember patches one entry. Lookups return an empty JSONObject
 * instead of null. The two maps and the room list hold the same JSONObject instances, so a change
 * made through one view shows in the others.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_chat;

import app.core.AppGlobals;
import app.core.AppLog;

import app.apipath.ApiPaths;

import app.core2.AccountManager;
import app.core2.PrefsHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

public abstract class ChatUtils {
    static String APP_NAME = "親師生聯絡網";
    /**
     * The maps are keyed by boxed Integer user id and by uuid string. Their values are the same
     * objects held in roomList.
     */
    private static Map membersByUserId = new HashMap();
    private static Map membersByUuid = new HashMap();
    private static List roomList = new ArrayList();
    /**
     * Stays empty until loadMembers finds the signed-in member, so isCurrentMember returns false
     * until then.
     */
    private static String selfUuid = "";

    /**
     * Returns the first argument that is not blank, or an empty string, so callers always get a
     * non-null value.
     */
    private static String firstNonBlank(String... values) {
        if (values == null) {
            return "";
        }
        for (String value : values) {
            if (!StringUtil.isBlank(value)) {
                return value;
            }
        }
        return "";
    }

    public enum MemberKind {
        SYSTEM,
        CUSTOM
    }

    /**
     * Prefers the first row if that row is an object, then a non-empty extra. It never returns
     * null.
     */
    public static JSONObject firstObject(JSONArray results, JSONObject extra) {
        if (results != null && results.length() > 0) {
            JSONObject row = results.optJSONObject(0);
            if (row != null) {
                return row;
            }
        }
        // An extra with no keys is treated like a missing one. For example, a first row that is a
        // string rather than an object, together with an empty extra, yields a new empty object.
        if (extra != null && extra.length() > 0) {
            return extra;
        }
        return new JSONObject();
    }

    /**
     * The int argument is boxed to Integer, so it matches the keys that loadMembers stores; an
     * unknown id gives an empty object.
     */
    public static JSONObject getMemberByUserId(int userId) {
        JSONObject result = (JSONObject) membersByUserId.get(userId);
        if (result != null) {
            return result;
        }
        return new JSONObject();
    }

    public static JSONObject getMemberByUuid(String memberUuid) {
        JSONObject result = (JSONObject) membersByUuid.get(memberUuid);

        if (result != null) {
            return result;
        }

        return new JSONObject();
    }

    /**
     * Returns an empty string for an unknown uuid, because the lookup falls back to an empty
     * object.
     */
    public static String getDisplayName(String memberUuid) {
        return  getMemberByUuid(memberUuid).optString("displayName");
    }

    public static String getCurrentMemberUuid() {
        return selfUuid;
    }

    public static boolean isSchoolChatMode() {
        // 取得 設定值
        String schoolChatMode = PrefsHelper.getInstance().getString("app-school-chat");

        // The mode is matched as an exact string; a missing preference matches neither mode check.
        return "3".equals(schoolChatMode);
    }

    public static boolean isParentChatMode() {
        // 取得 設定值
        String schoolChatMode = PrefsHelper.getInstance().getString("app-school-chat");

        return "4".equals(schoolChatMode);
    }

    public static boolean isCurrentMember(String memberUuid) {
        // The blank check stops an empty argument from matching the empty selfUuid that is kept
        // before any self member has been found.
        if (StringUtil.isBlank(memberUuid)) {
            return false;
        }

        return  memberUuid.equals(selfUuid);
    }

    public static boolean hasConflictFlag() {
        // 取得目前登入帳號可用權限
        Map hasPermissionMap = AppGlobals.getInstance().getPermissionMap();

        // Only the presence of the permission key is checked, not its value.
        return hasPermissionMap.containsKey("app-school-chat-conflict");
    }

    public static String buildChatUrl(String suffix) {
        // The three parts are joined with no separator added, so any slash must already be in the
        // router path or the suffix.
        String url = "b/school-chat/" + ApiPaths.getRouterPath("app-school-chat") + suffix;
        return url;
    }

    public static int optFirstInt(JSONObject json, String... keys) {
        if (json == null || keys == null) {
            return 0;
        }
        for (String key : keys) {
            // The first key that is present and not JSON null is used, even if its value is not
            // numeric. For example, a value of abc returns 0 without trying the next key.
            if (json.has(key) && !json.isNull(key)) {
                return json.optInt(key, 0);
            }
        }
        return 0;
    }

    public static String optFirstString(JSONObject json, String... keys) {
        if (json == null || keys == null) {
            return "";
        }
        for (String key : keys) {
            // Unlike optFirstInt, a present but blank value is skipped, so the next key is tried.
            String value = json.optString(key);
            if (!StringUtil.isBlank(value)) {
                return value;
            }
        }
        return "";
    }

    public static void loadMembers(JSONArray results, JSONObject extra) {
        // 設定資料
        try {
            // Every index and selfUuid are reset before rebuilding, so members from an earlier
            // load do not survive. An exception partway leaves only the members added before it.
            membersByUserId.clear();
            membersByUuid.clear();
            roomList.clear();
            selfUuid = "";

            for (int i = 0; i < results.length(); i++) {
                JSONObject member = results.optJSONObject(i);
                String memberUuid = firstNonBlank(member.optString("memberUuid"), member.optString("member_uuid"), member.optString("uuid"));
                boolean isSelf = member.optBoolean("isSelf", false) ||
                        member.optBoolean("is_self", false);
                String displayName = firstNonBlank(member.optString("displayName"), member.optString("display_name"), member.optString("member_nickname"), member.optString("user_name"));

                // The normalized displayName and uuid are written back into each member object, so
                // later code can read one key name regardless of the server's spelling.
                member.put("displayName", displayName );
                member.put("uuid", memberUuid);

                // Without an explicit flag, a member counts as self when its user_idno equals the
                // logged-in user's id number.
                if (!isSelf) {
                    // 未標示 isSelf 時，改用 user_idno 比對目前登入者
                    String userIdno = member.optString("user_idno");
                    isSelf = !StringUtil.isBlank(userIdno)
                            && AccountManager.getInstance()
                            .getCurrentUser()
                            .getIdno()
                            .equals(userIdno);
                }

                if (isSelf) {
                    // If more than one member matches, the last one becomes selfUuid. Each match
                    // is marked with the isNotCanEdit flag.
                    member.put("isNotCanEdit", true);
                    selfUuid = memberUuid;
                }

                int userId = member.optInt("user_id");

                // A member is indexed only by the keys it has: user id 0 or a blank uuid skips
                // that map, but the member is still added to roomList.
                if (userId != 0) {
                    membersByUserId.put(userId, member);
                }

                if (!StringUtil.isBlank(memberUuid)) {
                    membersByUuid.put(memberUuid, member);
                }

                // 加入聊天室成員列表
                roomList.add(member);
            }

            AppLog.debug("AppChatUtils", "chatRoomMemberList = " + roomList + ", currentMemberUuid = " + selfUuid);

        } catch (Exception e) {
            AppLog.error("AppChatUtils", e.toString());
        }
    }

    public static void upsertMember(JSONObject updatedMember) {
        try {
            String updatedMemberUuid = firstNonBlank(updatedMember.optString("memberUuid"), updatedMember.optString("member_uuid"), updatedMember.optString("uuid"));

            // An update without any uuid spelling is ignored entirely.
            if (!StringUtil.isBlank(updatedMemberUuid)) {
                updatedMember.put("uuid", updatedMemberUuid);
                membersByUuid.put(updatedMemberUuid, updatedMember);

                boolean isUpdate = false;

                // 更新成員列表
                for (int i = 0; i < roomList.size(); i++) {
                    JSONObject member = (JSONObject) roomList.get(i);
                    if (updatedMemberUuid.equals(member.optString("uuid"))) {
                        // 取代原有成員
                        roomList.set(i, updatedMember);
                        isUpdate = true;
                        break;
                    }
                }

                if (!isUpdate) {
                    roomList.add(updatedMember);
                }

                // A zero user id leaves the user-id map unchanged, and selfUuid is never changed
                // here.
                int userId = updatedMember.optInt("user_id");

                if (userId != 0) {
                    membersByUserId.put(userId, updatedMember);
                }
            }

        } catch (Exception e) {
            AppLog.error("AppChatUtils", e.toString());
        }
    }

}
