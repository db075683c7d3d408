/*
 * Builds a month's birthday list from StudentRepository or ContactRepository. showMonth asks the
 * chosen repository for that month's stats, turns each entry into a title and birthday row, and
 * hands the rows to RecyclerAdapter, which draws them through bindRow. The month field holds the
 * month on show, and the two arrow buttons step it with wrap-around between 1 and 12. onCreate
 * reads the extras, sets the title from modelName or 壽星統計, and starts at the current month.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapter.ItemHolder;
import adapter.RecyclerAdapter;
import app.core.AppLog;
import app.core2.ContactRepository;
import app.core2.StudentRepository;
import app.date.DateTools;
import base.BaseActivity;
import user.ContactInfo;
import user.StudentInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * Birthday list (壽星統計) of one month, from the stored students (StudentRepository) or, with the
 * "isTea" extra, the stored staff (ContactRepository). A "classid" extra keeps the students of
 * that class only. The month starts at the current one and moves with the two arrows.
 */
public class StdBirActivity extends BaseActivity {
    private final String tag = getClass().getSimpleName();
    /**
     * Chooses the source: true reads staff from ContactRepository, false reads students from
     * StudentRepository.
     */
    private boolean isTea;
    /**
     * An empty string means no class filter; the filter is applied only to student entries.
     */
    private String classId;
    /**
     * The month on show, from 1 to 12; it is written only by showMonth.
     */
    private int month;
    private TextView monthText;
    private TextView emptyText;
    private RecyclerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_std_bir);
        isTea = getIntent().getBooleanExtra("isTea", false);
        classId = getIntent().hasExtra("classid") ? getIntent().getStringExtra("classid") : "";
        String modelName = getIntent().hasExtra("modelName") ? getIntent().getStringExtra("modelName") : "壽星統計";

        setupNavigationBar(modelName);
        monthText = findViewById(R.id.monthText);
        emptyText = findViewById(R.id.emptyText);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        adapter = new RecyclerAdapter(this, R.layout.item_std_bir, this::bindRow);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        // The month wraps: the previous month of 1 is 12 and the next month of 12 is 1, and no
        // year is kept.
        findViewById(R.id.prevMonthBtn).setOnClickListener(v -> showMonth(month == 1 ? 12 : month - 1));
        findViewById(R.id.nextMonthBtn).setOnClickListener(v -> showMonth(month == 12 ? 1 : month + 1));

        // The part of the timestamp after its first four characters is parsed as the starting
        // month.
        showMonth(Integer.parseInt(DateTools.currentTimestamp(6).substring(4)));
    }

    private void setupNavigationBar(String title) {
        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null,
                -1, v -> finish()));
        navigationBar.setTitle(title);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, navigationBar);
        } else {
            ft.replace(R.id.modeltopLayout, navigationBar);
        }
        ft.commit();
    }

    private void showMonth(int newMonth) {
        month = newMonth;
        // The month is padded to two digits, so 3 becomes "03", which is the key passed to
        // getBirthdayStats.
        String mm = String.format("%02d", month);
        JSONObject stats = isTea
                ? ContactRepository.getInstance(this).getBirthdayStats(mm)
                : StudentRepository.getInstance(this).getBirthdayStats(mm);
        List rows = new ArrayList();
        try {
            // The stats object must hold a list under "list"; a missing key makes get throw
            // JSONException, which is logged, and the rows built so far are kept.
            for (Object o : (List) stats.get("list")) {
                JSONObject row = new JSONObject();
                // Every entry that is not a StudentInfo is handled as a ContactInfo.
                if (o instanceof StudentInfo) {
                    StudentInfo s = (StudentInfo) o;
                    // Students of other classes are skipped, so they are not counted in the total
                    // shown in monthText.
                    if (!classId.isEmpty() && !classId.equals(s.getClassId())) continue;
                    row.put("title", String.format("%s %s號 %s", s.getClassNo(), s.getSeatNo(), s.getName()));
                    row.put("birthday", s.getBirthday());
                } else {
                    ContactInfo c = (ContactInfo) o;
                    row.put("title", c.getName());
                    row.put("birthday", c.getBirthday());
                }
                rows.add(row);
            }
        } catch (JSONException e) {
            AppLog.error(tag, "showMonth", e);
        }
        // Three rows in March give "3月壽星 3人".
        monthText.setText(String.format("%d月壽星 %d人", month, rows.size()));
        adapter.setData(rows);
        emptyText.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void bindRow(ItemHolder holder, JSONObject item, int position) {
        ((TextView) holder.getView(R.id.titleText)).setText(item.optString("title"));
        ((TextView) holder.getView(R.id.subText)).setText(item.optString("birthday"));
    }
}
