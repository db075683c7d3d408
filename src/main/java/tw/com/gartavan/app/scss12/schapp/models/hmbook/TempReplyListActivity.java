/*
 * Shows one day's body-temperature records for a class, or for the whole school, and lets a
 * teacher add, edit, retime and delete teacher readings. Start-up reads the date, class and school
 * flag from the intent, builds the navigation and date bars, then requests the feature flags. That
 * response sets teaEnable and parEnable and triggers the temperature query, whose rows bindReplies
 * stores in items. The inner adapter reads the same items list and the activity's flags, and its
 * click handlers route to pickTemperature, pickTime and deleteTemperature, which post JSON to the
 * server. Results arrive in onSuccess2 keyed by API name and failures in onFailure; a saved
 * insert, and a delete whose result value is above zero, reload the list.
 */
package tw.com.gartavan.app.scss12.schapp.models.hmbook;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.ApiRequest3;
import app.core.ApiErrorListener;
import app.core.AppGlobals;
import app.core.AppLog;
import app.core2.AccountManager;
import app.core2.TeacherClassStore;
import app.date.DateTools;
import app.listener.ApiCallback;
import app.listener.UploadResultListener;
import app.ui.EventTracker;
import app.ui.ViewStyler;

import base.BaseActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.ModelDatebar;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import user.ClassInfo;
import user.UserInfo;

import java.util.ArrayList;

/**
 * Receives API results through the callback interfaces it implements. onSuccess2 dispatches on the
 * name passed when each ApiRequest3 request was started, so the names used in the request methods
 * must match its switch cases.
 */
public class TempReplyListActivity extends BaseActivity implements ApiCallback, UploadResultListener, ApiErrorListener {

    /**
     * Log tag made of everything after the last dot of the fully qualified class name, giving
     * "TempReplyListActivity".
     */
    private final String tag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private AppGlobals session;
    private LayoutInflater mInflater;
    private LayoutInflater sectionInflater;
    /**
     * Rows currently shown, each a JSONObject for one student. bindReplies replaces the list with
     * a new instance rather than clearing it; the adapter reads this field directly on every call,
     * so it always sees the current list. Dialog handlers and the save button write into these
     * same objects in place before sending them.
     */
    private ArrayList items = new ArrayList();
    private TempReplyAdapter adapter;
    private UserInfo userInfo;

    /**
     * Lazily built picker labels, cached so the dialog and the click handler that reads
     * tempOptions[which] share one array.
     */
    private String[] tempOptions;
    /**
     * Both flags come from the getText response; until it arrives teaEnable is false, so
     * teacher-edit controls stay hidden and pickTemperature and pickTime return at once.
     */
    private boolean teaEnable;
    private boolean parEnable;
    /**
     * Default only; readIntent overwrites it with the intent extra, which is null when the caller
     * passed no "nowDate".
     */
    private String nowDate = DateTools.currentTimestamp(8);
    private String classId;
    private boolean isSchool;

    private AlleTextView clsText;
    private AlleTextView noDataText;
    private RecyclerView listRecycle;
    private LinearLayout saveBtn;
    private AlleTextView countText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        (this.session = AppGlobals.getInstance()).pushActivity(this);
        setContentView(R.layout.models_temp_reply_list);
        initView();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A first back press (repeat count 0) closes the screen and consumes the event; held-key
        // repeats fall through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            this.closeActivity();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Must run before setupNavBar and setupDateBar because the date bar is built with nowDate, and
     * before setupClassName, which depends on isSchool and classId.
     */
    private void readIntent() {
        this.isSchool = this.getIntent().getBooleanExtra("isSch", false);
        this.nowDate = this.getIntent().getStringExtra("nowDate");
        this.classId = this.getIntent().getStringExtra("classid");
    }

    /**
     * Builds 90 labels in 0.1° steps from 35.0°C to 43.9°C: i = 0 gives 350/10f = 35.0 and i = 89
     * gives 439/10f = 43.9. The dialog index maps straight back into this array, and the handler
     * strips the "°C" suffix to send the bare number.
     */
    private String[] buildTempOptions() {
        if (this.tempOptions != null && this.tempOptions.length > 0) {
            return this.tempOptions;
        }

        this.tempOptions = new String[90];
        for (int i = 0; i < 90; i = i + 1) {
            this.tempOptions[i] = String.valueOf((350 + i) / 10f) + "°C";
        }
        return this.tempOptions;
    }

    /**
     * The adapter is created before findViews so the RecyclerView can be given it there, and
     * findViews must precede the steps that touch saveBtn and clsText. loadText comes last and
     * starts the request chain that fills the list.
     */
    private void initView() {
        this.userInfo = AccountManager.getInstance(this).getCurrentUser();
        this.mInflater = LayoutInflater.from(this);
        this.adapter = new TempReplyAdapter(this);

        readIntent();
        this.setupNavBar();
        this.setupDateBar();
        this.findViews();
        styleSaveBtn();
        setupSaveButton();
        setupClassName();
        loadText();
    }

    private void onBackClicked(View clicked) {
        this.closeActivity();
    }

    private void styleSaveBtn() {
        ViewStyler.with(this).backgroundColors("#3c4386", "#3C436A").cornerRadius(4).padding(4, 4, 5, 5).applyTo(saveBtn);
    }

    /**
     * School mode shows a fixed whole-school label; otherwise the name comes from
     * TeacherClassStore, and the label is left as it is when the class id is not found.
     */
    private void setupClassName() {
        if (this.isSchool) {
            clsText.setText("全校");
        } else {
            ClassInfo clsData = TeacherClassStore.getInstance(this).findByClassId(this.classId);
            if (clsData != null) {
                clsText.setText(clsData.getClassName());
            }
        }
    }

    /**
     * Handles the getTemperature response. extra.temperature_hot_count drives the fever counter,
     * shown only when non-zero. In school mode each element holds a "list" array whose entries are
     * flattened into items, so three classes of 10 students yield 30 rows; an element without
     * "list" adds nothing. In class mode each element is one row. Throws JSONException if an
     * element is not an object.
     */
    private void bindReplies(JSONArray replies, JSONObject extra) throws JSONException {
        this.items = new ArrayList();

        String ts = String.format("%d位發燒", extra.optInt("temperature_hot_count"));
        countText.setText(ts);
        if (extra.optInt("temperature_hot_count") != 0) {
            countText.setVisibility(View.VISIBLE);
        } else {
            countText.setVisibility(View.GONE);
        }

        for (int i = 0, imax = replies.length(); i < imax; i = i + 1) {
            JSONObject std = replies.getJSONObject(i);
            if (this.isSchool) {
                JSONArray tempList = std.optJSONArray("list");
                if (tempList != null) {
                    for (int j = 0, jmax = tempList.length(); j < jmax; j = j + 1) {
                        this.items.add(tempList.getJSONObject(j));
                    }
                }
            } else {
                this.items.add(std);
            }
        }

        // The empty-state text is toggled before the adapter refresh so both reflect the same new
        // list.
        if (this.items.size() > 0) {
            noDataText.setVisibility(View.GONE);
        } else {
            noDataText.setVisibility(View.VISIBLE);
        }
        this.adapter.notifyDataSetChanged();

        // Bulk save is offered only in class mode, with teacher entry enabled, and when the date
        // comparison is not negative, the same test pickTemperature uses to refuse future dates.
        if (this.isSchool) {
            saveBtn.setVisibility(View.GONE);
        } else {
            if (this.teaEnable) {
                int compareDate = DateTools.compareDates(DateTools.currentTimestamp(8), this.nowDate);
                if (compareDate < 0) {
                    saveBtn.setVisibility(View.GONE);
                } else {
                    saveBtn.setVisibility(View.VISIBLE);
                }
            } else {
                saveBtn.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Adds the date-bar fragment when the container is empty and replaces it otherwise, so a
     * rebuilt activity does not stack a second copy; commitAllowingStateLoss lets the commit
     * proceed even after state has been saved.
     */
    private void setupDateBar() {
        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        @IdRes int toolBarId = R.id.modeldatebarLayout;

        if (fm.findFragmentById(toolBarId) == null) {
            ft.add(toolBarId, new ModelDatebar(this, this.nowDate));
            ft.commitAllowingStateLoss();
        } else {
            ft.replace(toolBarId, new ModelDatebar(this, this.nowDate));
            ft.commitAllowingStateLoss();
        }
    }

    private void findViews(){
        clsText = (AlleTextView) findViewById(R.id.clsText);
        noDataText = (AlleTextView) findViewById(R.id.nodata);
        listRecycle = (RecyclerView) findViewById(R.id.listRecycle);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        listRecycle.setLayoutManager(linearLayoutManager); // set LayoutManager to RecyclerView
        listRecycle.setAdapter(adapter);

        countText = findViewById(R.id.countText);
        saveBtn = (LinearLayout) findViewById(R.id.saveBtn);
    }

    /**
     * Sends every shown row in one insert with multiple = "1". Rows without a teacher temperature
     * get "0" first, written into the items objects themselves; the adapter shows a 0 reading with
     * the normal label and no temperature text. A JSON error is only logged, and the request is
     * still sent with whatever was built.
     */
    private void setupSaveButton() {
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Drops taps caught by the shared rapid-tap guard so one click does not post
                // twice.
                if (session.isRapidTap()) return;

                JSONObject params = new JSONObject();
                try {
                    params.put("date", nowDate);
                    params.put("clsno", classId);

                    JSONArray stds = new JSONArray();
                    for (int i = 0, max = items.size(); i < max; i++) {
                        JSONObject std = (JSONObject) items.get(i);
                        if (std.isNull("temperature_tea")) {
                            std.put("temperature_tea", "0");
                        }
                        stds.put(std);
                    }
                    params.put("stds", stds);
                    params.put("multiple", "1");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                insertTemperature(params);
            }
        });
    }

    /**
     * Same add-or-replace pattern as the date bar; the left chevron closes the activity through
     * onBackClicked.
     */
    private void setupNavBar() {
        NavigationBar bar = NavigationBar.newInstance();
        bar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null, -1, v -> onBackClicked(v)));
        bar.setTitle("體溫量測");

        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        @IdRes int toolBarId = R.id.modeltopLayout;

        if (fm.findFragmentById(toolBarId) == null) {
            ft.add(toolBarId, bar);
            ft.commitAllowingStateLoss();
        } else {
            ft.replace(toolBarId, bar);
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Shows the temperature list and posts the chosen value for one row. type "par" writes
     * temperature, anything else writes temperature_tea. tid 0 means a new reading and sends only
     * the value; a non-zero tid edits that record and adds time fields: for "par" med_date plus
     * the time in style "4" with colons removed, otherwise reply_time as passed. Example: choosing
     * index 15 writes "36.5".
     */
    private void pickTemperature(JSONObject stdData, String type, int tid, String time) {
        if (!this.teaEnable) {
            return;
        }

        // Refuses entry when the current timestamp compares below nowDate, which the toast reports
        // as a future date.
        int compareDate = DateTools.compareDates(DateTools.currentTimestamp(8), this.nowDate);
        if (compareDate < 0) {
            Toast.makeText(this, "不允許填寫未來體溫", Toast.LENGTH_LONG).show();
            return;
        }

        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle("請選擇體溫")
				.setItems(this.buildTempOptions(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dlg, int which) {
                        if (session.isRapidTap()) {
                            return;
                        }

						JSONObject params = new JSONObject();
						try {
							params.put("date", nowDate);
							params.put("clsno", classId);

							JSONArray stds = new JSONArray();
                            if (type.equals("par")) {
                                // Writes into the row object held in items, so the shown row
                                // carries the new value even before the reload.
                                stdData.put("temperature", tempOptions[which].replace("°C", ""));
                            } else {
                                stdData.put("temperature_tea", tempOptions[which].replace("°C", ""));
                            }
                            if (tid != 0) {
                                stdData.put("id", tid);
                                if (type.equals("par")) {
                                    stdData.put("med_date", nowDate);
                                    stdData.put("med_time", DateTools.formatByStyle(time,false,"4").replace(":",""));
                                } else {
                                    stdData.put("reply_time", time);
                                }
                            }
                            stds.put(stdData);
                            params.put("stds", stds);
                            params.put("multiple", "1");
						} catch (Exception e) {
							e.printStackTrace();
						}

                        AppLog.debug(tag, "insert params = " + params);
						insertTemperature(params);
						dlg.dismiss();
					}
				}).setNegativeButton("取消", null).show();
    }

    /**
     * Lets a teacher move an existing reading to another time on nowDate. The dialog opens in
     * 24-hour view at the hour and minute parsed from time; if parsing or building the dialog
     * throws, the exception is only logged and no dialog appears. Returns at once in school mode
     * or without teacher entry.
     */
    private void pickTime(JSONObject stdData,int tid,String temp, String type,String time) {
        if (!teaEnable || isSchool)
            return;

        TimePickerDialog timeDialog;

        try {
            int hour = Integer.parseInt(DateTools.formatDate(time,"HH"));
            int note = Integer.parseInt(DateTools.formatDate(time,"mm"));

            // Create a new instance of TimePickerDialog
            timeDialog = new TimePickerDialog(this, AlertDialog.THEME_HOLO_LIGHT,
                    new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hour, int minute) {
                            if (session.isRapidTap()) {
                                return;
                            }

                            String times = "";
                            String timem = "";
                            // Zero-pads each part to two digits: hour 7 and minute 5 give "07" and
                            // "05", while hour 14 stays "14".
                            if (hour / 10 == 0) {
                                times = String.format("0%s", hour);
                            } else {
                                times = String.format("%s", hour);
                            }

                            if (minute / 10 == 0) {
                                timem = String.format("0%s", minute);
                            } else {
                                timem = String.format("%s", minute);
                            }
                            // Teacher reply_time is nowDate followed by HHmm, e.g. nowDate +
                            // "0705"; the parent branch instead sends the date and the bare HHmm
                            // as separate fields.
                            String timd = nowDate.concat(String.format("%s%s", times, timem));

                            JSONObject params = new JSONObject();
                            try {
                                params.put("date", nowDate);
                                params.put("clsno", classId);

                                JSONArray stds = new JSONArray();
                                JSONObject std = new JSONObject();
                                // The record id is always set here because only existing readings
                                // can be retimed; the value temp is resent unchanged alongside the
                                // new time.
                                stdData.put("id", tid);
                                if (type.equals("tea")) {
                                    stdData.put("reply_time", timd);
                                    stdData.put("temperature_tea", temp);
                                } else {
                                    stdData.put("med_date", nowDate);
                                    stdData.put("med_time", String.format("%s%s", times, timem));
                                    stdData.put("temperature", temp);
                                }
                                stds.put(stdData);
                                params.put("stds", stds);
                                params.put("multiple", "1");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            AppLog.debug(tag, "insert params = " + params);
                            insertTemperature(params);
                        }
                    }, hour, note, true);
            timeDialog.setTitle("請選擇時間");
            timeDialog.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResult(JSONObject para, String ApiName) {
    }

    @Override
    public void onResultArray(JSONArray responseLen, String ApiName, JSONObject extra) {
        AppLog.debug(tag, "ApiName = " + ApiName + " para = " + responseLen);
        AppLog.debug(tag, " extra = " + extra);
    }

    @Override
    public void onSuccess2(String ApiName, String returnCode, JSONObject extra, JSONArray ary) throws JSONException {
        AppLog.debug(tag, "ApiName = " + ApiName + " returnCode = " + returnCode + " para = " + ary);
        AppLog.debug(tag, " extra = " + extra);

        switch (ApiName) {
            case "insertTemperature": {
                // After a save: log usage, confirm, reload the day and mark RESULT_OK so the
                // caller can tell data changed. reportTeaUse declares JSONException, which would
                // leave this method before the toast and reload.
                this.reportTeaUse();
                Toast.makeText(this, "儲存完成", Toast.LENGTH_LONG).show();
                this.loadTemperatures();
                setResult(RESULT_OK);
                break;
            }

            case "getTemperature": {
                this.bindReplies(ary, extra);
                break;
            }

            case "getText": {
                // Flags are read only after filterByRole adjusts the response for the current
                // user; the temperature query waits for this so the adapter binds with the final
                // flags.
                extra = HMBookListActivity.filterByRole(this, extra);
                teaEnable = extra.optBoolean("clm2_temp_tea_enable");
                parEnable = extra.optBoolean("clm2_temp_par_enable");
                this.loadTemperatures();
                break;
            }

            case "deleteTemperature": {
                // Success is judged by the first result object's "value" being above zero; only
                // then is the list reloaded.
                if (ary.optJSONObject(0).optInt("value") > 0) {
                    this.loadTemperatures();
                    Toast.makeText(this, "刪除成功", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, "刪除失敗", Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }

	@Override
	public void onFailure(String ApiName , String statusCode, JSONObject error){
		AppLog.debug(tag, "ApiName = " + ApiName + " returnCode = " + statusCode + " para = " + error);
		try{
            String errMsg = "";
            if (error.has("message")) {
                errMsg = error.getString("message");
            } else {
                errMsg = getString(R.string.unkoown_error);
            }

            errMsg = errMsg.substring(errMsg.indexOf(":") + 1);

			new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(errMsg)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

    /**
     * Sends a usage event through EventTracker carrying the saved date and class.
     */
    protected void reportTeaUse() throws JSONException {
        JSONObject para = new JSONObject();
        para.put("clm2_type", "update_temperature");
        para.put("date", this.nowDate);
        para.put("clsno", this.classId);
        EventTracker.getInstance().track("clm2_teause", para);
    }

    /**
     * Posts a delete with the params built by the adapter's delete buttons; the outcome arrives in
     * onSuccess2 under "deleteTemperature".
     */
    protected void deleteTemperature(JSONObject params){
		try {
			new ApiRequest3(this).request("deleteTemperature",
                    this.session.getTargetUrlBase(),
                    "web-clm2/service/oauth_data/hmbook_temperature/delete",
					params, this.session.getAccessToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    /**
     * Queries the day's records. clsno is left out in school mode so the request covers the whole
     * school, which is why bindReplies flattens nested lists in that mode.
     */
    protected void loadTemperatures() {
        JSONObject params = new JSONObject();
        try {
            params.put("date", nowDate);
            params.put("multiple", "1");
            if (!this.isSchool) {
                params.put("clsno", this.classId);
            }

            new ApiRequest3(this).request("getTemperature",
                    this.session.getTargetUrlBase(),
                    "web-clm2/service/oauth_data/hmbook_temperature/select", params, session.getAccessToken());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the settings text with an empty body; its response sets the entry flags and then
     * starts the temperature query.
     */
    protected void loadText() {
        JSONObject params = new JSONObject();
        try {
            new ApiRequest3(this).request("getText",
                    this.session.getTargetUrlBase(),
                    "web-clm2/service/oauth_data/text/select", params, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * New readings, edits, retimes and the bulk save all go through this single insert endpoint;
     * edits are told apart only by the id placed in each row.
     */
    protected void insertTemperature(JSONObject param){
        try {
            new ApiRequest3(this).request("insertTemperature",
                    this.session.getTargetUrlBase(),
                    "web-clm2/service/oauth_data/hmbook_temperature/insert",
                    param, this.session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	public void closeActivity() {
		this.finish();
	}

	@Override
	public void onDateChanged(String nowDate) {
		this.nowDate = nowDate;
        this.countText.setVisibility(View.GONE);
        this.loadTemperatures();
	}

	/**
	 * Renders one card per entry in items, each with a teacher section and a parent section built
	 * from the entry's temp_data_list, one inflated row per reading. The row views live in adapter
	 * fields that inflateItem overwrites for every reading, so bindActions and the text setup must
	 * follow right after each inflateItem call.
	 */
	class TempReplyAdapter extends RecyclerView.Adapter{
        private final Context context;
        private final LayoutInflater inflater;
		private LinearLayout teaItem, parItem;
		private AlleTextView teaTimeText, teaText, teaLibText, teaTempText;
		private AlleTextView parTimeText, parText, parLibText, parTempText;
        private ImageView teaEditBtn, teaDeleteBtn, parEditBtn, parDeleteBtn;

        public TempReplyAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.context = context;
        }

        /**
         * Holds the card parts; the add button opens a new teacher reading (tid 0) for the row at
         * the holder's current adapter position.
         */
        class TempReplyViewHolder extends RecyclerView.ViewHolder {
            CardView cardView;
            LinearLayout parLayout;
            LinearLayout teaLayout;
            LinearLayout nonLayout;
            AlleTextView noText;
            AlleTextView nameText;
            ImageView addBtn;

            TempReplyViewHolder(View itemView) {
                super(itemView);

                this.cardView = itemView.findViewById(R.id.cardview);
                this.parLayout = itemView.findViewById(R.id.parLayout);
                this.teaLayout = itemView.findViewById(R.id.teaLayout);
                this.nonLayout = itemView.findViewById(R.id.nonLayout);
                this.noText = itemView.findViewById(R.id.noText);
                this.nameText = itemView.findViewById(R.id.nameText);
                this.addBtn = itemView.findViewById(R.id.addBtn);
                this.addBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        pickTemperature((JSONObject) items.get(getAdapterPosition()),"tea", 0, null);
                    }
                });
            }
        }

		/**
		 * Inflates a fresh row layout for "tea" or "par" with sectionInflater and points the
		 * matching fields at its views; any other type leaves them unchanged. sectionInflater must
		 * already be set, which onBindViewHolder does first.
		 */
		private void inflateItem(String type){
            switch (type) {
                case "tea":
                    teaItem = (LinearLayout) sectionInflater.inflate(R.layout.models_temp_reply_list_item2, null).findViewById(R.id.tealistItem);
                    teaTimeText = (AlleTextView) teaItem.findViewById(R.id.teaTimeText);
                    teaText = (AlleTextView) teaItem.findViewById(R.id.teaText);
                    teaLibText = (AlleTextView) teaItem.findViewById(R.id.teaLibText);
                    teaTempText = (AlleTextView) teaItem.findViewById(R.id.teaTempText);
                    teaEditBtn = (ImageView) teaItem.findViewById(R.id.teaEditBtn);
                    teaDeleteBtn = (ImageView) teaItem.findViewById(R.id.teaDeleteBtn);
                    break;
                case "par":
                    parItem = (LinearLayout) sectionInflater.inflate(R.layout.models_temp_reply_list_item3, null).findViewById(R.id.parlistItem);
                    parTimeText = (AlleTextView) parItem.findViewById(R.id.parTimeText);
                    parText = (AlleTextView) parItem.findViewById(R.id.parText);
                    parLibText = (AlleTextView) parItem.findViewById(R.id.parLibText);
                    parTempText = (AlleTextView) parItem.findViewById(R.id.parTempText);
                    parEditBtn = (ImageView) parItem.findViewById(R.id.parEditBtn);
                    parDeleteBtn = (ImageView) parItem.findViewById(R.id.parDeleteBtn);
                    break;
            }
        }

        /**
         * Attaches click handlers to the row just inflated, capturing position, tid, temp and time
         * as values, so each row keeps its own record after the shared fields move on to the next
         * row. Teacher rows get retime, edit and delete; parent rows get edit and delete. Both
         * delete paths send the record id, the current timestamp rather than nowDate, and the
         * class.
         */
        private void bindActions(String type, int position, int tid, String temp, String time) {
            switch (type) {
                case "tea":
                    teaTimeText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            pickTime(((JSONObject) items.get(position)), tid, temp,type, time);
                        }
                    });
                    teaEditBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            pickTemperature(((JSONObject) items.get(position)), "tea", tid, time);
                        }
                    });
                    teaDeleteBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (session.isRapidTap()) {
                                return;
                            }

                            JSONObject params = new JSONObject();
                            try {
                                params.put("method", "deleteTemperature");
                                params.put("id", tid);
                                params.put("date", DateTools.currentTimestamp(8));
                                params.put("clsno", classId);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            deleteTemperature(params);
                        }
                    });
                    break;

                case "par":
                    parEditBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            pickTemperature(((JSONObject) items.get(position)), "par", tid, time);
                        }
                    });
                    parDeleteBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (session.isRapidTap()) {
                                return;
                            }

                            JSONObject params = new JSONObject();
                            try {
                                params.put("method", "deleteTemperature");
                                params.put("id", tid);
                                params.put("date", DateTools.currentTimestamp(8));
                                params.put("clsno", classId);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            deleteTemperature(params);
                        }
                    });
                    break;
            }
        }

        @Override
        public int getItemCount(){
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            JSONObject std = (JSONObject) items.get(position);

            JSONArray tempList = std.optJSONArray("temp_data_list");
            final String stdname =std.optString("stdname");
            final String clsno = std.optString("clsno");
            // Class name looked up from clsno, used for the school-mode number label.
            final String clsname = TeacherClassStore.getInstance(this.context).getClassName(clsno);

            final String seatno = std.optString("seatno");
            final String temperature = std.optString("temperature_tea");

            boolean nonItem = false;
            boolean hotStd = false;

            TempReplyViewHolder tempHolder = (TempReplyViewHolder) holder;

            tempHolder.teaLayout.setVisibility(View.VISIBLE);
            // Clears rows left from the holder's previous binding, since recycled holders keep
            // their children.
            tempHolder.teaLayout.removeAllViews();
            sectionInflater = LayoutInflater.from(TempReplyListActivity.this);
            if (tempList != null) {
                for (int i = 0, imax = tempList.length(); i < imax; i = i + 1) {
                    if (tempList.optJSONObject(i).optBoolean("hot", false)) {
                        hotStd = true;
                    }

                    String tempTea = tempList.optJSONObject(i).optString("temperature_tea");
                    String time = tempList.optJSONObject(i).optString("time_tea");
                    String timeDate = DateTools.formatByStyle(time, true, "4");
                    int tid = tempList.optJSONObject(i).optInt("id");

                    if (!tempTea.equals("")) {
                        nonItem = true;
                        inflateItem("tea");
                        // The 15 px top margin spaces consecutive rows; the cast follows addView,
                        // so the row already sits in its LinearLayout parent.
                        tempHolder.teaLayout.addView(teaItem);
                        ((LinearLayout.LayoutParams) teaItem.getLayoutParams()).setMargins(0, 15, 0, 0);
                        bindActions("tea", position, tid, tempTea, time);

                        teaTimeText.setText(timeDate);
                        teaText.setText("導師量測");
                        teaLibText.setVisibility(View.VISIBLE);
                        // Threshold check: 37.5 is labelled fever and 37.4 normal.
                        if (Double.parseDouble(tempTea) >= 37.5) { //是否發燒
                            teaLibText.setText("發燒");
                            teaTempText.setVisibility(View.VISIBLE);
                            ViewStyler.with(context).backgroundColor("#ff6860").cornerRadius(3).padding(2, 2, 5, 5).applyTo(teaLibText); //標籤變色
                        } else {
                            teaLibText.setText("正常");
                            // A 0 value, as written by the bulk save for rows without a reading,
                            // keeps the normal label but hides the temperature text.
                            if (Double.parseDouble(tempTea) == 0.0) {
                                teaTempText.setVisibility(View.GONE);
                            } else {
                                teaTempText.setVisibility(View.VISIBLE);
                            }
                            ViewStyler.with(context).backgroundColor("#FBC02D").cornerRadius(3).padding(2, 2, 5, 5).applyTo(teaLibText);
                        }
                        teaTempText.setText(tempTea.concat("°C"));
                        // Edit and delete appear only in class mode with teacher entry enabled.
                        if (isSchool) {
                            teaEditBtn.setVisibility(View.GONE);
                            teaDeleteBtn.setVisibility(View.GONE);

                        } else {
                            if (!teaEnable) {
                                teaEditBtn.setVisibility(View.GONE);
                                teaDeleteBtn.setVisibility(View.GONE);
                            } else {
                                teaEditBtn.setVisibility(View.VISIBLE);
                                teaDeleteBtn.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            }

            //家長
            tempHolder.parLayout.setVisibility(View.VISIBLE);
            // Parent pass: same row logic, reading temperature_par and time_par.
            tempHolder.parLayout.removeAllViews();
            sectionInflater = LayoutInflater.from(TempReplyListActivity.this);

            if (tempList != null) {
                for (int i = 0, imax = tempList.length(); i < imax; i = i + 1) {
                    if (tempList.optJSONObject(i).optBoolean("hot", false)) {
                        hotStd = true;
                    }

                    String tempPar = tempList.optJSONObject(i).optString("temperature_par");
                    String time = tempList.optJSONObject(i).optString("time_par");
                    String timeDate = DateTools.formatByStyle(time, true, "4");
                    int tid = tempList.optJSONObject(i).optInt("id");
                    if (!tempPar.equals("")) {
                        nonItem = true;
                        inflateItem("par");
                        tempHolder.parLayout.addView(parItem);
                        ((LinearLayout.LayoutParams) parItem.getLayoutParams()).setMargins(0, 15, 0, 0);
                        bindActions("par", position, tid, tempPar, time);

                        parTimeText.setText(timeDate);
                        parText.setText("家長量測");
                        parLibText.setVisibility(View.VISIBLE);
                        if (Double.parseDouble(tempPar) >= 37.5) {
                            parLibText.setText("發燒");
                            ViewStyler.with(context).backgroundColor("#ff6860").cornerRadius(3).padding(2, 2, 5, 5).applyTo(parLibText);
                        } else {
                            parLibText.setText("正常");
                            ViewStyler.with(context).backgroundColor("#FBC02D").cornerRadius(3).padding(2, 2, 5, 5).applyTo(parLibText);
                        }
                        parTempText.setText(tempPar.concat("°C"));
                        // Parent readings are view-only here; their edit and delete buttons are
                        // always hidden.
                        parEditBtn.setVisibility(View.GONE);
                        parDeleteBtn.setVisibility(View.GONE);
                    }
                }
            }

            if (!nonItem) {
                tempHolder.nonLayout.setVisibility(View.VISIBLE);
            } else {
                tempHolder.nonLayout.setVisibility(View.GONE);
            }
            tempHolder.nameText.setText(stdname);
            if (isSchool) {
                // In school mode the number shows the class name followed by the seat number,
                // since rows from many classes are mixed in one list.
                String no = clsname.concat(seatno.concat(""));
                tempHolder.noText.setText(no);
            } else {
                tempHolder.noText.setText(seatno.concat(""));
            }

            // The add button follows the same visibility rule as the save button in bindReplies.
            if (isSchool) {
                tempHolder.addBtn.setVisibility(View.GONE);
            } else {
                if (teaEnable) {
                    int compareDate = DateTools.compareDates(DateTools.currentTimestamp(8), nowDate);
                    if (compareDate < 0) {
                        tempHolder.addBtn.setVisibility(View.GONE);
                    } else {
                        tempHolder.addBtn.setVisibility(View.VISIBLE);
                    }
                } else {
                    tempHolder.addBtn.setVisibility(View.GONE);
                }
            }

            if (hotStd) {
                tempHolder.cardView.setCardBackgroundColor(Color.parseColor("#FFEBEE"));
            } else {
                tempHolder.cardView.setCardBackgroundColor(Color.WHITE);
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflates against the parent for layout params but does not attach, as RecyclerView
            // requires.
            View view = inflater.inflate(R.layout.models_temp_reply_list_item, parent, false);
            return new TempReplyViewHolder(view);
        }
    }
}
