package ae.zenriren.iqraali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    @Test
    public void categoryPagesListTheirBooksWithCoversFetchedOnce() throws Exception {
        String server = App.server();
        App.serveBooks(server);
        MainActivity main = App.start();

        ViewPager vp = (ViewPager) main.findViewById(R.id.content);
        PagerAdapter pa = (PagerAdapter) vp.getAdapter();
        // page 7 is the eighth category; its one book is book 10
        final GridView gv = (GridView) ((MyFragment) pa.getItem(7)).getView().findViewById(R.id.grid);
        assertEquals(1, gv.getCount());
        final File cover = new File(Environment.getExternalStorageDirectory(), "Iqraali/" + (server + "/cover/10").hashCode());
        App.await("cover cached", new Callable<Boolean>() {
            public Boolean call() {
                return cover.exists();
            }
        });
        assertEquals("حياة عالم", ((TextView) ((android.view.View) gv.getAdapter().getView(0, null, gv)).findViewById(R.id.title)).getText().toString());
        assertEquals(1, App.hits.get("/cover/10").get());

        gv.performItemClick(gv.getAdapter().getView(0, null, gv), 0, 0);
        Intent player = shadowOf(main).getNextStartedActivity();
        assertEquals(Player.class.getName(), player.getComponent().getClassName());
        assertEquals("10", player.getStringExtra("id"));
        assertFalse(player.getBooleanExtra("sub", true));
    }
}
