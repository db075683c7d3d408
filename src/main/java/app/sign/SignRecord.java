/*
 * Holds one sign-in record that parseJson fills from a JSON object, with snake_case keys mapped to
 * fields.
 */
package app.sign;

import org.json.JSONException;
import org.json.JSONObject;

public class SignRecord {

    /**
     * The Integer fields stay null until parseJson sets them.
     */
    public Integer id;
    public Integer lessonId;
    public String area;
    public String conIp;
    public String conModule;
    public String conTime;
    public String conUser;
    public String cityId;
    public String dbSchNo;
    public String food;
    public String idNo;
    public String schName;
    public String schNo;
    public String signDate;
    public String state;
    public String teaMail;
    public String teaName;

    /**
     * Each field takes the key's value, or 0 or an empty string when the key is missing or JSON
     * null, so after a full parse no field is null.
     */
    public void parseJson(JSONObject json) {
        try{
            // getInt throws on a non-numeric value; the catch then prints the error, and this
            // field and every later one keep their previous values, which start as null.
            id = json.isNull("id") ? 0 : json.getInt("id");
            lessonId = json.isNull("lessonid") ? 0 : json.getInt("lessonid");
            area = json.isNull("area") ? "" : json.getString("area");
            cityId = json.isNull("city_id") ? "" : json.getString("city_id");
            conIp = json.isNull("con_ip") ? "" : json.getString("con_ip");
            conModule = json.isNull("con_module") ? "" : json.getString("con_module");
            conTime = json.isNull("con_time") ? "" : json.getString("con_time");
            conUser = json.isNull("con_user") ? "" : json.getString("con_user");
            dbSchNo = json.isNull("dbschno") ? "" : json.getString("dbschno");
            food = json.isNull("food") ? "" : json.getString("food");
            idNo = json.isNull("idno") ? "" : json.getString("idno");
            schName = json.isNull("schname") ? "" : json.getString("schname");
            schNo = json.isNull("schno") ? "" : json.getString("schno");
            signDate = json.isNull("signdate") ? "" : json.getString("signdate");
            state = json.isNull("state") ? "" : json.getString("state");
            teaMail = json.isNull("teamail") ? "" : json.getString("teamail");
            teaName = json.isNull("teaname") ? "" : json.getString("teaname");

        }catch (JSONException e){
            e.printStackTrace();
        }
    }
}
