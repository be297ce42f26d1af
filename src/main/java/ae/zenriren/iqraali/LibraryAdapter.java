/*
 * Shows the books whose files are in the Iqraali/books folder on external storage, as shelf rows
 * of three. update matches the folder's file names against the ref column of the books table,
 * copies title, cover url, author, id and url into items, and resets the row cache. The
 * constructor runs it once, and it runs again after a delete. getView builds each row once and
 * caches it, and wires each slot to open the book in Player or to confirm a delete. A delete
 * removes the file and calls the parent fragment's updateLib.
 */
package ae.zenriren.iqraali;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import java.io.File;
import java.util.ArrayList;

import utils.db_connector;

public class LibraryAdapter extends multi_books{

	private int count;
	private String[][] items;
	private int lastItem;
	private ArrayList<View> views;
	private Context context;
	private MyFragment parent;


	public void update(){
		views=null;
		File dir = new File(Environment.getExternalStorageDirectory()+"/Iqraali/books");
		if(!dir.exists()) dir.mkdir();
		File[] files = dir.listFiles();
		// listFiles returns null when the folder cannot be read, and that case is treated as no
		// books.
		if(files==null) count=0;
		else count = files.length;

		// fill the query with one placeholder per downloaded book file
		String query = "SELECT title, img_url, author, id, url FROM books AS b WHERE b.ref in (";
		String[] args = new String[count];
		// For 3 files the loop builds IN (?,?,?) and binds the three file names as arguments, so
		// the names never enter the SQL text.
		for (int i = 0; i < count; i++) {
			if (i == files.length - 1) {
				query += "?";
			} else {
				query += "?,";
			}
			args[i] = files[i].getName();
		}
		query += ");";
		db_connector dbConn = new db_connector(context.getAssets(),context.getPackageManager(),context.getPackageName());
		SQLiteDatabase db = dbConn.getConnection();
		Cursor cur = db.rawQuery(query, args);

		// The same WHERE clause and arguments are reused with COUNT(id), so count becomes the
		// number of matching rows rather than the number of files; with 5 files and 4 known refs
		// it drops from 5 to 4.
		query = query.replace("title, img_url, author, id, url", "COUNT(id)");

		Cursor countCursor = db.rawQuery(query, args);
		countCursor.moveToFirst();
		count = countCursor.getInt(0);

		// Each row holds title, img_url, author, id and url in columns 0 to 4, in the order they
		// were selected.
		items = new String[count][5];
		cur.moveToFirst();
		for(int i=0; i<count; i++){
			items[i][0] = cur.getString(0);
			items[i][1] = cur.getString(1);
			items[i][2] = cur.getString(2);
			items[i][3] = cur.getString(3);
			items[i][4] = cur.getString(4);
			cur.moveToNext();
		}
		views = new ArrayList<View>();
		lastItem = 0;
		cur.close();
		countCursor.close();
		db.close();   
		
	}
	
	public LibraryAdapter(Context c, boolean sub, MyFragment parent) {
		super("library");
		context  = c;
		this.parent = parent;
		update();
		
	}

	@Override
	public int getCount() {
		// Each list row holds three books, so 7 books give ceil(7/3.0) = 3 rows, and the last row
		// shows one book.
		return (int) Math.ceil(count / 3.0);
	}

	@Override
	public Object getItem(int position) {
		return items[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public String getIdAt(int position){
		return "مكتبتي";
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (views == null)
			views = new ArrayList<View>();
		// Rows are cached by position, and row n shows books 3n to 3n+2, whatever order the list
		// asks for them in.
		if (views.size() > position && views.get(position) != null)
			return views.get(position);
		try {
			// lastItem points at the first book of this row and moves forward once for each filled
			// slot.
			lastItem = position * 3;

			View v = LayoutInflater.from(context).inflate(
					R.layout.shelf_layout, null);
			
			ImageButton[] del = {(ImageButton) v.findViewById(R.id.del1),
					(ImageButton) v.findViewById(R.id.del2),
					(ImageButton) v.findViewById(R.id.del3) };
			ImageButton[] book = {
					(ImageButton) v.findViewById(R.id.book1),
					(ImageButton) v.findViewById(R.id.book2),
					(ImageButton) v.findViewById(R.id.book3) };
			for (int i = 0; i < 3; i++) {
				if (lastItem < count) {
					// delete button
					del[i].setOnClickListener(new View.OnClickListener() {
						// Field initializers run when the listener is created, so this name and
						// the book id below capture this slot's book before lastItem moves on;
						// reading lastItem inside onClick would get a later value.
						private final String name = String.valueOf(items[lastItem][4].hashCode());

						@Override
						public void onClick(View v) {
							new AlertDialog.Builder(MainActivity.getInstance())
							.setTitle("تأكيد الحذف")
							.setCancelable(true)
							.setIcon(android.R.drawable.ic_delete)
							.setMessage("هل ترغب في حذف الكتاب؟")
							.setPositiveButton("نعم", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									delete(name);
								}
							})
							.setNegativeButton("ﻻ", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).show();
						}
					});

					// cover
					final int h = items[lastItem][1].hashCode();
					// The cover is looked up as a file named by the hashCode of the book's
					// img_url; if there is no such file, the layout's own image stays.
					File dir = new File(Environment.getExternalStorageDirectory()+"/Iqraali");
					if(!dir.exists()) dir.mkdir();
					final File f = new File(Environment.getExternalStorageDirectory()+"/Iqraali/"+ h);
					final ImageButton cover = book[i];
					if(f.exists()){
						try {
							book[i].post(new Runnable() {

								@Override
								public void run() {
									cover.setImageURI(Uri.fromFile(f));
								}
							});
						}
						catch (Exception e){
							book[i].post(new Runnable() {

								@Override
								public void run() {
									cover.setImageResource(R.drawable.ab_logo);
								}
							});
						}
					}

					book[i].setOnClickListener(new View.OnClickListener() {
						private String name = items[lastItem][3];
						@Override
						public void onClick(View v) {
							Intent i = new Intent(context, Player.class);
							Bundle b = new Bundle();
							b.putString("id", name);
							b.putBoolean("sub", true);
							i.putExtras(b);
							// FLAG_ACTIVITY_NEW_TASK is set because the activity is started
							// through the stored context, which need not be an activity.
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(i);

						}
					});
					lastItem++;

				}

				else {
					// Slots past the last book are hidden with INVISIBLE rather than GONE, so the
					// row keeps its three-slot layout.
					del[i].setVisibility(View.INVISIBLE);
					book[i].setVisibility(View.INVISIBLE);
				}
			}
			// Pads the cache with nulls so that set works for any position, even one asked for
			// before the rows above it.
			while (views.size() <= position)
				views.add(null);
			views.set(position, v);
			return v;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	
	private void delete(String ref){
		// ref is the decimal hashCode of the book's url, as captured by the delete listener.
		File f = new File(Environment.getExternalStorageDirectory()+"/Iqraali/books/"+ref);
		f.delete();
		parent.updateLib();
	}

}
