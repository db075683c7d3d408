/*
 * Holds one announcement as plain fields, each with a getter and a setter. Two setters carry
 * Jackson's @JsonAlias, so when Jackson deserializes, the keys isPinned and isCanManage bind as
 * well as pinned and canManage. Fields missing from the JSON keep their initial values: empty
 * lists, PLAIN content, INTERNAL_ONLY visibility, false flags, zero clicks and null for the
 * remaining fields.
 */
package tw.com.gartavan.app.scss12.schapp.models.msgpush2.model.Entity;

import com.fasterxml.jackson.annotation.JsonAlias;
import java.util.ArrayList;
import java.util.List;
import app.msgpush22.AudienceScope;
import app.msgpush22.ContentFormat;
import app.msgpush22.ReviewStatus;

/**
 * 一則公告（announcement/r/list、r/detail 的資料）。
 */
public class Msgpush2AnnouncementEntity {

    private String uuid;
    private String title;
    private String content;
    /**
     * Defaults to PLAIN when no format is set.
     */
    private ContentFormat contentFormat = ContentFormat.PLAIN;
    /**
     * The lists start empty rather than null, so callers can iterate them until a setter stores
     * null.
     */
    private List<String> categories = new ArrayList<>();
    private String level;
    private String startDate;
    private String endDate;
    /**
     * This is a primitive, so it is false rather than null when never set.
     */
    private boolean pinned;
    private boolean syncToContactBook;
    /**
     * Defaults to INTERNAL_ONLY when no scope is set.
     */
    private AudienceScope visibilityScope = AudienceScope.INTERNAL_ONLY;
    private List<String> pushAudienceKeys = new ArrayList<>();
    private List<Msgpush2LinkEntity> links = new ArrayList<>();
    private List<Msgpush2AttachmentEntity> attachments = new ArrayList<>();
    private String coverImage;
    private String contactPhone;
    /**
     * Has no default: it stays null until set, unlike the other two enum fields.
     */
    private ReviewStatus approvalStatus;
    private String rejectReason;
    private String senderName;
    private String senderUnit;
    private String senderUuid;
    private String senderTime;
    private String signStatus;
    private boolean canManage;
    /**
     * Stays 0 when never set.
     */
    private int clickCount;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public ContentFormat getContentFormat() {
        return contentFormat;
    }

    public void setContentFormat(ContentFormat contentFormat) {
        this.contentFormat = contentFormat;
    }

    public List<String> getCategories() {
        // Returns the stored list itself, so changes made through it change this entity.
        return categories;
    }

    public void setCategories(List<String> categories) {
        this.categories = categories;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public boolean isPinned() {
        return pinned;
    }

    /**
     * Jackson also accepts the key isPinned for this property, besides the default pinned.
     */
    @JsonAlias("isPinned")
    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public boolean isSyncToContactBook() {
        return syncToContactBook;
    }

    public void setSyncToContactBook(boolean syncToContactBook) {
        this.syncToContactBook = syncToContactBook;
    }

    public AudienceScope getVisibilityScope() {
        return visibilityScope;
    }

    public void setVisibilityScope(AudienceScope visibilityScope) {
        this.visibilityScope = visibilityScope;
    }

    public List<String> getPushAudienceKeys() {
        return pushAudienceKeys;
    }

    public void setPushAudienceKeys(List<String> pushAudienceKeys) {
        this.pushAudienceKeys = pushAudienceKeys;
    }

    public List<Msgpush2LinkEntity> getLinks() {
        return links;
    }

    public void setLinks(List<Msgpush2LinkEntity> links) {
        this.links = links;
    }

    /**
     * Returns the live attachment list, like the other list getters.
     */
    public List<Msgpush2AttachmentEntity> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<Msgpush2AttachmentEntity> attachments) {
        this.attachments = attachments;
    }

    public String getCoverImage() {
        return coverImage;
    }

    public void setCoverImage(String coverImage) {
        this.coverImage = coverImage;
    }

    public String getContactPhone() {
        return contactPhone;
    }

    public void setContactPhone(String contactPhone) {
        this.contactPhone = contactPhone;
    }

    public ReviewStatus getApprovalStatus() {
        return approvalStatus;
    }

    public void setApprovalStatus(ReviewStatus approvalStatus) {
        this.approvalStatus = approvalStatus;
    }

    public String getRejectReason() {
        return rejectReason;
    }

    public void setRejectReason(String rejectReason) {
        this.rejectReason = rejectReason;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public String getSenderUnit() {
        return senderUnit;
    }

    public void setSenderUnit(String senderUnit) {
        this.senderUnit = senderUnit;
    }

    public String getSenderUuid() {
        return senderUuid;
    }

    public void setSenderUuid(String senderUuid) {
        this.senderUuid = senderUuid;
    }

    public String getSenderTime() {
        return senderTime;
    }

    public void setSenderTime(String senderTime) {
        this.senderTime = senderTime;
    }

    public String getSignStatus() {
        return signStatus;
    }

    public void setSignStatus(String signStatus) {
        this.signStatus = signStatus;
    }

    public boolean isCanManage() {
        return canManage;
    }

    /**
     * Same alias rule: the key isCanManage binds here as well as canManage.
     */
    @JsonAlias("isCanManage")
    public void setCanManage(boolean canManage) {
        this.canManage = canManage;
    }

    public int getClickCount() {
        return clickCount;
    }

    public void setClickCount(int clickCount) {
        this.clickCount = clickCount;
    }
}
