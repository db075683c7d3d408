/*
 * Robolectric tests of the encrypted local database and the favorites store. Before each test, the
 * server is started and the app launched, which creates the database key. One test writes watch
 * step and sleep records through one DaoSession2, then reads them back through a second session
 * opened the same way. The other test saves, looks up and deletes a favorite through
 * StdFavoriteStore. open() reads the passphrase for UserPrefs' key and opens the named database
 * file with it, so both sessions reach the same data only if that key stays the same between
 * calls.
 */
package tw.com.gartavan.app.scss12.schapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import app.core2.DbHelper;
import app.core2.StdFavoriteStore;
import config.ConfigReader;
import config.UserPrefs;
import tw.com.gartavan.app.scss12.schapp.schema.WatchSleepDao;
import tw.com.gartavan.app.scss12.schapp.schema.WatchStepDao;
import user.DaoSession;
import user.DaoSession2;
import user.FavoriteRecord;
import user.WatchSleep;
import user.WatchStep;

@RunWith(RobolectricTestRunner.class)
public class LocalCacheTest {
    /** The program has started: the launcher makes the database key. */
    @Before
    public void start() {
        // The launch must come first, because open() reads the passphrase for the key the launcher
        // makes.
        AppDriver.server();
        new AppDriver().launch();
    }

    /** A session on the encrypted local database, opened the way the stores open it. */
    private static DaoSession2 open(Context context) {
        UserPrefs prefs = new UserPrefs(context);
        String passphrase = new ConfigReader(context, prefs).readPassphrase(prefs.getKey());
        // Each call builds a new helper and session on the same file name, so the second session
        // sees only what was persisted.
        return new DaoSession(new DbHelper(context, "alleEn2.db", null).openDatabase(passphrase)).newSession();
    }

    @Test
    public void watchRecordsAreStoredAndReadBackAfterTheDatabaseIsOpenedAgain() {
        Context context = RuntimeEnvironment.getApplication();
        DaoSession2 first = open(context);
        // A null id leaves the key to the DAO. The row is found below by student id and the
        // calendar day string.
        first.getWatchStepDao().insert(new WatchStep(null, "S1001", "20240305", 6500, 210.5f, 4.2f, 1200, 80f, 1.1f, 600,
                5300, 130.5f, 3.1f, 3000, "[1,2]", "[3]", "[4]", "{}", "{}", "{}"));
        first.getWatchSleepDao().insert(new WatchSleep(null, "S1001", "20240305", 120, 15, 2, 1320, 390, 450, "[1]", "[2]", "[3]"));

        DaoSession2 again = open(context);
        WatchStep step = again.getWatchStepDao().queryBuilder()
                .where(WatchStepDao.Properties.Stdid.eq("S1001"), WatchStepDao.Properties.Calendar.eq("20240305")).unique();
        assertEquals(6500, step.getStep());
        // Floats are compared with a tolerance of 0.001.
        assertEquals(210.5f, step.getCalories(), 0.001f);
        // Checks a later text column, confirming each string kept its own position on the way in
        // and out.
        assertEquals("[3]", step.getStepRunHourInfo());
        WatchSleep sleep = again.getWatchSleepDao().queryBuilder().where(WatchSleepDao.Properties.Stdid.eq("S1001")).unique();
        assertEquals(450, sleep.getSleepTotalTime());
        assertEquals("[3]", sleep.getTimePointArray());
    }

    @Test
    public void aFavoriteIsFoundByUserAndStudentUntilDeleted() {
        StdFavoriteStore store = StdFavoriteStore.getInstance(RuntimeEnvironment.getApplication());
        store.saveFavorite("u-1", "std-9", "A09", "班長");
        FavoriteRecord saved = store.findByUserAndStd("u-1", "std-9");
        assertEquals("班長", saved.getReason());
        // The lookup needs both user and student to match, so a different user with the same
        // student finds nothing.
        assertNull(store.findByUserAndStd("u-2", "std-9"));
        store.deleteById(saved.getId());
        // After deleting by id, no favorite remains for u-1, and findByUser returns null rather
        // than an empty record.
        assertNull(store.findByUser("u-1"));
    }
}
