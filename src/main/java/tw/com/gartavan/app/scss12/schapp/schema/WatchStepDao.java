/*
 * Stores WatchStep objects as rows of the 20-column WATCH_STEP SQLite table through greenDAO's
 * AbstractDao, which calls every method here. createTable and dropTable manage the schema. On a
 * write, the base class fills parameters through a bindValues overload, then passes the new row id
 * to updateKeyAfterInsert. On a read, it calls readKey or a readEntity method with a cursor and a
 * column offset. int fields map to NOT NULL INTEGER columns and float fields to NOT NULL REAL
 * columns, and both are always written; the Long id and the String fields go to nullable columns
 * and stay NULL when null.
 */
package tw.com.gartavan.app.scss12.schapp.schema;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;

import user.DaoSession2;
import user.WatchStep;

import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "WATCH_STEP".
*/
public class WatchStepDao extends AbstractDao<WatchStep, Long> {

    /**
     * The name greenDAO reports for the table; createTable and dropTable each spell the same name
     * out as a literal, so renaming the table means changing all three.
     */
    public static final String TABLENAME = "WATCH_STEP";

    /**
     * Properties of entity WatchStep, with their column names.
     */
    public static class Properties {
        /**
         * The leading numbers, 0 through 19, follow the column order in createTable and the read
         * order in readEntity. The binding indexes in bindValues are these numbers plus one, so a column
         * inserted in the middle shifts every later index in all four places.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Stdid = new Property(1, String.class, "stdid", false, "STDID");
        public final static Property Calendar = new Property(2, String.class, "calendar", false, "CALENDAR");
        public final static Property Step = new Property(3, int.class, "step", false, "STEP");
        public final static Property Calories = new Property(4, float.class, "calories", false, "CALORIES");
        public final static Property Distance = new Property(5, float.class, "distance", false, "DISTANCE");
        public final static Property RunSteps = new Property(6, int.class, "runSteps", false, "RUN_STEPS");
        public final static Property RunCalories = new Property(7, float.class, "runCalories", false, "RUN_CALORIES");
        public final static Property RunDistance = new Property(8, float.class, "runDistance", false, "RUN_DISTANCE");
        public final static Property RunDurationTime = new Property(9, int.class, "runDurationTime", false, "RUN_DURATION_TIME");
        public final static Property WalkSteps = new Property(10, int.class, "walkSteps", false, "WALK_STEPS");
        public final static Property WalkCalories = new Property(11, float.class, "walkCalories", false, "WALK_CALORIES");
        public final static Property WalkDistance = new Property(12, float.class, "walkDistance", false, "WALK_DISTANCE");
        public final static Property WalkDurationTime = new Property(13, int.class, "walkDurationTime", false, "WALK_DURATION_TIME");
        public final static Property StepOneHourInfo = new Property(14, String.class, "stepOneHourInfo", false, "STEP_ONE_HOUR_INFO");
        public final static Property StepRunHourInfo = new Property(15, String.class, "stepRunHourInfo", false, "STEP_RUN_HOUR_INFO");
        public final static Property StepWalkHourInfo = new Property(16, String.class, "stepWalkHourInfo", false, "STEP_WALK_HOUR_INFO");
        public final static Property HourDetails = new Property(17, String.class, "hourDetails", false, "HOUR_DETAILS");
        public final static Property RunHourDetails = new Property(18, String.class, "runHourDetails", false, "RUN_HOUR_DETAILS");
        public final static Property WalkHourDetails = new Property(19, String.class, "walkHourDetails", false, "WALK_HOUR_DETAILS");
    };


    /**
     * Hands both arguments to AbstractDao, which takes the table and column setup from config and
     * keeps the session.
     */
    public WatchStepDao(DaoConfig config, DaoSession2 daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, the SQL begins CREATE TABLE IF NOT EXISTS "WATCH_STEP" and does
        // nothing when the table already exists; with false, it throws on an existing table.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Each float field gets a REAL column, which SQLite stores as an 8-byte floating point
        // value, so the widened value from bindDouble is kept in full. AUTOINCREMENT on _id makes
        // SQLite assign the key when the id parameter is NULL and keeps it from reusing the ids of
        // deleted rows. The NOT NULL int and float columns let readEntity read them with no isNull
        // check.
        db.execSQL("CREATE TABLE " + constraint + "\"WATCH_STEP\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"STDID\" TEXT," + // 1: stdid
                "\"CALENDAR\" TEXT," + // 2: calendar
                "\"STEP\" INTEGER NOT NULL ," + // 3: step
                "\"CALORIES\" REAL NOT NULL ," + // 4: calories
                "\"DISTANCE\" REAL NOT NULL ," + // 5: distance
                "\"RUN_STEPS\" INTEGER NOT NULL ," + // 6: runSteps
                "\"RUN_CALORIES\" REAL NOT NULL ," + // 7: runCalories
                "\"RUN_DISTANCE\" REAL NOT NULL ," + // 8: runDistance
                "\"RUN_DURATION_TIME\" INTEGER NOT NULL ," + // 9: runDurationTime
                "\"WALK_STEPS\" INTEGER NOT NULL ," + // 10: walkSteps
                "\"WALK_CALORIES\" REAL NOT NULL ," + // 11: walkCalories
                "\"WALK_DISTANCE\" REAL NOT NULL ," + // 12: walkDistance
                "\"WALK_DURATION_TIME\" INTEGER NOT NULL ," + // 13: walkDurationTime
                "\"STEP_ONE_HOUR_INFO\" TEXT," + // 14: stepOneHourInfo
                "\"STEP_RUN_HOUR_INFO\" TEXT," + // 15: stepRunHourInfo
                "\"STEP_WALK_HOUR_INFO\" TEXT," + // 16: stepWalkHourInfo
                "\"HOUR_DETAILS\" TEXT," + // 17: hourDetails
                "\"RUN_HOUR_DETAILS\" TEXT," + // 18: runHourDetails
                "\"WALK_HOUR_DETAILS\" TEXT);"); // 19: walkHourDetails
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, the SQL is DROP TABLE "WATCH_STEP", which throws if the table is
        // absent; either way, every stored row is lost.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"WATCH_STEP\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, WatchStep entity) {
        // The statement is reused from one entity to the next, and the null fields below are
        // skipped rather than bound, so clearing first resets all 20 parameters to NULL; without
        // it, a skipped slot would keep the previous entity's value.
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
        // step and the other int fields are primitives, so they are bound on every call with no
        // null check; bindLong widens each one to long, and getInt reads it back unchanged.
        stmt.bindLong(4, entity.getStep());
        // Widening a float to a double is exact, and readEntity narrows it back with getFloat, so the value
        // round-trips unchanged. For example, 0.1f is stored as about 0.10000000149 and reads back
        // as 0.1f. Reading it with getDouble would expose the extra digits.
        stmt.bindDouble(5, entity.getCalories());
        stmt.bindDouble(6, entity.getDistance());
        // From here to parameter 14, each bind call must match the field's Java type in
        // Properties: bindLong for int and bindDouble for float. For example, runSteps is an int
        // at index 6, so it is bound with bindLong at 7, while runCalories is a float at index 7,
        // bound with bindDouble at 8.
        stmt.bindLong(7, entity.getRunSteps());
        stmt.bindDouble(8, entity.getRunCalories());
        stmt.bindDouble(9, entity.getRunDistance());
        stmt.bindLong(10, entity.getRunDurationTime());
        stmt.bindLong(11, entity.getWalkSteps());
        stmt.bindDouble(12, entity.getWalkCalories());
        stmt.bindDouble(13, entity.getWalkDistance());
        stmt.bindLong(14, entity.getWalkDurationTime());
 
        // The six String fields from here on are optional; a null one keeps the NULL set by
        // clearBindings and comes back as null from either readEntity.
        String stepOneHourInfo = entity.getStepOneHourInfo();
        if (stepOneHourInfo != null) {
            stmt.bindString(15, stepOneHourInfo);
        }
 
        String stepRunHourInfo = entity.getStepRunHourInfo();
        if (stepRunHourInfo != null) {
            stmt.bindString(16, stepRunHourInfo);
        }
 
        String stepWalkHourInfo = entity.getStepWalkHourInfo();
        if (stepWalkHourInfo != null) {
            stmt.bindString(17, stepWalkHourInfo);
        }
 
        String hourDetails = entity.getHourDetails();
        if (hourDetails != null) {
            stmt.bindString(18, hourDetails);
        }
 
        String runHourDetails = entity.getRunHourDetails();
        if (runHourDetails != null) {
            stmt.bindString(19, runHourDetails);
        }
 
        String walkHourDetails = entity.getWalkHourDetails();
        if (walkHourDetails != null) {
            stmt.bindString(20, walkHourDetails);
        }
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, WatchStep entity) {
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
        // The ten numeric fields follow the same index and bind-method pairing as in the other
        // overload, so a column added to one overload must be added to the other as well.
        stmt.bindLong(4, entity.getStep());
        stmt.bindDouble(5, entity.getCalories());
        stmt.bindDouble(6, entity.getDistance());
        stmt.bindLong(7, entity.getRunSteps());
        stmt.bindDouble(8, entity.getRunCalories());
        stmt.bindDouble(9, entity.getRunDistance());
        stmt.bindLong(10, entity.getRunDurationTime());
        stmt.bindLong(11, entity.getWalkSteps());
        stmt.bindDouble(12, entity.getWalkCalories());
        stmt.bindDouble(13, entity.getWalkDistance());
        stmt.bindLong(14, entity.getWalkDurationTime());
 
        String stepOneHourInfo = entity.getStepOneHourInfo();
        if (stepOneHourInfo != null) {
            stmt.bindString(15, stepOneHourInfo);
        }
 
        String stepRunHourInfo = entity.getStepRunHourInfo();
        if (stepRunHourInfo != null) {
            stmt.bindString(16, stepRunHourInfo);
        }
 
        String stepWalkHourInfo = entity.getStepWalkHourInfo();
        if (stepWalkHourInfo != null) {
            stmt.bindString(17, stepWalkHourInfo);
        }
 
        String hourDetails = entity.getHourDetails();
        if (hourDetails != null) {
            stmt.bindString(18, hourDetails);
        }
 
        String runHourDetails = entity.getRunHourDetails();
        if (runHourDetails != null) {
            stmt.bindString(19, runHourDetails);
        }
 
        String walkHourDetails = entity.getWalkHourDetails();
        if (walkHourDetails != null) {
            stmt.bindString(20, walkHourDetails);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the cursor index of this entity's first column: with offset 5, the id comes
        // from column 5 and walkHourDetails from column 24. A NULL key column gives null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override    
    public WatchStep readEntity(Cursor cursor, int offset) {
        // The 20 arguments are matched by position, so they must stay in the order of WatchStep's
        // constructor; the nullable id and String columns go through isNull so that a NULL comes
        // back as null.
        WatchStep entity = new WatchStep(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // stdid
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // calendar
            cursor.getInt(offset + 3), // step
            cursor.getFloat(offset + 4), // calories
            cursor.getFloat(offset + 5), // distance
            cursor.getInt(offset + 6), // runSteps
            cursor.getFloat(offset + 7), // runCalories
            cursor.getFloat(offset + 8), // runDistance
            cursor.getInt(offset + 9), // runDurationTime
            cursor.getInt(offset + 10), // walkSteps
            cursor.getFloat(offset + 11), // walkCalories
            cursor.getFloat(offset + 12), // walkDistance
            cursor.getInt(offset + 13), // walkDurationTime
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // stepOneHourInfo
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // stepRunHourInfo
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // stepWalkHourInfo
            cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17), // hourDetails
            cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18), // runHourDetails
            cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19) // walkHourDetails
        );
        return entity;
    }
    
    @Override
    protected final Long updateKeyAfterInsert(WatchStep entity, long rowId) {
        // Writes the row id SQLite assigned back into the entity, so getKey and hasKey see it
        // afterwards; the first insert into a newly created table gets row id 1, and the entity's
        // id becomes 1.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(WatchStep entity) {
        // Returns null both for a null entity and for an entity whose id is still null.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public void readEntity(Cursor cursor, WatchStep entity, int offset) {
        // Overwrites all 20 fields of an existing entity, id included, from the same column
        // positions the constructor-based readEntity uses, so the two methods must change
        // together.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setStdid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setCalendar(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setStep(cursor.getInt(offset + 3));
        // As in the other readEntity, the float columns are narrowed with getFloat and the int
        // columns are read with getInt, matching the types in Properties.
        entity.setCalories(cursor.getFloat(offset + 4));
        entity.setDistance(cursor.getFloat(offset + 5));
        entity.setRunSteps(cursor.getInt(offset + 6));
        entity.setRunCalories(cursor.getFloat(offset + 7));
        entity.setRunDistance(cursor.getFloat(offset + 8));
        entity.setRunDurationTime(cursor.getInt(offset + 9));
        entity.setWalkSteps(cursor.getInt(offset + 10));
        entity.setWalkCalories(cursor.getFloat(offset + 11));
        entity.setWalkDistance(cursor.getFloat(offset + 12));
        entity.setWalkDurationTime(cursor.getInt(offset + 13));
        // The String columns come last, at offsets 14 to 19, and only these and the id can give
        // null.
        entity.setStepOneHourInfo(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setStepRunHourInfo(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setStepWalkHourInfo(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setHourDetails(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
        entity.setRunHourDetails(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
        entity.setWalkHourDetails(cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19));
    }

    @Override
    public boolean hasKey(WatchStep entity) {
        // Unlike getKey, this dereferences entity, so the caller must pass a non-null one; the
        // result turns true once the id is set, either by the caller or by updateKeyAfterInsert.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true tells the base class that WatchStep objects may be changed in place, as
        // updateKeyAfterInsert and the three-argument readEntity do.
        return true;
    }
    
}
