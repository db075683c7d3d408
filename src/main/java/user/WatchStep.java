/*
 * Holds one day's watch step summary as a mutable bean: overall steps, calories and distance, the
 * same figures split into run and walk parts, and six hourly series kept as Strings. Counts and
 * durations are ints and calories and distances floats, all 0 until set. Getters return fields as
 * stored with no derivation: nothing here computes totals from the run and walk parts or checks
 * that they add up.
 */
package user;

/**
 * One day of smart-watch step data for a student, stored by WatchStepDao.
 */
public class WatchStep {

    /**
     * Boxed Long so an unsaved record can carry a null id.
     */
    private Long id;
    private String stdid;
    /**
     * The calendar day as text, neither parsed nor checked.
     */
    private String calendar;
    /**
     * The overall figures are stored apart from the run and walk figures; e.g. setting runSteps to
     * 300 and walkSteps to 700 leaves step at its old value, not 1000.
     */
    private int step;
    /**
     * Floats hold single-precision values, so large calorie or distance figures keep only about
     * seven significant digits.
     */
    private float calories;
    private float distance;
    /**
     * The run group and the walk group below mirror each other field for field: steps, calories,
     * distance, duration.
     */
    private int runSteps;
    private float runCalories;
    private float runDistance;
    private int runDurationTime;
    private int walkSteps;
    private float walkCalories;
    private float walkDistance;
    private int walkDurationTime;
    /**
     * The six hourly String fields are opaque here; no method splits or checks them, so their
     * layout is set by whoever writes and reads them.
     */
    private String stepOneHourInfo;
    private String stepRunHourInfo;
    private String stepWalkHourInfo;
    private String hourDetails;
    private String runHourDetails;
    private String walkHourDetails;

    public WatchStep() {
    }

    /**
     * Twenty positional arguments in declaration order; adjacent int or float parameters can be
     * transposed without a compile error, so they must be passed in exactly this sequence.
     */
    public WatchStep(Long id, String stdid, String calendar, int step, float calories, float distance, int runSteps, float runCalories, float runDistance, int runDurationTime, int walkSteps, float walkCalories, float walkDistance, int walkDurationTime, String stepOneHourInfo, String stepRunHourInfo, String stepWalkHourInfo, String hourDetails, String runHourDetails, String walkHourDetails) {
        this.id = id;
        this.stdid = stdid;
        this.calendar = calendar;
        this.step = step;
        this.calories = calories;
        this.distance = distance;
        this.runSteps = runSteps;
        this.runCalories = runCalories;
        this.runDistance = runDistance;
        this.runDurationTime = runDurationTime;
        this.walkSteps = walkSteps;
        this.walkCalories = walkCalories;
        this.walkDistance = walkDistance;
        this.walkDurationTime = walkDurationTime;
        this.stepOneHourInfo = stepOneHourInfo;
        this.stepRunHourInfo = stepRunHourInfo;
        this.stepWalkHourInfo = stepWalkHourInfo;
        this.hourDetails = hourDetails;
        this.runHourDetails = runHourDetails;
        this.walkHourDetails = walkHourDetails;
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

    public int getStep() {
        return step;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public float getCalories() {
        return calories;
    }

    public void setCalories(float calories) {
        this.calories = calories;
    }

    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public int getRunSteps() {
        return runSteps;
    }

    public void setRunSteps(int runSteps) {
        this.runSteps = runSteps;
    }

    public float getRunCalories() {
        return runCalories;
    }

    public void setRunCalories(float runCalories) {
        this.runCalories = runCalories;
    }

    public float getRunDistance() {
        return runDistance;
    }

    public void setRunDistance(float runDistance) {
        this.runDistance = runDistance;
    }

    public int getRunDurationTime() {
        return runDurationTime;
    }

    public void setRunDurationTime(int runDurationTime) {
        this.runDurationTime = runDurationTime;
    }

    public int getWalkSteps() {
        return walkSteps;
    }

    public void setWalkSteps(int walkSteps) {
        this.walkSteps = walkSteps;
    }

    public float getWalkCalories() {
        return walkCalories;
    }

    public void setWalkCalories(float walkCalories) {
        this.walkCalories = walkCalories;
    }

    public float getWalkDistance() {
        return walkDistance;
    }

    public void setWalkDistance(float walkDistance) {
        this.walkDistance = walkDistance;
    }

    public int getWalkDurationTime() {
        return walkDurationTime;
    }

    public void setWalkDurationTime(int walkDurationTime) {
        this.walkDurationTime = walkDurationTime;
    }

    public String getStepOneHourInfo() {
        return stepOneHourInfo;
    }

    public void setStepOneHourInfo(String stepOneHourInfo) {
        this.stepOneHourInfo = stepOneHourInfo;
    }

    public String getStepRunHourInfo() {
        return stepRunHourInfo;
    }

    public void setStepRunHourInfo(String stepRunHourInfo) {
        this.stepRunHourInfo = stepRunHourInfo;
    }

    public String getStepWalkHourInfo() {
        return stepWalkHourInfo;
    }

    public void setStepWalkHourInfo(String stepWalkHourInfo) {
        this.stepWalkHourInfo = stepWalkHourInfo;
    }

    public String getHourDetails() {
        return hourDetails;
    }

    public void setHourDetails(String hourDetails) {
        this.hourDetails = hourDetails;
    }

    public String getRunHourDetails() {
        return runHourDetails;
    }

    public void setRunHourDetails(String runHourDetails) {
        this.runHourDetails = runHourDetails;
    }

    public String getWalkHourDetails() {
        return walkHourDetails;
    }

    public void setWalkHourDetails(String walkHourDetails) {
        this.walkHourDetails = walkHourDetails;
    }

}
