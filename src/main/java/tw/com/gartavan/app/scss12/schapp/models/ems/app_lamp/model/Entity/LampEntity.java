/*
 * Plain mutable record of one lamp: device id, name and room id as strings, plus online and on
 * flags that both start false.
 */
package tw.com.gartavan.app.scss12.schapp.models.ems.app_lamp.model.Entity;

/**
 * 教室中的一盞燈（OnOff 裝置）。
 */
public class LampEntity {

    private String deviceId;
    private String name;
    private String roomId;
    /**
     * Set independently of isOnline; nothing here stops a lamp being marked on while offline.
     */
    private boolean isOnline;
    private boolean isOn;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public boolean getIsOnline() {
        return isOnline;
    }

    public void setIsOnline(boolean isOnline) {
        this.isOnline = isOnline;
    }

    public boolean getIsOn() {
        return isOn;
    }

    public void setIsOn(boolean isOn) {
        this.isOn = isOn;
    }
}
