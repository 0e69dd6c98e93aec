package in.lansabex.partpath;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.print.PrintManager;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * What both screens share: WebView setup, the saved company address, which addresses belong to
 * the company, and handing files and links to the phone.
 */
public final class Web {

    private static final String PREFS = "partpath";
    private static final String KEY_BASE = "base";

    // A document from PartPathApp.openDoc, waiting for ViewerActivity to take it.
    static String pendingHtml;
    static String pendingTitle;

    private Web() {}

    static void setup(WebView web) {
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
    }

    /** The address as the app keeps it (http or https, path ending in "/"), or null. */
    static String normalise(String typed) {
        if (typed == null || typed.trim().isEmpty()) return null;
        String t = typed.trim();
        if (!t.contains("://")) t = "https://" + t;
        try {
            URI u = new URI(t);
            String scheme = u.getScheme().toLowerCase();
            if (!(scheme.equals("http") || scheme.equals("https")) || u.getHost() == null) {
                return null;
            }
            String path = u.getRawPath() == null ? "" : u.getRawPath();
            if (!path.endsWith("/")) path += "/";
            return scheme + "://" + u.getRawAuthority() + path;
        } catch (URISyntaxException e) {
            return null;
        }
    }

    static String savedBase(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_BASE, null);
    }

    /** Saves the company address; null forgets it. */
    static void saveBase(Context context, String base) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_BASE, base).apply();
    }

    /** True when uri is a web address on the company's host. */
    static boolean isOwn(String base, Uri uri) {
        String scheme = uri.getScheme();
        return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                && uri.getHost() != null
                && uri.getHost().equalsIgnoreCase(Uri.parse(base).getHost());
    }

    /** True when uri is an own address under the app's own path. */
    static boolean isAppPage(String base, Uri uri) {
        // The "/" added lets the base path without its last slash count too.
        String path = (uri.getPath() == null ? "" : uri.getPath()) + "/";
        return isOwn(base, uri) && path.startsWith(Uri.parse(base).getPath());
    }

    static void openOutside(Context context, Uri uri) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "No app on this phone can open " + uri, Toast.LENGTH_LONG).show();
        }
    }

    static void download(Context context, String url, String userAgent,
                         String contentDisposition, String mimeType) {
        String name = URLUtil.guessFileName(url, contentDisposition, mimeType);
        DownloadManager.Request r = new DownloadManager.Request(Uri.parse(url));
        String cookies = CookieManager.getInstance().getCookie(url);
        if (cookies != null) r.addRequestHeader("Cookie", cookies);
        if (userAgent != null) r.addRequestHeader("User-Agent", userAgent);
        if (mimeType != null) r.setMimeType(mimeType);
        r.setTitle(name);
        r.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
        r.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(r);
        Toast.makeText(context, "Downloading " + name, Toast.LENGTH_SHORT).show();
    }

    static void print(Context context, WebView web, String title) {
        PrintManager pm = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
        pm.print(title, web.createPrintDocumentAdapter(title), null);
    }
}
