/*
 * Draws a four-digit numeric password field as four rounded boxes and puts a dot in as many boxes
 * as characters have been typed; the EditText still takes the input while onDraw replaces its
 * normal drawing.
 */
package tw.com.gartavan.app.scss12.schapp.pub;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * 四位數字密碼輸入框：畫成四個方格，已輸入的位數以圓點表示。
 */
public class PwdInputView extends AppCompatEditText {
    private static final int LENGTH = 4;
    private final Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();

    public PwdInputView(Context context) {
        this(context, null);
    }

    public PwdInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        // Caps input at four characters, so the dots never outnumber the boxes; this replaces any
        // filters set earlier, including ones from XML.
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(LENGTH)});
        setCursorVisible(false);
        setBackground(null);
        float density = getResources().getDisplayMetrics().density;
        setMinHeight((int) (56 * density));
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(density);
        boxPaint.setColor(Color.GRAY);
        dotPaint.setColor(Color.BLACK);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // super.onDraw is not called, so the typed digits themselves are never drawn.
        float density = getResources().getDisplayMetrics().density;
        float gap = 8 * density;
        // Box side is the smaller of the width share after five gaps and the height less two gaps;
        // at density 3 on a 1080 by 168px view, (1080 - 120) / 4 = 240 and 168 - 48 = 120, so
        // boxes are 120px.
        float size = Math.min((getWidth() - gap * (LENGTH + 1)) / LENGTH, getHeight() - 2 * gap);
        // Centers the row: with those numbers the row is 4 × 120 + 3 × 24 = 552px wide, so it
        // starts at 264px.
        float left = (getWidth() - (size * LENGTH + gap * (LENGTH - 1))) / 2;
        float top = (getHeight() - size) / 2;
        int filled = getText() == null ? 0 : getText().length();
        for (int i = 0; i < LENGTH; i++) {
            box.set(left, top, left + size, top + size);
            canvas.drawRoundRect(box, 4 * density, 4 * density, boxPaint);
            if (i < filled) {
                canvas.drawCircle(box.centerX(), box.centerY(), size / 6, dotPaint);
            }
            left += size + gap;
        }
    }
}
