/*
 * Buys and checks the "premium_upgrade" in-app product through the Play billing AIDL service. The
 * answer is mirrored into the version table's ver column, where 1 means premium and 0 means not.
 * All state is static and shared: the connection, the bound service and the context c. isConnected
 * and isPremiumOff read c, so a call to isPremium or bind must set it first. bind blocks by
 * polling until onServiceConnected fires. Those callbacks arrive on the main thread, so bind must
 * run on another thread, as it does from splash_waiter. When offline, isPremium falls back to the
 * last stored ver.
 */
package utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;

import java.util.Iterator;

public class PremiumSubsription {
	/**
	 * Set by the connection callbacks: null until connected and again after a disconnect.
	 */
	private static IInAppBillingService subscriptionService;
	private static ServiceConnection serviceConn;
	private static Context c;

	public static void initialize() {
		// Each call creates a new connection object, and bind and unbind use whichever one was
		// created last.
		serviceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				subscriptionService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				subscriptionService = IInAppBillingService.Stub.asInterface(service);
			}
		};
	}

	private static void bind(Context c) {
		PremiumSubsription.c = c;
		Intent psIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Setting the package makes the binding intent explicit for the Play Store service.
		psIntent.setPackage("com.android.vending");
		c.bindService(psIntent, serviceConn, Context.BIND_AUTO_CREATE);
		// block until the billing service is connected
		while (subscriptionService == null) {
			try {
				Thread.sleep(500);
			} catch (Exception e) {

			}
		}
	}

	public static void unbind() {
		try {
			// Errors, for example when nothing is bound, are ignored.
			c.unbindService(serviceConn);
		} catch (Exception e) {

		}
	}

	public static boolean buyUpgrade(Activity act) {
		boolean result = false;
		try {
			if (isConnected()) {
				initialize();
				bind(act);
				// Billing API version 3, purchase type "inapp", with "natural" passed as the
				// developer payload.
				Bundle buyIntentBundle = subscriptionService.getBuyIntent(3, "ae.zenriren.iqraali", "premium_upgrade",
						"inapp", "natural");
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				// Request code 10 is what the calling activity receives in onActivityResult; all
				// flag values are 0.
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), 10, new Intent(), Integer
						.valueOf(0).intValue(), Integer.valueOf(0).intValue(), Integer.valueOf(0)
						.intValue());
			} else {
				Toast.makeText(act, "الرجاء التحقق من اتصال الانترنت لإجراء عملية الشراء.", Toast.LENGTH_SHORT).show();
			}
			// True also when offline and only the toast was shown; false only when the billing
			// call or the intent sender fails.
			result = true;
		} catch (RemoteException | IntentSender.SendIntentException e) {
			result = false;
		}
		return result;
	}

	// check connectivity
	private static boolean isConnected() {
		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni == null || !ni.isConnected()) {
			return false;
		}
		return true;
	}

	public static boolean isPremium(String packageName, Context act) throws RemoteException {
		// Starts true, so an owned item returns true, and offline it stays true only if the stored
		// ver is 1.
		boolean result = true;
		c = act;
		if (isConnected()== true) {
			initialize();
			bind(act);
			Bundle ownedItems = subscriptionService.getPurchases(3, packageName, "inapp", null);
			// A RESPONSE_CODE of 0 means the purchase query succeeded; any other code falls
			// through and stores ver 0.
			if (ownedItems.getInt("RESPONSE_CODE") == 0) {
				Iterator localIterator = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST")
						.iterator();
				for (;;) {
					if (!localIterator.hasNext()) {
						break;
					}
					// A matching SKU stores ver 1 and returns at once, without unbinding.
					if (((String) localIterator.next()).equals("premium_upgrade")) {
						db_connector con = new db_connector(c.getAssets(), c.getPackageManager(), c.getPackageName());
						SQLiteDatabase db = con.getConnection();
						db.execSQL("UPDATE version set ver = 1;");
						db.close();
						return result;
					}
				}
			}
			// Reached when no owned item matched or the query failed; stores ver 0 and unbinds.
			db_connector con = new db_connector(c.getAssets(), c.getPackageManager(), c.getPackageName());
			SQLiteDatabase db = con.getConnection();
			db.execSQL("UPDATE version set ver = 0;");
			db.close();
			try {
				unbind();
			} catch (Exception ex) {

			}
			result = false;
			
		} else {
			// Offline path: trusts the ver value stored by the last online check.
			db_connector con = new db_connector(c.getAssets(), c.getPackageManager(), c.getPackageName());
			SQLiteDatabase db = con.getConnection();
			Cursor cursor = db.rawQuery("SELECT ver FROM version;", null);
			cursor.moveToFirst();
			int version = cursor.getInt(0);
			db.close();
			if (version != 1) {
				result = false;
			}
		}
		return result;
	}

	public static boolean isPremiumOff(String packageName, Context act) throws RemoteException {
		// Ignores both parameters and uses the static context c, which an earlier call must have
		// set.
		db_connector con = new db_connector(c.getAssets(), c.getPackageManager(), c.getPackageName());
		SQLiteDatabase db = con.getConnection();
		Cursor cursor = db.rawQuery("SELECT ver FROM version;", null);
		cursor.moveToFirst();
		int version = cursor.getInt(0);
		db.close();
		return version==1;
	}

}
