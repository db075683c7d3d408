/*
 * Shows a swipeable pager of photos whose ids arrive in the launching intent, filling in each
 * page's details from the server as it is needed. loadPhotoIds puts one stub JSONObject holding
 * only an id into photoList for each id. Binding a stub sends a detail request through
 * loadPicDetail, and the reply comes back through onResultArray to handlePicDetail, which swaps
 * the full record in and rebinds. Reporting runs from showReportDialog to submitReport and on to
 * the "report" callback. Editing starts PhotoEditActivity for a result. Both paths reload photoId
 * and set RESULT_OK for the caller.
 */
package tw.com.gartavan.app.scss12.schapp.models.photomgt;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import app.core2.AccountManager;
import app.core2.TeacherClassStore;

import app.api.ApiRequest;

import base.BaseActivity;

import app.core.AppGlobals;
import app.core.AppLog;

import app.date.DateTools;

import flow.FlowViewHolder;

import headshot.ImagePreviewDialog;
import headshot.PermissionChecker;

import app.listener.UploadResultListener;

import user.UserInfo;

import app.download.FileUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.flowLayout.TagAdapter;
import tw.com.gartavan.app.scss12.schapp.tools.flowLayout.TagFlowLayout;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * Acts as the UploadResultListener for its own ApiRequest calls, so replies from the server arrive
 * in onResult (errors) and onResultArray (data).
 */
public class PhotoDetailNewActivity extends BaseActivity implements UploadResultListener {
    /**
     * Keeps the text after the last dot of the class name, for example
     * "a.b.PhotoDetailNewActivity" gives "PhotoDetailNewActivity". With no dot, lastIndexOf gives
     * -1, so the whole name is kept.
     */
    private final String logTag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private AppGlobals appConfig;
    private ViewPager2 viewPager;
    private PhotoAdapter photoAdapter;
    private LayoutInflater inflater;
    private ProgressDialog progressDialog;
    private FileUtil requestHelper;
    private UserInfo userInfo;
    private PermissionChecker picApi;
    /**
     * Starts as the intent's "id". It is overwritten when the report dialog opens or the edit
     * button is tapped, so the reload after a report or after PhotoEditActivity returns targets
     * the photo acted on.
     */
    private int photoId;
    /**
     * Rebuilt on every bind with the tags of the photo being bound.
     */
    private ArrayList tagItems = new ArrayList();
    /**
     * One JSONObject per page, in the order of "idarray". An entry holds only "id" until
     * handlePicDetail replaces it with the full record.
     */
    private final ArrayList photoList = new ArrayList();

    /**
     * Needs photoAdapter and viewPager to exist already. For example, "id" 42 with "idarray" [10,
     * 42, 57] gives three stubs and opens on page 1. If "id" is not in the array, the pager opens
     * on page 0. If it appears twice, the later index wins because the loop does not break.
     */
    private void loadPhotoIds() {
        this.photoId = this.getIntent().getIntExtra("id", 0);
        int[] ids = this.getIntent().getIntArrayExtra("idarray");
        int currentIndex = 0;
        for (int i = 0; i < ids.length; ++i) {
            int id = ids[i];
            if (id == this.photoId) {
                currentIndex = i;
            }
            JSONObject item = new JSONObject();
            try {
                item.put("id", id);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
            this.photoList.add(item);
        }
        // Tells the pager about the new items before the starting page is selected.
        this.photoAdapter.notifyDataSetChanged();
        this.viewPager.setCurrentItem(currentIndex);
    }

    /**
     * The order matters. The adapter must exist before bindViewPager attaches it, and the pager
     * must be bound before loadPhotoIds selects a page. appConfig must already be set by onCreate,
     * because the requests read it.
     */
    private void initComponents() {
        this.requestHelper = new FileUtil(this);
        this.picApi = new PermissionChecker(this);
        this.userInfo = AccountManager.getInstance(this).getCurrentUser();
        this.inflater = LayoutInflater.from(this);
        this.progressDialog = new ProgressDialog(this);
        this.photoAdapter = new PhotoAdapter(this);
        this.bindViewPager();
        this.loadPhotoIds();
        this.setupNavBar();
        this.setUpEvents();
        // Asks for the details of the photo the pager opened on.
        this.loadPicDetail(this.photoId);
    }

    private void onNavBackClick(View view) {
        this.closePage();
    }

    private void bindViewPager() {
        this.viewPager = (ViewPager2)this.findViewById(R.id.container);
        this.viewPager.setAdapter(this.photoAdapter);
    }

    /**
     * An empty reply shows an error dialog with a fixed message, and confirming it closes the
     * page. Otherwise only the first record is used. It replaces the entry whose id matches it in
     * the same slot, because the remove and the add use the same index, so page order is kept. If
     * no entry matches, the list is unchanged.
     */
    private void handlePicDetail(JSONArray result) throws JSONException {
        if (result.length() < 1) {
            new AlertDialog.Builder(this).setTitle(R.string.error).setMessage("\u627e\u4e0d\u5230\u7167\u7247\u8cc7\u6599").setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PhotoDetailNewActivity.this.closePage();
                }
            }).show();
            return;
        }
        JSONObject detail = result.getJSONObject(0);
        int detailId = detail.optInt("id");
        for (int i = 0; i < this.photoList.size(); ++i) {
            JSONObject item = (JSONObject)this.photoList.get(i);
            if (detailId != item.optInt("id")) continue;
            this.photoList.remove(i);
            this.photoList.add(i, detail);
            break;
        }
        // Rebinds the pages. An entry that now carries a non-null "ori_file_path" is drawn instead
        // of triggering another request.
        this.photoAdapter.notifyDataSetChanged();
    }

    private void setUpEvents() {
    }

    /**
     * Adds the bar when the container holds no fragment and replaces it otherwise, so calling this
     * again does not stack bars. Each branch commits its own transaction.
     */
    private void setupNavBar() {
        NavigationBar navigationBar = NavigationBar.newInstance();
        ImageView imageView = NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null, -1, view -> this.onNavBackClick(view));
        navigationBar.setTitle("\u7167\u7247\u7ba1\u7406");
        navigationBar.setLeftView(imageView);
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            fragmentTransaction.add(R.id.modeltopLayout, navigationBar);
            fragmentTransaction.commit();
            return;
        }
        fragmentTransaction.replace(R.id.modeltopLayout, navigationBar);
        fragmentTransaction.commit();
    }

    /**
     * Stores the id in photoId so the "report" callback reloads this photo. A user whose role is
     * "par" is shown as their name plus a fixed suffix. Any other user is shown as position name,
     * a space, and then the name.
     */
    private void showReportDialog(int id) {
        this.photoId = id;
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_photomgt_report, null);
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setView(view);
        EditText memoEdit = (EditText)view.findViewById(R.id.memoEdit);
        AlleTextView nameText = (AlleTextView)view.findViewById(R.id.nameText);
        AlleTextView timeText = (AlleTextView)view.findViewById(R.id.timeText);
        AlleTextView confirmBtn = (AlleTextView)view.findViewById(R.id.confirmBtn);
        AlleTextView cancelBtn = (AlleTextView)view.findViewById(R.id.cancelBtn);
        String reporter = this.userInfo.getRole().equals("par") ? this.userInfo.getName().concat("\u7684\u5bb6\u9577") : this.userInfo.getPosName().concat(" ").concat(this.userInfo.getName());
        // The time is taken when the dialog opens, not when it is confirmed.
        String reportTime = DateTools.formatByStyle(DateTools.currentTimestamp(14), false, "8");
        nameText.setText("\u6aa2\u8209\u4eba " + reporter);
        timeText.setText("\u6aa2\u8209\u6642\u9593 " + reportTime);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                // Ignores taps that isRapidTap flags, so one report is not sent twice.
                if (appConfig.isRapidTap()) {
                    return;
                }
                JSONObject params = new JSONObject();
                try {
                    params.put("method", "report");
                    params.put("id", id);
                    params.put("re_memo", memoEdit.getText().toString());
                    params.put("re_user_name", reporter);
                    PhotoDetailNewActivity.this.submitReport(params);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs even when building params throws, so a tap that gets past the rapid-tap
                // guard always closes the dialog.
                alertDialog.dismiss();
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    private void showReportSuccess() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_photomgt_report_result, null);
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setView(view);
        AlleTextView confirmBtn = (AlleTextView)view.findViewById(R.id.confirmBtn);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    @Override
    public void onResult(JSONObject response, String apiName) {
        try {
            String message = response.has("message") ? response.getString("message") : this.getString(R.string.unkoown_error);
            message = message.substring(message.indexOf(":") + 1);
            this.progressDialog.dismiss();
            new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(message).setPositiveButton(R.string.confirm, null).show();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResultArray(JSONArray result, String apiName, JSONObject params) throws JSONException {
        AppLog.debug(this.logTag, "ApiName = " + apiName + " para = " + result);
        switch (apiName) {
            case "report": {
                // Closes the progress dialog opened in submitReport.
                this.progressDialog.dismiss();
                // Lets the launching screen know the data changed.
                this.setResult(RESULT_OK);
                this.showReportSuccess();
                this.loadPicDetail(this.photoId);
                break;
            }
            case "getPicList": {
                // This is the last case, so the missing break lets nothing fall through.
                this.handlePicDetail(result);
            }
        }
    }

    /**
     * Sends method "getPicDetail" under the request name "getPicList". That name is the one
     * onResultArray switches on, so the two strings must stay matched. Any failure is only
     * printed.
     */
    protected void loadPicDetail(int id) {
        try {
            JSONObject params = new JSONObject();
            params.put("method", "getPicDetail");
            params.put("id", id);
            new ApiRequest(this).query("getPicList", this.appConfig.getTargetUrlBase(), params, this.appConfig.getAccessToken());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the progress dialog before sending. It is dismissed by the "report" branch of
     * onResultArray or by onResult.
     */
    protected void submitReport(JSONObject params) {
        try {
            this.progressDialog.show();
            new ApiRequest(this).submit("report", this.appConfig.getTargetUrlBase(), params, this.appConfig.getAccessToken());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void closePage() {
        this.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        this.loadPicDetail(this.photoId);
        this.setResult(RESULT_OK);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Must come before initComponents, because the adapter and both request methods read
        // appConfig.
        this.appConfig = AppGlobals.getInstance();
        this.appConfig.pushActivity(this);
        this.setContentView(R.layout.models_photo_detail_new);
        this.initComponents();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Requiring repeat count 0 ignores the repeats from a held key,
        // so the page closes once.
        if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getRepeatCount() == 0) {
            this.closePage();
            return true;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    /**
     * Turns each photoList entry into one full-page item. It reads the enclosing activity's fields
     * directly, so it must be created inside this activity.
     */
    class PhotoAdapter
    extends RecyclerView.Adapter {
        private final LayoutInflater inflater;

        private PhotoAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view = PhotoDetailNewActivity.this.inflater.inflate(R.layout.models_photo_detail_new_item, viewGroup, false);
            return new PhotoViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            PhotoViewHolder photoViewHolder = (PhotoViewHolder)viewHolder;
            JSONObject item = (JSONObject)photoList.get(position);
            AppLog.debug(logTag, "data = " + item);
            int id = item.optInt("id");
            // isNull is true both for a missing key and for a JSON null. Returning early leaves
            // the rest of the holder as it was until the reply triggers a rebind.
            if (item.isNull("ori_file_path")) {
                PhotoDetailNewActivity.this.loadPicDetail(id);
                photoViewHolder.photoView.setImageResource(R.drawable.icon_camera_white);
                return;
            }
            String filePath = item.optString("ori_file_path");
            // The stored path is added to the end of the configured base URL.
            String imageUrl = appConfig.getTargetUrlBase().concat(filePath);
            String report = item.optString("report");
            // A "report" value of "1" or "2" shows the banner with one of two fixed messages and
            // hides the report button. Any other value, including the empty string optString gives
            // for a missing key, shows the button.
            if (report.equals("1") || report.equals("2")) {
                String reportMessage = report.equals("1") ? "\u8a72\u7167\u7247\u5df2\u88ab\u6aa2\u8209" : "\u8a72\u7167\u7247\u5df2\u88ab\u7ba1\u7406\u54e1\u4e0b\u67b6";
                photoViewHolder.reportText.setText(reportMessage);
                photoViewHolder.reportLayout.setVisibility(View.VISIBLE);
                photoViewHolder.reportBtn.setVisibility(View.GONE);
            } else {
                photoViewHolder.reportLayout.setVisibility(View.GONE);
                photoViewHolder.reportBtn.setVisibility(View.VISIBLE);
            }
            // Sizes the load to the screen dimensions. Tapping the image opens it in a preview
            // dialog with the same URL.
            Glide.with(PhotoDetailNewActivity.this).load(imageUrl).apply(new RequestOptions().override(appConfig.getScreenWidth(), appConfig.getScreenHeight())).into(photoViewHolder.photoView);
            photoViewHolder.photoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new ImagePreviewDialog(PhotoDetailNewActivity.this, imageUrl).show();
                }
            });
            String memo = item.optString("memo");
            // A missing or empty memo is replaced by fixed placeholder text drawn in grey.
            if (memo.equals("")) {
                photoViewHolder.memoText.setTextColor(Color.parseColor("#c7c7c7"));
                memo = "\u70ba\u9019\u5f35\u7167\u7247\u589e\u6dfb\u4e00\u9ede\u8a18\u4e8b\u5427";
            }
            photoViewHolder.memoText.setText(memo);
            String eventTags = item.optString("tag_event");
            String personIds = item.optString("tag_person");
            JSONArray personNames = item.optJSONArray("tagpersondesclist");
            JSONArray classNames = item.optJSONArray("tagclsnamelist");
            String classTags = item.optString("tag_cls");
            // Builds the tags in this order: events, then people, then classes. Event titles come
            // from the comma-separated "tag_event", for example "trip,sports" gives two tags.
            // Person and class titles come from the name arrays. The id string "tag_person" is
            // used only for the count and the self check.
            tagItems = new ArrayList();
            if (!eventTags.equals("")) {
                for (String eventTag : eventTags.split(",")) {
                    try {
                        JSONObject tag = new JSONObject();
                        tag.put("type", "event");
                        tag.put("title", eventTag);
                        tagItems.add(tag);
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (personNames != null) {
                for (int i = 0; i < personNames.length(); ++i) {
                    try {
                        JSONObject tag = new JSONObject();
                        String personName = personNames.getString(i);
                        tag.put("type", "person");
                        tag.put("title", personName);
                        tagItems.add(tag);
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            // whether the current user is among the tagged people
            boolean selfTagged = false;
            if (!personIds.equals("")) {
                for (String personId : personIds.split(",")) {
                    if (personId.equals(userInfo.getUserId())) {
                        selfTagged = true;
                    }
                }
            }
            if (classNames != null) {
                for (int i = 0; i < classNames.length(); ++i) {
                    try {
                        JSONObject tag = new JSONObject();
                        String className = classNames.getString(i);
                        tag.put("type", "cls");
                        tag.put("title", className);
                        tagItems.add(tag);
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Person and class tags get "@" and event tags get "#", each with its own background.
            // A tag of any other type keeps the plain inflated view. The delete button is hidden
            // on every tag.
            photoViewHolder.tagLayout.setAdapter(new TagAdapter(tagItems) {
                @Override
                public View getView(FlowViewHolder parent, int tagPosition, Object tag) {
                    return createTagView(parent, tagPosition, (JSONObject)tag);
                }

                public View createTagView(FlowViewHolder parent, int tagPosition, JSONObject tag) {
                    LayoutInflater layoutInflater = PhotoDetailNewActivity.this.inflater;
                    View view = layoutInflater.inflate(R.layout.models_photo_new_lib_item, parent, false);
                    View layout = (LinearLayout)view.findViewById(R.id.layout);
                    TextView tagText = (AlleTextView)view.findViewById(R.id.tagText);
                    TextView titleText = (AlleTextView)view.findViewById(R.id.titleText);
                    ((ImageView)view.findViewById(R.id.delBtn)).setVisibility(View.GONE);
                    JSONObject tagItem = (JSONObject)tagItems.get(tagPosition);
                    String type = tagItem.optString("type");
                    titleText.setText(tagItem.optString("title"));
                    switch (type) {
                        case "person":
                            tagText.setText("@");
                            layout.setBackgroundResource(R.drawable.pub_bg_pink3);
                            return view;
                        case "cls":
                            tagText.setText("@");
                            layout.setBackgroundResource(R.drawable.pub_bg_green3);
                            return view;
                        case "event":
                            tagText.setText("#");
                            layout.setBackgroundResource(R.drawable.pub_bg_blue5);
                            return view;
                        default:
                            return view;
                    }
                }
            });
            String tagTime = DateTools.formatByStyle(item.optString("tag_time"), false, "71");
            photoViewHolder.dateText.setText(tagTime);
            // A "permission" of "1" shows the open lock and fixed text. Any other value shows the
            // lock and the user's name. If people are tagged, the message instead gives a count
            // that leaves out the current user, for example "a,b,c" with the user as "b" splits
            // into 3 and shows 2.
            if (item.optString("permission").equals("1")) {
                photoViewHolder.permissionIcon.setImageResource(R.drawable.icon_lock_open);
                photoViewHolder.permissionText.setText("\u516c\u958b");
            } else {
                photoViewHolder.permissionIcon.setImageResource(R.drawable.icon_lock);
                String permissionMessage = userInfo.getName().concat("\u53ef\u700f\u89bd");
                if (!personIds.equals("")) {
                    int length = personIds.split(",").length;
                    int others = selfTagged ? length - 1 : length;
                    permissionMessage = String.format("%s\u548c\u5176\u4ed6%d\u4eba\u53ef\u700f\u89bd", userInfo.getName(), Integer.valueOf(others));
                }
                photoViewHolder.permissionText.setText(permissionMessage);
            }
            // The edit button appears only for role "sch", and then only if
            // PhotoListActivity.roleType is "4", or the user uploaded the photo, or the user
            // teaches one of the tagged classes. Every other case hides it.
            if (userInfo.getRole().equals("sch")) {
                boolean isClassTeacher = false;
                if (!classTags.equals("")) {
                    // A tag shorter than 7 characters makes substring throw. The outer catch
                    // swallows that, so the tag is skipped and the rest are still checked.
                    for (String classTag : classTags.split(",")) {
                        try {
                            // the class id is taken from characters 4 to 6 of the class tag
                            String classId = classTag.substring(4, 7);
                            AppLog.debug(logTag, "classid = " + classId);
                            try {
                                if (TeacherClassStore.getInstance(PhotoDetailNewActivity.this).hasTeacherClass(userInfo.getIdno(), classId)) {
                                    isClassTeacher = true;
                                }
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                AppLog.debug(logTag, "PhotoListActivity.roleType = " + PhotoListActivity.roleType);
                AppLog.debug(logTag, "data.optString(\"uploader\") = " + item.optString("uploader"));
                AppLog.debug(logTag, "isClsTea = " + isClassTeacher);
                if (PhotoListActivity.roleType.equals("4") || item.optString("uploader").equals(userInfo.getUserId()) || isClassTeacher) {
                    photoViewHolder.editBtn.setVisibility(View.VISIBLE);
                } else {
                    photoViewHolder.editBtn.setVisibility(View.GONE);
                }
            } else {
                photoViewHolder.editBtn.setVisibility(View.GONE);
            }
            photoViewHolder.editBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Rapid taps are ignored. The id is saved to photoId so onActivityResult
                    // reloads this photo when PhotoEditActivity returns, and the request code is
                    // 100.
                    if (appConfig.isRapidTap()) {
                        return;
                    }
                    PhotoDetailNewActivity.this.photoId = id;
                    Intent intent = new Intent();
                    intent.putExtra("id", id);
                    intent.setClass(PhotoDetailNewActivity.this, PhotoEditActivity.class);
                    PhotoDetailNewActivity.this.startActivityForResult(intent, 100);
                }
            });
            // Opens the report dialog for this page's photo, with the same rapid-tap guard.
            photoViewHolder.reportBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (appConfig.isRapidTap()) {
                        return;
                    }
                    PhotoDetailNewActivity.this.showReportDialog(id);
                }
            });
            // Both arrows use the position captured at bind time and move by one page within 0 to
            // size - 1. On page 0 the left arrow does nothing, and on the last page the right
            // arrow does nothing.
            photoViewHolder.leftBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int target = position;
                    if (target > 0) {
                        target--;
                        viewPager.setCurrentItem(target);
                    }
                }
            });
            photoViewHolder.rightBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (position < photoList.size() - 1) {
                        int target = position + 1;
                        viewPager.setCurrentItem(target);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return photoList.size();
        }

        /**
         * Looks up each child view once per inflated page so later binds reuse them.
         */
        class PhotoViewHolder
        extends RecyclerView.ViewHolder {
            ImageView leftBtn;
            ImageView rightBtn;
            ImageView photoView;
            AlleTextView memoText;
            AlleTextView dateText;
            ImageView permissionIcon;
            AlleTextView permissionText;
            ImageView editBtn;
            LinearLayout reportBtn;
            LinearLayout reportLayout;
            AlleTextView reportText;
            TagFlowLayout tagLayout;

            PhotoViewHolder(View view) {
                super(view);
                this.photoView = (ImageView)view.findViewById(R.id.photoView);
                this.tagLayout = (TagFlowLayout)view.findViewById(R.id.libflowLayout);
                this.memoText = (AlleTextView)view.findViewById(R.id.memoText);
                this.dateText = (AlleTextView)view.findViewById(R.id.dateText);
                this.permissionIcon = (ImageView)view.findViewById(R.id.permissionPic);
                this.permissionText = (AlleTextView)view.findViewById(R.id.permissionText);
                this.editBtn = (ImageView)view.findViewById(R.id.editBtn);
                this.reportBtn = (LinearLayout)view.findViewById(R.id.reportBtn);
                this.reportLayout = (LinearLayout)view.findViewById(R.id.reportLayout);
                this.reportText = (AlleTextView)view.findViewById(R.id.reportText);
                this.leftBtn = (ImageView)view.findViewById(R.id.leftBtn);
                this.rightBtn = (ImageView)view.findViewById(R.id.rightBtn);
                // Limits the photo to three quarters of the screen height, for example 1920 gives
                // 1440.
                this.photoView.setMaxHeight(appConfig.getScreenHeight() * 3 / 4);
            }
        }
    }
}
