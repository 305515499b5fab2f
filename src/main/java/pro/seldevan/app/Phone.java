/*
 * Opens a link from the page with the system: tel: in the dialer, intent: as the intent it
 * describes, anything else (http, https, mailto, geo...) with ACTION_VIEW. A link that no app
 * handles is dropped.
 */
package pro.seldevan.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

final class Phone {
    private Phone() {}

    static void openUrl(Context c, String url) {
        try {
            Uri u = Uri.parse(url);
            Intent i;
            if ("tel".equals(u.getScheme())) i = new Intent(Intent.ACTION_DIAL, u);
            else if ("intent".equals(u.getScheme())) {
                i = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                // a page link may not name a component of its own choosing
                i.addCategory(Intent.CATEGORY_BROWSABLE).setComponent(null).setSelector(null);
            } else i = new Intent(Intent.ACTION_VIEW, u);
            c.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Throwable ignored) {}
    }
}
