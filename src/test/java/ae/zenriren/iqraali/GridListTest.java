package ae.zenriren.iqraali;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GridListTest {

    @Test
    public void gridAndListSwitchEveryCategoryPageAndTheirIcons() throws Exception {
        MainActivity main = App.start();
        ImageView grid = (ImageView) main.findViewById(R.id.grid_view);
        ImageView list = (ImageView) main.findViewById(R.id.list_view);
        PagerAdapter pa = (PagerAdapter) ((ViewPager) main.findViewById(R.id.content)).getAdapter();

        list.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(R.drawable.list_on, shadowOf(list.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.grid_off, shadowOf(grid.getDrawable()).getCreatedFromResId());
        GridView other = (GridView) ((MyFragment) pa.getItem(6)).getView().findViewById(R.id.grid);
        assertEquals(1, other.getNumColumns());
        GridView gv = (GridView) ((MyFragment) pa.getItem(7)).getView().findViewById(R.id.grid);
        assertEquals("سارة الكتبي", ((TextView) gv.getAdapter().getView(0, null, gv).findViewById(R.id.author)).getText().toString());

        grid.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(R.drawable.grid_on, shadowOf(grid.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.list_off, shadowOf(list.getDrawable()).getCreatedFromResId());
        assertEquals(2, gv.getNumColumns());
        assertEquals(2, other.getNumColumns());
        assertEquals(null, gv.getAdapter().getView(0, null, gv).findViewById(R.id.author));
    }
}
