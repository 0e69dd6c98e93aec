package in.lansabex.partpath;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app in Robolectric, its host here, as Android does, and prints what it shows:
 * mvn test -Dtest=Start [-Dlink=partpath://connect?u=http://localhost:8080/]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws InterruptedException {
        String link = System.getProperty("link", "");
        Intent intent = link.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ShadowWebView web = shadowOf(MainActivityTest.webOf(activity));
        // A connection runs on a thread of its own: wait until a page loads or a message shows.
        MainActivityTest.await(() -> web.getLastLoadedUrl() != null
                || ShadowToast.getLatestToast() != null
                || ShadowAlertDialog.getLatestAlertDialog() != null);
        System.out.println("Page on screen: " + web.getLastLoadedUrl());
        System.out.println("Company saved: " + Web.savedBase(activity));
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " " + shadowOf(dialog).getMessage());
        }
    }
}
