/*
 * Makes a span of text act as a link: a click sends a view intent for the URL in the
 * cookie_policy_url string resource. If no installed app can handle that intent, the exception is
 * only printed and the click has no other effect.
 */
package analytics;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.style.ClickableSpan;
import android.view.View;

import com.galrera.motiv.video.R;

/**
 * The cookie policy link of the analytics prompt: opens the cookie policy in the browser.
 */
public final class CookiePolicySpan extends ClickableSpan {

    public final Context context;

    public CookiePolicySpan(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(View widget) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.cookie_policy_url)));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
