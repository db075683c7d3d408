/*
 * Runs the chat input bar: a message box with send and attach buttons, an optional reply preview
 * above it, and a share strip that takes the place of the input row in share mode. The host
 * activity must implement OnMessageBarActionListener; onAttach casts the context to it, and every
 * button hands its action to it. Views are found only in onViewCreated, so the public methods must
 * not be called before the view exists. replyData holds the message being replied to, goes out
 * with each send, and is reset to an empty object after a send, a reset or a closed reply.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_chat.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.makeramen.roundedimageview.RoundedImageView;

import app.core.AppGlobals;

import app.core.AppLog;

import app.ui.ViewStyler;

import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.models.app_chat.ChatUtils;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * 訊息輸入列
 */
public class AppChatMessageBarFragment extends Fragment {

    private final String logTag = "AppChatMessageBarFragment";

    private LayoutInflater layoutInflater;
    private Context context;

    private Activity activity;
    private LinearLayout replyLayout;
    private RoundedImageView replyAvatar;
    private AlleTextView replyName;
    private AlleTextView replyContent;
    private ImageView replyImage;
    private ImageView closeReplyButton;
    private LinearLayout messageLayout;
    private EditText messageEdit;
    private ImageView attachFileButton;
    private ImageView attachPictureButton;
    private ImageView sendButton;
    private LinearLayout shareLayout;
    private AlleTextView confirmShareText;
    private AlleTextView cancelShareText;

    /**
     * Starts as an empty object, not null, so a send with no reply still passes a usable
     * JSONObject to the host.
     */
    private JSONObject replyData = new JSONObject();
    private OnMessageBarActionListener actionListener;

    // ===================== Factory / Lifecycle ======================

    public static AppChatMessageBarFragment newInstance() {
        return new AppChatMessageBarFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_app_chat_message_bar, container, false);
        AppLog.debug(logTag, "onCreateView");
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AppLog.debug(logTag, "onViewCreated");
        bindViews(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLog.debug(logTag, "onResume");
        initInflater();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        AppLog.debug(logTag, "onAttach");
        this.context = context;
        // Kept for setKeyboardVisible, which needs it for the current focus and the input method
        // service.
        activity = getActivity();
        // A host that does not implement the listener fails here at attach time, not later on the
        // first button tap.
        if (context instanceof OnMessageBarActionListener) {
            actionListener = (OnMessageBarActionListener) context;
        } else {
            throw new ClassCastException(context.toString() + " must implement OnMessageBarActionListener");
        }

    }

    // ===================== UI Helpers ======================

    private void bindViews(View view) {
        replyLayout = view.findViewById(R.id.linear_reply);
        replyAvatar = view.findViewById(R.id.img_reply_account);
        replyName = view.findViewById(R.id.tv_reply_name);
        replyContent = view.findViewById(R.id.tv_reply_content);
        replyImage = view.findViewById(R.id.img_reply);
        closeReplyButton = view.findViewById(R.id.img_close_reply);

        messageLayout = view.findViewById(R.id.linear_message);
        messageEdit = view.findViewById(R.id.et_message);
        attachFileButton = view.findViewById(R.id.img_attaches_file);
        attachPictureButton = view.findViewById(R.id.img_attaches_picture);
        sendButton = view.findViewById(R.id.img_send);

        shareLayout = view.findViewById(R.id.linear_share);
        confirmShareText = view.findViewById(R.id.tv_confirm_share);
        cancelShareText = view.findViewById(R.id.tv_cancel_share);

        // Only the message row shows at first; showReply and setShareMode bring up the other two.
        replyLayout.setVisibility(View.GONE);
        shareLayout.setVisibility(View.GONE);

        // Listeners and styling come after every findViewById, because both use the fields set
        // above.
        bindClickListeners();
        setupBackgrounds();
    }

    private void initInflater() {
        this.layoutInflater = LayoutInflater.from(this.context);
    }

    private void setupBackgrounds() {
        ViewStyler.with(this.context)
                .cornerRadius(10).backgroundColor("#FFFFFF")
                .stroke(1, "#E8EAEB")
                .applyTo(messageEdit);

        ViewStyler.with(this.context)
                .cornerRadius(10).backgroundColor("#007BA0")
                .padding(8, 8, 0, 0)
                .applyTo(confirmShareText);

        ViewStyler.with(this.context)
                .cornerRadius(10).backgroundColor("#FFFFFF")
                .padding(8, 8, 0, 0)
                .stroke(1, "#007BA0")
                .applyTo(cancelShareText);
    }

    private void bindClickListeners() {
        closeReplyButton.setOnClickListener(this::onCloseReplyClick);
        sendButton.setOnClickListener(this::onSendClick);
        attachFileButton.setOnClickListener(this::onAttachFileClick);
        attachPictureButton.setOnClickListener(this::onAttachPictureClick);
        confirmShareText.setOnClickListener(this::onConfirmShareClick);
        cancelShareText.setOnClickListener(this::onCancelShareClick);
    }

    // ===================== Public APIs ======================

    public void setShareMode(boolean shareMode) {
        // The input row and the share strip always swap visibility; the reply preview is left as
        // it is.
        messageLayout.setVisibility(shareMode ? View.GONE : View.VISIBLE);
        shareLayout.setVisibility(shareMode ? View.VISIBLE : View.GONE);
    }

    /**
     * Stores data as the pending reply, so the next send carries it. contentType picks the preview
     * text: "text" shows the content, "image" shows "照片" and loads a thumbnail, and "file" shows
     * "附件:" plus the filename. A missing or unknown type gives "", which matches no case and
     * leaves the old preview text in place. data must not be null.
     */
    public void showReply(JSONObject data) {
        replyData = data;
        String contentType = data.optString("contentType");
        String name = ChatUtils.getDisplayName(data.optString("memberUuid"));

        replyLayout.setVisibility(View.VISIBLE);
        replyName.setText(name);
        replyImage.setVisibility("image".equals(contentType) ? View.VISIBLE : View.GONE);

        switch (contentType) {
            case "text":
                replyContent.setText(data.optString("content"));
                break;
            case "image":
                replyContent.setText("照片");
                // filepath is appended straight onto the target base URL, so it must be a path
                // relative to that base. A failed load shows the camera icon.
                String imageUrl = AppGlobals.getInstance().getTargetUrlBase().concat(data.optString("filepath"));
                Glide.with(this)
                        .load(imageUrl)
                        .error(R.drawable.icon_camera_w)
                        .into(replyImage);
                break;
            case "file":
                String fileName = data.optString("filename");
                replyContent.setText("附件:" + fileName);
                break;
        }
    }

    /**
     * Returns the bar to plain input mode. It clears the text, the reply preview and the share
     * strip, and calls clearReply so the host can drop its own reply state as well.
     */
    public void resetInput() {
        replyData = new JSONObject();
        messageLayout.setVisibility(View.VISIBLE);
        messageEdit.setText("");
        replyLayout.setVisibility(View.GONE);
        replyName.setText("");
        replyContent.setText("");
        replyImage.setVisibility(View.GONE);
        actionListener.clearReply();
        shareLayout.setVisibility(View.GONE);
    }

    public void updateShareState(boolean enable) { }

    public void setShareCount(int count) {
        // The count is formatted with %s, so 3 gives "分享訊息(3)".
        confirmShareText.setText(String.format("分享訊息(%s)", count));
    }

    public void setKeyboardVisible(boolean visible) {
        // The focused view is the anchor for the keyboard calls. If nothing has focus, a new View
        // made from the activity is used instead, so the calls always get an object. activity must
        // be set, which happens in onAttach.
        View anchor = activity.getCurrentFocus();
        if (anchor == null) anchor = new View(activity); // 後備 view

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
        if (visible) {
            imm.showSoftInput(anchor, InputMethodManager.SHOW_IMPLICIT);
        } else {
            imm.hideSoftInputFromWindow(anchor.getWindowToken(), 0);
            // After hiding the keyboard, the anchor also gives up focus.
            anchor.clearFocus();
        }
    }

    // ===================== Click Handlers ======================
    private void onCloseReplyClick(View v) {
        // Clears the preview and replyData only here; unlike resetInput, it does not call
        // clearReply on the host.
        replyLayout.setVisibility(View.GONE);
        replyName.setText("");
        replyContent.setText("");
        replyImage.setVisibility(View.GONE);
        replyData = new JSONObject();
    }

    private void onSendClick(View v) {
        // The text is passed on exactly as typed; an empty box still calls sendMessage with "".
        String text = messageEdit.getText().toString();
        actionListener.sendMessage(text, replyData);
        // Reset runs after the send, so the same reply data is not attached to the next message.
        resetInput();
    }

    private void onAttachFileClick(View v) {
        // Each attach and share action hides the keyboard before handing control to the host.
        setKeyboardVisible(false);
        actionListener.onAttachFile();
    }

    private void onAttachPictureClick(View v) {
        setKeyboardVisible(false);
        actionListener.onAttachPicture();
    }

    private void onConfirmShareClick(View v) {
        setKeyboardVisible(false);
        actionListener.onConfirmShare();
    }

    private void onCancelShareClick(View v) {
        setKeyboardVisible(false);
        actionListener.onCancelShare();
    }

    // ===================== Callback Interface ======================
    public interface OnMessageBarActionListener {
        void sendMessage(String text, JSONObject replyData);
        void onAttachFile();
        void onAttachPicture();
        void onConfirmShare();
        void onCancelShare();
        void clearReply();
    }
}
