package gmin.app.reservations.ts.free;

import app.ui.ThemeUtils;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.File;

/**
 * Shows an HTML (or text) file in a WebView. Extra "fp" is either a plain file path (file
 * manager) or a file:/content: URI string (HtmlReports).
 */
public class ActHtmlViewer extends Activity {
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ThemeUtils.applyTheme(this);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        webView = new WebView(this);
        WebSettings ws = webView.getSettings();
        ws.setAllowFileAccess(true);
        ws.setAllowContentAccess(true);
        ws.setBuiltInZoomControls(true);
        ws.setDisplayZoomControls(false);
        setContentView(webView);

        String fp = getIntent().getStringExtra("fp");
        if (fp == null || fp.trim().isEmpty()) {
            finish();
            return;
        }
        // A scheme means a URI string; anything else is a path on the file system.
        if (Uri.parse(fp).getScheme() == null) {
            fp = Uri.fromFile(new File(fp)).toString();
        }
        webView.loadUrl(fp);
    }
}
