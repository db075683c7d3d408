/*
 * Holds one lesson record as public mutable fields, filled either from an AttachmentAdapter
 * through copyFrom or from a JSON object through fromJson. The two loaders differ. copyFrom copies
 * getter values as given and puts the state value into both state and stateDesc. fromJson puts
 * defaults in place of missing or null keys, joins up to five professor names, and reads sign
 * state and food from a nested signdata object. Both set map and fileList to null when the JSON is
 * absent or cannot be parsed, and neither touches counts.
 */
package tw.com.gartavan.app.scss12.schapp.models.c_lesson;

import user.AttachmentAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a lesson (研習/課程) data model.
 */
public class Lesson {

    /** Unique lesson ID */
    public Integer lessonId;

    /** Lesson name/title */
    public String name;

    /** Lesson code identifier */
    public String lessonCode;

    /** Lesson start date/time string */
    public String startDate;

    /** Lesson end date/time string */
    public String endDate;

    /** Sign-up start date/time string */
    public String signStartDate;

    /** Sign-up end date/time string */
    public String signEndDate;

    /**
     * Filled from the "state" key in fromJson and from getState() in copyFrom.
     */
    public String state;
    /**
     * fromJson reads this from its own "state_desc" key, but copyFrom copies the same getState()
     * value that goes into state.
     */
    public String stateDesc;

    public String sign;

    public String lunch;

    public String food;

    public String handleName;

    public String handlePeople;

    /** Lesson location/venue */
    public String place;

    /**
     * Kept as text; fromJson defaults it to "0" rather than "" when number1 is missing or null.
     */
    public String firstNumber;

    /**
     * Kept as text; fromJson defaults it to "0" when number2 is missing or null.
     */
    public String secondNumber;

    public String newHours;

    public String newNo;

    public String ability;

    /** Map data as JSONObject */
    public JSONObject map;

    /** List of attached files */
    public JSONArray fileList;

    public String schType;

    /** Sign-up count for this lesson */
    public Integer signNums;

    /** Sign-up registration state */
    public String signState;

    /** Food choice recorded in the sign-up data */
    public String signFood;

    /**
     * fromJson defaults this to "0", not "", when everynumber is missing or null.
     */
    public String everyNumber;

    /** Charges description */
    public String charges;

    public String course;

    /** Subject domain ID */
    public String domainId;

    /** Subject domain ID (secondary) */
    public String domainId2;

    public String targetUnit;

    /** Course purpose/goal description */
    public String purpose;

    /** Lesson type code */
    public String lessonType;

    /** Professor/instructor names, comma-separated */
    public String professorName;

    public String lessonType2;

    /** Area of the lesson */
    public String area;

    /**
     * money and total are text values that fromJson defaults to "0" when their keys are missing or
     * null.
     */
    public String money;
    public String total;

    /**
     * Each Lesson gets its own Counts instance, and neither copyFrom nor fromJson writes to it.
     */
    public Counts counts = new Counts();

    /**
     * Five counters, all starting at zero.
     */
    public class Counts {
        /**
         * The boxed counters start at 0 rather than null, so unboxing them in arithmetic does not
         * fail before they are set.
         */
        public Integer totalCount = 0;
        public Integer signCount = 0;
        public Integer cancelCount = 0;
        public Integer pendingCount = 0;
        public Integer otherCount = 0;
    }

    /**
     * Copies data fields from an AttachmentAdapter into this Lesson object,
     * parsing the map and fileList fields as JSON.
     */
    public void copyFrom(AttachmentAdapter src) {
        // The id is turned into text and parsed back, so a getId() value of 42 becomes "42" and
        // then 42. A value whose text is not an integer throws NumberFormatException, which this
        // method does not catch.
        lessonId = Integer.valueOf("" + src.getId());
        name = src.getName();
        lessonCode = src.getLessono();
        startDate = src.getStartdate();
        endDate = src.getEndate();
        signStartDate = src.getSignstartdate();
        signEndDate = src.getSignendate();
        state = src.getState();
        // Unlike fromJson, the description gets the same value as state here.
        this.stateDesc = src.getState();
        sign = src.getSign();
        handleName = src.getHandlename();
        handlePeople = src.getHandlepeople();
        place = src.getPlace();
        firstNumber = src.getNumber1();
        secondNumber = src.getNumber2();
        newHours = src.getNewhours();
        newNo = src.getNewno();
        purpose = src.getPurpose();
        targetUnit = src.getTargetunit();
        lessonType = src.getLessontype();
        lessonType2 = src.getLessontype2();
        area = src.getArea();
        course = src.getCourse();
        domainId = src.getDomainId();
        domainId2 = src.getDomainId2();
        lunch = src.getLunch();
        food = src.getFood();
        schType = src.getSchtype();
        signState = src.getSignState();
        signFood = src.getSignFood();
        everyNumber = src.getEverynumber();
        charges = src.getCharges();
        money = src.getMoney();
        total = src.getTotal();
        ability = src.getAbility();
        // Each JSON field is parsed in its own try block, so malformed map text sets only map to
        // null and fileList is still parsed.
        try {
            map = new JSONObject(src.getMap());
        } catch (JSONException ex) {
            map = null;
        }
        try {
            fileList = new JSONArray(src.getFilelist());
        } catch (JSONException ex) {
            fileList = null;
        }
    }

    /**
     * Fills this Lesson object's fields from the given JSONObject,
     * joining up to five professor names and reading sign state/food
     * from the embedded signdata object.
     */

    public void fromJson(JSONObject jsonObj) {
        try {
            // isNull is true both when the key is absent and when it holds JSON null, and either
            // case gets the default (0 here, "" for most text fields).
            this.lessonId = jsonObj.isNull("id") ? 0 : jsonObj.getInt("id");
            this.name = jsonObj.isNull("name") ? "" : jsonObj.getString("name");
            this.lessonCode = jsonObj.isNull("lessono") ? "" : jsonObj.getString("lessono");
            this.startDate = jsonObj.isNull("startdate") ? "" : jsonObj.getString("startdate");
            this.endDate = jsonObj.isNull("endate") ? "" : jsonObj.getString("endate");
            this.signStartDate = jsonObj.isNull("signstartdate") ? "" : jsonObj.getString("signstartdate");
            this.signEndDate = jsonObj.isNull("signendate") ? "" : jsonObj.getString("signendate");
            this.state = jsonObj.isNull("state") ? "" : jsonObj.getString("state");
            this.stateDesc = jsonObj.isNull("state_desc") ? "" : jsonObj.getString("state_desc");
            this.sign = jsonObj.isNull("sign") ? "" : jsonObj.getString("sign");
            this.handleName = jsonObj.isNull("handlename") ? "" : jsonObj.getString("handlename");
            this.handlePeople = jsonObj.isNull("handlepeople") ? "" : jsonObj.getString("handlepeople");
            this.place = jsonObj.isNull("place") ? "" : jsonObj.getString("place");
            // Numeric-looking text fields default to "0" so callers reading them as numbers see
            // zero instead of empty text.
            this.firstNumber = jsonObj.isNull("number1") ? "0" : jsonObj.getString("number1");
            this.secondNumber = jsonObj.isNull("number2") ? "0" : jsonObj.getString("number2");
            this.newHours = jsonObj.isNull("newhours") ? "" : jsonObj.getString("newhours");
            this.newNo = jsonObj.isNull("newno") ? "" : jsonObj.getString("newno");
            this.purpose = jsonObj.isNull("purpose") ? "" : jsonObj.getString("purpose");
            this.targetUnit = jsonObj.isNull("targetunit") ? "" : jsonObj.getString("targetunit");
            this.lessonType = jsonObj.isNull("lessontype") ? "" : jsonObj.getString("lessontype");
            this.lessonType2 = jsonObj.isNull("lessontype2") ? "" : jsonObj.getString("lessontype2");
            this.area = jsonObj.isNull("area") ? "" : jsonObj.getString("area");
            this.course = jsonObj.isNull("course") ? "" : jsonObj.getString("course");
            this.domainId = jsonObj.isNull("domain_id") ? "" : jsonObj.getString("domain_id");
            this.domainId2 = jsonObj.isNull("domain_id2") ? "" : jsonObj.getString("domain_id2");
            this.lunch = jsonObj.isNull("lunch") ? "" : jsonObj.getString("lunch");
            this.food = jsonObj.isNull("food") ? "" : jsonObj.getString("food");
            this.schType = jsonObj.isNull("schtype") ? "" : jsonObj.getString("schtype");
            // Unlike the other numeric fields, signnums is read as an int and defaults to 0.
            this.signNums = jsonObj.isNull("signnums") ? 0 : jsonObj.getInt("signnums");
            this.everyNumber = jsonObj.isNull("everynumber") ? "0" : jsonObj.getString("everynumber");
            this.charges = jsonObj.isNull("charges") ? "" : jsonObj.getString("charges");
            this.money = jsonObj.isNull("money") ? "0" : jsonObj.getString("money");
            this.total = jsonObj.isNull("total") ? "0" : jsonObj.getString("total");
            this.ability = jsonObj.isNull("ability") ? "" : jsonObj.getString("ability");
            // map and fileList stay null when absent instead of getting an empty default, so
            // callers must check them for null.
            this.map = jsonObj.isNull("map") ? null : jsonObj.getJSONObject("map");
            this.fileList = jsonObj.isNull("filelist") ? null : jsonObj.getJSONArray("filelist");
            // The names are joined with commas, skipping missing or empty ones. For example, "A",
            // "", "C" in professorname to professorname3 gives "A,C". If professorname itself is
            // missing and professorname2 is "B", the result is ",B".
            this.professorName = jsonObj.isNull("professorname") ? "" : jsonObj.getString("professorname");
            if (!jsonObj.isNull("professorname2") && !"".equals(jsonObj.getString("professorname2")))
                this.professorName += "," + jsonObj.getString("professorname2");
            if (!jsonObj.isNull("professorname3") && !"".equals(jsonObj.getString("professorname3")))
                this.professorName += "," + jsonObj.getString("professorname3");
            if (!jsonObj.isNull("professorname4") && !"".equals(jsonObj.getString("professorname4")))
                this.professorName += "," + jsonObj.getString("professorname4");
            if (!jsonObj.isNull("professorname5") && !"".equals(jsonObj.getString("professorname5")))
                this.professorName += "," + jsonObj.getString("professorname5");
            // Both sign values are read only when signdata exists and has a non-null key for them;
            // otherwise they become "". Missing signdata therefore gives "" and not null.
            this.signState = (!jsonObj.isNull("signdata") && !jsonObj.getJSONObject("signdata").isNull("state")) ? jsonObj.getJSONObject("signdata").getString("state") : "";
            this.signFood = (!jsonObj.isNull("signdata") && !jsonObj.getJSONObject("signdata").isNull("food")) ? jsonObj.getJSONObject("signdata").getString("food") : "";
        } catch (JSONException ex) {
            // An exception stops the loading at the field that failed. Fields assigned before it
            // keep their new values, and later fields keep whatever they held before.
            ex.printStackTrace();
        }
    }
}
