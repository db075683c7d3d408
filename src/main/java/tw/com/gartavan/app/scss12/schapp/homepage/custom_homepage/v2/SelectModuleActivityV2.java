/*
 * Builds a grid picker from a list of program JSON strings passed in the intent and returns the
 * tapped program as a JSON string with RESULT_OK. Closing the screen with the back arrow sets no
 * result. parseExtras fills the module list before the adapter is created, and the adapter reads
 * that list directly for its count and rows. Each cell shows an icon looked up from the program's
 * English name, falling back to a default icon, along with the program's display name.
 */
package tw.com.gartavan.app.scss12.schapp.homepage.custom_homepage.v2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * Module picker of HomepageActivityV2. "module_list" holds the programs as JSON strings; the
 * chosen one is returned as "select_module" with RESULT_OK.
 */
public class SelectModuleActivityV2 extends BaseActivity {

    /**
     * This list is filled once in onCreate and never changes afterwards, so the adapter's count
     * stays stable.
     */
    private final List<JSONObject> modules = new ArrayList<>();
    private RecyclerView recyclerView;

    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null, -1, v -> finish()));
        navigationBar.setTitle("全部功能");
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The container may already hold a restored fragment, so it is replaced in that case and
        // only one navigation bar is shown.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, navigationBar);
        } else {
            ft.replace(R.id.modeltopLayout, navigationBar);
        }
        ft.commit();
    }

    private void parseExtras() {
        ArrayList<String> list = getIntent().getStringArrayListExtra("module_list");
        // With no extra the list stays empty and the grid shows no cells.
        if (list == null) return;
        for (String item : list) {
            try {
                // Each string is parsed on its own, so a malformed entry is printed and skipped
                // while the rest still appear.
                modules.add(new JSONObject(item));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void select(JSONObject module) {
        Intent data = new Intent();
        // The module is sent back as its JSON text, so the caller has to parse it again.
        data.putExtra("select_module", module.toString());
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_module_v2);
        setupNavigationBar();
        parseExtras();
        recyclerView = findViewById(R.id.recyclerView);
        // The grid has four columns.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        recyclerView.setAdapter(new ModuleAdapter(this));
    }

    private class ModuleAdapter extends RecyclerView.Adapter<ModuleAdapter.ViewHolder> {
        private final Context context;

        ModuleAdapter(Context context) {
            this.context = context;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_homepage_app, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            JSONObject module = modules.get(position);
            String progNameEn = module.optString("prog_name_en");
            // For prog_name_en "web-lsnmgt" the lookup is "icon_web_lsnmgt". getIdentifier returns
            // 0 when no such drawable exists, which selects the default icon.
            int icon = context.getResources().getIdentifier("icon_" + progNameEn.replace("-", "_"), "drawable", context.getPackageName());
            holder.iconImage.setImageResource(icon != 0 ? icon : R.drawable.icon_app_default);
            holder.nameText.setText(module.optString("prog_name"));
            // The item layout includes an unread badge, but the picker always hides it.
            holder.badgeText.setVisibility(View.GONE);
            // The listener captures the module bound at this position, so a tap returns exactly
            // that program.
            holder.itemView.setOnClickListener(v -> select(module));
        }

        @Override
        public int getItemCount() {
            return modules.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            ImageView iconImage;
            AlleTextView nameText;
            AlleTextView badgeText;

            ViewHolder(View v) {
                super(v);
                iconImage = v.findViewById(R.id.iconImage);
                nameText = v.findViewById(R.id.nameText);
                badgeText = v.findViewById(R.id.badgeText);
            }
        }
    }
}
