/*
 * Runs Downloader as the host would, for a subscriber, and checks the saved file, its progress
 * notification and its dialog. Each test points book urls at the local server: a normal file the
 * size of the logo, a 404, a body without a length, and a slow body. Files land under
 * Iqraali/books named by the hash of the sound url. The notification id is the same hash, which is
 * how the helpers find both.
 */
package ae.zenriren.iqraali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.android.vending.billing.BillingStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private String server;

    @Before
    public void subscriber() throws Exception {
        server = App.server();
        App.serveBooks(server);
        // Granting the purchase before App.start lets the splash's premium check report a
        // subscriber, so Player receives sub true.
        BillingStandIn.givePurchase("premium_upgrade");
    }

    private static File file(String url) {
        return new File(Environment.getExternalStorageDirectory(), "Iqraali/books/" + url.hashCode());
    }

    /** Taps download and, as the host, runs the Downloader service that Player starts. */
    private static Downloader download(Player player) {
        // Clearing first makes getNextStartedService return the service from this click, not an
        // earlier one.
        shadowOf(App.app()).clearStartedServices();
        player.findViewById(R.id.download).performClick();
        Intent i = shadowOf(App.app()).getNextStartedService();
        assertEquals(Downloader.class.getName(), i.getComponent().getClassName());
        // startCommand with flags 0 and start id 1 runs onStartCommand once on the built service.
        return Robolectric.buildService(Downloader.class, i).create().startCommand(0, 1).get();
    }

    private static Notification progress(String url) {
        NotificationManager nm = (NotificationManager) App.app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(url.hashCode());
    }

    @Test
    public void aSubscriberDownloadsABookOnceAndAFailedOneLeavesNoFile() throws Exception {
        App.execute("UPDATE books SET url = ? WHERE id = 9", server + "/missing/9");
        MainActivity main = App.start();
        Player player = App.openFirstBook(main, 7);
        Downloader downloader = download(player);
        String url = server + "/book/10";
        // Downloader stopping itself marks the end of the transfer.
        App.await("download done", () -> shadowOf(downloader).isStoppedBySelf());
        // The saved file has the served PNG's byte count.
        assertEquals(new File("src/main/res/drawable/ab_logo.png").length(), file(url).length());
        Notification n = progress(url);
        assertEquals("حياة عالم", n.extras.getString(Notification.EXTRA_TITLE));
        // Tapping the notification opens DownloadDialog for this url.
        Intent dialog = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(DownloadDialog.class.getName(), dialog.getComponent().getClassName());
        assertEquals(url, dialog.getStringExtra("url"));

        // A second download of the same book only produces the toast that Player.showToast shows.
        download(player);
        App.await("already downloaded toast", () -> "تم تحميل هذا الكتاب مسبقاً.".equals(ShadowToast.getTextOfLatestToast()));

        // Page 6's first book is book 9, which answers 404 here.
        download(App.openFirstBook(main, 6));
        App.await("failure toast", () -> "فشل تحميل الكتاب الصوتي:عادات النجاح".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(file(server + "/missing/9").exists());
    }

    @Test
    public void aBookSentWithoutItsLengthDownloadsIntoANewFolder() throws Exception {
        // without covers nothing has made the app's folder yet
        String url = server + "/chunked/10";
        // With empty cover urls no cover is cached, so the Iqraali folder doesn't exist yet when
        // the download starts.
        App.execute("UPDATE books SET img_url = ''");
        App.execute("UPDATE books SET url = ? WHERE id = 10", url);
        download(App.openFirstBook(App.start(), 7));
        long size = new File("src/main/res/drawable/ab_logo.png").length();
        App.await("downloaded", () -> file(url).length() == size);
    }

    @Test
    public void downloadDialogYesStopsARunningDownload() throws Exception {
        String url = server + "/slow/10";
        App.execute("UPDATE books SET url = ? WHERE id = 10", url);
        download(App.openFirstBook(App.start(), 7));
        // A partly written file shows that the slow transfer is under way.
        App.await("download running", () -> file(url).length() > 0);

        Intent open = shadowOf(progress(url).contentIntent).getSavedIntent();
        DownloadDialog dialog = Robolectric.buildActivity(DownloadDialog.class, open).setup().get();
        // Confirming stops the download; the partial file is then removed and the dialog activity
        // finishes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.await("partial file removed", () -> !file(url).exists());
        assertTrue(dialog.isFinishing());
    }
}
