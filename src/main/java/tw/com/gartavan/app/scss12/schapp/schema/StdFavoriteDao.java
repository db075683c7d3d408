/*
 * Maps FavoriteRecord objects to the SQLite table STD_FAVORITE for greenDAO: an autoincrement Long
 * key in _id plus four nullable text columns. Column positions in Properties, createTable,
 * bindValues (1-based) and readEntity (0-based offsets) must keep the same five-column order.
 * Inserts bind through bindValues and receive the generated id through updateKeyAfterInsert; loads
 * go through readKey and readEntity, with null strings stored and read back as SQL NULL.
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
import user.FavoriteRecord;

/**
 * DAO for table "STD_FAVORITE".
 */
public class StdFavoriteDao extends AbstractDao<FavoriteRecord, Long> {

    public static final String TABLENAME = "STD_FAVORITE";

    /**
     * Ordinal n is cursor offset n and bind index n+1, so Reason is read at offset+4 and bound at
     * index 5.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property UserUuid = new Property(1, String.class, "userUuid", false, "USER_UUID");
        public final static Property StdUuid = new Property(2, String.class, "stdUuid", false, "STD_UUID");
        public final static Property StdCode = new Property(3, String.class, "stdCode", false, "STD_CODE");
        public final static Property Reason = new Property(4, String.class, "reason", false, "REASON");
    }

    public StdFavoriteDao(DaoConfig config) {
        super(config);
    }

    public StdFavoriteDao(DaoConfig config, DaoSession2 daoSession) {
        super(config, daoSession);
    }

    /**
     * IF NOT EXISTS is added only when ifNotExists is true; otherwise creating over an existing
     * table fails. No column except _id has a constraint, so duplicate favorites for the same user
     * and student are accepted.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"STD_FAVORITE\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT," +
                "\"USER_UUID\" TEXT," +
                "\"STD_UUID\" TEXT," +
                "\"STD_CODE\" TEXT," +
                "\"REASON\" TEXT);");
    }

    public static void dropTable(Database db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"STD_FAVORITE\"");
    }

    /**
     * Binds one FavoriteRecord into the reused insert statement.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, FavoriteRecord entity) {
        // Clearing first makes each skipped null field bind as NULL rather than the previous
        // entity's value.
        stmt.clearBindings();
        Long id = entity.getId();
        // A null id leaves parameter 1 NULL so SQLite picks the next id.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        String userUuid = entity.getUserUuid();
        if (userUuid != null) {
            stmt.bindString(2, userUuid);
        }
        String stdUuid = entity.getStdUuid();
        if (stdUuid != null) {
            stmt.bindString(3, stdUuid);
        }
        String stdCode = entity.getStdCode();
        if (stdCode != null) {
            stmt.bindString(4, stdCode);
        }
        String reason = entity.getReason();
        if (reason != null) {
            stmt.bindString(5, reason);
        }
    }

    /**
     * Mirrors the SQLiteStatement overload for greenDAO's Database wrapper; the two must bind the
     * same indexes.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, FavoriteRecord entity) {
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        String userUuid = entity.getUserUuid();
        if (userUuid != null) {
            stmt.bindString(2, userUuid);
        }
        String stdUuid = entity.getStdUuid();
        if (stdUuid != null) {
            stmt.bindString(3, stdUuid);
        }
        String stdCode = entity.getStdCode();
        if (stdCode != null) {
            stmt.bindString(4, stdCode);
        }
        String reason = entity.getReason();
        if (reason != null) {
            stmt.bindString(5, reason);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * The isNull guards turn NULL columns into null values; arguments follow the column order id,
     * user, student, code, reason.
     */
    @Override
    public FavoriteRecord readEntity(Cursor cursor, int offset) {
        return new FavoriteRecord(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0),
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1),
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2),
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3),
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
    }

    /**
     * Refills a loaded FavoriteRecord in place from the same offsets.
     */
    @Override
    public void readEntity(Cursor cursor, FavoriteRecord entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUserUuid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setStdUuid(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setStdCode(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setReason(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
    }

    /**
     * Stores the generated row id on the entity so it matches its new row.
     */
    @Override
    protected final Long updateKeyAfterInsert(FavoriteRecord entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(FavoriteRecord entity) {
        return entity != null ? entity.getId() : null;
    }

    /**
     * Dereferences entity, so null throws, unlike getKey; a record without an id counts as
     * unsaved.
     */
    @Override
    public boolean hasKey(FavoriteRecord entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
