/*
 * Routes the signed-in user to a page of this section based on their role, or shows a colour-coded
 * grid of their classes. onCreate sets the layout and calls initView, which builds the header
 * fragment and the adapter before routeByRole decides. A parent goes to the personal page with
 * their student id, and a homeroom teacher goes straight to their class's student list. A user
 * with permission sees the grid built by loadClassGrid, and anyone else gets a notice dialog that
 * closes the screen. Grid cells are JSON objects, and empty objects serve as spacer cells so that
 * each school year starts on a new row.
 */
package tw.com.gartavan.app.scss12.schapp.models.srvhro;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import access.AccessControl;

import app.core.AppGlobals;
import app.core.AppLog;
import app.core.ApiCallback;

import app.core2.AccountManager;
import app.core2.TeacherClassStore;

import app.ui.DensityUtil;

import base.BaseActivity;

import user.ClassInfo;
import user.UserInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.schapp.pub.Modeltop;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class SrvhroClsListActivity extends BaseActivity implements ApiCallback {
    private RecyclerView recyclerView;
    private ProgressDialog progressDialog;
    private ClassAdapter adapter;
    /**
     * Palette indexed by the class year modulo its length, so year 2 gives "#fc88a7" and year 7
     * wraps to index 1, "#4baed9".
     */
    private final String[] colors = new String[]{"#00c9d1", "#4baed9", "#fc88a7", "#92c472", "#7572c4", "#ff7b40"};
    private AppGlobals appGlobals;
    private UserInfo session;
    /**
     * Keeps only the text after the last dot of the class name, so "a.b.SrvhroClsListActivity"
     * becomes "SrvhroClsListActivity".
     */
    private final String logTag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    private void initRecyclerView() {
        recyclerView = findViewById(R.id.recyclerView);
    }

    /**
     * Order matters: session, appGlobals and the adapter must exist before routeByRole, which may
     * fill the grid at once.
     */
    private void initView() {
        appGlobals = AppGlobals.getInstance();
        session = AccountManager.getInstance(this).getCurrentUser();
        progressDialog = new ProgressDialog(this);
        initRecyclerView();
        showModeltopFragment();
        adapter = new ClassAdapter(this);
        recyclerView.setAdapter(adapter);
        routeByRole();
    }

    /**
     * Adds the header fragment if the container is empty and replaces it otherwise, so there is
     * only ever one. commitAllowingStateLoss lets the commit go through even after state is saved,
     * and any exception is printed and swallowed so the rest of the screen still loads.
     */
    private void showModeltopFragment() {
        try {
            final FragmentManager fragmentManager = getSupportFragmentManager();
            final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
                Modeltop modeltop = Modeltop.newInstance("榮譽榜", 4);
                fragmentTransaction.add(R.id.modeltopLayout, modeltop);
                fragmentTransaction.commitAllowingStateLoss();
            } else {
                Modeltop modeltop = Modeltop.newInstance("榮譽榜", 4);
                fragmentTransaction.replace(R.id.modeltopLayout, modeltop);
                fragmentTransaction.commitAllowingStateLoss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The checks run in order, so the parent role wins over a homeroom class id. Both forwarding
     * branches call finish so that Back does not return to this empty screen.
     */
    private void routeByRole() {
        String classId = getClassId();
        session.getRole();
        if (session.getRole().equals("par")) {
            Intent stdListIntent = new Intent(SrvhroClsListActivity.this, SrvhroPersonalActivity.class);
            stdListIntent.putExtra("stdid", session.getStudentId());
            startActivity(stdListIntent);
            finish();
        } else if (!StringUtil.isBlank(classId)) {
            Intent stdListIntent = new Intent(SrvhroClsListActivity.this, SrvhroStdListActivity.class);
            stdListIntent.putExtra("classid", classId);
            startActivity(stdListIntent);
            finish();
        } else if (AccessControl.hasPermission()) {
            loadClassGrid();
        } else {
            // The dialog cannot be cancelled, so the confirm button is the only way out, and it
            // closes the activity.
            new AlertDialog.Builder(this).setTitle(getString(R.string.notice)).setMessage("沒有權限").setCancelable(false).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    finish();
                }
            }).show();
        }
    }

    /**
     * Column count is the screen width divided by the width of one measured sample cell; for
     * example, 1080 / 300 gives 3 columns.
     */
    private void loadClassGrid() {
        List<ClassInfo> classInfoList = TeacherClassStore.getInstance(this).getMyClasses();
        List<JSONObject> data = new ArrayList<>();
        // Measure a sample item to work out how many columns fit on screen
        View viewItem = LayoutInflater.from(this).inflate(R.layout.item_class, null, false);
        AlleTextView nameText = viewItem.findViewById(R.id.nameText);
        // A fixed sample label gives the measured cell a typical width.
        nameText.setText(" 一年一班 ");
        int screenWidth = appGlobals.getScreenWidth();
        int viewWidth = DensityUtil.measureWidth(this, viewItem);
        int span = screenWidth / viewWidth;

        String lastYear = "";
        for (ClassInfo info : classInfoList) {
            String curYear = info.getSeyear();
            String classId = info.getClassId();
            String className = info.getClassName();
            // Padding happens only when the year differs from the previous entry, so the list
            // order from TeacherClassStore decides the grouping. On the first class data is empty
            // and nothing is added; with 5 cells and 3 columns, one spacer brings it to 6.
            if (!curYear.equals(lastYear)) {
                // Pad with empty cells so each year starts on a new row
                while (data.size() % span > 0)
                    data.add(new JSONObject());
                lastYear = curYear;
            }
            try {
                JSONObject item = new JSONObject();
                item.put("year", curYear);
                item.put("classid", classId);
                item.put("className", className);
                data.add(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        AppLog.debug(logTag, "data = " + data);
        // The layout manager is set only here, once span is known.
        recyclerView.setLayoutManager(new GridLayoutManager(this, span));
        adapter.setItems(data);
    }

    /**
     * ApiCallback hook: closing ends this screen, while onRefresh and onDismiss below do nothing.
     */
    @Override
    public void onClose() {
        finish();
    }

    @Override
    public void onRefresh() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_srvhro_cls_list);
        // Registers this activity with AppGlobals before initView, which may finish it at once.
        AppGlobals.getInstance().pushActivity(this);
        initView();
    }

    @Override
    public void onDismiss() {
    }

    /**
     * Returns null unless the user is a homeroom teacher; routeByRole treats a blank or null id as
     * "no fixed class".
     */
    public String getClassId() {
        if (AccountManager.getInstance().isHomeroomTeacher())
            return AccountManager.getInstance().getClassInfo().getClassId();
        else return null;
    }

    public class ClassAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<JSONObject> items = new ArrayList<>();
        private final LayoutInflater inflater;

        public ClassAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        /**
         * Keeps the caller's list reference and redraws every cell.
         */
        public void setItems(List<JSONObject> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_class, parent, false);
            return new ClassViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ClassViewHolder classViewHolder = (ClassViewHolder) holder;
            JSONObject item = items.get(position);
            // A missing year defaults to "0". Letters a, b and c map to 1, 2 and 3 in either case,
            // so "B" becomes "2"; other values pass through unchanged to parseInt below.
            String year = item.optString("year", "0");
            switch (year.toLowerCase(Locale.ROOT)) {
                case "a":
                    year = "1";
                    break;
                case "b":
                    year = "2";
                    break;
                case "c":
                    year = "3";
                    break;
            }
            final String classId = item.optString("classid");
            final String className = item.optString("className");
            // Spacer objects have no className, so their card is hidden and the method returns
            // before the year is parsed.
            if (StringUtil.isBlank(className)) {
                classViewHolder.cardView.setVisibility(View.GONE);
                return;
            }
            // Visibility is set back explicitly because a recycled holder may have been a hidden
            // spacer.
            classViewHolder.cardView.setVisibility(View.VISIBLE);
            final int color = Color.parseColor(colors[Integer.parseInt(year) % colors.length]);
            classViewHolder.cardView.setCardBackgroundColor(color);
            classViewHolder.nameText.setText(className);
            // The click is bound to the label, not the card. This screen stays open, so Back
            // returns to the grid.
            classViewHolder.nameText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent stdListIntent = new Intent(SrvhroClsListActivity.this, SrvhroStdListActivity.class);
                    stdListIntent.putExtra("classid", classId);
                    startActivity(stdListIntent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Looks up the card and label once per inflated cell so that binding does not search the
         * view tree again.
         */
        class ClassViewHolder extends RecyclerView.ViewHolder {
            CardView cardView;
            AlleTextView nameText;

            ClassViewHolder(@NonNull View itemView) {
                super(itemView);
                cardView = itemView.findViewById(R.id.cardview);
                nameText = itemView.findViewById(R.id.nameText);
            }
        }
    }
}
