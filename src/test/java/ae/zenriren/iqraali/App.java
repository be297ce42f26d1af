/*
 * Gives every test one harness. It binds the billing service as the platform would, runs Splash
 * until it hands off to MainActivity, and opens the app's database directly. serveBooks and server
 * together point each book's cover and sound at a local HTTP server whose path prefixes choose
 * success, 404, a missing length or slow delivery. await and next pump the main looper while
 * polling, which is how tests wait for the app's background threads and posted work.
 */
package ae.zenriren.iqraali;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.android.vending.billing.BillingStandIn;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import utils.db_connector;

/** The host's part: binds the billing stand-in and runs the app from its launcher. */
class App {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the launcher and waits (splash_waiter sleeps 2 s) for the activity it opens. */
    static Intent startSplash() throws Exception {
        // Bind requests for that component receive the binder of a freshly created BillingStandIn,
        // so the app's billing bind reaches it.
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", BillingStandIn.class.getName()),
                Robolectric.buildService(BillingStandIn.class).create().get().onBind(null));
        // With this set, the app's connection callback runs during its bind call instead of
        // waiting for the looper.
        shadowOf(app()).setBindServiceCallsOnServiceConnectedDirectly(true);
        Activity splash = Robolectric.buildActivity(Splash.class).setup().get();
        // splash_waiter sleeps before it starts MainActivity, so the intent only appears after
        // next has polled for it.
        return next(splash);
    }

    static SQLiteDatabase db() {
        return new db_connector(app().getAssets(), app().getPackageManager(), app().getPackageName()).getConnection();
    }

    /** Runs one statement on the app's database. */
    static void execute(String sql, Object... args) {
        SQLiteDatabase db = db();
        db.execSQL(sql, args);
        db.close();
    }

    /** The first column of the first row that the query answers. */
    static int number(String sql, String... args) {
        // The query must return at least one row, since the first row's first column is read
        // without a check.
        SQLiteDatabase db = db();
        Cursor c = db.rawQuery(sql, args);
        c.moveToFirst();
        int n = c.getInt(0);
        db.close();
        return n;
    }

    /** Copies the database as the splash does, and points every book's cover and sound at the server. */
    static void serveBooks(String server) {
        // init comes first so that db() opens the copied database the updates change.
        db_connector.init(app().getAssets(), app().getPackageManager(), app().getPackageName());
        SQLiteDatabase db = db();
        // Ids 1 to 10 cover every book the tests use; book 10, for instance, gets server/book/10
        // as its sound and server/cover/10 as its cover.
        for (int id = 1; id <= 10; id++) {
            String url = server + "/book/" + id;
            db.execSQL("UPDATE books SET img_url = ?, url = ?, ref = ? WHERE id = ?",
                    new Object[]{server + "/cover/" + id, url, String.valueOf(url.hashCode()), id});
        }
        db.close();
    }

    /** Counts the requests for each path. */
    static final Map<String, AtomicInteger> hits = new ConcurrentHashMap<String, AtomicInteger>();

    /**
     * Serves a cover image on 127.0.0.1 for every path; "/missing..." answers 404,
     * "/chunked..." sends no length and "/slow..." sends 1 MB in 4 KB pieces, 20 ms apart.
     */
    static String server() throws IOException {
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/ab_logo.png"));
        // Port 0 lets the system pick a free port; the returned base url carries it.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
            boolean slow = path.startsWith("/slow");
            // A length of 0 makes HttpServer send the body chunked; 1 << 20 is 1,048,576, which
            // the 256 writes of 4,096 bytes fill exactly.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, slow ? 1 << 20 : path.startsWith("/chunked") ? 0 : png.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The loop runs only for slow paths; 256 pieces with a 20 ms sleep each take a
                // little over 5 s.
                for (int i = 0; slow && i < 256; i++) {
                    out.write(new byte[4096]);
                    out.flush();
                    Thread.sleep(20);
                }
                if (!slow) out.write(png);
            } catch (IOException | InterruptedException e) {
                // the app hung up
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    static MainActivity start() throws Exception {
        // setup takes MainActivity through create, start and resume with the intent that Splash
        // started, extras included.
        return Robolectric.buildActivity(MainActivity.class, startSplash()).setup().get();
    }

    /** Finds a view on a page of MainActivity. */
    static View onPage(MainActivity main, int page, int id) {
        PagerAdapter pa = (PagerAdapter) ((ViewPager) main.findViewById(R.id.content)).getAdapter();
        // getItem returns the fragment the adapter stores, which is the attached one, so its view
        // is the one on screen.
        return ((MyFragment) pa.getItem(page)).getView().findViewById(id);
    }

    /** The text of a view in a row of a grid. */
    static String text(GridView gv, int row, int id) {
        // Builds a fresh row view through the adapter instead of reading a child of the grid.
        return ((TextView) gv.getAdapter().getView(row, null, gv).findViewById(id)).getText().toString();
    }

    /** Taps the first book of a category page and opens the Player that it starts. */
    static Player openFirstBook(MainActivity main, int page) throws Exception {
        GridView gv = (GridView) onPage(main, page, R.id.grid);
        // Position 0 is the first book on the page; the click starts Player, and next waits for
        // that intent.
        gv.performItemClick(gv.getAdapter().getView(0, null, gv), 0, 0);
        return Robolectric.buildActivity(Player.class, next(main)).setup().get();
    }

    /** Runs the main looper and waits until the condition holds, or fails after 10 s. */
    static void await(String what, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out: " + what);
            // Idling runs posted work, such as results handed back from background tasks, between
            // polls.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Runs the main looper until the activity starts another one, and returns its intent. */
    static Intent next(Activity from) throws Exception {
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda hand the found intent back out.
        await("an activity started", () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }
}
