/*
 * Keeps a process-wide list of urls being downloaded and one Worker per url, all in static fields
 * so the static stop and removeUrl calls can reach them without the service instance. A start
 * intent with url and name extras starts a Worker unless that url is already listed. stop cancels
 * and forgets a url, and removeUrl stops the service once the list is empty.
 */
package ae.zenriren.iqraali;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

public class Downloader extends Service {
	private static ArrayList<String> urlArray;
	private static HashMap<String,Worker> workers;

	private static Downloader downloaderService;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(workers==null){workers = new HashMap<>();}


		if (downloaderService == null)
			downloaderService = this;
		if (urlArray == null)
			urlArray = new ArrayList<String>();
		try {
			String url = intent.getExtras().getString("url");
			String name = intent.getExtras().getString("name");
			// Duplicate urls are ignored, so a second start for the same book neither restarts nor
			// duplicates its worker.
			if (!urlArray.contains(url)) {
				urlArray.add(url);
				Worker w = new Worker(Player.getContext());

				w.execute(url, name);
				workers.put(url, w);
			}
		} catch (Exception e) {
			// Missing extras, or an exception while the worker is starting, end here as a short
			// error toast.
			Toast.makeText(this, "خطأ في التحميل!", Toast.LENGTH_SHORT).show();
		}
		// START_REDELIVER_INTENT is 3 and START_STICKY is 1, so the OR gives 3, which is the
		// redeliver mode.
		return START_REDELIVER_INTENT | START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		if (downloaderService == null)
			downloaderService = this;
		if (urlArray == null)
			urlArray = new ArrayList<String>();
	}

	@Override
	public void onDestroy() {
		downloaderService = null;
	}

	public static void stop(String url) {
		workers.get(url).cancel(true);
		workers.remove(url);
		removeUrl(url, false);
	}

	public static Downloader getDownloader() {
		return downloaderService;
	}

	public boolean addUrl(String url, String name, Context c) {
		boolean added = true;
		if (!urlArray.contains(url)) {
			urlArray.add(url);
			Worker w = new Worker(c);

			w.execute(url, name);
			workers.put(url, w);

		} else {
			added = false;
		}
		return added;
	}

	public static void showToast() {
		Player.showToast();
	}

	public static boolean removeUrl(String url, boolean success) {

		boolean removed = true;
		if (urlArray.contains(url)) {

			urlArray.remove(url);
			if (urlArray.isEmpty()) {
				Downloader.getDownloader().stopSelf();
			}
		}

		else {
			removed = false;
		}
		return removed;
	}
}
