/*
 * Polls once a minute, while the is_agency preference was true at creation, whether the time saved
 * in agency_time is more than 30 minutes old. When it is, it opens SmsPopupActivity on top of
 * whatever is showing. The Runnable and onCreate share the Handler, and onDestroy removes the
 * pending callback to end the loop.
 */
package tw.com.gartavan.app.scss12.schapp.account;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;

import app.core.AppLog;

import app.date.DateTools;

import java.util.Calendar;

public class AgencyService extends Service {

  String logTag = "AgencyService";

  private String agencyTime;

  private boolean isAgency;

  Handler handler = new Handler();

  Runnable checkRunnable = new Runnable() {
    @Override
    public void run() {

      // Rescheduled first, so the early return on an empty time still keeps the minute-by-minute
      // polling going.
      handler.postDelayed(checkRunnable, 60 * 1000);

      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AgencyService.this);
      agencyTime = preferences.getString("agency_time", "");

      if (agencyTime.isEmpty()) {
        AppLog.debug(logTag, "AgencyService 越位代管檢查未啟動");
        return;
      } else {
        AppLog.debug(logTag, "AgencyService agency_time = " + agencyTime);
      }

      // Deadline is agency_time plus 30 minutes in yyyyMMddHHmm form; compared with the current
      // 12-digit stamp, equal-length digit strings order the same as time.
      String dealine = DateTools.adjustDate(agencyTime, Calendar.MINUTE, 30, "yyyyMMddHHmm");
      AppLog.debug(logTag, "AgencyService dealine = " + dealine);

      String now = DateTools.currentTimestamp(12);
      AppLog.debug(logTag, "AgencyService now = " + now);

      // The popup is started again on every later tick while the deadline stays past and the
      // service keeps running.
      if (Double.parseDouble(dealine) < Double.parseDouble(now)) {
        AppLog.debug(logTag, "AgencyService 越位登入30分鐘時間到");

        Intent intent2 = new Intent(AgencyService.this, SmsPopupActivity.class);
        // NEW_TASK is required to start an activity from a Service context; EXCLUDE_FROM_RECENTS
        // keeps the popup out of the recent apps list.
        intent2.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent2);
      }

    }
  };

  @Override
  public void onCreate() {
    super.onCreate();
    AppLog.debug(logTag, "AgencyService");

    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
    isAgency = preferences.getBoolean("is_agency", false);
    AppLog.debug(logTag, "AgencyService is_agency = " + isAgency);

    // is_agency is read once here, so changing the preference later has no effect until the
    // service is created again.
    if (isAgency) {
      AppLog.debug(logTag, "AgencyService postDelayed ");
      handler.post(checkRunnable);
    } else {
      AppLog.debug(logTag, "AgencyService remove ");
      handler.removeCallbacks(checkRunnable);
    }
  }


  @Override
  public void onDestroy() {
    handler.removeCallbacks(checkRunnable);
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
