/*
 * Shows the signed-in user's favourite album photos in a RecyclerView, as a one-column list or a
 * two-column staggered grid, and lets the user like, unlike, download and open each photo. The
 * lifecycle sets things up in order: onAttach stores the session and context, onViewCreated finds
 * the views, and every onResume calls loadFavorites, which fetches the list and hands it to
 * populateList. populateList keeps only some rows, then refreshAdapter sets up the layout manager
 * and adapter, and bindPhotoItem wires each row's buttons and gestures. Like, unlike and
 * download-count replies write new values into the same JSONObject the adapter holds and then call
 * notifyDataSetChanged. All requests share one ProgressDialog through showProgress and
 * dismissProgressDialog.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_album.main;

import data.AlbumDataStore;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.flexbox.FlexboxLayout;
import com.makeramen.roundedimageview.RoundedImageView;

import api.client.ApiRequest;

import app.core.AppGlobals;
import app.core.AppLog;

import app.core2.AccountManager;

import app.download.DownloadUtil;
import app.download.FileUtil;

import app.ui.StyledDialogBuilder;
import app.ui.ViewStyler;

import headshot.PermissionChecker;

import user.UserInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import adapter.ItemHolder;
import adapter.RecyclerAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.schapp.models.app_album.AlbumPhotoDetailActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * 我的最愛相片 Fragment
 */
public class FavoriteAlbumMainFragment extends Fragment {
    /**
     * Keeps only the simple class name for log output, so
     * "tw.com....main.FavoriteAlbumMainFragment" becomes "FavoriteAlbumMainFragment".
     */
    private final String logTag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    /**
     * Set in onAttach; every request reads the base URL and access token from it, so no request
     * may run before the fragment is attached.
     */
    private AppGlobals session;
    /**
     * The context passed to onAttach; the download code casts it to Activity, so the host must be
     * an Activity.
     */
    private Context context;
    private UserInfo appConfig;
    /**
     * Both views are found in setupViewId, so they stay null until onViewCreated has run.
     */
    private RecyclerView recyclerView;
    /**
     * Created once, by the first refreshAdapter call, and reused after that; later calls only swap
     * the layout manager.
     */
    private RecyclerAdapter photoAdapter;
    /**
     * One shared dialog, created on first use and reused by every request.
     */
    private ProgressDialog progressDialog;
    private AlleTextView emptyView;
    private ViewStyler dimenHelper;
    private float marginQuarter;
    private float marginHalf;
    private float margin;
    private float marginPlusHalf;
    private float marginDouble;
    private float marginTriple;
    /**
     * The view type returned by the adapter equals layoutMode, and getLayoutId maps columnMode to
     * the column layout and any other mode to the waterfall layout.
     */
    public final int columnMode = 0;
    public final int waterfallMode = 1;
    /**
     * Starts in the two-column waterfall grid until setLayoutMode changes it.
     */
    private int layoutMode = waterfallMode;

    /**
     * Fetches the favourites list with an empty payload, asking for it sorted by creTime
     * descending, and passes the result array to populateList. It runs on every onResume, so the
     * list is rebuilt each time the user comes back, for example from the detail screen.
     */
    private void loadFavorites() {
        try {
            showProgress(getString(R.string.loading));

            JSONObject params = new JSONObject();
            String action = AlbumDataStore.resolvePath("b/album/{router}/{auth}/album901/r/api3");

            new ApiRequest(session.getTargetUrlBase(), action).setPayload(params)
                    .setPagingAndFields(0, 0, "creTime,desc")
                    .setAccessToken(session.getAccessToken())
                    .executeRequest("GET", new ApiRequest.ResultCallback() {
                        @Override
                        public void onSuccess(JSONArray resultData, JSONObject resultObj) {
                            AppLog.debug("API_SUCCESS", "api3 = " + resultData.toString());
                            try {
                                // An exception while building the list is printed rather than
                                // thrown, and the finally block still hides the spinner.
                                populateList(resultData);
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                dismissProgressDialog();
                            }
                        }

                        @Override
                        public void onError(String errorReason) {
                            AppLog.debug("API_FAIL", "api3 = " + errorReason);
                            // The spinner is hidden before the isAdded check so that it does not
                            // stay up when the fragment has already been detached.
                            dismissProgressDialog();
                            // getString needs an attached fragment, so the error dialog is skipped
                            // once the fragment is detached.
                            if (!isAdded()) return;
                            StyledDialogBuilder.with(context)
                                    .setTitle(getString(R.string.error))
                                    .setMessageText(errorReason)
                                    .show();
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the server for one photo's current download count and writes it into that photo's
     * JSONObject so the rebound row shows it. It opens no spinner of its own; it closes the
     * "相片下載中..." one that downloadPhoto opened, so that spinner stays up until this reply arrives.
     */
    private void loadDownloadCount(String photoUuid, JSONObject photo) {
        try {
            // Sends nothing when the uuid is blank or the photo object is null.
            if (!StringUtil.isBlank(photoUuid) && photo != null) {
                JSONObject params = new JSONObject();
                params.put("uuid", photoUuid);
                String action = AlbumDataStore.resolvePath("b/album/{router}/{auth}/album901/r/api4");

                new ApiRequest(session.getTargetUrlBase(), action).setPayload(params)
                        .setAccessToken(session.getAccessToken())
                        .executeRequest("GET", new ApiRequest.ResultCallback() {
                            @Override
                            public void onSuccess(JSONArray resultData, JSONObject resultObj) {
                                AppLog.debug("API_SUCCESS", "api4 = " + resultData.toString());
                                try {
                                    // An empty reply leaves the old count in place; otherwise only
                                    // the first row's downloadCount is used, and it becomes 0 if
                                    // that field is missing.
                                    if (resultData.length() > 0) {
                                        JSONObject data = resultData.optJSONObject(0);
                                        int downloadCount = data.optInt("downloadCount");
                                        photo.put("downloadCount", downloadCount);
                                        photoAdapter.notifyDataSetChanged();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    dismissProgressDialog();
                                }
                            }

                            @Override
                            public void onError(String errorReason) {
                                AppLog.debug("API_FAIL", "api4 = " + errorReason);
                                dismissProgressDialog();
                                if (!isAdded()) return;
                                StyledDialogBuilder.with(context)
                                        .setTitle(getString(R.string.error))
                                        .setMessageText(errorReason)
                                        .show();
                            }
                        });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the unlike request. toggleLike has already set "like" to "0", so this method only
     * confirms that change or rolls it back. The photo stays in the list until the next
     * loadFavorites, even though populateList would keep it anyway.
     */
    private void cancelLike(String photoUuid, JSONObject photo) {
        try {
            // A blank uuid sends nothing and leaves the local "0" state unchanged.
            if (!StringUtil.isBlank(photoUuid)) {
                showProgress(getString(R.string.loading));
                JSONObject params = new JSONObject();
                params.put("uuid", photoUuid);
                String action = AlbumDataStore.resolvePath("b/album/{router}/{auth}/album901/u/api2");

                new ApiRequest(session.getTargetUrlBase(), action).setParams(params)
                        .setAccessToken(session.getAccessToken())
                        .executeRequest("POST", new ApiRequest.ResultCallback() {
                            @Override
                            public void onSuccess(JSONArray resultData, JSONObject resultObj) {
                                AppLog.debug("API_SUCCESS", "api2 = " + resultData.toString());
                                try {
                                    if (resultData.length() > 0) {
                                        JSONObject data = resultData.optJSONObject(0);
                                        int count = data.optInt("likeCount");
                                        // The server's likeCount replaces the local one;
                                        // notifyDataSetChanged rebinds the row so the new count
                                        // and like state show.
                                        photo.put("likeCount", count);
                                        photoAdapter.notifyDataSetChanged();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    dismissProgressDialog();
                                }
                            }

                            @Override
                            public void onError(String errorReason) {
                                AppLog.debug("API_FAIL", "api2 = " + errorReason);
                                dismissProgressDialog();
                                try {
                                    // Rolls back the local change made by toggleLike, so the heart
                                    // shows as liked again after the rebind.
                                    photo.put("like", "1");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // The rebind runs even when the fragment is detached, so the data
                                // and icon stay in step; only the dialog depends on isAdded.
                                photoAdapter.notifyDataSetChanged();
                                if (!isAdded()) return;
                                StyledDialogBuilder.with(context)
                                        .setTitle(getString(R.string.error))
                                        .setMessageText(errorReason)
                                        .show();
                            }
                        });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when the dialog was never created or is already hidden, so several callbacks
     * can call it without checking first.
     */
    private void dismissProgressDialog() {
        Dialog dialog = progressDialog;
        if ((dialog != null) && dialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Only the staggered grid needs this; in column mode the layout manager is a
     * LinearLayoutManager and the call is skipped.
     */
    private void invalidateSpanLayout() {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        StaggeredGridLayoutManager staggeredGridLayoutManager = layoutManager instanceof StaggeredGridLayoutManager ? (StaggeredGridLayoutManager) layoutManager : null;
        if (staggeredGridLayoutManager != null) {
            // Makes the grid assign items to its two columns again, so cells whose heights changed
            // after new data do not keep their old column and leave gaps.
            staggeredGridLayoutManager.invalidateSpanAssignments();
        }
    }

    /**
     * On Android Q and later the callback path is parsed as a content Uri and registered with the
     * gallery. On older versions the path is treated as a file and copied into the gallery, and an
     * IOException shows "下載失敗". In both cases the download count is reloaded afterwards.
     */
    private void onDownloadComplete(String path, String photoUuid, JSONObject photo) {
        AppLog.debug(logTag, "path = " + path);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Uri uri = Uri.parse(path);
            FileUtil.addToGallery(context, uri);
            Toast.makeText(context, "下載完成", Toast.LENGTH_SHORT).show();
        } else {
            try {
                File mediaFile = FileUtil.toFile(path);
                FileUtil.copyToGallery(context, mediaFile);
                Toast.makeText(context, "下載完成", Toast.LENGTH_SHORT).show();
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(context, "下載失敗", Toast.LENGTH_SHORT).show();
            }
        }

        // Runs even after a failed copy, and it is the call that finally closes the download
        // spinner.
        loadDownloadCount(photoUuid, photo);
    }

    /**
     * The download callback's result object is not used; the call moves to the main thread so the
     * toasts and view updates run on the UI thread whatever thread calls back.
     */
    private void postDownloadComplete(String photoUuid, JSONObject photo, JSONObject result, String path) {
        ((Activity) context).runOnUiThread(() -> onDownloadComplete(path, photoUuid, photo));
    }

    /**
     * Starts a download only when the file uuid and name are both present and the tap is not
     * rejected by session.isRapidTap(). It shows the spinner first; loadDownloadCount closes it
     * later.
     */
    private void downloadPhoto(String fileUuid, String fileName, String photoUuid, JSONObject photo, View view) {
        if (!StringUtil.isBlank(fileUuid) && !StringUtil.isBlank(fileName) && !session.isRapidTap()) {
            showProgress("相片下載中...");
            DownloadUtil.downloadByUuidWithCallback((Activity) context, (object, path) -> postDownloadComplete(photoUuid, photo, object, path), fileUuid, fileName);
        }
    }

    /**
     * Passes the whole adapter list as one string, plus the tapped index, so the detail screen can
     * page through every favourite starting at this one.
     */
    private void openPhotoDetail(int position, View view) {
        if (session.isRapidTap()) return;
        Intent intent = new Intent(context, AlbumPhotoDetailActivity.class);
        intent.putExtra("titleStr", "我的最愛相片");
        intent.putExtra("photosList", photoAdapter.getItems().toString());
        intent.putExtra("showPhotoIndex", position);
        startActivity(intent);
    }

    /**
     * Updates the UI first: it flips the "like" field and the heart icon at once, then sends the
     * request. If the request fails, the error handler of addLike or cancelLike sets the field
     * back and rebinds. For example, likeStatus "1" becomes "0", the icon changes to unselect, and
     * cancelLike is called.
     */
    private void toggleLike(String likeStatus, JSONObject photo, ImageView favoriteBtn, String photoUuid, View view) {
        try {
            if ("1".equals(likeStatus)) {
                photo.put("like", "0");
                favoriteBtn.setImageResource(R.drawable.icon_album_unselect_favorite);
                cancelLike(photoUuid, photo);
            } else {
                photo.put("like", "1");
                favoriteBtn.setImageResource(R.drawable.icon_album_select_favorite);
                addLike(photoUuid, photo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes no arguments and returns a fragment with no arguments bundle.
     */
    public static FavoriteAlbumMainFragment newInstance() {
        return new FavoriteAlbumMainFragment();
    }

    private void setupDefaults() {
    }

    /**
     * Keeps only entries whose photoStatus is the string "1" and drops every other entry. For
     * example, three rows with statuses "1", "0" and "1" give a list of two.
     */
    private void populateList(JSONArray array) {
        try {
            List<JSONObject> dataSet = new ArrayList<>();
            for (int counter = 0; counter < array.length(); counter++) {
                JSONObject photo = array.optJSONObject(counter);
                if ("1".equals(photo.optString("photoStatus"))) {
                    dataSet.add(photo);
                }
            }

            // The "no data" view appears only when the filtered list is empty, even if the server
            // sent rows.
            emptyView.setVisibility(dataSet.size() != 0 ? View.GONE : View.VISIBLE);
            // Must run before setData: on the first load this is where the adapter is created, so
            // photoAdapter would be null without it.
            refreshAdapter();
            photoAdapter.setData(dataSet);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets a new layout manager each time for the current layoutMode, creates the adapter on the
     * first call only, then rebinds. Any exception, such as a null recyclerView before
     * onViewCreated, is printed and the mode change does not show.
     */
    private void refreshAdapter() {
        try {
            if (layoutMode == columnMode) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
                // GAP_HANDLING_NONE stops the grid from moving items around on its own to fill
                // gaps; invalidateSpanLayout does the reflow on request.
                staggeredGridLayoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
                recyclerView.setLayoutManager(staggeredGridLayoutManager);
            }

            if (photoAdapter == null) {
                photoAdapter = new RecyclerAdapter(context, new RecyclerAdapter.ViewTypeProvider() {
                    @Override
                    public int getLayoutId(int n) {
                        return n == columnMode ? R.layout.item_album_photo_column : R.layout.item_album_photo_waterfall;
                    }

                    @Override
                    public int getItemViewType(int position) {
                        // Every row uses the current layoutMode as its view type, so after a mode
                        // change all rows are inflated again from the matching layout.
                        return layoutMode;
                    }
                }, (holder, object, position) -> bindPhotoItem(holder, object, position));

                recyclerView.setAdapter(photoAdapter);
            }

            photoAdapter.notifyDataSetChanged();
            // Posted so that it runs after the new layout manager and data have been applied, not
            // during this call.
            recyclerView.post(() -> invalidateSpanLayout());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the photo fields, loads the thumbnail, and wires tap handlers for the current
     * layoutMode. The column layout shows the title, counts and tag total, and tapping opens the
     * detail screen. The waterfall layout shows only the image, and it tells single taps from
     * double taps. Both layouts share the favourite-button handler.
     */
    private void bindPhotoItem(ItemHolder holder, JSONObject object, int position) {
        try {
            ConstraintLayout layout = (ConstraintLayout) holder.getView(R.id.layout);
            RoundedImageView ima = (RoundedImageView) holder.getView(R.id.image);
            ImageView selectedTag = (ImageView) holder.getView(R.id.selectedTag);
            ImageView favoriteBtn = (ImageView) holder.getView(R.id.favoriteBtn);

            String photoUuid = object.optString("uuid");
            // "尚無標題" is used when picName is missing, and the column view checks for it to grey
            // out the title.
            String title = object.optString("picName", "尚無標題");
            String photoStatus = object.optString("photoStatus");
            String stds = object.optString("stds");
            String likeStatus = object.optString("like");
            String personId = object.optString("personId");
            // An empty personId still splits into one empty element, which is why the tag count
            // checks for a blank value before using personIds.length.
            String[] personIds = personId.split(",");
            int viewCount = object.optInt("viewCount");
            int likeCount = object.optInt("likeCount");
            int downloadCount = object.optInt("downloadCount");

            // Only the first file entry is used; with no entries, the uuid, name and lastModified
            // are all empty strings.
            JSONArray fileUploadAuth = object.has("fileUploadAuth") ? object.optJSONArray("fileUploadAuth") : new JSONArray();
            String fileUuid = fileUploadAuth.length() > 0 ? fileUploadAuth.optJSONObject(0).optString("fileUploadAuthUuid") : "";
            String fileName = fileUploadAuth.length() > 0 ? fileUploadAuth.optJSONObject(0).optString("fileUploadAuthName") : "";
            String lastModified = fileUploadAuth.length() > 0 ? fileUploadAuth.optJSONObject(0).optString("lastModified") : "";

            if (layoutMode == columnMode) {
                AlleTextView titleText = (AlleTextView) holder.getView(R.id.titleText);
                FlexboxLayout statisticsLayout = (FlexboxLayout) holder.getView(R.id.statisticsLayout);
                LinearLayout viewCountLayout = (LinearLayout) holder.getView(R.id.viewCountLayout);
                AlleTextView viewCountText = (AlleTextView) holder.getView(R.id.viewCountText);
                LinearLayout favoriteCountLayout = (LinearLayout) holder.getView(R.id.favoriteCountLayout);
                AlleTextView favoriteCountText = (AlleTextView) holder.getView(R.id.favoriteCountText);
                LinearLayout downloadCountLayout = (LinearLayout) holder.getView(R.id.downloadCountLayout);
                AlleTextView downloadCountText = (AlleTextView) holder.getView(R.id.downloadCountText);
                LinearLayout tagLayout = (LinearLayout) holder.getView(R.id.tagLayout);
                AlleTextView tagCountText = (AlleTextView) holder.getView(R.id.tagCountText);
                titleText.setTextColor(Color.parseColor("尚無標題".equals(title) ? "#E1E1E1" : "#596B7E"));
                titleText.setText(title);
                // For example, personId "a,b,c" splits into three parts and shows "標註3人", while a
                // blank personId shows "標註0人".
                tagCountText.setText(String.format("標註%s人", StringUtil.isBlank(personId) ? "0" : Integer.valueOf(personIds.length)));
                favoriteBtn.setImageResource("1".equals(likeStatus) ? R.drawable.icon_album_select_favorite : R.drawable.icon_album_unselect_favorite);

                // In column mode the thumbnail URL is built even for a blank fileUuid; the error
                // drawable then covers a failed load.
                String imageUrl = session.getTargetUrlBase().concat("/web-root/open/file/d/thumbnail1/" + fileUuid);
                // The key is built from the URL, file name and lastModified. When it is not blank,
                // it goes to Glide as a signature, so a changed file gets a new cache entry
                // instead of the old cached thumbnail.
                String glideKey = PermissionChecker.getSignatureKey(imageUrl, fileName, lastModified);
                if (StringUtil.isBlank(glideKey)) {
                    Glide.with(FavoriteAlbumMainFragment.this).load(imageUrl).error(R.drawable.icon_picture).into(ima);
                } else {
                    Glide.with(FavoriteAlbumMainFragment.this).load(imageUrl).signature(new ObjectKey(glideKey)).error(R.drawable.icon_picture).into(ima);
                }

                viewCountText.setText(String.format("%d", viewCount));
                favoriteCountText.setText(String.format("%d", likeCount));
                downloadCountText.setText(String.format("%d", downloadCount));
                // The whole photo object goes to the download so the refreshed count can be
                // written back into it.
                downloadCountLayout.setOnClickListener((View v) -> downloadPhoto(fileUuid, fileName, photoUuid, object, v));
                layout.setOnClickListener((View v) -> openPhotoDetail(position, v));
            } else {
                favoriteBtn.setImageResource("1".equals(likeStatus) ? R.drawable.icon_album_select_favorite : R.drawable.icon_album_unselect_favorite);
                // Unlike column mode, a blank fileUuid here loads the placeholder directly and
                // makes no request.
                if (!StringUtil.isBlank(fileUuid)) {
                    String imageUrl = session.getTargetUrlBase().concat("/web-root/open/file/d/thumbnail1/" + fileUuid);
                    String glideKey = PermissionChecker.getSignatureKey(imageUrl, fileName, lastModified);
                    if (StringUtil.isBlank(glideKey)) {
                        Glide.with(FavoriteAlbumMainFragment.this).load(imageUrl).error(R.drawable.icon_picture).into(ima);
                    } else {
                        Glide.with(FavoriteAlbumMainFragment.this).load(imageUrl).signature(new ObjectKey(glideKey)).error(R.drawable.icon_picture).into(ima);
                    }
                } else {
                    Glide.with(FavoriteAlbumMainFragment.this).load(R.drawable.icon_picture).into(ima);
                }

                // single tap opens the photo, double tap toggles the like
                GestureDetector gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDown(MotionEvent event) {
                        // Returning true from onDown is what makes the detector receive the rest
                        // of the gesture; without it the single-tap and double-tap callbacks would
                        // not fire.
                        AppLog.debug("Gesture", "onDown");
                        return true;
                    }

                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent event) {
                        if (session.isRapidTap()) return true;
                        Intent intent = new Intent(context, AlbumPhotoDetailActivity.class);
                        intent.putExtra("titleStr", "我的最愛相片");
                        intent.putExtra("photosList", photoAdapter.getItems().toString());
                        intent.putExtra("showPhotoIndex", position);
                        startActivity(intent);
                        return true;
                    }

                    @Override
                    public boolean onDoubleTap(MotionEvent event) {
                        // Does the same as toggleLike; likeStatus is the value captured at bind
                        // time, and the row is rebound with the new value after each reply.
                        try {
                            if ("1".equals(likeStatus)) {
                                object.put("like", "0");
                                favoriteBtn.setImageResource(R.drawable.icon_album_unselect_favorite);
                                cancelLike(photoUuid, object);
                            } else {
                                object.put("like", "1");
                                favoriteBtn.setImageResource(R.drawable.icon_album_select_favorite);
                                addLike(photoUuid, object);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return true;
                    }
                });

                // The detector's return value is passed back, so the layout consumes the touches
                // it handled.
                layout.setOnTouchListener((v, event) -> gestureDetector.onTouchEvent(event));
            }

            // Shared by both layouts; the captured likeStatus is refreshed whenever the adapter
            // rebinds this row.
            favoriteBtn.setOnClickListener((View v) -> toggleLike(likeStatus, object, favoriteBtn, photoUuid, v));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * nodataLayout is used as an AlleTextView; populateList only switches its visibility.
     */
    private void setupViewId(View root) {
        recyclerView = root.findViewById(R.id.favoriteAlbumRecyclerView);
        emptyView = root.findViewById(R.id.nodataLayout);
    }

    private void setupListeners() {
    }

    /**
     * When the dialog is already showing, the new message is ignored, so the first caller's text
     * stays until the dialog is dismissed. The dialog cannot be cancelled, so only a callback can
     * close it.
     */
    private void showProgress(String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
        }
        if (!progressDialog.isShowing()) {
            progressDialog.setCancelable(false);
            progressDialog.setMessage(message);
            progressDialog.show();
        }
    }

    /**
     * Sends the like request after toggleLike has set "like" to "1" locally. On success it stores
     * the server's likeCount; on failure it sets "like" back to "0" and rebinds.
     */
    private void addLike(String photoUuid, JSONObject photo) {
        try {
            // A blank uuid sends nothing and keeps the local "1" state.
            if (!StringUtil.isBlank(photoUuid)) {
                showProgress(getString(R.string.loading));
                JSONObject params = new JSONObject();
                params.put("uuid", photoUuid);
                String action = AlbumDataStore.resolvePath("b/album/{router}/{auth}/album901/u/api1");

                new ApiRequest(session.getTargetUrlBase(), action).setParams(params)
                        .setAccessToken(session.getAccessToken())
                        .executeRequest("POST", new ApiRequest.ResultCallback() {
                            @Override
                            public void onSuccess(JSONArray resultData, JSONObject resultObj) {
                                AppLog.debug("API_SUCCESS", "api1 = " + resultData.toString());
                                try {
                                    if (resultData.length() > 0) {
                                        JSONObject data = resultData.optJSONObject(0);
                                        int count = data.optInt("likeCount");
                                        photo.put("likeCount", count);
                                        photoAdapter.notifyDataSetChanged();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    dismissProgressDialog();
                                }
                            }

                            @Override
                            public void onError(String errorReason) {
                                AppLog.debug("API_FAIL", "api1 = " + errorReason);
                                dismissProgressDialog();
                                try {
                                    photo.put("like", "0");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                photoAdapter.notifyDataSetChanged();
                                if (!isAdded()) return;
                                StyledDialogBuilder.with(context)
                                        .setTitle(getString(R.string.error))
                                        .setMessageText(errorReason)
                                        .show();
                            }
                        });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        AppLog.debug(logTag, "onResume");
        super.onResume();
        // Reloads on every resume, so likes changed on the detail screen show here when the user
        // returns.
        loadFavorites();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The current user is read only after the view exists, with the session already set by
        // onAttach.
        appConfig = AccountManager.getInstance().getCurrentUser();

        dimenHelper = ViewStyler.with(context);
        marginQuarter = dimenHelper.getDimen(R.dimen.margin_quarter);
        marginHalf = dimenHelper.getDimen(R.dimen.margin_half);
        margin = dimenHelper.getDimen(R.dimen.margin);
        marginPlusHalf = dimenHelper.getDimen(R.dimen.margin_plus_half);
        marginDouble = dimenHelper.getDimen(R.dimen.margin_double);
        marginTriple = dimenHelper.getDimen(R.dimen.margin_triple);

        // Must run before the first onResume, because loadFavorites and populateList use
        // recyclerView and emptyView.
        setupViewId(view);
        setupDefaults();
        setupListeners();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        AppLog.debug(logTag, "onAttach");
        // The first lifecycle step: session and context must be set here before any other method
        // runs.
        session = AppGlobals.getInstance();
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_favorite_album_main, container, false);
    }

    /**
     * Switches between columnMode and waterfallMode and rebuilds the layout at once. Any other
     * value uses the waterfall layout but is treated as not column mode when binding.
     */
    public void setLayoutMode(int mode) {
        layoutMode = mode;
        refreshAdapter();
    }
}
