/*
 * Hosts the app's main screen: a tabbed ViewPager of MyFragment pages, a grid/list toggle, a
 * search field and the handling of purchase results. onCreate reads the "sub" flag from the launch
 * extras and passes it to the PagerAdapter and to SearchActivity. A layout toggle fades the pager
 * out, pushes the new mode to every page except the last, then fades the pager back in. The last
 * page is the library: it is refreshed when page index 8 is selected and after a purchase result.
 * The static instance is set in onCreate so other classes can reach this activity and its context.
 */
package ae.zenriren.iqraali;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.example.android.common.view.SlidingTabLayout;

import org.json.JSONException;
import org.json.JSONObject;

import utils.PremiumSubsription;
import utils.db_connector;

/**
 * Lets setupActionBar inflate the custom action bar view with a null parent without a lint
 * warning.
 */
@SuppressLint("InflateParams")
public class MainActivity extends ActionBarActivity {
    /**
     * Current layout mode, true for grid and false for list; the click handlers change it before
     * the fade-out ends, so onAnimationEnd always pushes the new value.
     */
    private boolean grid = true;
    /**
     * Set in onCreate, so getContext and getInstance only work after this activity has been
     * created.
     */
    private static MainActivity instance;
    /**
     * Kept so onActivityResult can reach the library page, which is the adapter's last item.
     */
    private PagerAdapter currentPA ;

    public static Context getContext() {
        return instance.getApplicationContext();
    }

    public static MainActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Typeface tf =  Typeface.createFromAsset(getAssets(), "israr.ttf");
        instance = this;
        setContentView(R.layout.activity_main);
        setupActionBar();


        FragmentManager fm = getSupportFragmentManager();
        Bundle b = getIntent().getExtras();
        // Only this launch flag is read here; it is forwarded unchanged to the pages and to each
        // search.
        final boolean sub = b.getBoolean("sub");

        final PagerAdapter pa = new PagerAdapter(fm, this, sub);

        currentPA = pa;
        final ViewPager vp = (ViewPager) findViewById(R.id.content);
        vp.setAdapter(pa);

        SlidingTabLayout stl = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        stl.setViewPager(vp);
        stl.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

            @Override //indicator and divider
            public int getIndicatorColor(int position) {
                return (Color.parseColor("#cc5c1c46")) ;
            }
            public int getDividerColor(int position) {
                return (Color.parseColor("#cc5c1c46")) ;
            }
        });
       // Opens on the second-to-last page; for example, with 9 pages the pager starts at index 7,
       // just before the library page.
       vp.setCurrentItem(pa.getCount() - 2);


        final ImageView grid_view = (ImageView) findViewById(R.id.grid_view);
        final ImageView list_view = (ImageView) findViewById(R.id.list_view);


        Animation fadeIn = new AlphaAnimation(0, 1);
        // Starts from the pager's current alpha rather than a fixed 1.
        Animation fadeOut = new AlphaAnimation(vp.getAlpha(), 0);
        fadeIn.setDuration(750);
        fadeOut.setDuration(750);
        // Fill-after keeps the pager at its end alpha, so it stays hidden between the fade-out and
        // the fade-in.
        fadeIn.setFillAfter(true);
        fadeOut.setFillAfter(true);
        fadeIn.setRepeatCount(0);
        fadeOut.setRepeatCount(0);

        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Walks every page except the last (library) one, from index count-2 down to 0,
                // and redraws it in the new mode while the pager is invisible.
                for (int i = pa.getCount() - 2; i >= 0; i--) {
                    ((MyFragment) ((PagerAdapter) vp.getAdapter()). getItem(i)).update(grid);
                }
                // The fade-in only starts after the pages have been relaid out, so the switch is
                // never seen half-done.
                vp.startAnimation(fadeIn);
            }
        });



        grid_view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Acts only when the mode actually changes; a repeated tap on the active icon does
                // nothing and starts no fade.
                if (!grid) {
                    grid = true;
                    vp.startAnimation(fadeOut);
                    list_view.setImageResource(R.drawable.list_off);
                    grid_view.setImageResource(R.drawable.grid_on);
                }
            }
        });

        list_view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (grid) {
                    vp.startAnimation(fadeOut);
                    grid = false;
                    list_view.setImageResource(R.drawable.list_on);
                    grid_view.setImageResource(R.drawable.grid_off);
                }
            }
        });

      final   EditText et = (EditText) findViewById(R.id.search_text);
        et.setTypeface(tf);



        et.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, android.view.KeyEvent event) {

                boolean done = false;
                // Back pressed while the search field has focus closes the whole activity.
                if ((event.getAction() == android.view.KeyEvent.ACTION_UP) && (keyCode == android.view.KeyEvent.KEYCODE_BACK)) {
                    finish();
                }

                // Enter on key-up opens SearchActivity with the typed words and the subscription
                // flag; returning true consumes the key.
                if ((event.getAction() == android.view.KeyEvent.ACTION_UP) && (keyCode == android.view.KeyEvent.KEYCODE_ENTER)) {

                    Intent i = new Intent(MainActivity.this, SearchActivity.class);
                    Bundle b = new Bundle();
                    b.putBoolean("sub", sub);
                    b.putString("keyWords",et.getText().toString());

                    i.putExtras(b);
                    MainActivity.this.startActivity(i);

                    done = true;
                }
                return done;
            }
        });


        stl.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // Selecting page 8 reloads the library page so it shows the current subscription
                // state and contents.
                if(i==8){
                    ((MyFragment) pa.getItem(pa.getCount()-1)).updateLib();
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

    }

    /**
     * Replaces the action bar title and home area with a custom view whose about button opens
     * AboutUs.
     */
    private void setupActionBar() {
        ActionBar ab = getSupportActionBar();

        ab.setDisplayShowCustomEnabled(true);
        ab.setDisplayShowTitleEnabled(false);
        ab.setIcon(R.drawable.info1);

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.action_bar_layout, null);
        View aboutBtn = v.findViewById(R.id.about);

        aboutBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), AboutUs.class);
                MainActivity.this.startActivity(i);
            }
        });

        ab.setCustomView(v);

        ab.setDisplayHomeAsUpEnabled(false);
        ab.setDisplayShowHomeEnabled(false);

    }

    /**
     * Unbinds the purchase helper on every result. Request code 10 is then treated as a purchase.
     */
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {

        PremiumSubsription.unbind();

        if (requestCode == 10) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");

            // With RESULT_OK, the purchase JSON is parsed. A "premium_upgrade" productId sets
            // version.ver to 1 in the database, refreshes the library and shows a thanks toast. A
            // parse failure shows an error toast.
            if (resultCode == RESULT_OK)

                try {
                    JSONObject obj = new JSONObject(purchaseData);
                    String sku = obj.getString("productId");

                    if (sku.equals("premium_upgrade")) {
                        db_connector dbConnector = new db_connector(getAssets(), getPackageManager(), getPackageName());
                        SQLiteDatabase db = dbConnector.getConnection();
                        db.execSQL("UPDATE version set ver = 1;");
                        db.close();
                        ((MyFragment) currentPA.getItem(currentPA.getCount() - 1)).updateLib();
                        Toast.makeText(getContext(), "شكراً، تم تفعيل كافة ميزات البرنامج.", Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    Toast.makeText(getContext(), "خطأ في إتمام عملية الشراء.", Toast.LENGTH_SHORT).show();
                }
            else {
                try {
                    // When the purchase did not return OK and this check returns true, the library
                    // is refreshed with no message. If it returns false or throws RemoteException,
                    // an error toast is shown.
                    if (PremiumSubsription.isPremiumOff(getPackageName(), getBaseContext())) {
                        ((MyFragment) currentPA.getItem(currentPA.getCount() - 1)).updateLib();
                        return;
                    }
                } catch (RemoteException e) {
                    Toast.makeText(getContext(), "خطأ في إتمام عملية الشراء.", Toast.LENGTH_SHORT).show();
                    return;
                }
                Toast.makeText(getContext(), "خطأ في إتمام عملية الشراء.", Toast.LENGTH_SHORT).show();
            }
        }

    }
}
