/*
 * A centered modal dialog that takes a registration number, looks it up through one of two
 * endpoints and passes the outcome to a SearchResultListener. The constructor inflates the binding
 * and stores its collaborators, then setupView sizes the window, styles the views and wires the
 * close and confirm buttons. Confirm checks the input, starts queryRecord and dismisses the dialog
 * at once. The request then carries on, with a separate ProgressDialog on the same context showing
 * until a callback runs. The legacyMode flag both picks the endpoint and decides whether the
 * receiving-school line is shown.
 */
package tw.com.gartavan.app.scss12.schapp.models.hmbook.after_school.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import app.common.ClmUtils;

import api.client.ApiRequest;

import app.core.AppGlobals;
import app.core.AppLog;

import app.ui.StyledDialogBuilder;
import app.ui.ViewStyler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.yunlinschapp.R;

import app.binding.LorneVexSightSearchDialog2;

public class LorneVexSightSearchDialog extends Dialog {
    private final String tag = "LorneVexSightSearchDialog";
    private Context context;
    private AppGlobals appConfig;
    private SearchResultListener listener;
    private LorneVexSightSearchDialog2 binding;
    /**
     * Created on the first showProgress call and reused after that; it is built on the context,
     * not on this dialog, so it stays up after dismiss() while the query runs.
     */
    private ProgressDialog progressDialog;


    /**
     * False when the two-argument constructor is used; when true, queryRecord calls the
     * lorneVexAuth endpoint and setupView may show schoolName.
     */
    private boolean legacyMode = false;
    private String schoolName = "";

    public LorneVexSightSearchDialog(Context context, SearchResultListener listener) {
       // Delegates with legacyMode false and an empty school name, so the school line stays hidden
       // and the newLorneVex endpoint is used.
       this(context, listener, false,"");
    }

    public LorneVexSightSearchDialog(Context context, SearchResultListener listener, boolean legacyMode, String schoolName) {
        super(context);
        // The binding must be inflated and set as content before setupView, because styling and
        // listener wiring read its views.
        binding = LorneVexSightSearchDialog2.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        this.context = context;
        this.appConfig = AppGlobals.getInstance();
        this.listener = listener;

        this.legacyMode = legacyMode;
        this.schoolName = schoolName;
        setupView();
    }
    //设置视图
    private void setupView(){
        // Back presses and outside taps do not close the dialog; only closeBtn or a successful
        // confirm does.
        setCancelable(false);
        Window window = getWindow();
        if(window != null) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // The width is 85% of the screen width, rounded; for example, 1080 px gives 918 px,
            // and the height follows the content.
            layoutParams.width = Math.round(appConfig.getScreenWidth() * 0.85f);
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            // A transparent window background lets the rounded white corners of contentLayout show
            // instead of a square frame.
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setAttributes(layoutParams);
            window.setGravity(Gravity.CENTER);
        }
        styleViews();
        bindListeners();

        // The school line is shown only in legacy mode and only when the name is not blank;
        // otherwise it keeps its layout visibility.
        if (!legacyMode) {
            return;
        }

        if (StringUtil.isBlank(schoolName)) {
            return;
        }

        binding.receiveSchoolText.setText(String.format("受理學校：%s", schoolName));
        binding.receiveSchoolText.setVisibility(View.VISIBLE);
    }
    //点击隐藏弹出窗
    private void onCancelClick(View view){
        dismiss();
    }
    //点击查询
    private void onConfirmClick(View view){
        // Whitespace-only input counts as blank: a prompt is shown, no request is sent and the
        // dialog stays open.
        if (StringUtil.isBlank(binding.noEditText.getText().toString())) {
            StyledDialogBuilder
                    .with(context)
                    .setMessageText("請輸入立案字號")
                    .show();
            return;
        }
        // The raw text is sent without trimming; it is read again in onSuccess to build the
        // no-result object.
        queryRecord(binding.noEditText.getText().toString());
        // Dismissing right after starting the query hides the form while the request is still
        // running.
        dismiss();
    }

    private void styleViews() {
        // Style content layout
        ViewStyler.with(context)
                .backgroundColor("#FFFFFF")
                .cornerRadius(8f)
                .applyTo(binding.contentLayout);

        // Style confirm button
        ViewStyler.with(context)
                .backgroundColor("#007BA0")
                .cornerRadius(4f)
                .padding(4f, 4f, 12f, 12f)
                .applyTo(binding.confirmBtn);

        // Style input field
        ViewStyler.with(context)
                .backgroundColors("#FFFFFF", "#E8E8E8")
                .cornerRadius(4f)
                .stroke(1f, "#F1F1F1")
                .pressedStroke(1f, "#F1F1F1")
                .paddingAll(8f)
                .applyTo(binding.noEditText);
    }

    private void bindListeners() {
        // Close button click listener
        binding.closeBtn.setOnClickListener(this::onCancelClick);

        // Confirm button click listener
        binding.confirmBtn.setOnClickListener(this::onConfirmClick);
    }

    private void showProgress(String message){
        if (progressDialog == null){
            progressDialog = new ProgressDialog(context);
        }
        // If a progress dialog is already showing, the new message is not applied.
        if (!progressDialog.isShowing()){
            progressDialog.setCancelable(false);
            progressDialog.setMessage(message);
            progressDialog.show();
        }
    }

    private void hideLoading(){
        // This can be called safely before showProgress has ever run.
        if (progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }
    private void queryRecord(String rec_no) {
        try {
            showProgress(context.getString(R.string.loading));
            JSONObject postData = new JSONObject();
            postData.put("rec_no", rec_no);

            String api;

            // 依模式選擇查詢 API
            if (legacyMode) {
                // Legacy mode uses the checkLorneVexSight route and the default mode uses
                // checkLorneVexSight2; both send the same rec_no payload.
                api = ClmUtils.buildUrl("b/clm2/{router}/{auth}/lorneVexAuth/r/checkLorneVexSight");
            } else {
                api = ClmUtils.buildUrl("b/clm2/{router}/{auth}/newLorneVex/r/checkLorneVexSight2");
            }

            new ApiRequest(
                    appConfig.getTargetUrlBase(),
                    api
            )
            .setPayload(postData)
            .setAccessToken(appConfig.getAccessToken())
            .executeRequest("GET", new ApiRequest.ResultCallback() {
                @Override
                public void onSuccess(JSONArray array, JSONObject object) {
                    AppLog.debug("API_SUCCESS", "checkLorneVexSight = " + array.toString());
                    // Only the first element is used. If the array has no object at index 0,
                    // result is null; the length() call in the try then throws and the exception
                    // is logged, so the listener is not called, but the progress dialog still
                    // closes.
                    JSONObject result = array.optJSONObject(0);
                    try {

                        JSONObject obj = new JSONObject();
                        // A non-empty result object is passed on as it is. An empty one is
                        // replaced by a new object that holds only rec_no from the input field, so
                        // empty is true exactly in that case.
                        if(result.length()>0){
                            obj = result;
                        }else{
                            obj.put("rec_no", binding.noEditText.getText().toString());
                        }
                        listener.onResult((result.length() == 0),obj);
                    } catch (Exception e) {
                        AppLog.debug(tag, e.toString());
                    }finally {
                        // In finally, the progress dialog closes even if the listener throws.
                        hideLoading();
                    }

                }
                @Override
                public void onError(String error) {
                    AppLog.debug("API_FAIL", "checkLorneVexSight = " + error);
                    // The progress dialog is hidden before the error dialog appears, so the two do
                    // not stack.
                    hideLoading();
                    StyledDialogBuilder.with(context)
                            .setTitle(context.getString(R.string.error))
                            .setMessageText(error)
                            .show();
                }
            });
        } catch (Exception e) {
            // Exceptions raised while building the payload or starting the request are only
            // printed, and no error dialog is shown.
            e.printStackTrace();
        }

    }
    /**
     * 搜索结果回调接口
     */
    public interface SearchResultListener {
        /**
         * 处理搜索结果
         *
         * @param empty 查询结果是否为空
         * @param result 查询结果数据，无结果时仅含 rec_no
         */
        void onResult(boolean empty, JSONObject result);
    }
}
