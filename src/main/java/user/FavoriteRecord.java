/*
 * One favorite row, mapped to StdFavoriteDao in DaoSession2. It keeps two student references,
 * stdUuid and stdCode, plus free-text reason, and nothing here checks that the two references
 * agree or that a user has at most one record per student.
 */
package user;

/**
 * A student the user marked as a favorite, with the reason, stored by StdFavoriteDao.
 */
public class FavoriteRecord {

    private Long id;
    private String userUuid;
    private String stdUuid;
    private String stdCode;
    private String reason;

    public FavoriteRecord() {
    }

    /**
     * userUuid, stdUuid, stdCode and reason are four Strings in a row, so a swapped pair compiles
     * unnoticed.
     */
    public FavoriteRecord(Long id, String userUuid, String stdUuid, String stdCode, String reason) {
        this.id = id;
        this.userUuid = userUuid;
        this.stdUuid = stdUuid;
        this.stdCode = stdCode;
        this.reason = reason;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUserUuid() {
        return userUuid;
    }

    public void setUserUuid(String userUuid) {
        this.userUuid = userUuid;
    }

    public String getStdUuid() {
        return stdUuid;
    }

    public void setStdUuid(String stdUuid) {
        this.stdUuid = stdUuid;
    }

    public String getStdCode() {
        return stdCode;
    }

    public void setStdCode(String stdCode) {
        this.stdCode = stdCode;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

}
