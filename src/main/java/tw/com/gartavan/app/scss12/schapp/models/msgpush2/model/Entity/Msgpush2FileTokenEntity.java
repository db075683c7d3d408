/*
 * Pairs the token obtained by uploading a file with that file's name.
 */
package tw.com.gartavan.app.scss12.schapp.models.msgpush2.model.Entity;

/**
 * 上傳檔案取得的 token。
 */
public class Msgpush2FileTokenEntity {

    private String token;
    private String fileName;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
