/*
 * Stores each user's favorite students in a greenDAO table opened the same way as AwardStore, on
 * the same database file. Each write inserts one record, and reads look up by user, by user and
 * student, or return everything ordered by id. Lookups turn a null uuid into an empty string
 * before querying, and they report no match or any exception as null rather than an empty list.
 */
package app.core2;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;

import config.ConfigReader;
import config.UserPrefs;
import tw.com.gartavan.app.scss12.schapp.schema.StdFavoriteDao;
import user.DaoSession;
import user.FavoriteRecord;

/**
 * 单例存储，管理学生收藏资料。
 */
public class StdFavoriteStore {

    private static StdFavoriteStore instance;
    private final StdFavoriteDao dao;

    private StdFavoriteStore(Context context) {
        UserPrefs prefs = new UserPrefs(context);
        ConfigReader reader = new ConfigReader(context, prefs);
        String passphrase = reader.readPassphrase(prefs.getKey());
        DbHelper helper = new DbHelper(context, "alleEn2.db", null);
        DaoSession session = new DaoSession(helper.openDatabase(passphrase));
        dao = session.newSession().getStdFavoriteDao();
    }

    public static StdFavoriteStore getInstance(Context context) {
        if (instance == null) {
            instance = new StdFavoriteStore(context.getApplicationContext());
        }
        return instance;
    }

    private QueryBuilder newQuery() {
        QueryBuilder qb = dao.queryBuilder();
        // Only getAll uses this ordering; the other queries build their own unordered query.
        qb.orderAsc(StdFavoriteDao.Properties.Id);
        return qb;
    }

    public void saveFavorite(String userUuid, String stdUuid, String stdCode, String memo) {
        // A single record goes through the transactional batch insert. No existing user and
        // student pair is checked, so repeated calls add duplicate rows.
        List list = new ArrayList();
        FavoriteRecord fr = new FavoriteRecord(null, userUuid, stdUuid, stdCode, memo);
        list.add(fr);
        dao.insertInTx(list);
    }

    public List findByUser(String userUuid) {
        try {
            // A null user is queried as the empty string, so it matches rows stored with an empty
            // user uuid.
            String uid = userUuid == null ? "" : userUuid;
            QueryBuilder qb = dao.queryBuilder();
            qb.where(StdFavoriteDao.Properties.UserUuid.eq(uid));
            List list = qb.list();
            if (list != null && list.size() != 0) {
                return list;
            }
            // Callers get null, not an empty list, when the user has no favorites.
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public List getAll() {
        return newQuery().list();
    }

    public void deleteById(Long id) {
        // Takes the row's primary key, which the database assigned because saveFavorite passes
        // null.
        dao.deleteByKey(id);
    }

    public FavoriteRecord findByUserAndStd(String userUuid, String stdUuid) {
        try {
            String uid = userUuid == null ? "" : userUuid;
            String stdId = stdUuid == null ? "" : stdUuid;
            QueryBuilder qb = dao.queryBuilder();
            qb.where(
                StdFavoriteDao.Properties.UserUuid.eq(uid),
                StdFavoriteDao.Properties.StdUuid.eq(stdId)
            );
            List list = qb.list();
            if (list != null && list.size() != 0) {
                // With several matching rows, the first one returned by the unordered query is
                // used.
                return (FavoriteRecord) list.get(0);
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
