package tw.com.gartavan.app.scss12.schapp.models.leave_agent_new;

import android.app.AlertDialog;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import com.google.android.flexbox.FlexboxLayout;

import api.ApiResultHelper;
import base.BaseActivity;
import app.download.DownloadCallback;
import app.listener.UploadResultListener;
import app.core.AppLog;
import widget.FlowViewHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.flowLayout.TagAdapter;
import tw.com.gartavan.app.scss12.schapp.tools.flowLayout.TagFlowLayout;

public class NewLeaveAgentApply2 extends BaseActivity implements UploadResultListener, DownloadCallback {

    private final String[] c14Options;
    private final String[] abroadOptions;

    private LinearLayout contentLayout, substituteLayout, abroadLayout;
    private AlleTextView confirmButton, dateText2, abroadText, macReportLabelText, macReportRequiredText;
    private CheckBox fullDayCheck, checkBox, supplyCheckBox;
    private AlertDialog dialog;
    private EditText placeEdit, abroadMemoEdit;

    private List cardSelections;
    private SubstituteAdapter adapter;
    private FlexboxLayout attachFlex;
    private HashMap attachmentMap;

    private JSONArray cycleDates, cacheArray;
    private String amDetachHour, remarkText, ctcSelection, c14Selection;
    private int loadedCount;

    /**
     * Builds the tag list for one section type and attaches an adapter that draws each tag and
     * records taps for that type. An unknown type gets an empty list.
     */
    private void bindTagLayout(TagFlowLayout layout, String type) {
        String[] tags;

        List list = new ArrayList();

        switch (type) {
            case "ctc":
                tags = null;
                // For "ctc" the list is cardSelections itself rather than a copy made here.
                list = cardSelections;
                break;
            case "c14":
                // Arrays.asList returns a fixed-size list, so its contents are copied into an
                // ArrayList.
                List l = new ArrayList(Arrays.asList(c14Options));

                tags = null;
                list.addAll(l);
                break;
            case "abroad_place":
                List alist = new ArrayList(Arrays.asList(abroadOptions));

                tags = null;
                list.addAll(alist);
                break;
            case "req_supply":
                JSONArray requiredErr = ApiResultHelper.getReqSupplyOptions();
                // Labels are copied in array order, so a tag's position equals its index in the
                // supply options array. An entry without "label" becomes an empty string.
                tags = new String[requiredErr.length()];

                for (int i = 0; i < requiredErr.length(); ++i) {
                    tags[i] = requiredErr.optJSONObject(i).optString("label");
                }
                List asList = new ArrayList(Arrays.asList(tags));
                list.addAll(asList);

                break;
            default:
                tags = null;
                break;
        }

        TagAdapter<String> tagAdapter = new TagAdapter<String>(list) {
            @Override
            public View getView(FlowViewHolder parent, int position, String s) {
                return createItemView(parent, position, s);
            }

            @Override
            public void onSelected(int position, View view) {
                super.onSelected(position, view);
                // "ctc" toggles a name in or out, so several substitutes can be chosen. The other
                // types store only the tapped position, so one choice is kept per type.
                switch (type) {
                    case "ctc":
                        // The position is mapped to a name through ctcArray, so ctcArray must list
                        // names in the same order as the "ctc" tags.
                        String person = ((String) NewLeaveAgentApply2.accessCtcArray(NewLeaveAgentApply2.this).get(position));
                        if (NewLeaveAgentApply2.accessCtcIndex(NewLeaveAgentApply2.this).contains(person)) {
                            NewLeaveAgentApply2.accessCtcIndex(NewLeaveAgentApply2.this).remove(person);
                        } else {
                            NewLeaveAgentApply2.accessCtcIndex(NewLeaveAgentApply2.this).add(person);
                        }

                        AppLog.debug(NewLeaveAgentApply2.accessTag(NewLeaveAgentApply2.this),
                                "ctcArray = " + NewLeaveAgentApply2.accessCtcArray(NewLeaveAgentApply2.this));
                        AppLog.debug(NewLeaveAgentApply2.accessTag(NewLeaveAgentApply2.this),
                                "ctcIndex = " + NewLeaveAgentApply2.accessCtcIndex(NewLeaveAgentApply2.this));
                        break;
                    case "c14":
                        NewLeaveAgentApply2.accessSetTempC14Index(NewLeaveAgentApply2.this, position);
                        break;
                    case "abroad_place":
                        NewLeaveAgentApply2.accessSetAbroadDays(NewLeaveAgentApply2.this, position);
                        NewLeaveAgentApply2.accessSetAbroadPlaceIndex(NewLeaveAgentApply2.this, position);
                        break;
                    case "req_supply":
                        NewLeaveAgentApply2.accessSetTempReqSupplyIndex(NewLeaveAgentApply2.this, position);
                        break;
                }
                // The selection state must be stored before this redraw, because createItemView
                // reads it to pick each tag's style.
                notifyDataChanged();
            }

            public View createItemView(FlowViewHolder parent, int position, String s) {
                View view = NewLeaveAgentApply2.accessInflater(NewLeaveAgentApply2.this)
                        .inflate(tw.com.gartavan.app.scss12.yunlinschapp.R.layout.item_type1, parent, false);
                LinearLayout layout = view.findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.layout);
                ImageView imageView = view.findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.img);
                AlleTextView txt = view.findViewById(com.youth.banner.R.id.text);
                txt.setText(s);
                // Drawing the selected c14 tag also writes form data and toggles panels. The first
                // option sets "c14" to "1" and hides the required-file panel. Any other option
                // sets "0", hides the report panel and shows the required-file panel. This runs on
                // every redraw, not only on a tap.
                if (type.equals("c14") && NewLeaveAgentApply2.accessC14Index(NewLeaveAgentApply2.this) == position) // select c14 hour item
                {
                    txt.setTextColor(Color.parseColor("#ffffff"));
                    layout.setBackgroundResource(tw.com.gartavan.app.scss12.yunlinschapp.R.drawable.pub_btn_green_stroke);
                    imageView.setVisibility(View.VISIBLE);
                    try {
                        if (NewLeaveAgentApply2.accessC14Index(NewLeaveAgentApply2.this) == 0) {
                            NewLeaveAgentApply2.accessFormData(NewLeaveAgentApply2.this).put("c14", "1");
                            NewLeaveAgentApply2.accessReqFilePanel(NewLeaveAgentApply2.this).setVisibility(View.GONE);
                            NewLeaveAgentApply2.accessTriggerReset(NewLeaveAgentApply2.this);

                        } else {
                            NewLeaveAgentApply2.accessFormData(NewLeaveAgentApply2.this).put("c14", "0");

                            NewLeaveAgentApply2.accessReportPanel(NewLeaveAgentApply2.this).setVisibility(View.GONE);
                            NewLeaveAgentApply2.accessReqFilePanel(NewLeaveAgentApply2.this).setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (type.equals("abroad_place") && NewLeaveAgentApply2.accessSelectedAbroadIndex(NewLeaveAgentApply2.this) == position) // select abroad place
                {
                    txt.setTextColor(Color.parseColor("#ffffff"));
                    layout.setBackgroundResource(tw.com.gartavan.app.scss12.yunlinschapp.R.drawable.pub_btn_green_stroke);
                    imageView.setVisibility(View.VISIBLE);
                } else if (type.equals("ctc") && NewLeaveAgentApply2.accessCtcIndex(NewLeaveAgentApply2.this)
                        .contains(NewLeaveAgentApply2.accessCtcArray(NewLeaveAgentApply2.this).get(position))) // select substitute item
                {
                    txt.setTextColor(Color.parseColor("#ffffff"));
                    layout.setBackgroundResource(tw.com.gartavan.app.scss12.yunlinschapp.R.drawable.pub_btn_green_stroke);
                    imageView.setVisibility(View.VISIBLE);
                } else if (type.equals("req_supply") && NewLeaveAgentApply2.accessReqSupplyIndex(NewLeaveAgentApply2.this) == position) // select required file
                {
                    txt.setTextColor(Color.parseColor("#ffffff"));
                    layout.setBackgroundResource(tw.com.gartavan.app.scss12.yunlinschapp.R.drawable.pub_btn_green_stroke);
                    // The attachment label is taken from the text of the selected required-file
                    // tag each time it is drawn.
                    NewLeaveAgentApply2.accessSetAttachmentLabel(NewLeaveAgentApply2.this, txt.getText().toString());
                    imageView.setVisibility(View.VISIBLE);
                } else {
                    // Every tag that is not selected gets the grey unselected style.
                    txt.setTextColor(Color.parseColor("#a8a8a8"));
                    layout.setBackgroundResource(tw.com.gartavan.app.scss12.yunlinschapp.R.drawable.pub_btn_grey_stroke4);
                    imageView.setVisibility(View.GONE);
                }
                return view;
            }
        };
        layout.setAdapter(tagAdapter);
    }

    static String accessAmDetachHour(NewLeaveAgentApply2 apply) {
        return apply.amDetachHour;
    }

    static JSONArray accessCacheArray(NewLeaveAgentApply2 apply) {
        return apply.cacheArray;
    }
}
