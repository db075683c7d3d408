/*
 * Builds styled text from a label and a value: the label and a following space in bold, the value
 * underlined, and an optional unstyled administrator suffix.
 */
package app.text;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

public abstract class LabelSpans {

    public static CharSequence build(String label, String value) {
        return buildWithAdmin(label, value, null);
    }

    public static CharSequence buildWithAdmin(String label,
                                              String value,
                                              String adm) {

        // The space is added only when value is non-empty. Label "A" with value "B" gives "A B":
        // bold covers 0 to 2 and underline covers 2 to 3. A null label or value throws.
        String title = label.concat(value.isEmpty() ? "" : " ");
        SpannableStringBuilder sb =
                new SpannableStringBuilder(title.concat(value));

        sb.setSpan(new StyleSpan(Typeface.BOLD),
                0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (!value.isEmpty()) {
            sb.setSpan(new UnderlineSpan(),
                    title.length(), title.length() + value.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // This is appended after the spans are set, and the exclusive flags keep them from
        // growing, so the suffix stays plain.
        if (adm != null && !adm.isEmpty()) {
            sb.append(" - 管理人").append(adm);
        }
        return sb;
    }
}
