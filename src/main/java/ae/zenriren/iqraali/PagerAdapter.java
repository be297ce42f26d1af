/*
 * Builds the pager's pages from the type table: one MyFragment per row in id order, then one
 * library page, so the count is always the number of rows plus one. The constructor fills both
 * arrays once. instantiateItem then stores whichever fragment the FragmentManager actually
 * attaches, so getItem and the titles keep pointing at the live page.
 */
package ae.zenriren.iqraali;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import utils.db_connector;

/**
 * One MyFragment per category of the type table, then the library. getItem returns the same
 * fragment each time, since MainActivity updates the pages through it; after a recreation that is
 * the fragment which the system restored and the pager shows.
 */
public class PagerAdapter extends FragmentPagerAdapter {

    /**
     * Holds the category titles by page index; its length is also the index of the library page.
     */
    private String[] names;
    private MyFragment[] pages;

    public PagerAdapter(FragmentManager fm, Activity act, boolean sub) {
        super(fm);
        db_connector dbConnector = new db_connector(act.getAssets(), act.getPackageManager(), act.getPackageName());
        SQLiteDatabase db = dbConnector.getConnection();
        Cursor cur = db.rawQuery("SELECT name FROM type ORDER BY id;", null);
        names = new String[cur.getCount()];
        // Leaves one extra slot for the library page after the categories; with eight rows, pages
        // has nine slots and the library sits at index 8.
        pages = new MyFragment[names.length + 1];
        for (int i = 0; cur.moveToNext(); i++) {
            names[i] = cur.getString(0);
            pages[i] = new MyFragment(names[i], sub, act);
        }
        cur.close();
        db.close();
        pages[names.length] = new MyFragment("library", sub, act);
    }

    @Override
    public Fragment getItem(int position) {
        return pages[position];
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // super hands back a fragment found under its tag when the system restored one, otherwise
        // the one from getItem; storing it keeps pages in step with what is shown.
        return pages[position] = (MyFragment) super.instantiateItem(container, position);
    }

    @Override
    public int getCount() {
        return pages.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The library adapter answers its own title.
        return position < names.length ? names[position] : pages[position].getAdapter().getIdAt(0);
    }
}
