/*
 * Shows either an outside page loaded by its address or an HTML document taken from
 * Web.pendingHtml and loaded against the company base, so its relative links such as src=logo.png
 * resolve on the company site. onCreate clears the pending fields right after loading, so a later
 * viewer cannot show the same document again. Client keeps links on the company's host inside the
 * viewer, sends everything else to the phone, and prints once after a load finishes when the
 * intent asked for it.
 */
package in.lansabex.partpath;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Second screen: a company page outside the app ("url"), or a document that
 * PartPathApp.openDoc handed over through Web.pendingHtml, shown on the company's "base".
 */
public class ViewerActivity extends Activity {

    private WebView web;
    private String base;
    private boolean print; // print once, when the page has finished loading

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);

        web = new WebView(this);
        setContentView(web);
        Web.setup(web);
        web.setWebViewClient(new Client());

        base = getIntent().getStringExtra("base");
        print = getIntent().getBooleanExtra("print", false);
        String url = getIntent().getStringExtra("url");
        if (url != null) {
            web.loadUrl(url);
        } else {
            if (Web.pendingTitle != null) setTitle(Web.pendingTitle);
            web.loadDataWithBaseURL(base, Web.pendingHtml, "text/html", "UTF-8", null);
            Web.pendingHtml = null;
            Web.pendingTitle = null;
        }
    }

    @Override
    protected void onDestroy() {
        if (web != null) web.destroy();
        super.onDestroy();
    }

    private class Client extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            // With no "base" extra, every link is sent outside.
            if (base == null || !Web.isOwn(base, uri)) {
                Web.openOutside(ViewerActivity.this, uri);
                return true;
            }
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (print) {
                // Cleared before printing, so later loads inside the viewer don't print again.
                print = false;
                Web.print(ViewerActivity.this, view, getTitle().toString());
            }
        }
    }
}
