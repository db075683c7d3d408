/*
 * Lists the graduating classes for the current user's school year and semester, fetched with
 * StdTransferApi.getClassList and shown in a RecyclerView. onViewCreated builds the repository and
 * adapter, then loads, and onResume loads again. Each row shows the class name, the head counts
 * and the homeroom teacher from its JSON object, and a tap opens GradDetailActivity for that
 * class. A successful load replaces the adapter rows. The empty view shows when the array has no
 * items or the request fails.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core2.AccountManager;
import adapter.ItemHolder;
import adapter.RecyclerAdapter;
import app.core.AppGlobals;
import app.ui.StyledDialogBuilder;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt.transfer.GradDetailActivity;
import tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt.transfer.StdTransferApi;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;
import user.UserInfo;

/**
 * 畢業班級列表 Fragment
 */
public class GraduationFragment extends Fragment {

    /**
     * These three are set in onViewCreated, and loadClasses reads userInfo and repository, so
     * loadClasses must not run before onViewCreated.
     */
    private AppGlobals sessionManager;
    private UserInfo userInfo;
    private StdTransferApi repository;

    private RecyclerView recyclerView;
    private AlleTextView emptyView;
    private RecyclerAdapter adapter;

    public static GraduationFragment newInstance() {
        return new GraduationFragment();
    }

    @Nullable @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_std_graduation, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        sessionManager = AppGlobals.getInstance();
        userInfo = AccountManager.getInstance().getCurrentUser();
        repository = new StdTransferApi(sessionManager);

        recyclerView = view.findViewById(R.id.recyclerView_grad);
        emptyView = view.findViewById(R.id.tv_grad_empty);

        // The adapter inflates item_grad_class for each row and hands the row's JSONObject and
        // position to bindClassItem.
        adapter = new RecyclerAdapter(requireContext(), R.layout.item_grad_class,
                (h, obj, pos) -> bindClassItem(h, obj, pos));
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setAdapter(adapter);

        loadClasses();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the class list each time onResume runs, on top of the load done in onViewCreated.
        loadClasses();
    }

    private void bindClassItem(ItemHolder h, JSONObject obj, int pos) {
        // The casts need these views to be AlleTextView instances in item_grad_class; any other
        // view type throws ClassCastException at bind time.
        TextView tvClassName = (AlleTextView) h.getView(R.id.tv_grad_classname);
        TextView tvCount     = (AlleTextView) h.getView(R.id.tv_grad_count);
        TextView tvTeaname   = (AlleTextView) h.getView(R.id.tv_grad_teaname);

        tvClassName.setText(obj.optString("classname"));

        // 共 N 人 (男X/女Y)
        String student = obj.optString("student");
        String boys    = obj.optString("boys");
        String girls   = obj.optString("girls");
        // Counts go in with %s as strings, so nothing is parsed; for example student "30", boys
        // "16", girls "14" gives "共 30 人 (男16/女14)", and a missing key leaves a blank in its
        // place.
        tvCount.setText(String.format("共 %s 人 (男%s/女%s)", student, boys, girls));

        // 導師
        tvTeaname.setText("導師 " + obj.optString("teaname"));

        // 點擊 → 開啟班級明細
        String classId   = obj.optString("classid");
        // The id and name are copied into locals for this bind, and the listener is set again on
        // every bind, so a recycled row never opens the class it showed before.
        String className = obj.optString("classname");
        h.itemView.setOnClickListener(v -> openClassDetail(classId, className, v));
    }

    private void openClassDetail(String classId, String className, View anchor) {
        // The class id and name go to GradDetailActivity as string extras under the exact keys
        // "classid" and "classname".
        android.content.Intent intent = new android.content.Intent(requireContext(), GradDetailActivity.class);
        intent.putExtra("classid", classId);
        intent.putExtra("classname", className);
        startActivity(intent);
    }

    private void loadClasses() {
        // Uses the logged-in user's school year and semester. On success setData replaces all
        // rows, so an empty array clears the list and shows the empty text.
        repository.getClassList(userInfo.getSchoolYear(), userInfo.getSemester(),
                new StdTransferApi.ApiCallback() {
                    @Override
                    public void onSuccess(JSONArray data, JSONObject raw) {
                        adapter.setData(data);
                        emptyView.setVisibility(data.length() == 0 ? View.VISIBLE : View.GONE);
                    }

                    @Override
                    public void onError(String err) {
                        // On error the empty view is shown and a dialog gives the server message;
                        // the adapter items are left as they were. A fragment already gone does nothing.
                        if (!isAdded()) return;
                        emptyView.setVisibility(View.VISIBLE);
                        StyledDialogBuilder.with(requireContext())
                                .setTitle(getString(R.string.error))
                                .setMessageText(err)
                                .setConfirmButton(getString(R.string.confirm), null)
                                .show();
                    }
                });
    }
}
