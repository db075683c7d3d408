/*
 * Holds one carousel photo: its own uuid and the upload auth uuid used to fetch the image, through
 * plain getters and setters.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_smart_gate.model.Entity;

/**
 * 輪播照片（photoCarousel），以上傳授權 uuid 取圖。
 */
public class PhotoEntity {

    private String uuid;
    private String uploadAuthUuid;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getUploadAuthUuid() {
        return uploadAuthUuid;
    }

    public void setUploadAuthUuid(String uploadAuthUuid) {
        this.uploadAuthUuid = uploadAuthUuid;
    }
}
