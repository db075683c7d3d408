/*
 * Holds one marquee entry, its uuid and text, through plain getters and setters; both stay null
 * until set.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_smart_gate.model.Entity;

/**
 * 跑馬燈文字（marqueeText）。
 */
public class MarqueeEntity {

    private String uuid;
    private String text;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
