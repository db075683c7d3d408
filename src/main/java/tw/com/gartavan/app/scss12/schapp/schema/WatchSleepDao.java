/*
 * Stores WatchSleep objects as rows of the WATCH_SLEEP SQLite table through greenDAO's
 * AbstractDao, which calls every method here. createTable and dropTable manage the schema. On a
 * write, the base class fills the statement's parameters through a bindValues overload and then
 * passes the new row id to updateKeyAfterInsert. On a read, it calls readKey or a readEntity
 * method with a cursor and a column offset. The Long id and String fields may be null and go to
 * nullable columns, while each int field goes to a NOT NULL INTEGER column and is always written.
 */
package tw.com.gartavan.app.scss12.schapp.schema;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;

import user.DaoSession2;
import user.WatchSleep;

import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "WATCH_SLEEP".
*/
public class WatchSleepDao extends AbstractDao<WatchSleep, Long> {

    /**
     * The name greenDAO reports for the table; createTable and dropTable each spell the same name
     * out as a literal, so renaming the table means changing all three.
     */
    public static final String TABLENAME = "WATCH_SLEEP";

    /**
     * Properties of entity WatchSleep, with their column names.
     */
    public static class Properties {
        /**
         * The leading numbers follow the column order in createTable and the read order in readEntity. The
         * binding indexes in bindValues are these numbers plus one, so reordering one list means
         * reordering all of them.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Stdid = new Property(1, String.class, "stdid", false, "STDID");
        public final static Property Calendar = new Property(2, String.class, "calendar", false, "CALENDAR");
        public final static Property LightTime = new Property(3, int.class, "lightTime", false, "LIGHT_TIME");
        public final static Property AwakeTime = new Property(4, int.class, "awakeTime", false, "AWAKE_TIME");
        public final static Property AwakeCount = new Property(5, int.class, "awakeCount", false, "AWAKE_COUNT");
        public final static Property BeginTime = new Property(6, int.class, "beginTime", false, "BEGIN_TIME");
        public final static Property EndTime = new Property(7, int.class, "endTime", false, "END_TIME");
        public final static Property SleepTotalTime = new Property(8, int.class, "sleepTotalTime", false, "SLEEP_TOTAL_TIME");
        public final static Property DurationTimeArray = new Property(9, String.class, "durationTimeArray", false, "DURATION_TIME_ARRAY");
        public final static Property SleepStatueArray = new Property(10, String.class, "sleepStatueArray", false, "SLEEP_STATUE_ARRAY");
        public final static Property TimePointArray = new Property(11, String.class, "timePointArray", false, "TIME_POINT_ARRAY");
    };


    /**
     * Hands both arguments to AbstractDao, which takes the table and column setup from config and
     * keeps the session.
     */
    public WatchSleepDao(DaoConfig config, DaoSession2 daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, the SQL begins CREATE TABLE IF NOT EXISTS "WATCH_SLEEP" and does
        // nothing when the table already exists; with false, it fails on an existing table.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // AUTOINCREMENT on _id lets SQLite assign the key when the id parameter is NULL and stops
        // it from reusing the ids of deleted rows; the NOT NULL int columns let readEntity read
        // them without an isNull check.
        db.execSQL("CREATE TABLE " + constraint + "\"WATCH_SLEEP\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"STDID\" TEXT," + // 1: stdid
                "\"CALENDAR\" TEXT," + // 2: calendar
                "\"LIGHT_TIME\" INTEGER NOT NULL ," + // 3: lightTime
                "\"AWAKE_TIME\" INTEGER NOT NULL ," + // 4: awakeTime
                "\"AWAKE_COUNT\" INTEGER NOT NULL ," + // 5: awakeCount
                "\"BEGIN_TIME\" INTEGER NOT NULL ," + // 6: beginTime
                "\"END_TIME\" INTEGER NOT NULL ," + // 7: endTime
                "\"SLEEP_TOTAL_TIME\" INTEGER NOT NULL ," + // 8: sleepTotalTime
                "\"DURATION_TIME_ARRAY\" TEXT," + // 9: durationTimeArray
                "\"SLEEP_STATUE_ARRAY\" TEXT," + // 10: sleepStatueArray
                "\"TIME_POINT_ARRAY\" TEXT);"); // 11: timePointArray
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, the SQL is DROP TABLE "WATCH_SLEEP", which throws if the table is
        // absent; either way, every stored row is lost.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"WATCH_SLEEP\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, WatchSleep entity) {
        // The statement is reused from one entity to the next, and null fields below are skipped
        // rather than bound, so clearing first resets every parameter to NULL; without it, a
        // skipped slot would keep the previous entity's value.
        stmt.clearBindings();
 
        // A null id leaves parameter 1 NULL, so SQLite generates the key on insert; an id that is
        // set is written as given.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String stdid = entity.getStdid();
        if (stdid != null) {
            stmt.bindString(2, stdid);
        }
 
        String calendar = entity.getCalendar();
        if (calendar != null) {
            stmt.bindString(3, calendar);
        }
        // These six int fields can't be null, so they are bound on every call; each is widened to
        // long for bindLong and read back with getInt.
        stmt.bindLong(4, entity.getLightTime());
        stmt.bindLong(5, entity.getAwakeTime());
        stmt.bindLong(6, entity.getAwakeCount());
        stmt.bindLong(7, entity.getBeginTime());
        stmt.bindLong(8, entity.getEndTime());
        stmt.bindLong(9, entity.getSleepTotalTime());
 
        String durationTimeArray = entity.getDurationTimeArray();
        if (durationTimeArray != null) {
            stmt.bindString(10, durationTimeArray);
        }
 
        String sleepStatueArray = entity.getSleepStatueArray();
        if (sleepStatueArray != null) {
            stmt.bindString(11, sleepStatueArray);
        }
 
        String timePointArray = entity.getTimePointArray();
        if (timePointArray != null) {
            stmt.bindString(12, timePointArray);
        }
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, WatchSleep entity) {
        // This uses the same parameter order and the same skipping of null fields as the SQLiteStatement bindValues.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String stdid = entity.getStdid();
        if (stdid != null) {
            stmt.bindString(2, stdid);
        }
 
        String calendar = entity.getCalendar();
        if (calendar != null) {
            stmt.bindString(3, calendar);
        }
        stmt.bindLong(4, entity.getLightTime());
        stmt.bindLong(5, entity.getAwakeTime());
        stmt.bindLong(6, entity.getAwakeCount());
        stmt.bindLong(7, entity.getBeginTime());
        stmt.bindLong(8, entity.getEndTime());
        stmt.bindLong(9, entity.getSleepTotalTime());
 
        String durationTimeArray = entity.getDurationTimeArray();
        if (durationTimeArray != null) {
            stmt.bindString(10, durationTimeArray);
        }
 
        String sleepStatueArray = entity.getSleepStatueArray();
        if (sleepStatueArray != null) {
            stmt.bindString(11, sleepStatueArray);
        }
 
        String timePointArray = entity.getTimePointArray();
        if (timePointArray != null) {
            stmt.bindString(12, timePointArray);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the cursor index of this entity's first column: with offset 3, the id comes
        // from column 3 and timePointArray from column 14. A NULL key column gives null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override    
    public WatchSleep readEntity(Cursor cursor, int offset) {
        // Arguments are matched by position, so they must stay in the order of WatchSleep's
        // constructor; nullable columns go through isNull so that a NULL comes back as null, while
        // the NOT NULL int columns are read directly.
        WatchSleep entity = new WatchSleep(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // stdid
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // calendar
            cursor.getInt(offset + 3), // lightTime
            cursor.getInt(offset + 4), // awakeTime
            cursor.getInt(offset + 5), // awakeCount
            cursor.getInt(offset + 6), // beginTime
            cursor.getInt(offset + 7), // endTime
            cursor.getInt(offset + 8), // sleepTotalTime
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // durationTimeArray
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // sleepStatueArray
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11) // timePointArray
        );
        return entity;
    }
    
    @Override
    protected final Long updateKeyAfterInsert(WatchSleep entity, long rowId) {
        // Writes the row id SQLite assigned back into the entity, so getKey and hasKey see it
        // afterwards; the first insert into a newly created table gets row id 1, and the entity's
        // id becomes 1.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(WatchSleep entity) {
        // Returns null both for a null entity and for an entity whose id is still null.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public void readEntity(Cursor cursor, WatchSleep entity, int offset) {
        // Overwrites every field of an existing entity, id included, from the same column
        // positions the constructor-based readEntity uses, so the two methods must change
        // together.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setStdid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setCalendar(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setLightTime(cursor.getInt(offset + 3));
        entity.setAwakeTime(cursor.getInt(offset + 4));
        entity.setAwakeCount(cursor.getInt(offset + 5));
        entity.setBeginTime(cursor.getInt(offset + 6));
        entity.setEndTime(cursor.getInt(offset + 7));
        entity.setSleepTotalTime(cursor.getInt(offset + 8));
        entity.setDurationTimeArray(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setSleepStatueArray(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setTimePointArray(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
    }

    @Override
    public boolean hasKey(WatchSleep entity) {
        // Unlike getKey, this dereferences entity, so the caller must pass a non-null one; the
        // result turns true once the id is set, either by the caller or by updateKeyAfterInsert.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true tells the base class that WatchSleep objects may be changed in place, as
        // updateKeyAfterInsert and the three-argument readEntity do.
        return true;
    }
    
}
