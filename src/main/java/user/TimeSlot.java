/*
 * Represents one class period as a mutable bean; start and end times are Strings kept as given,
 * and the order is a primitive int.
 */
package user;

/**
 * 一節課的時段：節次、名稱與起訖時間。
 */
public class TimeSlot {

    /**
     * Primitive int, so a slot built with the no-argument constructor reads 0 until it is set.
     */
    private int absOrder;
    private String name;
    private String startTime;
    private String endTime;

    public TimeSlot() {
    }

    public TimeSlot(int absOrder, String name, String startTime, String endTime) {
        this.absOrder = absOrder;
        this.name = name;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public int getAbsOrder() {
        return absOrder;
    }

    public void setAbsOrder(int absOrder) {
        this.absOrder = absOrder;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

}
