/*
 * Exercises the library page, index 8 after the eight categories, for a subscriber. Files created
 * under Iqraali/books and named by the hash of a served sound url count as downloaded books; a
 * file whose name matches no book is ignored. A shelf row holds up to three books in book1 to
 * book3 with matching delete buttons. Deleting confirms through an alert, and the remaining books
 * shift into the earlier slots; an empty shelf shows libEmpty and its text.
 */
package ae.zenriren.iqraali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;

import com.android.vending.billing.BillingStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    private static File file(String name) {
        return new File(Environment.getExternalStorageDirectory(), "Iqraali/books/" + name);
    }

    private static View row(MainActivity main) {
        GridView gv = (GridView) App.onPage(main, 8, R.id.grid);
        // Also asserts that the grid is shown and has exactly one row, so the helper suits shelves
        // of at most three books.
        assertEquals(View.VISIBLE, gv.getVisibility());
        assertEquals(1, gv.getCount());
        return gv.getAdapter().getView(0, null, gv);
    }

    private static String open(MainActivity main, View row, int book) {
        row.findViewById(book).performClick();
        Intent player = shadowOf(App.app()).getNextStartedActivity();
        assertEquals(Player.class.getName(), player.getComponent().getClassName());
        // Opening from the library always passes sub true here.
        assertTrue(player.getBooleanExtra("sub", false));
        return player.getStringExtra("id");
    }

    private static void delete(View row, int del) {
        row.findViewById(del).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the refresh after the deletion run before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aSubscriberSeesDownloadedBooksOnTheShelfAndDeletesThem() throws Exception {
        String server = App.server();
        App.serveBooks(server);
        BillingStandIn.givePurchase("premium_upgrade");
        MainActivity main = App.start();
        assertTrue(main.getIntent().getBooleanExtra("sub", false));
        assertEquals("مكتبتك فارغة", PremiumTest.library(main).getText().toString());

        // two downloaded books and a file that matches none; selecting the page refreshes it
        file("").mkdirs();
        assertTrue(file(String.valueOf((server + "/book/1").hashCode())).createNewFile());
        assertTrue(file(String.valueOf((server + "/book/2").hashCode())).createNewFile());
        // 12345 matches no book's hash, so the shelf must skip it.
        assertTrue(file("12345").createNewFile());
        ((ViewPager) main.findViewById(R.id.content)).setCurrentItem(7);
        PremiumTest.library(main);
        View row = row(main);
        // With two books, the row's third slot stays invisible.
        assertEquals(View.INVISIBLE, row.findViewById(R.id.book3).getVisibility());
        assertEquals("1", open(main, row, R.id.book1));
        assertEquals("2", open(main, row, R.id.book2));

        delete(row, R.id.del1);
        assertFalse(file(String.valueOf((server + "/book/1").hashCode())).exists());
        // A fresh row after the deletion shows book 2 moved into the first slot.
        row = row(main);
        assertEquals(View.INVISIBLE, row.findViewById(R.id.book2).getVisibility());
        assertEquals("2", open(main, row, R.id.book1));

        delete(row, R.id.del1);
        assertEquals("مكتبتك فارغة", PremiumTest.library(main).getText().toString());
        assertEquals(View.VISIBLE, App.onPage(main, 8, R.id.libEmpty).getVisibility());
    }

    @Test
    public void aShelfRowBuiltOutOfOrderShowsItsOwnBooks() throws Exception {
        String server = App.server();
        App.serveBooks(server);
        BillingStandIn.givePurchase("premium_upgrade");
        file("").mkdirs();
        for (int id = 1; id <= 4; id++)
            assertTrue(file(String.valueOf((server + "/book/" + id).hashCode())).createNewFile());
        MainActivity main = App.start();
        PremiumTest.library(main);
        GridView gv = (GridView) App.onPage(main, 8, R.id.grid);
        // Row 1 is asked for before row 0: with four books, row 1 holds only the fourth and row 0
        // still starts with book 1, so each row's books don't depend on build order.
        assertEquals("4", open(main, gv.getAdapter().getView(1, null, gv), R.id.book1));
        assertEquals("1", open(main, gv.getAdapter().getView(0, null, gv), R.id.book1));
    }
}
