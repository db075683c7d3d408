/*
 * Holds one gate camera record (uuid, display name and IP string) through plain getters and
 * setters with no checks; each field stays null until set.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_smart_gate.model.Entity;

/**
 * 校門現場攝影機（siteCameraIp）。
 */
public class CameraEntity {

    private String uuid;
    private String cameraName;
    private String cameraIp;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getCameraName() {
        return cameraName;
    }

    public void setCameraName(String cameraName) {
        this.cameraName = cameraName;
    }

    public String getCameraIp() {
        return cameraIp;
    }

    public void setCameraIp(String cameraIp) {
        this.cameraIp = cameraIp;
    }
}
