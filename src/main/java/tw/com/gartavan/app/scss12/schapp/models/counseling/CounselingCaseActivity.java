/*
 * Shows one student counseling case and lets a signer approve or return its forms. Startup fetches
 * the case detail and, unless the intent asks for approval mode, the grouped form list. Tapping a
 * group shows its records in the same RecyclerView. Tapping a record requests every record of that
 * group by index, so the Banner can page through them in list order. The mode field decides how
 * rows are bound and what Back does, while formList, the list adapter's records and the banner
 * pages are read by one shared position. Replies come back through onResultArray keyed by request
 * name, and a successful approve or return resets to mode 0.
 */
package tw.com.gartavan.app.scss12.schapp.models.counseling;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.youth.banner.Banner;
import com.youth.banner.adapter.BannerAdapter;
import com.youth.banner.indicator.CircleIndicator;
import com.youth.banner.listener.OnPageChangeListener;

import api.ApiRequest;

import app.core.AppGlobals;
import app.core.AppLog;
import core.JsonViewBuilder;

import app.core2.AccountManager;

import app.date.DateTools;

import app.listener.UploadResultListener;

import base.BaseActivity;

import headshot.PermissionChecker;

import user.UserInfo;

import views.SignFlowViews;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * Every request built below passes this activity as the listener. onResult handles a reply as an
 * error and shows its message, while onResultArray dispatches successful arrays by the request
 * name given when sending.
 */
public class CounselingCaseActivity extends BaseActivity implements UploadResultListener {

    /**
     * Keeps only the text after the last dot of the class name, so log lines are tagged
     * "CounselingCaseActivity" rather than with the full package path.
     */
    private final String logTag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);

    // 0:學生個人表單總數
    // 1:學生特定表單筆數
    // 2:單筆表單內容
    // 3:待簽核表單內容
    private int mode = 0;
    /**
     * Records in banner page order, one per getForm response; an empty response gives an empty
     * record so pages stay aligned with the list.
     */
    private List formList = new ArrayList();
    /**
     * Counts getForm replies in the current batch; the banner is filled only when it equals the
     * number of records in the list adapter, and it is reset to 0 before each batch.
     */
    private int loadedCount = 0;
    /**
     * Record position tapped in mode 1; once the batch is complete it chooses the first banner
     * page shown and whose sign info and approve status are drawn.
     */
    private int selectedPosition = 0;
    /**
     * Form code of the tapped record; updateApproveStatus only treats the "A" code specially.
     */
    private String formCode = "";

    private LinearLayout peopleDataLayout;
    private AlleTextView formNameView;
    private RecyclerView recyclerView;
    private ImageView leftButton;
    private ImageView rightButton;

    private AlleTextView titleView;
    private LinearLayout approveRecordLayout;
    AlleTextView approveStatusView;
    private LinearLayout functionLayout;
    private LinearLayout notApproveLayout;
    private LinearLayout approveLayout;
    /**
     * Pages are addressed through getCurrentItem() as indexes into both formList and the list
     * adapter's records, so a page must map one to one to a record position.
     */
    private Banner banner;
    private AlleTextView approveNowView;

    private AppGlobals appGlobals;
    private UserInfo presenter;
    private String mainUuid;
    private ProgressDialog progressDialog;
    private FormListAdapter listAdapter;
    private SignBannerAdapter bannerAdapter;

    // 將 item layout 的 RC 元件收斂成 ViewHolder，便於多表單記錄重用。
    class FormViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        ImageView iconImage;
        LinearLayout iconLayout;
        ImageView penImage;
        AlleTextView titleTextView;
        AlleTextView contentTextView;
        CardView countCardView;
        AlleTextView countTextView;

        FormViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.cardview);
            iconLayout = itemView.findViewById(R.id.linear_icon);
            iconImage = itemView.findViewById(R.id.img_icon);
            penImage = itemView.findViewById(R.id.img_pen);
            titleTextView = itemView.findViewById(R.id.tv_title);
            contentTextView = itemView.findViewById(R.id.tv_content);
            countCardView = itemView.findViewById(R.id.cardview_count);
            countTextView = itemView.findViewById(R.id.tv_count);
        }
    }

    /**
     * Binds rows from a single JSONArray whose meaning depends on the activity's mode: form groups
     * in mode 0, the records of one group in mode 1, and nothing in other modes.
     */
    public class FormListAdapter extends RecyclerView.Adapter {

        private final LayoutInflater inflater;
        private final int margin;

        /**
         * Starts as an empty array so getItemCount returns 0 before the first formList reply.
         */
        private JSONArray forms = new JSONArray();

        public FormListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            margin = (int) context.getResources().getDimension(R.dimen.margin);
        }

        @Override
        public int getItemCount() {
            return forms.length();
        }

        /**
         * Replaces the whole array and rebinds every row, so callers must set the activity mode
         * first for rows to bind with the right layout logic.
         */
        public void setForms(JSONArray forms) {
            this.forms = forms;
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            FormViewHolder viewHolder = (FormViewHolder) holder;

            // optJSONObject gives null for a missing or non-object entry, and the later optString
            // calls assume a real object here.
            JSONObject obj = forms.optJSONObject(position);
            String formName = obj.optString("form_name");
            boolean signWait = obj.optBoolean("sign_wait");
            // Reads the outer activity's mode on every bind, so rows rebound after a mode change
            // take the new branch.
            switch (mode) {
                case 0:
                    final JSONArray subList = obj.optJSONArray("sublist");
                    viewHolder.iconImage.setImageResource(R.drawable.icon_paper_white2);
                    // A group holding records that wait for this user's signature gets the pen
                    // icon and an orange background; every other group gets a blue background.
                    if (signWait)
                    {
                        viewHolder.penImage.setVisibility(View.VISIBLE);
                        viewHolder.iconLayout.setBackgroundColor(Color.parseColor("#fc8f3d"));
                    }
                    else
                    {
                        viewHolder.penImage.setVisibility(View.GONE);
                        viewHolder.iconLayout.setBackgroundColor(Color.parseColor("#007ba0"));
                    }
                    viewHolder.titleTextView.setText(formName);
                    viewHolder.contentTextView.setText("");
                    viewHolder.countCardView.setVisibility(View.VISIBLE);
                    // A group without a "sublist" shows a count of 0 instead of failing.
                    if (subList == null) {
                        viewHolder.countTextView.setText("0");
                    } else {
                        viewHolder.countTextView.setText(String.valueOf(subList.length()));
                    }

                    viewHolder.cardView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Empty or missing sublists ignore the tap, so mode 1 is never entered
                            // with an empty list.
                            if (subList != null && subList.length() > 0) {
                                setMode(1);
                                formNameView.setText(formName);
                                // This call resolves to the adapter's own setForms, swapping the
                                // rows in place for the group's records after mode 1 is set.
                                setForms(subList);
                            }
                        }
                    });
                    break;
                case 1:
                    String fillDate = obj.optString("fill_date");
                    String recStatus = obj.optString("rec_status");
                    String recStatusDesc = obj.optString("rec_status_desc");
                    String formJson = obj.optString("form_json");
                    String cslMainUuid = obj.optString("csl_main_uuid");
                    String formSubUuid = obj.optString("form_sub_uuid");
                    String currentFormCode = obj.optString("form_code");

                    viewHolder.iconImage.setImageResource(R.drawable.icon_paper_white4);
                    // With no fill date the title is just the form name; otherwise the date is
                    // reformatted and appended after a space.
                    if (fillDate.isEmpty()) {
                        viewHolder.titleTextView.setText(formName);
                    } else {
                        viewHolder.titleTextView.setText(String.format("%s %s", formName, DateTools.formatDate(fillDate, "YYY-MM-dd")));
                    }
                    if (signWait)
                    {
                        viewHolder.penImage.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        viewHolder.penImage.setVisibility(View.GONE);
                    }
                    // Status "1" is grey, "3" and "4" use a blue icon with green or red text, and
                    // "2" depends on the form code; any other value leaves whatever colors the
                    // recycled holder last had.
                    switch (recStatus) {
                        case "1":
                            viewHolder.contentTextView.setTextColor(Color.parseColor("#626262"));
                            viewHolder.iconLayout.setBackgroundColor(Color.parseColor("#9b9b9b"));
                            break;
                        case "2":
                            // For status "2", code "A" records use the same colors as status "3",
                            // while other codes get orange.
                            if ("A".equals(currentFormCode)) {
                                viewHolder.contentTextView.setTextColor(Color.parseColor("#3fb293"));
                                viewHolder.iconLayout.setBackgroundColor(Color.parseColor("#0e7ba0"));
                            } else {
                                viewHolder.contentTextView.setTextColor(Color.parseColor("#fc6b00"));
                                viewHolder.iconLayout.setBackgroundColor(Color.parseColor("#f4a265"));
                            }
                            break;
                        case "3":
                            viewHolder.contentTextView.setTextColor(Color.parseColor("#3fb293"));
                            viewHolder.iconLayout.setBackgroundColor(Color.parseColor("#0e7ba0"));
                            break;
                        case "4":
                            viewHolder.contentTextView.setTextColor(Color.parseColor("#e64b63"));
                            viewHolder.iconLayout.setBackgroundColor(Color.parseColor("#0e7ba0"));
                            break;
                    }
                    viewHolder.contentTextView.setText(recStatusDesc);
                    viewHolder.countCardView.setVisibility(View.GONE);

                    // Opens the banner view for this group. Every record in the list is requested,
                    // not only the tapped one, so the user can page between them.
                    viewHolder.cardView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            setMode(2);
                            formList = new ArrayList();
                            loadedCount = 0;
                            // The tapped position is captured when the row is bound; it becomes
                            // the first page shown once all replies arrive.
                            selectedPosition = position;
                            formCode = currentFormCode;

                            // Request i is tagged with i, so replies that return out of order can
                            // be sorted back into list order before the banner is filled.
                            for (int i = 0; i < listAdapter.getForms().length(); i++) {
                                JSONObject obj = listAdapter.getForms().optJSONObject(i);
                                loadForm(i, obj.optString("form_json"), obj.optString("csl_main_uuid"),
                                        obj.optString("form_sub_uuid"));
                            }
                        }
                    });
                    break;
                default:
                    break;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with the parent for layout params but not attached, as RecyclerView
            // requires.
            View itemView = inflater.inflate(R.layout.item_counseling6, parent, false);
            return new FormViewHolder(itemView);
        }

        public JSONArray getForms() {
            return forms;
        }
    }

    /**
     * Banner pages that each render one loaded form from its "json_view" string. The adapter also
     * updates the header and sign status for the selected page.
     */
    public class SignBannerAdapter extends BannerAdapter {
        private final LayoutInflater inflater;

        class SignItemHolder extends RecyclerView.ViewHolder {
            LinearLayout container;

            public SignItemHolder(View itemView) {
                super(itemView);
                container = itemView.findViewById(R.id.layout);
            }
        }

        public SignBannerAdapter(Context context) {
            // Starts with no pages; setItems supplies formList once every getForm reply has
            // arrived.
            super(new ArrayList<>());
            inflater = LayoutInflater.from(context);
        }

        @Override
        public SignItemHolder onCreateHolder(ViewGroup parent, int viewType) {
            View itemView = inflater.inflate(R.layout.item_counseling9, parent, false);
            return new SignItemHolder(itemView);
        }

        @Override
        public void onBindView(Object holder, Object data, int position, int size) {
            // Page data is always one of the JSONObject records placed in formList.
            renderItem((SignItemHolder) holder, (JSONObject) data, position, size);
        }

        /**
         * Rebuilds the page from scratch on each bind, so a recycled holder never shows the
         * previous form's views.
         */
        public void renderItem(SignItemHolder holder, JSONObject item, int position, int size) {
            try {
                String json_view = item.optString("json_view");

                // 清除舊內容後依 json_view 重建表單畫面。
                holder.container.removeAllViews();
                JsonViewBuilder jsonViewBuilder = new JsonViewBuilder(CounselingCaseActivity.this);
                // A missing "json_view" yields an empty string, which fails to parse here; the
                // page then stays blank because the old views were already removed.
                JSONObject json = new JSONObject(json_view);
                holder.container.addView(jsonViewBuilder.build(json));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void setItems(List items) {
            setDatas(items);
            notifyDataSetChanged();
        }

        // 依目前選取的表單更新標題、簽核狀態與功能按鈕顯示。
        public void updateSignInfo(int position) {
            // Reads the list row and the loaded form at the same position, so formList must
            // already be sorted and complete, as onResultArray ensures before calling this.
            JSONObject obj = listAdapter.getForms().optJSONObject(position);
            String formName = obj.optString("form_name");
            String fillDate = obj.optString("fill_date");
            boolean signWait = obj.optBoolean("sign_wait");
            // The loaded form supplies the sign flow, while the list row supplies the title, date
            // and sign_wait.
            JSONObject formData = (JSONObject) formList.get(position);
            JSONArray signFlow = formData.optJSONArray("sign_flow");
            if (signFlow == null) {
                signFlow = new JSONArray();
            }
            if (fillDate.isEmpty()) {
                titleView.setText(formName);
            } else {
                titleView.setText(String.format("%s %s", formName, DateTools.formatDate(fillDate, "YYY-MM-dd")));
            }

            // The first step whose sign_status is empty is the one still waiting; only that step
            // is shown.
            JSONObject pending_signer = new JSONObject();
            for (int i = 0; i < signFlow.length(); i++) {
                JSONObject item = signFlow.optJSONObject(i);
                if (item != null && "".equals(item.optString("sign_status"))) {
                    pending_signer = item;
                    break;
                }
            }
            // When no step is waiting, the last step is shown instead. For example, with steps of
            // status "1" and "0", the second step is shown as returned.
            if (pending_signer.length() == 0 && signFlow.length() > 0) {
                pending_signer = signFlow.optJSONObject(signFlow.length() - 1);
            }

            // An empty or missing sign flow falls through to the record's status description.
            if (pending_signer.length() > 0)
            {
                // Position name and teacher name are joined with no separator, then a space and
                // the status label follow.
                String approveText = String.format("%s%s ", pending_signer.optString("sign_posname"), pending_signer.optString("sign_teaname"));
                String sign_status = pending_signer.optString("sign_status");
                // Empty status means signing is in progress, "0" returned and "1" signed; any
                // other value adds no label.
                switch (sign_status)
                {
                    case "":
                        approveText += "簽核中  ";
                        break;
                    case "0":
                        approveText += "已退回  ";
                        break;
                    case "1":
                        approveText += "已簽核  ";
                        break;
                }

                SpannableString approveString = new SpannableString(approveText);
                ForegroundColorSpan color = new ForegroundColorSpan(Color.parseColor("#fc6b00"));
                // The orange color covers the whole string, including the trailing spaces.
                approveString.setSpan(color, 0, approveString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE );

                // The pen icon is added only when the shown step is still waiting and the record
                // waits for this user.
                if ("".equals(sign_status) && signWait)
                {
                    Bitmap bitmap = PermissionChecker.scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_pen_orange2), (int) getResources().getDimension(R.dimen.pic_size_half));
                    ImageSpan imgSpan = new ImageSpan(CounselingCaseActivity.this, bitmap, ImageSpan.ALIGN_BASELINE);
                    // Each label ends in two spaces, so covering the last character puts the icon
                    // one space after the label without hiding any text.
                    approveString.setSpan(imgSpan,approveText.length()-1,approveText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                }

                approveStatusView.setText(approveString);
            }
            else
            {
                // Falls back to an empty object so a missing row shows empty text instead of
                // failing.
                JSONObject form = listAdapter.getForms().optJSONObject(position);
                if (form == null) {
                    form = new JSONObject();
                }
                approveStatusView.setText(form.optString("rec_status_desc"));
            }

            // Approve and return buttons appear only for records waiting on this user, and they
            // are hidden again when paging to one that is not.
            if (signWait) {
                functionLayout.setVisibility(View.VISIBLE);
            } else {
                functionLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows either a "submitted to" note or the sign-record link for the given loaded form. It is
     * called by the arrow buttons and once after a batch loads.
     */
    private void updateApproveStatus(JSONObject formData) {
        JSONArray item = formData.optJSONArray("sign_flow");
        // Only code "A" forms whose student info has rec_status "2" hide the record link; every
        // other form shows it.
        if ("A".equals(formCode)) {
            JSONObject stdinfo = formData.optJSONObject("stdinfo");
            if (stdinfo != null && "2".equals(stdinfo.optString("rec_status"))) {
                approveNowView.setVisibility(View.VISIBLE);
                if (item != null && item.length() > 0) {
                    // The note names the first flow step's "pos_name"; with an empty flow it keeps
                    // its previous text.
                    approveNowView.setText(String.format("已提交至%s", item.optJSONObject(0).optString("pos_name")));
                }
                // INVISIBLE rather than GONE keeps the link's space, so the layout does not shift
                // between pages.
                approveRecordLayout.setVisibility(View.INVISIBLE);
            } else {
                approveNowView.setVisibility(View.INVISIBLE);
                approveRecordLayout.setVisibility(View.VISIBLE);
            }
        } else {
            approveNowView.setVisibility(View.INVISIBLE);
            approveRecordLayout.setVisibility(View.VISIBLE);
        }
    }





    /**
     * Views must be bound before the adapters and listeners are attached, and the adapters must
     * exist before setMode, because mode 0 calls listAdapter.setForms.
     */
    private void initView() {
        // 先建立 API 與登入資訊，再綁定畫面並設定列表與輪播。
        appGlobals = AppGlobals.getInstance();
        presenter = AccountManager.getInstance(this).getCurrentUser();
        progressDialog = new ProgressDialog(this);

        bindViews();
        setListeners();
        setupNavigationBar();

        listAdapter = new FormListAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(listAdapter);

        bannerAdapter = new SignBannerAdapter(this);
        // Auto looping is turned off so pages only change through swipes, the arrow buttons or
        // setCurrentItem.
        banner.setAdapter(bannerAdapter, false)
                .addBannerLifecycleObserver(this)
                .setIndicator(new CircleIndicator(this))
                .isAutoLoop(false)
                .setBannerGalleryEffect(0, 0)
                .removeIndicator()
        ;

        // The case uuid from the launching intent is reused by every later formList request.
        mainUuid = getIntent().getStringExtra("uuid");

        // The detail request is sent in every mode, so the header row appears in approval mode as
        // well.
        loadDetail(mainUuid);

        // Approval mode shows the function buttons without loading the form list.
        if (getIntent().getBooleanExtra("approve", false)) {
            setMode(3);
        } else {
            setMode(0);
        }
    }

    /**
     * Has the View signature so it can be passed as the navigation button's click handler.
     */
    private void onBackClicked(View sourceView) {
        goBack();
    }

    // 進行退回，功能為點選退回動作後會跳出一個視窗需要輸入退回理由並點擊確認退回按鈕。
    private void showRejectDialog() {

        View dialogLayout;
        AlleTextView alleTextViewTitle;
        ImageView imageViewCancel;
        LinearLayout linear;
        CardView cardviewCancel;
        AlleTextView alleTextViewCancel;
        CardView cardviewConfirm;
        AlleTextView alleTextViewConfirm;

        // Inflated without a parent because the AlertDialog hosts the view.
        dialogLayout = LayoutInflater.from(this).inflate(R.layout.dialog_counseling, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(dialogLayout);
        AlertDialog dialog = builder.create();


        alleTextViewTitle = (AlleTextView) dialogLayout.findViewById(R.id.tv_title);
        imageViewCancel = (ImageView) dialogLayout.findViewById(R.id.img_cancel);
        linear = (LinearLayout) dialogLayout.findViewById(R.id.linear);
        cardviewCancel = (CardView) dialogLayout.findViewById(R.id.cardview_cancel);
        alleTextViewCancel = (AlleTextView) dialogLayout.findViewById(R.id.tv_cancel);
        cardviewConfirm = (CardView) dialogLayout.findViewById(R.id.cardview_confirm);
        alleTextViewConfirm = (AlleTextView) dialogLayout.findViewById(R.id.tv_confirm);

        alleTextViewTitle.setText("退回原因");
        alleTextViewCancel.setText("取消");
        alleTextViewConfirm.setText("確定退回");

        // Both the list row and the loaded form are taken at the current banner page; callers
        // check beforehand that this page exists in formList.
        final JSONObject form = listAdapter.getForms().optJSONObject(banner.getCurrentItem());
        JSONObject obj = (JSONObject) formList.get(banner.getCurrentItem());
        JSONArray sight_flow = obj.optJSONArray("sign_flow");
        if (sight_flow == null) {
            sight_flow = new JSONArray();
        }

        // The step to return is the first one still waiting; its "step" number is sent with the
        // return.
        JSONObject pending_signer = new JSONObject();
        for (int i = 0; i < sight_flow.length(); i++)
        {
            JSONObject item = sight_flow.optJSONObject(i);
            if (item != null && "".equals(item.optString("sign_status"))) {
                pending_signer = item;
                break;
            }
        }
        final JSONObject final1 = pending_signer;
        // With no row or no waiting step, the dialog is never shown and only a toast appears.
        if (form.length() !=0 && pending_signer.length() != 0 ) {
            int padding = (int) getResources().getDimension(R.dimen.margin);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(padding, padding ,padding ,padding);

            // The reason box is created in code and appended to the dialog's shared container, so
            // the same dialog layout also serves the sign history.
            EditText retInfo = new EditText(this);
            retInfo.setHint("輸入退回原因...");
            retInfo.setTextSize(12);
            retInfo.setLines(10);
            retInfo.setGravity(Gravity.TOP);
            // Limits the reason to 60 characters as it is typed.
            retInfo.setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(60)
            });
            retInfo.setLayoutParams(params);
            retInfo.setBackgroundResource(R.drawable.pub_btn_grey_stroke9);

            linear.addView(retInfo);

            imageViewCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            cardviewCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            final EditText final2 = retInfo;

            cardviewConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sign tag "0" marks a return; its reply arrives as "setCslmainflow_0".
                    updateSign(form.optString("form_sub_uuid"), form.optString("form_json"),"0",final2.getText().toString(), final1.optInt("step"));
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
        else
        {
            Toast.makeText(CounselingCaseActivity.this, "資料異常", Toast.LENGTH_SHORT).show();
        }
    }

    // 顯示此表單的簽核紀錄。
    private void showSignFlowList(JSONArray signFlow) {

        View dialogLayout;
        AlleTextView alleTextViewTitle;
        ImageView imageViewCancel;
        LinearLayout linear;
        CardView cardviewCancel;
        AlleTextView alleTextViewCancel;
        CardView cardviewConfirm;
        AlleTextView alleTextViewConfirm;

        dialogLayout = LayoutInflater.from(this).inflate(R.layout.dialog_counseling, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(dialogLayout);
        AlertDialog dialog = builder.create();


        alleTextViewTitle = (AlleTextView) dialogLayout.findViewById(R.id.tv_title);
        imageViewCancel = (ImageView) dialogLayout.findViewById(R.id.img_cancel);
        linear = (LinearLayout) dialogLayout.findViewById(R.id.linear);
        cardviewCancel = (CardView) dialogLayout.findViewById(R.id.cardview_cancel);
        alleTextViewCancel = (AlleTextView) dialogLayout.findViewById(R.id.tv_cancel);
        cardviewConfirm = (CardView) dialogLayout.findViewById(R.id.cardview_confirm);
        alleTextViewConfirm = (AlleTextView) dialogLayout.findViewById(R.id.tv_confirm);

        // Shows the history only: the confirm button is hidden and the cancel button reads close.
        alleTextViewTitle.setText("簽核歷程");
        alleTextViewCancel.setText("關閉");
        cardviewConfirm.setVisibility(View.GONE);

        // A null flow opens the dialog with no entries.
        if (signFlow != null) {
            boolean is_waiting = true;

            // Only the first step with an empty status is drawn as waiting; later empty steps are
            // drawn as ordinary entries.
            for (int i = 0; i < signFlow.length(); i++) {
                JSONObject item = signFlow.optJSONObject(i);
                if (item.optString("sign_status").isEmpty() && is_waiting) {
                    View flowItem = SignFlowViews.createFlowItem(this, item, i, true);
                    is_waiting = false;
                    linear.addView(flowItem);
                } else {
                    View flowItem = SignFlowViews.createFlowItem(this, item, i, false);
                    linear.addView(flowItem);
                }
            }
        }

        imageViewCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        cardviewCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();

    }

    // 綁定畫面元件，之後需呼叫到的地方功能不同，統一在這做個 reference 方便使用。
    private void bindViews() {
        peopleDataLayout = findViewById(R.id.linear_peo_data);
        formNameView = findViewById(R.id.tv_form_name);
        recyclerView = findViewById(R.id.recyclerView);
        leftButton = findViewById(R.id.img_left);
        rightButton = findViewById(R.id.img_right);
        titleView = findViewById(R.id.tv_title);
        approveRecordLayout = findViewById(R.id.linear_approve_record);
        approveStatusView = findViewById(R.id.tv_approve);
        functionLayout = findViewById(R.id.linear_function);
        notApproveLayout = findViewById(R.id.linear_not_approve);
        approveLayout = findViewById(R.id.linear_approve);
        banner = findViewById(R.id.banner);
        approveNowView = findViewById(R.id.tv_approve_now);
    }

    private void setListeners() {
        // One listener serves all five controls and branches on the clicked view's id.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.img_left:
                        // The page is changed first, so the approve status is read for the new
                        // page.
                        banner.setCurrentItem(banner.getCurrentItem() - 1);
                        updateApproveStatus((JSONObject) formList.get(banner.getCurrentItem()));
                        break;
                    case R.id.img_right:
                        banner.setCurrentItem(banner.getCurrentItem() + 1);
                        updateApproveStatus((JSONObject) formList.get(banner.getCurrentItem()));
                        break;
                    case R.id.linear_approve_record:
                        try {
                            JSONObject obj = (JSONObject) formList.get(banner.getCurrentItem());
                            showSignFlowList(obj.optJSONArray("sign_flow"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case R.id.linear_not_approve:
                        // Guards against acting before the batch loads, when formList is shorter
                        // than the banner position.
                        if (banner.getCurrentItem() >= formList.size()) {
                            Toast.makeText(CounselingCaseActivity.this, "資料異常", Toast.LENGTH_SHORT).show();
                            break;
                        }
                        showRejectDialog();
                        break;
                    case R.id.linear_approve:
                        if (banner.getCurrentItem() >= formList.size()) {
                            Toast.makeText(CounselingCaseActivity.this, "資料異常", Toast.LENGTH_SHORT).show();
                            break;
                        }
                        // Asks for confirmation; nothing is sent until the positive button is
                        // pressed.
                        new AlertDialog.Builder(CounselingCaseActivity.this)
                                .setTitle((R.string.notice))
                                .setMessage("確定通過?")
                                .setCancelable(true)
                                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int which) {
                                        // The page is read again inside the callback, so it
                                        // reflects the page at confirm time.
                                        final JSONObject form = listAdapter.getForms().optJSONObject(banner.getCurrentItem());
                                        JSONObject tempForm = (JSONObject) formList.get(banner.getCurrentItem());
                                        JSONArray sight_flow = tempForm.optJSONArray("sign_flow");
                                        if (sight_flow == null) {
                                            sight_flow = new JSONArray();
                                        }

                                        JSONObject pending_signer = new JSONObject();
                                        for (int i = 0; i < sight_flow.length(); i++)
                                        {
                                            JSONObject item = sight_flow.optJSONObject(i);
                                            if (item != null && "".equals(item.optString("sign_status"))) {
                                                pending_signer = item;
                                                break;
                                            }
                                        }
                                        final JSONObject final1 = pending_signer;
                                        // Sign tag "1" marks approval with an empty reason; its
                                        // reply arrives as "setCslmainflow_1".
                                        if (form.length() > 0 && pending_signer.length() > 0) {
                                            updateSign(form.optString("form_sub_uuid"), form.optString("form_json"),"1","", final1.optInt("step"));
                                        }
                                        else
                                        {
                                            Toast.makeText(CounselingCaseActivity.this, "資料異常", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                })
                                .setNegativeButton(R.string.cancel, null)
                                .show();
                        break;
                }
            }
        };
        // The listener is attached here once, so the views must already be bound by bindViews.
        leftButton.setOnClickListener(listener);
        rightButton.setOnClickListener(listener);
        approveRecordLayout.setOnClickListener(listener);
        notApproveLayout.setOnClickListener(listener);
        approveLayout.setOnClickListener(listener);
        // Each page change redraws the header and sign status for the new page; the approve status
        // is refreshed only by the arrow buttons.
        banner.addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                bannerAdapter.updateSignInfo(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });
    }

    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView(NavigationBar.createButton(
                this,
                R.drawable.icon_chevron_left,
                null,
                null,
                -1,
                this::onBackClicked
        ));
        navigationBar.setTitle("學生輔導工作");
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fg = fm.beginTransaction();
        // Adds the bar the first time and replaces it if a fragment already occupies the
        // container, so two bars never stack.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            fg.add(R.id.modeltopLayout, navigationBar);
            // commitAllowingStateLoss lets the commit go through even if the activity state has
            // already been saved.
            fg.commitAllowingStateLoss();
        } else {
            fg.replace(R.id.modeltopLayout, navigationBar);
            fg.commitAllowingStateLoss();
        }
    }

    // 切換畫面模式並調整各區塊的顯示。
    private void setMode(int mode) {
        // Stored before the view changes, because setForms triggers binds that read this field.
        this.mode = mode;
        switch (mode) {
            case 0:
                // Mode 0 clears the rows and fetches a fresh list, which is how a successful
                // approve or return refreshes the screen.
                listAdapter.setForms(new JSONArray());
                formNameView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                loadFormList(mainUuid);
                break;
            case 1:
                formNameView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.VISIBLE);
                break;
            case 2:
                // Clears the old pages before the new batch of getForm requests is sent.
                bannerAdapter.setItems(new ArrayList<>());
                formNameView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.GONE);
                functionLayout.setVisibility(View.GONE);
                break;
            case 3:
                formNameView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.GONE);
                // Approval mode shows the approve and return buttons directly.
                functionLayout.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Not cancelable, so the user must press confirm to dismiss.
     */
    private void showMessageDialog(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    @Override
    public void onResult(JSONObject json, String action) {
        try {
            progressDialog.dismiss();

            String error_message = getString(R.string.unkoown_error);
            if (json.has("message")) {
                error_message = json.getString("message");
            }

            // Drops everything up to the first colon; with no colon indexOf gives -1 and the whole
            // text stays. For example, "E1:timeout" becomes "timeout".
            int endOfIndex = error_message.indexOf(":");
            error_message = error_message.substring(endOfIndex + 1);

            showMessageDialog(getString(R.string.error), error_message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResultArray(JSONArray array, String apiName, JSONObject extra) throws JSONException {
        // Logs every successful reply with its name, data and extra.
        AppLog.debug(logTag, "ApiName = " + apiName + ", para = " + array + ", extra = " + extra);
        switch (apiName) {
            case "formList":
                // Rows bind under whatever mode is current, which is 0 after setMode(0).
                listAdapter.setForms(array);
                break;
            case "getDetail":
                // An empty reply adds nothing; each reply appends another row to the header.
                if (array.length() > 0) {
                    peopleDataLayout.addView(SignFlowViews.createRecordItem(this, array.optJSONObject(0)));
                }
                break;
            default:
                // Indexed form replies are named "getForm_" plus the record position, so they
                // cannot be matched by a fixed case.
                if (apiName.startsWith("getForm")) {
                    // Every getForm response counts, even an empty one, so the banner is filled
                    // once the last request returns; empty responses add an empty page so pages
                    // stay aligned with the list.
                    loadedCount += 1;
                    {
                        // An empty reply still adds a page, so the page count matches the list
                        // count.
                        JSONObject formData = array.length() > 0 ? array.optJSONObject(0) : new JSONObject();
                        String temp_array[] = apiName.split("_");
                        // The number after the underscore is the position passed to loadForm; for
                        // example, "getForm_2" stores index 2.
                        formData.put("index", Integer.parseInt(temp_array[1]));
                        formList.add(formData);
                    }
                    // Only the last reply of the batch fills the banner, whatever order the
                    // replies came in.
                    if (loadedCount == listAdapter.getForms().length()) {
                        // Sorting by index restores list order. For replies that arrive as 2, 0,
                        // 1, the pages become 0, 1, 2.
                        Collections.sort(formList, new Comparator() {
                            public int compare(Object a, Object b) {
                                JSONObject objA = (JSONObject) a;
                                JSONObject objB = (JSONObject) b;
                                return objA.optInt("index") - objB.optInt("index");
                            }
                        });
                        bannerAdapter.setItems(formList);
                        // Draws the state for the tapped record and jumps to it without animation.
                        updateApproveStatus((JSONObject) formList.get(selectedPosition));
                        banner.setCurrentItem(selectedPosition, false);
                        bannerAdapter.updateSignInfo(selectedPosition);
                    }
                }
                break;
            // Reply to a return; a "value" above 0 means success.
            case "setCslmainflow_0":
                // 設定退回處理
                int statusResponse = array.optJSONObject(0).optInt("value");
                if (statusResponse > 0) {
                    Toast.makeText(CounselingCaseActivity.this, "退回成功", Toast.LENGTH_SHORT).show();
                    setMode(0);
                } else {
                    // The server's "msg" in extra is shown if present; otherwise a generic failure
                    // text.
                    String message = extra.has("msg") ? extra.optString("msg") : "退回失敗";
                    showMessageDialog(getString(R.string.notice), message);
                }
                break;
            // Reply to an approval, handled the same way as a return but with its own texts.
            case "setCslmainflow_1":
                // 設定審核處理
                int status_no = array.optJSONObject(0).optInt("value");
                if (status_no > 0) {
                    Toast.makeText(CounselingCaseActivity.this, "審核成功", Toast.LENGTH_SHORT).show();
                    // 重新刷新頁面,回到主頁面
                    setMode(0);
                } else {
                    String message = extra.has("msg") ? extra.optString("msg") : "審核失敗";
                    showMessageDialog(getString(R.string.notice), message);
                }
                break;
        }

    }

    /**
     * The reply arrives in onResultArray as "formList".
     */
    protected void loadFormList(String uuid) {
        JSONObject s = new JSONObject();
        try {
            s.put("keyword", "formList");
            s.put("main_uuid", uuid);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiRequest req = new ApiRequest(this);
        req.send("formList", appGlobals.getTargetUrlBase(), s, appGlobals.getAccessToken());
    }

    /**
     * The reply arrives as "getDetail" and adds a header row.
     */
    protected void loadDetail(String uuid) {
        JSONObject s = new JSONObject();
        try {
            s.put("keyword", "getDetail");
            s.put("main_uuid", uuid);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiRequest req = new ApiRequest(this);
        req.send("getDetail", appGlobals.getTargetUrlBase(), s, appGlobals.getAccessToken());
    }

    /**
     * The index becomes the name suffix, so onResultArray can restore list order.
     */
    protected void loadForm(int index, String formJson, String cslMainUuid, String cslUuid) {
        JSONObject s = new JSONObject();
        try {
            s.put("keyword", "getForm");
            s.put("form_json", formJson);
            s.put("cslMainUuid", cslMainUuid);
            s.put("cslUuid", cslUuid);
            // The code is chosen by substring: "B2" is checked first, so text containing both
            // sends B2, and text containing neither sends no form_code.
            if (formJson.contains("B2")) {
                s.put("form_code", "B2");
            }
            else if (formJson.contains("C2")) {
                s.put("form_code", "C2");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiRequest req = new ApiRequest(this);
        // sendIndexed is used with the suffixed name, which onResultArray later splits on the
        // underscore.
        req.sendIndexed("getForm_" + index, appGlobals.getTargetUrlBase(), s, appGlobals.getAccessToken());
    }

    /**
     * Sends one sign decision for a record: sign_tag "0" returns it with the reason, "1" approves
     * it, and step names the flow step being signed.
     */
    protected void updateSign(String cslUuid, String cslForm, String signTag, String retInp, int step) {
        JSONObject s = new JSONObject();
        try {
            s.put("keyword", "updateSign");
            s.put("csl_uuid", cslUuid);
            s.put("csl_form", cslForm);
            s.put("sign_tag", signTag);
            s.put("retinp", retInp);
            JSONObject signObj = new JSONObject();
            signObj.put("step", step);
            s.put("signObj", signObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiRequest req = new ApiRequest(this);
        // The reply name embeds the sign tag, so approve and return replies reach separate cases
        // in onResultArray.
        req.sendAction("setCslmainflow_" + signTag, appGlobals.getTargetUrlBase(), s, appGlobals.getAccessToken());
    }

    /**
     * Steps back one mode (2 to 1, 1 to 0); mode 0 and approval mode 3 close the activity.
     */
    public void goBack() {
        if (mode != 0 && mode != 3) {
            setMode(mode - 1);
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_counseling_case);
        AppGlobals.getInstance().pushActivity(this);

        initView();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
