/*
 * Plain holder for one selectable classroom: its IoT structure id, room id and display name, each
 * null until its setter is called, with no checks or derived values.
 */
package tw.com.gartavan.app.scss12.schapp.models.ems.app_lamp.model.Entity;

/**
 * 可選的教室：IoT 結構、房間與教室名稱。
 */
public class ClassroomEntity {

    private String structureId;
    private String roomId;
    private String classroomName;

    public String getStructureId() {
        return structureId;
    }

    public void setStructureId(String structureId) {
        this.structureId = structureId;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getClassroomName() {
        return classroomName;
    }

    public void setClassroomName(String classroomName) {
        this.classroomName = classroomName;
    }
}
