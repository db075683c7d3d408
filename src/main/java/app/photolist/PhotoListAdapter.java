/*
 * Binds JSON photo and album records into a RecyclerView grid and forwards taps on each cell to
 * the hosting context, which must implement PhotoActionListener. The mode string picks which
 * overlays a cell shows. Mode 1 is a photo grid with a "+N" tile and a person-tag icon; modes 2 to
 * 5 show combinations of a title, photo count, checkbox and add-picture button. setItems replaces
 * the data and redraws, while setMode and setSelectable take effect only on the next bind. Click
 * handlers in PhotoViewHolder read the item at the holder's current position and report named
 * actions such as detail, delete or more.
 */
package app.photolist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import app.core.AppGlobals;
import app.core.AppLog;

import user.UserInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.models.photomgt.PhotoListActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import app.core2.AccountManager;
import app.core2.TeacherClassStore;

public class PhotoListAdapter extends RecyclerView.Adapter {
    private final LayoutInflater inflater;
    private final Context context;
    private final PhotoActionListener listener;
    /**
     * Current account, read once at construction; its user id and teacher id decide person-tag
     * visibility in mode 1.
     */
    private final UserInfo user;
    /**
     * Replaced by reference in setItems; the click handlers index into it, and mode 3, mode 4 and
     * person-tag clicks modify its JSON objects in place.
     */
    private List items = new ArrayList<>();
    /**
     * Selects the binding branch in onBindViewHolder and the countLayout click behaviour. It must
     * not be null, because a switch on a null string throws NullPointerException.
     */
    private String mode = "1";
    /**
     * When true, each bound cell shows the delete button and delete clicks are reported.
     */
    private boolean selectable = false;

    public PhotoListAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        // The context must implement PhotoActionListener; otherwise this cast throws
        // ClassCastException.
        this.listener = (PhotoActionListener) context;
        this.user = AccountManager.getInstance(context).getCurrentUser();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * No redraw here: rows already on screen keep their delete-button state until they are
     * rebound.
     */
    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    /**
     * Keeps the given list, not a copy, and rebinds every row.
     */
    public void setItems(List items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Like setSelectable, this applies only to rows bound after the call.
     */
    public void setMode(String mode) {
        this.mode = mode;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PhotoViewHolder photoViewHolder = (PhotoViewHolder) holder;
        JSONObject item = (JSONObject) items.get(position);

        // Each branch sets only the views it names; untouched views keep their state from the
        // layout or from an earlier bind of the recycled holder. A mode outside 1 to 5 binds no
        // image.
        switch (mode) {
            case "1":{
                // The thumbnail URL is the global base URL with the item's thumbnail_file_path
                // appended, loaded into the image by Glide.
                String thumbFilePath = item.optString("thumbnail_file_path");
                String thumbUrl = AppGlobals.getInstance().getTargetUrlBase()
                        .concat(thumbFilePath);
                Glide.with(context)
                        .load(thumbUrl)
                         .into(photoViewHolder.image);

                int count = item.optInt("count");
                // Only the ninth cell (position 8) can show the overlay; for example, count 12
                // renders "+12". Other positions, or a count that is 0 or missing, hide it.
                if (position == 8 && count > 0) {
                    photoViewHolder.countText.setText(String.format("+%d", count));
                    photoViewHolder.countLayout.setVisibility(View.VISIBLE);
                } else {
                    photoViewHolder.countLayout.setVisibility(View.GONE);
                }
                // tag_cls is a comma-separated list. The characters at indexes 4 to 6 of each
                // entry are checked as a class of the current teacher, so "abcd123x" checks "123".
                // An entry shorter than 7 characters throws in substring and is skipped by the
                // outer catch.
                String tagCls = item.optString("tag_cls");
                boolean isTeacher = false;
                if (!tagCls.equals("")) {
                    String[] clsArr = tagCls.split(",");
                    for (String classId : clsArr) {
                        try {
                            classId = classId.substring(4, 7);
                            AppLog.debug(tag, "classid = " + classId);
                            try {
                                // One matching class is enough; later entries are still checked
                                // but cannot clear the flag.
                                if (TeacherClassStore.getInstance(context).hasTeacherClass(user.getTeacherId(), classId)) {
                                    isTeacher = true;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Shown when PhotoListActivity.roleType is "4", when the current user uploaded the
                // item, or when isTeacher was set above; otherwise hidden.
                if (PhotoListActivity.roleType.equals("4") || user.getUserId().equals(item.optString("uploader")) || isTeacher) {
                    photoViewHolder.personTag.setVisibility(View.VISIBLE);
                    if (item.optString("tag_person").length() > 0) {
                        photoViewHolder.personTag.setImageResource(R.drawable.icon_account_yellow);
                    } else {
                        photoViewHolder.personTag.setImageResource(R.drawable.icon_account_white2);
                    }
                } else {
                    photoViewHolder.personTag.setVisibility(View.GONE);
                }
                break;
            }
            case "2": {
                String thumbFilePath = item.optString("thumbnail_file_path");
                String thumbUrl = AppGlobals.getInstance().getTargetUrlBase()
                        .concat(thumbFilePath);
                Glide.with(context)
                        .load(thumbUrl)
                         .into(photoViewHolder.image);
                // Album cell: the count layer is shown but its "+N" text is hidden, replaced by
                // the title and a photo-count label; for example, count 5 formats as 照片5.
                photoViewHolder.countLayout.setVisibility(View.VISIBLE);
                photoViewHolder.countText.setVisibility(View.GONE);
                photoViewHolder.tagText.setVisibility(View.VISIBLE);
                photoViewHolder.albumCountText.setVisibility(View.VISIBLE);

                String albumName = item.optString("title");
                String albumCount = String.format("照片%d", item.optInt("count"));
                photoViewHolder.tagText.setText(albumName);
                photoViewHolder.albumCountText.setText(albumCount);
                break;
            }
            case "3": {
                String thumbFilePath = item.optString("thumbnail_file_path");
                String thumbUrl = AppGlobals.getInstance().getTargetUrlBase()
                        .concat(thumbFilePath);
                Glide.with(context)
                        .load(thumbUrl)
                         .into(photoViewHolder.image);
                photoViewHolder.countLayout.setVisibility(View.VISIBLE);
                photoViewHolder.countText.setVisibility(View.GONE);
                photoViewHolder.tagText.setVisibility(View.VISIBLE);
                photoViewHolder.albumCountText.setVisibility(View.VISIBLE);
                // Same album cell as mode 2, plus a checkbox that mirrors the item's selected
                // flag, which is false when absent.
                photoViewHolder.checkBox.setVisibility(View.VISIBLE);

                String albumName = item.optString("title");
                String albumCount = String.format("照片%d", item.optInt("count"));
                photoViewHolder.tagText.setText(albumName);
                photoViewHolder.albumCountText.setText(albumCount);
                photoViewHolder.checkBox.setChecked(item.optBoolean("selected"));
                break;
            }
            case "4":{
                String thumbFilePath = item.optString("thumbnail_file_path");
                String thumbUrl = AppGlobals.getInstance().getTargetUrlBase()
                        .concat(thumbFilePath);
                Glide.with(context)
                        .load(thumbUrl)
                         .into(photoViewHolder.image);
                // Photo cell with only the checkbox over the thumbnail; the title and count labels
                // are hidden.
                photoViewHolder.countLayout.setVisibility(View.VISIBLE);
                photoViewHolder.countText.setVisibility(View.GONE);
                photoViewHolder.tagText.setVisibility(View.GONE);
                photoViewHolder.albumCountText.setVisibility(View.GONE);
                photoViewHolder.checkBox.setVisibility(View.VISIBLE);

                photoViewHolder.checkBox.setChecked(item.optBoolean("selected"));
                break;
            }
            case "5":{
                String thumbFilePath = item.optString("thumbnail_file_path");
                String thumbUrl = AppGlobals.getInstance().getTargetUrlBase()
                        .concat(thumbFilePath);
                Glide.with(context)
                        .load(thumbUrl)
                         .into(photoViewHolder.image);
                photoViewHolder.countLayout.setVisibility(View.VISIBLE);
                photoViewHolder.countText.setVisibility(View.GONE);
                photoViewHolder.tagText.setVisibility(View.VISIBLE);
                photoViewHolder.albumCountText.setVisibility(View.VISIBLE);
                // Album cell with an add-picture button; tapping the cell's countLayout reports
                // album_upload.
                photoViewHolder.addPicButton.setVisibility(View.VISIBLE);

                String albumName = item.optString("title");
                String albumCount = String.format("照片%d", item.optInt("count"));
                photoViewHolder.tagText.setText(albumName);
                photoViewHolder.albumCountText.setText(albumCount);
                break;
            }
        }

        // Applied after every branch, so the delete button follows selectable in all modes.
        if (selectable) {
            photoViewHolder.deleteButton.setVisibility(View.VISIBLE);
        } else {
            photoViewHolder.deleteButton.setVisibility(View.GONE);
        }
    }




    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // One item layout serves every mode; viewType is not used.
        View view = inflater.inflate(R.layout.models_photo_list_item_item, parent, false);
        return new PhotoViewHolder(view);
    }

    /**
     * Looks up every overlay once and installs the click handlers. Each handler resolves its item
     * at click time through getAdapterPosition, so it follows moves of the holder.
     */
    class PhotoViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        ImageView deleteButton;
        ImageView personTag;
        ImageView addPicButton;
        CheckBox checkBox;
        AlleTextView countText, tagText, albumCountText;
        LinearLayout countLayout;

        PhotoViewHolder(View view) {
            super(view);
            countLayout = view.findViewById(R.id.countLayout);
            image = view.findViewById(R.id.image);
            countText = view.findViewById(R.id.countText);
            tagText = view.findViewById(R.id.tagText);
            albumCountText = view.findViewById(R.id.albumCountText);
            checkBox = view.findViewById(R.id.checkBox);
            deleteButton = view.findViewById(R.id.delBtn);
            personTag = view.findViewById(R.id.personTag);
            addPicButton = view.findViewById(R.id.addPic);

            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A negative position means the holder has no position, for example because
                    // the item was removed or layout is pending, so the click is ignored.
                    if (getAdapterPosition() < 0) return;
                    if (selectable) {
                        JSONObject item = (JSONObject) items.get(getAdapterPosition());
                        listener.onItemAction("delete", item);
                    }
                }
            });

            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps that AppGlobals reports as rapid are dropped, as in the other handlers
                    // except delete and long-press.
                    if(AppGlobals.getInstance().isRapidTap() || getAdapterPosition() < 0) {
                        return;
                    }
                    JSONObject item = (JSONObject) items.get(
                            getAdapterPosition());
                    listener.onItemAction("detail", item);
                }
            });

            image.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returning true consumes the long press, so the image's click handler does
                    // not also fire.
                    if (getAdapterPosition() < 0) return false;
                    JSONObject item = (JSONObject) items.get(getAdapterPosition());
                    listener.onItemAction("download", item);
                    return true;
                }
            });

            countLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(AppGlobals.getInstance().isRapidTap() || getAdapterPosition() < 0) {
                        return;
                    }
                    // Mode 1 reacts only on the ninth cell, the one that can show "+N".
                    if (mode.equals("1")) {
                        if (getAdapterPosition() == 8) {
                            JSONObject item = (JSONObject) items.get(getAdapterPosition());
                            listener.onItemAction("more", item);
                        }
                    } else if (mode.equals("2")) {
                        JSONObject item = (JSONObject) items.get(
                                    getAdapterPosition());
                        listener.onItemAction("album_more", item);
                    } else if (mode.equals("3")) {
                        JSONObject item = (JSONObject) items.get(
                                getAdapterPosition());
                        try {
                            // Toggles the selected flag in place; an absent flag reads false and
                            // becomes true. The row is then rebound so the checkbox follows.
                            item.put("selected", !item.optBoolean("selected"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        notifyItemChanged(getAdapterPosition());
                        // Mode 3 reports the position, whereas mode 4 below reports the item's id,
                        // or 0 if it is absent.
                        listener.onSelectionChanged(getAdapterPosition());
                    } else if (mode.equals("4")) {
                        JSONObject item = (JSONObject) items.get(
                                getAdapterPosition());
                        try {
                            item.put("selected", !item.optBoolean("selected"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        notifyItemChanged(getAdapterPosition());
                        listener.onSelectionChanged(item.optInt("id"));
                    } else if (mode.equals("5")) {
                        JSONObject item = (JSONObject) items.get(getAdapterPosition());
                        listener.onItemAction("album_upload", item);
                    }
                }
            });

            personTag.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (AppGlobals.getInstance().isRapidTap() || getAdapterPosition() < 0)
                        return;
                    JSONObject item = (JSONObject) items.get(getAdapterPosition());
                    try {
                        // Writes the current position into the item as index before handing it
                        // over, so the listener receives the row together with the item.
                        item.put("index", getAdapterPosition());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    listener.onItemAction("addTag", item);
                }
            });
        }
    };

    /**
     * Simple class name used as the log tag: app.photolist.PhotoListAdapter gives
     * PhotoListAdapter, and getClass() makes a subclass log its own name.
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
}
