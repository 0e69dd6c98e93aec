/*
 * Robolectric tests that drive MainActivity and ViewerActivity through their intents, WebView
 * clients and the PartPathApp JavaScript bridge, then check what the shadows recorded: the last
 * loaded URL, the last evaluated script, started intents, toasts, dialogs and download requests. A
 * PartPathServer started once for the class on a free port plays the company site, so connection
 * attempts reach a real HTTP server. Most tests begin with start(), which can save a company
 * address before the activity is built, so the saved address decides the first page. call(),
 * await() and click() idle the main looper so that work posted to the UI thread is done before
 * assertions run.
 */
package in.lansabex.partpath;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Pair;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import stubs.PartPathServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The setup page's asset address; a start with nothing saved loads it.
     */
    private static final String SETUP = "file:///android_asset/setup.html";
    /**
     * A company address already in normalised form: https, with a path ending in "/".
     */
    private static final String BASE = "https://c.example/pp/";
    private static HttpServer server;
    private static String site; // the stand-in PartPath server

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView web;
    /**
     * Each file-chooser result handed to the page's callback, in the order results arrive; an
     * entry is null when a chooser ended without a pick.
     */
    private final List<Uri[]> answers = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which is read back to build site.
        server = PartPathServer.start(0);
        site = "http://localhost:" + server.getAddress().getPort() + "/";
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    private void start(String saved, Intent intent) {
        // Saved before the activity is built so that onCreate finds it. A null leaves any earlier
        // saved address in place, which is why failedMainPageShowsOfflineAndRetryGoesHome clears
        // it itself before start(null).
        if (saved != null) Web.saveBase(RuntimeEnvironment.getApplication(), saved);
        // setup() takes the activity through create, start and resume, so the first page has
        // already been requested when the test looks.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        web = webOf(activity);
    }

    private void start(String saved) {
        start(saved, new Intent(Intent.ACTION_MAIN));
    }

    static WebView webOf(Activity a) {
        // Relies on the WebView being the only view the activity set as its content.
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static Intent link(String address) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("partpath://connect?u=" + address));
    }

    /** Calls window.PartPathApp as the page does. */
    private Object call(String name, Object... args) throws Exception {
        // Methods are matched by name only, so with overloads the first one that getMethods lists
        // is called.
        Object bridge = shadowOf(web).getJavascriptInterface("PartPathApp");
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(name)) {
                // Needed because a public method of a non-public bridge class can't otherwise be
                // invoked by reflection.
                m.setAccessible(true);
                Object result = m.invoke(bridge, args);
                // Runs what the bridge method posted to the UI thread, so loads, dialogs and
                // scripts are visible right after the call.
                shadowOf(Looper.getMainLooper()).idle();
                return result;
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Waits for connect()'s thread to hand its answer to the UI thread. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls at most 300 times every 50 ms, about 15 seconds, idling the looper each time. On
        // timeout it just returns, so callers assert afterwards.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String loaded() {
        return shadowOf(web).getLastLoadedUrl();
    }

    private String script() {
        // String.valueOf turns "no script yet" into "null", so startsWith and contains don't
        // throw.
        return String.valueOf(shadowOf(web).getLastEvaluatedJavascript());
    }

    private Intent started() {
        // Each call takes the next started intent off the shadow's queue, so successive calls see
        // successive starts.
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Only getUrl and isForMainFrame vary: a URL ending in .png counts as a sub-resource, anything
     * else as a main-frame load, and that is what onReceivedError tells apart.
     */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return !url.endsWith(".png"); }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * Presses a button of the newest dialog, then idles so the button listener's work is done.
     */
    private static void click(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startsOnSetupWhichReportsAnEmptyAddress() throws Exception {
        start(null);
        assertEquals(SETUP, loaded());
        // While setup is showing, the failure comes back as a connectFailed script call for the
        // page.
        call("connect", "  ");
        assertTrue(script().startsWith("window.connectFailed&&connectFailed(\"Enter the address"));
    }

    @Test
    public void connectsOnlyWhenThePingAnswersPartPath() throws Exception {
        start(null);
        ServerSocket plain = new ServerSocket(0); // answers a secure hello in plain text
        new Thread(() -> {
            // Only the first connection is answered; try-with-resources closes both sockets after
            // the one reply.
            try (plain; Socket s = plain.accept()) {
                s.getOutputStream().write("HTTP/1.1 400 Bad Request\r\n\r\n".getBytes());
            } catch (Exception ignored) {
            }
        }).start();
        // Each row pairs an address with text its failure message must contain: a reachable server
        // without the ping page (404), a plain-text reply to a TLS handshake, a refused port 1,
        // and a name in the reserved .invalid domain, which never resolves.
        String[][] failures = {
                {site + "shop", "(server answered 404)"},
                {"https://localhost:" + plain.getLocalPort(), "no valid secure (HTTPS) certificate"},
                {"http://localhost:1/", "Could not reach the address"},
                {"nowhere.invalid", "Address not found"},
        };
        for (String[] f : failures) {
            call("connect", f[0]);
            // connect answers from another thread, so each message is awaited first; if the wait
            // runs out, the assertion message shows the script that was actually received.
            await(() -> script().contains(f[1]));
            assertTrue(script(), script().contains(f[1]));
        }
        assertNull(Web.savedBase(activity));

        call("connect", site.substring(0, site.length() - 1));
        await(() -> site.equals(loaded()));
        assertEquals(site, Web.savedBase(activity));
    }

    @Test
    public void failureAwayFromSetupIsAToastAndSetupLoads() throws Exception {
        // A link at launch with nothing saved; port 1 refuses, so the failure comes as a toast and
        // setup loads.
        start(null, link("http://localhost:1/"));
        await(() -> ShadowToast.getLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Could not reach the address"));
        assertEquals(SETUP, loaded());
    }

    @Test
    public void restartLoadsTheSavedCompany() {
        start(BASE);
        assertEquals(BASE, loaded());
    }

    @Test
    public void connectLinkConnectsReloadsOrAsksBeforeSwitching() throws Exception {
        start(null, link(site));
        await(() -> site.equals(loaded()));
        assertEquals(site, Web.savedBase(activity));

        // Moving away from home first makes the reload visible: a link to the same company brings
        // the WebView back to site.
        web.loadUrl(site + "orders.php");
        controller.newIntent(link(site));
        assertEquals(site, loaded());

        web.loadUrl(site + "orders.php");
        // A link to another host asks first, and the message names both hosts without their
        // schemes.
        controller.newIntent(link("https://other.example"));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .contains("to other.example instead of localhost"));
        // Declining keeps the saved company and loads its home page.
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(site, loaded());
        assertEquals(site, Web.savedBase(activity));

        // A fresh activity finds site still saved from earlier in this test, so it asks again;
        // cancelling the dialog works like declining.
        start(null, link("https://other.example"));
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(site, loaded());
    }

    @Test
    public void changeCompanyForgetsTheAddressAfterAsking() throws Exception {
        start(BASE);
        call("changeServer");
        // Confirming forgets the address and shows setup; server() then gives an empty string, not
        // null.
        click(AlertDialog.BUTTON_POSITIVE);
        assertNull(Web.savedBase(activity));
        assertEquals(SETUP, loaded());
        assertEquals("", call("server"));
    }

    @Test
    public void failedMainPageShowsOfflineAndRetryGoesHome() throws Exception {
        start(BASE);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The failed .png is a sub-resource under request(), so the page stays on BASE.
        client.onReceivedError(web, request(BASE + "logo.png"), null);
        assertEquals(BASE, loaded());
        // A failed main-frame load swaps in the offline asset, and retry goes back to the saved
        // base.
        client.onReceivedError(web, request(BASE + "orders.php"), null);
        assertEquals("file:///android_asset/offline.html", loaded());
        call("retry");
        assertEquals(BASE, loaded());

        // Cleared so that start(null) begins with no company; with nothing saved, a failure shows
        // setup instead of the offline page.
        Web.saveBase(activity, null);
        start(null);
        shadowOf(web).getWebViewClient().onReceivedError(web, request(BASE), null);
        assertEquals(SETUP, loaded());
    }

    @Test
    public void backAsksThePageFirstThenCloses() {
        start(BASE);
        activity.onBackPressed();
        assertTrue(script().contains("ppBack()"));
        // The value the page's ppBack() returns decides: "true" means the page handled back and
        // the activity stays, "false" finishes it.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(activity.isFinishing());
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageReadsVersionAndServerAndPrints() throws Exception {
        start(BASE);
        assertEquals("1.0.2", call("version"));
        assertEquals(BASE, call("server"));
        call("printPage"); // nothing to see under Robolectric, but it must not fail
    }

    @Test
    public void linksOpenWhereTheyBelong() throws Exception {
        start(BASE);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Another host goes to the phone through ACTION_VIEW, and true means the WebView does not
        // load it.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://other.example/a")));
        assertEquals(Uri.parse("https://other.example/a"), started().getData());

        // A dl=1 address on the company's host becomes a DownloadManager request instead of a page
        // load.
        assertTrue(client.shouldOverrideUrlLoading(web, request(BASE + "part.php?dl=1")));
        assertEquals(Uri.parse(BASE + "part.php?dl=1"), shadowOf(download()).getUri());

        // Pages under the base path and the local setup asset stay in the WebView.
        assertFalse(client.shouldOverrideUrlLoading(web, request(BASE + "orders.php")));
        assertFalse(client.shouldOverrideUrlLoading(web, request(SETUP)));

        // The same host outside /pp/ (own, but not an app page) opens in ViewerActivity, which
        // gets both url and base.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://c.example/shop/x.pdf")));
        Intent viewer = started();
        assertEquals(ViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals("https://c.example/shop/x.pdf", viewer.getStringExtra("url"));
        assertEquals(BASE, viewer.getStringExtra("base"));

        // openUrl loads own pages in place and hands other schemes, such as tel:, to the phone.
        call("openUrl", BASE + "orders.php");
        assertEquals(BASE + "orders.php", loaded());
        call("openUrl", "tel:123");
        assertEquals(Uri.parse("tel:123"), started().getData());
    }

    private static DownloadManager.Request download() {
        // Index 0 is the first request enqueued, so each test that checks it must start exactly
        // one download.
        return shadowOf((DownloadManager) RuntimeEnvironment.getApplication()
                .getSystemService(DownloadManager.class)).getRequest(0);
    }

    @Test
    public void downloadsGoToTheDownloadManagerWithCookies() {
        start(BASE);
        // CookieManager gives this cookie back for the download URL on the same host, and it must
        // arrive as a Cookie header.
        CookieManager.getInstance().setCookie(BASE, "sid=42");
        shadowOf(web).getDownloadListener().onDownloadStart(BASE + "get.php?id=9", "UA/1",
                "attachment; filename=\"report.pdf\"", "application/pdf", 10);
        List<Pair<String, String>> headers = shadowOf(download()).getRequestHeaders();
        assertTrue(headers.contains(Pair.create("Cookie", "sid=42")));
        assertTrue(headers.contains(Pair.create("User-Agent", "UA/1")));
        assertEquals("application/pdf", shadowOf(download()).getMimeType());
        // report.pdf is the name URLUtil.guessFileName takes from the Content-Disposition
        // filename.
        assertEquals("Downloading report.pdf", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void documentsShowInTheViewerUnderTheirTitle() throws Exception {
        start(BASE);
        // Arguments are the HTML, whether to print and the title; started() then yields the viewer
        // intent that is used to build it.
        call("openDoc", "<img src=logo.png>", true, "Order 5");
        ViewerActivity viewer = Robolectric.buildActivity(ViewerActivity.class, started()).setup().get();
        ShadowWebView shown = shadowOf(webOf(viewer));
        assertEquals(BASE, shown.getLastLoadDataWithBaseURL().baseUrl);
        assertEquals("<img src=logo.png>", shown.getLastLoadDataWithBaseURL().data);
        assertEquals("Order 5", viewer.getTitle());
        // The viewer used the pending document up.
        assertNull(Web.pendingHtml);
        shown.performSuccessfulPageLoadClientCallbacks(); // prints: nothing to see under Robolectric
    }

    @Test
    public void viewerLoadsItsPageAndSendsOtherSitesOutside() {
        // A viewer built directly with url and base extras, like the intent the link test checks.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ViewerActivity.class)
                .putExtra("url", BASE + "x.pdf").putExtra("base", BASE);
        ViewerActivity viewer = Robolectric.buildActivity(ViewerActivity.class, i).setup().get();
        WebView view = webOf(viewer);
        assertEquals(BASE + "x.pdf", shadowOf(view).getLastLoadedUrl());
        WebViewClient client = shadowOf(view).getWebViewClient();
        // Any path on the base's host stays in the viewer, even outside /pp/, since the viewer
        // only checks the host.
        assertFalse(client.shouldOverrideUrlLoading(view, request("https://c.example/shop/")));
        assertTrue(client.shouldOverrideUrlLoading(view, request("https://other.example/")));
        assertEquals(Intent.ACTION_VIEW, shadowOf(viewer).getNextStartedActivity().getAction());
    }

    @Test
    public void shareOpensTheChooserWithTheText() throws Exception {
        start(BASE);
        call("share", "Part 7");
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Part 7", chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
                .getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The page's input type=file with these accept types; gives what the app started. */
    private Intent choose(String accept) {
        // Only getMode and getAcceptTypes carry data; one accept string may list several types, as
        // in "application/pdf,.csv".
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN_MULTIPLE; }
            public String[] getAcceptTypes() { return new String[]{accept}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
        // answers::add is the page's callback, so each chooser's result is appended to answers.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, answers::add, params);
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        // null when the app started nothing, as when no app can pick files.
        return next == null ? null : next.intent;
    }

    private void answer(Intent chooser, int result, Intent data) {
        shadowOf(activity).receiveResult(chooser, result, data);
    }

    @Test
    public void pickedFilesOrThePhotoReachThePage() throws Exception {
        start(BASE);
        Intent chooser = choose("image/*");
        // For image types, the first of the chooser's initial intents is a camera intent; its
        // EXTRA_OUTPUT is a FileProvider content URI under the cache's camera folder.
        Uri photo = ((Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0])
                .getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        assertTrue(photo.toString().startsWith("content://in.lansabex.partpath.files/camera/photo-"));
        // Gives the photo file some content, as a camera would have written.
        Files.write(new File(activity.getCacheDir(), "camera/" + photo.getLastPathSegment()).toPath(),
                new byte[]{1});
        Intent data = new Intent();
        data.setClipData(ClipData.newRawUri("photo", photo));
        answer(chooser, Activity.RESULT_OK, data);
        assertArrayEquals(new Uri[]{photo}, answers.get(0));

        Uri one = Uri.parse("content://docs/1");
        // The same data, now holding the photo and one document, answers a second chooser.
        data.getClipData().addItem(new ClipData.Item(one));
        chooser = choose("application/pdf,.csv");
        // Without an image type there is no camera intent.
        assertNull(chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS));
        answer(chooser, Activity.RESULT_OK, data);
        assertArrayEquals(new Uri[]{photo, one}, answers.get(1));

        // A single pick given by setData, without ClipData, reaches the page too.
        answer(choose("video/*"), Activity.RESULT_OK, new Intent().setData(one));
        assertArrayEquals(new Uri[]{one}, answers.get(2));

        // Opening a second chooser ends the pending first one with null; the cancelled second one
        // also gives null.
        choose("");
        answer(choose(""), Activity.RESULT_CANCELED, null);
        assertNull(answers.get(3)); // the first chooser, ended by the second
        assertNull(answers.get(4));
    }

    @Test
    public void withNoAppToOpenItAToastTellsSo() {
        start(BASE);
        // Makes startActivity fail when no activity resolves, as on a phone with no matching app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        choose("image/*");
        assertNull(answers.get(0));
        assertEquals("No app on this phone can pick files.", ShadowToast.getTextOfLatestToast());
        Web.openOutside(activity, Uri.parse("https://other.example/"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No app on this phone can open"));
    }

    @Test
    public void normaliseKeepsWebAddressesEndingInASlash() {
        // Trimmed, given https, and given a trailing slash.
        assertEquals("https://partpath.example.com/", Web.normalise(" partpath.example.com "));
        assertEquals("http://localhost:8080/pp/", Web.normalise("http://localhost:8080/pp"));
        // The scheme is lower-cased, and the query and fragment are dropped.
        assertEquals("https://c.example/pp/", Web.normalise("HTTPS://c.example/pp/?a=1#top"));
        for (String bad : new String[]{null, "  ", "ftp://c.example/", "https://", "not an address"}) {
            assertNull(bad, Web.normalise(bad));
        }
    }

    @Test
    public void ownAddressesAndAppPages() {
        // The host match ignores case, and the scheme may be http or https.
        assertTrue(Web.isOwn(BASE, Uri.parse("http://C.Example/shop/x.pdf")));
        assertFalse(Web.isOwn(BASE, Uri.parse("https://other.example/pp/")));
        assertFalse(Web.isOwn(BASE, Uri.parse("mailto:orders@c.example")));
        // "/pp" plus the added "/" starts with "/pp/", so it counts as an app page.
        assertTrue(Web.isAppPage(BASE, Uri.parse("https://c.example/pp")));
        // "/ppx/a/" doesn't start with "/pp/".
        assertFalse(Web.isAppPage(BASE, Uri.parse("https://c.example/ppx/a")));
        assertFalse(Web.isAppPage(BASE, Uri.parse("https://other.example/pp/a")));
    }
}
