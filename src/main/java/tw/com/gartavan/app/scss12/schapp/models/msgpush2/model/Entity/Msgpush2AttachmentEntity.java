/*
 * An announcement attachment: its uuid, file name and the token used to download it.
 * Msgpush2SaveParam copies each attachment's uuid into its keep list when it loads an
 * announcement.
 */
package tw.com.gartavan.app.scss12.schapp.models.msgpush2.model.Entity;

/**
 * 公告附件：uuid、檔名與下載用 token。
 */
public class Msgpush2AttachmentEntity {

    private String uuid;
    private String name;
    private String downloadToken;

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

    public String getDownloadToken() {
        return downloadToken;
    }

    public void setDownloadToken(String downloadToken) {
        this.downloadToken = downloadToken;
    }
}
