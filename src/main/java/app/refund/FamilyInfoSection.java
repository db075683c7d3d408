/*
 * Fills a screen's family block with up to four contacts: two parents and two guardians. The
 * constructor looks up each member's views by resource id into a ContactViews holder, styles them,
 * and wires the edit button to the host's FamilyInfoActions. bind() then reads one JSON object,
 * builds a ContactData per member from keys with the prefixes f, m, s and s2, and hands each one
 * to a shared ContactItemBinder along with a listener that routes clicks back to the host. The
 * constructor must run after the activity's layout is set, because every view comes from
 * activity.findViewById. bind() can be called again to replace all four members.
 */
package app.refund;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import app.core.AppGlobals;

import app.ui.ViewStyler;

import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class FamilyInfoSection {

    /**
     * Callbacks supplied by the host screen. The constructor and each bind() read isEditMode() and
     * canManage() at the moment they run.
     */
    public interface FamilyInfoActions {
        void onEditClick();
        void onCustodyCheck(String realName, String custodian);
        void onSuspendClick(String guardianId, String guardianType, String operation);
        boolean canManage();
        boolean isEditMode();
        void onPhoneClick(String phone);
    }

    private final FamilyInfoActions actions;
    private final Activity activity;

    /**
     * A single binder instance is reused for all four members, and each call names that member's
     * own ContactViews.
     */
    private final ContactItemBinder binder = new ContactItemBinder();

    /**
     * Member data from the latest bind(); each stays null until bind() first runs and is replaced,
     * not updated, on every later call.
     */
    private ContactData parent1Data;
    private ContactData parent2Data;
    private ContactData guardian1Data;
    private ContactData guardian2Data;

    /**
     * Holders are created once and filled by bindViews() in the constructor; every later bind()
     * reuses the same holders.
     */
    private final ContactItemBinder.ContactViews parent1Views = new ContactItemBinder.ContactViews();
    private final ContactItemBinder.ContactViews parent2Views = new ContactItemBinder.ContactViews();
    private final ContactItemBinder.ContactViews guardian1Views = new ContactItemBinder.ContactViews();
    private final ContactItemBinder.ContactViews guardian2Views = new ContactItemBinder.ContactViews();

    private LinearLayout familyLayout;  // 家長資料外層 Layout
    private AlleTextView editButton; // 編輯按鈕

    /**
     * Starts empty so the field is never null; bind() swaps in the given object, or a fresh empty
     * one when it is given null.
     */
    private JSONObject familyJson = new JSONObject();

    public FamilyInfoSection(Activity activity, FamilyInfoActions actions) {
        this.activity = activity;
        this.actions = actions;

        // Argument order matters: name, relationship, cell phone, app, account, suspend label,
        // more icon, restore button, work, company. Both parents pass all ten ids.
        bindViews(parent1Views,
                R.id.parent1_name_text,
                R.id.parent1_relationship_text,
                R.id.parent1_cellPhone_text,
                R.id.parent1_app_text,
                R.id.parent1_acc_text,
                R.id.parent1_disableCustody_text,
                R.id.parent1_more_img,
                R.id.parent1_restoreCustody_btn,
                R.id.parent1_work_text,
                R.id.parent1_company_text
        );

        bindViews(parent2Views,
                R.id.parent2_name_text,
                R.id.parent2_relationship_text,
                R.id.parent2_cellPhone_text,
                R.id.parent2_app_text,
                R.id.parent2_acc_text,
                R.id.parent2_disableCustody_text,
                R.id.parent2_more_img,
                R.id.parent2_restoreCustody_btn,
                R.id.parent2_work_text,
                R.id.parent2_company_text
        );

        // Guardians have no work or company views; the two zeros make bindViews leave those holder
        // fields null.
        bindViews(guardian1Views,
                R.id.guardian1_name_text,
                R.id.guardian1_relationship_text,
                R.id.guardian1_cellPhone_text,
                R.id.guardian1_app_text,
                R.id.guardian1_acc_text,
                R.id.guardian1_disableCustody_text,
                R.id.guardian1_more_img,
                R.id.guardian1_restoreCustody_btn,
                0,
                0
        );

        bindViews(guardian2Views,
                R.id.guardian2_name_text,
                R.id.guardian2_relationship_text,
                R.id.guardian2_cellPhone_text,
                R.id.guardian2_app_text,
                R.id.guardian2_acc_text,
                R.id.guardian2_disableCustody_text,
                R.id.guardian2_more_img,
                R.id.guardian2_restoreCustody_btn,
                0,
                0
        );


        // Must follow all four bindViews calls, because styleButtons reads the holders' view
        // fields and would see nulls before they are filled.
        styleButtons();

        editButton = activity.findViewById(R.id.btn_edit_family);
        familyLayout = activity.findViewById(R.id.layout_family_view);

        // Edit visibility is decided once, here. A later change in isEditMode() has no effect
        // until the section is built again.
        editButton.setVisibility(actions.isEditMode() ? View.VISIBLE : View.GONE);

        ViewStyler.with(activity)
                .backgroundColor("#E6953D")
                .cornerRadius(3)
                .padding(8, 8, 4, 4)
                .applyTo(editButton);

        // Only forwards the tap; what editing means is decided by the host.
        editButton.setOnClickListener(v -> actions.onEditClick());
    }

    /**
     * Wraps the host callbacks in a listener for one member, turning the binder's edit, call and
     * detail events into host calls.
     */
    private void bindMember(ContactItemBinder.ContactViews views, ContactData data) {
        // canManage() is read again on every bind, so a change shows after the next
        // bind() call.
        binder.bind(views, data, actions.canManage(), new ContactItemBinder.ContactListener() {
            @Override
            public void onEdit(ContactData d) {
                // The contact is identified only by the member's name and cell phone.
                actions.onCustodyCheck(d.name, d.phone);
            }

            @Override
            public void onCall(String phone) {
                actions.onPhoneClick(phone);
            }

            @Override
            public void onDetail(ContactData d) {
                // A suspended member asks for "open" (restore), any other for "close".
                String status = d.isCustodyDisabled() ? "open" : "close";
                // The member's name fills the first parameter (guardianId) and the cell phone the
                // second (guardianType), with the chosen operation third.
                actions.onSuspendClick(d.name, d.phone, status);
            }
        });
    }

    /**
     * Plain field copy with no checks, so empty strings stay empty. The fourth argument lands in
     * the company field, so the parents' ltd values show as company, while the guardians get empty
     * work and company.
     */
    private ContactData createMember(
            String name,
            String cellPhone,
            String workPhone,
            String linePhone,
            String hasApp,
            String hasAcc,
            String hasCustody,
            String relationship
    ) {
        ContactData data = new ContactData();

        data.name = name;
        data.phone = cellPhone;
        data.work = workPhone;
        data.company = linePhone;
        data.app = hasApp;
        data.acc = hasAcc;
        data.property = hasCustody;
        data.relation = relationship;
        return data;
    }

    /**
     * Styles by role rather than by member: the account labels, app labels, restore buttons and
     * more icons each get one shared style across all four members.
     */
    private void styleButtons() {
        ViewStyler.with(activity)
                .cornerRadius(3)
                .stroke(1, "#f7931e")
                .padding(0, 0, 3, 3)
                .applyTo(
                        parent1Views.accText,
                        parent2Views.accText,
                        guardian1Views.accText,
                        guardian2Views.accText
                );
        ViewStyler.with(activity)
                .cornerRadius(3)
                .stroke(1, "#2040c6")
                .padding(0, 0, 3, 3)
                .applyTo(
                        parent1Views.appText,
                        parent2Views.appText,
                        guardian1Views.appText,
                        guardian2Views.appText
                );
        ViewStyler.with(activity)
                .backgroundColors("#ffffff", "#e8e8e8")
                .cornerRadius(3)
                .stroke(1, "#007AFF")
                .pressedStroke(1, "#007AFF")
                .padding(0, 0, 5, 5)
                .applyTo(
                        parent1Views.restoreButton,
                        parent2Views.restoreButton,
                        guardian1Views.restoreButton,
                        guardian2Views.restoreButton
                );
        ViewStyler.with(activity)
                .backgroundColors("#ffffff", "#e8e8e8")
                .cornerRadius(3)
                .stroke(1, "#FF5E32")
                .pressedStroke(1, "#FF5E32")
                .padding(2, 2, 8, 8)
                .applyTo(
                        parent1Views.editIcon,
                        parent2Views.editIcon,
                        guardian1Views.editIcon,
                        guardian2Views.editIcon
                );
    }

    // --- Bind View by ID ---
    private void bindViews(ContactItemBinder.ContactViews results, int name, int rel, int cell, int app, int acc, int disable, int more, int restore, int work, int company) {
        // Each id is looked up in the activity's current layout; an id that is not there gives a
        // null field.
        results.nameText = activity.findViewById(name);
        results.secondText = activity.findViewById(rel);
        results.callText = activity.findViewById(cell);
        results.appText = activity.findViewById(app);
        results.accText = activity.findViewById(acc);
        results.disableButton = activity.findViewById(disable);
        results.editIcon = activity.findViewById(more);
        results.restoreButton = activity.findViewById(restore);
        // A zero id means the member has no such view, so the field is set to null instead of
        // looking up id 0.
        results.workText = (work != 0) ? activity.findViewById(work) : null;
        results.companyText = (company != 0) ? activity.findViewById(company) : null;
    }

    /**
     * session must not be null, because it is asked for each parent's relationship title. Missing
     * keys read as empty strings through optString, so a partial object still binds all four
     * members and the absent ones get blank fields.
     */
    public void bind(JSONObject json, AppGlobals session) {

        this.familyJson = (json != null) ? json : new JSONObject();

        // Keys are the member prefix plus a field suffix: with prefix m, mgsm becomes the cell
        // phone and mltd the company. The relation code becomes display text through
        // session.getRelationTitle, using the same prefix.
        bindMember(parent1Views, parent1Data = createMember(
                familyJson.optString("fname"),
                familyJson.optString("fgsm"),
                familyJson.optString("fwork"),
                familyJson.optString("fltd"),
                familyJson.optString("fapp"),
                familyJson.optString("facc"),
                familyJson.optString("fproperty"),
                session.getRelationTitle(
                        "f",
                        familyJson.optString("frelation")
                )
        ));
        bindMember(parent2Views, parent2Data = createMember(
                familyJson.optString("mname"),
                familyJson.optString("mgsm"),
                familyJson.optString("mwork"),
                familyJson.optString("mltd"),
                familyJson.optString("mapp"),
                familyJson.optString("macc"),
                familyJson.optString("mproperty"),
                session.getRelationTitle(
                        "m",
                        familyJson.optString("mrelation")
                )
        ));
        // Guardians carry no work phone, company or relationship; those are passed as empty
        // strings.
        bindMember(guardian1Views, guardian1Data = createMember(
                familyJson.optString("sname"),
                familyJson.optString("sgsm"),
                "",
                "",
                familyJson.optString("sapp"),
                familyJson.optString("sacc"),
                familyJson.optString("sproperty"),
                ""
        ));
        // The second guardian uses the two-character prefix s2, so its cell phone comes from
        // s2gsm.
        bindMember(guardian2Views, guardian2Data = createMember(
                familyJson.optString("s2name"),
                familyJson.optString("s2gsm"),
                "",
                "",
                familyJson.optString("s2app"),
                familyJson.optString("s2acc"),
                familyJson.optString("s2property"),
                ""
        ));

    }
}
