/*
 * Robolectric tests of the premium upgrade offered by the notice on the library page. A click on
 * the notice starts a purchase through an intent sender with request code 10; the test then feeds
 * onActivityResult by hand, checking the toast, the version row and the notice text. Offline, the
 * click asks for a connection and starts nothing.
 */
package ae.zenriren.iqraali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PremiumTest {

    /** Selects the library page and returns its notice. */
    static TextView library(MainActivity main) {
        ((ViewPager) main.findViewById(R.id.content)).setCurrentItem(8);
        return (TextView) App.onPage(main, 8, R.id.subscriptionNotice);
    }

    @Test
    public void theNoticeBuysThePremiumUpgrade() throws Exception {
        MainActivity main = App.start();
        TextView notice = library(main);
        assertEquals(main.getString(R.string.subscription_notice), notice.getText().toString());

        notice.performClick();
        assertEquals(10, shadowOf(main).getLastIntentSenderRequest().requestCode);
        // A cancelled purchase shows an error toast and leaves version.ver at 0.
        main.onActivityResult(10, Activity.RESULT_CANCELED, new Intent());
        assertEquals("خطأ في إتمام عملية الشراء.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, App.number("SELECT ver FROM version;"));

        notice.performClick();
        // The purchase data is JSON naming the premium_upgrade product; with RESULT_OK it sets ver
        // to 1 and the notice switches to the empty-library text.
        Intent data = new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"premium_upgrade\"}");
        main.onActivityResult(10, Activity.RESULT_OK, data);
        assertEquals(1, App.number("SELECT ver FROM version;"));
        assertEquals("شكراً، تم تفعيل كافة ميزات البرنامج.", ShadowToast.getTextOfLatestToast());
        assertEquals("مكتبتك فارغة", notice.getText().toString());
    }

    @Test
    public void offlineTheNoticeAsksToCheckTheConnection() throws Exception {
        MainActivity main = App.start();
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        library(main).performClick();
        assertEquals("الرجاء التحقق من اتصال الانترنت لإجراء عملية الشراء.", ShadowToast.getTextOfLatestToast());
        // No intent sender was started, so no purchase was attempted.
        assertNull(shadowOf(main).getLastIntentSenderRequest());
    }
}
