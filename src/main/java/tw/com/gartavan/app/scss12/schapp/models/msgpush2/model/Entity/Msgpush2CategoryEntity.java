/*
 * A category or level that announcements can carry, with a uuid, name, status and two flags, one
 * for default and one for query tag.
 */
package tw.com.gartavan.app.scss12.schapp.models.msgpush2.model.Entity;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * 公告類別或等級。
 */
public class Msgpush2CategoryEntity {

    private String uuid;
    private String name;
    private String status;
    private boolean isDefault;
    private boolean isQueryTag;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isDefault() {
        return isDefault;
    }

    /**
     * The explicit name is needed because the setter name gives Jackson the property "default", so
     * a JSON field named isDefault would otherwise not bind.
     */
    @JsonProperty("isDefault")
    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public boolean isQueryTag() {
        return isQueryTag;
    }

    /**
     * Same reason as for isDefault: without the annotation, the JSON field isQueryTag would not
     * reach this setter.
     */
    @JsonProperty("isQueryTag")
    public void setQueryTag(boolean isQueryTag) {
        this.isQueryTag = isQueryTag;
    }
}
