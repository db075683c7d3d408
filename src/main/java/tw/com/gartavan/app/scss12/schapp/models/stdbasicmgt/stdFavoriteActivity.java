/*
 * Shows the signed-in user's saved favorite students as a searchable one-column list, and lets the
 * user open a student's details or remove a favorite. onCreate sets the layout, then initScreen
 * resolves the current account, builds the top bar, binds the views and wires up search. onResume
 * then calls filterFavorites with an empty keyword, so the full list is rebuilt each time the
 * screen comes back. filterFavorites reloads the records from StdFavoriteStore, keeps those whose
 * student label contains the keyword, and hands the matches to a fresh FavoriteAdapter as
 * JSONObjects. Removing a favorite deletes it by id and runs filterFavorites again with the
 * current search text, so the list and the empty view stay in step with the store.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;

import app.listener.ApiCallback;

import app.core.AbsentActionListener;
import app.core.ApiCallbackCompat;
import app.core.AppGlobals;
import app.core.AppLog;

import app.ui.StyledDialogBuilder;
import app.ui.ViewStyler;

import app.core2.AccountManager;
import app.core2.StdFavoriteStore;
import app.core2.StudentRepository;
import app.core2.TeacherClassStore;

import user.ClassInfo;
import user.FavoriteRecord;
import user.StudentInfo;
import user.UserInfo;

import base.BaseActivity;

import app.feature.FeatureFlags;

import app.input.MaxLengthWatcher;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.Modeltop;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class stdFavoriteActivity extends BaseActivity implements ApiCallback, ApiCallbackCompat, AbsentActionListener {

    /**
     * Simple class name, taken as everything after the last dot of the full class name, and used
     * as the AppLog tag.
     */
    private final String logTag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    private final String modelTypeCode = "3";
    private final int defaultIndex = 0;

    private final boolean isEditable = false;

    private UserInfo accountData;

    private String modelName;
    private String currentUserId;


    /**
     * Starts as "recv" and is switched between "recv" and "send" by onTabChanged.
     */
    private String mode = "recv";

    private final ArrayList items = new ArrayList<>();
    /**
     * Replaced on each filterFavorites call with the store's records for the current owner. A null
     * result is treated as having no favorites.
     */
    List favorites;

    private LayoutInflater inflater;
    private RecyclerView recyclerView;
    private EditText searchEdit;
    private ImageView searchButton;
    private LinearLayout searchLayout;

    private FavoriteAdapter favoriteAdapter;
    private AlleTextView emptyView;

    private AppGlobals appGlobals;

    /**
     * Reads the "modelName" intent extra and passes it to the top bar with showLogo 4. A missing
     * extra passes null.
     */
    private void loadModelFromIntent() {
        this.modelName = getIntent().getStringExtra("modelName");
        showModelTop(this.modelName, 4);
    }

    /**
     * The adapter passes the student's idno here, which is empty when the student record or its
     * idno is missing.
     */
    private void openStudentDetail(String idNo) {
        Intent intent = new Intent(stdFavoriteActivity.this, StdInfoActivity.class);
        intent.putExtra("idno", idNo);
        intent.putExtra("isFromFavorite", true);
        startActivity(intent);
    }

    /**
     * Order matters here. accountData must be set before onResume runs filterFavorites, which
     * reads accountData.getAccountId(). bindViews must run before applySearchStyle and
     * setListeners, since both use the bound views.
     */
    private void initScreen() {
        this.accountData = AccountManager.getInstance(this).getCurrentUser();
        AppLog.debug(logTag, "accountData = " + this.accountData);
        this.inflater = LayoutInflater.from(this);
        loadModelFromIntent();
        bindViews();
        applySearchStyle();
        setListeners();
        // currentUserId stays null when there is no current class info.
        ClassInfo current = AccountManager.getInstance().getClassInfo();
        if (current != null) {
            this.currentUserId = String.valueOf(current.getId());
        }
    }

    private void onSearchClick(View v) {
        filterFavorites(this.searchEdit.getText().toString());
    }

    /**
     * Only the Done, Go and Search actions run the filter and consume the event by returning true.
     * Other actions return false, so default editor handling continues.
     */
    private boolean onSearchAction(TextView v, int actionId, KeyEvent keyEvent) {
        if (actionId != EditorInfo.IME_ACTION_DONE && actionId != EditorInfo.IME_ACTION_GO && actionId != EditorInfo.IME_ACTION_SEARCH) {
            return false;
        }
        filterFavorites(v.getText().toString());
        return true;
    }

    private String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * Builds the label shown as each row's name, which is also the text matched against the search
     * keyword. An unknown uuid yields "", so such favorites show only when the keyword is empty.
     * The class lookup key joins grade and class number: grade "3" with class "05" gives "305".
     * Null parts become "".
     */
    private String buildStudentLabel(String studentNo) {
        StudentInfo student = StudentRepository.getInstance(this).findByUuid(studentNo);
        String classCode = "";
        if (student == null) {
            return "";
        }
        try {
            String classAbbr = nullToEmpty(student.getGrade()) + nullToEmpty(student.getClassNo());
            ClassInfo classInfo = TeacherClassStore.getInstance(this).findByClassId(classAbbr);
            if (classInfo != null) {
                classCode = classInfo.getClassName();
            }
        } catch (Exception ignored) {
            // Keep the label usable even if class lookup fails.
        }
        // When no class is found, classCode stays "" and the label starts with two spaces. The
        // label keeps its padding spaces, which confirmRemove trims before showing it.
        return String.format(" %s %s號 %s ", classCode, student.getSeatNo(), student.getName());
    }

    private void filterFavorites(String keyword) {
        // A null keyword counts as empty and shows everything. Both sides are lowercased, so the
        // match ignores case: " Wang " becomes "wang" and matches a label containing "Wang".
        String normalizedKeyword = keyword == null ? "" : keyword.trim().toLowerCase();
        List filteredList = new ArrayList<>();
        // Favorites are looked up under an owner code derived from the account id, so accountData
        // must be non-null by this point.
        String ownerCode = FavoriteHelper.resolveName(accountData.getAccountId());
        favorites = StdFavoriteStore.getInstance(stdFavoriteActivity.this).findByUser(ownerCode);
        if (favorites != null) {
            for (int i = 0; i < favorites.size(); i++) {
                FavoriteRecord fav = (FavoriteRecord) favorites.get(i);
                try {
                    // An empty keyword short-circuits the check, so buildStudentLabel is not
                    // called and every record is kept.
                    if (normalizedKeyword.isEmpty() || buildStudentLabel(fav.getStdUuid()).toLowerCase().contains(normalizedKeyword)) {
                        // The adapter reads these keys back with optString, so any rename must be
                        // made in both places.
                        JSONObject obj = new JSONObject();
                        obj.put("getId", fav.getId());
                        obj.put("getStdUuid", fav.getStdUuid());
                        obj.put("getReason", fav.getReason());
                        filteredList.add(obj);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // The empty view is visible exactly when no record matched.
        this.emptyView.setVisibility(filteredList.size() != 0 ? View.GONE : View.VISIBLE);
        AppLog.debug(this.logTag, "favorite list size = " + filteredList.size());
        // Each call creates a new adapter and a one-column grid, so adapter positions always index
        // this filteredList.
        favoriteAdapter = new FavoriteAdapter(stdFavoriteActivity.this, filteredList);
        this.recyclerView.setLayoutManager(new GridLayoutManager(stdFavoriteActivity.this, 1));
        this.recyclerView.setAdapter(this.favoriteAdapter);
    }

    private void applySearchStyle() {
        ViewStyler.with(this)
                .backgroundColor("#eeeeee")
                .cornerRadius(4.0F)
                .applyTo(this.searchEdit);
    }

    /**
     * Binds the filtered JSONObject rows. It keeps the list reference it is given and reads each
     * row by position.
     */
    public class FavoriteAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;
        private final List items;

        public FavoriteAdapter(Context context, List items) {
            this.inflater = LayoutInflater.from(context);
            this.items = items;
        }

        /**
         * Any exception from launching the detail screen is caught and printed, so the list stays
         * usable.
         */
        private void openDetail(String accountNo, View view) {
            try {
                startStudentDetail(stdFavoriteActivity.this, accountNo);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * The "getId" value must be a numeric string for Long.parseLong. After the delete, the
         * list is refiltered with the text still in the search box, so the current filter is kept.
         */
        private void removeFavorite(int position, View view) {
            String unionNo = ((JSONObject) this.items.get(position)).optString("getId");
            StdFavoriteStore.getInstance(stdFavoriteActivity.this).deleteById(Long.parseLong(unionNo));
            stdFavoriteActivity.refreshFavorites(stdFavoriteActivity.this, stdFavoriteActivity.getSearchEdit(stdFavoriteActivity.this).getText().toString());
        }

        /**
         * Deletion happens only through the confirm button. A null cancel handler just closes the
         * dialog. The message inserts the trimmed student label into fav_unfavorite_confirm.
         */
        private void confirmRemove(String accountNo, int position, View view) {
            String userName = stdFavoriteActivity.getStudentLabel(stdFavoriteActivity.this, accountNo);
            StyledDialogBuilder.with(stdFavoriteActivity.this)
                    .setMessageText(String.format(stdFavoriteActivity.this.getString(R.string.fav_unfavorite_confirm), userName.trim()))
                    .setConfirmButton(stdFavoriteActivity.this.getString(R.string.confirm), clickView -> removeFavorite(position, clickView))
                    .setCancelButton(stdFavoriteActivity.this.getString(R.string.cancel), null)
                    .show();
        }

        @Override
        public int getItemCount() {
            return this.items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // The cast holds because onCreateViewHolder only ever creates FavoriteViewHolder
            // instances.
            FavoriteViewHolder holder = (FavoriteViewHolder) viewHolder;
            try {
                JSONObject data = (JSONObject) this.items.get(position);
                data.optString("getId");
                String account = data.optString("getStdUuid");
                String reason = data.optString("getReason");
                StudentInfo studentInfo = StudentRepository.getInstance(stdFavoriteActivity.this).findByUuid(account);
                // displayAcc is the student's idno, used to open the detail screen. It is empty
                // when the student or its idno is missing.
                String displayAcc = studentInfo != null && studentInfo.getIdno() != null ? studentInfo.getIdno() : "";
                ViewStyler.with(stdFavoriteActivity.this)
                        .cornerRadius(3.0F)
                        .stroke(1.0F, "#f7931e")
                        .cornerRadii(0.0F, 0.0F, 3.0F, 3.0F)
                        .applyTo(holder.accountText);
                holder.nameText.setText(stdFavoriteActivity.getStudentLabel(stdFavoriteActivity.this, account));

                // A null or blank reason shows the fav_reason_none text. Otherwise the trimmed
                // reason is inserted into the fav_reason_display format.
                String displayReason = reason == null || reason.trim().isEmpty()
                        ? stdFavoriteActivity.this.getString(R.string.fav_reason_none)
                        : reason.trim();

                holder.reasonText.setVisibility(View.VISIBLE);
                holder.reasonText.setText(
                        String.format(stdFavoriteActivity.this.getString(R.string.fav_reason_display), displayReason)
                );
                String gender = studentInfo != null && studentInfo.getSex() != null ? studentInfo.getSex() : "";
                // "1" or "男" shows 男 in blue, and "0" or "女" shows 女 in pink. Any other value,
                // including "", is shown as it is.
                if ("1".equals(gender) || "男".equals(gender)) {
                    holder.genderText.setText("男");
                    holder.genderText.setTextColor(Color.parseColor("#4c7fe0"));
                } else if ("0".equals(gender) || "女".equals(gender)) {
                    holder.genderText.setText("女");
                    holder.genderText.setTextColor(Color.parseColor("#ff769b"));
                } else {
                    holder.genderText.setText(gender);
                }
                // The avatar and favorite icons are fixed for every row, and the extra icon and
                // account text are hidden.
                holder.avatarImage.setImageResource(R.drawable.icon_account_default);
                holder.favoriteButton.setImageResource(R.drawable.icon_favorite);
                holder.hiddenIcon.setVisibility(View.GONE);
                holder.accountText.setVisibility(View.GONE);
                // Listeners are set on every bind, so a recycled view always acts on its current
                // row. The removal lambda captures the bound position, which stays valid because
                // the whole adapter is rebuilt after each delete.
                holder.itemLayout.setOnClickListener(view -> openDetail(displayAcc, view));
                holder.favoriteButton.setOnClickListener(view -> confirmRemove(account, position, view));

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView adds the row view itself, while the
            // parent still supplies layout parameters.
            View itemView = this.inflater.inflate(R.layout.activity_std_basic_list_search_item, parent, false);
            return new FavoriteViewHolder(itemView);
        }

        /**
         * Looks up each row's subviews once per inflated row, so binding does not repeat
         * findViewById.
         */
        class FavoriteViewHolder extends RecyclerView.ViewHolder {
            AlleTextView nameText;
            AlleTextView genderText;
            RoundedImageView avatarImage;
            ImageView favoriteButton;
            ImageView hiddenIcon;
            AlleTextView accountText;
            AlleTextView reasonText;
            LinearLayout itemLayout;

            FavoriteViewHolder(View view) {
                super(view);
                this.itemLayout = view.findViewById(R.id.search_itemLayout1);
                this.nameText = view.findViewById(R.id.search_itemText1);
                this.genderText = view.findViewById(R.id.search_itemText2);
                this.avatarImage = view.findViewById(R.id.search_itemImg1);
                this.favoriteButton = view.findViewById(R.id.search_itemImg2);
                this.hiddenIcon = view.findViewById(R.id.search_itemImg3);
                this.accountText = view.findViewById(R.id.tv_acc);
                this.reasonText = view.findViewById(R.id.tv_fav_reason);
            }
        }
    }

    private void bindViews() {
        this.recyclerView = (RecyclerView) findViewById(R.id.std_basicRecyclerView1);
        this.searchEdit = (EditText) findViewById(R.id.std_basicEdit1);
        this.searchButton = (ImageView) findViewById(R.id.std_basicImgBtn1);
        this.searchLayout = (LinearLayout) findViewById(R.id.std_basicLayout1);
        this.emptyView = (AlleTextView) findViewById(R.id.nodata);
        // The hint lists more searchable fields when FeatureFlags reports flag 15 enabled.
        String hintSuffix = FeatureFlags.isEnabled(15)
                ? "、電話、身分證、里、地址"
                : "、電話、身分證";
        this.searchEdit.setHint("姓名" + hintSuffix);
    }

    private void setListeners() {
        this.searchButton.setOnClickListener(this::onSearchClick);
        // MaxLengthWatcher is attached with a limit of 20 for the search text.
        this.searchEdit.addTextChangedListener(new MaxLengthWatcher(this.searchEdit, 20));
        this.searchEdit.setOnEditorActionListener((v, actionId, keyEvent) -> onSearchAction(v, actionId, keyEvent));
    }

    @Override
    public void onTopBack() {
        finish();
    }

    /**
     * Closing behaves exactly like back and finishes the activity.
     */
    @Override
    public void onTopClose() {
        onTopBack();
    }

    @Override
    public void onTopAction() {
    }

    @Override
    public void onTabChanged(int barIndex) {
        // Index 0 selects "recv" and 1 selects "send". Any other index leaves mode unchanged.
        if (barIndex == 0) {
            this.mode = "recv";
        } else if (barIndex == 1) {
            this.mode = "send";
        }
    }

    /**
     * Adds a new Modeltop when the container is empty, otherwise replaces the existing one.
     * commitAllowingStateLoss lets the commit run even after state is saved, though the change may
     * then be lost on restore.
     */
    private void showModelTop(String modelName, int showLogo) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, Modeltop.newInstance(modelName, showLogo));
            ft.commitAllowingStateLoss();
        } else {
            ft.replace(R.id.modeltopLayout, Modeltop.newInstance(modelName, showLogo));
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * These static bridges let the inner adapter reach the activity's private methods.
     */
    static void refreshFavorites(stdFavoriteActivity activity, String keywords) {
        activity.filterFavorites(keywords);
    }

    static EditText getSearchEdit(stdFavoriteActivity activity) {
        return activity.searchEdit;
    }

    static String getStudentLabel(stdFavoriteActivity activity, String accountNo) {
        return activity.buildStudentLabel(accountNo);
    }

    static void startStudentDetail(stdFavoriteActivity activity, String accountNo) {
        activity.openStudentDetail(accountNo);
    }

    @Override
    public void onSuccess2(String mApiName, String returnCode, JSONObject messageJsonObj, JSONArray messageArray) {
        AppLog.debug(this.logTag, "ApiName = " + mApiName + " returnCode = " + returnCode);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.appGlobals = AppGlobals.getInstance();
        // Registers this activity with AppGlobals before the layout is set.
        this.appGlobals.pushActivity(this);
        setContentView(R.layout.activity_std_basic_list_favorite);
        initScreen();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume shows the full list, whatever text is left in the search box, so changes
        // made on other screens appear.
        filterFavorites("");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press, with repeat count 0, is handled here and finishes through
        // onTopBack. Repeats from a held key go to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onTopBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onFailure(String mApiName, String returnCode, JSONObject para) {
        AppLog.debug(this.logTag, "ApiName = " + mApiName + " returnCode = " + returnCode + " para = " + para);
        try {
            String message = para.has("message") ? para.getString("message") : getString(R.string.unkoown_error);
            // Keeps only the text after the first colon: "E01:Timeout" becomes "Timeout". With no
            // colon, indexOf returns -1 and substring(0) keeps the whole message.
            message = message.substring(message.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
