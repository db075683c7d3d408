/*
 * Maps AwardRecord objects to rows of the SQLite table AWRD for greenDAO, with a Long key kept in
 * the autoincrement _id column. The Properties ordinals, the column order in createTable, the
 * 1-based bind indexes in bindValues and the 0-based cursor offsets in readEntity all follow one
 * 18-column order, so inserting and loading records depends on them staying aligned. On insert
 * greenDAO binds the entity through bindValues and passes the new row id back through
 * updateKeyAfterInsert; on load it reads the key with readKey and builds or refills the entity
 * with readEntity. A null field is stored as SQL NULL and read back as null.
 */
package tw.com.gartavan.app.scss12.schapp.schema;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

import user.DaoSession2;
import user.AwardRecord;

/**
 * DAO for table "AWRD".
 */
public class AwrdDao extends AbstractDao<AwardRecord, Long> {

    /**
     * greenDAO's DaoConfig reads this constant; it has to match the name written into createTable
     * and dropTable.
     */
    public static final String TABLENAME = "AWRD";

    /**
     * Column metadata for building queries: each Property holds its ordinal, Java type, entity
     * field name, whether it is the primary key, and the column name. The ordinal equals the
     * cursor offset readEntity uses and is one less than the bind index in bindValues, e.g. Score
     * is ordinal 7, cursor offset+7 and bind index 8.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Table_id = new Property(1, Integer.class, "tableId", false, "TABLE_ID");
        public final static Property Lib = new Property(2, Integer.class, "lib", false, "LIB");
        public final static Property Libname = new Property(3, String.class, "libname", false, "LIBNAME");
        public final static Property Rsn = new Property(4, String.class, "rsn", false, "RSN");
        public final static Property Rsnid = new Property(5, String.class, "rsnid", false, "RSNID");
        public final static Property Memo = new Property(6, String.class, "memo", false, "MEMO");
        public final static Property Score = new Property(7, Integer.class, "score", false, "SCORE");
        public final static Property Seyear = new Property(8, String.class, "seyear", false, "SEYEAR");
        public final static Property Sesem = new Property(9, String.class, "sesem", false, "SESEM");
        /**
         * Con_time and Table_id are the only constants with an underscore; their entity fields are
         * conTime and tableId and their columns CON_TIME and TABLE_ID.
         */
        public final static Property Con_time = new Property(10, String.class, "conTime", false, "CON_TIME");
        public final static Property Schno = new Property(11, String.class, "schno", false, "SCHNO");
        public final static Property Yclass = new Property(12, String.class, "yclass", false, "YCLASS");
        public final static Property Setno = new Property(13, String.class, "setno", false, "SETNO");
        public final static Property Stdid = new Property(14, Integer.class, "stdid", false, "STDID");
        public final static Property Stdname = new Property(15, String.class, "stdname", false, "STDNAME");
        public final static Property Teaid = new Property(16, Integer.class, "teaid", false, "TEAID");
        public final static Property Teaname = new Property(17, String.class, "teaname", false, "TEANAME");
    }

    /**
     * Builds the DAO from its config alone, with no session passed to AbstractDao.
     */
    public AwrdDao(DaoConfig config) {
        super(config);
    }

    /**
     * Same as above but also hands the DaoSession2 to AbstractDao.
     */
    public AwrdDao(DaoConfig config, DaoSession2 daoSession) {
        super(config, daoSession);
    }

    /**
     * With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, so running it on an
     * existing table does nothing instead of failing. Only _id has a constraint: as INTEGER
     * PRIMARY KEY AUTOINCREMENT it gets a fresh id from SQLite when inserted as NULL and never
     * reuses ids of deleted rows, while the other 17 columns accept NULL and duplicates.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"AWRD\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT," +
                "\"TABLE_ID\" INTEGER," +
                "\"LIB\" INTEGER," +
                "\"LIBNAME\" TEXT," +
                "\"RSN\" TEXT," +
                "\"RSNID\" TEXT," +
                "\"MEMO\" TEXT," +
                "\"SCORE\" INTEGER," +
                "\"SEYEAR\" TEXT," +
                "\"SESEM\" TEXT," +
                "\"CON_TIME\" TEXT," +
                "\"SCHNO\" TEXT," +
                "\"YCLASS\" TEXT," +
                "\"SETNO\" TEXT," +
                "\"STDID\" INTEGER," +
                "\"STDNAME\" TEXT," +
                "\"TEAID\" INTEGER," +
                "\"TEANAME\" TEXT);");
    }

    /**
     * Removes the table and all its rows; with ifExists false a missing table makes the statement
     * fail.
     */
    public static void dropTable(Database db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"AWRD\"");
    }

    /**
     * Fills the insert statement for one entity, bind index = Property ordinal + 1.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, AwardRecord entity) {
        // The compiled statement is reused across entities and null fields are skipped below, so
        // without this clear a null field would keep the previous entity's value instead of being
        // NULL.
        stmt.clearBindings();
        Long id = entity.getId();
        // A null id leaves parameter 1 NULL, which lets the AUTOINCREMENT column assign the key.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        Integer tableId = entity.getTableId();
        if (tableId != null) {
            // Integer fields are widened to long because SQLite binds all integers through
            // bindLong.
            stmt.bindLong(2, tableId);
        }
        Integer lib = entity.getLib();
        if (lib != null) {
            stmt.bindLong(3, lib);
        }
        String libname = entity.getLibname();
        if (libname != null) {
            stmt.bindString(4, libname);
        }
        String rsn = entity.getRsn();
        if (rsn != null) {
            stmt.bindString(5, rsn);
        }
        String rsnid = entity.getRsnid();
        if (rsnid != null) {
            stmt.bindString(6, rsnid);
        }
        String memo = entity.getMemo();
        if (memo != null) {
            stmt.bindString(7, memo);
        }
        Integer score = entity.getScore();
        if (score != null) {
            stmt.bindLong(8, score);
        }
        String seyear = entity.getSeyear();
        if (seyear != null) {
            stmt.bindString(9, seyear);
        }
        String sesem = entity.getSesem();
        if (sesem != null) {
            stmt.bindString(10, sesem);
        }
        String conTime = entity.getConTime();
        if (conTime != null) {
            stmt.bindString(11, conTime);
        }
        String schno = entity.getSchno();
        if (schno != null) {
            stmt.bindString(12, schno);
        }
        String yclass = entity.getYclass();
        if (yclass != null) {
            stmt.bindString(13, yclass);
        }
        String setno = entity.getSetno();
        if (setno != null) {
            stmt.bindString(14, setno);
        }
        Integer stdid = entity.getStdid();
        if (stdid != null) {
            stmt.bindLong(15, stdid);
        }
        String stdname = entity.getStdname();
        if (stdname != null) {
            stmt.bindString(16, stdname);
        }
        Integer teaid = entity.getTeaid();
        if (teaid != null) {
            stmt.bindLong(17, teaid);
        }
        String teaname = entity.getTeaname();
        if (teaname != null) {
            stmt.bindString(18, teaname);
        }
    }

    /**
     * Same binding as the SQLiteStatement overload, through greenDAO's Database wrapper; both must
     * use the same indexes or records would be stored differently depending on which path greenDAO
     * takes.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, AwardRecord entity) {
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        Integer tableId = entity.getTableId();
        if (tableId != null) {
            stmt.bindLong(2, tableId);
        }
        Integer lib = entity.getLib();
        if (lib != null) {
            stmt.bindLong(3, lib);
        }
        String libname = entity.getLibname();
        if (libname != null) {
            stmt.bindString(4, libname);
        }
        String rsn = entity.getRsn();
        if (rsn != null) {
            stmt.bindString(5, rsn);
        }
        String rsnid = entity.getRsnid();
        if (rsnid != null) {
            stmt.bindString(6, rsnid);
        }
        String memo = entity.getMemo();
        if (memo != null) {
            stmt.bindString(7, memo);
        }
        Integer score = entity.getScore();
        if (score != null) {
            stmt.bindLong(8, score);
        }
        String seyear = entity.getSeyear();
        if (seyear != null) {
            stmt.bindString(9, seyear);
        }
        String sesem = entity.getSesem();
        if (sesem != null) {
            stmt.bindString(10, sesem);
        }
        String conTime = entity.getConTime();
        if (conTime != null) {
            stmt.bindString(11, conTime);
        }
        String schno = entity.getSchno();
        if (schno != null) {
            stmt.bindString(12, schno);
        }
        String yclass = entity.getYclass();
        if (yclass != null) {
            stmt.bindString(13, yclass);
        }
        String setno = entity.getSetno();
        if (setno != null) {
            stmt.bindString(14, setno);
        }
        Integer stdid = entity.getStdid();
        if (stdid != null) {
            stmt.bindLong(15, stdid);
        }
        String stdname = entity.getStdname();
        if (stdname != null) {
            stmt.bindString(16, stdname);
        }
        Integer teaid = entity.getTeaid();
        if (teaid != null) {
            stmt.bindLong(17, teaid);
        }
        String teaname = entity.getTeaname();
        if (teaname != null) {
            stmt.bindString(18, teaname);
        }
    }

    /**
     * Reads only the key; offset lets the entity's columns start after other columns in a joined
     * cursor, and a NULL _id gives a null key.
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * Builds a new AwardRecord from the cursor with arguments in column order; each isNull check
     * keeps SQL NULL as Java null instead of the 0 or 0L that getInt and getLong return for it,
     * e.g. a NULL SCORE at offset+7 yields a null score, not 0.
     */
    @Override
    public AwardRecord readEntity(Cursor cursor, int offset) {
        return new AwardRecord(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0),
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1),
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2),
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3),
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4),
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5),
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6),
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7),
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8),
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9),
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10),
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11),
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12),
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13),
            cursor.isNull(offset + 14) ? null : cursor.getInt(offset + 14),
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15),
            cursor.isNull(offset + 16) ? null : cursor.getInt(offset + 16),
            cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
    }

    /**
     * Refills an existing AwardRecord in place from the same offsets, so greenDAO can update an
     * already loaded object without creating a new one.
     */
    @Override
    public void readEntity(Cursor cursor, AwardRecord entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTableId(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setLib(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setLibname(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setRsn(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setRsnid(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setMemo(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setScore(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setSeyear(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setSesem(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setConTime(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setSchno(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setYclass(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setSetno(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setStdid(cursor.isNull(offset + 14) ? null : cursor.getInt(offset + 14));
        entity.setStdname(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setTeaid(cursor.isNull(offset + 16) ? null : cursor.getInt(offset + 16));
        entity.setTeaname(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
    }

    /**
     * Copies the row id SQLite assigned into the entity and returns it as the key, so the object
     * matches its row from now on.
     */
    @Override
    protected final Long updateKeyAfterInsert(AwardRecord entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    /**
     * A null entity yields a null key instead of throwing.
     */
    @Override
    public Long getKey(AwardRecord entity) {
        return entity != null ? entity.getId() : null;
    }

    /**
     * Unlike getKey this dereferences entity, so null throws; greenDAO's save inserts when this is
     * false and updates otherwise.
     */
    @Override
    public boolean hasKey(AwardRecord entity) {
        return entity.getId() != null;
    }

    /**
     * Tells greenDAO it may modify AwardRecord objects, e.g. setting the primary key after insert.
     */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
