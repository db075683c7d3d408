/*
 * Cuts an EditText's text back to maxLength after each edit and moves the cursor to the end. Only
 * afterTextChanged does any work.
 */
package app.input;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * 限制輸入框的字數：超過 maxLength 時截掉多出的字，游標移到結尾。
 */
public class MaxLengthWatcher implements TextWatcher {
    private final EditText editText;
    private final int maxLength;

    public MaxLengthWatcher(EditText editText, int maxLength) {
        this.editText = editText;
        this.maxLength = maxLength;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Deleting here runs this watcher again, but that second pass sees a length equal to
        // maxLength and stops. For example, with maxLength 5, pasting "abcdefg" deletes the range
        // 5 to 7 and leaves "abcde".
        if (s.length() > maxLength) {
            s.delete(maxLength, s.length());
            editText.setSelection(s.length());
        }
    }
}
