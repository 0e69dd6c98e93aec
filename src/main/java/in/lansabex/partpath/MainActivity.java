package in.lansabex.partpath;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLException;

import org.json.JSONObject;

/**
 * Main screen: a WebView showing the connected company's PartPath site, with
 * the setup and offline pages taken from the app's assets.
 */
public class MainActivity extends Activity {

    /**
     * Request code checked in onActivityResult, so only results from openChooser's launch reach
     * the page's file callback.
     */
    private static final int REQ_FILES = 11;
    private static final String OFFLINE = "file:///android_asset/offline.html";
    private static final String SETUP = "file:///android_asset/setup.html";

    private WebView web;
    /**
     * Null means not connected: loadHome then shows the setup page, and route sends every
     * non-local link to another app.
     */
    private String base;                       // the company address, if connected
    /**
     * At most one request is pending; onShowFileChooser answers an older one with null before
     * replacing it.
     */
    private ValueCallback<Uri[]> fileCallback; // waiting web page needing a file
    /**
     * Set in openChooser and read in onActivityResult to recognise and return a camera photo.
     */
    private File cameraFile;                   // where the camera writes a photo
    private Uri cameraUri;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);

        web = new WebView(this);
        setContentView(web);
        // The bridge is added before any page loads, so setup.html and the site can call
        // PartPathApp from their first load.
        Web.setup(web);
        web.addJavascriptInterface(new Bridge(), "PartPathApp");
        web.setWebViewClient(new Client());
        web.setWebChromeClient(new Chrome());
        web.setDownloadListener((url, ua, disposition, mime, len) ->
                Web.download(this, url, ua, disposition, mime));

        // Loaded before handleLink runs, so a connect link can be compared with the saved company.
        base = Web.savedBase(this);

        // After recreation the WebView's saved history is restored instead of reloading. On a
        // fresh start a connect link is used if present, otherwise home.
        if (state != null) {
            web.restoreState(state);
        } else if (!handleLink(getIntent())) {
            loadHome();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Intents that are not connect links are ignored and the current page stays.
        handleLink(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        web.saveState(state);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Flushing writes the cookies to storage, so a site login survives the process being
        // killed while paused.
        CookieManager.getInstance().flush();
        web.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        web.onResume();
    }

    @Override
    protected void onDestroy() {
        // Checked because web is only assigned in onCreate.
        if (web != null) web.destroy();
        super.onDestroy();
    }

    // ---- home and the server address ----

    private void loadHome() {
        if (base == null) {
            web.loadUrl(SETUP);
        } else {
            web.loadUrl(base);
        }
    }

    /** True when the page on screen is part of the app itself (setup, offline). */
    private boolean onLocalPage() {
        String u = web.getUrl();
        // A null URL, meaning nothing has loaded yet, counts as local, so back closes the screen
        // normally.
        return u == null || u.startsWith("file:");
    }

    /** Handles partpath://connect?u=... links. */
    private boolean handleLink(Intent intent) {
        // Returning true tells onCreate the intent was consumed, so it skips loadHome. A missing
        // or rejected u parameter returns false.
        if (intent == null || intent.getData() == null) return false;
        Uri data = intent.getData();
        if (!"partpath".equals(data.getScheme()) || !"connect".equals(data.getHost())) {
            return false;
        }
        String addr = Web.normalise(data.getQueryParameter("u"));
        if (addr == null) return false;
        // Reopening the company already saved just goes home, without pinging it again.
        if (addr.equals(base)) {
            loadHome();
            return true;
        }
        if (base == null) {
            connect(addr);
            return true;
        }
        // Already connected to a different company - ask before switching.
        new AlertDialog.Builder(this)
                .setTitle("Switch company?")
                .setMessage("Connect this app to " + Uri.parse(addr).getHost()
                        + " instead of " + Uri.parse(base).getHost() + "?")
                .setPositiveButton("Switch", (d, w) -> connect(addr))
                .setNegativeButton("Cancel", (d, w) -> loadHome())
                .setOnCancelListener(d -> loadHome())
                .show();
        // True even while the dialog is open. Cancel and dismissing both load home, so the screen
        // is not left empty.
        return true;
    }

    // ---- connecting ----
    //
    // connect() pings the server's api/ping.php and only saves the address
    // when it answers as PartPath.

    private void connect(String typed) {
        // Normalised here as well because the bridge passes the raw text typed on the setup page.
        String addr = Web.normalise(typed);
        if (addr == null) {
            connectFailed("Enter the address, for example partpath.yourcompany.com");
            return;
        }
        // Network work runs off the UI thread. The outcome is posted back with runOnUiThread,
        // because base, the WebView and the saved address are only changed there.
        new Thread(() -> {
            String problem = null;
            HttpURLConnection c = null;
            try {
                URL ping = new URL(addr + "api/ping.php");
                c = (HttpURLConnection) ping.openConnection();
                c.setConnectTimeout(12000);
                c.setReadTimeout(12000);
                c.setRequestProperty("Accept", "application/json");
                int code = c.getResponseCode();
                // Any status other than 200 counts as failure, and the code is shown in the
                // message to help tell an old server from a wrong address.
                if (code != 200) {
                    problem = "This address is not a PartPath server, or it needs PartPath 1.2 or newer (server answered " + code + ").";
                } else {
                    StringBuilder body = new StringBuilder();
                    try (BufferedReader in = new BufferedReader(new InputStreamReader(
                            c.getInputStream(), StandardCharsets.UTF_8))) {
                        String line;
                        // Reading stops once 20000 characters are collected. The limit is checked
                        // before each line, so the last line may overshoot it. Dropped line breaks
                        // do not matter to the JSON parser.
                        while ((line = in.readLine()) != null && body.length() < 20000) {
                            body.append(line);
                        }
                    }
                    // A body that is not a JSON object throws here and lands in the last catch as
                    // "not a PartPath server".
                    JSONObject j = new JSONObject(body.toString());
                    if (!"PartPath".equals(j.optString("app"))) {
                        problem = "This address is not a PartPath server.";
                    }
                }
            } catch (UnknownHostException e) {
                problem = "Address not found. Check the spelling and your internet connection.";
            } catch (SSLException e) {
                problem = "The address has no valid secure (HTTPS) certificate. Turn on SSL for it in cPanel.";
            } catch (IOException e) {
                problem = "Could not reach the address. Check your internet connection.";
            } catch (Exception e) {
                problem = "This address is not a PartPath server.";
            } finally {
                if (c != null) c.disconnect();
            }

            // problem is reassigned above, so it is copied into a final variable for the lambda.
            final String failure = problem;
            runOnUiThread(() -> {
                if (failure != null) {
                    connectFailed(failure);
                    return;
                }
                base = addr;
                Web.saveBase(this, addr);
                // Clearing history stops back from returning to the setup page or the previous
                // company's pages.
                web.clearHistory();
                web.loadUrl(addr);
            });
        }).start();
    }

    private void connectFailed(String message) {
        // On the setup page the message goes to the page's connectFailed function if it defines
        // one, and JSONObject.quote makes it a valid script string. Anywhere else, for example
        // after a connect link, a toast appears and setup opens.
        if (web.getUrl() != null && web.getUrl().startsWith(SETUP)) {
            // We are already on the setup page - tell it.
            web.evaluateJavascript(
                    "window.connectFailed&&connectFailed(" + JSONObject.quote(message) + ")", null);
        } else {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            web.loadUrl(SETUP);
        }
    }

    private void askChangeCompany() {
        new AlertDialog.Builder(this)
                .setTitle("Use a different company?")
                .setMessage("The app will forget " + (base == null ? "this address"
                        : Uri.parse(base).getHost()) + ". You can connect to it again any time.")
                .setPositiveButton("Change", (d, w) -> {
                    // Both the field and the saved copy are cleared, so the next launch also
                    // starts on setup.
                    base = null;
                    Web.saveBase(this, null);
                    web.clearHistory();
                    web.loadUrl(SETUP);
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    // ---- where each address opens ----

    private boolean route(Uri uri) {
        // A missing scheme becomes "", which falls through to the isOwn check below.
        String scheme = uri.getScheme() == null ? "" : uri.getScheme();
        if (scheme.equals("file") || scheme.equals("about")
                || scheme.equals("data") || scheme.equals("blob")) {
            // Returning false lets the WebView load local and in-memory content itself.
            return false; // keep working inside the shell
        }
        // With no company connected, or for an address Web.isOwn rejects, the link goes to another
        // app, and true cancels the WebView's own load.
        if (base == null || !Web.isOwn(base, uri)) {
            Web.openOutside(this, uri);
            return true;
        }
        // ?dl=1 asks for the file to be downloaded.
        if ("1".equals(uri.getQueryParameter("dl"))) {
            Web.download(this, uri.toString(), web.getSettings().getUserAgentString(), null, null);
            return true;
        }
        if (Web.isAppPage(base, uri)) {
            return false; // ordinary movement inside the app
        }
        // Any other page on the company site opens in the viewer screen.
        Intent v = new Intent(this, ViewerActivity.class);
        v.putExtra("url", uri.toString());
        v.putExtra("base", base);
        startActivity(v);
        return true;
    }

    @Override
    public void onBackPressed() {
        // Local pages get default back handling, which closes the activity.
        if (onLocalPage()) {
            super.onBackPressed();
            return;
        }
        // Let the page handle the press first; if it does not, close the app.
        web.evaluateJavascript(
                "(function(){try{return !!(window.ppBack&&ppBack());}catch(e){return false;}})()",
                r -> {
                    // The script result arrives as JSON text, so only the literal true means
                    // ppBack handled the press. A missing ppBack, an error or a false result
                    // closes the activity.
                    if (!"true".equals(r)) finish();
                });
    }

    // ---- WebView hooks ----

    private class Client extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // route's true cancels the WebView's load, and false lets it proceed.
            return route(request.getUrl());
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap icon) {
            super.onPageStarted(view, url, icon);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only failures of the main page switch to the offline page; failed images or scripts
            // are ignored. The file: check keeps a failing offline page from reloading itself, and
            // with no company the setup page stays.
            if (request.isForMainFrame() && base != null
                    && !request.getUrl().toString().startsWith("file:")) {
                view.loadUrl(OFFLINE);
            }
        }
    }

    private class Chrome extends WebChromeClient {
        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> cb,
                                         FileChooserParams params) {
            // The earlier pending request is answered with null first, so that page's file input
            // is released before the new one takes over.
            if (fileCallback != null) fileCallback.onReceiveValue(null);
            fileCallback = cb;
            openChooser(params);
            // True promises the WebView that cb will be answered later, here by finishChooser.
            return true;
        }
    }

    // ---- what the page may ask of the app ----

    private class Bridge {
        /**
         * Methods marked JavascriptInterface are called on a WebView background thread, so the
         * ones that touch the UI or state post their work with runOnUiThread.
         */
        @JavascriptInterface public String version() {
            return BuildConfig.VERSION_NAME;
        }

        @JavascriptInterface public String server() {
            // The page gets "" when no company is connected, never null.
            return base == null ? "" : base;
        }

        @JavascriptInterface public void connect(String address) {
            runOnUiThread(() -> MainActivity.this.connect(address));
        }

        @JavascriptInterface public void retry() {
            runOnUiThread(MainActivity.this::loadHome);
        }

        @JavascriptInterface public void changeServer() {
            runOnUiThread(MainActivity.this::askChangeCompany);
        }

        @JavascriptInterface public void openUrl(String url) {
            runOnUiThread(() -> {
                // Uses the same routing as link clicks; only addresses that route keeps in the
                // shell are loaded here.
                if (!route(Uri.parse(url))) {
                    web.loadUrl(url);
                }
            });
        }

        /** The page handed us a finished document to show. */
        @JavascriptInterface public void openDoc(String html, boolean autoPrint, String title) {
            runOnUiThread(() -> {
                // The document travels in Web's static pendingHtml and pendingTitle fields, not in
                // the Intent; only base and the print flag go as extras.
                Web.pendingHtml = html;
                Web.pendingTitle = title;
                Intent v = new Intent(MainActivity.this, ViewerActivity.class);
                v.putExtra("base", base);
                v.putExtra("print", autoPrint);
                startActivity(v);
            });
        }

        @JavascriptInterface public void printPage() {
            runOnUiThread(() -> Web.print(MainActivity.this, web, "PartPath"));
        }

        @JavascriptInterface public void share(String text) {
            runOnUiThread(() -> {
                Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, text);
                startActivity(Intent.createChooser(send, "Share"));
            });
        }
    }

    // ---- file picking: the page asks, the phone's own screen answers ----
    //
    // The accept types decide whether a photo and a video capture are offered
    // next to the file picker. The camera writes its photo to a private cache
    // file first, and that file becomes the result. If that file cannot be
    // prepared, only the file picker is offered.

    private void openChooser(WebChromeClient.FileChooserParams params) {
        // A LinkedHashSet drops duplicate types and keeps page order, so the single-type case uses
        // the page's own type.
        Set<String> types = new LinkedHashSet<>();
        boolean unknownTypes = false;
        for (String accept : params.getAcceptTypes()) {
            for (String t : accept.split(",")) {
                t = t.trim();
                if (t.isEmpty()) continue;
                if (t.startsWith(".")) { unknownTypes = true; continue; }
                types.add(t);
            }
        }
        final boolean photos = types.isEmpty()
                || types.stream().anyMatch(t -> t.startsWith("image"));
        final boolean videos = types.stream().anyMatch(t -> t.startsWith("video"));

        // The main picker for files.
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        if (unknownTypes || types.isEmpty()) {
            pick.setType("*/*");
        } else if (types.size() == 1) {
            pick.setType(types.iterator().next());
        } else {
            pick.setType("*/*");
            pick.putExtra(Intent.EXTRA_MIME_TYPES, types.toArray(new String[0]));
        }
        if (params.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
            pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }

        List<Intent> camera = new ArrayList<>();
        // Reset so that a result is never matched against an earlier request's photo file.
        cameraFile = null;
        cameraUri = null;
        if (photos) {
            try {
                File dir = new File(getCacheDir(), "camera");
                if (!dir.exists()) dir.mkdirs();
                // A timestamped name gives each request a new file, so the exists and length check
                // in onActivityResult reflects only this capture.
                cameraFile = new File(dir, "photo-" + System.currentTimeMillis() + ".jpg");
                // getUriForFile throws if no FileProvider with this authority covers the camera
                // folder; the catch then leaves only the file picker.
                cameraUri = FileProvider.getUriForFile(this,
                        getPackageName() + ".files", cameraFile);
                Intent shoot = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                shoot.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
                // Putting the output URI in ClipData lets the read and write grant flags apply to
                // it for the camera app.
                shoot.setClipData(ClipData.newRawUri("photo", cameraUri));
                shoot.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                camera.add(shoot);
            } catch (Exception e) {
                // The photo file could not be prepared - offer files only.
                cameraFile = null;
                cameraUri = null;
            }
        }
        // Video capture gets no output file; its result comes back as the result intent's data
        // URI.
        if (videos) camera.add(new Intent(MediaStore.ACTION_VIDEO_CAPTURE));

        final Intent launch;
        // When the input asks for capture, the first camera intent opens directly: the photo
        // capture if its file was prepared, otherwise video.
        if (params.isCaptureEnabled() && !camera.isEmpty()) {
            launch = camera.get(0);
        } else {
            launch = Intent.createChooser(pick,
                    photos ? "Take a photo or choose a file" : "Choose a file");
            if (!camera.isEmpty()) {
                launch.putExtra(Intent.EXTRA_INITIAL_INTENTS, camera.toArray(new Parcelable[0]));
            }
        }
        try {
            // Starting fails when no app handles the intent. The callback is then answered with
            // null so the page is not left waiting.
            startActivityForResult(launch, REQ_FILES);
        } catch (Exception e) {
            finishChooser(null);
            Toast.makeText(this, "No app on this phone can pick files.", Toast.LENGTH_LONG).show();
        }
    }

    private void finishChooser(Uri[] result) {
        if (fileCallback != null) {
            fileCallback.onReceiveValue(result);
        }
        // Cleared so a later result cannot be delivered to a request that is already answered.
        fileCallback = null;
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != REQ_FILES) return;
        Uri[] out = null;
        if (result == RESULT_OK) {
            if (data != null && data.getClipData() != null
                    && data.getClipData().getItemCount() > 0) {
                // A camera capture arrives as a clip of its own fixed file.
                boolean sameAsCamera = cameraUri != null
                        && cameraUri.equals(data.getClipData().getItemAt(0).getUri());
                // A clip holding the camera's own URI is skipped. The file check below returns it
                // only if the camera actually wrote bytes.
                if (!sameAsCamera) {
                    out = new Uri[data.getClipData().getItemCount()];
                    for (int i = 0; i < out.length; i++) {
                        out[i] = data.getClipData().getItemAt(i).getUri();
                    }
                }
            }
            // A single picked file arrives as the data URI rather than a clip.
            if (out == null && data != null && data.getData() != null) {
                out = new Uri[]{data.getData()};
            }
            // Nothing else came back - use the camera's photo if it wrote one.
            if (out == null && cameraFile != null && cameraFile.exists()
                    && cameraFile.length() > 0) {
                out = new Uri[]{cameraUri};
            }
        }
        finishChooser(out);
    }
}
