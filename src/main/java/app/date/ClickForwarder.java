package app.date;

import android.view.View;

import app.core.AppLog;

// Forwards clicks on a view to AppLog with the owning instance.
public final class ClickForwarder implements View.OnClickListener {
    public final AppLog owner;
    private final View.OnClickListener listener;
    
    @Override
    public final void onClick(final View view) {
        // Runs for each click on the UI thread; the click is logged under the owner's class name.
        AppLog.debug(this.owner.getClass().getSimpleName(), String.valueOf(view));
        if (this.listener != null) {
            this.listener.onClick(view);
        }
    }
    
    public ClickForwarder(final AppLog owner, final View.OnClickListener listener) {
        super();
        this.owner = owner;
        this.listener = listener;
    }
}
