/*
 * Handles role selection after login. filterRoles and filterRolesByType walk a JSON array of roles
 * and drop those that the login type or the enabled feature flags reject, recording one message
 * per distinct reason in the shared static errorMessages list. findAutoChangeRole compares a
 * requested school, role type, position and child with the current user; when they differ, it
 * picks the best-matching stored RoleInfo and turns it into a role JSON object. startChangeRole
 * takes such an object and launches ChangeRoleActivity. errorMessages is replaced at the start of
 * each filter call, so it must be read after a filter call and before the next one.
 */
package app.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import app.core.AppGlobals;
import app.core.AppLog;

import java.util.ArrayList;
import java.util.List;

import user.RoleInfo;
import user.UserInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.schapp.account.ChangeRoleActivity;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import app.core2.AccountManager;
import app.core2.RoleRepository;
import app.feature.FeatureFlags;

public abstract class RoleSelector {
  static String TAG = "RoleUtils";
  /**
   * Raw list of the distinct error messages from the most recent filter call. It stays null until
   * a filter method runs, and each call replaces it with a new list rather than clearing it.
   */
  public static List errorMessages;

  /**
   * Returns false and does nothing when the role is already the logged-in one (loginChk true), or
   * when the network is down, after showing a short toast. Otherwise it starts ChangeRoleActivity
   * and returns true. ca_index comes from the role object when present and from the current user
   * otherwise.
   */
  public static boolean startChangeRole(Context context, JSONObject objRole) {
    UserInfo userInfo = AccountManager.getInstance().getCurrentUser();
    boolean loginChk = objRole.optBoolean("loginChk");
    String school_type = objRole.optString("school_type");
    String caIndex = objRole.has("ca_index") ? objRole.optString("ca_index") : userInfo.getCaIndex();
    if (loginChk) return false;
    if (!AppGlobals.getInstance().isNetworkAvailable(context)) {
      Toast.makeText(context, R.string.no_network, Toast.LENGTH_SHORT).show();
      return false;
    }
    Intent intent = new Intent(context,
        ChangeRoleActivity.class);
    Bundle bundle;
    // Once app init is done and the caller is an Activity, the extras that started that Activity
    // are reused, so they are passed on to ChangeRoleActivity.
    if (AppGlobals.getInstance()
        .isInitDone() && context instanceof Activity) {
      bundle = ((Activity) context).getIntent()
          .getExtras();
    } else {
      bundle = new Bundle();
    }
    // getExtras returns null when the Activity was started without extras.
    if (bundle == null) {
      bundle = new Bundle();
    }
    // 前面給的參數會蓋掉，這裡抓重要的

    bundle.putString("targetUrl", userInfo.getTargetUrl());
    bundle.putString("ca_index", caIndex);
    bundle.putString("school_type", school_type);
    bundle.putBoolean("changeRole", true);
    intent.putExtras(bundle);

    context.startActivity(intent);
    return true;
  }

  /**
   * Returns a new array of the input role objects that pass the checks. Each kept object is
   * changed in place: it gets lowercase keys, its input index as ca_index, and the given idno.
   * When the is_agency preference is true, every role passes the per-role checks and the final
   * teacher check is skipped. Any exception, checked JSONException included, goes through rethrow
   * unchanged, so the method needs no throws clause.
   */
  public static JSONArray filterRoles(Context context, JSONArray roles,
      String idno,
      String loginType) {
    try {
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
      boolean p2c = preferences.getBoolean("is_agency", false);
      errorMessages = new ArrayList();
      JSONArray returnRols = new JSONArray();

      for (int i = 0; i < roles.length(); i++) {
        JSONObject roleObj = roles.getJSONObject(i);

        AppLog.debug(TAG, "roleObj = " + roleObj);

        String role;
        role = roleObj.optString("role");

        // posId and schNo are read before the copies below overwrite them, so they hold the input
        // values. schNo falls back to the camelCase key when the lowercase key is absent.
        String posId = roleObj.optString("posid");
        String schNo = roleObj.optString("schno", roleObj.optString("schNo"));
        // ca_index is the position in the input array, not in the result, so dropped roles leave
        // gaps. With three roles where the second is dropped, the result holds ca_index "0" and
        // "2".
        roleObj.put("ca_index", String.valueOf(i));
        roleObj.put("idno", idno);

        // Copies the camelCase keys into the lowercase keys. optString yields an empty string when
        // the camelCase key is absent, so a lowercase value that was already present is
        // overwritten with empty text in that case.
        roleObj.put("posid", roleObj.optString("posId"));
        roleObj.put("posname", roleObj.optString("posName"));
        roleObj.put("schno", roleObj.optString("schNo"));
        roleObj.put("schname", roleObj.optString("schName"));
        roleObj.put("school_type", roleObj.optString("schoolType"));

        if (!p2c) {
          // Only the first enabled flag branch applies, checked in the order 3, 0, 1, then any of
          // 6/7/11/12, then 10. When none of these is enabled, every role passes.
          if (FeatureFlags.isEnabled(3)) {
            // A login type other than the four cases matches no case, so the role goes straight on
            // to the school-number check.
            switch (loginType) {
              case "sch":
                if (role.equals("sch") || role.equals("par") || role.equals("sol")) {

                } else {
                  addErrorMessage("使用教師登入，但此身份非教師、家長、志工。");
                  // continue skips the put at the end of the loop, which drops the role. break
                  // only leaves the switch, so the role goes on to the school-number check.
                  continue;
                }
                break;
              case "crd":
                if (role.equals("crd")) {

                } else {
                  addErrorMessage("使用民眾登入，但此身份非民眾。");
                  continue;
                }
                break;
              case "par":
                if (role.equals("par")) {

                } else {
                  addErrorMessage("使用家長登入，但此身份非家長。");
                  continue;
                }
                break;
              case "std":
                if (role.equals("std")) {

                } else {
                  addErrorMessage("使用學生登入，但此身份非學生。");
                  continue;
                }
                break;
            }
            // A school number whose third character is '1' is dropped unless released. For
            // "011234", charAt(2) is '1', so it is dropped unless it appears in
            // passedPrivateSchno. Numbers of two characters or fewer are never dropped here.
            // passedPrivateSchno is a single string and contains is a substring test.
            boolean privateSchoolReleased = AppGlobals.getInstance()
                .isPrivateSchoolReleased();
            String passedPrivateSchno = AppGlobals.getInstance()
                .getPassedPrivateSchno();
            // This check is skipped when private schools are released or when the passed private
            // school numbers contain the school number.
            if (!privateSchoolReleased && schNo.length() > 2 && schNo.charAt(2) == '1' && !passedPrivateSchno.contains(schNo)) {
              addErrorMessage("新北校園通尚未提供私立學校使用，敬請見諒。");
              continue;
            }
          } else if (FeatureFlags.isEnabled(0)) {
            // no role restriction here
          } else if (FeatureFlags.isEnabled(1)) {
            if (role.equals("sch") || role.equals("par") || role.equals("sol")) {

            } else {
              addErrorMessage("使用教師登入，但此身份非教師、家長、志工。");
              continue;
            }
          } else if (FeatureFlags.isEnabled(6, 7, 11, 12)) {
            switch (role) {
              case "std":
                addErrorMessage("尚未提供學生身份使用，敬請見諒。");
                continue;
              default:
                break;
            }
          } else if (FeatureFlags.isEnabled(10)) {
            switch (role) {
              case "std":
                addErrorMessage("尚未提供學生身份使用，敬請見諒。");
                continue;
              default:
                break;
            }
          }
        }
        returnRols.put(roleObj);
      }

      AppLog.debug(TAG, "returnRols = " + returnRols);
      // 如果以教師類型登入，但沒有任何教師或志工角分，沒有辦法登入
      if (loginType.equals("sch") && returnRols.length() > 0 && !p2c) {
        int teaCount = 0;
        for (int i = 0; i < returnRols.length(); i++) {
          JSONObject obj = returnRols.optJSONObject(i);
          String role = obj.optString("role");
          if (role.equals("sch") || role.equals("sol")) {
            teaCount++;
            return returnRols;
          }
        }
        if (teaCount == 0) {

          AppLog.debug(TAG, "以教師入口登入，但沒有任何教師或志工身分。登入失敗");
          addErrorMessage("以教師類型登入，但沒有任何教師或志工身分。");
          return new JSONArray();
        }
      }
      return returnRols;
    } catch (Throwable throwable) {
      // rethrow never returns normally. The throw keyword lets the method end here under Java's
      // flow rules without a return value.
      throw rethrow(throwable);
    }
  }


  /**
   * Returns the role JSON to switch to, or null in these cases: no switch is needed, no stored
   * role has the school, the best match has the current ca_index, or building the JSON fails. An
   * empty school means no switch, and a different school always switches. Within the same school,
   * an empty role type means no switch, and a different role type switches.
   */
  public static JSONObject findAutoChangeRole(String schoolNo, String roleType, String posId,
      String childId) {
    boolean needChange;
    UserInfo userInfo = AccountManager.getInstance().getCurrentUser();

    // 相同學校比較身份
    if (schoolNo == null || schoolNo.isEmpty()) {
      needChange = false;
      AppLog.debug(TAG, "推播沒指定學校，不切換");
    } else if (!schoolNo.equals(userInfo.getSchoolNo())) {
      // 不同學校，切換
      needChange = true;
    } else {
      // 比較身份是不是一樣

      if (roleType == null || roleType.isEmpty()) {
        needChange = false;
        AppLog.debug(TAG, "同校不指定身份，不切換");
      }
      // 不同身分，切換
      else if (!roleType.equals(userInfo.getRole())) {
        needChange = true;
      } else {
        // When school and role type are the same: par compares the child id with the current
        // student id, and sch compares posId with the current posId, with an empty value meaning
        // no switch. Any other role type always switches.
        if (roleType.equals("par")) { // 是家長的狀況，要看小孩是不是不同人，而不是posId就可以決定是否要切換了
          AppLog.debug(TAG, "確認登入的小孩");
          // 如果只有在家長的時候需要換小孩，而且小孩不同人才要換身分
          if (childId == null || childId.isEmpty()) {
            needChange = false;
            AppLog.debug(TAG, "同身份不指定子女，不切換");
          } else {
            needChange = !childId.equals(userInfo.getStudentId());
          }
        } else if (roleType.equals("sch")) { // 如果是教師的狀況
          AppLog.debug(TAG, "確認登入的職務");
          if (posId == null || posId.isEmpty()) {
            needChange = false;
            AppLog.debug(TAG, "同身份不指定職務，不切換");
          } else {
            // 職務不同
            needChange = !posId.equals(userInfo.getPosId());
            if (!needChange) {
              AppLog.debug(TAG, "同職務不切換");
            }
          }
        } else {
          needChange = true; // 其他狀況沒檢查到，則換身分
        }
      } // end 相同身份的狀況
    } // end 指定相同學校的狀況

    if (needChange) {
      RoleInfo roleInfo = null;
      String currentCaIndex = userInfo.getCaIndex();
      List roleInfoList = RoleRepository.getInstance()
          .getRoles();
      // 找最合理的身分登入
      int matchAll = -1; // 學校、身分、職務、小孩都匹配，先嘗試滿足四項罩的，找不到在是少一項
      int matchRoleType = -1; // 學校、身分符合
      int matchSchoolOnly = -1; // 只有學校符合
      // Scans every stored role and keeps the last index at each match level. matchAll needs
      // school, type, and also posId (sch) or child id (par); matchRoleType needs school and type;
      // matchSchoolOnly needs the school only. Later indexes overwrite earlier ones, so ties go to
      // the last role in the list.
      for (int i = 0; i < roleInfoList.size(); i++) {
        RoleInfo testRole = (RoleInfo) roleInfoList.get(i);
        String testSchoolNo = testRole.getSchoolNo();
        String testRoleType = testRole.getRoleType();

        if (testSchoolNo.equals(schoolNo)) {
          if (testRoleType.equals(roleType)) {
            if (testRoleType.equals("sch")) { // 教師看職務匹配，不找小孩比對
              if (testRole.getPosId()
                  .equals(posId)) matchAll = i;
              matchRoleType = i;
            } else if (testRoleType.equals(
                "par")) { // 家長看小孩id，不看職務
              if (testRole.getStdId()
                  .equals(childId)) matchAll = i;
              matchRoleType = i;
            }
            // 符合校身分
            else { // 沒有職務跟小孩要比較的類型，一律過
              matchRoleType = i;
            }
            // Example: roles [A: school X, type par; B: school X, type sch, posId P] with request
            // X/sch/P. A sets matchSchoolOnly to 0. B then sets matchAll, matchRoleType and
            // matchSchoolOnly to 1, so B is chosen.
            matchSchoolOnly = matchRoleType; // 有學校身分都符合，學校一定符合
          } else {

            // 沒有符合身分
            matchSchoolOnly = i;
          }
        }
      }
      if (matchAll >= 0) {
        roleInfo = (RoleInfo) roleInfoList.get(matchAll);
      } else if (matchRoleType >= 0) {
        roleInfo = (RoleInfo) roleInfoList.get(matchRoleType);

      } else if (matchSchoolOnly >= 0) {
        roleInfo = (RoleInfo) roleInfoList.get(matchSchoolOnly);
      } else { // 找不到符合會校的狀況
        return null;
      }

      // 如果找到適合的身分，看看是不是跟目前ca_index 一樣
      String matchCaIndex = roleInfo.getCaIndex();
      // If the chosen role is already the active one, the method returns null instead of a switch
      // target.
      if (currentCaIndex.equals(matchCaIndex)) {
        AppLog.debug(TAG, "同身份不切換");
        return null;
      }


      JSONObject objRole = new JSONObject();
      try {
        objRole.put("idno", userInfo.getIdno());
        objRole.put("posid", roleInfo.getPosId());
        objRole.put("posname", roleInfo.getTitle());
        objRole.put("ca_index", roleInfo.getCaIndex());
        objRole.put("name", roleInfo.getName());
        objRole.put("schno", roleInfo.getSchoolNo());
        objRole.put("schname", roleInfo.getSchName());
        objRole.put("seyear", roleInfo.getSeyear());
        objRole.put("sesem", roleInfo.getSesem());
        objRole.put("school_type", roleInfo.getSchoolType());
        objRole.put("role", roleInfo.getRoleType());
        objRole.put("stdname", roleInfo.getStdName());
        // loginChk is false, so startChangeRole does not return early for this object.
        objRole.put("loginChk", false);
        objRole.put("isHeader", false);
        objRole.put("type", "role");
        objRole.put("stdid", roleInfo.getStdId());
        objRole.put("stdclsname", roleInfo.getStdClsName());
        objRole.put("stdseatno", roleInfo.getStdSeatNo());
        objRole.put("domain", roleInfo.getDomain());
        objRole.put("domain_prefix", roleInfo.getDomainPrefix());
        objRole.put("pic", roleInfo.getPic());
        objRole.put("userid", roleInfo.getUserId());


      } catch (JSONException jsonException) {
        jsonException.printStackTrace();
        return null;
      }
      AppLog.debug(TAG, "AutoChangeRole: " + objRole);
      return objRole;
    }

    return null;
  }


  /**
   * 根據不同的 App 進行身份過濾的通用方法
   */
  public static JSONArray filterRolesForApp(Context context,
      JSONArray roles) throws JSONException {
    // The package name fixes the login type for the two listed packages. Any other package uses
    // the loginType stored by saveLoginType, or an empty string if none was saved; an empty type
    // matches no case in the type switch.
    String packageName = context.getPackageName();
    String loginType;
    switch (packageName) {
      case "tw.com.gartavan.app.scss12.schapp":
        loginType = "par";
        break;
      case "tw.com.gartavan.app.scss12.schteaapp":
        loginType = "sch";
        break;
      default:
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        loginType = preferences.getString("loginType", "");
        break;
    }

    return filterRolesByType(context, roles, loginType);
  }

  /**
   * 根據登入類型過濾角色
   */
  private static JSONArray filterRolesByType(Context context, JSONArray roles,
      String loginType) throws JSONException {
    // Differs from filterRoles in several ways. Roles are read with lowercase keys, are not
    // renamed, and get no idno. Any non-crd role with a blank posid is dropped first. Flag 0 drops
    // std roles instead of passing every role. ca_index is still the input index, and
    // JSONException goes to the caller.
    AppLog.debug(TAG, "loginType = " + loginType);
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    boolean p2c = preferences.getBoolean("is_agency", false);

    errorMessages = new ArrayList();
    JSONArray returnRols = new JSONArray();

    for (int i = 0; i < roles.length(); i++) {
      JSONObject roleObj = roles.getJSONObject(i);

      AppLog.debug(TAG, "roleObj = " + roleObj);

      String role = roleObj.optString("role");
      String posId = roleObj.optString("posid");
      String schNo = roleObj.optString("schno");

      // StringUtil.isBlank treats an empty or whitespace-only posid as missing. crd roles are
      // exempt, and this check runs whatever is_agency holds.
      if (StringUtil.isBlank(posId) && !role.equals("crd")) {
        addErrorMessage("身份職務未設定。");
        continue;
      }

      roleObj.put("ca_index", String.valueOf(i));

      if (!p2c) {
        if (FeatureFlags.isEnabled(3)) {
          switch (loginType) {
            case "sch":
              if (role.equals("sch") || role.equals("par") || role.equals("sol")) {

              } else {
                addErrorMessage("使用教師登入，但此身份非教師、家長、志工。");
                continue;
              }
              break;
            case "crd":
              if (role.equals("crd")) {

              } else {
                addErrorMessage("使用民眾登入，但此身份非民眾。");
                continue;
              }
              break;
            case "par":
              if (role.equals("par")) {

              } else {
                addErrorMessage("使用家長登入，但此身份非家長。");
                continue;
              }
              break;
            case "std":
              if (role.equals("std")) {

              } else {
                addErrorMessage("使用學生登入，但此身份非學生。");
                continue;
              }
              break;
          }
          boolean privateSchoolReleased = AppGlobals.getInstance().isPrivateSchoolReleased();
          String passedPrivateSchno = AppGlobals.getInstance().getPassedPrivateSchno();
          if (!privateSchoolReleased && schNo.length() > 2 && schNo.charAt(2) == '1'
              && !passedPrivateSchno.contains(schNo)) {
            addErrorMessage("新北校園通尚未提供私立學校使用，敬請見諒。");
            continue;
          }
        } else if (FeatureFlags.isEnabled(0)) {
          switch (role) {
            case "std":
              addErrorMessage("尚未提供學生身份使用，敬請見諒。");
              continue;
            default:
              break;
          }
        } else if (FeatureFlags.isEnabled(1)) {
          if (role.equals("sch") || role.equals("par") || role.equals("sol")) {
          } else {
            addErrorMessage("使用教師登入，但此身份非教師、家長、志工。");
            continue;
          }
        } else if (FeatureFlags.isEnabled(6, 7, 11, 12)) {
          switch (role) {
            case "std":
              addErrorMessage("尚未提供學生身份使用，敬請見諒。");
              continue;
            default:
              break;
          }
        } else if (FeatureFlags.isEnabled(10)) {
          switch (role) {
            case "std":
              addErrorMessage("尚未提供學生身份使用，敬請見諒。");
              continue;
            default:
              break;
          }
        }
      }
      returnRols.put(roleObj);
    }

    AppLog.debug(TAG, "returnRols = " + returnRols);
    // 如果以教師類型登入，但沒有任何教師或志工角分，沒有辦法登入
    if (loginType.equals("sch") && returnRols.length() > 0 && !p2c) {
      int teaCount = 0;
      for (int i = 0; i < returnRols.length(); i++) {
        JSONObject obj = returnRols.optJSONObject(i);
        String role = obj.optString("role");
        if (role.equals("sch") || role.equals("sol")) {
          teaCount++;
          return returnRols;
        }
      }
      if (teaCount == 0) {

        AppLog.debug(TAG, "以教師入口登入，但沒有任何教師或志工身分。登入失敗");
        addErrorMessage("以教師類型登入，但沒有任何教師或志工身分。");
        return new JSONArray();
      }
    }
    return returnRols;
  }

  /**
   * Keeps messages distinct, so ten roles dropped for the same reason give one entry.
   * errorMessages must already have been set by a filter call.
   */
  private static void addErrorMessage(String message) {
    if (!errorMessages.contains(message)) {
      errorMessages.add(message);
    }
  }

  /**
   * filterRolesForApp reads this value for packages other than the two fixed ones. apply updates
   * the in-memory preferences at once and writes to disk in the background.
   */
  public static void saveLoginType(Context context, String type) {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor editor = preferences.edit();
    editor.putString("loginType", type);
    editor.apply();
  }

  // Rethrows checked exceptions without declaring them.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // T is inferred as RuntimeException at the call site, so the cast is unchecked and erased. The
    // original Throwable, checked or not, therefore propagates with its own type.
    throw (T) thrown;
  }
}
