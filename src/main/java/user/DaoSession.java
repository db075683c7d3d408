/*
 * Acts as the greenDAO master for the local database. The constructor registers the four DAO
 * classes under SCHEMA_VERSION, the static helpers create or drop their tables, and newSession
 * hands the shared database and DAO config map to a new DaoSession2. DaoSession2 looks each DAO
 * class up in that map, so any DAO added there must also be registered here.
 */
package user;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

import tw.com.gartavan.app.scss12.schapp.schema.AwrdDao;
import tw.com.gartavan.app.scss12.schapp.schema.StdFavoriteDao;
import tw.com.gartavan.app.scss12.schapp.schema.WatchSleepDao;
import tw.com.gartavan.app.scss12.schapp.schema.WatchStepDao;

/**
 * Schema of the local "alleEn2.db": registers every DAO and opens sessions on the database.
 */
public class DaoSession extends AbstractDaoMaster {
    public static final int SCHEMA_VERSION = 1;

    public DaoSession(Database db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(AwrdDao.class);
        registerDaoClass(StdFavoriteDao.class);
        registerDaoClass(WatchSleepDao.class);
        registerDaoClass(WatchStepDao.class);
    }

    /** Creates the tables of every DAO. */
    public static void createAllTables(Database db, boolean ifNotExists) {
        AwrdDao.createTable(db, ifNotExists);
        StdFavoriteDao.createTable(db, ifNotExists);
        WatchSleepDao.createTable(db, ifNotExists);
        WatchStepDao.createTable(db, ifNotExists);
    }

    /** Drops the tables of every DAO. */
    public static void dropAllTables(Database db, boolean ifExists) {
        // Forwards ifExists to each DAO unchanged. The same four DAOs are listed here and in
        // createAllTables, so adding a table means updating both lists.
        AwrdDao.dropTable(db, ifExists);
        StdFavoriteDao.dropTable(db, ifExists);
        WatchSleepDao.dropTable(db, ifExists);
        WatchStepDao.dropTable(db, ifExists);
    }

    @Override
    public DaoSession2 newSession() {
        return new DaoSession2(db, IdentityScopeType.Session, daoConfigMap);
    }

    @Override
    public DaoSession2 newSession(IdentityScopeType type) {
        return new DaoSession2(db, type, daoConfigMap);
    }
}
