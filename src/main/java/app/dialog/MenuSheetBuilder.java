/*
 * Builds a bottom action sheet from entries collected through addItem, each with a title, an icon
 * and an action. Create it with create(context), chain addItem calls, and then call show. show
 * builds a new dialog from the current list each time, so items added after a show call appear
 * only in later ones. Each entry becomes an equal-width column with a black-tinted icon above a
 * label, inside a rounded white bar over a dimmed full-screen layer. Tapping a column gives haptic
 * feedback, runs its action and dismisses; tapping the dimmed layer dismisses without running any
 * action.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import menu.ChatMessageHandler;

import java.util.ArrayList;
import java.util.List;

import app.ui.ViewStyler;

public class MenuSheetBuilder {

    private Context context;
    private List<ChatMessageHandler> items = new ArrayList<>();

    private MenuSheetBuilder(Context context) {
        this.context = context;
    }

    /**
     * Converts dp to pixels using the display density and truncates the result. For example, 80 dp
     * at density 2.75 gives 220 px.
     */
    private int dpToPx(int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }

    public static MenuSheetBuilder create(Context context) {
        return new MenuSheetBuilder(context);
    }

    public MenuSheetBuilder addItem(String title, int iconRes, Runnable action) {
        // The tint is always black here. There is no way to choose another colour through this
        // builder.
        items.add(new ChatMessageHandler(title, iconRes, Color.BLACK, action));
        return this;
    }

    public void show() {
        Dialog dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);

        FrameLayout root = new FrameLayout(context);
        // The alpha byte 0x4D is about 30% opacity over black, which dims the content behind the
        // sheet.
        root.setBackgroundColor(0x4D000000);
        // The dismiss listener on the full-screen root is what makes a tap on the dimmed area
        // close the sheet.
        root.setOnClickListener(v -> dialog.dismiss());

        LinearLayout sheet = new LinearLayout(context);
        sheet.setOrientation(LinearLayout.HORIZONTAL);
        sheet.setGravity(Gravity.CENTER);

        ViewStyler.with(context)
                .backgroundColor("#FFFFFF")
                .cornerRadius(20.0f)
                .padding(8.0f, 8.0f, 12.0f, 12.0f)
                .applyTo(sheet);

        FrameLayout.LayoutParams sheetParams =
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        dpToPx(80)
                );

        sheetParams.gravity = Gravity.BOTTOM;
        // 16 dp side margins and a 32 dp bottom margin keep the 80 dp bar off the screen edges.
        sheetParams.setMargins(dpToPx(16), 0, dpToPx(16), dpToPx(32));

        root.addView(sheet, sheetParams);

        dialog.setContentView(root);
        // The window is made full screen so the dimmed root covers everything and can receive
        // outside taps.
        dialog.getWindow().setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        dialog.getWindow().setGravity(Gravity.BOTTOM);

        for (ChatMessageHandler item : items) {

            LinearLayout column = new LinearLayout(context);
            column.setOrientation(LinearLayout.VERTICAL);
            column.setGravity(Gravity.CENTER);

            // Zero width with weight 1 splits the bar equally. Four items each get a quarter of
            // the width.
            LinearLayout.LayoutParams columnParams =
                    new LinearLayout.LayoutParams(
                            0,
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            1f
                    );
            column.setLayoutParams(columnParams);

            ImageView icon = new ImageView(context);
            icon.setImageResource(item.iconRes);
            icon.setColorFilter(item.tint);
            LinearLayout.LayoutParams iconParams =
                    new LinearLayout.LayoutParams(dpToPx(32), dpToPx(32));
            column.addView(icon, iconParams);

            TextView label = new TextView(context);
            label.setText(item.title);
            label.setTextSize(12);
            label.setTextColor(Color.BLACK);
            label.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams textParams =
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );
            textParams.topMargin = dpToPx(6);
            column.addView(label, textParams);

            // A null action still dismisses. A non-null action runs before dismiss.
            column.setOnClickListener(v -> {
                column.performHapticFeedback(
                        HapticFeedbackConstants.KEYBOARD_TAP
                );
                if (item.action != null) item.action.run();
                dialog.dismiss();
            });

            sheet.addView(column);
        }

        // The bar starts 150 dp below its resting place and slides up over 220 ms.
        sheet.setTranslationY(dpToPx(150));
        sheet.animate().translationY(0).setDuration(220).start();

        dialog.show();
    }
}
