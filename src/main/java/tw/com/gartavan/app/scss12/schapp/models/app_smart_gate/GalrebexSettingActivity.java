/*
 * Shows a settings screen for smart-gate equipment as one RecyclerView whose rows are JSON
 * objects, grouped under four collapsible section headers. GalreBexViewModel loads cameras,
 * permanent plates, the visitor parking permit and the gate configuration. Each of those observers
 * calls rebuildItems, which rebuilds the whole row list from the view model's current values plus
 * the local expansion and photo-edit flags. Each row's integer "type" picks both its layout and
 * its bind method. The bind methods attach click handlers that open dialogs and then call the view
 * model's add, update, disable or upload methods, while carousel photos come from the camera or
 * gallery and are compressed before upload.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_smart_gate;

import androidx.activity.result.contract.ActivityResultContracts;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.bumptech.glide.Glide;

import app.core.AppGlobals;
import app.core.AppLog;

import app.date.DateTools;
import app.download.FileUtil;
import app.galrebex.dialog.GalreBexCameraDialog;
import app.galrebex.dialog.GalreBexPlateDialog;
import app.binding.ActivityGalrebexSettingBinding;
import app.ui.StyledDialogBuilder;
import app.ui.ViewStyler;

import base.BaseActivity;

import headshot.PermissionChecker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import adapter.ItemHolder;
import adapter.RecyclerAdapter;

import galrebex.GalreBexViewModel;

import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.models.app_smart_gate.model.Entity.CameraEntity;
import tw.com.gartavan.app.scss12.schapp.models.app_smart_gate.model.Entity.GateConfigEntity;
import tw.com.gartavan.app.scss12.schapp.models.app_smart_gate.model.Entity.ParkingPermitEntity;
import tw.com.gartavan.app.scss12.schapp.models.app_smart_gate.model.Entity.PhotoEntity;
import tw.com.gartavan.app.scss12.schapp.models.app_smart_gate.model.Entity.PlateEntity;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class GalrebexSettingActivity extends BaseActivity {
    private ActivityGalrebexSettingBinding binding;
    private GalreBexViewModel viewModel;
    private RecyclerAdapter adapter;
    private ProgressDialog loadingDialog;
    private PermissionChecker imageHelper;
    private FileUtil photoPicker;
    private AppGlobals appGlobals;

    /**
     * One expansion flag per section, indexed like sectionTitles. rebuildItems loops over
     * sectionTitles.length and indexes this array, so both arrays must keep the same length. All
     * start collapsed, so the first list holds only the four headers.
     */
    private final boolean[] sectionExpanded = {false, false, false, false};
    /**
     * Header texts in display order. rebuildItems puts camera rows under index 0, plate rows under
     * 1, the visitor permit switch under 2, and the marquee and photo rows under 3.
     */
    private final String[] sectionTitles = {"車牌辨識主機設定", "永久通行車輛設定", "訪客申請設定", "門禁設定"};

    /**
     * File returned by imageHelper.takePhoto; onActivityResult uploads it only when it is
     * non-null.
     */
    private File pendingPhotoFile;

    /**
     * Photos drawn by bindPhotoItem, which casts each element to PhotoEntity. The list is replaced
     * only in onGateConfigChanged, which resets it to an empty list when the config or its photo
     * list is null.
     */
    private List photoList = new ArrayList();
    /**
     * Carousel edit flag. It survives rebuilds because rebuildItems copies it into the photo row
     * each time, and toggleEditMode flips it.
     */
    private boolean editMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityGalrebexSettingBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // Setup runs only after the binding's root is the content view, so binding.recyclerView is
        // attached when initViews uses it.
        initViews();
    }

    private void initViews() {
        appGlobals = AppGlobals.getInstance();
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage(getString(R.string.loading));
        imageHelper = new PermissionChecker(this);
        photoPicker = new FileUtil(this);
        viewModel = new ViewModelProvider(this).get(GalreBexViewModel.class);
        // Observers are registered and loadAll is called before setupRecyclerView creates the
        // adapter. This works because LiveData delivers to observers registered here only once the
        // activity is started, and by then rebuildItems can call adapter.setData.
        observeViewModel();
        viewModel.loadAll();

        setupNavigationBar();
        setupRecyclerView();
    }



    private void setupNavigationBar() {
        NavigationBar navBar = NavigationBar.newInstance();
        navBar.setLeftView(NavigationBar.createButton(this,
                R.drawable.icon_chevron_left, null, null, -1,
                v -> onBackClicked(v)));
        navBar.setTitle("設定");

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // If the container already holds a fragment, such as one restored after recreation, the
        // bar replaces it instead of being stacked on top. commitAllowingStateLoss lets the commit
        // go through even after state has been saved.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, navBar);
            ft.commitAllowingStateLoss();
        } else {
            ft.replace(R.id.modeltopLayout, navBar);
            ft.commitAllowingStateLoss();
        }
    }

    private void setupRecyclerView() {
        adapter = new RecyclerAdapter(this,
                new RecyclerAdapter.ViewTypeProvider() {
                    @Override
                    public int getLayoutId(int position) {
                        // The cases map the numeric row types written by rebuildItems (0 for a
                        // header up to 6 for an add button) to layouts. Any other value falls back
                        // to the add-button layout.
                        switch (position) {
                            case 0:
                                return R.layout.item_galrebex_section_header;
                            case 1:
                                return R.layout.item_galrebex_camera;
                            case 2:
                                return R.layout.item_galrebex_plate;
                            case 3:
                                return R.layout.item_galrebex_switch;
                            case 4:
                                return R.layout.item_galrebex_marquee;
                            case 5:
                                return R.layout.item_galrebex_photo_carousel;
                            case 6:
                                return R.layout.item_galrebex_add_button;
                            default:
                                return R.layout.item_galrebex_add_button;
                        }
                    }

                    @Override
                    public int getItemViewType(int position) {

                        // Reads the type stored in the row's JSON. A position past the end of the
                        // list, or a row with no type, is treated as an add button (6).
                        List<JSONObject> items = adapter.getItems();
                        if (position >= items.size()){
                            return 6;
                        }
                        JSONObject item = items.get(position);
                        return item.optInt("type", 6);
                    }
                },
                new RecyclerAdapter.ItemBinder() {
                    @Override
                    public void onBind(ItemHolder holder, JSONObject item, int position) {
                        // Dispatch uses the view type the adapter reports for this position, which
                        // matches the type numbers rebuildItems writes. A type outside 0 to 6
                        // leaves the holder unbound.
                        int type = adapter.getItemViewType(position);
                        switch (type) {
                            case 0:
                                bindSectionItem(holder, item);
                                break;
                            case 1:
                                bindCameraItem(holder, item);
                                break;
                            case 2:
                                bindPlateItem(holder, item);
                                break;
                            case 3:
                                bindPermitItem(holder, item);
                                break;
                            case 4:
                                bindMarqueeItem(holder, item, position);
                                break;
                            case 5:
                                bindPhotoItem(holder, item);
                                break;
                            case 6:
                                bindAddButton(holder, item);
                                break;
                        }
                    }

                }
        );
        binding.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        binding.recyclerView.setAdapter(adapter);
    }

    // ── Item builders & binders ──────────────────────────────────────────

    private void bindSectionItem(ItemHolder holder, JSONObject item) {
        AlleTextView tvTitle = (AlleTextView) holder.getView(R.id.tv_section_title);
        ImageView imgArrow = (ImageView) holder.getView(R.id.img_arrow);
        // sectionIndex defaults to 0 when missing and indexes sectionExpanded; the arrow is turned
        // 180 degrees while the section is open.
        int sectionIndex = item.optInt("sectionIndex");
        tvTitle.setText(item.optString("title"));
        imgArrow.setRotation(sectionExpanded[sectionIndex] ? 180 : 0);

        // Tapping the header flips the flag and rebuilds the whole list, which adds or drops that
        // section's rows.
        holder.itemView.setOnClickListener(v -> toggleSection(sectionIndex, v));
    }

    private void bindCameraItem(ItemHolder holder, JSONObject item) {
        TextView tvName = (AlleTextView) holder.getView(R.id.tv_camera_name);
        TextView tvIp = (AlleTextView) holder.getView(R.id.tv_camera_ip);
        ImageView imgDelete = (ImageView) holder.getView(R.id.img_delete);
        tvName.setText(item.optString("cameraName"));
        tvIp.setText(item.optString("cameraIp"));

        // The captured row JSON supplies the uuid and name for the confirmation dialog and the
        // later disable call.
        imgDelete.setOnClickListener(v -> confirmDeleteCamera(item, v));
    }

    private void bindPlateItem(ItemHolder holder, JSONObject item) {
        TextView tvPlateNo = (AlleTextView) holder.getView(R.id.tv_plate_no);
        TextView tvPlateName = (AlleTextView) holder.getView(R.id.tv_plate_name);
        ImageView imgEdit = (ImageView) holder.getView(R.id.img_edit);
        ImageView imgDelete = (ImageView) holder.getView(R.id.img_delete);
        TextView tvConTime = (AlleTextView) holder.getView(R.id.tv_create_time);
        TextView tvModTime = (AlleTextView) holder.getView(R.id.tv_last_edit_time);
        // Values are read once at bind time and captured by the edit and delete listeners below.
        // rebuildItems stores empty strings when the entity fields are null.
        String uuid = item.optString("uuid");
        String plateNo = item.optString("plateNo");
        String plateName = item.optString("plateName");
        tvPlateNo.setText(plateNo);

        ViewStyler
                .with(this)
                .backgroundColor("#E4F1FE")
                .cornerRadius(3f)
                .padding(6f,4f,6f,4f)
                .applyTo(tvPlateNo);

        tvPlateName.setText(plateName);
        String conUser = item.optString("conUser");
        String conTime = item.optString("conTime");
        String modUser = item.optString("modUser");
        String modTime = item.optString("modTime");
        String leftValue = "";
        String rightValue = "";
        // Creation text is shown unless both user and time are empty. For example, an empty user
        // with a time set gives a leading space followed by the formatted date, while both empty
        // leaves the view blank. The modification text follows the same rule.
        if (!(conUser.isEmpty() && conTime.isEmpty())) {
            leftValue = conUser + " " + DateTools.formatDate(conTime, "YYY-MM-dd HH:mm");
        }
        if (!(modUser.isEmpty() && modTime.isEmpty())) {
            rightValue = modUser + " " + DateTools.formatDate(modTime, "YYY-MM-dd HH:mm");
        }

        tvConTime.setText(leftValue);
        tvModTime.setText(rightValue);

        imgEdit.setOnClickListener(v -> onEditPlateClicked(uuid, plateNo, plateName, v));
        imgDelete.setOnClickListener(v -> confirmDeletePermit(plateNo, plateName, uuid, v));
    }

    private void bindPermitItem(ItemHolder holder, JSONObject item) {
        SwitchCompat switchPermit = (SwitchCompat) holder.getView(R.id.switch_permit);
        String uuid = item.optString("uuid");
        boolean permit = item.optBoolean("permit", false);

        // The listener is removed before setChecked, so restoring a recycled view's state does not
        // call setPermitEnabled for a change the user never made. It is attached again afterwards.
        switchPermit.setOnCheckedChangeListener(null);
        switchPermit.setChecked(permit);
        switchPermit.setOnCheckedChangeListener((btn, isChecked) -> setPermitEnabled(uuid, btn, isChecked));

    }

    private void bindMarqueeItem(ItemHolder holder, JSONObject item, int position) {
        AlleTextView tvMarquee = (AlleTextView) holder.getView(R.id.tv_marquee);
        EditText etMarquee = (EditText) holder.getView(R.id.et_marquee);
        ImageView imgEdit = (ImageView) holder.getView(R.id.img_edit);
        LinearLayout linearMarqueeEdit = (LinearLayout) holder.getView(R.id.linear_marquee_edit);
        AlleTextView tvCancel = (AlleTextView) holder.getView(R.id.tv_cancel);
        AlleTextView tvSave = (AlleTextView) holder.getView(R.id.tv_save);
        String uuid = item.optString("uuid");
        String text = item.optString("text");
        // Edit mode lives only in this row's JSON, set in place by enterMarqueeEdit and
        // exitMarqueeEdit. rebuildItems creates a fresh marquee row without this key, so any
        // rebuild returns the row to display mode. saveMarquee does not clear it itself.
        boolean isEditMode = item.optBoolean("isEditMode", false);

        tvMarquee.setVisibility(isEditMode ? View.GONE : View.VISIBLE);
        etMarquee.setVisibility(isEditMode ? View.VISIBLE : View.GONE);
        imgEdit.setVisibility(isEditMode ? View.GONE : View.VISIBLE);
        linearMarqueeEdit.setVisibility(isEditMode ? View.VISIBLE : View.GONE);
        ViewStyler
                .with(this)
                .cornerRadius(5f)
                .stroke(1f,"#DEE2E7")
                .applyTo(new View[]{tvMarquee, etMarquee});
        tvMarquee.setText(text);

        // The editor is filled only in edit mode, with the cursor moved to the end of the current
        // text.
        if (isEditMode) {
            etMarquee.setText(text);
            etMarquee.setSelection(etMarquee.getText().length());
        }

        imgEdit.setOnClickListener(v -> onEditMarqueeClicked(item, position, v));
        tvCancel.setOnClickListener(v -> exitMarqueeEdit(item, position, v));
        // Save reads the EditText at click time, so it sends what the user typed rather than the
        // bound text.
        tvSave.setOnClickListener(v -> saveMarquee(uuid, etMarquee, v));

    }

    private void bindPhotoItem(ItemHolder holder, JSONObject item) {
        GridLayout gridPhotos = (GridLayout) holder.getView(R.id.grid_photos);
        ImageView imgEdit = (ImageView) holder.getView(R.id.img_edit);
        boolean isEditMode = item.optBoolean("isEditMode", false);

// 每格寬 = (螢幕寬 - padding - margin) / 3
        int itemWidth = (appGlobals.getScreenWidth() - dpToPx(32)) / 3;

        // itemWidth splits the screen width minus 32dp among three columns. A 1080-pixel screen at
        // density 3 gives (1080 - 96) / 3 = 328 pixels per square cell. The grid is cleared first
        // because a recycled holder still holds the views from its previous bind.
        gridPhotos.removeAllViews();

        // Photos come from the photoList field rather than from the row JSON, so new photos appear
        // only after a rebuild or rebind.
        for (Object obj : photoList) {
            PhotoEntity photo = (PhotoEntity) obj;
            View itemView = createPhotoView(photo, isEditMode);

            GridLayout.LayoutParams params = new GridLayout.LayoutParams(
                    GridLayout.spec(GridLayout.UNDEFINED),
                    GridLayout.spec(GridLayout.UNDEFINED)
            );
            params.width = itemWidth;
            params.height = itemWidth;
            itemView.setLayoutParams(params);
            gridPhotos.addView(itemView);
        }

        // 編輯模式不顯示新增
        if (!isEditMode) {
            View addView = createPhotoAddView();
            GridLayout.LayoutParams params = new GridLayout.LayoutParams(
                    GridLayout.spec(GridLayout.UNDEFINED),
                    GridLayout.spec(GridLayout.UNDEFINED)
            );
            params.width = itemWidth;
            params.height = itemWidth;
            addView.setLayoutParams(params);
            gridPhotos.addView(addView);
        }

        // The pencil flips carousel edit mode. rebuildItems then recreates the photo row with
        // delete badges and without the add tile, or the reverse.
        imgEdit.setOnClickListener(v -> toggleEditMode(v));
    }

    private void bindAddButton(ItemHolder holder, JSONObject item) {
        AlleTextView tvAdd = (AlleTextView) holder.getView(R.id.tv_add);
        ViewStyler.with(this)
                .stroke(1f, "#007CA3")
                .cornerRadius(10f)
                .applyTo(tvAdd);
        // buildAddButtonItem is called only with 0 and 1. Index 0 opens the camera dialog, and
        // every other value opens the add-plate dialog.
        int sectionIndex = item.optInt("sectionIndex");
        if (sectionIndex == 0) {
            tvAdd.setText("＋ 新增主機");
            holder.itemView.setOnClickListener(v -> onAddCameraClicked(v));
        } else {
            tvAdd.setText("＋ 新增永久通行車輛");
            holder.itemView.setOnClickListener(v -> onAddPermitClicked(v));
        }

    }

    // ── Photo view factories ──────────────────────────────────────────

    private View createPhotoView(PhotoEntity photo, boolean isEditMode) {
        android.widget.FrameLayout container = new android.widget.FrameLayout(this);
        // These are raw pixels, not dp, passed straight to setPadding.
        int margin = 2;
        container.setPadding(margin, margin, margin, margin);

        ImageView imageView = new ImageView(this);
        android.widget.FrameLayout.LayoutParams imgParams =
                new android.widget.FrameLayout.LayoutParams(
                        android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                        android.widget.FrameLayout.LayoutParams.MATCH_PARENT);
        imageView.setLayoutParams(imgParams);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // Glide fetches the image from the server base URL joined with the photo's upload auth
        // uuid.
        String imageUrl = appGlobals.getTargetUrlBase()
                + "/web-root/open/file/d/"
                + photo.getUploadAuthUuid();
        AppLog.debug(tag, "url:"+imageUrl);
        Glide.with(this).load(imageUrl).into(imageView);
        container.addView(imageView);

        // In edit mode a 28dp delete badge sits at the top-end corner of the frame; tapping it
        // asks for confirmation before the photo is disabled.
        if (isEditMode) {
            ImageView btnDelete = new ImageView(this);
            android.widget.FrameLayout.LayoutParams deleteParams =
                    new android.widget.FrameLayout.LayoutParams(dpToPx(28), dpToPx(28));
            deleteParams.gravity = Gravity.END | Gravity.TOP;
            btnDelete.setLayoutParams(deleteParams);
            btnDelete.setImageResource(R.drawable.icon_close_circle);
            btnDelete.setOnClickListener(v -> confirmDeletePhoto(photo, v));
            container.addView(btnDelete);
        }

        return container;
    }

    private View createPhotoAddView() {
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.CENTER);
        container.setPadding(dpToPx(4), dpToPx(4), dpToPx(4), dpToPx(4));
        container.setBackgroundResource(R.drawable.bg_galrebex_photo_add);

        ImageView icon = new ImageView(this);
        LinearLayout.LayoutParams iconParams =
                new LinearLayout.LayoutParams(dpToPx(24), dpToPx(24));
        icon.setLayoutParams(iconParams);
        icon.setImageResource(R.drawable.icon_add_circle);

        AlleTextView label = new AlleTextView(this);
        LinearLayout.LayoutParams labelParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        labelParams.topMargin = dpToPx(4);
        label.setLayoutParams(labelParams);
        label.setText("新增輪播相片");
        label.setTextColor(Color.parseColor("#007BA1"));
        label.setTextSize(12);
        label.setGravity(Gravity.CENTER);

        container.addView(icon);
        container.addView(label);

        // The tile appears only outside edit mode and leads to the camera-or-gallery choice.
        container.setOnClickListener(v -> onAddPhotoClicked(v));
        return container;
    }

    private int dpToPx(int dp) {
        // The cast truncates the float result. For example, 28dp at density 2.625 is 73.5 and
        // becomes 73 pixels.
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }

    // ── Section collapse/expand ──────────────────────────────────────────

    private void toggleSection(int sectionIndex, View v) {
        // Only the flag changes here; the rows themselves are regenerated by rebuildItems.
        sectionExpanded[sectionIndex] = !sectionExpanded[sectionIndex];
        rebuildItems();
    }

    // ── List building ────────────────────────────────────────────────────

    private void rebuildItems() {
        // Every call builds a new list from scratch and hands it to adapter.setData, so state kept
        // only in row JSON, such as marquee edit mode, is lost. With section 0 open and two
        // cameras, the list is header 0, camera, camera, add button, then headers 1, 2 and 3:
        // seven rows.
        List<JSONObject> items = new ArrayList<>();

        for (int i = 0; i < sectionTitles.length; i++) {
            // Section header
            JSONObject section = new JSONObject();
            // The catch only absorbs the checked JSONException that put declares; the same pattern
            // repeats for each row below.
            try {
                section.put("type", 0);
                section.put("sectionIndex", i);
                section.put("title", sectionTitles[i]);
            } catch (Exception ignored) {
            }
            items.add(section);

            // Collapsed sections contribute just their header.
            if (!sectionExpanded[i]) continue;

            switch (i) {
                case 0:
                    // Cameras + add button
                    List<CameraEntity> cameras = viewModel.getSiteCameraIps().getValue();
                    if (cameras != null) {
                        for (CameraEntity cam : cameras) {
                            JSONObject camItem = new JSONObject();
                            try {
                                camItem.put("type", 1);
                                camItem.put("uuid", nonNullString(cam.getUuid()));
                                camItem.put("cameraName", nonNullString(cam.getCameraName()));
                                camItem.put("cameraIp", nonNullString(cam.getCameraIp()));
                            } catch (Exception ignored) {
                            }
                            items.add(camItem);
                        }
                    }
                    items.add(buildAddButtonItem(0));
                    break;

                case 1:
                    // Plates + add button
                    List<PlateEntity> plates = viewModel.getPermanentPlates().getValue();
                    if (plates != null) {
                        for (PlateEntity plate : plates) {
                            JSONObject plateItem = new JSONObject();
                            try {
                                plateItem.put("type", 2);
                                plateItem.put("uuid", nonNullString(plate.getUuid()));
                                plateItem.put("plateNo", nonNullString(plate.getPlateNo()));
                                plateItem.put("plateName", nonNullString(plate.getPlateName()));
                                plateItem.put("conUser", nonNullString(plate.getConUser()));
                                plateItem.put("conTime", nonNullString(plate.getConTime()));
                                plateItem.put("modUser", nonNullString(plate.getModUser()));
                                plateItem.put("modTime", nonNullString(plate.getModTime()));
                            } catch (Exception ignored) {
                            }
                            items.add(plateItem);
                        }
                    }
                    items.add(buildAddButtonItem(1));
                    break;

                case 2:
                    // Visitor permit switch
                    ParkingPermitEntity permit = viewModel.getParkingPermit().getValue();
                    JSONObject permitItem = new JSONObject();
                    try {
                        permitItem.put("type", 3);
                        permitItem.put("uuid", permit != null ? nonNullString(permit.getUuid()) : "");
                        permitItem.put("permit", permit != null && Boolean.TRUE.equals(permit.getPermit()));
                    } catch (Exception ignored) {
                    }
                    items.add(permitItem);
                    break;

                case 3:
                    // Marquee text + 相片輪播 + 管理相片
                    GateConfigEntity config = viewModel.getGateConfig().getValue();

                    JSONObject marqueeItem = new JSONObject();
                    try {
                        marqueeItem.put("type", 4);
                        // Without a config or marquee item, the row has no uuid or text keys, so
                        // the bind reads empty strings.
                        if (config != null && config.getMarqueeItem() != null) {
                            marqueeItem.put("uuid", nonNullString(config.getMarqueeItem().getUuid()));
                            marqueeItem.put("text", nonNullString(config.getMarqueeItem().getText()));
                        }
                    } catch (Exception ignored) {

                    }
                    items.add(marqueeItem);


                    JSONObject photoItem = new JSONObject();
                    try {
                        photoItem.put("type", 5);
                        // The current photo edit flag is carried into the row so bindPhotoItem can
                        // show delete badges or the add tile.
                        photoItem.put("isEditMode", editMode);
                    } catch (Exception ignored) {
                    }
                    items.add(photoItem);
                    break;
            }
        }

        adapter.setData(items);
    }

    // ── ViewModel observers ──────────────────────────────────────────────
    private void observeViewModel() {
        // Loading toggles the progress dialog, errors open a message dialog, and each of the four
        // data observers rebuilds the full list.
        viewModel.getLoading().observe(this, loading -> {
            updateLoading(loading);
        });
        viewModel.getSiteCameraIps().observe(this, cameras -> {
            onCameraListChanged(cameras);
        });
        viewModel.getPermanentPlates().observe(this, plates -> {
            onMarqueeListChanged(plates);
        });
        viewModel.getParkingPermit().observe(this, permit -> {
            onPermitChanged(permit);
        });
        viewModel.getGateConfig().observe(this, config -> {
            onGateConfigChanged(config);
        });
        viewModel.getErrorMessage().observe(this, msg -> {
            showMessage(msg);
        });
    }

    /**
     * Update loading indicator
     */
    private void updateLoading(Boolean loading) {
        // A null value counts as not loading. dismiss is guarded so a dialog that is not showing
        // is left alone.
        if (Boolean.TRUE.equals(loading)) {
            loadingDialog.show();
        } else {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        }

    }

    /**
     * Update parking permit items in the list
     */
    private void onPermitChanged(ParkingPermitEntity permit) {
        rebuildItems();
    }

    /**
     * Update site camera items in the list
     */
    private void onCameraListChanged(List cameras) {
        rebuildItems();
    }

    /**
     * Update permanent plate items in the list
     */
    private void onMarqueeListChanged(List plates) {
        rebuildItems();
    }


    /**
     * Update gate config items in the list
     */
    private void onGateConfigChanged(GateConfigEntity config) {
        // photoList must be replaced before rebuildItems so the rebuilt photo row binds the new
        // photos.
        photoList = config != null && config.getPhotoList() != null
                ? config.getPhotoList()
                : new ArrayList();
        rebuildItems();
    }

    /**
     * Show error/info message
     */
    private void showMessage(String msg) {
        // A null message shows nothing.
        if (msg == null) return;
        StyledDialogBuilder.with(this)
                .setTitle("提示")
                .setMessageText(msg)
                .setConfirmButton("確定", null)
                .show();
    }

    // ── Camera CRUD ──────────────────────────────────────────────────────

    private void onAddCameraClicked(View v) {
        showCameraDialog();
    }

    /**
     * Create new camera
     */
    private void showCameraDialog() {
        new GalreBexCameraDialog(this, (name, ip) -> {
            // The dialog hands back the entered name and IP, which go straight to the view model.
            createCamera(name,ip);
        }).show();
    }

    private void createCamera(String name, String ip) {
        viewModel.addSiteCamera(name, ip);
    }

    private void confirmDeleteCamera(JSONObject item, View v) {
        String uuid = item.optString("uuid");
        String name = item.optString("cameraName");
        StyledDialogBuilder.with(this)
                .setTitle("提示")
                .setMessageText("您確認要刪除「" + name + "」？")
                .setConfirmButton("確定", view -> deleteCamera(uuid, name, view))
                .setCancelButton("取消", null)
                .show();
    }

    /**
     * Delete camera
     */
    private void deleteCamera(String uuid, String name, View v) {
        // Deletion is a disable call keyed by uuid. This activity refreshes the rows only when the
        // view model emits a new camera list.
        viewModel.disableSiteCamera(uuid, name);
    }

    // ── Permanent plate CRUD ─────────────────────────────────────────────

    private void onAddPermitClicked(View v) {
        showPlateDialog(null, null, null);
    }

    private void onEditPlateClicked(String uuid, String plateNo, String plateName, View v) {
        showPlateDialog(uuid, plateNo, plateName);
    }

    /**
     * Plate dialog (add or update)
     */
    private void showPlateDialog(String uuid, String plateNo, String plateName) {
        // A null or empty uuid means a new plate. The add path passes null for all three values,
        // so the dialog opens blank.
        boolean isEdit = uuid != null && !uuid.isEmpty();
        new GalreBexPlateDialog(this, uuid, plateNo, plateName, (pn, pn2) -> {
            savePlate(isEdit, uuid, pn, pn2);
        }).show();
    }

    private void confirmDeletePermit(String plateNo, String plateName, String uuid, View v) {
        StyledDialogBuilder.with(this)
                .setTitle("提示")
                .setMessageText("您確認要刪除 " + plateNo + " " + plateName + " 的永久通行？")
                .setConfirmButton("確定", view -> deletePermit(uuid, plateNo, plateName, view))
                .setCancelButton("取消", null)
                .show();
    }

    /**
     * In edit mode the existing uuid is updated with the dialog's values; otherwise a new plate is
     * added without a uuid.
     */
    private void savePlate(boolean isEdit, String uuid, String plateNo, String plateName) {
        if(isEdit){
            viewModel.updatePermanentPlate(uuid, plateNo, plateName);
        }else{
            viewModel.addPermanentPlate(plateNo, plateName);
        }


    }

    private void deletePermit(String uuid, String plateNo, String plateName, View v) {
        viewModel.disablePermanentPlate(uuid, plateNo, plateName);
    }

    // ── Parking permit switch ────────────────────────────────────────────

    private void setPermitEnabled(String uuid, CompoundButton btn, boolean isChecked) {
        // Runs on every user toggle and passes the permit uuid, which is an empty string if no
        // permit record had loaded.
        viewModel.setParkingPermit(uuid, isChecked);
    }

    // ── Marquee edit ─────────────────────────────────────────────────────

    private void onEditMarqueeClicked(JSONObject item, int position, View v) {
        enterMarqueeEdit(item, position, v);
    }

    private void enterMarqueeEdit(JSONObject item, int position, View v) {
        try {
            item.put("isEditMode", true);
        } catch (Exception ignored) {
        }
        // The row JSON is changed in place and only this position is refreshed, leaving other rows
        // and section state untouched.
        adapter.updateItem(position, item);
    }

    /**
     * Cancel marquee edit
     */
    private void exitMarqueeEdit(JSONObject item, int position, View v) {
        try {
            item.put("isEditMode", false);
        } catch (Exception ignored) {
        }
        adapter.updateItem(position, item);
    }

    private void saveMarquee(String uuid, EditText etMarquee, View v) {
        // Surrounding whitespace is trimmed before the text is sent together with the existing
        // marquee uuid.
        String text = etMarquee.getText().toString().trim();
        viewModel.addMarqueeText(uuid,text);

    }


    private void toggleEditMode(View v) {

        // Not stored in any entity; flipping it and rebuilding shows or hides the delete badges
        // and the add tile.
        editMode = !editMode;

        rebuildItems();


    }

    // ── Carousel photo CRUD ──────────────────────────────────────────────

    private void onAddPhotoClicked(View v) {

        showPhotoSourceDialog();

    }

    /**
     * Choose photo source: camera or gallery
     */
    private void showPhotoSourceDialog() {
        // The two labels are paired by index with the two handlers.
        StyledDialogBuilder.with(this)
                .setItems(new String[]{"相機拍照", "從相簿選取"},
                        new View.OnClickListener[]{
                                this::takePhoto,
                                this::pickPhotoFromGallery})
                .show();
    }

    /**
     * Take photo with camera
     */
    private void takePhoto(View v) {
        // When PermissionChecker reports a missing permission, the method returns without taking a
        // photo and leaves pendingPhotoFile as it was.
        if (PermissionChecker.needsPermission(this)) {
            return;
        }
        pendingPhotoFile = imageHelper.takePhoto();
    }

    private void pickPhotoFromGallery(View v) {

        // The launcher registered in the field below delivers the chosen Uri to handlePickedPhoto.
        photoPicker.pickImage(pickImageLauncher);


    }


    private void confirmDeletePhoto(PhotoEntity photo, View v) {
        StyledDialogBuilder.with(this)
                .setTitle("提示")
                .setMessageText("確認要刪除此輪播相片？")
                .setConfirmButton("確定", view -> deletePhoto(photo, view))
                .setCancelButton("取消", null)
                .show();
    }

    private void deletePhoto(PhotoEntity photo, View v) {
        // Only the photo uuid is sent; the grid changes when the gate config is published again,
        // since that is the only place photoList is replaced.
        viewModel.disablePhotoCarousel(photo.getUuid());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A camera result is uploaded only with RESULT_OK and a file from takePhoto. That file is
        // processed, compressed, and the compressed path is uploaded.
        if (requestCode == 9981 && resultCode == RESULT_OK && pendingPhotoFile != null) {
            imageHelper.processPhoto(pendingPhotoFile);
            String compressedFile = PermissionChecker.compressImage(this, pendingPhotoFile.getAbsolutePath(), "galrebex_photo", 4);
            viewModel.uploadPhotoCarousel(compressedFile);
        }
        // Results with code 9973 go to photoPicker whatever the result code, and only the first
        // returned file is compressed and uploaded.
        if (requestCode == 9973 && data != null) {
            photoPicker.handleActivityResult(requestCode, resultCode, data);
            File[] files = photoPicker.getFiles();
            if (files != null && files.length > 0) {
                String compressedFile = PermissionChecker.compressImage(this, files[0].getAbsolutePath(), "galrebex_photo", 4);
                viewModel.uploadPhotoCarousel(compressedFile);
            }
        }
    }

    /**
     * Registered in a field initializer, so registration happens during construction, before the
     * activity starts, as the Activity Result API requires.
     */
    private final ActivityResultLauncher pickImageLauncher =
            registerForActivityResult(new ActivityResultContracts.PickVisualMedia(),
                    uri -> handlePickedPhoto(uri));


    private void handlePickedPhoto(Uri uri) {
        // PickVisualMedia returns a null Uri when the user backs out without choosing, and then
        // nothing is uploaded.
        if (uri == null) return;
        photoPicker.setUris(uri);

        File[] files = photoPicker.getFiles();
        if (files != null && files.length > 0) {
            String compressedFile = PermissionChecker.compressImage(this, files[0].getAbsolutePath(), "galrebex_photo", 4);
            viewModel.uploadPhotoCarousel(compressedFile);
        }
    }

    private void onBackClicked(View v) {
        finish();
    }

    // ── Helpers ──────────────────────────────────────────────────────────

    private String nonNullString(String value) {
        // Keeps each key present with a string value, since org.json's put with a null value
        // removes the key instead.
        return value != null ? value : "";
    }

    /**
     * Type 6 rows carry the section index that bindAddButton uses to choose between adding a
     * camera and adding a plate.
     */
    private JSONObject buildAddButtonItem(int sectionIndex) {
        JSONObject item = new JSONObject();
        try {
            item.put("type", 6);
            item.put("sectionIndex", sectionIndex);
        } catch (Exception ignored) {
        }
        return item;
    }
}
