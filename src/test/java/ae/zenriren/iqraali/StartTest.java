package ae.zenriren.iqraali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
    public void offlineTheCachedVersionDecides() throws Exception {
        db_connector.init(App.app().getAssets(), App.app().getPackageManager(), App.app().getPackageName());
        App.execute("UPDATE version SET ver = 1;");
        ConnectivityManager cm = (ConnectivityManager) App.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        assertTrue(App.startSplash().getExtras().getBoolean("sub"));
    }
}
