/*
 * Reads the page list once from the intent, then drives a ViewPager2 whose adapter reads the same
 * pages array. A page-change callback keeps the next button's label in step with the current
 * position. Skip, next on the last page and an empty page list all end in complete, which stores
 * the flag and finishes the activity.
 */
package tw.com.gartavan.app.scss12.schapp;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import base.BaseActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * First-run tutorial. The "data" extra is the initial data's "tutorial" object; its "pages" array
 * holds {title, content, image} per page, image being a drawable name. Finishing or skipping sets
 * the "TutorialActivityCheck" preference to "1" so the tutorial is not shown again; MainActivity
 * goes on with request code 1 whatever the result.
 */
public class TutorialActivity extends BaseActivity {

    private ViewPager2 viewPager;
    private AlleTextView skipBtn;
    private AlleTextView nextBtn;
    /**
     * Starts as an empty array, so a failed parse leaves zero pages rather than null.
     */
    private JSONArray pages = new JSONArray();

    /**
     * A subclass overrides this to use another layout, as TutorialNewActivity does, keeping the
     * same view ids.
     */
    protected int getLayoutId() {
        return R.layout.activity_tutorial;
    }

    private void bindViews() {
        viewPager = findViewById(R.id.viewPager);
        skipBtn = findViewById(R.id.skipBtn);
        nextBtn = findViewById(R.id.nextBtn);
    }

    private void parseData() {
        try {
            // A missing or malformed extra throws here; the broad catch leaves pages empty, and
            // onCreate then completes at once.
            JSONObject data = new JSONObject(getIntent().getStringExtra("data"));
            if (data.has("pages")) {
                pages = data.getJSONArray("pages");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateButtons(int position) {
        // Example: with 3 pages, positions 0 and 1 read 下一步 and position 2 reads 開始使用.
        nextBtn.setText(position >= pages.length() - 1 ? "開始使用" : "下一步");
    }

    private void onNext(View v) {
        int next = viewPager.getCurrentItem() + 1;
        // Moving the pager fires onPageSelected, which updates the label; only the last page falls
        // through to complete.
        if (next < pages.length()) {
            viewPager.setCurrentItem(next);
        } else {
            complete();
        }
    }

    private void complete() {
        // The flag is written before finish so the tutorial is marked as seen even if the activity
        // is torn down right after.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("TutorialActivityCheck", "1").apply();
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        parseData();
        // With no pages there is nothing to show; returning before bindViews means no listeners
        // are attached.
        if (pages.length() == 0) {
            complete();
            return;
        }
        bindViews();
        viewPager.setAdapter(new PageAdapter(this));
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                updateButtons(position);
            }
        });
        skipBtn.setOnClickListener(v -> complete());
        nextBtn.setOnClickListener(this::onNext);
        // Sets the first label directly instead of waiting for a page-change callback.
        updateButtons(0);
    }

    private class PageAdapter extends RecyclerView.Adapter<PageAdapter.ViewHolder> {
        private final Context context;

        PageAdapter(Context context) {
            this.context = context;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_tutorial_page, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            JSONObject page = pages.optJSONObject(position);
            // A non-object entry in pages is shown as a page with empty text and no image.
            if (page == null) page = new JSONObject();
            holder.titleText.setText(page.optString("title"));
            holder.contentText.setText(page.optString("content"));
            // getIdentifier returns 0 when no drawable has that name, including when the page has
            // no image field, and the image view is then hidden.
            int image = context.getResources().getIdentifier(page.optString("image"), "drawable", context.getPackageName());
            if (image != 0) {
                holder.imageView.setImageResource(image);
                holder.imageView.setVisibility(View.VISIBLE);
            } else {
                // Hidden explicitly because a recycled holder may still show the image from an
                // earlier page.
                holder.imageView.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            // Reads the shared pages array directly, so it always matches the count onNext
            // compares against.
            return pages.length();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            ImageView imageView;
            AlleTextView titleText;
            AlleTextView contentText;

            ViewHolder(View v) {
                super(v);
                imageView = v.findViewById(R.id.imageView);
                titleText = v.findViewById(R.id.titleText);
                contentText = v.findViewById(R.id.contentText);
            }
        }
    }
}
