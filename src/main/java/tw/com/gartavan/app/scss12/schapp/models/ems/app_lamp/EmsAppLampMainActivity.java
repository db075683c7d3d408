/*
 * Shows the lamp devices of the selected classroom in a two-column grid. It lets the user switch
 * single lamps, switch all lamps after a confirmation, refresh, and pick another classroom. All
 * data comes from LampViewModel: the activity registers observers for loading, classroom name,
 * lamp list and errors, then asks the view model to reload, and each user action is passed back as
 * a view-model call. Lamp and classroom lists are serialized with JsonMapper into a JSONArray, so
 * the adapter and the choice dialog work on JSONObject rows, and a picked row is read back into a
 * ClassroomEntity.
 */
package tw.com.gartavan.app.scss12.schapp.models.ems.app_lamp;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;

import app.json.JsonMapper;

import app.core.AppLog;
import app.core.AppGlobals;

import java.util.List;

import base.BaseActivity;

import app.ui.ViewStyler;

import app.ui.StyledDialogBuilder;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.models.ems.app_lamp.model.Entity.ClassroomEntity;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import app.binding.EmsLampBinding;

import app.lamp.LampViewModel;

import adapter.ItemHolder;
import adapter.RecyclerAdapter;

public class EmsAppLampMainActivity extends BaseActivity {

    private EmsLampBinding binding;
    private LampViewModel viewModel;
    private AppGlobals appGlobals;

    private ProgressDialog progressDialog;
    private RecyclerAdapter lampAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = EmsLampBinding.inflate(getLayoutInflater());
        setContentView(binding.getRootView());

        initViews();
    }


    private void initViews() {
        appGlobals = AppGlobals.getInstance();

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");

        // Scoped to this activity, so the same view model is reused across configuration changes
        // of this screen.
        viewModel = new ViewModelProvider(this).get(LampViewModel.class);


        applyColors();
        bindClickListeners();
        setupNavigationBar();
        setupRecyclerView();
        observeViewModel();

        // Observers are attached first, so the loading state, list and errors from this first load
        // reach the screen.
        viewModel.reload();
    }

    private void observeViewModel() {
        viewModel.getLoadingLive().observe(this, this::updateLoading);
        viewModel.getClassroomNameLive().observe(this, this::setStatusText);
        viewModel.getLampsLive().observe(this, this::renderLampList);
        viewModel.getErrorLive().observe(this, this::showError);
    }
    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.newInstance();

        navigationBar.setLeftView(NavigationBar.createButton(
                this,
                R.drawable.icon_chevron_left,
                null,
                null,
                -1,
                this::onBackClick));
        navigationBar.setTitle("智慧電燈管理");

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // An existing fragment in the bar container is replaced instead of stacking a second one
        // on top.
        Fragment prevFrag = fm.findFragmentById(R.id.modeltopLayout);

        if (prevFrag == null) {
            ft.add(R.id.modeltopLayout, navigationBar);
        } else {
            ft.replace(R.id.modeltopLayout, navigationBar);
        }

        // Commits even if the activity state was already saved, where a plain commit would throw.
        ft.commitAllowingStateLoss();
    }

    private void applyColors() {
        float mainRadius = ViewStyler.with(this).getDimen(R.dimen.margin);
        float defRadius = ViewStyler.with(this).getDimen(R.dimen.margin_plus_half);

        ViewStyler.with(this).backgroundColor("#FFFFFF").cornerRadius(mainRadius).applyTo(binding.layoutClassroom);
        ViewStyler.with(this).backgroundColor("#E6953D").cornerRadius(defRadius).applyTo(binding.layoutAllOn);
        ViewStyler.with(this).backgroundColor("#FFFFFF").cornerRadius(defRadius).applyTo(binding.layoutAllOff);
    }

    private void setupRecyclerView() {
        lampAdapter = new RecyclerAdapter(
                this,
                R.layout.item_ems_lamp,
                this::bindLampItem
        );

        // The adapter receives bindLampItem as its row binder, and each row is a JSONObject from
        // renderLampList.
        binding.recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        binding.recyclerView.setAdapter(lampAdapter);
    }

    private void bindClickListeners() {
        binding.layoutRefresh.setOnClickListener(this::onRefreshClick);
        binding.layoutClassroom.setOnClickListener(this::onClassroomClick);
        binding.layoutAllOn.setOnClickListener(this::onAllOnClick);
        binding.layoutAllOff.setOnClickListener(this::onAllOffClick);
    }

    /**
     * Rows are recycled, so each branch sets the background, status, power icon visibility and
     * click listener again. A missing isOnline or isOn reads as false, so a row without isOnline
     * is drawn as disconnected.
     */
    private void bindLampItem(ItemHolder itemHolder, JSONObject jsonObject, int position) {
        CardView cardLamp = (CardView) itemHolder.getView(R.id.card_lamp);
        ImageView imgLamp = (ImageView) itemHolder.getView(R.id.img_lamp);
        ImageView imgPower = (ImageView) itemHolder.getView(R.id.img_power);
        AlleTextView tvName = (AlleTextView) itemHolder.getView(R.id.tv_name);
        AlleTextView tvDeviceId = (AlleTextView) itemHolder.getView(R.id.tv_device_id);
        AlleTextView tvStatus = (AlleTextView) itemHolder.getView(R.id.tv_status);

        boolean isOnline = jsonObject.optBoolean("isOnline", false);
        boolean isOn = jsonObject.optBoolean("isOn", false);

        tvName.setText(jsonObject.optString("name"));
        tvDeviceId.setText(jsonObject.optString("deviceId"));

        // Only an online lamp that is on is tinted orange; for example, isOnline true with isOn
        // false gives grey.
        String lampColor = (isOnline && isOn) ? "#E6953D" : "#BFBFBF";
        imgLamp.setColorFilter(new PorterDuffColorFilter(
                Color.parseColor(lampColor),
                PorterDuff.Mode.SRC_IN
        ));

        if (!isOnline) {
            cardLamp.setCardBackgroundColor(Color.parseColor("#F2F2F2"));
            tvStatus.setVisibility(View.VISIBLE);
            tvStatus.setText("斷線");
            imgPower.setVisibility(View.GONE);
            // Clearing the listener stops a recycled view from keeping the click handler of an
            // earlier online lamp.
            imgPower.setOnClickListener(null);
            return;
        }

        cardLamp.setCardBackgroundColor(Color.WHITE);
        tvStatus.setVisibility(View.GONE);
        imgPower.setVisibility(View.VISIBLE);
        imgPower.setImageResource(isOn ? R.drawable.icon_dms_power : R.drawable.icon_ems_power_off);
        imgPower.setEnabled(true);

        // The listener holds this row's JSONObject, so the next state comes from isOn as it was
        // bound; until the list is rendered again with new data, repeated taps send the same
        // state.
        imgPower.setOnClickListener(view -> onLampPowerClick(jsonObject, view));
    }

    private void renderLampList(List lamps) {
        try {
            // A null list becomes an empty array, which shows the empty message. Serializing the
            // entities gives rows keyed by their JSON property names, the keys bindLampItem reads;
            // on failure only a log is written and the previous rows stay.
            JSONArray ja = lamps == null
                    ? new JSONArray()
                    : new JSONArray(JsonMapper.getMapper().writeValueAsString(lamps));

            lampAdapter.setData(ja);

            boolean isEmpty = ja.length() == 0;
            binding.tvEmpty.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
            binding.recyclerView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        } catch (Exception e) {
            AppLog.error("EmsLampMainActivity", "render list failed", e);
        }
    }

    private void updateLoading(Boolean isLoading) {
        // A null value counts as not loading.
        boolean loading = Boolean.TRUE.equals(isLoading);

        if (loading) {
            progressDialog.show();
        } else {
            dismissProgress();
        }

        // The all-on and all-off buttons are disabled while a load is in progress, so a second
        // batch command cannot start; refresh and classroom stay clickable.
        binding.layoutAllOn.setEnabled(!loading);
        binding.layoutAllOff.setEnabled(!loading);
    }

    private void setStatusText(String text) {
        binding.tvClassroom.setText(text);
    }

    private void showError(String msg) {
        // A null error is skipped, so only real messages open a dialog.
        if (msg == null) return;
        showMessage(msg);
    }

    private void onBackClick(View v) {
        finish();
    }

    private void onRefreshClick(View v) {
        viewModel.reload();
    }

    private void onClassroomClick(View v) {
        showClassroomDialog();
    }

    private void onAllOnClick(View v) {
        toggleAllLamps("on");
    }

    private void onAllOffClick(View v) {
        toggleAllLamps("off");
    }

    private void onLampPowerClick(JSONObject lamp, View v) {
        // Sends the opposite of the bound isOn value and treats a missing flag as off, so a row
        // without isOn is turned on.
        boolean nextState = !lamp.optBoolean("isOn", false);
        String deviceId = lamp.optString("deviceId");

        viewModel.setLampPower(deviceId, nextState);
    }

    private void onToggleConfirmed(String state, View v) {
        viewModel.setAllLamps(state);
    }

    private void toggleAllLamps(String state) {
        // Any state other than "on" gets the switch-off wording, but the string itself is passed
        // unchanged to setAllLamps once confirmed; cancelling sends nothing.
        boolean isOn = "on".equals(state);

        String title = isOn ? "一鍵全開" : "一鍵全關";
        String text = isOn
                ? "確定要全部開啟？"
                : "確定要全部關閉？";

        StyledDialogBuilder.with(this)
                .setTitle(title)
                .setMessageText(text)
                .setConfirmButton("確定", v -> onToggleConfirmed(state, v))
                .setCancelButton("取消", null)
                .show();
    }

    private void dismissProgress() {
        // Exceptions from dismiss are ignored, so a failing dismiss does not crash the screen.
        try {
            progressDialog.dismiss();
        } catch (Exception ignore) {
        }
    }

    private void showMessage(String message) {
        // Null or empty messages fall back to a generic failure text, so the dialog is not blank.
        if (message == null || message.isEmpty()) {
            message = "操作失敗";
        }

        StyledDialogBuilder.with(this)
                .setMessageText(message)
                .setConfirmButton("確定", null)
                .show();
    }
    private void showClassroomDialog() {
        List roomList = (List) viewModel.getProcessingLive().getValue();
        // With no rooms loaded yet, the tap does nothing and no message is shown.
        if (roomList == null || roomList.isEmpty()) return;

        try {
            // Each room is listed by its classroomName property, and the whole row object is
            // handed to onClassroomSelected.
            JSONArray ja = new JSONArray(JsonMapper.getMapper().writeValueAsString(roomList));

            StyledDialogBuilder.with(this)
                    .setTitle("選擇教室")
                    .setJsonChoices(
                            ja,
                            "classroomName",
                            this::onClassroomSelected
                    )
                    .showChoiceDialog();
        } catch (Exception e) {
            AppLog.error("EmsLampMainActivity", "showClassroomDialog failed:", e);
        }
    }

    private void onClassroomSelected(DialogInterface dialog, int which, JSONObject roomObj) {
        try {
            // The chosen JSONObject is mapped back to ClassroomEntity, so its keys must match the
            // entity's properties; if mapping fails, the current classroom stays selected and the
            // error is only logged.
            ClassroomEntity room = JsonMapper.getMapper().readValue(
                    roomObj.toString(),
                    ClassroomEntity.class
            );

            viewModel.setClassroom(room);
        } catch (Exception e) {
            AppLog.error("EmsLampMainActivity", "select classroom failed:", e);
        }
    }
}
