/*
 * Describes one school-year term as a mutable bean; the year, term and both boundary dates are
 * Strings, so any comparison or date arithmetic has to parse them first.
 */
package user;

/**
 * 一個學年學期與其起訖日期（yyyyMMdd）。
 */
public class SemesterTerm {

    private Long id;
    private String seyear;
    private String sesem;
    /**
     * Start and end dates are stored as text, without a check on their format or that the start
     * comes before the end.
     */
    private String semStart;
    private String semEnd;

    public SemesterTerm() {
    }

    /**
     * Assigns all five fields exactly as given, a null id included.
     */
    public SemesterTerm(Long id, String seyear, String sesem, String semStart, String semEnd) {
        this.id = id;
        this.seyear = seyear;
        this.sesem = sesem;
        this.semStart = semStart;
        this.semEnd = semEnd;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getSeyear() {
        return seyear;
    }

    public void setSeyear(String seyear) {
        this.seyear = seyear;
    }

    public String getSesem() {
        return sesem;
    }

    public void setSesem(String sesem) {
        this.sesem = sesem;
    }

    public String getSemStart() {
        return semStart;
    }

    public void setSemStart(String semStart) {
        this.semStart = semStart;
    }

    public String getSemEnd() {
        return semEnd;
    }

    public void setSemEnd(String semEnd) {
        this.semEnd = semEnd;
    }

}
