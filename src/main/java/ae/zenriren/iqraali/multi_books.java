/*
 * Adapter over the books whose type name contains a given string, shown as grid or list rows.
 * build must run before the adapter is used, because it sets the context and loads title, cover
 * URL, author and id into items. Built row views are cached in views by position, and getView
 * reuses them instead of convertView. Covers are cached as files named by the cover URL's
 * hashCode. A missing cover is fetched by CoverDownloader, which builds a replacement row, swaps
 * it into the cache on the UI thread and calls update to refresh the list. update_ui drops the
 * cache so rows are rebuilt, for example after grid or list changes the layout.
 */
package ae.zenriren.iqraali;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import utils.db_connector;

public class multi_books extends BaseAdapter{
	
	/**
	 * Static, so grid and list switch the layout for every instance; rows already cached keep
	 * their old layout until update_ui.
	 */
	private static boolean grid = true;

	public multi_books(String type) {
		this.type = type;
	}
	
	private String type;
	private String items[][];

	public void build(FragmentActivity context){
		this.context=context;
				
		dbConnector = new db_connector(this.context.getAssets(),this.context.getPackageManager(),this.context.getPackageName());
		db = dbConnector.getConnection();
		
		// Both sides of the pattern get a % wildcard, so a type of "novel" matches any type name
		// containing it; the count sizes items before the rows are read.
		Cursor cur = db.rawQuery("SELECT COUNT(id) FROM books AS b WHERE b.type in (SELECT  id FROM type WHERE name like (?));", new String[]{"%"+type+"%"});
		cur.moveToFirst();
		count = cur.getInt(0);
		cur.close();
		
		cur = db.rawQuery("SELECT title, img_url, author, id FROM books AS b WHERE b.type in (SELECT  id FROM type WHERE name like (?));", new String[]{"%"+type+"%"});
		items = new String[count][4];
		cur.moveToFirst();
		// Reads exactly count rows, relying on the second query returning the same rows as the
		// count query.
		for (int i = 0;i<count;i++)
		{
			items[i][0] = cur.getString(0);
			items[i][1] = cur.getString(1);
			items[i][2] = cur.getString(2);
			items[i][3] = cur.getString(3);
			cur.moveToNext();
		}
		cur.close();
		// The database is closed here; everything the adapter shows afterwards comes from items.
		db.close();
		
	}

	private db_connector dbConnector;
	private SQLiteDatabase db;
	private FragmentActivity context;
	private int count;	
	private ArrayList<View> views = new ArrayList<View>();
	
	public int getCount() {
		return count;
	}

	@Override
	public Object getItem(int position) {
		// Returns the cached row view, not the book record; a position only has one after getView
		// has built it.
		return views.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void update_ui(){
		// Emptying the cache makes getView inflate fresh rows with the current grid or list
		// layout.
		views.clear();		
		update();
	}


	private void update() {
		// notifyDataSetChanged must run on the UI thread, and update is also reached from
		// CoverDownloader.onPostExecute.
		context.runOnUiThread(
				new Runnable() {
					public void run() {						
						multi_books.this.notifyDataSetChanged();						
					}
				}
			);
	}
	
	public void grid(){
		grid = true;
	}
	
	public void list(){
		grid = false;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = null;
		// A cached row wins; convertView is never reused.
		if(views.size()>position && views.get(position)!=null){
			v = views.get(position);
		}else{
			Typeface tf = Typeface.createFromAsset(context.getAssets(), "israr.ttf");							
							
			LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			if(grid){
				v  = li.inflate(R.layout.grid_item, null);
			}else{
				v = li.inflate(R.layout.list_item, null);
				
				TextView tv = (TextView) v.findViewById(R.id.author);
				
				tv.setTypeface(tf);
				tv.setText(items[position][2]);
			}
			
			TextView tv = (TextView) v.findViewById(R.id.title);
			
			tv.setTypeface(tf);
			tv.setText(items[position][0]);
			// cached by position, whatever order the list asks for the rows in
			while(views.size()<=position){
				views.add(null);
			}
			views.set(position, v);
			
			// Rows with a null or empty cover URL keep the layout's default image.
			if(items[position][1]!=null && !items[position][1].isEmpty()){
				ImageView iv = (ImageView)v.findViewById(R.id.pic);
				
					int hash = items[position][1].hashCode();
				
					File dir = new File(Environment.getExternalStorageDirectory()+"/Iqraali");
					if(!dir.exists()){
						dir.mkdir();
					}					
					
					File f = new File(Environment.getExternalStorageDirectory()+"/Iqraali/"+String.valueOf(hash));
										
					// A file with the final hash name exists only after a completed download,
					// because downloads go to a dot-prefixed name first.
					if(f.exists()){
						try{
							iv.setImageURI(Uri.fromFile(f));
							notifyDataSetChanged();								
						}catch(Exception e)
						{
							iv.setImageResource(R.drawable.ab_logo);
						}
					}else{
						try {
							// download into a hidden temp file, renamed when complete
							f = new File(Environment.getExternalStorageDirectory()+"/Iqraali/."+String.valueOf(hash));
							f.createNewFile();
						} catch (IOException e) {
							e.printStackTrace();
						}						
						// Argument order matters: URL, temp file, position, adapter, title,
						// author, parent; CoverDownloader reads indices 0, 1, 2, 4 and 5.
						new CoverDownloader().execute(items[position][1],f,position,this,items[position][0],items[position][2],parent);
					}
			}			
			v = views.get(position);
		}
		return v;
	}

	class CoverDownloader extends AsyncTask<Object, Integer, Integer>{
		// The row built in the background; views is only changed on the UI thread.
		private View row;
		private int position;

		@Override
		@SuppressLint("InflateParams")
		protected Integer doInBackground(Object... params) {
			try {
				URL url = new URL((String)params[0]);
				
				InputStream is = url.openStream();
				OutputStream os = new FileOutputStream((File)params[1]);

				// A one-byte buffer, so the copy writes the cover one byte per read.
				byte [] buffer = new byte[1];
				
				while(is.read(buffer)>-1){
					os.write(buffer);
				}
				
				// Once both streams are closed, the temp file is renamed to the final hash name
				// that getView checks.
				is.close();
				os.close();
				
				((File)params[1]).renameTo(new File(Environment.getExternalStorageDirectory()+"/Iqraali/"+String.valueOf(((String)params[0]).hashCode())));
								
				// The replacement row uses the current grid flag; title and author are set without
				// the custom typeface.
				LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View v = null;
				
				if(grid){
					v  = li.inflate(R.layout.grid_item, null);
				}else{
					v = li.inflate(R.layout.list_item, null);
					
					TextView tv = (TextView) v.findViewById(R.id.author);
					
					tv.setText((String)params[5]);
				}
				
				TextView tv = (TextView) v.findViewById(R.id.title);
				
				tv.setText((String)params[4]);
				
					if(params[0]!=null && (String)params[0]!=""){
						ImageView pic = (ImageView)v.findViewById(R.id.pic);
							
						String picPath = Environment.getExternalStorageDirectory()+"/Iqraali/"+String.valueOf(((String)params[0]).hashCode());
						
						// Returns null when the file cannot be decoded, leaving the layout's
						// default image.
						Drawable d = Drawable.createFromPath(picPath);
						
						if(d!=null)
							pic.setImageDrawable(d);

					}
				
					// row and position are set only when every step succeeded; after a failure row
					// stays null and onPostExecute only refreshes.
					row = v;
					position = (Integer)params[2];
				
			} catch (MalformedURLException e) {
				((File)params[1]).delete();				
				e.printStackTrace();
			} catch (IOException e) {
				((File)params[1]).delete();
				e.printStackTrace();
			}catch (Exception e) {
				((File)params[1]).delete();
			}				
			// Always returns 1; success is signalled by row being non-null.
			return 1;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// views may have been cleared meanwhile by update_ui
			if(row!=null && views.size()>position){
				views.set(position, row);
			}
			// Refreshes even when no row was swapped in.
			multi_books.this.update();
		}
		
	}
	
	public String getIdAt(int position)
	{
		// Returns the id column, the fourth value selected in build.
		return items[position]!=null?items[position][3]:null;
	}
}
