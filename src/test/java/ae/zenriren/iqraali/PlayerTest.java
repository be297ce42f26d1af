/*
 * Robolectric tests of the Player screen and its playback service against a 60-second stream that
 * the shadow media player knows before each test. Each test opens a book through App helpers,
 * builds the service Player asked to start, clicks controls and then moves the paused main
 * looper's clock so playback and the scheduled progress updates run. Saved positions are read back
 * from the books table. The service controller is shared with @After, which destroys it unless a
 * test already has.
 */
package ae.zenriren.iqraali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private static final String URL = "http://samplepublisher.example/books/10.mp3";
    private ServiceController<MediaPlayer> service;

    @Before
    public void stream() {
        // MediaInfo takes the duration and the preparation delay in milliseconds, so the stream
        // lasts 60000 ms and is ready at once; the seek bar maximum and the "0:1:0" total come
        // from this.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @After
    public void destroyService() {
        // A test that destroys the service itself sets the field to null, so it is not destroyed
        // twice.
        if (service != null) service.destroy();
    }

    /** The host's part: creates the service that Player started. */
    private MediaPlayer createService() {
        // MediaPlayer here is this package's own service class, not android.media.MediaPlayer.
        // Robolectric only records started services, so the test builds and creates the service
        // from the intent Player sent; it must be called after Player has asked to start it.
        service = Robolectric.buildService(MediaPlayer.class, shadowOf(App.app()).getNextStartedService()).create();
        return service.get();
    }

    private static void idle(int seconds) {
        // idleFor advances the paused main looper's clock and runs every task due in that time, so
        // playback time and progress updates move together.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static String text(Player player, int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    @Test
    public void playStreamsInTheForegroundAndPauseResumesAtTheSavedTime() throws Exception {
        Player player = App.openFirstBook(App.start(), 7);
        assertEquals("حياة عالم", text(player, R.id.title));
        assertEquals("سارة الكتبي", text(player, R.id.author));
        assertEquals("سيرة عالم من علماء العرب.", text(player, R.id.description));
        MediaPlayer mp = createService();

        player.findViewById(R.id.play).performClick();
        idle(3);
        assertTrue(mp.isPlaying());
        assertEquals(URL, mp.getUrl());
        SeekBar seek = (SeekBar) player.findViewById(R.id.seek);
        assertEquals(60000, seek.getMax());
        // After 3 s of play the bar reads 3000 ms, shown as hours:minutes:seconds without padding
        // ("0:0:3").
        assertEquals(3000, seek.getProgress());
        assertEquals("0:0:3", text(player, R.id.current));
        assertEquals("0:1:0", text(player, R.id.total));
        // The foreground notification's content intent carries the book's id, url and title so
        // that tapping it can rebuild the Player.
        Notification notification = shadowOf(mp).getLastForegroundNotification();
        Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("10", reopen.getStringExtra("id"));
        assertEquals(URL, reopen.getStringExtra("url"));
        assertEquals("حياة عالم", reopen.getStringExtra("title"));

        player.findViewById(R.id.forward).performClick();
        idle(1);
        // Forward jumps 10 s: 3000 + 10000 + 1000 played = 14000.
        assertEquals(14000, seek.getProgress());
        player.findViewById(R.id.rewind).performClick();
        idle(1);
        // Rewind jumps back 10 s: 14000 - 10000 + 1000 played = 5000.
        assertEquals(5000, seek.getProgress());

        // the notification reopens the Player on the playing book without restarting it
        Player again = Robolectric.buildActivity(Player.class, reopen).setup().get();
        assertEquals("حياة عالم", text(again, R.id.title));
        // The play button shows the pause label because the service is still playing.
        assertEquals("إيقاف مؤقت", text(again, R.id.play));
        idle(1);
        assertEquals(6000, ((SeekBar) again.findViewById(R.id.seek)).getProgress(), 500);

        again.findViewById(R.id.play).performClick();
        assertFalse(mp.isPlaying());
        int saved = App.number("SELECT time FROM books WHERE url = ?", URL);
        // Pausing writes the position, about 6000 ms, into the book's time column.
        assertEquals(6000, saved, 500);
        // a new Player resumes at the saved time
        Player third = Robolectric.buildActivity(Player.class, reopen).setup().get();
        third.findViewById(R.id.play).performClick();
        idle(1);
        assertTrue(mp.isPlaying());
        // Playback resumes from the saved time, so one more second gives saved + 1000.
        assertEquals(saved + 1000, ((SeekBar) third.findViewById(R.id.seek)).getProgress(), 500);

        // destroying the service ends the sound and its progress updates
        service.destroy();
        service = null;
        int at = ((SeekBar) third.findViewById(R.id.seek)).getProgress();
        idle(2);
        // With the service gone, two more seconds leave the bar where it was.
        assertEquals(at, ((SeekBar) third.findViewById(R.id.seek)).getProgress());
    }

    @Test
    public void stopSavesTheTimeAndCompletionResetsIt() throws Exception {
        Player player = App.openFirstBook(App.start(), 7);
        MediaPlayer mp = createService();
        player.findViewById(R.id.play).performClick();
        idle(2);
        player.findViewById(R.id.stop).performClick();
        assertFalse(mp.isPlaying());
        int saved = App.number("SELECT time FROM books WHERE url = ?", URL);
        // Stop after 2 s of play saves about 2000 ms and ends the foreground state.
        assertEquals(2000, saved, 500);
        assertTrue(shadowOf(mp).isForegroundStopped());

        player.findViewById(R.id.play).performClick();
        idle(1);
        assertEquals(saved + 1000, ((SeekBar) player.findViewById(R.id.seek)).getProgress(), 500);
        // Sixty more seconds run past the end of the 60000 ms stream, so completion fires,
        // playback stops and the saved time is reset to 0.
        idle(60);
        assertFalse(mp.isPlaying());
        assertEquals(0, App.number("SELECT time FROM books WHERE url = ?", URL));
        assertTrue(shadowOf(mp).isForegroundStopped());
    }

    @Test
    public void withoutSubNoDownloadStarts() throws Exception {
        Player player = App.openFirstBook(App.start(), 7);
        // Earlier start requests are cleared so that the null check below sees only what the
        // download click started.
        shadowOf(App.app()).clearStartedServices();
        player.findViewById(R.id.download).performClick();
        assertNull(shadowOf(App.app()).getNextStartedService());
        assertEquals(player.getString(R.string.subscription_notice), ShadowToast.getTextOfLatestToast());
    }
}
