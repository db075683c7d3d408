/*
 * Carries the editor approval flag and the pinning flag, together with the external announcement
 * web settings, as one object. The three-argument constructor sets all of them at once.
 */
package tw.com.gartavan.app.scss12.schapp.models.msgpush2.model.Entity;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * 審核與置頂設定，含外部公告網頁設定。
 */
public class Msgpush2ApprovalSettingEntity {

    private boolean requiresApprovalForEditor;
    private boolean isPinnedSettingEnabled;
    private Msgpush2ExternalWebEntity externalWeb;

    public Msgpush2ApprovalSettingEntity() {
    }

    public Msgpush2ApprovalSettingEntity(boolean requiresApprovalForEditor, boolean isPinnedSettingEnabled,
                                         Msgpush2ExternalWebEntity externalWeb) {
        this.requiresApprovalForEditor = requiresApprovalForEditor;
        this.isPinnedSettingEnabled = isPinnedSettingEnabled;
        this.externalWeb = externalWeb;
    }

    public boolean isRequiresApprovalForEditor() {
        return requiresApprovalForEditor;
    }

    public void setRequiresApprovalForEditor(boolean requiresApprovalForEditor) {
        this.requiresApprovalForEditor = requiresApprovalForEditor;
    }

    public boolean isPinnedSettingEnabled() {
        return isPinnedSettingEnabled;
    }

    /**
     * The explicit JSON name keeps the "is" prefix. Without it Jackson would derive
     * "pinnedSettingEnabled" from the setter name, and a JSON field named isPinnedSettingEnabled
     * would not bind to this field.
     */
    @JsonProperty("isPinnedSettingEnabled")
    public void setPinnedSettingEnabled(boolean isPinnedSettingEnabled) {
        this.isPinnedSettingEnabled = isPinnedSettingEnabled;
    }

    public Msgpush2ExternalWebEntity getExternalWeb() {
        return externalWeb;
    }

    public void setExternalWeb(Msgpush2ExternalWebEntity externalWeb) {
        this.externalWeb = externalWeb;
    }
}
