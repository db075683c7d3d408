/*
 * Shows a tutorial screen with a navigation bar, a text block whose short segment near the end is
 * styled and made tappable, and a grid of store entries. onCreate sets the layout, then initialize
 * runs the setup steps in a fixed order: it installs the toolbar fragment, looks up views into
 * fields, applies styling, layers the clickable span over the styled text, and fills the grid. A
 * feature flag picks one of two store key arrays, and StoreAdapter maps each key to an icon and a
 * label.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_lovemeal;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.core.AppGlobals;

import app.ui.ViewStyler;

import base.BaseActivity;

import app.feature.FeatureFlags;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class LovemealTutorial extends BaseActivity {

    private final String TAG = LovemealTutorial.class.getSimpleName();

    private AppGlobals appGlobals;

    /**
     * These are filled by bindViews. Every later setup step reads them, so they stay null until
     * initialize has called bindViews.
     */
    private LinearLayout tutorialLayout, storeLayout;
    private TextView tutorialText;
    private GridView gridView;

    private void loadStores() {
        String[] stores;

        // Both arrays hold four keys and differ only in the second one. The array order is the
        // order in which the grid shows the stores.
        if (FeatureFlags.isEnabled(7))
            stores = new String[]{"seven_eleven", "fun_come", "hi_life", "ok_mart"};
        else
            stores = new String[]{"seven_eleven", "family_mart", "hi_life", "ok_mart"};

        StoreAdapter adapter = new StoreAdapter(this, stores);

        gridView.setAdapter(adapter);
    }

    private void bindViews() {
        tutorialLayout = findViewById(R.id.tutorialLayout);
        storeLayout = findViewById(R.id.storeLayout);
        tutorialText = findViewById(R.id.tutorialText);
        gridView = findViewById(R.id.gridView);
    }

    private void setupTutorialLink() {
        // Copying getText() keeps the color and underline spans that styleViews already set, so
        // the click span is added on top of them instead of replacing them.
        SpannableStringBuilder ssb = new SpannableStringBuilder(tutorialText.getText());

        // The link covers two characters near the end of the tutorial text
        ssb.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                // A tap only calls isRapidTap on the shared AppGlobals instance, and its result is
                // not used.
                appGlobals.isRapidTap();
            }
        }, tutorialText.length() - 14, tutorialText.length() - 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // LinkMovementMethod routes touches to the ClickableSpan. Without it the span is drawn,
        // but taps do nothing.
        tutorialText.setMovementMethod(LinkMovementMethod.getInstance());
        tutorialText.setHighlightColor(Color.parseColor("#ffffff"));

        tutorialText.setText(ssb);
    }

    private void setupToolbar() {
        NavigationBar navigationBar = NavigationBar.newInstance();

        View.OnClickListener backListener = this::onBackClick;

        navigationBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null, -1, backListener));
        navigationBar.setTitle("\u9910\u98df\u5238\u9818\u53d6\u8aaa\u660e");

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft;

        ft = fm.beginTransaction();

        // If the container already holds a fragment, replace swaps it for the new bar; otherwise
        // add installs it. Either way, one bar sits in the container after the commit.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, navigationBar);
            // commitAllowingStateLoss lets the commit run even after the activity state has been
            // saved, at the cost that this transaction may not be restored.
            ft.commitAllowingStateLoss();
        } else {
            ft.replace(R.id.modeltopLayout, navigationBar);
            ft.commitAllowingStateLoss();
        }
    }


    private void closePage() {
        this.finish();
    }

    private void initialize() {
        // The link's click handler reads this field when it is tapped.
        this.appGlobals = AppGlobals.getInstance();

        setupToolbar();
        // bindViews has to come before styleViews, setupTutorialLink and loadStores, because all
        // three dereference the bound view fields.
        bindViews();
        // styleViews runs before setupTutorialLink so the link span lands on the already colored
        // text.
        styleViews();
        setupTutorialLink();
        loadStores();
    }

    private void onBackClick(View view) {
        closePage();
    }

    private void styleViews() {
        ViewStyler.with(this)
                .backgroundColor("#ffffff")
                .cornerRadius(5)
                .applyTo(tutorialLayout);

        ViewStyler.with(this)
                .backgroundColor("#ffffff")
                .cornerRadii(25, 25, 0, 0)
                .applyTo(storeLayout);

        // A transparent selector keeps the grid from drawing its default highlight on touched
        // cells.
        gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));

        SpannableStringBuilder ssb = new SpannableStringBuilder(tutorialText.getText());

        // This is the same range as in setupTutorialLink. For a 40-character text it covers
        // indices 26 and 27, since the end index 28 is exclusive. Text shorter than 14 characters
        // gives a negative start, which setSpan rejects with an exception.
        ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#2d68fa")), tutorialText.length() - 14, tutorialText.length() - 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new UnderlineSpan(), tutorialText.length() - 14, tutorialText.length() - 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        tutorialText.setText(ssb);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initialize, because every view lookup and the toolbar
        // container come from it.
        setContentView(R.layout.activity_lovemeal_tutorial);

        initialize();
    }

    public class StoreAdapter extends BaseAdapter {
        private final LayoutInflater inflater;
        /**
         * Each element is a store key that getView matches in its switch. The array is held by
         * reference, not copied.
         */
        private String[] stores;

        class ViewHolder {
            LinearLayout layout;
            ImageView storePic;
            TextView storeText;
        }

        public StoreAdapter(Context context, String[] stores) {
            this.inflater = LayoutInflater.from(context);
            this.stores = stores;
        }

        @Override
        public int getCount() {
            // The grid shows one row per key, which is four with either array from loadStores.
            return this.stores.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            ViewHolder viewHolder;

            // Only a freshly inflated row looks up its children. Recycled rows reuse the
            // ViewHolder stored in their tag, which avoids repeated findViewById calls.
            if (convertView == null) {
                viewHolder = new ViewHolder();

                convertView = inflater.inflate(R.layout.activity_lovemeal_tutorial_items, parent, false);

                viewHolder.layout = convertView.findViewById(R.id.layout);
                viewHolder.storeText = convertView.findViewById(R.id.storeText);
                viewHolder.storePic = convertView.findViewById(R.id.storePic);

                convertView.setTag(viewHolder);
            } else
                viewHolder = (ViewHolder) convertView.getTag();

            // Each known key sets both the icon and the label. A key with no matching case leaves
            // a recycled row showing its previous store.
            switch (stores[position]) {
                case "ok_mart":
                    viewHolder.storePic.setImageResource(R.drawable.icon_lovemeal_tutorial_store_ok_mart);
                    viewHolder.storeText.setText("OK\u8d85\u5546");
                    break;
                case "family_mart":
                    viewHolder.storePic.setImageResource(R.drawable.icon_lovemeal_tutorial_store_family_mart);
                    viewHolder.storeText.setText("\u5168\u5bb6\u8d85\u5546");
                    break;
                case "hi_life":
                    viewHolder.storePic.setImageResource(R.drawable.icon_lovemeal_tutorial_store_hi_life);
                    viewHolder.storeText.setText("\u840a\u723e\u5bcc\u8d85\u5546");
                    break;
                case "seven_eleven":
                    viewHolder.storePic.setImageResource(R.drawable.icon_lovemeal_tutorial_store_seven_eleven);
                    viewHolder.storeText.setText("\u7d71\u4e00\u8d85\u5546");
                    break;
                case "fun_come":
                    viewHolder.storePic.setImageResource(R.drawable.icon_lovemeal_tutorial_store_fun_come);
                    viewHolder.storeText.setText("\u6953\u5eb7\u8d85\u5e02");
                    break;
            }

            return convertView;
        }
    }
}
