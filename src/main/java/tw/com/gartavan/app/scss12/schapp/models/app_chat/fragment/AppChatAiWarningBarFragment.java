/*
 * Shows a two-step bar for a message that has AI rewrites. First a warning panel offers refuse or
 * agree. Agreeing opens a fill panel where buttons load one text variant from the JSON given to
 * showWarning into an edit box, which the user can edit and send. The host context must implement
 * OnMessageBarActionListener, since onAttach throws otherwise, and refuse and send are handed back
 * to it. Colors may be set before the view exists, because the stored values are applied when the
 * views are bound.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_chat.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import app.core.AppLog;

import app.ui.ViewStyler;

import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class AppChatAiWarningBarFragment extends Fragment {

    private final String logTag = "AppChatAiWarningBar";

    private Activity activity;
    private Context context;
    private LayoutInflater layoutInflater;

    /**
     * Implemented by the host context. onSendMessage receives the edited text, the text originally
     * passed to showWarning, and the variant key last loaded into the edit box.
     */
    public interface OnMessageBarActionListener {
        void onRefuse();

        void onSendMessage(String message, String originText, String type);
    }

    /**
     * Taken from the attaching context in onAttach. It is never null while attached, because
     * onAttach throws instead of leaving it unset.
     */
    private OnMessageBarActionListener listener;

    // Views binding
    private LinearLayout linearBg, linearAiWarning, linearAiFill;
    private AlleTextView tvRefuse, tvAgree,
            tvAiWarningMessage, tvAiFillTitle,
            tvApproachable, tvMajor, tvOriginal, tvConcise;
    private EditText etMessage;
    private ImageView imgSend;

    /**
     * Original message from showWarning. onSendClicked empties it after sending, so a second send
     * is refused until showWarning is called again.
     */
    private String pendingText = "";
    /**
     * Key of the variant last loaded into etMessage: "approachable", "major", "short" or
     * "original". It is set inside getAiText.
     */
    private String currentType = "";
    /**
     * Variant texts keyed by type. showWarning replaces this object and adds the "original" key to
     * it.
     */
    private JSONObject jsonData = new JSONObject();
    /**
     * Default colors, read by applyBackgrounds and applyTextColor when the views are bound. The
     * public setters overwrite them.
     */
    private String bgColor = "#FFFFFF";
    private String textColor = "#222222";

    public static AppChatAiWarningBarFragment newInstance() {
        return new AppChatAiWarningBarFragment();
    }

    /* ---------- Fragment Lifecycle ---------- */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_app_chat_ai_warning_bar, container, false);
        AppLog.debug(logTag, "onCreateView");
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        AppLog.debug(logTag, "onAttach");
        // Kept for the ViewStyler calls and the inflater, which are made later outside this
        // callback.
        this.context = context;
        this.activity = getActivity();

        // Attaching to a context that lacks the interface fails at once with ClassCastException,
        // rather than later at the first click.
        if (context instanceof OnMessageBarActionListener) {
            // 既然實作 Listener，就把自己存進去
            this.listener = (OnMessageBarActionListener) context;
        } else {
            throw new ClassCastException(
                    context.toString() + " must implement OnMessageBarActionListener"
            );
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLog.debug(logTag, "onResume");
        createInflater();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AppLog.debug(logTag, "onViewCreated");
        // Views exist only from here on. Before this, setBarBackground and setTextColor just store
        // their values.
        bindViews(view);
    }

    /* ---------- 初始化 ---------- */
    private void bindViews(View v) {
        linearBg         = v.findViewById(R.id.linear_bg);
        linearAiWarning  = v.findViewById(R.id.linear_ai_warning);
        tvRefuse         = v.findViewById(R.id.tv_refuse);
        tvAgree          = v.findViewById(R.id.tv_agree);
        tvAiWarningMessage = v.findViewById(R.id.tv_ai_warning_message);

        tvAiFillTitle    = v.findViewById(R.id.tv_ai_fill_title);
        linearAiFill     = v.findViewById(R.id.linear_ai_fill);

        tvApproachable   = v.findViewById(R.id.tv_approachable);
        tvMajor          = v.findViewById(R.id.tv_major);
        tvConcise        = v.findViewById(R.id.tv_concise);      // 簡化
        tvOriginal       = v.findViewById(R.id.tv_original);

        etMessage        = v.findViewById(R.id.et_message);
        imgSend          = v.findViewById(R.id.img_send);

        // Styling and listeners run after every field is assigned. setClickListeners dereferences
        // each button, so an id missing from the layout would throw NullPointerException here.
        setClickListeners();
        applyBackgrounds();
        applyTextColor();
    }

    /* ---------- 顏色與背景 ---------- */
    private void applyBackgrounds() {
        // 1) bg
        ViewStyler.with(context)
                .backgroundColor(bgColor)
                .padding(10f, 10f, 0f, 0f)             // cornersTopDp
                .padding(12f, 12f, 4f, 4f)          // paddingsDp = left, top, right, bottom
                .applyTo(linearBg);
        // 2) tvAgree
        ViewStyler.with(context)
                .backgroundColor("#007BA0")
                .padding(4f, 4f, 8f, 8f)           // paddingsDp = left, top, right, bottom
                .cornerRadius(10)                                           // roundedDp       radius = 10dp
                .applyTo(tvAgree);
        // 3) tvRefuse
        ViewStyler.with(context)
                .backgroundColor("#989797")
                .padding(4f, 4f, 8f, 8f)           // paddingsDp = left, top, right, bottom
                .cornerRadius(10)                                           // roundedDp = 10dp
                .applyTo(tvRefuse);
        // 4) tvApproachable
        // 5) tvMajor
        // 6) tvOriginal
        // 7) 簡化
        ViewStyler.with(context)
                .backgroundColor("#FFFFFF")
                .cornerRadius(10)                                           // roundedDp = 10dp
                .stroke(1f, "#007BA0")      // strokeDp, strokeColor
                .padding(4f, 4f, 8f, 8f)           // paddingsDp = left, top, right, bottom
                .applyTo(new View[]{tvApproachable, tvConcise, tvMajor, tvOriginal});
    }
    /**
     * Only the warning message and the fill title follow textColor. This method is null-guarded,
     * so setTextColor can call it before bindViews. Color.parseColor throws
     * IllegalArgumentException on a malformed hex string.
     */
    private void applyTextColor() {
        if (!StringUtil.isBlank(textColor)) {
            int color = Color.parseColor(textColor);
            if (tvAiWarningMessage != null) tvAiWarningMessage.setTextColor(color);
            if (tvAiFillTitle != null) tvAiFillTitle.setTextColor(color);
            // 若其他 TextView 需要跟隨，也可在此統一調整
        }
    }
    /* ---------- 事件監聽 ---------- */
    private void setClickListeners() {
        // Each of the seven controls gets its handler. Note that the tvConcise button maps to the
        // JSON key "short".
        tvRefuse.setOnClickListener(this::onRefuseClicked);

        tvAgree.setOnClickListener(this::onAgreeClicked);

        tvApproachable.setOnClickListener(this::onApproachableClicked);

        tvMajor.setOnClickListener(this::onMajorClicked);

        tvConcise.setOnClickListener(this::onShortClicked);

        tvOriginal.setOnClickListener(this::onOriginalClicked);


        imgSend.setOnClickListener(this::onSendClicked);
    }

    /* ---------- 公開 API ---------- */
    /** 顯示 AI 警告並保存原訊息與 AI 資料 */
    public void showWarning(String originText,  JSONObject jsonOrString) {
        // The try also covers use before onViewCreated, or a null JSON argument. In those cases
        // the NullPointerException is logged and the bar is left unchanged.
        try {
            this.pendingText = originText;
            // The caller's JSONObject itself is stored, so the put below also adds "original" to
            // the caller's object.
            this.jsonData = jsonOrString;
            // Adding the untouched text under "original" lets the Original button load it through
            // the same optString lookup as the AI variants.
            jsonData.put("original",originText);
            linearAiWarning.setVisibility(View.VISIBLE);
            linearAiFill.setVisibility(View.GONE);
            // Preloads the approachable variant and sets currentType, so the edit box is already
            // filled when the user taps agree.
            showAiText("approachable");
        } catch (Exception e) {
            AppLog.error(logTag, e.toString());
        }
    }

    /** 對外設定背景 */
    public void setBarBackground(String hex) {
        // Stored first so bindViews picks it up if the view does not exist yet. Until then the
        // early return skips styling.
        bgColor = hex;
        if(null == linearBg) return;
        ViewStyler.with(context)
                .backgroundColor(hex)
                .padding(10f, 10f, 0f, 0f)             // cornersTopDp
                .padding(12f, 12f, 4f, 4f)          // paddingsDp = left, top, right, bottom
                .applyTo(linearBg);
    }
    /** 對外設定字色 */
    public void setTextColor(String hex) {
        // The new color is applied now if the views are bound, and otherwise at bindViews.
        textColor = hex;
        applyTextColor();
    }

    /* ---------- 事件監聽 Function ---------- */
    private void onRefuseClicked(View v) {
        // 使用者拒絕 AI 建議
        listener.onRefuse();
    }
    /**
     * Agree only swaps the panels. The edit box already holds the text loaded by showWarning or by
     * a variant button.
     */
    private void onAgreeClicked(View v) {
        linearAiWarning.setVisibility(View.GONE);
        linearAiFill.setVisibility(View.VISIBLE);
    }

    private void onApproachableClicked(View v) {
        showAiText("approachable");
    }

    private void onMajorClicked(View v) {
        showAiText("major");
    }

    private void onShortClicked(View v) {
        showAiText("short");
    }

    private void onOriginalClicked(View v) {
        showAiText("original");
    }

    private void onSendClicked(View v) {
        String finalText = etMessage.getText().toString();
        // Sending is ignored when the edit box is blank, or when no original is pending. For
        // example, after one send pendingText is "", so a second tap does nothing.
        if(StringUtil.isBlank(finalText) || StringUtil.isBlank(pendingText)){
            return;
        }
        // 拿原訊息 + AI 內容 一起回傳 Parent
        listener.onSendMessage(finalText, pendingText , currentType);
        // Clearing pendingText is what stops a repeated send of the same message.
        pendingText = "";
    }

    private void showAiText(String type){
        etMessage.setText(getAiText(type));
    }
    /**
     * currentType is updated even when the key is absent. In that case optString returns "" and
     * the edit box is emptied.
     */
    private String getAiText(String type) {
        this.currentType = type;
        return jsonData.optString(type);
    }


    //==============================Global Tools Function========================
    private void createInflater(){
        // Rebuilt on every resume from the context stored in onAttach.
        this.layoutInflater = LayoutInflater.from(this.context);
    }

}
