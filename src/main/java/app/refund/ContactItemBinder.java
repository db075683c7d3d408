/*
 * Fills one contact row's views from a ContactData and routes its taps to a ContactListener. The
 * caller fills a ContactViews holder and then calls bind once per row; the holder's null fields
 * and compact flag decide which texts are set.
 */
package app.refund;

import android.view.View;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class ContactItemBinder {

    public interface ContactListener {
        void onEdit(ContactData item);
        void onCall(String phone);
        void onDetail(ContactData item);
    }

    public static class ContactViews {

        public AlleTextView nameText;
        public AlleTextView secondText;
        public AlleTextView callText;
        public AlleTextView appText;
        public AlleTextView accText;

        public AlleTextView schoolText;

        public AlleTextView birthText;
        public AlleTextView workText;
        public AlleTextView companyText;
        public AlleTextView disableButton;
        public View restoreButton;
        public View editIcon;

        public boolean compact = false;
    }

    /**
     * Appends the suffix in parentheses unless it is null or whitespace. ("Ann", "mother") gives
     * Ann(mother) and ("Ann", " ") gives Ann. A null name becomes empty, so (null, "x") gives (x).
     */
    private static String joinNameWithSuffix(String name, String suffix) {
        if (name == null) name = "";
        if (suffix == null || suffix.trim().isEmpty()) return name;
        return name + "(" + suffix + ")";
    }

    /**
     * nameText, callText, appText, accText, disableButton, restoreButton and editIcon are used
     * without null checks and must be set. birthText, secondText, workText, companyText and
     * schoolText may be null. A non-null birthText takes precedence over the compact flag.
     */
    public void bind(ContactViews v, ContactData item,
                     boolean editable, ContactListener listener) {

        if (v.birthText != null) {

            v.nameText.setText(joinNameWithSuffix(item.name, item.relation));
            v.birthText.setText(joinNameWithSuffix(item.altName, item.note));

        } else if (v.compact) {
            // --- 緊急聯絡人：合併姓名與關係 ---
            v.nameText.setText(joinNameWithSuffix(item.name, item.relation));

        } else {
            v.nameText.setText(item.name);

            if (v.secondText != null)
                v.secondText.setText(item.relation);
        }

        v.callText.setText(item.phone);
        if (v.workText != null) v.workText.setText(item.work);
        if (v.companyText != null) v.companyText.setText(item.company);


        // The note goes into the school text only when there is no birthText, because when a
        // birthText exists the note is already joined into it.
        if (v.schoolText != null && v.birthText == null) {
            v.schoolText.setText(item.note);
        }

        // ----- APP / ACC -----
        v.appText.setVisibility(item.hasApp() ? View.VISIBLE : View.GONE);
        v.accText.setVisibility(item.hasAcc() ? View.VISIBLE : View.GONE);

        // ----- 停用按鈕 -----
        boolean disabled = item.isCustodyDisabled();
        v.disableButton.setVisibility(disabled ? View.VISIBLE : View.GONE);
        v.restoreButton.setVisibility(disabled ? View.VISIBLE : View.GONE);
        // The edit icon is hidden when the row is not editable or custody is disabled. In the
        // disabled state, only the disable and restore views stay tappable.
        v.editIcon.setVisibility(!editable || disabled
                ? View.GONE : View.VISIBLE);

        View.OnClickListener restoreListener = view -> listener.onDetail(item);

        v.editIcon.setOnClickListener(restoreListener);
        v.restoreButton.setOnClickListener(restoreListener);
        v.disableButton.setOnClickListener(view -> listener.onEdit(item));

        // 點電話號碼
        v.callText.setOnClickListener(view -> listener.onCall(item.phone));
    }
}
