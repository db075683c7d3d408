/*
 * Keeps one process-wide copy of the current user's msgpush2 identity, category lists and approval
 * setting, shared by every caller of getInstance. applyContext fills the identity fields from a
 * context entity, setCategories and setApprovalSetting fill the rest, and the getters read them
 * back. Null inputs become defaults: empty strings, the UNKNOWN role, empty lists. No method
 * resets the fields, so values persist until the next apply or set call.
 */
package app.msgpush22;

import app.core.AppLog;

import java.util.ArrayList;
import java.util.Collections;

import tw.com.gartavan.app.scss12.schapp.models.msgpush2.model.Entity.Msgpush2ApprovalSettingEntity;
import tw.com.gartavan.app.scss12.schapp.models.msgpush2.model.Entity.Msgpush2CategoryEntity;
import tw.com.gartavan.app.scss12.schapp.models.msgpush2.model.Entity.Msgpush2ContextEntity;

/**
 * msgpush2 身份與分類共用上下文（執行緒安全單例）。
 * <p>
 * <b>不持有任何 Android 型別（Activity/Context/View）</b>。
 */
public final class MsgpushContextHolder {

    /**
     * volatile so the double-checked lazy creation in getInstance publishes a fully constructed
     * holder to other threads.
     */
    private static volatile MsgpushContextHolder instance;

    private MsgpushRole role = MsgpushRole.UNKNOWN;
    private String personUuid = "";
    private String name = "";
    private String deptName = "";
    private String schno = "";
    private String classUuid = "";
    private String className = "";
    /**
     * Raw lists expected to hold Msgpush2CategoryEntity items; findCategoryName casts each
     * element, so another element type throws ClassCastException on lookup.
     */
    private java.util.List categories = new ArrayList<>();
    private java.util.List extraCategories = new ArrayList<>();
    /**
     * Null until setApprovalSetting is called; requiresApproval and isPinned treat null as false.
     */
    private Msgpush2ApprovalSettingEntity approvalSetting;

    private MsgpushContextHolder() {
    }

    /**
     * The outer check skips the lock once the holder exists; the inner check stops two threads
     * that both saw null from each creating one.
     */
    public static MsgpushContextHolder getInstance() {
        if (instance == null) {
            synchronized (MsgpushContextHolder.class) {
                if (instance == null) {
                    instance = new MsgpushContextHolder();
                }
            }
        }
        return instance;
    }

    // ─── Setters ────────────────────────────────────────────────

    public void applyContext(Msgpush2ContextEntity e) {
        // A null entity leaves every current field untouched rather than clearing it.
        if (e == null) return;
        // Every identity field is overwritten, so a value missing from the new entity replaces an
        // old value with "" or UNKNOWN rather than keeping it.
        this.role = e.getRole() != null ? e.getRole() : MsgpushRole.UNKNOWN;
        this.personUuid = orEmpty(e.getPersonUuid());
        this.name = orEmpty(e.getName());
        this.deptName = orEmpty(e.getDeptName());
        this.schno = orEmpty(e.getSchno());
        this.classUuid = orEmpty(e.getClassUuid());
        this.className = orEmpty(e.getClassName());
        // NOTE: 不印出 name/schno/personUuid 等 PII。
        AppLog.info("Msgpush2Context", "context applied, role=" + role.getValue());
    }

    public void setCategories(java.util.List categories,
                              java.util.List extraCategories) {
        // Stores the caller's list itself, so later changes the caller makes to it show through
        // getCategories.
        this.categories = categories != null ? categories : new ArrayList<>();
        this.extraCategories = extraCategories != null ? extraCategories : new ArrayList<>();
    }

    public void setApprovalSetting(Msgpush2ApprovalSettingEntity approvalSetting) {
        this.approvalSetting = approvalSetting;
    }

    // ─── Getters ────────────────────────────────────────────────

    public MsgpushRole getRole() { return role; }
    public String getPersonUuid() { return personUuid; }
    public String getName() { return name; }
    public String getClassUuid() { return classUuid; }

    /**
     * Read-only views over the stored lists; writes through them throw
     * UnsupportedOperationException.
     */
    public java.util.List getCategories() { return Collections.unmodifiableList(categories); }
    public java.util.List getExtraCategories() { return Collections.unmodifiableList(extraCategories); }

    public boolean hasRole() { return role != MsgpushRole.UNKNOWN; }
    public boolean requiresApproval() {
        return approvalSetting != null && approvalSetting.isRequiresApprovalForEditor();
    }

    public String getCategoryName(String categoryUuid) {
        return findCategoryName(categories, categoryUuid);
    }

    public String findExtraCategoryName(String categoryUuid) {
        return findCategoryName(extraCategories, categoryUuid);
    }

    /**
     * Linear scan returning the first match's name; a null uuid or no match gives null. Example:
     * with categories whose uuids are "a" and "b", looking up "b" returns the second one's name.
     */
    private String findCategoryName(java.util.List list, String uuid) {
        if (uuid == null) return null;
        for (Object o : list) {
            Msgpush2CategoryEntity c = (Msgpush2CategoryEntity) o;
            if (uuid.equals(c.getUuid())) return c.getName();
        }
        return null;
    }

    public boolean isPinned() {
        // Reads the field once into a local so the null check and the call see the same object.
        Msgpush2ApprovalSettingEntity setting = approvalSetting;
        return setting != null && setting.isPinnedSettingEnabled();
    }

    /**
     * Whether a new announcement starts pinned: it does not; the user pins it where isPinned
     * allows pinning.
     */
    public boolean isDefaultPinned() {
        return false;
    }

    private static String orEmpty(String s) {
        return s != null ? s : "";
    }
}
