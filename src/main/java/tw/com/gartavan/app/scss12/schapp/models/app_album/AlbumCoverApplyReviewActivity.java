/*
 * Shows a reviewer the pending photo applications from the album service and lets them agree or
 * disagree with each one. Every resume calls loadApplyList, which sends a GET for the list. The
 * success callback rebuilds the RecyclerView, and bindApplyItem fills each row. Agree and disagree
 * buttons open a confirmation dialog, then POST the row's uuid and reload the list. One shared
 * ProgressDialog covers each request and is dismissed by whichever callback ends that request.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_album;

import data.AlbumDataStore;

import android.app.ProgressDialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;
import com.makeramen.roundedimageview.RoundedImageView;

import app.core.AppLog;
import app.core.AppGlobals;

import app.date.DateTools;

import api.client.ApiRequest;

import adapter.ItemHolder;
import adapter.RecyclerAdapter;

import app.ui.StyledDialogBuilder;
import app.ui.ViewStyler;

import user.UserInfo;

import app.core2.AccountManager;

import java.util.ArrayList;
import java.util.List;

import base.BaseActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import headshot.PermissionChecker;

public class AlbumCoverApplyReviewActivity extends BaseActivity {

    /**
     * Keeps the part of the runtime class name after its last dot, so
     * "a.b.AlbumCoverApplyReviewActivity" becomes "AlbumCoverApplyReviewActivity". If the name has
     * no dot, lastIndexOf gives -1, the index becomes 0 and the whole name is kept.
     */
    private final String simpleClassName = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    /**
     * Supplies the base URL and access token for every request, and the rapid-tap check used by
     * both confirmation dialogs.
     */
    private AppGlobals session;
    private RecyclerView applyRecyclerView;
    private RecyclerAdapter applyAdapter;
    private UserInfo appConfig;
    /**
     * Created lazily by showProgress and reused for every request, so at most one loading dialog
     * exists per activity.
     */
    private ProgressDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_cover_apply_review);
        initData();
    }

    /**
     * Runs after onCreate on first start and again on every return to the foreground, so the list
     * is refetched each time and reflects decisions made elsewhere.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadApplyList();
    }

    /**
     * The fields must be set before onResume runs loadApplyList, which reads session. Any
     * exception here is only printed, so the activity stays open with whatever was initialised
     * before the failure.
     */
    private void initData() {
        try {
            this.session = AppGlobals.getInstance();
            this.appConfig = AccountManager.getInstance().getCurrentUser();

            findViews();
            setupListeners();
            setupOptions();
            setupNavigationBar();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void findViews() {
        this.applyRecyclerView = (RecyclerView) findViewById(R.id.applyRecyclerView);
    }

    private void setupListeners() {
    }

    private void setupOptions() {
    }

    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView(NavigationBar.createButton(
                this,
                R.drawable.icon_chevron_left,
                null,
                null,
                -1,
                v -> onBackClicked(v)
        ));
        navigationBar.setTitle("肖像權遮蔽申請");

        // Adds the bar when the container is empty and replaces the existing fragment otherwise,
        // so recreating the bar never stacks two bars in modeltopLayout.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, navigationBar);
            // commitAllowingStateLoss lets the commit go through even after the activity state has
            // been saved, instead of throwing IllegalStateException.
            ft.commitAllowingStateLoss();
        } else {
            ft.replace(R.id.modeltopLayout, navigationBar);
            ft.commitAllowingStateLoss();
        }
    }

    private void onBackClicked(View view) {
        closeActivity();
    }

    /**
     * The progress dialog opened here is closed by one of the callbacks: in finally on success, or
     * before the error dialog on failure.
     */
    private void loadApplyList() {
        try {
            showProgress(getString(R.string.loading));

            final JSONObject params = new JSONObject();
            params.put("statusTab", "1");

            // AlbumDataStore.resolvePath receives the template with its {router} and {auth}
            // placeholders, and the result is appended to the session base URL.
            String apiPath = AlbumDataStore.resolvePath("b/album/{router}/{auth}/album003/r/table1");
            new ApiRequest(session.getTargetUrlBase(), apiPath)
                    .setPayload(params)
                    .setAccessToken(session.getAccessToken())
                    .executeSyit("GET", new ApiRequest.ResultCallback() {
                        @Override
                        public void onSuccess(JSONArray payloadArray, JSONObject response) {
                            AppLog.debug("API_SUCCESS", "table1 = " + payloadArray.toString());
                            // The finally block dismisses the loading dialog even when
                            // showApplyList fails partway. It also closes the dialog left open by
                            // requestAgree or requestDisagree, which call this method from their
                            // success path.
                            try {
                                showApplyList(payloadArray);
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                dismissProgressDialog();
                            }
                        }

                        @Override
                        public void onError(String message) {
                            AppLog.debug("API_FAIL", "table1 = " + message);
                            dismissProgressDialog();
                            StyledDialogBuilder.with(AlbumCoverApplyReviewActivity.this)
                                    .setTitle(getString(R.string.error))
                                    .setMessageText(message)
                                    .show();
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies each JSONObject out of the array, so an empty array gives an empty list and an empty
     * RecyclerView.
     */
    private void showApplyList(JSONArray dataArray) {
        try {
            List<JSONObject> dataList = new ArrayList<>();
            for (int i = 0; i < dataArray.length(); i++) {
                dataList.add(dataArray.getJSONObject(i));
            }

            applyRecyclerView.setLayoutManager(new LinearLayoutManager(this));
            // A new layout manager and adapter are built on every load, and setData then hands
            // over the full list. Each row is bound through bindApplyItem.
            applyAdapter = new RecyclerAdapter(
                    this,
                    R.layout.item_album_cover_apply,
                    (holder, item, position) -> bindApplyItem(holder, item, position)
            );
            applyRecyclerView.setAdapter(applyAdapter);
            applyAdapter.setData(dataList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any exception while binding is printed, and the views set so far keep their values,
     * including the click listeners, which are assigned last.
     */
    private void bindApplyItem(ItemHolder holder, JSONObject item, int position) {
        try {
            LinearLayout layout = (LinearLayout) holder.getView(R.id.layout);
            RoundedImageView image = (RoundedImageView) holder.getView(R.id.image);
            ImageView albumTypePic = (ImageView) holder.getView(R.id.albumTypePic);
            TextView albumNameText = (AlleTextView) holder.getView(R.id.albumNameText);
            TextView photoNameText = (AlleTextView) holder.getView(R.id.photoNameText);
            TextView applyReasonText = (AlleTextView) holder.getView(R.id.applyReasonText);
            TextView disagreeBtn = (AlleTextView) holder.getView(R.id.disagreeBtn);
            TextView agreeBtn = (AlleTextView) holder.getView(R.id.agreeBtn);

            // Each button gets two colours, a corner radius of 50 and an elevation of 6; red for
            // disagree and blue for agree.
            ViewStyler.with(this).backgroundColors("#FF6B6B","#DF4B4B").cornerRadius(50f).elevation(6f).applyTo(disagreeBtn);
            ViewStyler.with(this).backgroundColors("#007BA1","#005B81").cornerRadius(50f).elevation(6f).applyTo(agreeBtn);

            // optString returns "" for an absent key, so missing fields simply drop out of the
            // text built below.
            String uuid = item.optString("uuid");
            String type = item.optString("type");
            String albumName = item.optString("albumName");
            String picName = item.optString("picName", "尚無標題");
            String stds = item.optString("stds");
            String applyReason = item.optString("applyReason");
            String applyUserPos = item.optString("applyUserPos");
            String applyUserName = item.optString("applyUserName");
            String applyTime = item.optString("applyTime");

            // A blank applyTime yields an empty date, so the reason line then starts directly with
            // the position text.
            String dateStr = StringUtil.isBlank(applyTime)
                    ? ""
                    : DateTools.formatDate(applyTime, "YYY-MM-dd ");

            // Only the first fileUploadAuth entry is used. Its uuid builds the image URL, and its
            // name and lastModified go into the cache signature.
            JSONArray fileArray = item.has("fileUploadAuth")
                    ? item.optJSONArray("fileUploadAuth")
                    : new JSONArray();
            String templeteId = fileArray.length() > 0 ? fileArray.optJSONObject(0).optString("fileUploadAuthUuid") : "";
            String origFileName = fileArray.length() > 0 ? fileArray.optJSONObject(0).optString("fileUploadAuthName") : "";
            String maxTms = fileArray.length() > 0 ? fileArray.optJSONObject(0).optString("lastModified") : "";

            // Only the type "1" selects the school icon with a blue tint. Any other value,
            // including "", selects the class icon with a red tint.
            albumTypePic.setImageResource(
                    "1".equals(type) ? R.drawable.icon_album_school : R.drawable.icon_album_class
            );
            albumTypePic.setImageTintList(
                    ColorStateList.valueOf(Color.parseColor("1".equals(type) ? "#005FAD" : "#E0315A"))
            );

            albumNameText.setText(albumName);

            // Light grey marks the fallback title and the darker colour marks a real name.
            photoNameText.setTextColor(Color.parseColor(
                    "尚無標題".equals(picName) ? "#E1E1E1" : "#596B7E"
            ));
            photoNameText.setText(picName);

            // The text is date, position, name and stds joined with no separators, then a fixed
            // literal, a line break, and the reason after a second literal. For example, position
            // "A", name "B" and stds "C" give "ABC" before the first literal.
            applyReasonText.setText(
                    String.format("%s%s%s%s提出\n理由 %s", dateStr, applyUserPos, applyUserName, stds, applyReason)
            );

            // With no file uuid the row shows the generic picture drawable instead of sending a
            // network request.
            if (!StringUtil.isBlank(templeteId)) {
                String fileUrl = session.getTargetUrlBase().concat("/web-root/open/file/d/" + templeteId);
                // The key is derived from the URL, the stored file name and lastModified; a blank
                // result falls back to Glide's default cache key.
                String userId = PermissionChecker.getSignatureKey(fileUrl, origFileName, maxTms);
                if (StringUtil.isBlank(userId)) {
                    Glide.with(this).load(fileUrl)
                            .error(R.drawable.icon_picture)
                            .into(image);
                } else {
                    // The ObjectKey becomes part of Glide's cache key. A different key therefore
                    // loads the file again instead of showing a cached copy for the same URL.
                    Glide.with(this).load(fileUrl)
                            .signature(new ObjectKey(userId))
                            .error(R.drawable.icon_picture)
                            .into(image);
                }
            } else {
                Glide.with(this).load(R.drawable.icon_picture).into(image);
            }

            // Each lambda captures this row's uuid, so the buttons act on their own application
            // even when the holder is reused for another position.
            disagreeBtn.setOnClickListener(v -> confirmDisagree(uuid, v));
            agreeBtn.setOnClickListener(v -> confirmAgree(uuid, v));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns early when session.isRapidTap() reports true, so a quick second tap opens no second
     * dialog. The dialog cannot be dismissed by tapping outside it, so only the yes or no button
     * closes it.
     */
    private void confirmDisagree(String uuid, View view) {
        if (session.isRapidTap()) return;
        StyledDialogBuilder.with(this)
                .setCancelable(Boolean.FALSE)
                .setMessageText("確定不同意該相片申請？")
                .setConfirmButton("是", v -> onDisagreeConfirmed(uuid, v))
                .setCancelButton("否", null)
                .show();
    }

    private void onDisagreeConfirmed(String uuid, View view) {
        requestDisagree(uuid);
    }

    private void confirmAgree(String uuid, View view) {
        if (session.isRapidTap()) return;
        StyledDialogBuilder.with(this)
                .setCancelable(Boolean.FALSE)
                .setMessageText("確定同意該相片申請？")
                .setConfirmButton("是", v -> onAgreeConfirmed(uuid, v))
                .setCancelButton("否", null)
                .show();
    }

    private void onAgreeConfirmed(String uuid, View view) {
        requestAgree(uuid);
    }

    /**
     * The request goes out as a POST with the uuid set through setParams, unlike the list request,
     * which uses setPayload.
     */
    private void requestDisagree(String uuid) {
        try {
            showProgress(getString(R.string.loading));
            JSONObject params = new JSONObject();
            params.put("uuid", uuid);
            String apiPath = AlbumDataStore.resolvePath("b/album/{router}/{auth}/album003/u/table1_body8_disagree");

            new ApiRequest(session.getTargetUrlBase(), apiPath)
                    .setParams(params)
                    .setAccessToken(session.getAccessToken())
                    .executeSyit("POST", new ApiRequest.ResultCallback() {
                        @Override
                        public void onSuccess(JSONArray payloadArray, JSONObject response) {
                            AppLog.debug("API_SUCCESS", "table1_body8_disagree = " + payloadArray.toString());
                            try {
                                // The loading dialog stays open here because showProgress skips a
                                // dialog that is already showing. The GET callback then closes it
                                // after the list is rebuilt.
                                loadApplyList();
                            } catch (Exception e) {
                                e.printStackTrace();
                                // The dialog is closed here only if the reload throws, since the
                                // reload's own callbacks never run in that case.
                                dismissProgressDialog();
                            }
                        }

                        // On failure the list is not reloaded, so the row stays on screen and the
                        // reviewer can try again.
                        @Override
                        public void onError(String message) {
                            AppLog.debug("API_FAIL", "table1_body8_disagree = " + message);
                            dismissProgressDialog();
                            StyledDialogBuilder.with(AlbumCoverApplyReviewActivity.this)
                                    .setTitle(getString(R.string.error))
                                    .setMessageText(message)
                                    .show();
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Follows the same steps as requestDisagree but posts to the agree endpoint. On success the
     * reload also closes the progress dialog.
     */
    private void requestAgree(String uuid) {
        try {
            showProgress(getString(R.string.loading));
            JSONObject params = new JSONObject();
            params.put("uuid", uuid);
            String apiPath = AlbumDataStore.resolvePath("b/album/{router}/{auth}/album003/u/table1_body8_agree");

            new ApiRequest(session.getTargetUrlBase(), apiPath)
                    .setParams(params)
                    .setAccessToken(session.getAccessToken())
                    .executeSyit("POST", new ApiRequest.ResultCallback() {
                        @Override
                        public void onSuccess(JSONArray payloadArray, JSONObject response) {
                            AppLog.debug("API_SUCCESS", "table1_body8_agree = " + payloadArray.toString());
                            try {
                                loadApplyList();
                            } catch (Exception e) {
                                e.printStackTrace();
                                dismissProgressDialog();
                            }
                        }

                        @Override
                        public void onError(String message) {
                            AppLog.debug("API_FAIL", "table1_body8_agree = " + message);
                            dismissProgressDialog();
                            StyledDialogBuilder.with(AlbumCoverApplyReviewActivity.this)
                                    .setTitle(getString(R.string.error))
                                    .setMessageText(message)
                                    .show();
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The message and non-cancelable flag are set only when the dialog is hidden. A call made
     * while it is showing, such as the reload after agree, leaves the first message in place.
     */
    private void showProgress(String message) {
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);
        }
        if (!loadingDialog.isShowing()) {
            loadingDialog.setCancelable(false);
            loadingDialog.setMessage(message);
            loadingDialog.show();
        }
    }

    /**
     * Safe to call whether or not showProgress ever ran, because it checks for null and for a
     * showing dialog.
     */
    private void dismissProgressDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Public and called by the back button handler, and it simply finishes the activity.
     */
    public void closeActivity() {
        finish();
    }
}
