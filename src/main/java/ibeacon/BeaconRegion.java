/*
 * Describes one iBeacon to monitor by exact UUID, major and minor, created through create.
 * BeaconManager uses getId as the key for duplicate checks and last-seen times.
 */
package ibeacon;

/**
 * 一個要監測的 iBeacon：UUID、major、minor；id 為 "uuid_major_minor"。
 */
public class BeaconRegion {
    private final String uuid;
    private final int major;
    private final int minor;

    private BeaconRegion(String uuid, int major, int minor) {
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
    }

    public static BeaconRegion create(String uuid, int major, int minor) {
        return new BeaconRegion(uuid, major, minor);
    }

    public String getId() {
        // The id uses the UUID as given, so two regions that differ only in UUID case or dashes
        // get different ids yet match the same beacon.
        return uuid + "_" + major + "_" + minor;
    }

    /** 廣播的 UUID（不分大小寫、不計連字號）、major、minor 都相同時成立。 */
    boolean matches(String advUuid, int advMajor, int advMinor) {
        return uuid.replace("-", "").equalsIgnoreCase(advUuid.replace("-", ""))
                && major == advMajor && minor == advMinor;
    }
}
