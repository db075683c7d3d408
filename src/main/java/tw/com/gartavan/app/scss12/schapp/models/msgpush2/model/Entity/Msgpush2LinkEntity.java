/*
 * A reference link on an announcement: a URL and its description.
 */
package tw.com.gartavan.app.scss12.schapp.models.msgpush2.model.Entity;

/**
 * 公告的參考網址：網址與說明。
 */
public class Msgpush2LinkEntity {

    private String url;
    private String description;

    public Msgpush2LinkEntity() {
    }

    /**
     * Takes the description first and the URL second, the reverse of the field order. Arguments
     * passed the wrong way round still compile.
     */
    public Msgpush2LinkEntity(String description, String url) {
        this.description = description;
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
