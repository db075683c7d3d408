/*
 * Shows a transfer summary screen where the user picks a date range and sees a two-bar chart of
 * transfer counts plus a list of classes with their student totals. onViewCreated finds the views,
 * sets a default seven-day range ending today, configures the chart axes and then calls loadData.
 * loadData sends two repository requests. The date-range request tallies records into the chart.
 * The class request uses the user's school year and semester, fills the totals and the list, and
 * reruns on every date pick. The startDate and endDate fields are shared by the picker, the labels
 * and the date-range request.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt.fragment;

import android.app.DatePickerDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import app.core.AppGlobals;
import app.core.StatValueFormatter;
import app.core2.AccountManager;
import app.date.DateTools;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import adapter.ItemHolder;
import adapter.RecyclerAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt.transfer.StdTransferApi;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import user.UserInfo;

/**
 * 異動統計 Tab Fragment
 * <p>
 * 提供「異動統計」功能，包含日期區間選擇、數據摘要、異動統計圖表及各班資訊，
 * 使用 MPAndroidChart 繪製長條圖。
 * </p>
 */
public class TransferStatFragment extends Fragment {

    private AppGlobals session;

    private UserInfo userInfo;
    private StdTransferApi transferRepository;

    private AlleTextView startDateView;
    private AlleTextView endDateView;

    private AlleTextView totalClassView;
    private AlleTextView totalStudentView;

    private HorizontalBarChart chart;
    private RecyclerView classList;

    private RecyclerAdapter adapter;

    /**
     * Both bounds are kept as yyyyMMdd strings; they stay empty until onViewCreated fills them,
     * and showDatePicker needs at least eight characters, so it must not run before that.
     */
    private String startDate = "";
    private String endDate = "";

    /**
     * Takes no arguments, so all state comes from AppGlobals and AccountManager when the view is
     * created.
     */
    public static TransferStatFragment newInstance() {
        return new TransferStatFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_std_transfer_stat, container, false);
    }

    /**
     * 在 View 建立後，初始化所有 UI 元件與事件監聽，並載入資料。
     *
     * @param view               已建立的根 View
     * @param savedInstanceState 先前儲存的狀態（可為 {@code null}）
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        session = AppGlobals.getInstance();
        userInfo = AccountManager.getInstance().getCurrentUser();
        transferRepository = new StdTransferApi(session);

        startDateView = view.findViewById(R.id.tv_stat_sdate);
        endDateView = view.findViewById(R.id.tv_stat_edate);

        totalClassView = view.findViewById(R.id.tv_total_class);
        totalStudentView = view.findViewById(R.id.tv_total_student);

        chart = view.findViewById(R.id.chart_stat);
        classList = view.findViewById(R.id.recyclerView_stat_class);

        // Every row is bound through bindClassItem, which reads the same JSON objects later passed
        // to adapter.setData.
        adapter = new RecyclerAdapter(requireContext(), R.layout.item_stat_class, this::bindClassItem);

        classList.setLayoutManager(new LinearLayoutManager(requireContext()));
        classList.setAdapter(adapter);

        // 預設區間：今天往前 6 天
        endDate = DateTools.currentTimestamp(8);
        // Going back six days from today gives a seven-day range that counts both ends.
        startDate = DateTools.adjustDate(endDate, Calendar.DAY_OF_MONTH, -6, "yyyyMMdd");
        // The labels are set before any listener or request exists, so the first screen already
        // shows the default range.
        updateDateLabels();

        startDateView.setOnClickListener(this::onStartDateClick);
        endDateView.setOnClickListener(this::onEndDateClick);

        // The axes and their label formatter are set before loadData, so the first chart data is
        // drawn with them.
        setupChart();
        loadData();
    }

    private void bindClassItem(ItemHolder holder, JSONObject data, int position) {
        AlleTextView tvClassname = (AlleTextView) holder.getView(R.id.tv_stat_classname);
        AlleTextView tvStudent = (AlleTextView) holder.getView(R.id.tv_stat_count);
        AlleTextView tvTeaname = (AlleTextView) holder.getView(R.id.tv_stat_teaname);

        tvClassname.setText(data.optString("classname"));
        // optString returns an empty string for a missing key, so a row without the field still
        // shows the suffix.
        tvStudent.setText(data.optString("student") + " 人");
        tvTeaname.setText("導師 " + data.optString("teaname"));
    }

    private void onStartDateClick(View v) {
        showDatePicker(true);
    }

    private void onEndDateClick(View v) {
        showDatePicker(false);
    }

    /**
     * 顯示 DatePicker 讓使用者選擇日期。
     *
     * @param isStart true 為選擇開始日期，false 為選擇結束日期
     */
    private void showDatePicker(boolean isStart) {
        String current = isStart ? startDate : endDate;
        // Splits the stored yyyyMMdd string into year, month and day; the month is reduced by one
        // because DatePickerDialog counts months from zero.
        int y = Integer.parseInt(current.substring(0, 4));
        int m = Integer.parseInt(current.substring(4, 6)) - 1;
        int d = Integer.parseInt(current.substring(6, 8));

        DatePickerDialog dialog = new DatePickerDialog(
                requireContext(),
                (picker, year, month, day) -> onDatePicked(isStart, picker, year, month, day),
                y, m, d);
        dialog.show();
    }


    /**
     * The picked month is still zero-based and is handed to formatYmd unchanged. Either bound may
     * be changed alone, and every pick reloads both requests.
     */
    private void onDatePicked(boolean isStart, DatePicker picker, int year, int month, int day) {
        String date = DateTools.formatYmd(year, month, day);

        if (isStart) {
            startDate = date;
        } else {
            endDate = date;
        }

        updateDateLabels();
        loadData();
    }

    private void updateDateLabels() {
        startDateView.setText(DateTools.formatDate(startDate, "YYY-MM-dd"));
        endDateView.setText(DateTools.formatDate(endDate, "YYY-MM-dd"));
    }

    private void loadData() {
        loadTransferStats();
        loadClassStats();
    }

    /**
     * 載入異動統計資料（轉入/轉出人數），透過 API 取得後更新圖表。
     */
    private void loadTransferStats() {
        transferRepository.getRecordsByDateRange(startDate, endDate, new StdTransferApi.ApiCallback() {
            @Override
            public void onSuccess(JSONArray array, JSONObject header) {
                int inCount = 0;
                int outCount = 0;

                // Records whose modlib is "1" add to inCount and "2" add to outCount; null entries
                // and any other value are ignored. For example, values "1","2","1" give inCount 2
                // and outCount 1.
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.optJSONObject(i);
                    if (item == null) continue;

                    String modlib = item.optString("modlib");
                    if ("1".equals(modlib)) inCount++;
                    else if ("2".equals(modlib)) outCount++;
                }

                updateChart(inCount, outCount);
            }

            @Override
            public void onError(String message) {
                // On failure both bars are reset to zero rather than keeping the previous range's
                // figures.
                updateChart(0, 0);
            }
        });
    }

    private void updateChart(int inCount, int outCount) {
        List<BarEntry> entries = new ArrayList<>();
        // The out count sits at x = 0 and the in count at x = 1, matching the labels returned by
        // the axis formatter in setupChart. With the example above, bar 0 is 1 high and bar 1 is 2
        // high.
        entries.add(new BarEntry(0f, outCount));
        entries.add(new BarEntry(1f, inCount));

        BarDataSet set = new BarDataSet(entries, "");
        // Colors are applied in entry order, so the first one goes to the out bar and the second
        // to the in bar.
        set.setColors(
                Color.parseColor("#4E82E6"),
                Color.parseColor("#E6953D")
        );
        set.setValueTextSize(12f);

        set.setValueFormatter(new StatValueFormatter() {
            @Override
            public String formatValue(float value) {
                // Truncating to int prints counts such as 2 instead of 2.0 above each bar.
                return String.valueOf((int) value);
            }
        });

        // A fresh data set replaces the chart's data on every call, and invalidate redraws it at
        // once.
        BarData data = new BarData(set);
        data.setBarWidth(0.5f);

        chart.setData(data);
        chart.invalidate();
    }

    private void loadClassStats() {
        // This request ignores the chosen dates and depends only on the user's school year and
        // semester, yet it is repeated on every date pick through loadData.
        transferRepository.getClassList(userInfo.getSchoolYear(), userInfo.getSemester(), new StdTransferApi.ApiCallback() {
            @Override
            public void onSuccess(JSONArray array, JSONObject header) {
                // The class count is the raw array length, including entries that are not objects.
                // Students are summed only from object entries, and a missing "student" adds 0.
                // Two classes with 30 and 28 students show 2 and 58.
                int classCount = array.length();
                int totalStudents = 0;

                for (int i = 0; i < classCount; i++) {
                    JSONObject item = array.optJSONObject(i);
                    if (item != null) {
                        totalStudents += item.optInt("student", 0);
                    }
                }

                totalClassView.setText(getString(R.string.stdmgt_total_class) + " " + classCount);
                totalStudentView.setText(getString(R.string.stdmgt_total_student) + " " + totalStudents);

                adapter.setData(array);
            }

            @Override
            public void onError(String message) {
                // On error the totals show 0 and the list is emptied, so stale rows from an
                // earlier load do not remain.
                totalClassView.setText(getString(R.string.stdmgt_total_class) + " 0");
                totalStudentView.setText(getString(R.string.stdmgt_total_student) + " 0");
                adapter.setData(new JSONArray());
            }
        });
    }

    private void setupChart() {
        chart.getDescription().setEnabled(false);
        chart.setFitBars(true);

        XAxis x = chart.getXAxis();
        x.setPosition(XAxis.XAxisPosition.BOTTOM);
        // Granularity 1 with two labels keeps axis labels at 0 and 1 only; any other position gets
        // an empty string from the formatter.
        x.setGranularity(1f);
        x.setLabelCount(2);
        x.setValueFormatter(new StatValueFormatter() {
            @Override
            public String formatValue(float value) {
                if (value == 0f) return getString(R.string.stdmgt_chart_out);
                if (value == 1f) return getString(R.string.stdmgt_chart_in);
                return "";
            }
        });

        chart.getAxisRight().setEnabled(false);

        AxisBase left = chart.getAxisLeft();
        // The left value axis starts at zero and steps by whole numbers, so a zero count still
        // draws as a bar of no length and ticks are never fractional.
        left.setAxisMinimum(0f);
        left.setGranularity(1f);
    }
}
