/*
 * Copies a user's JSON record into static fields, so each construction overwrites the values that
 * every instance and every static reader sees, and the getters return those shared fields.
 * optString returns an empty string for a missing key, so an absent key replaces the default; for
 * example, a record without mobile sets mobile to empty.
 */
package user.profile;

import org.json.JSONObject;

public class UserInfo {
    public static String userName="";
    public static String mobile="0900000000";
    public static String email="";
    public static String companyUuid="";
    public static String staffNo="";
    public static String companyName="";
    public static String userUuid="";
    public static String auth1="";
    public static String auth2="";
    public static String auth3="";
    public static String auth4="";

    public UserInfo(JSONObject obj) {
        userName = obj.optString("name");
        mobile = obj.optString("mobile");
        // JSON keys differ from the field names here and below: mail, prty_company_uuid, cno and
        // company_text.
        email = obj.optString("mail");
        companyUuid = obj.optString("prty_company_uuid");
        staffNo = obj.optString("cno");
        companyName = obj.optString("company_text");
        userUuid = obj.optString("uuid");
        auth1 = obj.optString("auth1");
        auth2 = obj.optString("auth2");
        auth3 = obj.optString("auth3");
        auth4 = obj.optString("auth4");
    }

    public String getAuth1(){
        return auth1;
    }
    public String getAuth2(){
        return auth2;
    }

    public String getAuth4(){
        return auth4;
    }

    public String getCompanyName(){
        return companyName;
    }
    public String getCompanyUuid(){
        return companyUuid;
    }
    public String getMobile(){
        return mobile;
    }
    public String getUserUuid(){
        return userUuid;
    }
    public String getUserName(){
        return userName;
    }
}
