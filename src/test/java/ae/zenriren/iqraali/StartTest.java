/*
 * Robolectric tests of the splash start-up: it copies the bundled database, opens the catalogue
 * with the sub extra telling whether premium is owned, and ends on an error when the copy fails.
 * The catalogue has one page per row of the type table plus a last library page.
 */
package ae.zenriren.iqraali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import utils.db_connector;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashCopiesTheDatabaseAndOpensTheCatalogueUnpaid() throws Exception {
        Intent main = App.startSplash();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertFalse(main.getExtras().getBoolean("sub"));

        SQLiteDatabase db = App.db();
        Cursor c = db.rawQuery("SELECT url, ref FROM books;", null);
        assertTrue(c.getCount() > 0);
        while (c.moveToNext())
            assertEquals(String.valueOf(c.getString(0).hashCode()), c.getString(1));
        db.close();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        ViewPager vp = (ViewPager) activity.findViewById(R.id.content);
        PagerAdapter pa = (PagerAdapter) vp.getAdapter();
        // Nine pages: the eight types plus the library page, with page 7 selected at start.
        assertEquals(9, pa.getCount());
        assertEquals(7, vp.getCurrentItem());
        db = App.db();
        c = db.rawQuery("SELECT name FROM type ORDER BY id;", null);
        assertEquals(8, c.getCount());
        for (int i = 0; c.moveToNext(); i++)
            assertEquals(c.getString(0), pa.getPageTitle(i));
        db.close();
        assertEquals("مكتبتي", pa.getPageTitle(8));
    }

    @Test
    public void aDatabaseThatCannotBeCopiedEndsTheSplash() throws Exception {
        // a file stands where the databases folder belongs
        File data = new File(App.app().getApplicationInfo().dataDir);
        data.mkdirs();
        // A plain file named databases keeps the databases folder from being made, so the copy
        // fails.
        assertTrue(new File(data, "databases").createNewFile());
        Activity splash = Robolectric.buildActivity(Splash.class).setup().get();
        // The error toast may come only after background work ends, so the test polls for it
        // before checking the looper.
        App.await("error toast", () -> "خطأ".equals(ShadowToast.getTextOfLatestToast()));
        Thread.sleep(500);
        // Sleeping and then idling lets tasks posted to the main looper after the toast run, so
        // the finish is visible.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
        // The splash closes without opening the catalogue.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void offlineTheCachedVersionDecides() throws Exception {
        db_connector.init(App.app().getAssets(), App.app().getPackageManager(), App.app().getPackageName());
        // The database has to exist before the version row can be set to 1.
        App.execute("UPDATE version SET ver = 1;");
        ConnectivityManager cm = (ConnectivityManager) App.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        // With no network the stored version alone makes the start paid.
        assertTrue(App.startSplash().getExtras().getBoolean("sub"));
    }
}
