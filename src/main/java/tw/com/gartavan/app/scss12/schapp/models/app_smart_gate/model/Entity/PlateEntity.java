/*
 * Holds one permanent plate record in seven string fields: uuid, plateNo, plateName, conUser,
 * conTime, modUser and modTime. The setters store what they are given with no validation or
 * formatting, so times keep whatever string form they were set in. Each field is null until set.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_smart_gate.model.Entity;

/**
 * 常駐車牌（permanentPlate）。
 */
public class PlateEntity {

    private String uuid;
    private String plateNo;
    private String plateName;
    private String conUser;
    private String conTime;
    private String modUser;
    private String modTime;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getPlateNo() {
        return plateNo;
    }

    public void setPlateNo(String plateNo) {
        this.plateNo = plateNo;
    }

    public String getPlateName() {
        return plateName;
    }

    public void setPlateName(String plateName) {
        this.plateName = plateName;
    }

    public String getConUser() {
        return conUser;
    }

    public void setConUser(String conUser) {
        this.conUser = conUser;
    }

    public String getConTime() {
        return conTime;
    }

    public void setConTime(String conTime) {
        this.conTime = conTime;
    }

    public String getModUser() {
        return modUser;
    }

    public void setModUser(String modUser) {
        this.modUser = modUser;
    }

    public String getModTime() {
        return modTime;
    }

    public void setModTime(String modTime) {
        this.modTime = modTime;
    }
}
