/*
 * Holds one night's watch sleep summary as a mutable bean: scalar totals as ints and three series
 * as undecoded Strings. The no-argument constructor followed by setters reaches the same state as
 * the all-fields constructor. Getters return fields as stored, with no conversion or check, and
 * int fields read 0 until they are set.
 */
package user;

/**
 * One night of smart-watch sleep data for a student, stored by WatchSleepDao.
 */
public class WatchSleep {

    /**
     * Boxed Long so a record can exist without an id; it stays null until one is assigned.
     */
    private Long id;
    private String stdid;
    /**
     * The calendar day as text; its format is not checked here.
     */
    private String calendar;
    /**
     * The duration and time values are plain ints with no unit conversion here; whatever units the
     * source delivers are kept as is.
     */
    private int lightTime;
    private int awakeTime;
    private int awakeCount;
    /**
     * beginTime and endTime are stored independently; nothing here makes end follow begin or makes
     * sleepTotalTime match their span.
     */
    private int beginTime;
    private int endTime;
    private int sleepTotalTime;
    /**
     * The three array fields are kept as raw Strings and never split or parsed in this class, so
     * callers must decode them themselves.
     */
    private String durationTimeArray;
    private String sleepStatueArray;
    private String timePointArray;

    public WatchSleep() {
    }

    /**
     * Parameters map one to one onto fields in declaration order; several int arguments sit side
     * by side, and swapping two of them compiles without error.
     */
    public WatchSleep(Long id, String stdid, String calendar, int lightTime, int awakeTime, int awakeCount, int beginTime, int endTime, int sleepTotalTime, String durationTimeArray, String sleepStatueArray, String timePointArray) {
        this.id = id;
        this.stdid = stdid;
        this.calendar = calendar;
        this.lightTime = lightTime;
        this.awakeTime = awakeTime;
        this.awakeCount = awakeCount;
        this.beginTime = beginTime;
        this.endTime = endTime;
        this.sleepTotalTime = sleepTotalTime;
        this.durationTimeArray = durationTimeArray;
        this.sleepStatueArray = sleepStatueArray;
        this.timePointArray = timePointArray;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getStdid() {
        return stdid;
    }

    public void setStdid(String stdid) {
        this.stdid = stdid;
    }

    public String getCalendar() {
        return calendar;
    }

    public void setCalendar(String calendar) {
        this.calendar = calendar;
    }

    public int getLightTime() {
        return lightTime;
    }

    public void setLightTime(int lightTime) {
        this.lightTime = lightTime;
    }

    public int getAwakeTime() {
        return awakeTime;
    }

    public void setAwakeTime(int awakeTime) {
        this.awakeTime = awakeTime;
    }

    public int getAwakeCount() {
        return awakeCount;
    }

    public void setAwakeCount(int awakeCount) {
        this.awakeCount = awakeCount;
    }

    public int getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(int beginTime) {
        this.beginTime = beginTime;
    }

    public int getEndTime() {
        return endTime;
    }

    public void setEndTime(int endTime) {
        this.endTime = endTime;
    }

    public int getSleepTotalTime() {
        return sleepTotalTime;
    }

    public void setSleepTotalTime(int sleepTotalTime) {
        this.sleepTotalTime = sleepTotalTime;
    }

    public String getDurationTimeArray() {
        return durationTimeArray;
    }

    public void setDurationTimeArray(String durationTimeArray) {
        this.durationTimeArray = durationTimeArray;
    }

    public String getSleepStatueArray() {
        return sleepStatueArray;
    }

    public void setSleepStatueArray(String sleepStatueArray) {
        this.sleepStatueArray = sleepStatueArray;
    }

    public String getTimePointArray() {
        return timePointArray;
    }

    public void setTimePointArray(String timePointArray) {
        this.timePointArray = timePointArray;
    }

}
