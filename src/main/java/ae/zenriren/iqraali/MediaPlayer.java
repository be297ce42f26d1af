/*
 * Background service that plays one audio url with android.media.MediaPlayer and remembers the
 * listening position of each url in the books table. SetMediaPlayer must run first, because it
 * creates the player and binds the seek bar and time labels. Only after that can start, pause,
 * stop, forward and rewind be used. The position is saved on pause, stop and destroy, reset to 0
 * when a track completes, and read back by start(url, …) so that onPrepared can seek to it. While
 * audio plays, a handler loop updates the seek bar and current-time label once per second. The
 * service cannot be bound, so callers reach it through the static get_service().
 */
package ae.zenriren.iqraali;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import utils.db_connector;

/**
 * Shares the platform player's simple name, so that player is always written with its full package
 * name in this class.
 */
public class MediaPlayer extends Service {

    /**
     * Created lazily by the first SetMediaPlayer call and released in onDestroy.
     */
    private android.media.MediaPlayer mp;
    private Handler handler;
    private SeekBar pb;
    private String url;
    private TextView timeText;
    private TextView currentText;
    /**
     * Resume position in milliseconds, loaded from the books table or taken on pause, and applied
     * by onPrepared.
     */
    private int currenttime;
    /**
     * Holds only the first instance created; later instances do not replace it until onDestroy
     * clears it.
     */
    private static MediaPlayer currentService;
    private Notification notification;

    public void onCreate() {
        super.onCreate();

        if (currentService == null) {
            currentService = this;
        }
    }

    public void onDestroy() {
        super.onDestroy();
        db_connector conn = new db_connector(getAssets(), getPackageManager(), getPackageName());
        SQLiteDatabase db = conn.getConnection();
        // Saves the position in milliseconds for the current url so the next start(url, …) resumes
        // there.
        db.execSQL("UPDATE books set time = " + mp.getCurrentPosition() + " WHERE url = ?", new Object[]{url});
        db.close();
        // Drops any pending progress tick so the loop does not touch the player after release.
        handler.removeCallbacksAndMessages(null);
        mp.release();

        if (currentService != null) {
            currentService = null;
        }
    }


    /**
     * Can be called again each time a screen attaches new views. The first call builds the player.
     * Later calls fill in the total time at once, because a track may already be loaded.
     */
    public void SetMediaPlayer(SeekBar pb, TextView cur, TextView time) {

        currentText = cur;
        timeText = time;


        if (mp == null) {
            mp = new android.media.MediaPlayer();
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mp.setLooping(false);
            handler = new Handler();
            // When a track finishes, its saved time is reset to 0, the player is reset, and the
            // same url is set again so the track can be prepared once more. Foreground status is
            // dropped.
            mp.setOnCompletionListener((new android.media.MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(android.media.MediaPlayer mp) {
                    db_connector conn = new db_connector(getAssets(), getPackageManager(), getPackageName());
                    SQLiteDatabase db = conn.getConnection();
                    db.execSQL("UPDATE books set time = " + 0 + " WHERE url = ?", new Object[]{url});
                    db.close();

                    mp.stop();
                    mp.reset();
                    MediaPlayer.this.stopForeground(true);
                    try {
                        mp.setDataSource(url);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }));
        } else {
            final int length = mp.getDuration();
            pb.setMax(length);
            // Splits milliseconds into hours, leftover minutes and leftover seconds, with no zero
            // padding. For example, 3725000 ms gives 1 hour, 62-60=2 minutes and 3725-3720=5
            // seconds, so "1:2:5".
            final String timeStr = (String.format(Locale.ENGLISH, "%d:%d:%d",
                    TimeUnit.MILLISECONDS.toHours(length),
                    TimeUnit.MILLISECONDS.toMinutes(length) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(length)),
                    TimeUnit.MILLISECONDS.toSeconds(length) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(length))));


            time.post(new Runnable() {
                public void run() {
                    time.setText(timeStr);
                }
            });

        }

        this.pb = pb;

        mp.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(android.media.MediaPlayer mp) {
                // Resumes at the saved position before playback starts; prepareAsync in start(url,
                // …) leads here.
                mp.seekTo(MediaPlayer.this.currenttime);
                mp.start();
                final int length = mp.getDuration();
                // The seek bar and label are changed through post(), which runs the change on the
                // thread that owns those views.
                currentService.pb.post(new Runnable() {
                    public void run() {
                        pb.setMax(length);
                        final String timeStr = (String.format(Locale.ENGLISH, "%d:%d:%d",
                                TimeUnit.MILLISECONDS.toHours(length),
                                TimeUnit.MILLISECONDS.toMinutes(length) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(length)),
                                TimeUnit.MILLISECONDS.toSeconds(length) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(length))));


                        MediaPlayer.this.timeText.post(new Runnable() {
                            public void run() {
                                MediaPlayer.this.timeText.setText(timeStr);
                            }
                        });

                    }
                });

                startPlayProgressUpdater();
            }
        });


        this.pb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {


            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags made by the user while audio plays move the player; progress set by
                // the updater arrives with fromUser false and is ignored.
                if (fromUser && mp.isPlaying())
                    mp.seekTo(progress);
            }
        });


        // Starts the progress loop; it returns at once if nothing is playing.
        startPlayProgressUpdater();
    }

    public static MediaPlayer get_service() {
        return currentService;
    }

    /**
     * Returns true only when something was playing; it then saves the position, stops the player
     * and removes the notification.
     */
    public boolean stop() {
        boolean res = false;
        if (mp.isPlaying()) {
            db_connector conn = new db_connector(getAssets(), getPackageManager(), getPackageName());
            SQLiteDatabase db = conn.getConnection();
            db.execSQL("UPDATE books set time = " + mp.getCurrentPosition() + " WHERE url = ?", new Object[]{url});
            db.close();
            mp.stop();
            stopForeground(true);
            res = true;
        }
        return res;
    }

    /**
     * Shows a foreground notification whose tap opens Player with this book's extras. It then
     * loads the saved time for the url and starts async preparation, and playback begins in
     * onPrepared. Any exception, including a url with no books row, makes it return false.
     */
    public boolean start(String url, String title, String img, String author,String desc,String id) {
        try {
            this.url = url;

            Intent i = new Intent(this, Player.class);
            Bundle b = new Bundle();
            b.putString("url", this.url);
            b.putString("img_url", img);
            b.putString("title", title);
            b.putString("author", author);
            b.putString("description",desc);
            b.putString("id",id);
            i.putExtras(b);
            // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with request
            // code 0, so the notification always opens the latest book.
            PendingIntent pi = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
            notificationBuilder.setContentTitle(title);
            notificationBuilder.setContentText(author);
            notificationBuilder.setSmallIcon(R.drawable.ab_logo);
            // img is used as a local file path; if it cannot be decoded, decodeFile returns null
            // and no large icon is shown.
            notificationBuilder.setLargeIcon(BitmapFactory.decodeFile(img));
            notificationBuilder.setContentIntent(pi);
            notification = notificationBuilder.build();
            startForeground(1, notification);


            db_connector conn = new db_connector(getAssets(), getPackageManager(), getPackageName());
            SQLiteDatabase db = conn.getConnection();
            Cursor c = db.rawQuery("SELECT time FROM books WHERE url = ?", new String[]{this.url});
            c.moveToFirst();
            currenttime = c.getInt(0);
            c.close();
            db.close();
            if (mp.isPlaying())
                mp.stop();
            mp.reset();
            mp.setDataSource(url);
            mp.prepareAsync();

            return true;
        } catch (Exception e) {
            return false;

        }
    }

    public String getUrl() {
        return url;
    }

    /**
     * Resumes the current track and restarts the progress loop that pause let lapse.
     */
    public boolean start() {
        mp.start();
        startPlayProgressUpdater();

        return true;
    }

    public boolean pause() {
        boolean res = false;
        if (mp.isPlaying()) {
            // The position is kept in memory too, so a later onPrepared would resume from here.
            currenttime = mp.getCurrentPosition();
            mp.pause();
            db_connector conn = new db_connector(getAssets(), getPackageManager(), getPackageName());
            SQLiteDatabase db = conn.getConnection();
            db.execSQL("UPDATE books set time = " + mp.getCurrentPosition() + " WHERE url = ?", new Object[]{url});
            db.close();
            res = true;
        }
        return res;
    }

    public boolean isPlaying() {
        // False until SetMediaPlayer has created the player.
        return (mp != null) ? mp.isPlaying(): false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Jumps 10000 ms (10 s); any exception from the player is ignored.
     */
    public void forward() {
        try {
            mp.seekTo(mp.getCurrentPosition() + 10000);
        } catch (Exception e) {
        }
    }

    public void rewind() {
        try {
            mp.seekTo(mp.getCurrentPosition() - 10000);
        } catch (Exception e) {
        }
    }

    /**
     * Sets the seek bar and current-time label to the current position, then schedules itself
     * again after 1000 ms. The loop ends on its own on the first tick that finds playback stopped.
     */
    public void startPlayProgressUpdater() {

        if (mp.isPlaying()) {

            final int length = mp.getCurrentPosition();
            pb.post(new Runnable() {
                public void run() {
                    pb.setProgress(length);
                }
            });

            final String timeStr = (String.format(Locale.ENGLISH, "%d:%d:%d",
                    TimeUnit.MILLISECONDS.toHours(length),
                    TimeUnit.MILLISECONDS.toMinutes(length) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(length)),
                    TimeUnit.MILLISECONDS.toSeconds(length) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(length))));

            currentText.post(new Runnable() {
                public void run() {
                    currentText.setText(timeStr);
                }
            });


            Runnable nextUpdate = new Runnable() {
                public void run() {
                    startPlayProgressUpdater();
                }
            };
            handler.postDelayed(nextUpdate, 1000);
        }
    }
}
