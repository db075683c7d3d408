/*
 * Shows one activity's point records in one of three modes chosen by the fragment arguments: the
 * default permit-holder history, a giver history (isGiverRecord) or a statistic history
 * (isStatisticRecord), where giver wins if both flags are set. onAttach stores the context,
 * onViewCreated runs initFragment to read arguments, bind and style views and set visibility, and
 * each onResume sets the date range and fires the request for the current mode. Every request goes
 * through ApiRequest3 with this fragment as callback. onSuccess2 and onFailure route on the API
 * name, dismiss the shared progress dialog and fill recordList and givenRecordList for the inner
 * adapter. An IpointPubTop fragment is rebuilt into the ipoint_pub_top container whenever a new
 * point sum is known.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils.TruncateAt;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core2.AccountManager;
import app.api.ApiRequest3;
import app.core.AppGlobals;
import app.core.AppLog;
import core.AppSettings;
import app.date.DateTools;
import app.listener.ApiCallback;
import record.PointRecordAdapter;
import app.ui.ViewStyler;

import user.UserInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class IpointRecordFragment
    extends Fragment
    implements ApiCallback {
  private final String logTag = "IpointRecordFragment";
  private UserInfo userProfile;
  private AppGlobals session;

  private ProgressDialog progressDialog;
  private Context context;
  /**
   * Read from the arguments; sent as permit_idno by requestRecord and requestValidPoint, as idno
   * for other-teacher giver and point requests, and passed to the detail screen when not blank.
   */
  private String permitIdno;
  /**
   * Starts from the "mypoint" argument on the first read, then is overwritten by each
   * getValidPoint response.
   */
  private int myPoint;
  /**
   * Formatted hold_sum from the latest getRecord/getGiveRecord summary; defaults to the
   * "hold_sum_str" argument or "0".
   */
  private String holdSumStr = "";
  /**
   * Held as yyyyMMdd at first; refreshRecords cuts both dates to 8 characters and appends "0000"
   * or "2359", so after any refresh they are 12 characters long.
   */
  private String startDate = "";
  private String endDate = "";
  private boolean isOtherTeacher = false;
  /**
   * Every item of the latest record response, tagged with a "color" key; givenRecordList keeps
   * only items whose point_type_id is "01", and manualCheckBox picks which list the adapter shows.
   */
  private List recordList = new ArrayList();
  private List givenRecordList = new ArrayList();
  /**
   * Comes from IpointCommon.getActivityInfo and is set only when arguments exist; its uuid is sent
   * as activity_uuid in every request and its JSON text goes to the detail screen.
   */
  private JSONObject activityObject;
  /**
   * Together with isStatisticRecord selects the mode checked by onResume, updateViewVisibility,
   * refreshRecords and the row binder.
   */
  private boolean isGiverRecord = false;
  /**
   * When this or isOtherTeacher is true, showPubTop builds the top bar from the top* argument
   * fields instead of the signed-in userProfile.
   */
  boolean isPermitView = false;

  private AlleTextView startDateText;
  private AlleTextView endDateText;
  private AlleTextView statisticSelectedText;

  private IpointPubTop pubTopFragment;
  private FrameLayout pubTopContainer;
  private LinearLayout dateRangeLayout;
  private LinearLayout startDateLayout;
  private LinearLayout endDateLayout;

  private LinearLayout statisticSelectorLayout;

  private LinearLayout statisticLayout;
  private AlleTextView givenPointText;

  private AlleTextView personCountText;
  private LinearLayout checkLayout;
  private CheckBox manualCheckBox;
  private View baselineView;
  private AlleTextView noDataText;
  private RecyclerView recyclerView;
  private IpointRecordAdapter recordAdapter;
  private PointRecordAdapter giverAdapter;

  private String topName = "";
  /**
   * Passed to IpointPubTop; set to "" in giver mode and "permit" in default mode, and left
   * unchanged in statistic mode.
   */
  private String viewMode = "permit";
  private String topSubName = "";
  private String topSchno = "";
  private String topAccountRole = "";
  private Integer topUserId;

  /**
   * Dimension values loaded in initFragment and used as padding and corner radii for the
   * shapeHelper styling.
   */
  private float margin;
  private float marginHalf;
  private float marginQuarter;
  private float marginDouble;
  private ViewStyler shapeHelper;
  private boolean isStatisticRecord = false;
  /**
   * Sent as method_type by requestStatisticRecord: "" for all records, "manual" or "system", set
   * from the statistic selector dialog.
   */
  private String methodType = "manual";
  /**
   * True until the end of the first onResume; gates the first-time date setup, the argument-based
   * initial values and the initPubTopWhenReady call.
   */
  private boolean isFirstResume = true;
  private int totalPoint;
  /**
   * Loaded from AppSettings; hides the manual checkbox and limits the statistic selector to its
   * manual option.
   */
  private boolean isManualOnly = false;

  public IpointRecordFragment() {
  }

  /**
   * No arguments bundle is set here, and readArguments leaves every argument-driven field unset
   * when getArguments returns null.
   */
  public static IpointRecordFragment newInstance() {
    return new IpointRecordFragment();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // Only inflates the layout; all setup waits for onViewCreated.
    View view = inflater.inflate(
        R.layout.fragment_ipoint_record, container, false);
    AppLog.debug(logTag, "onCreateView");
    return view;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    AppLog.debug(logTag, "onAttach");
    // Kept for dialogs, adapters, intents and styling, and set before onViewCreated so
    // initFragment can use it.
    this.context = context;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    AppLog.debug(logTag, "onViewCreated");

    initFragment(view);
  }

  @Override
  public void onResume() {
    super.onResume();
    AppLog.debug(logTag, "onResume");

    // initDateRange ends in refreshRecords, so every resume issues the record request for the
    // current mode.
    initDateRange();
    // In default mode a second request for the valid point balance goes out as well; both share
    // one progress dialog.
    if (!isGiverRecord && !isStatisticRecord) {
      requestValidPoint();
    }

    // Attaches the top-bar click handler only after the first resume; later resumes skip it.
    if (isFirstResume) {
      initPubTopWhenReady();
    }

    isFirstResume = false;
  }

  /**
   * Dispatches on ApiName, which is the first argument each request method passes to
   * ApiRequest3.request rather than the "method" value inside the payload.
   */
  @SuppressLint("NotifyDataSetChanged")
  @Override
  public void onSuccess2(String ApiName, String returnCode, JSONObject para,
      JSONArray extra)
      throws JSONException {
    AppLog.debug(logTag,
        "ApiName = " + ApiName + " returnCode = " + returnCode + " para = "
            + extra + " extra = " + para);
    // One dialog serves every request, so when two are in flight the first response hides it.
    progressDialog.dismiss();

    switch (ApiName) {
      case "getValidPoint":
        // Balance is sum minus sum_used minus bid_used; for example sum 100, bid_used 20 and
        // sum_used 30 leave myPoint at 50, which the top bar then shows formatted.
        int sum = para.optInt("sum");
        int bid_used = para.optInt("bid_used");
        int itemSum = para.optInt("sum_used");
        totalPoint = sum;

        // sum - bid_used - itemSum
        myPoint = totalPoint - itemSum - bid_used;

        showPubTop(IpointCommon.formatNumber(myPoint));
        break;

      // Both giver and personal record responses share this handling; clearing first keeps old
      // results from piling up across date changes.
      case "getRecord":
      case "getGiveRecord":
        recordList.clear();
        givenRecordList.clear();

        // A non-empty para carries the summary: already_give_sum and count_idno must be integer
        // strings, and count_idno falls back to "0" when give_count_idno is an empty array.
        if (para.length() > 0) {
          String givenPoint = IpointCommon.formatNumber(
              Integer.parseInt(para.optString("already_give_sum", "0")));
          JSONArray giveCountIdnoArr = para.optJSONArray("give_count_idno");
          String countIdno = giveCountIdnoArr.length() > 0
              ? giveCountIdnoArr.optJSONObject(0).optString("count_idno")
              : "0";
          String personCount = IpointCommon.formatNumber(
              Integer.parseInt(countIdno));
          givenPointText.setText(givenPoint);
          personCountText.setText(personCount);
          holdSumStr = IpointCommon.formatNumber(para.optInt("hold_sum"));
          showPubTop(holdSumStr);

          // showPubTop has just queued a new top fragment, so the click handler must be attached
          // once that fragment is added.
          initPubTopWhenReady();
        }

        // extra is the record array; an empty one swaps the list for the no-data text.
        if (extra.length() == 0) {
          noDataText.setVisibility(View.VISIBLE);
          recyclerView.setVisibility(View.GONE);
        } else {
          recyclerView.setVisibility(View.VISIBLE);
          noDataText.setVisibility(View.GONE);
          for (int i = 0; i < extra.length(); i++) {
            JSONObject recordItem = extra.optJSONObject(i);
            String pntTyp = recordItem.optString("point_type_id");

            // Each item gets a "color" from its reason_type_id; the row binder reads it back
            // through getSafeColor.
            recordItem.put("color",
                IpointCommon.getColorForGrade(
                    recordItem.optString("reason_type_id")));
            recordList.add(recordItem);

            // Items of type "01" are the ones whose rows show a giver name and role, and they also
            // go into the manual-only list.
            if ("01".equals(pntTyp)) {
              givenRecordList.add(recordItem);
            }
          }
          // Follows the checkbox so the shown list matches its current state.
          recordAdapter.updateItems(
              manualCheckBox.isChecked() ? givenRecordList : recordList);
        }

        break;

      case "getPointRecord":
        progressDialog.dismiss();
        // The point record list opens in its own dialog instead of the main list.
        showGiverRecordDialog(extra);
        break;

      // Only recordList is rebuilt here; statistic mode has no manual checkbox, so givenRecordList
      // is not used.
      case "getStatisticRecord":
        AppLog.debug(logTag, "para = " + extra);
        AppLog.debug(logTag, "extra = " + para);
        recordList.clear();
        if (para.length() > 0) {
          String totalPoint = IpointCommon.formatNumber(
              Integer.parseInt(para.optString("total_point", "0")));
          String countPerson = IpointCommon.formatNumber(
              Integer.parseInt(para.optString("count_person")));
          givenPointText.setText(totalPoint);
          personCountText.setText(countPerson);
        }

        if (extra.length() == 0) {
          noDataText.setVisibility(View.VISIBLE);
          recyclerView.setVisibility(View.GONE);
        } else {
          recyclerView.setVisibility(View.VISIBLE);
          noDataText.setVisibility(View.GONE);
          for (int i = 0; i < extra.length(); i++) {
            JSONObject recordItem = extra.optJSONObject(i);
            recordItem.optString("point_type_id");

            recordItem.put("color",
                IpointCommon.getColorForGrade(
                    recordItem.optString("reason_type_id")));
            recordList.add(recordItem);
          }
          // Hands recordList to the adapter and triggers a full rebind.
          recordAdapter.updateItems(recordList);
        }
        break;
      default:
        break;
    }
  }

  /**
   * Shows the server message in an alert, or a generic error text when para has no "message".
   */
  @Override
  public void onFailure(String ApiName, String returnCode, JSONObject para) {
    AppLog.debug(logTag,
        "ApiName = " + ApiName + " returnCode = " + returnCode + " para = "
            + para);
    progressDialog.dismiss();
    try {
      String mag = para.has("message")
          ? para.getString("message")
          : getString(R.string.unkoown_error);
      // Keeps the text after the first colon, so "code:text" shows "text"; with no colon indexOf
      // returns -1 and the whole message is shown.
      String actualMsg = mag.substring(mag.indexOf(":") + 1);
      new AlertDialog.Builder(context).setTitle(R.string.error)
          .setMessage(actualMsg)
          .setPositiveButton(R.string.confirm, null)
          .show();

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Inner class, so rows read the fragment's mode flags, shapeHelper, margins, activityObject and
   * permitIdno directly. It keeps the list it is given by reference, so the fragment's clear and
   * add calls on recordList reach it until updateItems swaps the list and notifies.
   */
  public class IpointRecordAdapter
      extends RecyclerView.Adapter {
    private final LayoutInflater inflater;
    private List items;

    public IpointRecordAdapter(Context context, List items) {
      inflater = LayoutInflater.from(context);
      this.items = items;
    }

    @Override
    public int getItemCount() {
      return items.size();
    }

    @SuppressLint("NotifyDataSetChanged")
    public void updateItems(List newItems) {
      items = newItems;
      notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(
        @NonNull ViewGroup parent, int viewType) {
      View view = inflater.inflate(
          R.layout.item_ipoint_record_new,
          parent, false);
      return new RecordViewHolder(view);
    }

    @Override
    public void onBindViewHolder(
        final RecyclerView.ViewHolder holder, int position) {
      // Each item is one JSONObject from a record response, with the "color" key added in
      // onSuccess2.
      JSONObject object = (JSONObject) items.get(position);

      RecordViewHolder recordViewHolder = (RecordViewHolder) holder;
      AppLog.debug(logTag, String.format("object = %s", object));

      // The whole bind sits in one try, so a bad item is logged and its row keeps whatever was
      // bound before.
      try {
        String typeId = object.optString("reason_type_id");
        String date = object.optString("date");
        String uuid = object.optString("uuid");
        int point = object.optInt("point");
        int usedPoint = object.optInt("used_point");
        String status = object.optString("status");
        String giveName = object.optString("give_name");
        String giveRole = object.optString("give_role");
        String classname = object.optString("classname");
        String permitName = object.optString("permit_name");
        String reason = object.optString("reason");
        String point_type_id = object.optString("point_type_id");
        String color = object.optString("color");

        String typeName = getReasonTypeName(typeId);

        recordViewHolder.typeText.setVisibility(
            StringUtil.isBlank(typeId) ? View.GONE : View.VISIBLE);
        // The number is shown without its sign and the sign goes in pointTypeText: -5 shows "5"
        // and "-", while 0 counts as "+". Remaining is point minus used_point, so 10 and 3 give
        // "剩餘點數：7點".
        int newPoint = point;
        AppLog.debug(logTag, String.format("point = %s", newPoint));
        recordViewHolder.typeText.setText(typeName);
        recordViewHolder.pointText
            .setText(
                String.format("%s", newPoint < 0 ? (newPoint * -1) : newPoint));
        recordViewHolder.pointTypeText.setText(newPoint >= 0 ? "+" : "-");
        recordViewHolder.remainingPointsText
            .setText(
                String.format("剩餘點數：%s點", newPoint - usedPoint));
        // Both branches set every color, because recycled holders would otherwise keep the
        // previous row's gray or normal theme.
        String pointTheme;
        // Status "2" grays out the whole row, including the type badge through pointTheme.
        if ("2".equals(status)) {
          recordViewHolder.rootLayout
              .setBackgroundColor(Color.parseColor("#F1F1F1"));
          recordViewHolder.titleText.setTextColor(Color.parseColor("#AFAFAF"));
          recordViewHolder.contentText
              .setTextColor(Color.parseColor("#AFAFAF"));
          recordViewHolder.remainingPointsText
              .setTextColor(Color.parseColor("#AFAFAF"));
          recordViewHolder.pointText
              .setTextColor(Color.parseColor("#AFAFAF"));
          recordViewHolder.pointTypeText
              .setTextColor(Color.parseColor("#AFAFAF"));
          ImageViewCompat.setImageTintList(
              recordViewHolder.pointIcon,
              ColorStateList.valueOf(Color.parseColor("#AFAFAF")));
          pointTheme = "#AFAFAF";
        } else {
          // Positive or zero points take the item's own color when it parses, else orange;
          // negative points are always red.
          pointTheme = newPoint >= 0
              ? getSafeColor(color, "#fd971f")
              : "#ff6667";
          recordViewHolder.rootLayout
              .setBackgroundColor(Color.parseColor("#FFFFFF"));
          recordViewHolder.titleText.setTextColor(Color.parseColor("#4B4B4B"));
          recordViewHolder.contentText
              .setTextColor(Color.parseColor("#000000"));
          recordViewHolder.remainingPointsText
              .setTextColor(Color.parseColor("#4B4B4B"));
          recordViewHolder.pointText
              .setTextColor(
                  newPoint >= 0
                      ? Color.parseColor("#05b2ab")
                      : Color.parseColor("#ff6667"));
          recordViewHolder.pointTypeText
              .setTextColor(
                  newPoint >= 0
                      ? Color.parseColor("#05b2ab")
                      : Color.parseColor("#ff6667"));
          ImageViewCompat.setImageTintList(
              recordViewHolder.pointIcon,
              ColorStateList.valueOf(
                  newPoint < 0
                      ? Color.parseColor("#8b8b8b")
                      : Color.parseColor("#05b2ab")));
        }

        // reset is needed because shapeHelper is shared by all rows and the date views, so
        // settings from a previous styling must not carry over.
        shapeHelper.reset()
            .backgroundColor(pointTheme)
            .cornerRadius(marginDouble) // 圆角半径
            .padding(0f, 0f, margin, margin)
            .applyTo(recordViewHolder.typeText);

        recordViewHolder.titleText.setText(reason);
        String giverAction = "";

        // Type "01" builds "giver name + role + 給點 or 扣點", with role text only for sch, par or
        // std; 0 points counts as a deduction here since the test is > 0. Other types use the
        // system credit or debit label.
        if (point_type_id.equals("01")) {
          String role = "";
          if (giveRole.equals("sch")) {
            role = "老師";
          } else if (giveRole.equals("par")) {
            role = "家長";
          } else if (giveRole.equals("std")) {
            role = "學生";
          }

          String actionLog = newPoint > 0 ? "給點" : "扣點";
          giverAction = String.format("%s%s %s", giveName, role,
              actionLog);
        } else {
          String actionLog = newPoint > 0 ? "系統入點" : "系統扣點";
          giverAction = String.format("%s", actionLog);
        }

        // Giver and statistic rows show the reason as title, or the item uuid when the reason is
        // blank, plus class and permit names as content; default rows hide the title and put the
        // reason in the content.
        if (isGiverRecord || isStatisticRecord) {
          recordViewHolder.titleText.setVisibility(View.VISIBLE);
          recordViewHolder.titleText.setText(
              StringUtil.isBlank(reason) ? "uuid = " + uuid : reason);
          recordViewHolder.contentText
              .setText(classname + " " + permitName);
          recordViewHolder.giverText.setVisibility(View.GONE);
        } else {
          recordViewHolder.titleText.setVisibility(View.GONE);
          recordViewHolder.giverText.setVisibility(View.GONE);
          recordViewHolder.contentText.setText(reason);
          recordViewHolder.giverText.setText(giverAction);
          IpointCommon.setTruncatedText(
              recordViewHolder.giverText, TruncateAt.END, 1);
        }
        // Limits the content to two lines with an ending ellipsis, passing the reason type name
        // along as its title.
        IpointCommon.setTruncatedTextWithTitle(
            recordViewHolder.contentText, TruncateAt.END, 2, typeName);
        recordViewHolder.dateText
            .setText(DateTools.formatByStyle(date, true, "8"));
        // A new listener per bind captures this row's object, so recycled rows open the right
        // record; permit_idno is added only when not blank.
        View.OnClickListener listener = new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            Intent intent = new Intent(context, IpointRecordDetailActivity.class);
            intent.putExtra("data", activityObject.toString());
            intent.putExtra("object", object.toString());
            if (!StringUtil.isBlank(permitIdno)) {
              intent.putExtra("permit_idno", permitIdno);
            }
            startActivity(intent);
          }
        };

        // 設置點擊監聽器
        recordViewHolder.rootLayout.setOnClickListener(listener);
        recordViewHolder.enterIcon.setOnClickListener(listener);
      } catch (Exception e) {
        AppLog.debug(logTag,
            String.format("onBindViewHolder fail, position = %s, e = %s",
                position, e));
        e.printStackTrace();
      }
    }

    /**
     * Looks the id up in IpointCommon's reason type map and returns its type_name, or "" when the
     * id is missing or the lookup throws.
     */
    private String getReasonTypeName(String type_id) {
      try {
        JSONObject reasonType =
            IpointCommon.getReasonTypeMap().get(type_id);

        return reasonType != null
            ? reasonType.optString("type_name")
            : "";
      } catch (Exception e) {
        AppLog.debug(logTag,
            String.format("getReasonTypeName fail, type_id = %s, e = %s",
                type_id, e));
        return "";
      }
    }

    /**
     * Color.parseColor throws for text it cannot read, so an item color like "#12" falls back to
     * defaultColor while a valid one is returned unchanged.
     */
    private String getSafeColor(String colorStr, String defaultColor) {
      try {
        Color.parseColor(colorStr);
        return colorStr;
      } catch (Exception e) {
        AppLog.debug(logTag,
            String.format("getSafeColor fail, colorStr = %s", colorStr));
        return defaultColor;
      }
    }

    /**
     * Looks up each row's views once when the row layout is inflated.
     */
    class RecordViewHolder
        extends RecyclerView.ViewHolder {
      RelativeLayout rootLayout;
      AlleTextView typeText;
      AlleTextView giverText;
      AlleTextView pointText;
      AlleTextView titleText;
      AlleTextView contentText;
      AlleTextView dateText;
      ImageView pointIcon;
      ImageView enterIcon;
      AlleTextView pointTypeText;
      AlleTextView remainingPointsText;

      RecordViewHolder(View view) {
        super(view);
        rootLayout = view.findViewById(R.id.layout);
        typeText = view.findViewById(R.id.tv_type);
        giverText = view.findViewById(R.id.tv_giver);
        pointText = view.findViewById(R.id.tv_point);
        titleText = view.findViewById(R.id.tv_title);
        contentText = view.findViewById(R.id.tv_content);
        dateText = view.findViewById(R.id.tv_date);
        pointIcon = view.findViewById(R.id.point_icon);
        enterIcon = view.findViewById(R.id.img_enter);
        pointTypeText = view.findViewById(R.id.tv_point_type);
        remainingPointsText = view.findViewById(R.id.tv_remaining_points);
      }
    }
  }

  /**
   * Builds a fresh IpointPubTop with the given sum each time and adds it, or replaces the one
   * already in the container. It goes through the activity's fragment manager, so getActivity must
   * not be null, and commitAllowingStateLoss lets the commit run even after state has been saved.
   */
  private void showPubTop(String sum) {
    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
    FragmentTransaction transaction = fragmentManager.beginTransaction();
    Fragment existingFragment = fragmentManager.findFragmentById(R.id.ipoint_pub_top);
    if (isPermitView || isOtherTeacher) {
      pubTopFragment = IpointPubTop.createWithDetails(
          viewMode, topName, topSubName,
          topAccountRole,
          topSchno, topUserId,
          sum, "#ecf8f8", "#05b2ab");
    } else {
      pubTopFragment = IpointPubTop.create(viewMode, userProfile, sum, context,
          "#ecf8f8",
          "#05b2ab");
    }

    if (existingFragment == null) {
      transaction.add(R.id.ipoint_pub_top, pubTopFragment);
      transaction.commitAllowingStateLoss();
    } else {
      transaction.replace(R.id.ipoint_pub_top, pubTopFragment);
      transaction.commitAllowingStateLoss();
    }
  }

  /**
   * Only the giver view of another teacher gets a clickable top bar, which then opens the point
   * record dialog.
   */
  private void initPubTopWhenReady() {
    if (pubTopFragment != null) {
      if (isGiverRecord && isOtherTeacher) {
        View.OnClickListener listener = new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            requestPointRecord();
          }
        };

        // Runs on its own thread because waitForPubTop busy-waits for up to five seconds.
        new Thread(() -> waitForPubTop(listener)).start();
      }
    }
  }

  /**
   * Giver mode shows the totals and the top bar with holdSumStr; statistic mode adds the type
   * selector and hides the top bar container; default mode hides the totals, shows the manual
   * checkbox unless manual-only is set, and puts myPoint in the top bar.
   */
  private void updateViewVisibility() {
    if (isGiverRecord) {
      statisticSelectorLayout.setVisibility(View.GONE);
      statisticLayout.setVisibility(View.VISIBLE);
      baselineView.setVisibility(View.VISIBLE);
      checkLayout.setVisibility(View.GONE);
      viewMode = "";
      showPubTop(holdSumStr);
    } else if (isStatisticRecord) {
      statisticSelectorLayout.setVisibility(View.VISIBLE);
      statisticLayout.setVisibility(View.VISIBLE);
      baselineView.setVisibility(View.VISIBLE);
      checkLayout.setVisibility(View.GONE);
      pubTopContainer.setVisibility(View.GONE);
    } else {
      statisticSelectorLayout.setVisibility(View.GONE);
      statisticLayout.setVisibility(View.GONE);
      baselineView.setVisibility(View.GONE);
      if (isManualOnly) {
        checkLayout.setVisibility(View.GONE);
      } else {
        checkLayout.setVisibility(View.VISIBLE);
      }
      viewMode = "permit";
      showPubTop(IpointCommon.formatNumber(myPoint));
    }
  }

  /**
   * The two date boxes get a white background with a gray border, and the statistic selector gets
   * its own background pair with a black border.
   */
  private void styleDateViews() {
    // Style layouts with border
    shapeHelper.reset()
        .backgroundColor("#ffffff")
        .cornerRadius(marginHalf) // 圆角半径
        .stroke(1, "#e0e0e0")
        .stroke(1, "#e0e0e0")
        .padding(marginHalf, marginHalf, margin, margin)
        .applyTo(new View[] { startDateLayout, endDateLayout });

    shapeHelper.reset()
        .backgroundColors("#ffffff", "#e0e0e0")
        .cornerRadius(marginHalf)
        .stroke(1, "#000000")
        .stroke(1, "#000000") // 添加黑色边框
        .padding(margin, margin, marginHalf, marginHalf)
        .applyTo(statisticSelectorLayout);
  }

  /**
   * The record adapter starts empty until the first response; giverAdapter is created once here
   * and reused by every giver record dialog.
   */
  private void bindViews(View view) {
    pubTopContainer = view.findViewById(R.id.ipoint_pub_top);
    dateRangeLayout = view.findViewById(R.id.layout_date_range);
    startDateLayout = view.findViewById(R.id.layout_sdate);
    startDateText = view.findViewById(R.id.tv_record_sdate);
    endDateLayout = view.findViewById(R.id.layout_edate);
    endDateText = view.findViewById(R.id.tv_record_edate);
    statisticSelectorLayout = view
        .findViewById(R.id.layout_statistic_selector);
    statisticSelectedText = view.findViewById(R.id.tv_statistic_selected);
    statisticLayout = view.findViewById(R.id.statistic_layout);
    givenPointText = view.findViewById(R.id.tv_given_point);
    personCountText = view.findViewById(R.id.tv_person_count);
    checkLayout = view.findViewById(R.id.check_layout);
    manualCheckBox = view.findViewById(R.id.checkbox_manual);
    baselineView = view.findViewById(R.id.baseline);
    noDataText = view.findViewById(R.id.nodata);
    recyclerView = view.findViewById(R.id.recyclerView);

    recordAdapter = new IpointRecordAdapter(context, new ArrayList<>());
    recyclerView.setLayoutManager(new LinearLayoutManager(context));
    recyclerView.setAdapter(recordAdapter);
    giverAdapter = new PointRecordAdapter(context, new ArrayList<>());
  }

  /**
   * One listener serves all four views and ignores clicks while the progress dialog is showing, so
   * no new request or list switch starts mid-load.
   */
  private void setupClickListeners() {
    View.OnClickListener listener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (!progressDialog.isShowing()) {
          switch (view.getId()) {
            case R.id.layout_sdate:
            case R.id.layout_edate:
              showDatePicker(view.getId());
              break;
            case R.id.layout_statistic_selector:
              showStatisticSelectorDialog();
              break;
            case R.id.checkbox_manual:
              if (manualCheckBox.isChecked()) {
                recordAdapter.updateItems(givenRecordList);
              } else {
                recordAdapter.updateItems(recordList);
              }

              break;
            default:
              break;
          }
        }
      }

    };

    startDateLayout.setOnClickListener(listener);
    endDateLayout.setOnClickListener(listener);
    manualCheckBox.setOnClickListener(listener);
    statisticSelectorLayout.setOnClickListener(listener);
  }

  private void waitForPubTop(View.OnClickListener listener) {
    // A one-element array lets the anonymous TimerTask clear the flag that this loop reads.
    final boolean[] isWaiting = { true };
    Timer timeoutTimer = new Timer();
    // stop waiting once the timeout has passed
    timeoutTimer.schedule(new TimerTask() {
      @Override
      public void run() {
        isWaiting[0] = false;
      }
    }, 5000);

    // Polls until isAdded() returns true or the 5000 ms timer clears the flag. It runs on the thread
    // started in initPubTopWhenReady.
    while (isWaiting[0]) {
      if (pubTopFragment.isAdded()) {
        pubTopFragment.setClickListener(listener);
        isWaiting[0] = false;
      }
    }
    // Stops the timer thread when the fragment was found before the five seconds ran out.
    timeoutTimer.cancel();
  }

  /**
   * Nothing is preselected (-1) and choosing an option applies it at once; the dialog cannot be
   * cancelled, so only a choice or the button labeled 取消 closes it.
   */
  private void showStatisticSelectorDialog() {
    String[] statisticTypes;

    if (isManualOnly) {
      statisticTypes = new String[] { "手動給點歷程" };
    } else {
      statisticTypes = new String[] {
          "全部給點歷程",
          "手動給點歷程",
          "系統給點歷程"
      };
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle("請選擇給點類型");
    builder.setSingleChoiceItems(statisticTypes, -1,
        (dialog, which) -> onStatisticTypeSelected(statisticTypes, dialog,
            which));
    builder.setPositiveButton("取消", (dialog, which) -> dialog.dismiss());

    AlertDialog alertDialog = builder.create();
    alertDialog.setCancelable(false);
    alertDialog.show();
  }

  /**
   * Maps the chosen label to methodType by its keyword: 全部 gives "", 手動 gives "manual", 系統 gives
   * "system". The list is then reloaded and scrolled to the top.
   */
  private void onStatisticTypeSelected(
      String[] statisticTypes, DialogInterface dialog,
      int which) {
    String selectedType = statisticTypes[which];
    statisticSelectedText.setText(selectedType);

    if (selectedType.contains("全部")) {
      methodType = "";
    } else if (selectedType.contains("手動")) {
      methodType = "manual";
    } else if (selectedType.contains("系統")) {
      methodType = "system";
    }

    refreshRecords();
    recyclerView.scrollToPosition(0);
    dialog.dismiss();
  }

  private void showMessageDialog(String title, String message) {
    new AlertDialog.Builder(context).setTitle(title)
        .setMessage(message)
        .setCancelable(false)
        .setPositiveButton(R.string.confirm, null)
        .show();
  }

  /**
   * Same pattern as the other request methods: show the loader, build the payload with a "method"
   * name, and post it with the session access token. A failure while building is printed and the
   * request is not sent.
   */
  private void requestGiveRecord(String idno, String schno) {
    progressDialog.setMessage(getString(R.string.loading));
    progressDialog.show();

    try {
      JSONObject para = new JSONObject();
      para.put("method", "getGiveRecord");
      para.put("activity_uuid", activityObject.optString("uuid"));
      para.put("idno", idno);
      para.put("schno", schno);
      para.put("sdate", startDate);
      para.put("edate", endDate);

      new ApiRequest3(this).request(
          "getGiveRecord",
          session.getTargetUrlBase(),
          "web-ipoint/service/oauth_data/record/select", para,
          session.getAccessToken());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Sends the signed-in user's idno, replaced by permitIdno for another teacher, to the pointmgt
   * endpoint with no date range.
   */
  private void requestPointRecord() {
    progressDialog.setMessage(getString(R.string.loading));
    progressDialog.show();

    try {
      JSONObject para = new JSONObject();
      para.put("method", "getPointRecord");
      para.put("activity_uuid", activityObject.optString("uuid"));
      para.put("idno", userProfile.getIdno());
      if (isOtherTeacher) {
        para.put("idno", permitIdno);
      }

      new ApiRequest3(this).request(
          "getPointRecord",
          session.getTargetUrlBase(),
          "web-ipoint/service/oauth_data/pointmgt/select", para,
          session.getAccessToken());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * The payload's "method" and the callback name are both "getRecord" here.
   */
  private void requestRecord(String permitIdno) {
    progressDialog.setMessage(getString(R.string.loading));
    progressDialog.show();

    try {
      JSONObject para = new JSONObject();
      para.put("method", "getRecord");
      para.put("activity_uuid", activityObject.optString("uuid"));
      para.put("permit_idno", permitIdno);
      para.put("sdate", startDate);
      para.put("edate", endDate);

      new ApiRequest3(this).request(
          "getRecord",
          session.getTargetUrlBase(),
          "web-ipoint/service/oauth_data/record/select", para,
          session.getAccessToken());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Same record endpoint, told apart from the others by its method and the method_type filter.
   */
  private void requestStatisticRecord(String methodType) {
    progressDialog.setMessage(getString(R.string.loading));
    progressDialog.show();

    try {
      JSONObject para = new JSONObject();
      para.put("method", "getStatisticRecord");
      para.put("method_type", methodType);
      para.put("activity_uuid", activityObject.optString("uuid"));
      para.put("sdate", startDate);
      para.put("edate", endDate);

      new ApiRequest3(this).request(
          "getStatisticRecord",
          session.getTargetUrlBase(),
          "web-ipoint/service/oauth_data/record/select", para,
          session.getAccessToken());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Uses the record endpoint with method "getRecord" plus get_valid_point "1", but registers the
   * callback name "getValidPoint" so onSuccess2 routes the reply to the balance handling.
   */
  private void requestValidPoint() {
    progressDialog.setMessage(getString(R.string.loading));
    progressDialog.show();

    try {
      JSONObject para = new JSONObject();
      para.put("method", "getRecord");
      para.put("activity_uuid",
          activityObject.optString("uuid"));
      para.put("permit_idno", permitIdno);
      para.put("get_valid_point", "1");

      new ApiRequest3(this).request(
          "getValidPoint",
          AppGlobals.getInstance().getTargetUrlBase(),
          "web-ipoint/service/oauth_data/record/select", para,
          session.getAccessToken());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * The picker opens on the stored date, whose first eight characters must be yyyyMMdd digits; the
   * month is lowered by one because DatePickerDialog counts months from zero.
   */
  private void showDatePicker(int viewId) {
    AlleTextView editText;
    String dateRange;

    if (R.id.layout_sdate == viewId) {
      editText = startDateText;
      dateRange = startDate;
    } else {
      editText = endDateText;
      dateRange = endDate;
    }

    int year = Integer.parseInt(dateRange.substring(0, 4));
    int month = Integer.parseInt(dateRange.substring(4, 6)) - 1;
    int day = Integer.parseInt(dateRange.substring(6, 8));

    DatePickerDialog datePickerDialog = new DatePickerDialog(context,
        DatePickerDialog.THEME_HOLO_LIGHT, new DatePickerDialog.OnDateSetListener() {
          @Override
          public void onDateSet(
              DatePicker view, int y, int m, int d) {
            String pyear = String.valueOf(y);
            String pmonth = String.valueOf(m + 1);
            String pday = String.valueOf(d);
            // Pads month indexes 0 to 8 and days 1 to 9 to two digits, so every combined date is
            // eight digits and string comparison orders dates correctly.
            String combinedDate = String.format("%s%s%s",
                pyear, m < 9 ? ("0" + pmonth) : pmonth,
                d < 10 ? ("0" + pday) : pday);

            // A start after the end or an end before the start is rejected with a message and
            // nothing changes; equal dates are allowed.
            if (R.id.layout_sdate == viewId) {
              String tempEndDate = endDate.substring(0, 8);
              if (tempEndDate.compareTo(combinedDate) < 0) {
                showMessageDialog("錯誤", "開始日不可大於結束日！");
                return;
              }
              startDate = combinedDate;
            } else {
              String tempStartDate = startDate.substring(0, 8);
              if (combinedDate.compareTo(tempStartDate) < 0) {
                showMessageDialog("錯誤", "結束日不可小於開始日！");
                return;
              }
              endDate = combinedDate;
            }
            editText.setText(
                DateTools.formatDate(combinedDate, "YYY-MM-dd(E)"));
            refreshRecords();
          }
        }, year, month, day);

    datePickerDialog.show();
  }

  /**
   * Pads the dates so the range runs from the start day's first minute to the end day's last
   * minute, refreshes both labels, then sends the request for the current mode. Both dates need at
   * least eight characters.
   */
  private void refreshRecords() {
    startDate = startDate.substring(0, 8).concat("0000");
    endDate = endDate.substring(0, 8).concat("2359");
    AppLog.debug(logTag, "sdate = " + startDate);
    AppLog.debug(logTag, "edate = " + endDate);
    startDateText.setText(DateTools.formatByStyle(startDate, true, "7"));
    endDateText.setText(DateTools.formatByStyle(endDate, true, "7"));
    if (isGiverRecord) {
      if (isOtherTeacher) {
        // For another teacher the giver history uses permitIdno; otherwise it uses the idno of
        // IpointCommon.currentUser, with the school number from userProfile.
        requestGiveRecord(permitIdno, userProfile.getSchoolNo());
      } else {
        requestGiveRecord(IpointCommon.currentUser.optString("idno"),
            userProfile.getSchoolNo());
      }
    } else if (isStatisticRecord) {
      requestStatisticRecord(methodType);
    } else {
      requestRecord(permitIdno);
    }
  }

  /**
   * Runs on every view creation, but the isFirstResume check keeps later calls from resetting
   * myPoint, holdSumStr and startDate after they have changed.
   */
  private void readArguments() {
    Bundle args = getArguments();
    if (args != null) {
      activityObject = IpointCommon.getActivityInfo();
      permitIdno = args.getString("permit_idno");
      isPermitView = args.getBoolean("isPermitView", false);
      isGiverRecord = args.getBoolean("isGiverRecord", false);
      isOtherTeacher = args.getBoolean("isOtherTea", false);
      isStatisticRecord = args.getBoolean("isStatisticRecord", false);
      topName = args.getString("top_name");
      topSubName = args.getString("top_sub_name");
      topAccountRole = args.getString("top_account_role");
      topSchno = args.getString("top_schno");
      topUserId = args.getInt("top_userid", 0);
      String sdate = args.getString("sdate");

      if (isFirstResume) {
        myPoint = args.getInt("mypoint", 0);
        holdSumStr = args.getString("hold_sum_str", "0");
        if (StringUtil.isBlank(sdate)) {
          startDate = DateTools.currentTimestamp(8);
        } else {
          // Only the yyyyMMdd part of the sdate argument is kept; without it today's date in that
          // 8-character form is used.
          startDate = sdate.substring(0, 8);
        }
      }
    }
  }

  private void initDateRange() {
    // Show date range layout
    dateRangeLayout.setVisibility(View.VISIBLE);

    // On first resume the given date becomes the end, and the start moves to day 01 of that month,
    // so the range covers the month up to that day.
    if (isFirstResume) {
      endDate = startDate;
      startDate = DateTools.formatDate(startDate, "yyyyMM") + "01";
    }
    startDateText
        .setText(DateTools.formatDate(startDate, "YYY-MM-dd"));
    endDateText
        .setText(DateTools.formatDate(endDate, "YYY-MM-dd"));

    refreshRecords();
  }

  /**
   * Order matters: readArguments sets the mode flags that updateViewVisibility reads, bindViews
   * must run before styling, listeners and visibility, and the progress dialog must exist before
   * any click or request.
   */
  private void initFragment(View view) {
    session = AppGlobals.getInstance();
    progressDialog = new ProgressDialog(context);
    userProfile = AccountManager.getInstance(context).getCurrentUser();
    isManualOnly = AppSettings.of(context).isManualOnly();

    shapeHelper = ViewStyler.with(context);
    marginQuarter = shapeHelper.getDimen(R.dimen.margin_quarter);
    marginHalf = shapeHelper.getDimen(R.dimen.margin_half);
    margin = shapeHelper.getDimen(R.dimen.margin);
    marginDouble = shapeHelper.getDimen(R.dimen.margin_double);

    readArguments();
    bindViews(view);
    styleDateViews();
    setupClickListeners();
    updateViewVisibility();
  }

  /**
   * Uses the shared giverAdapter in a new dialog each time; an element that is not a JSONObject is
   * logged and added as null. The dialog closes by its close button, back or an outside tap.
   */
  private void showGiverRecordDialog(JSONArray data) {
    View dialogView = LayoutInflater.from(context).inflate(
        R.layout.dialog_ipoint_giver_record, null);
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setCancelable(true);
    builder.setView(dialogView);
    AlertDialog dialog = builder.create();
    ImageView closeBtn = dialogView.findViewById(R.id.close_btn);
    RecyclerView recyclerView = dialogView.findViewById(R.id.recyclerView);

    recyclerView.setLayoutManager(new LinearLayoutManager(context));
    recyclerView.setAdapter(giverAdapter);

    ArrayList list = new ArrayList<>();
    for (int i = 0; i < data.length(); i++) {
      JSONObject obj;
      try {
        obj = data.getJSONObject(i);
      } catch (JSONException e) {
        e.printStackTrace();
        obj = null;
      }
      list.add(obj);
    }
    giverAdapter.setData(list);

    closeBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        dialog.dismiss();
      }
    });

    dialog.show();
  }
}
