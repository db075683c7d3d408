/*
 * Finds a shown ImageView whose drawable was created from a named drawable resource and taps it.
 * tapIcon resolves the name to a resource id and picks the root: the latest dialog's window if
 * that dialog is still showing, else the current activity's window. It then searches that root
 * depth-first with find, clicks the nearest view from the icon upward that has a click listener,
 * and lets the driver settle.
 */
package tw.com.gartavan.app.scss12.schapp.hmbook;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import tw.com.gartavan.app.scss12.schapp.AppDriver;

/** Steps of the contact-book tests that AppDriver has no word for. */
final class HmbookSteps {
    private HmbookSteps() {
    }

    /** Taps the shown icon drawn from this drawable (the navigation bar's buttons have no id). */
    static AppDriver tapIcon(AppDriver app, String drawable) {
        int res = RuntimeEnvironment.getApplication().getResources()
                .getIdentifier(drawable, "drawable", RuntimeEnvironment.getApplication().getPackageName());
        Dialog d = ShadowDialog.getLatestDialog();
        // A dialog that was shown and then dismissed can still be the latest one, so isShowing
        // makes the search fall back to the activity.
        View root = d != null && d.isShowing() ? d.getWindow().getDecorView() : app.current().getWindow().getDecorView();
        View icon = find(root, res);
        if (icon == null) throw new IllegalStateException("no icon " + drawable + " on " + app.describe());
        // The icon itself may carry no listener, so the walk climbs parents until one does; if
        // none does, nothing is clicked but the driver still settles.
        for (View c = icon; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
            if (c.hasOnClickListeners()) {
                c.performClick();
                break;
            }
        }
        return app.settle();
    }

    private static View find(View v, int res) {
        // Stopping at a view that isn't shown drops its whole subtree, since none of its children
        // can be shown either.
        if (!v.isShown()) return null;
        if (v instanceof ImageView && ((ImageView) v).getDrawable() != null
                && shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() == res) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), res);
                // The first match in child order wins, so of two matching icons the earlier one in
                // the tree is tapped.
                if (f != null) return f;
            }
        }
        return null;
    }
}
