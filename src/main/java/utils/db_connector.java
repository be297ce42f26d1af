/*
 * Opens the app's SQLite database at dataDir/databases/db. On first run it creates that database
 * by copying the bundled asset "db". The asset manager, package manager, package name and data
 * directory are static, so the last constructor or init call fixes the path for every instance.
 * After the copy, init fills books.ref with the decimal hashCode of each book URL, the same number
 * Worker uses to name downloaded book files.
 */
package utils;

import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class db_connector {

	private static AssetManager am;
	private static PackageManager pm;
	private static String packageName;
	private static String dataDir;

	public db_connector(AssetManager am,PackageManager pm,String packageName){
		initialize(am,pm,packageName);
	}
	
	public SQLiteDatabase getConnection(){
		// Opens a new read-write handle on each call; callers close it.
		return SQLiteDatabase.openDatabase(dataDir+"/databases/db",null,SQLiteDatabase.OPEN_READWRITE);		
	}

	
	
	public static boolean init(AssetManager am,PackageManager pm,String packageName) {
		boolean result = false;
		try {
			initialize(am,pm,packageName);
			File f = new File(dataDir+"/databases/db");
			// The copy and the ref fill run only when the database file is absent, so normally
			// once.
			if (!f.exists()) {
				File dir = new File(dataDir+"/databases");
				if (!dir.isDirectory() && !dir.exists()) {
					dir.mkdir();
				}
				// copy the bundled database out of the assets
				InputStream in = am.open("db");
				// If createNewFile returns false the copy is skipped, but the ref update below
				// still runs.
				if (f.createNewFile()) {
					OutputStream out = new FileOutputStream(f);
					byte[] buffer = new byte[1024];
					int read = 0;
					while (true) {
						read = in.read(buffer);
						if (read == -1) {
							break;
						}
						out.write(buffer, 0, read);
					}
					in.close();
					out.close();
				}
				db_connector dbConn = new db_connector(am,pm,packageName);
				SQLiteDatabase db = dbConn.getConnection();
				Cursor c = db.rawQuery("Select url FROM books;", null);
				c.moveToFirst();
				ArrayList<String> urls = new ArrayList<String>();
				// URLs are collected first and updated afterwards, so the cursor is not read while
				// the table changes.
				for (int i = 0; i < c.getCount(); i++) {
					urls.add(c.getString(0));
					c.moveToNext();
				}
				for(String url:urls){
					// For example, a URL whose hashCode is -123 gets ref "-123".
					db.execSQL("UPDATE books SET ref = ? WHERE url = ?", new Object[]{String.valueOf(url.hashCode()), url});
				}
				c.close();
				db.close();
			}
			result = true;
		} catch (Exception ex) {
			// Any failure, including a missing asset, returns false, and splash_waiter then closes
			// the splash.
			result = false;
		}
		return result;
	}

	private static void initialize(AssetManager am,PackageManager pm,String packageName){
		db_connector.am = am;
		db_connector.pm = pm;
		db_connector.packageName = packageName;
		try {
			// If the package is not found, dataDir keeps its previous value, or null on first use.
			db_connector.dataDir = db_connector.pm.getApplicationInfo(db_connector.packageName, 0).dataDir;
		} catch (PackageManager.NameNotFoundException e) {
		}
	}
}
