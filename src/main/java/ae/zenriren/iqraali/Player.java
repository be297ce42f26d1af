/*
 * Reads one book's title, author, description, cover key and sound url from the books table, shows
 * them, and wires the buttons to the MediaPlayer service that onCreate starts. The static instance
 * lets other threads reach this activity's context and UI thread. Play chooses between pausing,
 * resuming the same url and starting a new one, using the paused flag and the service's current
 * url. Download starts Downloader only when the sub extra is true.
 */
package ae.zenriren.iqraali;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import utils.db_connector;

/**
 * Shows one book ("id", from a list or the playing notification) and drives the MediaPlayer
 * service; subscribers ("sub") can download it.
 */
public class Player extends ActionBarActivity {
    /**
     * Set in every onCreate, so it points at the most recently created Player; getContext and
     * showToast need a Player to have been created first.
     */
    private static Player instance;
    /**
     * True after this screen paused its own book, so the next tap resumes instead of restarting;
     * stop and every start clear it.
     */
    private boolean paused;

    public static Context getContext() {
        return instance.getApplicationContext();
    }

    // Worker calls this from its background thread.
    public static void showToast() {
        // Toasts must be shown from the main thread, so the work is posted there.
        instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getContext(), "تم تحميل هذا الكتاب مسبقاً.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        Typeface tf = Typeface.createFromAsset(getAssets(), "israr.ttf");
        setContentView(R.layout.player);
        AboutUs.setupActionBar(this);
        startService(new Intent(this, MediaPlayer.class));

        Bundle b = getIntent().getExtras();
        final boolean sub = b.getBoolean("sub");
        final String id = b.getString("id");
        db_connector dbConnector = new db_connector(getAssets(), getPackageManager(), getPackageName());
        SQLiteDatabase db = dbConnector.getConnection();
        Cursor cur = db.rawQuery("SELECT title, author, description, img_url, url FROM books WHERE id = ?;", new String[]{id});
        // The id is expected to match a row; every read below takes that first row.
        cur.moveToFirst();
        final String title = cur.getString(0);
        final String author = cur.getString(1);
        final String desc = cur.getString(2);
        // The cover is looked up under the String hash of its image url, so an img_url hashing to
        // 12345 is read from Iqraali/12345 on external storage; nothing is fetched here.
        final File cover = new File(Environment.getExternalStorageDirectory() + "/Iqraali/" + String.valueOf(cur.getString(3).hashCode()));
        final String url = cur.getString(4);
        cur.close();
        db.close();

        // ids and texts are parallel arrays: each view gets the text at the same index and the
        // asset font.
        int[] ids = {R.id.title, R.id.author, R.id.description};
        String[] texts = {title, author, desc};
        for (int i = 0; i < ids.length; i++) {
            TextView tv = (TextView) findViewById(ids[i]);
            tv.setTypeface(tf);
            tv.setText(texts[i]);
        }
        // Without a cached file the layout's own image stays.
        if (cover.exists())
            ((ImageView) findViewById(R.id.pic)).setImageURI(Uri.fromFile(cover));

        final SeekBar seek = (SeekBar) findViewById(R.id.seek);
        final TextView current = (TextView) findViewById(R.id.current);
        final TextView total = (TextView) findViewById(R.id.total);
        final Button play = (Button) findViewById(R.id.play);

        MediaPlayer service = MediaPlayer.get_service();
        // When another book is loaded, the seek bar and labels stay unbound until Play starts this
        // one.
        if (service != null && url.equals(service.getUrl())) {
            // Reopened on the book that plays: follow it without restarting.
            service.SetMediaPlayer(seek, current, total);
            if (service.isPlaying())
                play.setText("إيقاف مؤقت");
        }

        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaPlayer service = MediaPlayer.get_service();
                // This book is playing, so the tap pauses it and stops there.
                if (service.isPlaying() && url.equals(service.getUrl())) {
                    service.pause();
                    paused = true;
                    play.setText("تشغيل");
                    return;
                }
                // Resume only when this screen paused the same url; in any other state, including
                // a different book in the service, the views are rebound and this url starts from
                // its own metadata.
                if (paused && url.equals(service.getUrl())) {
                    service.start();
                } else {
                    service.SetMediaPlayer(seek, current, total);
                    service.start(url, title, cover.getPath(), author, desc, id);
                }
                paused = false;
                play.setText("إيقاف مؤقت");
            }
        });

        findViewById(R.id.stop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaPlayer.get_service().stop();
                paused = false;
                play.setText("تشغيل");
            }
        });

        findViewById(R.id.forward).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaPlayer.get_service().forward();
            }
        });

        findViewById(R.id.rewind).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaPlayer.get_service().rewind();
            }
        });

        findViewById(R.id.download).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // sub comes from the launching intent; without it the tap only shows the
                // subscription notice.
                if (sub) {
                    Intent i = new Intent(Player.this, Downloader.class);
                    i.putExtra("url", url);
                    i.putExtra("name", title);
                    startService(i);
                } else {
                    Toast.makeText(Player.this, R.string.subscription_notice, Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
