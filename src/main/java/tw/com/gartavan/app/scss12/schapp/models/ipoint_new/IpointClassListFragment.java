/*
 * Turns each ClassInfo from TeacherClassStore into a JSON row with classid and classname, so the
 * generic RecyclerAdapter can show it through bindRow. A tap hands the class and the activity data
 * to the next screen. The data comes from the fragment arguments, or from IpointCommon's current
 * activity when none was given.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapter.ItemHolder;
import adapter.RecyclerAdapter;
import app.core2.TeacherClassStore;
import user.ClassInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * 教師任教班級列表（代學生兌換時選班級）。點選班級開啟 IpointClsTeaChooseActivity，
 * 帶入活動資料 data 與班級代號 classid。
 */
public class IpointClassListFragment extends Fragment {
    private RecyclerAdapter adapter;

    public static IpointClassListFragment newInstance() {
        return new IpointClassListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ipoint_class_list, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        TextView emptyText = view.findViewById(R.id.emptyText);
        adapter = new RecyclerAdapter(requireContext(), R.layout.item_ipoint_class, this::bindRow);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setAdapter(adapter);

        // Rebuilt on every onCreateView, so the list follows the store's classes at the moment the
        // view is made.
        JSONArray classes = new JSONArray();
        for (ClassInfo classInfo : TeacherClassStore.getInstance(requireContext()).getMyClasses()) {
            try {
                classes.put(new JSONObject()
                        .put("classid", classInfo.getClassId())
                        .put("classname", classInfo.getClassName()));
            } catch (JSONException e) {
                // The object is added only after both puts succeed, so on an exception that class
                // is left out and the loop goes on.
                e.printStackTrace();
            }
        }
        adapter.setData(classes);
        // The empty text shows only when the teacher has no classes.
        emptyText.setVisibility(classes.length() == 0 ? View.VISIBLE : View.GONE);
        return view;
    }

    private void bindRow(ItemHolder holder, JSONObject item, int position) {
        ((TextView) holder.getView(R.id.classNameText)).setText(item.optString("classname"));
        holder.itemView.setOnClickListener(v -> openClass(item.optString("classid")));
    }

    private void openClass(String classid) {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        Intent intent = new Intent(requireContext(), IpointClsTeaChooseActivity.class);
        // getString with a default returns the default only when data is missing or null, yet the
        // default is still computed on every tap.
        intent.putExtra("data", args.getString("data", IpointCommon.getActivityInfo().toString()));
        intent.putExtra("classid", classid);
        startActivity(intent);
    }
}
