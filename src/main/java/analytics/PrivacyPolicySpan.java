package analytics;

import android.content.Context;
import android.text.style.ClickableSpan;
import android.view.View;

import app.policy.web.PolicyWebActivity;

import com.galrera.motiv.video.about.policy.ShurePrivacyPolicyActivity;

/**
 * The privacy policy link of the analytics prompt: opens the privacy policy page.
 */
public final class PrivacyPolicySpan extends ClickableSpan {

    public final Context context;

    public PrivacyPolicySpan(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(View widget) {
        PolicyWebActivity.launchActivity(context, ShurePrivacyPolicyActivity.class);
    }
}
