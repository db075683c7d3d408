package app.servicedialog;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * Opens the stored string as a URI with ACTION_VIEW. Here it receives the LINE id's add-friend link.
 */
class ContactLinkSpan extends ClickableSpan {
    final String url;
    final Context context;

    ContactLinkSpan(String url, Context context) {
        this.url = url;
        this.context = context;
    }

    @Override
    public void onClick(View widget) {
        Intent contactIntent = new Intent(Intent.ACTION_VIEW);
        contactIntent.setData(Uri.parse(url));
        // Throws ActivityNotFoundException when no app handles the URI.
        context.startActivity(contactIntent);
    }

}
