/*
 * Groups the gate board settings, one marquee entry and a photo list, through plain getters and
 * setters with no checks.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_smart_gate.model.Entity;

import java.util.List;

/**
 * 校門看板設定：跑馬燈與輪播照片。
 */
public class GateConfigEntity {

    private MarqueeEntity marqueeItem;
    /**
     * A raw List, so the compiler does not check its element type.
     */
    private List photoList;

    public MarqueeEntity getMarqueeItem() {
        return marqueeItem;
    }

    public void setMarqueeItem(MarqueeEntity marqueeItem) {
        this.marqueeItem = marqueeItem;
    }

    public List getPhotoList() {
        return photoList;
    }

    public void setPhotoList(List photoList) {
        this.photoList = photoList;
    }
}
