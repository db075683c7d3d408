/*
 * Shows a bottom sheet that fetches an AI conflict report for one chat over a 3, 7 or 30 day
 * window, and lets the user share the report or mark the flagged messages as misjudged or
 * resolved. onCreate slides the sheet up, then calls initialize, which reads chat_id, binds views
 * and listeners, and loads the 3-day report. Each successful load overwrites two shared fields,
 * analysisText and sensitiveMessageUuids. The share action reads the first and the status update
 * sends the second, so both act on the last report that loaded successfully. Closing slides the
 * sheet down and fades the background before finishing with no transition.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_chat;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import api.client.ApiRequest;

import app.core.AppGlobals;
import app.core.AppLog;

import app.dialog.ChatMessageDialog;

import base.BaseActivity;

import app.ui.StyledDialogBuilder;
import app.ui.ViewStyler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class AppChatAiAnalyzeSheetActivity extends BaseActivity {
    /**
     * Global session object; its access token is attached to both the report request and the
     * status update request.
     */
    private AppGlobals apiSession;

    private LinearLayout sheetLayout;

    private AlleTextView within3DaysText;
    private AlleTextView within7DaysText;
    private AlleTextView within30DaysText;
    private AlleTextView aiAnalyzeText;
    private AlleTextView shareText;
    private AlleTextView misjudgmentText;
    private AlleTextView resolvedConflictText;

    private ImageView closeImage;

    private ProgressDialog loadingDialog;

    /**
     * Sent as chatUuid in both request payloads.
     */
    private String chatId = ""; // 從 Intent 帶入的聊天室 ID

    /**
     * Formatted report text built in loadAiAnalyze. It is reset to "" when the service reports an
     * error or the period has no conflicts, and a blank value makes onShareClick refuse to share.
     */
    private String analysisText = "";
    /**
     * UUIDs of the flagged messages from the last successful report. An empty array makes
     * showConflictConfirm show a notice instead of a confirm dialog, and the whole array is sent
     * as messageUuids by updateSensitiveStatus.
     */
    private JSONArray sensitiveMessageUuids = new JSONArray();

    private void bindViews() {
        sheetLayout = findViewById(R.id.linear_bg);

        within3DaysText = findViewById(R.id.tv_within3Days);
        within7DaysText = findViewById(R.id.tv_within7Days);
        within30DaysText = findViewById(R.id.tv_within30Days);
        aiAnalyzeText = findViewById(R.id.tv_ai_analyze);
        shareText = findViewById(R.id.tv_share);
        misjudgmentText = findViewById(R.id.tv_misjudgment);
        resolvedConflictText = findViewById(R.id.tv_resolved_conflict);

        closeImage = findViewById(R.id.img_close);

        // Share and misjudgment are underlined so they look like text links, while resolved
        // conflict gets a filled button style in applyStyles.
        shareText.getPaint().setUnderlineText(true);
        misjudgmentText.getPaint().setUnderlineText(true);
    }

    /**
     * Order matters here. loadingDialog must exist before loadAiAnalyze calls show(), and
     * bindViews must run before applyStyles and bindListeners, which dereference the bound views.
     */
    private void initialize() {
        apiSession = AppGlobals.getInstance();

        loadingDialog = new ProgressDialog(AppChatAiAnalyzeSheetActivity.this);
        loadingDialog.setMessage(getString(R.string.loading));

        chatId = getIntent().getStringExtra("chat_id");

        bindViews();

        applyStyles();
        bindListeners();

        // The first load uses the same 3-day window as the first period button.
        loadAiAnalyze(3);
    }

    /**
     * Used as the end action of the slide-down animation. The zero transition stops the default
     * exit animation from playing on top of the slide.
     */
    private void finishWithoutTransition() {
        finish();
        overridePendingTransition(0, 0);
    }

    private void onWithin3DaysClick(View view) {
        loadAiAnalyze(3);
    }

    private void onWithin7DaysClick(View view) {
        loadAiAnalyze(7);
    }

    private void onWithin30DaysClick(View view) {
        loadAiAnalyze(30);
    }

    private void onShareClick(View view) {
        // analysisText is blank before the first load finishes, and after an error or no-conflict
        // response, so sharing then only shows a toast.
        if (StringUtil.isBlank(analysisText)) {
            Toast.makeText(AppChatAiAnalyzeSheetActivity.this, "分析資料未載入完成", Toast.LENGTH_SHORT).show();

            return;
        }

        // Plain-text ACTION_SEND wrapped in a chooser, so the user picks the target app.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, analysisText);
        intent.setType("text/plain");
        startActivity(Intent.createChooser(intent, "AI分析報告"));
    }

    private void onMisjudgmentClick(View view) {
        // The status code passed through as sensitiveStatus is "2" for a misjudgment and "1" for a
        // resolved conflict.
        showConflictConfirm("誤判衝突", "確認此衝突為誤判？如確認，將會取消警示效果。", "2");
    }

    private void onResolvedConflictClick(View view) {
        showConflictConfirm("衝突已排除", "確認此衝突已排除？如確認，將會取消警示效果。", "1");
    }

    private void onCloseClick(View view) {
        dismissSheet();
    }

    /**
     * Tapping the dimmed area behind the sheet closes it the same way as the close icon.
     */
    private void onBackgroundClick(View view) {
        dismissSheet();
    }

    /**
     * Styles are set in code. The sheet gets a dark background with elevation, the three period
     * buttons get a white outlined style, and the resolved button gets a filled style.
     */
    private void applyStyles() {
        ViewStyler.with(this)
                .backgroundColor("#5F5F5F")
                .elevation(8f).cornerRadii(10f, 10f, 0f, 0f)
                .applyTo(sheetLayout);

        ViewStyler.with(this)
                .backgroundColor("#FFFFFF")
                .cornerRadius(10f).stroke(1f, "#007BA0")
                .padding(4f, 4f, 8f, 8f)
                .applyTo(new View[]{
                        within3DaysText,
                        within7DaysText,
                        within30DaysText
                });

        ViewStyler.with(this)
                .backgroundColor("#007BA0")
                .cornerRadius(10f)
                .padding(4f, 4f, 8f, 8f)
                .applyTo(resolvedConflictText);
    }

    private void bindListeners() {
        within3DaysText.setOnClickListener(view -> onWithin3DaysClick(view));
        within7DaysText.setOnClickListener(view -> onWithin7DaysClick(view));
        within30DaysText.setOnClickListener(view -> onWithin30DaysClick(view));
        shareText.setOnClickListener(view -> onShareClick(view));
        misjudgmentText.setOnClickListener(view -> onMisjudgmentClick(view));
        resolvedConflictText.setOnClickListener(view -> onResolvedConflictClick(view));
        closeImage.setOnClickListener(view -> onCloseClick(view));
        // constraint_bg is the background view whose alpha onCreate and dismissSheet animate.
        findViewById(R.id.constraint_bg).setOnClickListener(view -> onBackgroundClick(view));
    }

    /**
     * Slides the sheet down by its own height over 300 ms, accelerating, while the background
     * fades out in parallel. finish is only reached through the end action, so the activity stays
     * open until the slide completes.
     */
    private void dismissSheet() {
        View backgroundView = findViewById(R.id.constraint_bg);
        View sheetView = findViewById(R.id.linear_bg);

        sheetView.animate()
                .translationY(sheetView.getHeight())
                .setDuration(300)
                .setInterpolator(new AccelerateInterpolator())
                .withEndAction(() -> finishWithoutTransition())
                .start();

        backgroundView.animate()
                .alpha(0f)
                .setDuration(300)
                .start();
    }

    /**
     * With no flagged UUIDs from the last report, the user sees a notice and no request is made.
     * Otherwise the request runs only after the user confirms the dialog.
     */
    private void showConflictConfirm(String title, String message, String status) {
        if (sensitiveMessageUuids.length() == 0) {
            StyledDialogBuilder.with(AppChatAiAnalyzeSheetActivity.this)
                    .setTitle(getString(R.string.notice))
                    .setMessageText("該期間沒有衝突事件")
                    .show();

            return;
        }

        new ChatMessageDialog(AppChatAiAnalyzeSheetActivity.this, title, message, new ChatMessageDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                updateSensitiveStatus(status);
            }
        }).show();
    }

    /**
     * Shows the loading dialog and requests the conflict report for chatId and the given number of
     * days. The result replaces the shared fields and the text shown in aiAnalyzeText, and each
     * callback dismisses the dialog.
     */
    private void loadAiAnalyze(int days) {
        loadingDialog.show();

        String url = ChatUtils.buildChatUrl("message/r/conflict-report");

        JSONObject payload = new JSONObject();

        try {
            payload.put("chatUuid", chatId);
            payload.put("days", days);
        }
        catch (JSONException e) {
            // The exception is only logged, and the request still goes out with whatever keys were
            // put before it.
            AppLog.error(tag, e.toString());
        }

        new ApiRequest(AppGlobals.getInstance().getTargetUrlBase(), url)
                .setAccessToken(apiSession.getAccessToken())
                .setPayload(payload)
                .setPagingAndFields(0, 9999)
                .executeSyit("GET", new ApiRequest.ResultCallback() {
                    @Override
                    public void onSuccess(JSONArray output, JSONObject extra) {
                        AppLog.debug(tag, String.format("%s: extra = %s, results = %s", "getAiAnalyze", extra, output));

                        loadingDialog.dismiss();

                        JSONObject analysis = ChatUtils.firstObject(output, extra);

                        // An error flag of "1" clears both shared fields, so share and the status
                        // buttons behave as if nothing were loaded.
                        if ("1".equals(ChatUtils.optFirstString(analysis, "error"))) {
                            sensitiveMessageUuids = new JSONArray();
                            analysisText = "";

                            aiAnalyzeText.setText("AI 分析暫時無法使用，請稍後再試");

                            return;
                        }

                        // The UUID list is accepted under either the camelCase or the snake_case
                        // key, and falls back to an empty array when both are absent.
                        JSONArray uuids = analysis.optJSONArray("sensitiveMessageUuids");

                        if (uuids == null) {
                            uuids = analysis.optJSONArray("sensitive_message_uuids");
                        }

                        sensitiveMessageUuids = uuids == null ? new JSONArray() : uuids;

                        String description = ChatUtils.optFirstString(analysis, "description");
                        String conflictPeople = ChatUtils.optFirstString(analysis, "conflictPeople", "conflict_people");
                        String conflictCore = ChatUtils.optFirstString(analysis, "conflictCore", "conflict_core");
                        String advice = ChatUtils.optFirstString(analysis, "suggestion");

                        // The no-conflict case applies only when there are no flagged UUIDs and
                        // all four text fields are blank. sensitiveMessageUuids is already empty
                        // at this point, so the status buttons show the notice.
                        if (sensitiveMessageUuids.length() == 0
                                && StringUtil.isBlank(description)
                                && StringUtil.isBlank(conflictPeople)
                                && StringUtil.isBlank(conflictCore)
                                && StringUtil.isBlank(advice)) {
                            analysisText = "";
                            aiAnalyzeText.setText("該期間內沒有衝突事件");

                            return;
                        }

                        // The report has four labelled sections separated by blank lines, and a
                        // blank field still keeps its label. For example, description "A" with the
                        // other fields blank gives "事件概述：A", then blank lines, then the three
                        // other labels with nothing after them.
                        analysisText = "事件概述：" + description + "\n\n"
                                + "事件主角：" + conflictPeople + "\n\n"
                                + "衝突核心：" + conflictCore + "\n\n"
                                + "建議：" + advice;
                        aiAnalyzeText.setText(analysisText);
                    }

                    @Override
                    public void onError(String result) {
                        AppLog.debug(tag, String.format("%s: result = %s", "getAiAnalyze", result));

                        loadingDialog.dismiss();

                        StyledDialogBuilder.with(AppChatAiAnalyzeSheetActivity.this)
                                .setTitle(getString(R.string.error))
                                .setMessageText(result)
                                .show();
                    }
                });
    }

    /**
     * POSTs every UUID from the last report with the chosen status to the batch endpoint. Here the
     * JSON goes through setParams, unlike the setPayload used in loadAiAnalyze.
     */
    private void updateSensitiveStatus(String status) {
        loadingDialog.show();

        String url = ChatUtils.buildChatUrl("message/w/sensitive-status/batch");

        JSONObject payload = new JSONObject();

        try {
            payload.put("chatUuid", chatId);
            payload.put("messageUuids", sensitiveMessageUuids);
            payload.put("sensitiveStatus", status);
        }
        catch (JSONException e) {
            AppLog.error(tag, e.toString());
        }

        new ApiRequest(AppGlobals.getInstance().getTargetUrlBase(), url)
                .setAccessToken(apiSession.getAccessToken())
                .setParams(payload)
                .setPagingAndFields(0, 9999)
                .executeSyit("POST", new ApiRequest.ResultCallback() {
                    @Override
                    public void onSuccess(JSONArray output, JSONObject extra) {
                        AppLog.debug(tag, String.format("%s: extra = %s, results = %s", "setChatSensitiveStatus", extra, output));

                        loadingDialog.dismiss();

                        JSONObject result = ChatUtils.firstObject(output, extra);
                        // The count is taken from "applied" in the response when present,
                        // otherwise from the number of UUIDs sent. For example, 4 UUIDs sent and
                        // no applied field gives "已更新 4 筆衝突訊息".
                        String message = String.format("已更新 %d 筆衝突訊息",
                                result.has("applied") ? result.optInt("applied") : sensitiveMessageUuids.length());

                        StyledDialogBuilder.with(AppChatAiAnalyzeSheetActivity.this)
                                .setTitle(getString(R.string.notice))
                                .setMessageText(message)
                                .setConfirmButton(getString(R.string.confirm), view -> finish())
                                .show();
                    }

                    @Override
                    public void onError(String result) {
                        AppLog.debug(tag, String.format("%s: result = %s", "setChatSensitiveStatus", result));

                        loadingDialog.dismiss();

                        StyledDialogBuilder.with(AppChatAiAnalyzeSheetActivity.this)
                                .setTitle(getString(R.string.error))
                                .setMessageText(result)
                                .show();
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_chat_ai_analyze);

        View backgroundView = findViewById(R.id.constraint_bg);
        View sheetView = findViewById(R.id.linear_bg);

        // The background starts fully transparent so it can fade in together with the sheet.
        backgroundView.setAlpha(0f);

        // The posted runnable runs after layout, when getHeight returns the measured height. The
        // sheet is first pushed down by that height, then slides to 0 over 400 ms while the
        // background fades to full opacity.
        sheetView.post(() -> {
            sheetView.setTranslationY(sheetView.getHeight());

            sheetView.animate()
                    .translationY(0)
                    .setDuration(400)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();

            backgroundView.animate()
                    .alpha(1f)
                    .setDuration(400)
                    .start();
        });

        // initialize runs right after the animation is posted, so the loading dialog and the 3-day
        // request start while the sheet is still sliding in.
        initialize();
    }
}
