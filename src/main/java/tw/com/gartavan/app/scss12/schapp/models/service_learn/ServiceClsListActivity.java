/*
 * Decides where the service-learning feature opens for the signed-in account, and for
 * administrators shows a grid of classes. onCreate calls init, which sets up the view, top bar and
 * adapter and then calls routeByUser. Parents and students whose student's year is accepted go to
 * that student's record screen. Accounts whose "web-service_learn" preference is "4" stay here and
 * get the class grid from loadClassList. Homeroom teachers go to their class's student list, and
 * everyone else sees a dialog that closes the screen. loadClassList builds JSON rows padded so
 * each grade starts a new grid row, and ClassAdapter hides the padding cells and colors cards by
 * year.
 */
package tw.com.gartavan.app.scss12.schapp.models.service_learn;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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

import base.BaseActivity;
import app.core.ApiCallback;
import app.core.AppGlobals;
import app.core.AppLog;
import app.core2.AccountManager;
import app.core2.PrefsHelper;
import app.core2.StudentRepository;
import app.core2.TeacherClassStore;
import app.ui.DensityUtil;
import user.ClassInfo;
import user.StudentInfo;
import user.UserInfo;
import util.ColorUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.schapp.pub.Modeltop;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class ServiceClsListActivity extends BaseActivity implements ApiCallback {
    /**
     * Keeps only the text after the last dot of the class name, so "a.b.ServiceClsListActivity"
     * gives "ServiceClsListActivity" as the log tag.
     */
    private final String tag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".")+1);

    private AppGlobals config;
    private UserInfo user;

    private RecyclerView recyclerView;
    private ClassAdapter adapter;

    /**
     * Adds the top bar on first use and replaces it otherwise, so the container never holds two
     * copies; commitAllowingStateLoss lets the commit go through even if state was already saved.
     */
    private void setupModeltopFragment(){
        try {
            FragmentManager fragmentManager = this.getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
                fragmentTransaction.add(R.id.modeltopLayout, Modeltop.newInstance("服務學習", 0, R.drawable.icon_search1));
                fragmentTransaction.commitAllowingStateLoss();
            } else {
                fragmentTransaction.replace(R.id.modeltopLayout, Modeltop.newInstance("服務學習", 0, R.drawable.icon_search1));
                fragmentTransaction.commitAllowingStateLoss();
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Order matters: findViews must set recyclerView before the adapter is attached, and config,
     * user and adapter must exist before routeByUser, because loadClassList reads config's screen
     * width and calls adapter.setData.
     */
    private void init(){
        this.config = AppGlobals.getInstance();
        this.user = AccountManager.getInstance(this).getCurrentUser();

        findViews();
        setupModeltopFragment();
        adapter = new ClassAdapter(this);
        recyclerView.setAdapter(adapter);

        routeByUser();
    }

    // 目前僅開放給
    // 1.服務學習的管理員
    // 2.班級導師 （若有）
    // 3.國中學生的家長
    // 4.國中學生。
    private void showUnavailableDialog() {
        // The dialog cannot be cancelled, so its button is the only way out, and that button
        // finishes the activity.
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.notice))
                .setMessage("本功能開放對象：「服務學習」之管理權、班級導師、國中學生的家長、國中學生，謝謝。")
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).show();
    }

    /**
     * Checks roles first, then the admin preference, then homeroom status, and the first match
     * wins. Any exception inside, such as a non-numeric student id in Integer.parseInt, is caught
     * and shows a "no data" dialog that also finishes.
     */
    private void routeByUser() {
        ClassInfo classInfo = AccountManager.getInstance().getClassInfo();
        String lsh = PrefsHelper.getInstance(this).getString("web-service_learn");
        Intent intent;
        try{
            if (user.getRole().equals("par")) {
                String stdid = user.getStudentId();
                StudentInfo studentInfo = StudentRepository.getInstance(this).getStudent(Integer.parseInt(stdid));

                // Passes when the year string occurs inside "789", e.g. "8" passes and "3" does
                // not.
                if ( studentInfo != null && "789".contains(studentInfo.getYear())) {
                    intent = new Intent(this, ServiceStdRecordActivity.class);
                    intent.putExtra("stdid", Integer.parseInt(stdid));
                    startActivity(intent);
                    // Finishing after the start takes this routing screen out of the back stack.
                    finish();
                }else{
                    showUnavailableDialog();
                }
            } else if (user.getRole().equals("std")) {
                String stdid = user.getStudentId();
                StudentInfo studentInfo = StudentRepository.getInstance(this).getStudent(Integer.parseInt(stdid));

                if ( studentInfo != null && "789".contains(studentInfo.getYear())) {
                    intent = new Intent(this, ServiceStdRecordActivity.class);
                    intent.putExtra("stdid", Integer.parseInt(stdid));
                    startActivity(intent);

                    finish();
                }else{
                    showUnavailableDialog();
                }
            } else if (lsh.equals("4")) { // 服務學習管理權
                loadClassList();
            }else if (classInfo != null && AccountManager.getInstance(this).isHomeroomTeacher()) {
                intent = new Intent(this, ServiceStdListActivity.class);
                intent.putExtra("classid", classInfo.getClassId());
                startActivity(intent);
                finish();
            } else{
                showUnavailableDialog();
            }

        }catch(Exception e){
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.notice))
                    .setMessage("查無資料。")
                    .setCancelable(false)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).show();
        }
    }

    private void loadClassList(){
        List<ClassInfo> classDatas = TeacherClassStore.getInstance(this).getMyClasses();
        List<JSONObject> data = new ArrayList<>();

        // column count: available width divided by the width of one sample class item
        View view = LayoutInflater.from(this).inflate(R.layout.item_class, null, false);
        ((AlleTextView) view.findViewById(R.id.nameText)).setText(" 一年一班 ");
        // Inflates a sample cell with a typical class name and divides the screen width by its
        // measured width, e.g. 1080 / 250 gives 4 columns.
        int num = config.getScreenWidth() / DensityUtil.measureWidth(this, view);

        String lastYear = "";
        for(ClassInfo classInfo: classDatas){
            String year = classInfo.getSeyear();
            String classid = classInfo.getClassId();
            String className = classInfo.getClassName();

            // Only classes whose year occurs in "789" are listed.
            if (!"789".contains(year)) {
                continue;
            }

            // pad the current row with empty cells so each grade starts on a new row
            if (!year.equals(lastYear)) {
                // With 4 columns and three grade-7 classes, the size is 3 when grade 8 arrives, so
                // one empty object is added and grade 8 starts at index 4. For the very first
                // class the size is 0, so nothing is added.
                while(data.size() % num > 0){
                    data.add(new JSONObject());
                }
                lastYear = year;
            }

            try{
                JSONObject obj = new JSONObject();
                obj.put("year", year);
                obj.put("classid", classid);
                obj.put("className", className);
                data.add(obj);
            }catch(JSONException e){
                e.printStackTrace();
            }
        }

        AppLog.debug(tag, "data = "+ data);
        // The span count must equal num, or the padding would no longer line grades up on row
        // starts.
        recyclerView.setLayoutManager(new GridLayoutManager(this, num));
        adapter.setData(data);
    }



    private void findViews(){
        this.recyclerView = findViewById(R.id.recyclerView);
    }

    @Override
    public void onTopTitleClick() { }
    /**
     * The top bar's left button simply closes this screen.
     */
    @Override
    public void onTopLeftClick() { finish(); }
    @Override
    public void onTopRightClick() {
        ColorUtil.showPage(this, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_cls_list);
        // Registers the activity with AppGlobals before init runs any routing that may finish it.
        AppGlobals.getInstance().pushActivity(this);

        init();
    }

    /**
     * Holds a list of JSONObject rows; empty objects act as placeholder cells.
     */
    public class ClassAdapter extends RecyclerView.Adapter {
        class ClassViewHolder extends RecyclerView.ViewHolder {
            CardView cardView;
            AlleTextView nameView;

            ClassViewHolder(View view) {
                super(view);
                cardView = view.findViewById(R.id.cardview);
                nameView = view.findViewById(R.id.nameText);
            }
        }

        private final LayoutInflater inflater;
        private List items = new ArrayList();

        public ClassAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        /**
         * Swaps in the list reference and redraws. The nodata view is hidden when the list is
         * non-empty and is left unchanged when it is empty.
         */
        public void setData(List items) {
            this.items = items;
            notifyDataSetChanged();

            if (items.size() > 0) {
                findViewById(R.id.nodata).setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int color;
            final ClassViewHolder vh = (ClassViewHolder) holder;

            final JSONObject obj = (JSONObject) items.get(position);
            // Missing years, as in placeholders, default to "0". The letters a, b and c are mapped
            // to 1–3 so Integer.parseInt can read them.
            String lsh = obj.optString("year", "0");
            switch(lsh.toLowerCase(Locale.ROOT)){
                case "a": lsh = "1"; break;
                case "b": lsh = "2"; break;
                case "c": lsh = "3"; break;
            }
            final String classId = obj.optString("classid");
            String className = obj.optString("className");

            // Picks a palette entry by year modulo palette length, e.g. year 8 with 6 colors gives
            // index 2. This runs before the blank check, so placeholders must still parse, which
            // their "0" default does.
            String colorCode = ColorUtil.colors[Integer.parseInt(lsh) % ColorUtil.colors.length];

            // Placeholder rows have no className, so their card is hidden but the position still
            // fills a grid slot.
            if(StringUtil.isBlank(className)){
                vh.cardView.setVisibility(View.GONE);
                return;
            }

            color = Color.parseColor(colorCode);
            // Visibility is set back explicitly because a recycled holder may have been hidden as
            // a placeholder.
            vh.cardView.setVisibility(View.VISIBLE);
            vh.cardView.setCardBackgroundColor(color);
            vh.nameView.setText(className);

            vh.nameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the student list for the tapped class without finishing, so back
                    // returns to this grid.
                    Intent intent = new Intent(ServiceClsListActivity.this, ServiceStdListActivity.class);
                    intent.putExtra("classid", classId);
                    startActivity(intent);
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // There is only one view type, so every cell, placeholder or not, uses the same item
            // layout.
            View view = inflater.inflate(R.layout.item_class, parent, false);
            return new ClassViewHolder(view);
        }
    }



}
