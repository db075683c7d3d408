/*
 * Holds one DAO per local table for a single session. Its constructor takes the master's config
 * map and gives each DAO its own cloned config, with an identity scope of the requested type. It
 * then registers each entity class with its DAO, so the session's generic entity methods reach the
 * right table.
 */
package user;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import tw.com.gartavan.app.scss12.schapp.schema.AwrdDao;
import tw.com.gartavan.app.scss12.schapp.schema.StdFavoriteDao;
import tw.com.gartavan.app.scss12.schapp.schema.WatchSleepDao;
import tw.com.gartavan.app.scss12.schapp.schema.WatchStepDao;

/**
 * One session on the local database, holding a DAO per table.
 */
public class DaoSession2 extends AbstractDaoSession {
    private final AwrdDao awrdDao;
    private final StdFavoriteDao stdFavoriteDao;
    private final WatchSleepDao watchSleepDao;
    private final WatchStepDao watchStepDao;

    public DaoSession2(Database db, IdentityScopeType type,
            Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);
        // The master's config is cloned before initIdentityScope, so this session's entity cache
        // is not put on the shared config that other sessions clone from. A DAO class missing from
        // the map makes get return null, and this line then throws NullPointerException.
        DaoConfig awrdConfig = daoConfigMap.get(AwrdDao.class).clone();
        awrdConfig.initIdentityScope(type);
        DaoConfig favoriteConfig = daoConfigMap.get(StdFavoriteDao.class).clone();
        favoriteConfig.initIdentityScope(type);
        DaoConfig sleepConfig = daoConfigMap.get(WatchSleepDao.class).clone();
        sleepConfig.initIdentityScope(type);
        DaoConfig stepConfig = daoConfigMap.get(WatchStepDao.class).clone();
        stepConfig.initIdentityScope(type);

        awrdDao = new AwrdDao(awrdConfig, this);
        stdFavoriteDao = new StdFavoriteDao(favoriteConfig, this);
        watchSleepDao = new WatchSleepDao(sleepConfig, this);
        watchStepDao = new WatchStepDao(stepConfig, this);

        // An entity class left out of these calls cannot go through the session's generic insert
        // or load methods, only through its DAO directly.
        registerDao(AwardRecord.class, awrdDao);
        registerDao(FavoriteRecord.class, stdFavoriteDao);
        registerDao(WatchSleep.class, watchSleepDao);
        registerDao(WatchStep.class, watchStepDao);
    }

    public AwrdDao getAwrdDao() {
        return awrdDao;
    }

    public StdFavoriteDao getStdFavoriteDao() {
        return stdFavoriteDao;
    }

    public WatchSleepDao getWatchSleepDao() {
        return watchSleepDao;
    }

    public WatchStepDao getWatchStepDao() {
        return watchStepDao;
    }
}
