/*
 * Splash-screen background task that takes the splash Activity as params[0]. It prepares the
 * database, waits two seconds and asks PremiumSubsription whether premium was bought. The premium
 * check binds and blocks, so it runs here rather than on the main thread. onPostExecute then
 * starts MainActivity with the result as the "sub" extra and finishes the splash.
 */
package utils;

import ae.zenriren.iqraali.MainActivity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.widget.Toast;

public class splash_waiter extends AsyncTask<Object, Integer, Integer> {
	private Activity splash;
	/**
	 * Stays false if the premium check throws.
	 */
	private boolean sub;
	@Override
	protected Integer doInBackground(Object... params) {
		splash = (Activity)params[0];
		try{
			if(db_connector.init(splash.getAssets(),splash.getPackageManager(),splash.getPackageName())){
				// The two-second delay happens only after the database is ready.
				Thread.sleep(2000);
			} else {
				// Toasts need the main thread; doInBackground runs on another one.
				splash.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(splash, "خطأ", Toast.LENGTH_SHORT).show();
					}
				});
				splash.finish();
				// Without a database neither the premium check nor MainActivity can run;
				// a cancelled task skips onPostExecute.
				cancel(false);
				return null;
			}
			try {
				this.sub = PremiumSubsription.isPremium(splash.getPackageName(),splash);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}catch(InterruptedException ex){}
		// An interrupted sleep skips the premium check, and MainActivity still starts with sub
		// false.
		return null;
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		Intent i = new Intent(splash, MainActivity.class);
		Bundle b = new Bundle();
		// MainActivity reads the premium flag under the key "sub".
		b.putBoolean("sub", sub);
		i.putExtras(b);
		splash.startActivity(i);
		splash.finish();
	}
}
