/*
 * onCreate does no work of its own: it hands this activity to splash_waiter and returns.
 */
package ae.zenriren.iqraali;

import android.app.Activity;
import android.os.Bundle;

import utils.splash_waiter;

/**
 * Launcher: splash_waiter copies the database, asks for the premium state and then opens
 * MainActivity.
 */
public class Splash extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new splash_waiter().execute(this);
    }
}
