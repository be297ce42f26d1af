/*
 * Checks category pages against the served books. A listed book's cover is cached once under the
 * hash of its url, a 404 cover leaves no file, a book without a cover is still listed, and a tap
 * opens Player with the book id and sub false. The second test recreates MainActivity and expects
 * the pages and the library notice to come back through the fragments the system restores.
 */
package ae.zenriren.iqraali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    @Test
    public void categoryPagesListTheirBooksWithCoversFetchedOnce() throws Exception {
        String server = App.server();
        App.serveBooks(server);
        // Before the app starts, book 9 is given a cover url that answers 404 and book 8 gets
        // none, which sets up the failure and no-cover cases.
        App.execute("UPDATE books SET img_url = ? WHERE id = 9", server + "/missing/9");
        App.execute("UPDATE books SET img_url = NULL WHERE id = 8");
        MainActivity main = App.start();

        // page 7 is the eighth category; its one book is book 10
        GridView gv = (GridView) App.onPage(main, 7, R.id.grid);
        assertEquals(1, gv.getCount());
        // The cache name is the String hash of the full cover url, the same key Player reads
        // covers from.
        File cover = new File(Environment.getExternalStorageDirectory(), "Iqraali/" + (server + "/cover/10").hashCode());
        App.await("cover cached", cover::exists);
        assertEquals("حياة عالم", App.text(gv, 0, R.id.title));
        // A single hit after caching shows the cover was fetched only once.
        assertEquals(1, App.hits.get("/cover/10").get());
        // a cover that fails leaves neither the cover nor its hidden temp file (page 6, book 9)
        String missing = String.valueOf((server + "/missing/9").hashCode());
        File temp = new File(Environment.getExternalStorageDirectory(), "Iqraali/." + missing);
        // Requiring the request as well as the missing temp file keeps the check from passing
        // before the fetch has begun.
        App.await("failed cover removed", () -> App.hits.containsKey("/missing/9") && !temp.exists());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Iqraali/" + missing).exists());

        gv.performItemClick(gv.getAdapter().getView(0, null, gv), 0, 0);
        Intent player = shadowOf(main).getNextStartedActivity();
        assertEquals(Player.class.getName(), player.getComponent().getClassName());
        assertEquals("10", player.getStringExtra("id"));
        // A default of true makes sure the false really came from the intent.
        assertFalse(player.getBooleanExtra("sub", true));

        // a book without a cover is listed too (page 5, book 8)
        ((ViewPager) main.findViewById(R.id.content)).setCurrentItem(5);
        assertEquals("أسرار الفضاء", App.text((GridView) App.onPage(main, 5, R.id.grid), 0, R.id.title));
    }

    @Test
    public void pagesComeBackWhenTheSystemRecreatesTheActivity() throws Exception {
        // recreate destroys and rebuilds the activity, so the pages read afterwards are the
        // restored fragments that PagerAdapter.instantiateItem picked up.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, App.startSplash()).setup().recreate().get();
        assertEquals("حياة عالم", App.text((GridView) App.onPage(main, 7, R.id.grid), 0, R.id.title));
        assertEquals(main.getString(R.string.subscription_notice), PremiumTest.library(main).getText().toString());
    }
}
