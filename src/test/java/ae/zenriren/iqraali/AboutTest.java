/*
 * Drives the about screen as a user would. It opens the screen from MainActivity's action bar,
 * clicks each button and checks the chooser or intent it fires, then checks the PIN copy and the
 * back button. The helper open unwraps a chooser to the uri or text inside, so one assertion shape
 * fits both link buttons and share buttons.
 */
package ae.zenriren.iqraali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    /** Clicks the view and returns the uri or text that the chooser it opens carries. */
    private static String open(AboutUs about, int id) {
        // Each call takes the next started activity off the queue, so the clicks and checks must
        // alternate one at a time.
        about.findViewById(id).performClick();
        Intent chooser = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Link buttons carry a data uri, decoded so escaped characters compare as written;
        // share-style buttons carry EXTRA_TEXT instead.
        return target.getData() != null ? Uri.decode(target.getData().toString()) : target.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void aboutButtonsFireTheirIntentsAndBackCloses() throws Exception {
        MainActivity main = App.start();
        main.getSupportActionBar().getCustomView().findViewById(R.id.about).performClick();
        Intent i = shadowOf(main).getNextStartedActivity();
        assertEquals(AboutUs.class.getName(), i.getComponent().getClassName());
        AboutUs about = Robolectric.buildActivity(AboutUs.class, i).setup().get();

        assertEquals("mailto:contact@samplepublisher.example", open(about, R.id.contactUsBtn));
        // no Facebook app here: the page opens in a browser
        assertTrue(open(about, R.id.facebookBtn).startsWith("http://www.facebook.com/"));
        // Installing this package makes the next click take the app branch, which starts a direct
        // intent rather than a chooser, so it is read without open.
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(about.getPackageManager()).installPackage(facebook);
        about.findViewById(R.id.facebookBtn).performClick();
        assertEquals("fb://profile/100000000000000", shadowOf(about).getNextStartedActivity().getDataString());
        assertEquals("http://twitter.com/SAMPLEPUBLISHER", open(about, R.id.twitterBtn));
        assertTrue(open(about, R.id.youtubeBtn).startsWith("http://www.youtube.com/"));
        String link = about.getString(R.string.link);
        assertEquals(link, open(about, R.id.share));
        assertEquals(link, open(about, R.id.rate));
        assertEquals(about.getString(R.string.more), open(about, R.id.moreApps));
        assertEquals("http://www.samplepublisher.example", open(about, R.id.zenriren_logo));

        // This button copies text to the clipboard and shows a toast instead of starting an
        // activity.
        about.findViewById(R.id.bbmBtn).performClick();
        ClipboardManager cm = (ClipboardManager) about.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("00000000", cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(about.getString(R.string.pinToast), ShadowToast.getTextOfLatestToast());

        // Back lives in the custom action bar view, not in the system bar.
        about.getSupportActionBar().getCustomView().findViewById(R.id.back).performClick();
        assertTrue(about.isFinishing());
    }
}
