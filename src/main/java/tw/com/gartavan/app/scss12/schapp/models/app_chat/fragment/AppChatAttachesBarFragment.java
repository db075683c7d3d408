/*
 * Manages a file list and a picture list of attachment rows. The host calls addFileItem or
 * addPicItem with a JSON description; the fragment inflates a row, reports "add" through
 * AttachesCallback, and appends the row. Each row's delete button reports "delete" with the same
 * JSON and removes that row. The inflater and AppGlobals are created in onResume, so rows can only
 * be added after the fragment has resumed, and the host context must implement the callback or
 * onAttach throws.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_chat.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.core.AppGlobals;

import app.core.AppLog;

import app.ui.ViewStyler;

import com.bumptech.glide.Glide;

import headshot.ImagePreviewDialog;

import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class AppChatAttachesBarFragment extends Fragment {
    private final String logTag = "AppChatAttachesBarFragment";
    private Context context;
    private Activity activity;
    private AppGlobals appGlobals;
    private LayoutInflater inflater;
    // Callback Interface
     public interface AttachesCallback {
        /**
         * action is "add" or "delete", and type is "file" or "photo". data is the same JSONObject
         * the host passed to the add method, so the host can match the two by reference.
         */
        void onAttachmentChanged(String action, String type, JSONObject data);
    }
    private AttachesCallback callback;
    private LinearLayout picContainer, fileContainer;
    // Fragment 建立

    public AppChatAttachesBarFragment() {
        // Required empty public constructor
    }

    public static AppChatAttachesBarFragment newInstance() {
        AppChatAttachesBarFragment fragment = new AppChatAttachesBarFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_app_chat_attaches_bar, container, false);
        AppLog.debug(logTag,"onCreateView");
        return view;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        AppLog.debug(logTag,"onAttach");
        this.context = context;
        this.activity = getActivity();
        //Callback Interface
        if (context instanceof AttachesCallback) {
            // Any context that lacks the interface makes onAttach throw ClassCastException.
            callback = (AttachesCallback) context;
        } else {
            throw new ClassCastException(context.toString()
                    + " must implement callback");
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        AppLog.debug(logTag,"onResume");
        // inflater and appGlobals stay null until the first resume. addFileItem and addPicItem
        // dereference them, so calls made earlier throw NullPointerException.
        initServices();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AppLog.debug(logTag, "onViewCreated");
        // bindviews
        bindViews(view);
    }






    private void bindViews(View view) {
        // Holders for the rows: file rows go to linear_file and picture rows to linear_pic.
        fileContainer = view.findViewById(R.id.linear_file);
        picContainer = view.findViewById(R.id.linear_pic);
    }

    private void initServices() {
        appGlobals = AppGlobals.getInstance();
        inflater = LayoutInflater.from(context);
    }


    /**
     * Only filename is displayed on a file row. The whole fileObject is what goes to the callback
     * on add and on delete.
     */
    public void addFileItem(JSONObject fileObject) {
        final String filename = fileObject.optString("filename");
        final String filepath = fileObject.optString("filepath");
        final boolean isNewFile = fileObject.optBoolean("isNew");
        // Inflated without a parent, so the layout's root params are dropped. They are set
        // explicitly below before the row is added.
        final View fileItemView = inflater.inflate(R.layout.models_hm_book_file_item, null);
        LinearLayout layout = (LinearLayout) fileItemView.findViewById(R.id.layout);
        TextView nameText = (AlleTextView) fileItemView.findViewById(R.id.nameText);
        ImageView delBtn = (ImageView) fileItemView.findViewById(R.id.delBtn);


        ViewStyler.with(context)
                .backgroundColor("#ffffff")            // 白底
                .cornerRadius(5)                                       // radius = 5dp
                .stroke(1f, "#E0E0E0")     // strokeDp, strokeColor
                .padding(10f, 10f, 10f, 10f)       // paddingsDp = left, top, right, bottom
                .applyTo(layout);




        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The top margin separates stacked file rows. getDimension returns pixels as a float,
        // which the int cast truncates.
        lp.setMargins(0, (int) getResources().getDimension(R.dimen.margin_half),0,0);
        fileItemView.setLayoutParams(lp);

        nameText.setText(filename);

        // The host is told before the row leaves the container, and this listener removes only its
        // own row.
        delBtn.setOnClickListener(v -> {
            callback.onAttachmentChanged("delete","file",fileObject);
            fileContainer.removeView(fileItemView);
        });
        // Notification comes before addView, so the host's record is updated even if adding the
        // view fails.
        callback.onAttachmentChanged("add","file",fileObject);
        fileContainer.addView(fileItemView);
    }

    public void addPicItem(JSONObject picObject) {
        final String filename = picObject.optString("filename");
        final String filepath = picObject.optString("filepath");
        final boolean isNewFile = picObject.optBoolean("isNew");
        final View picItemView = inflater.inflate(R.layout.models_hm_book_pic_item, null);

        final RelativeLayout layout = (RelativeLayout) picItemView.findViewById(R.id.layout);
        final ImageView picView = (ImageView) picItemView.findViewById(R.id.picView);
        final ImageView delBtn = (ImageView) picItemView.findViewById(R.id.delBtn);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, (int) getResources().getDimension(R.dimen.margin_half), 0);
        picItemView.setLayoutParams(lp);
        // The thumbnail is a square one fifth of the screen width, using integer division. For
        // example, 1080 px gives 216 px, and 1082 px also gives 216.
        picView.getLayoutParams().height = appGlobals.getScreenWidth()/5;
        picView.getLayoutParams().width = appGlobals.getScreenWidth()/5;
        // When isNew is true, filepath is loaded and previewed as given. Otherwise it is appended
        // to the target URL base, and that full URL is used for both the thumbnail and the
        // preview.
        if (isNewFile) {
            Glide.with(this)
                    .load(filepath)
                    .into(picView);
            picView.setOnClickListener(v -> {
                showImagePreview(filepath);
            });
        } else {
            final String fullPicUrl = appGlobals.getTargetUrlBase().concat(filepath);
            Glide.with(this)
                    .load(fullPicUrl)
                    .into(picView);
            picView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImagePreviewDialog imagePreviewDialog = new ImagePreviewDialog(context, fullPicUrl);
                    imagePreviewDialog.show();
                }
            });
        }
        // Same delete order as file rows: the host gets "delete" with the picture's JSON, then
        // this row is removed.
        delBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                callback.onAttachmentChanged("delete","photo",picObject);
                picContainer.removeView(picItemView);
            }
        });
        callback.onAttachmentChanged("add","photo",picObject);
        picContainer.addView(picItemView);
    }




    /**
     * Removes every row from both lists without firing any callback, so the host is not told about
     * these removals.
     */
    public void clearItems() {
        picContainer.removeAllViews();
        fileContainer.removeAllViews();
    }

    /**
     * Opens a dialog showing the picture at full size from the given path or URL.
     */
    private void showImagePreview(String picUrl){
        //displaying picture fullsize
        ImagePreviewDialog imagePreviewDialog = new ImagePreviewDialog(context, picUrl);
        imagePreviewDialog.show();

    }
}
