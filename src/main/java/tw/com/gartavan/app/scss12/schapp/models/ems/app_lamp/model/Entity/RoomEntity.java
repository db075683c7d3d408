/*
 * Plain mutable record of one room: its id and display name, both null until set, with no other
 * logic.
 */
package tw.com.gartavan.app.scss12.schapp.models.ems.app_lamp.model.Entity;

/**
 * IoT 結構下的一個房間。
 */
public class RoomEntity {

    private String roomId;
    private String name;

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
