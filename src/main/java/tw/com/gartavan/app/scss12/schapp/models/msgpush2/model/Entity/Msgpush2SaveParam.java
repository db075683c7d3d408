/*
 * Holds the form data for creating or editing an announcement: content, categories, level, dates,
 * pinning, visibility scope, two audience key lists, links, attachments, contact book sync,
 * contact phone and cover image. The no-argument form starts with PLAIN format, INTERNAL_ONLY
 * scope, an empty level and empty lists. The second constructor fills the form from an existing
 * announcement, keeping the defaults wherever that announcement's values are null.
 * isAudienceRequired derives from the visibility scope whether a push audience must be chosen.
 */
package tw.com.gartavan.app.scss12.schapp.models.msgpush2.model.Entity;

import java.util.ArrayList;
import java.util.List;
import app.msgpush22.AudienceScope;
import app.msgpush22.ContentFormat;

/**
 * 新增或編輯公告時送出的資料。
 */
public class Msgpush2SaveParam {

    private String uuid;
    private String title;
    private String content;
    private ContentFormat contentFormat = ContentFormat.PLAIN;
    private List<String> categories = new ArrayList<>();
    /**
     * Empty rather than null, and the copy constructor keeps it that way by turning a null level
     * into "".
     */
    private String level = "";
    private String startDate;
    private String endDate;
    private boolean pinned;
    private AudienceScope visibilityScope = AudienceScope.INTERNAL_ONLY;
    /**
     * Not filled by the copy constructor, so a form loaded from an announcement starts with no
     * announcement audience keys.
     */
    private List<String> announcementAudienceKeys = new ArrayList<>();
    private List<String> pushAudienceKeys = new ArrayList<>();
    private List<Msgpush2LinkEntity> links = new ArrayList<>();
    /**
     * Tokens for newly uploaded files. These are kept apart from keepAttachmentUuids, which names
     * existing attachments to retain.
     */
    private List<String> attachmentUploadTokens = new ArrayList<>();
    private List<String> keepAttachmentUuids = new ArrayList<>();
    private boolean syncToContactBook;
    /**
     * Not copied from the announcement, so a form loaded for editing reports the cover image as
     * unchanged until this is set.
     */
    private boolean coverImageChanged;
    private String contactPhone;
    private String coverImage;

    public Msgpush2SaveParam() {
    }

    /**
     * 由既有公告帶入表單；原有附件都先列為保留。
     */
    public Msgpush2SaveParam(Msgpush2AnnouncementEntity a) {
        // Title, content, dates, contact phone and cover image are copied as they are and may be
        // null.
        uuid = a.getUuid();
        title = a.getTitle();
        content = a.getContent();
        // Each null check keeps the field's default. For example, an announcement with a null
        // content format still gives PLAIN here.
        if (a.getContentFormat() != null) contentFormat = a.getContentFormat();
        // The lists are copied into new ArrayLists, so adding to or removing from the form's lists
        // leaves the announcement's lists as they were. The elements are still shared, so changing
        // a Msgpush2LinkEntity here also changes it in the announcement.
        if (a.getCategories() != null) categories = new ArrayList<>(a.getCategories());
        level = a.getLevel() == null ? "" : a.getLevel();
        startDate = a.getStartDate();
        endDate = a.getEndDate();
        pinned = a.isPinned();
        if (a.getVisibilityScope() != null) visibilityScope = a.getVisibilityScope();
        if (a.getPushAudienceKeys() != null) pushAudienceKeys = new ArrayList<>(a.getPushAudienceKeys());
        if (a.getLinks() != null) links = new ArrayList<>(a.getLinks());
        if (a.getAttachments() != null) {
            // Every existing attachment starts out marked to keep. A uuid left out of this list is
            // no longer marked.
            for (Msgpush2AttachmentEntity attachment : a.getAttachments()) keepAttachmentUuids.add(attachment.getUuid());
        }
        syncToContactBook = a.isSyncToContactBook();
        contactPhone = a.getContactPhone();
        coverImage = a.getCoverImage();
    }

    /**
     * 僅對推播對象公開時，必須選推播對象。
     */
    public boolean isAudienceRequired() {
        // Only PUSH_TARGET_ONLY gives true. INTERNAL_ONLY, any other scope, and a null set through
        // the setter all give false.
        return visibilityScope == AudienceScope.PUSH_TARGET_ONLY;
    }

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

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public AudienceScope getVisibilityScope() {
        return visibilityScope;
    }

    public void setVisibilityScope(AudienceScope visibilityScope) {
        this.visibilityScope = visibilityScope;
    }

    public List<String> getAnnouncementAudienceKeys() {
        return announcementAudienceKeys;
    }

    public void setAnnouncementAudienceKeys(List<String> announcementAudienceKeys) {
        this.announcementAudienceKeys = announcementAudienceKeys;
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

    public List<String> getAttachmentUploadTokens() {
        return attachmentUploadTokens;
    }

    public void setAttachmentUploadTokens(List<String> attachmentUploadTokens) {
        this.attachmentUploadTokens = attachmentUploadTokens;
    }

    public List<String> getKeepAttachmentUuids() {
        return keepAttachmentUuids;
    }

    public void setKeepAttachmentUuids(List<String> keepAttachmentUuids) {
        this.keepAttachmentUuids = keepAttachmentUuids;
    }

    public boolean isSyncToContactBook() {
        return syncToContactBook;
    }

    public void setSyncToContactBook(boolean syncToContactBook) {
        this.syncToContactBook = syncToContactBook;
    }

    public boolean isCoverImageChanged() {
        return coverImageChanged;
    }

    public void setCoverImageChanged(boolean coverImageChanged) {
        this.coverImageChanged = coverImageChanged;
    }

    public String getContactPhone() {
        return contactPhone;
    }

    public void setContactPhone(String contactPhone) {
        this.contactPhone = contactPhone;
    }

    public String getCoverImage() {
        return coverImage;
    }

    public void setCoverImage(String coverImage) {
        this.coverImage = coverImage;
    }
}
