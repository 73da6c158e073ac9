/*
 * Shows a web page under a toolbar, with the title, initial zoom and URL supplied by subclasses
 * through the three abstract getters. onCreate builds the view and loads the URL once. onResume
 * reapplies the toolbar, background and status bar colours each time the screen returns, and the
 * up button closes the screen.
 */
package app.policy.web;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.galrera.motiv.video.R;

public abstract class PolicyWebActivity extends AppCompatActivity {

    public Toolbar toolbar;
    public LinearLayout rootLayout;

    public abstract String getTitleText();

    /**
     * A value of zero or less leaves the WebView with its default client and zoom settings.
     */
    public abstract int getInitialScale();

    public abstract String getUrl();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.policyview);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getTitleText());

        setSupportActionBar(toolbar);

        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }
        // Read after the up button is enabled, because that is what puts an arrow on the toolbar
        // to tint; null means there is no icon and nothing is tinted.
        Drawable drawable = toolbar.getNavigationIcon();
        if (drawable != null) {
            int tintColor = ContextCompat.getColor(this, R.color.color_app_branded);
            drawable.setTint(tintColor);
        }
        WebView webView = findViewById(R.id.webview);
        rootLayout = findViewById(R.id.root_layout);
        int initialScale = getInitialScale();
        if (initialScale > 0) {
            // A WebViewClient makes followed links load inside this WebView instead of being
            // handed to another app.
            webView.setWebViewClient(new WebViewClient());
            webView.setInitialScale(initialScale);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);
        }
        webView.loadUrl(getUrl());
    }

    @Override
    public void onResume() {
        super.onResume();
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.color_tool_bar_bg));
        rootLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.color_motiv_app_bg));
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.color_status_bar_bg));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Returns true for every item, so the menu event counts as handled even when it is not the
        // up button.
        return true;
    }

    /**
     * Starts the given activity class with a plain explicit intent that carries no extras or
     * flags.
     */
    public static void launchActivity(Context context, Class activityClass) {
        Intent intent = new Intent(context, activityClass);
        context.startActivity(intent);
    }
}
