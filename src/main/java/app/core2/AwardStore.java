/*
 * Stores award records from server JSON in a local greenDAO table and reads them back. One lazily
 * created instance opens the database with a passphrase read through ConfigReader and keeps a
 * single DAO. saveAwards checks each JSON entry against the table by table id and school number.
 * It updates matching rows in place through updateAwards and batches the rest into one
 * transactional insert. Every query starts from newQuery, so results come sorted by table id and
 * then con_time, both descending.
 */
package app.core2;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.date.DateTools;
import config.ConfigReader;
import config.UserPrefs;
import tw.com.gartavan.app.scss12.schapp.schema.AwrdDao;
import user.AwardRecord;
import user.DaoSession;

public class AwardStore {
    /**
     * Set by the first getInstance call and reused after that; the context passed on later calls
     * is ignored.
     */
    private static AwardStore instance;
    private final AwrdDao dao;

    private AwardStore(Context context) {
        UserPrefs prefs = new UserPrefs(context);
        ConfigReader configReader = new ConfigReader(context, prefs);
        String passphrase = configReader.readPassphrase(prefs.getKey());
        DbHelper helper = new DbHelper(context, "alleEn2.db", null);
        // The DAO comes from a new session over the opened database, and every method below works
        // through this one DAO.
        DaoSession session = new DaoSession(helper.openDatabase(passphrase));
        dao = session.newSession().getAwrdDao();
    }

    public static AwardStore getInstance(Context context) {
        if (instance == null) {
            // The application context is kept rather than the caller's, so the long-lived
            // singleton does not hold onto an activity.
            instance = new AwardStore(context.getApplicationContext());
        }
        return instance;
    }

    private QueryBuilder newQuery() {
        QueryBuilder qb = dao.queryBuilder();
        // Rows come back highest table id first, and ties are broken by the latest con_time.
        qb.orderDesc(AwrdDao.Properties.Table_id, AwrdDao.Properties.Con_time);
        return qb;
    }

    private boolean exists(Integer id, String schno) {
        QueryBuilder qb = newQuery();
        // Both conditions must hold; an id of 0, which saveAwards uses when the JSON id is null,
        // is matched like any other value.
        qb.where(AwrdDao.Properties.Table_id.eq(id), AwrdDao.Properties.Schno.eq(schno));
        return qb.list().size() > 0;
    }

    /**
     * 以 JSON 中非 NULL 的欄位更新既有的獎懲紀錄
     */
    private void updateAwards(Integer id, JSONObject data, String schno) throws JSONException {
        QueryBuilder qb = newQuery();
        qb.where(AwrdDao.Properties.Table_id.eq(id), AwrdDao.Properties.Schno.eq(schno));
        // Several rows can share an id and school number, and each one is updated.
        List<AwardRecord> list = qb.list();
        for (AwardRecord record : list) {
            // JSONObject.isNull is also true for a key that is absent, so missing fields keep
            // their stored values instead of being cleared.
            if (!data.isNull("seyear")) {
                record.setSeyear(data.getString("seyear"));
            }
            if (!data.isNull("sesem")) {
                record.setSesem(data.getString("sesem"));
            }
            // Only the first 12 characters are kept; a shorter value throws
            // StringIndexOutOfBoundsException, which saveAwards catches and logs for this entry.
            if (!data.isNull("con_time")) {
                record.setConTime(data.getString("con_time").substring(0, 12));
            }
            if (!data.isNull("yclass")) {
                record.setYclass(data.getString("yclass"));
            }
            if (!data.isNull("setno")) {
                record.setSetno(data.getString("setno"));
            }
            if (!data.isNull("stdid")) {
                record.setStdid(data.getInt("stdid"));
            }
            if (!data.isNull("stdname")) {
                record.setStdname(data.getString("stdname"));
            }
            if (!data.isNull("teaid")) {
                record.setTeaid(data.getInt("teaid"));
            }
            if (!data.isNull("teaname")) {
                record.setTeaname(data.getString("teaname"));
            }
            if (!data.isNull("lib")) {
                record.setLib(data.getInt("lib"));
            }
            if (!data.isNull("libname")) {
                record.setLibname(data.getString("libname"));
            }
            if (!data.isNull("rsn")) {
                record.setRsn(data.getString("rsn"));
            }
            if (!data.isNull("rsnid")) {
                record.setRsnid(data.getString("rsnid"));
            }
            if (!data.isNull("memo")) {
                record.setMemo(data.getString("memo"));
            }
            if (!data.isNull("score")) {
                record.setScore(data.getInt("score"));
            }
            // The row is written only after all of its fields are set, so a getInt on a
            // non-numeric value leaves this row unchanged in the database; rows saved in earlier
            // passes stay updated.
            dao.update(record);
        }
    }

    /**
     * 已存在的紀錄就地更新，其餘的新紀錄一次寫入
     */
    public void saveAwards(JSONArray jsonArray, String schno) {
        // An entry that throws is logged and skipped. The other entries are still processed, and the
        // collected new records reach dao.insertInTx(list).
        try {
            // Holds only new records, because updates are already written before the batch insert
            // runs.
            List<AwardRecord> list = new ArrayList<>();
            for (int i = 0, n = jsonArray.length(); i < n; i += 1) {
                try {
                JSONObject data = jsonArray.getJSONObject(i);
                Integer id = data.isNull("id") ? 0 : data.getInt("id");
                // Existence is checked against the database only, so two new entries with the same
                // id in one array are both inserted.
                if (exists(id, schno)) {
                    updateAwards(id, data, schno);
                } else {
                    String seyear = data.isNull("seyear") ? "" : data.getString("seyear");
                    String sesem = data.isNull("sesem") ? "" : data.getString("sesem");
                    // An absent or null field becomes an empty string or 0 in the new row.
                    String contime = data.isNull("con_time") ? "" : data.getString("con_time").substring(0, 12);
                    String yclass = data.isNull("yclass") ? "" : data.getString("yclass");
                    String setno = data.isNull("setno") ? "" : data.getString("setno");
                    Integer stdid = data.isNull("stdid") ? 0 : data.getInt("stdid");
                    String stdname = data.isNull("stdname") ? "" : data.getString("stdname");
                    Integer teaid = data.isNull("teaid") ? 0 : data.getInt("teaid");
                    String teaname = data.isNull("teaname") ? "" : data.getString("teaname");
                    Integer lib = data.isNull("lib") ? 0 : data.getInt("lib");
                    String libname = data.isNull("libname") ? "" : data.getString("libname");
                    String rsn = data.isNull("rsn") ? "" : data.getString("rsn");
                    String rsnid = data.isNull("rsnid") ? "" : data.getString("rsnid");
                    String memo = data.isNull("memo") ? "" : data.getString("memo");
                    Integer score = data.isNull("score") ? 0 : data.getInt("score");
                    // The null first argument leaves the primary key for the database to assign on
                    // insert; schno comes from the parameter, not from the JSON.
                    AwardRecord record = new AwardRecord(null, id, lib, libname, rsn, rsnid, memo, score, seyear, sesem, contime, schno, yclass, setno, stdid, stdname, teaid, teaname);
                    list.add(record);
                }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // All new records are written in one transaction; if it throws, the outer catch logs
            // the error, while in-place updates already made stay.
            dao.insertInTx(list);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public List findBySchno(String schno) {
        QueryBuilder qb = newQuery();
        qb.where(AwrdDao.Properties.Schno.eq(schno));
        return qb.list();
    }

    public List queryAwards(String schno, int lib, String rsn, int teaid, String contime, int score) {
        // con_time 查詢區間的結束時間
        String next_contime = DateTools.adjustDate(contime, 12, 2, "yyyyMMddHHmm");
        QueryBuilder qb = newQuery();
        // All six conditions must match at once, and con_time must lie between contime and the end
        // value from DateTools, with both ends included.
        qb.where(
            AwrdDao.Properties.Schno.eq(schno),
            AwrdDao.Properties.Lib.eq(lib),
            AwrdDao.Properties.Rsn.eq(rsn),
            AwrdDao.Properties.Teaid.eq(teaid),
            AwrdDao.Properties.Con_time.between(contime, next_contime),
            AwrdDao.Properties.Score.eq(score)
        );
        return qb.list();
    }

    public void deleteById(Long id) {
        // Takes the row's primary key, not the JSON table id that exists matches on.
        dao.deleteByKey(id);
    }
}
