/*
 * Holds the parking permit switch and its uuid through plain getters and setters.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_smart_gate.model.Entity;

/**
 * 停車許可開關（parkingPermit）。
 */
public class ParkingPermitEntity {

    private String uuid;
    /**
     * A Boolean object, so null, when never set, is a third state beside true and false.
     */
    private Boolean permit;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public Boolean getPermit() {
        return permit;
    }

    public void setPermit(Boolean permit) {
        this.permit = permit;
    }
}
