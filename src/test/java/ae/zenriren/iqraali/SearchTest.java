/*
 * Robolectric test of the search box: typed words sent with Enter open a SearchActivity whose grid
 * lists books matching by title or author. A click on a result opens the Player for that book as
 * unpaid.
 */
package ae.zenriren.iqraali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /** Types the words, presses Enter and returns the results of the SearchActivity it opens. */
    private static GridView search(MainActivity main, String words) throws Exception {
        EditText et = (EditText) main.findViewById(R.id.search_text);
        et.setText(words);
        // The search is triggered by the key-up of Enter.
        et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        Intent i = App.next(main);
        assertEquals(words, i.getStringExtra("keyWords"));
        // The results activity is built from the intent the main screen started, with the typed
        // words as keyWords.
        return (GridView) Robolectric.buildActivity(SearchActivity.class, i).setup().get().findViewById(R.id.grid);
    }

    @Test
    public void searchFindsBooksByTitleOrAuthorAndOpensThem() throws Exception {
        MainActivity main = App.start();
        GridView byTitle = search(main, "الصحراء");
        assertEquals(1, byTitle.getCount());
        assertEquals("رحلة الصحراء", App.text(byTitle, 0, R.id.title));
        assertEquals("سالم الكعبي", App.text(byTitle, 0, R.id.author));

        GridView byAuthor = search(main, "المنصوري");
        assertEquals(1, byAuthor.getCount());
        assertEquals("أسرار الفضاء", App.text(byAuthor, 0, R.id.title));

        // Words that match nothing give an empty grid.
        assertEquals(0, search(main, "لا شيء يطابق").getCount());

        byAuthor.performItemClick(byAuthor.getAdapter().getView(0, null, byAuthor), 0, 0);
        Intent player = App.next((Activity) byAuthor.getContext());
        assertEquals(Player.class.getName(), player.getComponent().getClassName());
        assertEquals("8", player.getStringExtra("id"));
        // The default is true, so false here proves the extra was set to false.
        assertFalse(player.getBooleanExtra("sub", true));
    }
}
