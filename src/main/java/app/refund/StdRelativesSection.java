/*
 * Drives the sibling and emergency contact parts of a student detail screen. The constructor finds
 * its views in the given Activity and reads the host's edit mode once. setSiblings and
 * setEmergency then turn JSON arrays into row lists, and each call replaces that list's adapter
 * with a new RecyclerAdapter. Emergency rows are mapped into ContactData and bound through
 * ContactItemBinder, whose tap callbacks are forwarded to the StdRelativesActions host. The host's
 * loading and manage flags are read again at bind or tap time.
 */
package app.refund;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.core.AppLog;

import app.ui.ViewStyler;

import adapter.ItemHolder;

import adapter.RecyclerAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class StdRelativesSection {

    /**
     * Implemented by the screen that owns this section. The section asks it for state flags and
     * hands user actions to it.
     */
    public interface StdRelativesActions {

        boolean isLoading();

        boolean canManage();

        boolean isEditMode();

        boolean isGuest();

        void onEditEmergencyClick();

        void onCustodyCheck(String realName, String custodian);

        void onSuspendClick(String guardianId, String guardianType, String operation);

        void onAppUserFound();

        void onPhoneClick(String phone);
    }

    private final Activity activity;
    private final StdRelativesActions host;

    private JSONArray emergencyData = new JSONArray();

    private final RecyclerView siblingList;
    private final RecyclerView emergencyList;
    private final View siblingLayout;
    private AlleTextView editButton;
    private View emergencyView;

    private RecyclerAdapter siblingAdapter;

    /**
     * The Activity's content view must already be set, because every view here is looked up by id
     * and the lists are used at once. A missing id leaves a null that fails at setLayoutManager or
     * setVisibility.
     */
    public StdRelativesSection(Activity activity, StdRelativesActions host) {

        this.activity = activity;
        this.host = host;

        siblingList =
                activity.findViewById(
                        R.id.std_brotherInfo_recyclerView);

        emergencyList =
                activity.findViewById(
                        R.id.std_emergencyContactInfo_recyclerView);

        siblingLayout =
                activity.findViewById(
                        R.id.std_brotherInfo_layout);

        siblingList.setLayoutManager(
                new LinearLayoutManager(activity));

        emergencyList.setLayoutManager(
                new LinearLayoutManager(activity));

        editButton = activity.findViewById(R.id.btn_edit_emergency);
        emergencyView = activity.findViewById(R.id.layout_emergency_view);
        // isEditMode is read only once, here. Later changes in the host do not update the
        // button.
        editButton.setVisibility(host.isEditMode() ? View.VISIBLE : View.GONE);

        ViewStyler.with(activity)
                .backgroundColor("#E6953D")
                .cornerRadius(3)
                .padding(8, 8, 4, 4)
                .applyTo(editButton);

        editButton.setOnClickListener(
                view -> host.onEditEmergencyClick()
        );
    }

    public void setEmergency(JSONArray arr) {
        // An empty array returns at once and leaves the previously shown contacts and stored data
        // in place.
        if (arr.length() < 1) return;
        emergencyData = arr;
        List data = new ArrayList();
        boolean isOpen = false;
        for (int i = 0; i < arr.length(); i++) {
            // A failing element is logged and skipped, so the rest of the array is still shown.
            try {
                JSONObject obj = arr.getJSONObject(i);
                data.add(obj);
                // If any contact has app "1", onAppUserFound is called once for this call.
                if ("1".equals(obj.optString("app")))
                    isOpen = true;
            } catch (Exception e) {
                AppLog.error("StdRelativesSection", "setEmergency loop error", e);
            }
        }
        if (isOpen) host.onAppUserFound();
        AppLog.debug("StdRelativesSection", "setEmergency data = " + data);
        RecyclerAdapter emergencyAdapter =
                new RecyclerAdapter(
                        activity,
                        R.layout.activity_std_basic_list_info_item2,
                        (vh, obj, pos)
                                -> bindEmergency(vh, obj, pos)
                );
        emergencyList.setAdapter(emergencyAdapter);
        emergencyAdapter.setData(data);
    }

    /**
     * Maps one contact object to ContactData, reading the relation from call and the phone number
     * from gsm. It binds the row with compact set and no birth or school views, so the binder
     * shows name and relation together in one text view. Any exception is logged, and the row may
     * be left partly bound.
     */
    private void bindEmergency(
            ItemHolder vh,
            JSONObject st,
            int pos) {

        try {

            String name = st.optString("name");
            String call = st.optString("call");
            String phone = st.optString("gsm");
            String app = st.optString("app");
            String acc = st.optString("acc");
            String property = st.optString("property");

            TextView title = vh.getView(R.id.emergencyContact_infoTitle_text);
            AlleTextView nameText = vh.getView(R.id.emergencyContact_name_text);
            AlleTextView relText = vh.getView(R.id.emergencyContact_relationship_text);
            AlleTextView phoneText = vh.getView(R.id.emergencyContact_cellPhone_text);
            AlleTextView appText = vh.getView(R.id.emergencyContact_app_text);
            AlleTextView accText = vh.getView(R.id.emergencyContact_acc_text);
            AlleTextView disableCustodyText = vh.getView(R.id.emergencyContact_disableCustody_text);
            View restoreCustodyBtn = vh.getView(R.id.emergencyContact_restoreCustody_btn);
            ImageView moreImg = vh.getView(R.id.emergencyContact_more_img);

            ViewStyler.with(activity)
                    .cornerRadius(3)
                    .stroke(1, "#2040C6")
                    .padding(0, 0, 3, 3)
                    .applyTo(appText);

            ViewStyler.with(activity)
                    .cornerRadius(3)
                    .stroke(1, "#f7931e")
                    .padding(0, 0, 3, 3)
                    .applyTo(accText);

            ViewStyler.with(activity)
                    .backgroundColors("#ffffff"
                            , "#e8e8e8"
                    )
                    .cornerRadius(3)
                    .stroke(1, "#007AFF")
                    .pressedStroke(1, "#007AFF")
                    .padding(0,0,5,5)
                    .applyTo(restoreCustodyBtn)
            ;

            // The title is the fixed prefix followed by a one-based index, so position 0 shows 1
            // and position 2 shows 3.
            title.setText(
                    String.format("緊急聯絡人%s",
                            pos + 1));

            ContactData item = new ContactData();

            item.name = name;
            item.phone = phone;
            item.relation = call;
            item.app = app;
            item.acc = acc;
            item.property = property;

            ContactItemBinder.ContactViews view = new ContactItemBinder.ContactViews();

            view.nameText = nameText;
            view.secondText = relText;
            view.callText = phoneText;
            view.appText = appText;
            view.accText = accText;
            view.disableButton = disableCustodyText;
            view.restoreButton = restoreCustodyBtn;
            view.editIcon = moreImg;
            view.schoolText = null;
            view.birthText = null;
            view.compact = true;

            // The separate relationship row is hidden because compact mode already joins the
            // relation into the name text.
            View relationshipLayout = vh.getView(R.id.emergencyContact_relationship_layout);
            if (relationshipLayout != null) {
                relationshipLayout.setVisibility(View.GONE);
            }

            // Each callback receives the item from the binder. Its parameter shadows the local
            // item, but both refer to the same object passed to bind.
            ContactItemBinder.ContactListener listener =
                    new ContactItemBinder.ContactListener() {

                        @Override
                        public void onEdit(ContactData item) {

                            // The contact's name and phone are passed as onCustodyCheck's two
                            // arguments.
                            getHost(StdRelativesSection.this)
                                    .onCustodyCheck(
                                            item.name,
                                            item.phone);
                        }

                        @Override
                        public void onCall(String phone) {

                            // Tapping the number hands it to host.onPhoneClick.
                            getHost(StdRelativesSection.this)
                                    .onPhoneClick(phone);
                        }

                        @Override
                        public void onDetail(ContactData item) {

                            // Taps are ignored while the host reports loading, so no suspend or
                            // restore action is forwarded during that time.
                            if (getHost(
                                    StdRelativesSection.this)
                                    .isLoading())
                                return;

                            // A contact whose custody is disabled gets the open operation and any
                            // other contact gets close, sent together with its name and phone.
                            String type =
                                    item.isCustodyDisabled()
                                            ? "open"
                                            : "close";

                            getHost(
                                    StdRelativesSection.this)
                                    .onSuspendClick(
                                            item.name,
                                            item.phone,
                                            type);
                        }
                    };
            // canManage is read at each bind, so rows bound after a change in the host follow the
            // new value.
            new ContactItemBinder().bind(view, item, host.canManage(), listener);
        } catch (Exception e) {
            AppLog.error("StdRelativesSection", "bindEmergency error", e);
        }
    }

    /**
     * Reads the host field of the given section; the anonymous listener above reaches the host
     * through it.
     */
    private static StdRelativesActions getHost(StdRelativesSection section) {
        return section.host;
    }

    public void setSiblings(JSONArray arr) {

        // Null or non-object elements are skipped, because optJSONObject returns null for them.
        List data = new ArrayList();

        for (int i = 0; i < arr.length(); i++) {

            JSONObject obj = arr.optJSONObject(i);

            if (obj != null)
                data.add(obj);
        }

        AppLog.debug("StdRelativesSection", "setSiblings data = " + data);

        // The whole sibling block is hidden when no usable element remains and shown otherwise.
        if (data.size() == 0) {
            siblingLayout.setVisibility(View.GONE);
        } else {
            siblingLayout.setVisibility(View.VISIBLE);
        }
        // The new adapter is stored in the field before setData, because bindSibling compares each
        // position with this adapter's item count to find the last row.
        siblingAdapter = new RecyclerAdapter(
                        activity,
                        R.layout.activity_std_basic_list_info_item1,
                        (vh, st, pos)
                                -> bindSibling(vh, st, pos)
                );

        siblingList.setAdapter(siblingAdapter);
        siblingAdapter.setData(data);
    }

    private void bindSibling(
            ItemHolder vh,
            JSONObject st,
            int pos) {

        try {

            // Missing keys read as empty strings through optString.
            String call = st.optString("bralcall");

            String name = st.optString("broname");

            String school = st.optString("broschool");

            String birth = st.optString("brobirth");

            ((AlleTextView) vh.getView(
                    R.id.brother_relationship_text))
                    .setText(call);

            ((AlleTextView) vh.getView(
                    R.id.brother_name_text))
                    .setText(name);

            TextView schoolText =
                    vh.getView(R.id.brother_school_text);

            // An empty school clears the text view.
            if (school != null
                    && !school.equals("")) {

                // A school text that contains the marker string is shown unchanged; any other is
                // placed into the format text.
                if (school.contains("已畢業")) {

                    schoolText.setText(school);
                } else {

                    schoolText.setText(
                            String.format(
                                    "就讀於%s",
                                    school));
                }
            } else {
                schoolText.setText("");
            }

            ((AlleTextView) vh.getView(
                    R.id.brother_birthday_text))
                    .setText(birth);

            View line = vh.getView(R.id.line_view);

            // The divider is made visible first because RecyclerView reuses row views. Without
            // this, a view last bound as the final row would keep its hidden divider.
            line.setVisibility(View.VISIBLE);

            // the last sibling row has no divider
            if (siblingAdapter != null
                    && pos ==
                    siblingAdapter
                            .getItems()
                            .size() - 1)
                line.setVisibility(View.GONE);
        } catch (Exception e) {
            AppLog.error("StdRelativesSection", "bindSibling error", e);
        }
    }
}
