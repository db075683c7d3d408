package app.core2;

import android.content.Context;

import java.io.File;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

import org.greenrobot.greendao.database.Database;

import app.db.SqlCipherDatabase;
import user.DaoSession;

/**
 * Opens the encrypted local database by name and creates or upgrades its tables to the schema of
 * DaoSession.
 */
public class DbHelper {
    private final Context context;
    private final String name;

    public DbHelper(Context context, String name, Object factory) {
        this.context = context;
        this.name = name;
    }

    /** Opens (or creates) the database with the passphrase, for greenDAO. */
    public Database openDatabase(String passphrase) {
        File file = context.getDatabasePath(name);
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        SQLiteDatabase sqlDb = SQLiteDatabase.openOrCreateDatabase(file, passphrase);
        Database db = new SqlCipherDatabase(sqlDb);
        int version = sqlDb.getVersion();
        if (version != DaoSession.SCHEMA_VERSION) {
            if (version != 0) {
                DaoSession.dropAllTables(db, true);
            }
            DaoSession.createAllTables(db, true);
            sqlDb.setVersion(DaoSession.SCHEMA_VERSION);
        }
        return db;
    }
}
