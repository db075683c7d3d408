/*
 * Shows an activity's rewards in three tabs (degree, prize exchange, prize bidding). Managers can
 * create or edit rewards, and a permitted user can exchange a prize or place a bid. Each server
 * request goes out through IpointApi or FileUploadApi. The reply comes back to onResultArray, or
 * to onResult for errors, which switches on the API name to fill the list, reload after a
 * successful update, or save a reward once its picture upload returns. The reward dialog writes
 * its inputs into shared fields that saveCommodity reads later, so those fields must stay
 * unchanged between confirming the dialog and the upload callback.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import app.core2.AccountManager;

import app.api.IpointApi;
import api.FileUploadApi;

import app.core.AppGlobals;
import app.core.AppLog;

import app.date.DateTools;
import app.date.FastDatePicker;
import app.date.TimePickerDialog2;

import app.download.FileUtil;

import app.listener.UploadResultListener;

import base.BaseActivity;

import headshot.PermissionChecker;

import user.UserInfo;

import flow.FlowViewHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.flowLayout.TagAdapter;
import tw.com.gartavan.app.scss12.schapp.tools.flowLayout.TagFlowLayout;
import tw.com.gartavan.app.scss12.schapp.models.ipoint_new.IpointCommon;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * Acts as the UploadResultListener for every request it starts, so each reply comes back here,
 * keyed by the API name the request was sent with.
 */
public class IpointAwdActivity extends BaseActivity implements UploadResultListener {
    /**
     * Simple class name used as a log tag: the text after the last dot, so a.b.IpointAwdActivity
     * gives IpointAwdActivity.
     */
    private final String className = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    /**
     * Shown by every request method and dismissed in onResult, onResultArray or the offline branch
     * of uploadImage; while it shows, the screen's click listener ignores taps.
     */
    private ProgressDialog progressDialog;
    private UserInfo userSession;
    private AppGlobals settings;
    private LayoutInflater inflater;
    private LinearLayout activityLayout;
    private LinearLayout newLayout;
    /**
     * The three tab cards; initPage hides the cards of disabled types, and selectAwdType colours
     * the chosen card.
     */
    private CardView awdDegreeCard;
    private CardView awdPrizeCard;
    private CardView awdBidCard;
    /**
     * Link to the verify screen, hidden on every tab switch and shown again only when
     * getExchRecordList returns pending records.
     */
    private AlleTextView verifyText;
    private AlleTextView noDataText;
    /**
     * Rows of the latest reward dialog, kept in fields because applyTypeLabels in the type adapter
     * shows or hides them by type.
     */
    private LinearLayout memoLayout;
    private LinearLayout edateLayout;
    private LinearLayout countLayout;

    private RecyclerView recyclerView;
    private AwdItemAdapter adapter;
    private RecyclerView bidRecyclerView;
    private BidRecordAdapter bidAdapter;
    /**
     * Activity description parsed from the intent; its flags (awd_degree, awd_prize, awd_bid,
     * is_manage, is_permit) steer which tabs, buttons and actions appear.
     */
    private JSONObject activityJson;

    /**
     * Tab index: 0 degree, 1 prize, 2 bid. initPage picks the first enabled type, and onResume
     * reloads it. The index stays 0 if no flag is set.
     */
    private int awdType;
    /**
     * Title views of the latest reward dialog, relabelled per type by applyTypeLabels.
     */
    private AlleTextView countTitle;
    private AlleTextView pointTitle;
    /**
     * Form values of the reward dialog. showNewAwdDialog fills them on open and on confirm, and
     * saveCommodity reads them, possibly only after an upload round trip.
     */
    private String name;
    private String memo;

    /**
     * Points for the reward: a degree's target, a prize's price or a bid's starting points.
     * Confirm never accepts 0.
     */
    private int exchangePoint;
    /**
     * Stock for prizes and bids; forced to 0 for degrees, which have no stock.
     */
    private int supplyQuantity;
    /**
     * End date with its separators stripped. After confirm it has a four-digit year, and
     * saveCommodity appends two more digits.
     */
    private String edate;
    /**
     * Null for a new reward and the item's uuid when editing; saveCommodity sends it only when it
     * is not blank.
     */
    private String uuid;
    /**
     * Reward type id: "01" degree, "02" prize, "03" bid. It decides which checks confirm applies
     * and which dialog rows show.
     */
    private String selectedTypeId;
    /**
     * Preview in the currently open dialog; both the camera path and the picker path draw the
     * chosen photo into it.
     */
    private ImageView imgPic;
    /**
     * Caller's point balance from the intent, default 0, compared with a reward's exchange_point
     * before exchanging or bidding.
     */
    private int myPoint;
    /**
     * Person who exchanges or bids. It defaults to IpointCommon.currentUser and is replaced in
     * loadIntentData when the screen is opened from the chooser; its idno, name and role keys go
     * into the exchange and bid requests.
     */
    private JSONObject exchangeUser = IpointCommon.currentUser;

    private FileUtil photoPicker;
    private PermissionChecker photoHelper;
    private File photoFile = null;      // for camera
    private String picturePath;     // for camera/photo picker

    /**
     * Request code matched in onActivityResult together with RESULT_OK to accept a camera photo.
     */
    private final int REQ_TAKE_PICTURE = 9981;
    /**
     * Request code passed to uploadImage for the chosen picture.
     */
    private final int REQ_PHOTO_PICKER = 0;
    private final int REQ_PERMISSION_CAMERA = 0;


    /**
     * Registers the activity with AppGlobals' activity stack, then builds the page; the first list
     * load happens in onResume, not here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ipoint_awd);
        AppGlobals.getInstance().pushActivity(this);
        initPage();
    }

    /**
     * Reloads the current tab whenever the screen comes back, and also after each successful
     * update, which calls this method directly.
     */
    @Override
    protected void onResume() {
        super.onResume();
        selectAwdType(awdType);
    }

    /**
     * Order matters: intent data must be parsed before anything reads activityJson, views must be
     * bound before listeners and the title, and the adapter must be attached before any list reply
     * arrives.
     */
    private void initPage() {
        settings = AppGlobals.getInstance();
        userSession = AccountManager.getInstance(this).getCurrentUser();
        progressDialog = new ProgressDialog(this);
        inflater = LayoutInflater.from(this);
        photoPicker = new FileUtil(this);
        photoHelper = new PermissionChecker(this);

        loadIntentData();
        bindViews();
        bindClickListeners();
        setupNavigationBar();
        // Draws the activity header into the top layout under the "gift" style, using
        // activity_name, which is empty when the intent carried no data.
        IpointCommon.showActivityTitle(this, activityLayout, "gift", activityJson.optString("activity_name"));

        adapter = new AwdItemAdapter(this, new ArrayList<>());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // Rebuilds the shared static list of creatable types from the activity flags. Its order
        // (degree, prize, bid) decides which type a new reward starts with; the cards of disabled
        // types stay hidden.
        try {
            IpointCommon.awdTypes = new ArrayList<>();
            awdDegreeCard.setVisibility(View.GONE);
            awdPrizeCard.setVisibility(View.GONE);
            awdBidCard.setVisibility(View.GONE);

            if (activityJson.optString("awd_degree").equals("1")) {
                awdDegreeCard.setVisibility(View.VISIBLE);

                JSONObject degree = new JSONObject();
                degree.put("id", "01");
                degree.put("name", "學位設定");
                IpointCommon.awdTypes.add(degree);
            }

            if (activityJson.optString("awd_prize").equals("1")) {
                awdPrizeCard.setVisibility(View.VISIBLE);

                JSONObject prize = new JSONObject();
                prize.put("id", "02");
                prize.put("name", "獎品兌換");
                IpointCommon.awdTypes.add(prize);
            }

            if (activityJson.optString("awd_bid").equals("1")) {
                awdBidCard.setVisibility(View.VISIBLE);

                JSONObject bid = new JSONObject();
                bid.put("id", "03");
                bid.put("name", "獎品競標");
                IpointCommon.awdTypes.add(bid);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Manager-only "new" button. INVISIBLE rather than GONE keeps its space in the layout for
        // other users.
        if (activityJson.optBoolean("is_manage")) {
            newLayout.setVisibility(View.VISIBLE);
        } else {
            newLayout.setVisibility(View.INVISIBLE);
        }

        // Starts on the first enabled tab in the same order as the type list; for example, with
        // only awd_prize and awd_bid set, awdType becomes 1.
        if (activityJson.optString("awd_degree").equals("1")) {
            awdType = 0;
        } else if (activityJson.optString("awd_prize").equals("1")) {
            awdType = 1;
        } else if (activityJson.optString("awd_bid").equals("1")) {
            awdType = 2;
        }
    }

    /**
     * Reads the activity JSON and point balance. Missing or blank data gives an empty object, so
     * later opt calls return defaults. If the string cannot be parsed, the exception is only
     * printed and activityJson stays unset.
     */
    private void loadIntentData() {
        Intent dataFromIntent = this.getIntent();

        String data = dataFromIntent.getStringExtra("data");
        myPoint = dataFromIntent.getIntExtra("myPoint", 0);

        try {
            if (StringUtil.isBlank(data)) {
                activityJson = new JSONObject();
            } else {
                activityJson = new JSONObject(data);
            }
            // Opened from the student chooser: the screen exchanges as that student, a permit.
            if (dataFromIntent.getBooleanExtra("idFromChoose", false)) {
                exchangeUser = new JSONObject().put("name", dataFromIntent.getStringExtra("top_name"))
                        .put("idno", dataFromIntent.getStringExtra("permit_idno"))
                        .put("role", dataFromIntent.getStringExtra("top_account_role"));
                // is_permit is the flag the list adapter reads to show the exchange and bid
                // buttons to this user.
                activityJson.put("is_permit", true);
            }
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
    }

    private void bindViews() {
        activityLayout = findViewById(R.id.linear_activity);
        awdDegreeCard = findViewById(R.id.card_awd_degree);
        awdPrizeCard = findViewById(R.id.card_awd_prize);
        awdBidCard = findViewById(R.id.card_awd_bid);
        newLayout = findViewById(R.id.linear_new);
        verifyText = findViewById(R.id.tv_verify);
        noDataText = findViewById(R.id.nodata);
        recyclerView = findViewById(R.id.recyclerView);
    }

    /**
     * One listener serves the new button, the three tab cards and the verify link, routing each by
     * view id.
     */
    private void bindClickListeners() {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps are dropped while a request's progress dialog shows, so a second request
                // cannot start on top of one in flight.
                if (!progressDialog.isShowing()) {
                    int id = view.getId();
                    if (id == R.id.linear_new) {
                        // awdTypes is empty when the activity enables no type, and
                        // showNewAwdDialog reads its first entry, so the dialog opens only when a
                        // type exists.
                        if (IpointCommon.awdTypes.size() > 0) {
                            showNewAwdDialog(null);
                        } else {
                            Toast.makeText(IpointAwdActivity.this, "沒有可以新增的獎勵類別", Toast.LENGTH_SHORT).show();
                        }
                    } else if (id == R.id.tv_verify) {
                        // The verify screen receives the whole activity JSON, including any
                        // is_permit flag set in loadIntentData.
                        Intent intent = new Intent(IpointAwdActivity.this, IpointAwdPrizeVerifyActivity.class);
                        intent.putExtra("data", activityJson.toString());
                        startActivity(intent);
                    } else if (id == R.id.card_awd_bid) {
                        selectAwdType(2);
                    } else if (id == R.id.card_awd_degree) {
                        selectAwdType(0);
                    } else if (id == R.id.card_awd_prize) {
                        selectAwdType(1);
                    }
                }
            }
        };

        this.newLayout.setOnClickListener(listener);
        this.awdDegreeCard.setOnClickListener(listener);
        this.awdPrizeCard.setOnClickListener(listener);
        this.awdBidCard.setOnClickListener(listener);
        this.verifyText.setOnClickListener(listener);
    }

    /**
     * Puts a navigation bar with a back button into the top container; the button finishes this
     * activity.
     */
    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView(NavigationBar.createButton(
                this,
                R.drawable.icon_chevron_left,
                null,
                null,
                -1,
                this::onBackClicked
        ));
        navigationBar.setTitle("IPoint-獎品兌換");

        FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
        // Adds the bar the first time and replaces it on later calls, so the container holds a
        // single bar.
        if (getSupportFragmentManager().findFragmentById(R.id.modeltopLayout) == null) {
            tx.add(R.id.modeltopLayout, navigationBar);
        } else {
            tx.replace(R.id.modeltopLayout, navigationBar);
        }
        // commitAllowingStateLoss lets the transaction run even after the activity state has been
        // saved, accepting that it may be lost on restore.
        tx.commitAllowingStateLoss();
    }

    private void onBackClicked(View v) {
        closeActivity();
    }

    /**
     * Registered in a field initializer because AndroidX requires result launchers to be
     * registered before the activity starts; a picked image goes to onPhotoPicked, and a cancelled
     * pick gives a null uri.
     */
    ActivityResultLauncher photoPickerLauncher = registerForActivityResult(
            new ActivityResultContracts.PickVisualMedia(),
            uri -> onPhotoPicked(uri)
    );

    /**
     * Turns the picked uri into a file path with FileUtil and accepts it as picturePath only if
     * that file exists, then shows it in the dialog's preview.
     */
    private void onPhotoPicked(Uri uri) {
        if (uri != null) {
            AppLog.debug("PhotoPicker", "Selected URI: " + uri);
            // Get file path
            String filePath = FileUtil.getPath(this, uri);
            File file = new File(filePath);

            if (file.exists()) {
                picturePath = filePath;
                loadPhotoPreview(picturePath, imgPic);
            } else {
                showAlert("錯誤", "找不到檔案");
            }
        } else {
            AppLog.debug("PhotoPicker", "No media selected");
        }
    }

    /**
     * With data null, prepares a new reward with the first creatable type and both steppers at 1.
     * Otherwise it edits that item, hides the type chooser so the type cannot change, and fills
     * the form from the item. Several views are stored in fields for the type adapter and the
     * photo callbacks.
     */
    private void showNewAwdDialog(JSONObject data) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_ipoint_new_awd, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setCancelable(true);
        builder.setView(view);

        AlertDialog dialog = builder.create();

        LinearLayout linearType = view.findViewById(R.id.linear_type);
        TagFlowLayout tafType = view.findViewById(R.id.tagflow_type);
        EditText editName = view.findViewById(R.id.edit_name);
        imgPic = view.findViewById(R.id.img_pic);
        CardView cardPicSelect = view.findViewById(R.id.card_pic_select);
        ImageView imgCountLess = view.findViewById(R.id.img_count_less);
        EditText editCount = view.findViewById(R.id.edit_count);
        ImageView imgCountPlus = view.findViewById(R.id.img_count_plus);
        ImageView imgPointLess = view.findViewById(R.id.img_point_less);
        EditText editPoint = view.findViewById(R.id.edit_point);
        ImageView imgPointPlus = view.findViewById(R.id.img_point_plus);
        edateLayout = view.findViewById(R.id.linear_edate);
        AlleTextView tvEdate = view.findViewById(R.id.tv_edate);
        AlleTextView cancelText = view.findViewById(R.id.cancelText);
        AlleTextView confirmText = view.findViewById(R.id.confirmText);

        this.countLayout = view.findViewById(R.id.linear_count);
        this.pointTitle = view.findViewById(R.id.tv_point_title);
        this.countTitle = view.findViewById(R.id.tv_count_title);
        this.memoLayout = view.findViewById(R.id.linear_memo);
        EditText editMemo = view.findViewById(R.id.edit_memo);

        // a photo picked for an earlier dialog must not be uploaded again
        this.picturePath = null;

        // Server path of the current picture, reused by saveCommodity when no new photo is picked;
        // empty for a new reward.
        String oldPicture = data == null ? "" : data.optString("picture");

        if (data == null) {
            this.uuid = null;
            // First entry of the type list; the new button only opens this dialog when that list
            // is non-empty.
            this.selectedTypeId = ((JSONObject) IpointCommon.awdTypes.get(0)).optString("id");
            this.name = "";
            this.memo = "";
            this.exchangePoint = 0;
            this.supplyQuantity = 0;
            this.edate = "";

            editCount.setText("1");
            editPoint.setText("1");
        } else {
            linearType.setVisibility(View.GONE);
            tafType.setVisibility(View.GONE);

            this.uuid = data.optString("uuid");
            this.selectedTypeId = data.optString("type_id");
            this.name = data.optString("name");
            this.memo = data.optString("memo");
            this.exchangePoint = data.optInt("exchange_point");
            this.supplyQuantity = data.optInt("supply_quantity");
            this.edate = data.optString("edate");

            editName.setText(this.name);
            editMemo.setText(this.memo);
            editPoint.setText(String.valueOf(this.exchangePoint));
            editCount.setText(String.valueOf(this.supplyQuantity));
            // Shows the stored end date in the same pattern the confirm handler strips, so an
            // unchanged date round-trips.
            tvEdate.setText(DateTools.formatDate(this.edate, "YYY/MM/dd HH:mm"));

            if (!StringUtil.isBlank(oldPicture)) {
                imgPic.setVisibility(View.VISIBLE);

                // Stored picture paths are relative and are joined to the server base URL; a load
                // error shows the placeholder icon.
                Glide.with(this)
                        .load(this.settings.getTargetUrlBase().concat(oldPicture))
                        .error(R.drawable.icon_picture).into(imgPic);
            }
        }

        // The tag adapter draws one tag per type and, for the selected tag, calls applyTypeLabels
        // to set the dialog's rows for that type.
        tafType.setAdapter(createTypeAdapter(IpointCommon.awdTypes, "awd_type"));
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.cancelText:
                        dialog.dismiss();
                        break;
                    case R.id.card_pic_select:
                        showPhotoSourceDialog();
                        break;
                    case R.id.confirmText:
                        name = editName.getText().toString();
                        memo = editMemo.getText().toString();
                        // A blank or non-numeric entry counts as 0, which the checks below reject.
                        exchangePoint = parseIntOrZero(editPoint.getText().toString());
                        supplyQuantity = parseIntOrZero(editCount.getText().toString());
                        // Removes slashes, colons and spaces, so the shown pattern "YYY/MM/dd
                        // HH:mm" becomes 11 digits (three for the year, then two each for month,
                        // day, hour and minute). An unset date stays empty.
                        edate = tvEdate.getText().toString()
                                .replaceAll("/", "")
                                .replaceAll(":", "")
                                .replaceAll(" ", "");

                        // Degrees have no stock, so the quantity is zeroed here and the quantity
                        // check below skips type "01".
                        if (selectedTypeId.equals("01")) {
                            supplyQuantity = 0;
                        }

                        // Checks run in order and only the first failure is shown; the dialog
                        // stays open so the user can correct it.
                        if (StringUtil.isBlank(name)) {
                            showAlert(getString(R.string.notice), "請輸入獎勵名稱");
                        } else if (StringUtil.isBlank(memo) && selectedTypeId.equals("01")) {
                            showAlert(getString(R.string.notice), "請輸入學位標語");
                        } else if (exchangePoint == 0) {
                            showAlert(getString(R.string.notice), "目標點數不得為0");
                        } else if (supplyQuantity == 0 && !selectedTypeId.equals("01")) {
                            showAlert(getString(R.string.notice), "兌換數量不得為0");
                        } else if (StringUtil.isBlank(edate) && !selectedTypeId.equals("01")) {
                            showAlert(getString(R.string.notice), "請選擇截止日期");
                        } else {
                            if (!StringUtil.isBlank(edate)) {
                                // Adds 1911 to the leading three digits to get a four-digit year
                                // and keeps the rest, so 11 digits become 12; for example, a
                                // prefix of 105 becomes 2016.
                                edate = String.format("%s%s",
                                        Integer.parseInt(edate.substring(0, 3)) + 1911,
                                        edate.substring(3)
                                );
                            }

                            // With no new photo, saves right away with the old picture path.
                            // Otherwise it uploads first, and onResultArray calls saveCommodity
                            // with the uploaded path.
                            if (StringUtil.isBlank(picturePath)) {
                                saveCommodity(oldPicture);
                            } else {
                                uploadImage(picturePath, REQ_PHOTO_PICKER);
                            }

                            // Dismissing the dialog does not clear the form fields, which the
                            // upload callback still needs.
                            dialog.dismiss();
                        }
                        break;
                    case R.id.img_count_less:
                        // The minus stepper never goes below 1, and the plus stepper has no upper
                        // bound; both parse the field's current text as an integer.
                        int count = Integer.parseInt(editCount.getText().toString());
                        if (count > 1) {
                            count -= 1;
                            editCount.setText(String.valueOf(count));
                        }
                        break;
                    case R.id.img_count_plus:
                        count = Integer.parseInt(editCount.getText().toString());
                        count += 1;
                        editCount.setText(String.valueOf(count));
                        break;
                    case R.id.img_point_less:
                        int point = Integer.parseInt(editPoint.getText().toString());
                        if (point > 1) {
                            point -= 1;
                            editPoint.setText(String.valueOf(point));
                        }
                        break;
                    case R.id.img_point_plus:
                        point = Integer.parseInt(editPoint.getText().toString());
                        point += 1;
                        editPoint.setText(String.valueOf(point));
                        break;
                    case R.id.tv_edate:
                        // Opens a date picker and then a time picker preset to "1800", and writes
                        // the joined result in the same pattern that confirm later strips.
                        FastDatePicker datePicker = new FastDatePicker(IpointAwdActivity.this, DateTools.currentTimestamp(8), "", s1 -> {
                            TimePickerDialog2 timePickerDialog = new TimePickerDialog2(IpointAwdActivity.this, "1800", s2 -> tvEdate.setText(DateTools.formatDate(s1 + s2, "YYY/MM/dd HH:mm")));
                            timePickerDialog.show();
                        });
                        datePicker.show();
                        break;
                    default:
                        break;
                }
            }
        };

        cardPicSelect.setOnClickListener(listener);
        imgCountLess.setOnClickListener(listener);
        imgCountPlus.setOnClickListener(listener);
        imgPointLess.setOnClickListener(listener);
        imgPointPlus.setOnClickListener(listener);
        tvEdate.setOnClickListener(listener);
        cancelText.setOnClickListener(listener);
        confirmText.setOnClickListener(listener);
        dialog.show();
    }

    /**
     * Sends updateCommodity with the form fields. The uuid is added only when editing, and edate
     * gets "00" appended, making 14 digits; a blank date, as for degrees, is sent as empty. The
     * reply is handled in onResultArray.
     */
    private void saveCommodity(String picture) {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        try {
            JSONObject params = new JSONObject();
            params.put("method", "updateCommodity");
            params.put("activity_uuid", this.activityJson.optString("uuid"));
            params.put("type_id", this.selectedTypeId);
            params.put("picture", picture);
            params.put("name", this.name);
            params.put("memo", this.memo);
            params.put("exchange_point", this.exchangePoint);
            params.put("supply_quantity", this.supplyQuantity);
            params.put("edate", StringUtil.isBlank(edate) ? "" : edate.concat("00"));

            if (!StringUtil.isBlank(uuid)) {
                params.put("uuid", this.uuid);
            }

            IpointApi api = new IpointApi(this);
            api.updateExch("updateCommodity", this.settings.getTargetUrlBase(), params, this.userSession.getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Selecting a tag stores its id in selectedTypeId and redraws every tag, so only the new
     * selection is highlighted and the dialog's rows follow it.
     */
    private TagAdapter createTypeAdapter(List dataList, String type) {
        return new TagAdapter(dataList) {
            @Override
            public View getView(FlowViewHolder parent, int position, Object object) {
                return createTypeView(parent, position, (JSONObject) object);
            }

            @Override
            public void onSelected(int position, View view) {
                super.onSelected(position, view);
                selectedTypeId = ((JSONObject) dataList.get(position)).optString("id");
                notifyDataChanged();
            }

            public View createTypeView(FlowViewHolder parent, int position, JSONObject object) {
                View view = inflater.inflate(R.layout.item_type1, parent, false);
                LinearLayout layout = view.findViewById(R.id.layout);
                ImageView img = view.findViewById(R.id.img);
                AlleTextView text = view.findViewById(com.youth.banner.R.id.text);

                String id = object.optString("id");
                String name = object.optString("name");

                text.setText(name);
                // The highlighted tag also reconfigures the dialog; this runs on every redraw,
                // including the first, so the rows match the initial type.
                if (selectedTypeId.equals(id)) {
                    text.setTextColor(Color.parseColor("#ffffff"));
                    layout.setBackgroundResource(R.drawable.pub_btn_green_stroke);
                    img.setVisibility(View.VISIBLE);
                    applyTypeLabels(selectedTypeId);
                } else {
                    text.setTextColor(Color.parseColor("#a8a8a8"));
                    layout.setBackgroundResource(R.drawable.pub_btn_grey_stroke4);
                    img.setVisibility(View.GONE);
                }

                return view;
            }

            // Degree shows the memo, makes the count INVISIBLE (keeping its space) and hides the
            // date. Prize and bid show count and date and differ only in their titles.
            private void applyTypeLabels(String typeId) {
                switch (typeId) {
                    case "01": // Degree
                        pointTitle.setText("目標點數");
                        memoLayout.setVisibility(View.VISIBLE);
                        countLayout.setVisibility(View.INVISIBLE);
                        edateLayout.setVisibility(View.GONE);
                        break;

                    case "02": // Prize
                        pointTitle.setText("兌換點數");
                        countTitle.setText("兌換數量");
                        memoLayout.setVisibility(View.GONE);
                        countLayout.setVisibility(View.VISIBLE);
                        edateLayout.setVisibility(View.VISIBLE);
                        break;

                    case "03": // Bid
                        pointTitle.setText("起標點數");
                        countTitle.setText("競標數量");
                        memoLayout.setVisibility(View.GONE);
                        countLayout.setVisibility(View.VISIBLE);
                        edateLayout.setVisibility(View.VISIBLE);
                        break;
                }
            }
        };
    }

    /**
     * Choice 0 takes a photo and keeps its file in photoFile for onActivityResult; choice 1 opens
     * the picker through photoPickerLauncher. The chooser closes first in both cases.
     */
    private void showPhotoSourceDialog() {
        String[] items = {"相機", "圖片庫"}; // 0, 1

        new AlertDialog.Builder(this)
                .setTitle("請選擇照片來源")
                .setSingleChoiceItems(items, -1, (dialog, which) -> {
                    dialog.dismiss();
                    switch (which) {
                        case 0: // Camera
                            photoFile = photoHelper.takePhoto();
                            break;
                        case 1: // Photo Picker
                            photoPicker.pickImage(photoPickerLauncher);
                            break;
                    }
                })
                .setNeutralButton("取消", null)
                .show();
    }

    /**
     * Caps the preview at one fifth of the screen in each dimension, and loads the image only if
     * the file exists.
     */
    private void loadPhotoPreview(String path, ImageView imageView) {
        imageView.setVisibility(View.VISIBLE);
        imageView.setMaxWidth(settings.getScreenWidth() / 5);
        imageView.setMaxHeight(settings.getScreenHeight() / 5);

        File file = new File(path);
        if (file.exists()) {
            Glide.with(this)
                    .load(file.getAbsolutePath())
                    .into(imageView);
        }
    }

    /**
     * Resets all three cards to the unselected colour, shows the empty text and hides the verify
     * link, then highlights the chosen card and requests its list. The empty text is hidden only
     * when a non-empty list returns.
     */
    private void selectAwdType(int type) {
        this.awdType = type;
        noDataText.setVisibility(View.VISIBLE);
        verifyText.setVisibility(View.GONE);
        awdDegreeCard.setCardBackgroundColor(Color.parseColor("#a7b8c1"));
        awdPrizeCard.setCardBackgroundColor(Color.parseColor("#a7b8c1"));
        awdBidCard.setCardBackgroundColor(Color.parseColor("#a7b8c1"));

        switch (type) {
            case 0:
                loadList("getDegree");
                awdDegreeCard.setCardBackgroundColor(Color.parseColor("#e82a4c"));
                break;
            case 1:
                loadList("getPrizeList");
                awdPrizeCard.setCardBackgroundColor(Color.parseColor("#e82a4c"));
                // Only managers on the prize tab also fetch exchange records, whose count fills
                // the verify link.
                if (activityJson.optBoolean("is_manage")) {
                    loadExchangeRecords();
                }
                break;
            case 2:
                loadList("getBidList");
                awdBidCard.setCardBackgroundColor(Color.parseColor("#e82a4c"));
                break;
        }
    }

    /**
     * Not cancelable, so the user must tap confirm; used for validation and error messages.
     */
    private void showAlert(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    /**
     * Turns blank or non-numeric text into 0, for example "" or "abc" gives 0 and "12" gives 12.
     */
    private int parseIntOrZero(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The method name doubles as the API name, so onResultArray can route the reply to the list
     * code.
     */
    private void loadList(String method) {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        try {
            JSONObject params = new JSONObject();
            params.put("method", method);
            params.put("activity_uuid", activityJson.optString("uuid"));

            IpointApi api = new IpointApi(this);
            api.selectExch(method, settings.getTargetUrlBase(), params, userSession.getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void loadExchangeRecords() {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        try {
            JSONObject params = new JSONObject();
            params.put("method", "getExchRecordList");
            params.put("activity_uuid", activityJson.optString("uuid"));

            IpointApi api = new IpointApi(this);
            api.selectExch("getExchRecordList", settings.getTargetUrlBase(), params, userSession.getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Takes its ids from the tapped list item's activity_uuid and commodity_uuid keys, not from
     * activityJson.
     */
    private void loadBidRecords(JSONObject data) {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            JSONObject params = new JSONObject();
            params.put("method", "getBidRecordList");
            params.put("activity_uuid", data.optString("activity_uuid"));
            params.put("commodity_uuid", data.optString("commodity_uuid"));

            IpointApi api = new IpointApi(this);
            api.selectExch("getBidRecordList", settings.getTargetUrlBase(), params, userSession.getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Requests one unit with status "0". Type "03" also sends a bid point of 0, and the reply
     * returns as updateExchangeRecord.
     */
    private void exchangeItem(JSONObject data) {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        try {
            String type = data.optString("type_id");

            JSONObject params = new JSONObject();
            params.put("method", "updateExchangeRecord");
            params.put("activity_uuid", activityJson.optString("uuid"));
            params.put("commodity_uuid", data.optString("uuid"));
            params.put("exchange_quantity", 1);
            params.put("commodity_type_id", type);
            params.put("status", "0");
            params.put("exchange_schno", this.userSession.getSchoolNo());
            // Each field falls back to the logged-in user when exchangeUser lacks that
            // key, as in placeBid.
            params.put("exchange_idno", exchangeUser.optString("idno", this.userSession.getIdno()));
            params.put("exchange_name", exchangeUser.optString("name", this.userSession.getName()));
            params.put("exchange_role", exchangeUser.optString("role", this.userSession.getRole()));


            if (type.equals("03")) {
                params.put("bid_point", 0);
            }

            IpointApi api = new IpointApi(this);
            api.updateExch("updateExchangeRecord", settings.getTargetUrlBase(), params, this.userSession.getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Sends a new bid of bidPoint for one unit on behalf of exchangeUser, falling back to the
     * logged-in user's fields.
     */
    private void placeBid(JSONObject data, int bidPoint) {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        try {
            JSONObject params = new JSONObject();
            params.put("method", "newBid");
            params.put("activity_uuid", data.optString("activity_uuid"));
            params.put("commodity_uuid", data.optString("commodity_uuid"));
            params.put("exchange_quantity", 1);
            params.put("bid_point", bidPoint);
            params.put("exchange_schno", this.userSession.getSchoolNo());
            params.put("exchange_idno", exchangeUser.optString("idno", this.userSession.getIdno()));
            params.put("exchange_name", exchangeUser.optString("name", this.userSession.getName()));
            params.put("exchange_role", exchangeUser.optString("role", this.userSession.getRole()));
            params.put("exchange_stdid", this.userSession.getRole().equals("par") ? this.userSession.getStudentId() : this.userSession.getStudentId());

            IpointApi api = new IpointApi(this);
            api.insertExch("newBid", this.settings.getTargetUrlBase(), params, this.userSession.getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Asks the server to close bidding on the item; the endBid reply only shows a toast or an
     * alert and does not reload the list.
     */
    private void endBidding(JSONObject data) {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        try {
            JSONObject params = new JSONObject();
            params.put("method", "endBid");
            params.put("activity_uuid", data.optString("activity_uuid"));
            params.put("commodity_uuid", data.optString("commodity_uuid"));

            IpointApi api = new IpointApi(this);
            api.updateExch("endBid", settings.getTargetUrlBase(), params, userSession.getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * A bid must be higher than highest_bid_point: with a highest of 40, 40 is refused and 41 is
     * placed. Non-numeric input throws, which is caught and printed, and the dialog stays open.
     */
    private void showBidPriceDialog(JSONObject data) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_ipoint_new_bid, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setCancelable(true);
        builder.setView(view);

        AlertDialog dialog = builder.create();

        EditText editText = view.findViewById(R.id.edit_point);
        AlleTextView highestBidText = view.findViewById(R.id.tv_highest);
        CardView cardviewCancel = view.findViewById(R.id.cardview_cancel);
        CardView cardviewConfirm = view.findViewById(R.id.cardview_confirm);

        final String activityUuid = data.optString("activity_uuid");
        final String commodityUuid = data.optString("commodity_uuid");
        final int highestBid = data.optInt("highest_bid_point");
        highestBidText.setText(String.format("目前最高競標點數：%s點", highestBid));

        cardviewCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        cardviewConfirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String stringBiddingAmount = editText.getText().toString();
                try {
                    int bidAmount = Integer.parseInt(stringBiddingAmount);

                    if (bidAmount <= highestBid) {
                        showAlert(getString(R.string.notice), String.format("競標點數不可低於%s", highestBid));
                    } else {
                        placeBid(data, Integer.parseInt(stringBiddingAmount));
                        dialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        dialog.show();
    }
    /**
     * Stores the record list and adapter in fields before requesting, so the getBidRecordList
     * reply in onResultArray has a list to fill. The end button closes bidding and the dialog
     * together.
     */
    private void showBidRecordDialog(JSONObject data) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_ipoint_bid, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setCancelable(true);
        builder.setView(view);

        AlertDialog dialog = builder.create();

        bidRecyclerView = view.findViewById(R.id.recyclerView);
        CardView closeCard = view.findViewById(R.id.cardview_close);
        CardView endBidCard = view.findViewById(R.id.cardview_end_bid);

        bidAdapter = new BidRecordAdapter(this, new JSONArray());
        bidRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        bidRecyclerView.setAdapter(bidAdapter);

        loadBidRecords(data);

        closeCard.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        endBidCard.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                endBidding(data);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Refuses when the stock is 0 or below or the balance is short; for example, a balance of 30
     * against an exchange_point of 50 gives a toast and stops. Otherwise it checks the deadline,
     * then asks to confirm a prize or opens the bid dialog.
     */
    private void handleAwardActionInternal(JSONObject data, String type) {
        String name = data.optString("name");
        int supplyQuantity = data.optInt("supply_quantity");
        int exchangePoint = data.optInt("exchange_point");
        String edate = data.optString("edate");

        if (supplyQuantity <= 0 || this.myPoint < exchangePoint) {
            Toast.makeText(this, String.format("您的剩餘點數不足，或者%s剩餘數量為0", name), Toast.LENGTH_SHORT).show();
            return;
        }

        // Compares the first 12 digits of edate with a 12-digit current timestamp as numbers, so
        // edate must hold at least 12 digits; a smaller value means the deadline has passed.
        if (Long.parseLong(edate.substring(0, 12)) < Long.parseLong(DateTools.currentTimestamp(12))) {
            if (type.equals("prize")) {
                Toast.makeText(this, "超過此商品的兌換期限", Toast.LENGTH_SHORT).show();
            } else if (type.equals("bid")) {
                Toast.makeText(this, "超過此商品的截止時間", Toast.LENGTH_SHORT).show();
            }
        } else {
            if (type.equals("prize")) {
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.notice))
                        .setMessage(String.format("確定申請兌換%s嗎？", name))
                        .setCancelable(true)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                exchangeItem(data);
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
            } else if (type.equals("bid")) {
                showBidPriceDialog(data);
            }
        }
    }

    public void closeActivity() {
        finish();
    }

    /**
     * Accepts only a successful camera result. The photo file is processed, then becomes
     * picturePath and the dialog preview; without a file, the user is told to retry.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQ_TAKE_PICTURE && resultCode == RESULT_OK) {
            if (photoFile != null) {
                AppLog.debug(this.className, AppGlobals.getInstance().getScreenWidth() + ", " + photoFile.getAbsolutePath());

                photoHelper.processPhoto(photoFile);

                this.picturePath = photoFile.getAbsolutePath();
                loadPhotoPreview(photoFile.getAbsolutePath(), this.imgPic);
            } else {
                showAlert("錯誤", "請重新嘗試");
            }
        }
    }

    /**
     * When offline, dismisses the progress dialog and shows a toast. When online, uploads the
     * file, and the reply reaches onResultArray under an API name whose part before the first
     * underscore is uploadData.
     */
    protected void uploadImage(String picturePath, int requestCode) {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        try {
            boolean isNetworking = this.settings.isNetworkAvailable(this);
            if (isNetworking) {
                FileUploadApi api = new FileUploadApi(this);
                JSONObject params = new JSONObject();
                params.put("file", picturePath);

                api.uploadFile(this.settings.getTargetUrlBase(), params, this.settings.getAccessToken(), picturePath, requestCode);
            } else {
                progressDialog.dismiss();
                Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Error path for requests: shows the server message, or a generic one when the message is
     * missing, in an error dialog.
     */
    @Override
    public void onResult(JSONObject object, String ApiName) {
        progressDialog.dismiss();
        try {
            String message = object.has("message") ? object.getString("message") : getString(R.string.unkoown_error);
            // Keeps the text after the first colon. Without a colon, indexOf gives -1 and the
            // whole message is kept; for example "code:text" shows "text".
            message = message.substring(message.indexOf(":") + 1);

            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Routes each reply by its API name: list loads, updates, record counts, bid closing, bid
     * records and, in the default branch, picture uploads.
     */
    @Override
    public void onResultArray(JSONArray para, String ApiName, JSONObject extra) throws JSONException {
        AppLog.debug(this.className, "ApiName = " + ApiName + " para = " + para + " extra = " + extra);
        progressDialog.dismiss();
        switch (ApiName) {
            case "getPrizeList":
            case "getDegree":
            case "getBidList": {
                if (para.length() > 0) {
                    // Tags each item with the API name, so onBindViewHolder can pick the binder
                    // for the tab the list came from.
                    List data = new ArrayList();

                    for (int index = 0; index < para.length(); index++) {
                        JSONObject item = para.optJSONObject(index);
                        item.put("method", ApiName);
                        data.add(item);
                    }

                    this.adapter.setItems(data);

                    noDataText.setVisibility(View.GONE);
                } else {
                    // An empty reply clears the list and leaves the empty text that selectAwdType
                    // made visible.
                    this.adapter.setItems(new ArrayList());
                }
                break;
            }
            case "updateCommodity":
            case "updateExchangeRecord": {
                // The first row's value above 0 means success; otherwise the extra's msg is shown,
                // with a generic fallback.
                int success = para.optJSONObject(0).optInt("value");
                if (success > 0) {
                    Toast.makeText(this, "操作成功", Toast.LENGTH_SHORT).show();
                    // Reloads the current tab so the edited or exchanged item shows fresh values.
                    this.onResume();
                } else {
                    Toast.makeText(this, extra.optString("msg", "操作失敗"), Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case "getExchRecordList": {
                if (para.length() > 0) {
                    // The link stays hidden when there are no pending records, because
                    // selectAwdType hid it.
                    verifyText.setVisibility(View.VISIBLE);
                    verifyText.setText(String.format("共%s筆申請待審核 >", para.length()));
                }
                break;
            }
            case "endBid": {
                int success = para.optJSONObject(0).optInt("value");
                if (success > 0) {
                    Toast.makeText(this, "結標完成", Toast.LENGTH_SHORT).show();
                } else {
                    String message = extra.optString("msg", "結標失敗");
                    showAlert(getString(R.string.notice), message);
                }
                break;
            }
            case "getBidRecordList": {
                bidAdapter.setRecords(para);
                break;
            }
            default: {
                // Upload replies carry names like uploadData_..., so only the part before the
                // first underscore is compared.
                String[] textArray = ApiName.split("_");
                String subApiName = textArray[0];
                if (subApiName.equals("uploadData")) {
                    if (para.length() > 0) {
                        JSONObject dataObject = para.getJSONObject(0);
                        if (!dataObject.isNull("file_list")) {
                            JSONArray fileList = dataObject.getJSONArray("file_list");
                            if (fileList.length() > 0) {
                                JSONObject fileObject = fileList.getJSONObject(0);
                                if (!fileObject.isNull("filefullpath")) {
                                    String fullPath = fileObject.getString("filefullpath");
                                    // Keeps the path from the "/central" segment onward, and
                                    // saveCommodity stores that; list and dialog later load it by
                                    // prefixing the server base URL.
                                    fullPath = fullPath.substring(fullPath.indexOf("/central"));

                                    saveCommodity(fullPath);
                                }
                            }
                        }
                    }
                }
                break;
            }
        }
    }


    /**
     * Shows the reward items of the current tab. Each item is a JSONObject tagged with the API
     * that loaded it, which picks the binder, and the buttons call back into the activity's
     * dialogs and requests.
     */
    public class AwdItemAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;
        private List items;

        public AwdItemAdapter(Context context, List list) {
            this.inflater = LayoutInflater.from(context);
            this.items = list;
        }

        /**
         * Replaces the whole list and redraws every row.
         */
        public void setItems(List list) {
            this.items = list;
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_ipoint_awd, parent, false);
            return new AwdViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            JSONObject data = (JSONObject) this.items.get(position);
            AwdViewHolder viewHolder = (AwdViewHolder) holder;
            try {
                // The edit button shows for managers. On the prize and bid tabs, is_permit also
                // shows it and relabels it for exchanging or bidding.
                if (activityJson.optBoolean("is_manage")) {
                    viewHolder.editCard.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.editCard.setVisibility(View.GONE);
                }

                String method = data.optString("method");
                switch (method) {
                    case "getDegree":
                        bindDegreeItem(data, viewHolder);
                        break;
                    case "getPrizeList":
                        if (activityJson.optBoolean("is_permit")) {
                            viewHolder.editCard.setVisibility(View.VISIBLE);
                            viewHolder.editText.setText("兌換");
                        }
                        bindPrizeItem(data, viewHolder);
                        break;
                    case "getBidList":
                        if (activityJson.optBoolean("is_permit")) {
                            viewHolder.editCard.setVisibility(View.VISIBLE);
                            viewHolder.editText.setText("競標");
                        }
                        bindAwdItem(data, viewHolder);
                        break;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Fills a degree row: its slogan, the target points and how many people reached it, with
         * both numbers coloured. Only managers get a working edit button.
         */
        private void bindDegreeItem(JSONObject data, AwdViewHolder holder) {
            String picture = data.optString("picture");
            String name = data.optString("name");
            String memo = data.optString("memo");
            String exchangePoint = data.optString("exchange_point", "0");
            String count = data.optString("count", "0");

            if (StringUtil.isBlank(picture)) {
                holder.picture.setImageResource(R.drawable.icon_picture);
            } else {
                Glide.with(IpointAwdActivity.this).load(IpointAwdActivity.this.settings.getTargetUrlBase().concat(picture)).error(R.drawable.icon_picture).into(holder.picture);
            }

            holder.title.setText(name);

            String format = String.format("%s\n累積點數：%s點\n達成人數：%s人", memo, exchangePoint, count);
            SpannableString spannableString = new SpannableString(format);

            // Adds 5 because the label before the number has five characters; a target of "120"
            // colours the 3 characters right after it.
            int pointStart = format.indexOf("累積點數：") + 5;
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#2699fb")), pointStart, pointStart + exchangePoint.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            int countStart = format.indexOf("達成人數：") + 5;
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#2699fb")), countStart, countStart + count.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            holder.content.setText(spannableString);

            holder.joinCount.setText("");

            holder.editCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (activityJson.optBoolean("is_manage")) {
                        showNewAwdDialog(data);
                    }
                }
            });

            holder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
        }

        /**
         * Fills a prize row with the stock left, the points needed and the deadline. Managers edit
         * the item, and permitted users try to exchange it.
         */
        private void bindPrizeItem(final JSONObject data, AwdViewHolder holder) {
            String picture = data.optString("picture");
            final String name = data.optString("name");
            final String exchangePoint = data.optString("exchange_point", "0");
            final String supplyQuantity = data.optString("supply_quantity", "0");
            final String restQuantity = data.optString("rest_quantity", "0");
            final String edate = data.optString("edate");

            if (StringUtil.isBlank(picture)) {
                holder.picture.setImageResource(R.drawable.icon_picture);
            } else {
                Glide.with(IpointAwdActivity.this).load(IpointAwdActivity.this.settings.getTargetUrlBase().concat(picture)).error(R.drawable.icon_picture).into(holder.picture);
            }

            holder.title.setText(name);

            // The all-nines stock value is shown as the unlimited label instead of a number of
            // copies.
            String restString = restQuantity.equals("9999999999999") ? "無限" : restQuantity.concat("份");
            String format = String.format("可兌換數量：%s\n需要點數：%s點\n兌換期限：%s",
                    restString,
                    exchangePoint,
                    DateTools.formatDate(edate, "YYY-MM-dd HH:mm")
            );
            SpannableString spannableString = new SpannableString(format);

            // The stock label opens the text, so its length is where the coloured stock begins.
            int startIndex = "可兌換數量：".length();
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#2699fb")), startIndex, startIndex + restString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            int startIndex2 = format.indexOf("需要點數：") + 5;
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#2699fb")), startIndex2, startIndex2 + exchangePoint.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            holder.content.setText(spannableString);

            holder.joinCount.setText("");


            holder.editCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (activityJson.optBoolean("is_manage")) {
                        showNewAwdDialog(data);
                    } else if (activityJson.optBoolean("is_permit")) {
                        // A remaining stock of "0" is stopped here with an alert;
                        // handleAwardActionInternal checks supply_quantity as well.
                        if (restQuantity.equals("0")) {
                            showAlert(getString(R.string.notice), "兌換數量餘0");
                        } else {
                            handleAwardActionInternal(data, "prize");
                        }
                    }
                }
            });

            holder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
        }

        /**
         * Fills a bid row with the quantity, starting points, deadline and number of bids.
         * Managers edit the item, other users bid, and tapping the row opens its bid records.
         */
        private void bindAwdItem(final JSONObject data, AwdViewHolder holder) {
            String picture = data.optString("picture");
            final String name = data.optString("name");
            final String exchangePoint = data.optString("exchange_point", "0");
            final String supplyQuantity = data.optString("supply_quantity", "0");
            final String rest_quantity = data.optString("sum", "0");
            final String edate = data.optString("edate");
            int joinCount = data.optInt("bid_times");
            int highestBid = data.optInt("highest_bid_point");
            final String status = data.optString("status");

            if (StringUtil.isBlank(picture)) {
                holder.picture.setImageResource(R.drawable.icon_picture);
            } else {
                Glide.with(IpointAwdActivity.this).load(IpointAwdActivity.this.settings.getTargetUrlBase().concat(picture)).error(R.drawable.icon_picture).into(holder.picture);
            }

            // Status "1" marks bidding as ended, and the title gets an ended suffix.
            holder.title.setText(status.equals("1") ? name.concat("(已結標)") : name);

            String supplyString = supplyQuantity.equals("9999999999999") ? "無限" : supplyQuantity.concat("份");
            String format = String.format("競標數量：%s\n起標點數：%s點\n截止時間：%s",
                    supplyString,
                    exchangePoint,
                    DateTools.formatDate(edate, "YYY-MM-dd HH:mm"));
            SpannableString spannableString = new SpannableString(format);

            // The quantity label opening the text is five characters long, so the coloured value
            // starts at index 5.
            int startIndex2 = 5;
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#2699fb")), 5, startIndex2 + supplyString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            int startIndex3 = format.indexOf("起標點數：") + 5;
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#2699fb")), startIndex3, startIndex3 + exchangePoint.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            holder.content.setText(spannableString);

            holder.joinCount.setText(String.format("%s人已參加", joinCount));

            holder.editCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (activityJson.optBoolean("is_manage")) {
                        showNewAwdDialog(data);
                    } else {
                        handleAwardActionInternal(data, "bid");
                    }
                }
            });

            // A row tap opens the bid records for any user, not only managers.
            holder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showBidRecordDialog(data);
                }
            });

        }

        @Override
        public int getItemCount() {
            return this.items.size();
        }

        class AwdViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;
            ImageView picture;
            AlleTextView title;
            AlleTextView content;
            AlleTextView joinCount;
            CardView editCard;
            AlleTextView editText;

            AwdViewHolder(View view) {
                super(view);
                this.layout = view.findViewById(R.id.layout);
                this.picture = view.findViewById(R.id.img_pic);
                this.title = view.findViewById(R.id.tv_title);
                this.content = view.findViewById(R.id.tv_content);
                this.joinCount = view.findViewById(R.id.tv_join);
                this.editCard = view.findViewById(R.id.card_edit);
                this.editText = view.findViewById(R.id.tv_edit);
            }
        }
    }


    /**
     * Lists the bids of one item inside the bid record dialog; onResultArray replaces its records
     * when getBidRecordList returns.
     */
    public class BidRecordAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;
        private JSONArray records;

        public BidRecordAdapter(Context context, JSONArray jSONArray) {
            this.inflater = LayoutInflater.from(context);
            this.records = jSONArray;
        }

        public void setRecords(JSONArray jSONArray) {
            this.records = jSONArray;
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_ipoint_bid, parent, false);
            return new BidRecordViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            JSONObject record = records.optJSONObject(position);
            BidRecordViewHolder viewHolder = (BidRecordViewHolder) holder;
            try {
                final String name = record.optString("exchange_name");
                final String exchangeDate = record.optString("exchange_date");
                final int bidAmount = record.optInt("bid_point");
                // Points are shown through IpointCommon.formatNumber, followed by a points suffix.
                viewHolder.pointText.setText(String.format("%s點", IpointCommon.formatNumber(bidAmount)));
                viewHolder.nameText.setText(name);
                viewHolder.dateText.setText(DateTools.formatDate(exchangeDate, "YYY/MM/dd HH:mm"));

                final String status = record.optString("status");
                // Records with status "1" get an orange background; all others are white.
                if (status.equals("1")) {
                    viewHolder.layout.setBackgroundColor(Color.parseColor("#fa7300"));
                } else {
                    viewHolder.layout.setBackgroundColor(Color.WHITE);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return records.length();
        }

        class BidRecordViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;
            AlleTextView pointText;
            AlleTextView nameText;
            AlleTextView dateText;

            BidRecordViewHolder(View view) {
                super(view);
                layout = view.findViewById(R.id.layout);
                pointText = view.findViewById(R.id.tv_point);
                nameText = view.findViewById(R.id.tv_name);
                dateText = view.findViewById(R.id.tv_date);
            }
        }
    }
}
