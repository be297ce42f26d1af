/*
 * Switches between list and grid from MainActivity's bar. It checks that both icons swap
 * drawables, that every category page follows (pages 6 and 7, not only the visible one), and that
 * list rows carry an author view while grid cells don't.
 */
package ae.zenriren.iqraali;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.GridView;
import android.widget.ImageView;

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

        list.performClick();
        // Two seconds of looper time lets the posted switch reach every page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(R.drawable.list_on, shadowOf(list.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.grid_off, shadowOf(grid.getDrawable()).getCreatedFromResId());
        GridView other = (GridView) App.onPage(main, 6, R.id.grid);
        assertEquals(1, other.getNumColumns());
        GridView gv = (GridView) App.onPage(main, 7, R.id.grid);
        assertEquals("سارة الكتبي", App.text(gv, 0, R.id.author));

        grid.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(R.drawable.grid_on, shadowOf(grid.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.list_off, shadowOf(list.getDrawable()).getCreatedFromResId());
        assertEquals(2, gv.getNumColumns());
        assertEquals(2, other.getNumColumns());
        // The grid cell layout has no author view, so findViewById returns null.
        assertEquals(null, gv.getAdapter().getView(0, null, gv).findViewById(R.id.author));
    }
}
