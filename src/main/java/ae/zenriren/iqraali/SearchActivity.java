/*
 * Runs one LIKE query on the books table for the keyWords extra, matching title or author, and
 * copies each row into a list of maps that feeds a one-column grid through SimpleAdapter. The same
 * list backs the click handler, so a row's position maps straight to the book id passed to Player
 * along with the sub flag.
 */
package ae.zenriren.iqraali;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import utils.db_connector;

/**
 * Lists the books whose title or author contains "keyWords"; a tap opens Player.
 */
public class SearchActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.multi_books);
        AboutUs.setupActionBar(this);

        Bundle extras = getIntent().getExtras();
        final boolean sub = extras.getBoolean("sub");
        // Wrapping in % lets LIKE match the words anywhere in the column; for example "sun"
        // becomes "%sun%".
        String like = "%" + extras.getString("keyWords") + "%";
        db_connector dbConnector = new db_connector(getAssets(), getPackageManager(), getPackageName());
        SQLiteDatabase db = dbConnector.getConnection();
        // The same pattern is bound twice, once for each column.
        Cursor cur = db.rawQuery("SELECT id, title, author FROM books WHERE title LIKE ? OR author LIKE ?;", new String[]{like, like});
        // Final so that the click listener can read it; its order follows the cursor, which is
        // also the order of the rows on screen.
        final ArrayList<HashMap<String, String>> books = new ArrayList<HashMap<String, String>>();
        while (cur.moveToNext()) {
            HashMap<String, String> book = new HashMap<String, String>();
            book.put("id", cur.getString(0));
            book.put("title", cur.getString(1));
            book.put("author", cur.getString(2));
            books.add(book);
        }
        cur.close();
        db.close();

        GridView gv = (GridView) findViewById(R.id.grid);
        // One column makes the grid read as a list.
        gv.setNumColumns(1);
        gv.setAdapter(new SimpleAdapter(this, books, R.layout.list_item,
                new String[]{"title", "author"}, new int[]{R.id.title, R.id.author}));
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent(SearchActivity.this, Player.class);
                Bundle b = new Bundle();
                b.putString("id", books.get(position).get("id"));
                b.putBoolean("sub", sub);
                i.putExtras(b);
                startActivity(i);
            }
        });
    }
}
