/*
 * Builds the JSON request bodies for the home screen's data (dates, approvals, leave dashboard,
 * lesson attendance, personal borrowing list, unread messages) and sends each one through a new
 * ApiRequest3 that reports to the shared callback. Every fetch reads the user captured at
 * construction, plus the base URL and access token from AppGlobals. Each request is tagged by its
 * first argument. No method changes instance fields, so the fetches can be called in any order. An
 * exception thrown while building a body is printed and that request is not sent.
 */
package app.home;

import app.listener.ApiCallback;

import app.api.ApiRequest3;

import app.core.AppLog;
import app.core.AppGlobals;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core2.PrefsHelper;
import app.core2.AccountManager;
import app.core2.StudentRepository;
import app.feature.FeatureFlags;
import app.date.DateTools;
import user.UserInfo;
import user.StudentInfo;

/*---------------------------------------------------------------------
	HomePageResource
    主頁相關資訊
-----------------------------------------------------------------------*/
public class HomePage
{
	private final AppGlobals  config  = AppGlobals.getInstance();
	/**
	 * The reference is taken once, when this object is built, so every fetch uses this same user
	 * object.
	 */
	private UserInfo          userInfo = AccountManager.getInstance().getCurrentUser();
	private final ApiCallback callback;
	private String            authToken;

	public HomePage( ApiCallback callback)
	{
		this.callback = callback;

		// If reading the preference fails, authToken stays null and construction still completes.
		try {
			authToken = PrefsHelper.getInstance().getString("dailymgt");
			AppLog.debug("HomePageResource","dailymgt_auth="+authToken);
		}
		catch(Exception e) { e.printStackTrace(); }
	}

	public void fetchScaData()
	{
		JSONObject jsonObj = new JSONObject();

		String currDate = DateTools.currentTimestamp(8);
		// The same date goes in twice as start and end, so the range covers only the current day.
		JSONArray dates = new JSONArray();
		dates.put(currDate);
		dates.put(currDate);

		// A JSONException here is only printed, and the request below is still sent, with an empty
		// body.
		try
		{
			jsonObj.put("date", dates);
		}
		catch (JSONException ex)
		{
			ex.printStackTrace();
		}

		new ApiRequest3(callback).request("scadat", config.getTargetUrlBase(), "web-ical/service/oauth_data/scadat2/select", jsonObj, config.getAccessToken());
	}

	// 審核列表
	public void fetchApprovalList(boolean showCount)
	{
		JSONObject jsonObj = new JSONObject();

		try
		{
			// A non-numeric user id makes parseInt throw; the catch below prints it and no request
			// is sent.
			jsonObj.put("teaid",  Integer.parseInt(userInfo.getUserId()));
			jsonObj.put("posid",  userInfo.getPosId());
			jsonObj.put("status", "0");
			// The "angular" flag is added only when the caller asks for counts, and is absent
			// otherwise.
			if (showCount) jsonObj.put("angular", "1");

			new ApiRequest3(callback).request("approve_list", config.getTargetUrlBase(), "web-leave_agent/service/oauth_data/approve_list/select", jsonObj, config.getAccessToken());
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public void fetchDashboard(boolean showCount)
	{
		JSONObject jsonObj = new JSONObject();

		try
		{
			jsonObj.put("method", "leaveinfo");
			jsonObj.put("sdate",  DateTools.currentTimestamp(8));
			if (showCount) jsonObj.put("angular", "1");

			new ApiRequest3(callback).request("getDashboard", config.getTargetUrlBase(), "web-leave_agent/service/oauth_data/dashboard/select", jsonObj, config.getAccessToken());
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public void fetchLsnAdm()
	{
		JSONObject jsonObj = new JSONObject();
		String currDate = DateTools.currentTimestamp(8);

		try
		{
			jsonObj.put("schno",    userInfo.getSchoolNo());
			jsonObj.put("role",     userInfo.getRole());
			jsonObj.put("seyear",   userInfo.getSchoolYear());
			jsonObj.put("sesem",    userInfo.getSemester());
			jsonObj.put("start_date", currDate);
			jsonObj.put("end_date", currDate);
			// A "sch" user sends its own idno and numeric teaid, and any other role sends its
			// class number. A null role throws here and skips the request.
			if (userInfo.getRole().equals("sch"))
			{
				jsonObj.put("idno",  userInfo.getIdno());
				jsonObj.put("teaid", Integer.parseInt(userInfo.getUserId()));
			}
			else
			{
				jsonObj.put("clsno", userInfo.getClassNo());
				if (userInfo.getRole().equals("par"))
				{
					// 家長：把角色改成學生
					jsonObj.put("role", "std");
					StudentInfo children = StudentRepository.getInstance().getStudent(userInfo.getStudentId());
					if (children != null)
					{
						jsonObj.put("idno",  children.getIdno());
						// The student id is sent as a string, not a number.
						jsonObj.put("stdid", ""+children.getStdId());
					}
				}
				else if (userInfo.getRole().equals("std"))
				{
					StudentInfo student = StudentRepository.getInstance().getStudent(userInfo.getUserId());
					if (student != null)
					{
						jsonObj.put("idno",  student.getIdno());
						jsonObj.put("stdid", ""+student.getStdId());
					}
				}
			}

			new ApiRequest3(callback).request("newLsnadm", config.getTargetUrlBase(), "oauth_data/service/web-stdchk/lsnadm/select", jsonObj, config.getAccessToken());
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public void fetchScheduleList()
	{
		JSONObject jsonObj = new JSONObject();

		try
		{
			jsonObj.put("method", "getPersonalList"); // 取得個人借用清單
			jsonObj.put("idno", userInfo.getIdno());
			new ApiRequest3(callback).request("getMyScheduleList", config.getTargetUrlBase(), "web-galrebex/res/apply/get_list", jsonObj, config.getAccessToken(), 1);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public void fetchMessages()
	{
		JSONObject jsonObj = new JSONObject();

		try
		{
			jsonObj.put("appid",       config.getAppId());
			jsonObj.put("recipient",   userInfo.getIdno());
			jsonObj.put("get_page",    1);
			jsonObj.put("page_size",   10);
			jsonObj.put("is_read",     "0");
			jsonObj.put("revrole",     userInfo.getRole());
			// revstdid is sent only for parents.
			if (userInfo.getRole().equals("par"))
			{
				jsonObj.put("revstdid",    userInfo.getStudentId());
			}

			// 只取近30天的訊息
			if (FeatureFlags.isEnabled(14))
			{
				// Both dates are formatted in the default time zone. From the 5th of a month,
				// going 30 days back lands in the previous month, and Calendar rolls the month and
				// year over.
				DateFormat simpleFormat = new SimpleDateFormat("yyyyMMdd");
				Date today = new Date();
				Calendar day = Calendar.getInstance();
				day.setTime(today);
				day.add(Calendar.DATE, -30);
				jsonObj.put("sdate", simpleFormat.format(day.getTime()));
				jsonObj.put("edate", simpleFormat.format(today));
			}

			new ApiRequest3(callback).request("getappmessage", config.getTargetUrlBase(), "web-msg_hub/service/oauth_data/appmessage/select", jsonObj, config.getAccessToken());
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

}
