/*
 * A selectable audience group that pairs a group code with a display label. Lists of these fill
 * the school-wide, department and position choices in Msgpush2AudienceOptionsEntity.
 */
package tw.com.gartavan.app.scss12.schapp.models.msgpush2.model.Entity;

/**
 * 推播對象群組（全校、處室、職務）。
 */
public class Msgpush2AudienceGroupEntity {

    private String groupCode;
    private String label;

    public String getGroupCode() {
        return groupCode;
    }

    public void setGroupCode(String groupCode) {
        this.groupCode = groupCode;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
