package app.date;

import android.view.View;

// Forwards clicks on a view to AppLogger.c with the owning instance.
public final class ClickForwarder implements View.OnClickListener {
    public final AppLogger owner;
    
    @Override
    public final void onClick(final View view) {
        // Runs for each click on the UI thread; the middle argument is always null here.
        AppLogger.c(this.owner, null, view);
    }
    
    public ClickForwarder(final AppLogger owner, final AppLogger.Listener listener) {
        super();
        this.owner = owner;
    }
}
