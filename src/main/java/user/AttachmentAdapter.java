/*
 * Holds one locally kept course record as a mutable bean: a Long key plus a long run of String
 * fields, each read and written through a plain getter and setter pair. Only a no-argument
 * constructor exists, so a record is built empty and filled field by field. Nothing here parses,
 * validates or links fields, and a field never set stays null. Values that look like dates, counts
 * or amounts are kept as text exactly as given.
 */
package user;

/**
 * 一筆存在本機的研習課程（欄位同伺服器的課程資料；map 與 filelist 存 JSON 文字）。
 */
public class AttachmentAdapter {

    /**
     * Boxed Long rather than long, so a record can carry no key at all; code telling keyed from
     * unkeyed records has to test for null, not zero.
     */
    private Long id;
    private String name;
    private String lessono;
    /**
     * startdate and endate are raw strings with no format check, so comparing or ordering them
     * depends on whatever text the caller supplied.
     */
    private String startdate;
    private String endate;
    /**
     * signstartdate and signendate follow the same rule as the other date-like fields: the same
     * text goes in and comes out.
     */
    private String signstartdate;
    private String signendate;
    private String state;
    private String sign;
    private String handlename;
    private String handlepeople;
    private String place;
    /**
     * number1 and number2 are Strings, not ints, so any arithmetic on them needs a parse at the
     * call site, and Integer.parseInt throws on empty or non-numeric text.
     */
    private String number1;
    private String number2;
    private String newhours;
    private String newno;
    private String purpose;
    private String targetunit;
    private String lessontype;
    private String lessontype2;
    private String area;
    private String course;
    private String domainId;
    private String domainId2;
    private String lunch;
    private String food;
    private String schtype;
    private String signState;
    private String signFood;
    /**
     * everynumber, charges, money and total are all text, and no total is computed here, so
     * setting money leaves total unchanged.
     */
    private String everynumber;
    private String charges;
    private String money;
    private String total;
    private String ability;
    /**
     * Holds JSON as text and is never parsed by this bean, so malformed JSON only shows up in
     * whatever code reads it.
     */
    private String map;
    /**
     * filelist is also kept verbatim, so the text "[]" and a null field are two different states
     * that a reader must handle.
     */
    private String filelist;

    /**
     * The only constructor sets nothing, leaving every field null until a setter runs.
     */
    public AttachmentAdapter() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLessono() {
        return lessono;
    }

    public void setLessono(String lessono) {
        this.lessono = lessono;
    }

    public String getStartdate() {
        return startdate;
    }

    public void setStartdate(String startdate) {
        this.startdate = startdate;
    }

    public String getEndate() {
        return endate;
    }

    public void setEndate(String endate) {
        this.endate = endate;
    }

    public String getSignstartdate() {
        return signstartdate;
    }

    public void setSignstartdate(String signstartdate) {
        this.signstartdate = signstartdate;
    }

    public String getSignendate() {
        return signendate;
    }

    public void setSignendate(String signendate) {
        this.signendate = signendate;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getHandlename() {
        return handlename;
    }

    public void setHandlename(String handlename) {
        this.handlename = handlename;
    }

    public String getHandlepeople() {
        return handlepeople;
    }

    public void setHandlepeople(String handlepeople) {
        this.handlepeople = handlepeople;
    }

    public String getPlace() {
        return place;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public String getNumber1() {
        return number1;
    }

    public void setNumber1(String number1) {
        this.number1 = number1;
    }

    public String getNumber2() {
        return number2;
    }

    public void setNumber2(String number2) {
        this.number2 = number2;
    }

    public String getNewhours() {
        return newhours;
    }

    public void setNewhours(String newhours) {
        this.newhours = newhours;
    }

    public String getNewno() {
        return newno;
    }

    public void setNewno(String newno) {
        this.newno = newno;
    }

    public String getPurpose() {
        return purpose;
    }

    public void setPurpose(String purpose) {
        this.purpose = purpose;
    }

    public String getTargetunit() {
        return targetunit;
    }

    public void setTargetunit(String targetunit) {
        this.targetunit = targetunit;
    }

    public String getLessontype() {
        return lessontype;
    }

    public void setLessontype(String lessontype) {
        this.lessontype = lessontype;
    }

    public String getLessontype2() {
        return lessontype2;
    }

    public void setLessontype2(String lessontype2) {
        this.lessontype2 = lessontype2;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getCourse() {
        return course;
    }

    public void setCourse(String course) {
        this.course = course;
    }

    public String getDomainId() {
        return domainId;
    }

    public void setDomainId(String domainId) {
        this.domainId = domainId;
    }

    public String getDomainId2() {
        return domainId2;
    }

    public void setDomainId2(String domainId2) {
        this.domainId2 = domainId2;
    }

    public String getLunch() {
        return lunch;
    }

    public void setLunch(String lunch) {
        this.lunch = lunch;
    }

    public String getFood() {
        return food;
    }

    public void setFood(String food) {
        this.food = food;
    }

    public String getSchtype() {
        return schtype;
    }

    public void setSchtype(String schtype) {
        this.schtype = schtype;
    }

    public String getSignState() {
        return signState;
    }

    public void setSignState(String signState) {
        this.signState = signState;
    }

    public String getSignFood() {
        return signFood;
    }

    public void setSignFood(String signFood) {
        this.signFood = signFood;
    }

    public String getEverynumber() {
        return everynumber;
    }

    public void setEverynumber(String everynumber) {
        this.everynumber = everynumber;
    }

    public String getCharges() {
        return charges;
    }

    public void setCharges(String charges) {
        this.charges = charges;
    }

    public String getMoney() {
        return money;
    }

    public void setMoney(String money) {
        this.money = money;
    }

    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    public String getAbility() {
        return ability;
    }

    public void setAbility(String ability) {
        this.ability = ability;
    }

    /**
     * Returns the stored text itself, with no parsing into a structure.
     */
    public String getMap() {
        return map;
    }

    public void setMap(String map) {
        this.map = map;
    }

    public String getFilelist() {
        return filelist;
    }

    /**
     * Stores the reference given, with no trimming or JSON check; passing null clears the field.
     */
    public void setFilelist(String filelist) {
        this.filelist = filelist;
    }
}
