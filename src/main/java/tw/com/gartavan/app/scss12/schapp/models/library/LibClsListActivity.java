/*
 * Shows the user's classes as a grid of cards grouped by year; tapping a class name opens
 * LibStdListActivity with that class's classid. onCreate registers the activity with AppGlobals,
 * and initialize then sets up config, the views and the navigation bar before calling loadClasses.
 * loadClasses turns the stored classes into JSON items and pads the list with empty objects so
 * each new year starts on a fresh grid row. ClassAdapter draws the padding items as invisible
 * cards and the real items as coloured, clickable class names.
 */
package tw.com.gartavan.app.scss12.schapp.models.library;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.health.HealthDataHelper;

import app.ui.DensityUtil;

import app.core2.AccountManager;
import app.core2.TeacherClassStore;

import base.BaseActivity;

import app.core.AppGlobals;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import user.ClassInfo;
import user.UserInfo;

public class LibClsListActivity extends BaseActivity {
    private AppGlobals config;
    private UserInfo user;
    private ProgressDialog progressDialog;
    private RecyclerView recyclerView;
    private AlleTextView noDataText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lib_cls_list);
        AppGlobals.getInstance().pushActivity(this);
        initialize();
    }

    /**
     * The column count is config.getScreenWidth() divided by the measured width of a sample class
     * label. The quotient must be at least 1, or the modulo below and GridLayoutManager fail. For
     * example, 1080 / 250 gives 4 columns.
     */
    private void loadClasses() {
        TeacherClassStore teacherClassStore = TeacherClassStore.getInstance(this);
        // Classes are used in the store's order; grouping only works when classes of the same year
        // are next to each other, since padding is added only when the year changes.
        List myclasses = teacherClassStore.getMyClasses();
        List classList = new ArrayList<>();

        // 補白
        View tempView = LayoutInflater.from(this).inflate(R.layout.item_class, null, false);
        AlleTextView name = tempView.findViewById(R.id.nameText);
        name.setText(" 一年一班 ");
        int spanCount = config.getScreenWidth() / DensityUtil.measureWidth(this, tempView);
        String lastYear = "";
        for (ClassInfo classinfo: (List<ClassInfo>) myclasses) {
            String year = classinfo.getSeyear();
            String classid = classinfo.getClassId();
            String className = classinfo.getClassName();
            // Example with spanCount 4: the first year starts at size 0 and needs no padding;
            // after three classes the size is 3, so when the next year arrives one empty object is
            // added to bring it to 4.
            if (!year.equals(lastYear)) {
                while (classList.size() % spanCount > 0)
                    classList.add(new JSONObject());
                lastYear = year;
            }
            try {
                JSONObject item = new JSONObject();
                item.put("year", year);
                item.put("classid", classid);
                item.put("className", className);
                classList.add(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The adapter's constructor also switches between the grid and the no-data text, so the
        // views must be bound before this line.
        ClassAdapter classAdapter = new ClassAdapter(this, classList);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, spanCount);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(classAdapter);
    }

    private void initialize() {
        config = AppGlobals.getInstance();
        user = AccountManager.getInstance(this).getCurrentUser();
        progressDialog = new ProgressDialog(this);
        bindViews();
        setupNavigationBar();
        loadClasses();
    }

    private void bindViews() {
        recyclerView = findViewById(R.id.recyclerView);
        noDataText = findViewById(R.id.nodata);
    }

    private void setupNavigationBar() {
        NavigationBar navBar = NavigationBar.newInstance();
        navBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null, -1, this::onBackClick));
        navBar.setTitle("借閱紀錄");
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            transaction.add(R.id.modeltopLayout, navBar);
            transaction.commitAllowingStateLoss();
        } else {
            transaction.replace(R.id.modeltopLayout, navBar);
            transaction.commitAllowingStateLoss();
        }
    }

    private void closeActivity() {
        finish();
    }

    private void onBackClick(View v) {
        closeActivity();
    }

    //  班級 adapter
    public class ClassAdapter extends RecyclerView.Adapter {
        private final LayoutInflater mInflater;
        private List mData;

        /**
         * The size check counts padding objects too, but padding only follows a real class, so the
         * list is empty only when there are no classes.
         */
        public ClassAdapter(Context context, List data) {
            this.mInflater = LayoutInflater.from(context);
            this.mData = data;
            if(data.size()==0){
                recyclerView.setVisibility(View.GONE);
                noDataText.setVisibility(View.VISIBLE);
            } else {
                recyclerView.setVisibility(View.VISIBLE);
                noDataText.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return mData.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ClassViewHolder viewHolder = (ClassViewHolder) holder;

            final JSONObject obj = (JSONObject) mData.get(position);
            // A missing year becomes "0"; a, b and c map to 1, 2 and 3 in any letter case, and any
            // other value is used as given, so it must parse as an integer at the colour lookup.
            String grade = obj.optString("year", "0");
            switch (grade.toLowerCase(Locale.ROOT)) {
                case "a":
                    grade = "1";
                    break;
                case "b":
                    grade = "2";
                    break;
                case "c":
                    grade = "3";
                    break;
            }

            String classid = obj.optString("classid");
            String className = obj.optString("className");

            // Padding items have no className; INVISIBLE keeps their grid cell empty, and VISIBLE
            // has to be set explicitly because holders are recycled between padding and real
            // items.
            if (StringUtil.isBlank(className)) {
                viewHolder.card.setVisibility(View.INVISIBLE);
                return;
            } else
                viewHolder.card.setVisibility(View.VISIBLE);

            // The card colour is the grade modulo the palette length, e.g. grade "2" uses COLORS[2
            // % COLORS.length].
            viewHolder.card.setCardBackgroundColor(Color.parseColor(HealthDataHelper.COLORS[Integer.parseInt(grade) % HealthDataHelper.COLORS.length]));
            viewHolder.nameText.setText(className);
            // Only the name text is clickable, not the whole card; the listener keeps this row's
            // classid.
            viewHolder.nameText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(LibClsListActivity.this, LibStdListActivity.class);
                    intent.putExtra("classid", classid);
                    startActivity(intent);
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because the RecyclerView adds the item view itself.
            View view = mInflater.inflate(R.layout.item_class, parent, false);
            return new ClassViewHolder(view);
        }

        class ClassViewHolder extends RecyclerView.ViewHolder {
            CardView card;
            AlleTextView nameText;

            ClassViewHolder(View itemView) {
                super(itemView);
                card = itemView.findViewById(R.id.cardview);
                nameText = itemView.findViewById(R.id.nameText);
            }
        }
    }
}
