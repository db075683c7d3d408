/*
 * Holds the conditions for listing announcements: a tab scope, an approval status, and text
 * filters for keyword, category, level and a date range. Tab defaults to SCHOOL and the text
 * filters default to empty strings. approvalStatus has no default and stays null unless set.
 * hasFilter reports whether any text filter is in use.
 */
package tw.com.gartavan.app.scss12.schapp.models.msgpush2.model.Entity;

import app.msgpush22.PublishStatus;
import app.msgpush22.ScopeType;

/**
 * 公告列表的查詢條件。
 */
public class Msgpush2ListParam {

    private ScopeType tab = ScopeType.SCHOOL;
    private PublishStatus approvalStatus;
    private String keyword = "";
    private String category = "";
    private String level = "";
    private String dateFrom = "";
    private String dateTo = "";

    public Msgpush2ListParam() {
    }

    /**
     * Leaves every text filter empty, so hasFilter is false right after this constructor.
     */
    public Msgpush2ListParam(ScopeType tab, PublishStatus approvalStatus) {
        this.tab = tab;
        this.approvalStatus = approvalStatus;
    }

    /**
     * 是否設了關鍵字、類別、等級或日期的篩選。
     */
    public boolean hasFilter() {
        // Tab and approval status are not counted. A filter counts once it is non-null and
        // non-empty, so a string of spaces counts as set. For example, an empty keyword with
        // dateFrom set gives true.
        return notEmpty(keyword) || notEmpty(category) || notEmpty(level) || notEmpty(dateFrom) || notEmpty(dateTo);
    }

    private static boolean notEmpty(String s) {
        return s != null && !s.isEmpty();
    }

    public ScopeType getTab() {
        return tab;
    }

    public void setTab(ScopeType tab) {
        this.tab = tab;
    }

    public PublishStatus getApprovalStatus() {
        return approvalStatus;
    }

    public void setApprovalStatus(PublishStatus approvalStatus) {
        this.approvalStatus = approvalStatus;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getDateFrom() {
        return dateFrom;
    }

    public void setDateFrom(String dateFrom) {
        this.dateFrom = dateFrom;
    }

    public String getDateTo() {
        return dateTo;
    }

    public void setDateTo(String dateTo) {
        this.dateTo = dateTo;
    }
}
