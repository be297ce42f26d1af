/*
 * Downloads one URL into external storage under Iqraali/books on a background thread. It shows a
 * progress notification and tells Downloader the outcome. The file name and the notification id
 * both come from the URL's hashCode, so a repeat request for the same URL finds the same file and
 * updates the same notification. doInBackground returns 1 only when the whole stream was written.
 * It returns 0 when an existing file already matches the reported Content-Length, and also on
 * failure or cancellation. onPostExecute passes that result to Downloader.removeUrl as true or
 * false. Failures remove the notification and the partial file, and only I/O and URL errors also
 * show the failure toast.
 */
package ae.zenriren.iqraali;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

class Worker extends AsyncTask<String, Double, Integer> {
    private Context currentContext;
    /**
     * Hash of the URL string; it is reused as the notification id and as the file name inside
     * Iqraali/books.
     */
    private int code;
    private String currentUrl, name;
    private NotificationManager nm;
    private Notification.Builder builder;

    public Worker(Context currentCon) {
        currentContext = currentCon;
        // One builder is reused for every update, so each notify call rebuilds the same
        // notification rather than adding a new one.
        builder = new Notification.Builder(currentContext);
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        // Only a completed stream counts as success; an already-present file also returns 0 and is
        // reported as false.
        if(result == 1)
            Downloader.removeUrl(currentUrl, true);
        else
            Downloader.removeUrl(currentUrl, false);
    }
    // Toasts need the main thread; doInBackground runs on another one.
    private void failed() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(currentContext,"فشل تحميل الكتاب الصوتي:"+name, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected Integer doInBackground(String... params) {
        // Fetched before the try so every catch branch can cancel the notification.
        nm = (NotificationManager) currentContext.getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            currentUrl = params[0];
            name = params[1];
            URL url = new URL(params[0]);
            code = params[0].hashCode();
            // mkdirs creates both Iqraali and books if neither exists.
            File dir = new File(Environment.getExternalStorageDirectory() + "/Iqraali/books");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            URLConnection conn = url.openConnection();
            File f = new File(Environment.getExternalStorageDirectory() + "/Iqraali/books/" + String.valueOf(code));
            // getHeaderField connects the connection if needed and returns null when the server
            // sends no length.
            String fSize = conn.getHeaderField("content-Length");
            if (f.exists()) {
                // Without a content length the size is unknown, so the file is fetched again.
                if (fSize != null && f.length() >= Long.parseLong(fSize)) {
                    Downloader.showToast();
                    return 0;
                } else {
                    f.delete();
                    f.createNewFile();
                }
            }
            Intent intent = new Intent(currentContext, DownloadDialog.class);
            Bundle bundle = new Bundle();
            bundle.putString("url", currentUrl);
            intent.putExtras(bundle);
            // FLAG_UPDATE_CURRENT with request code 0 replaces the extras of a matching existing
            // PendingIntent, so the tap opens DownloadDialog with the latest URL.
            PendingIntent pi = PendingIntent.getActivity(currentContext.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentText("0%");
            builder.setContentTitle(params[1]);
            builder.setSmallIcon(R.drawable.ab_logo);
            builder.setProgress(100, 0, false);
            builder.setContentIntent(pi);
            nm.notify(code, builder.build());
            InputStream input = conn.getInputStream();
            FileOutputStream output = new FileOutputStream(f);
            long counter = 0;
            byte[] buffer = new byte[1024 * 4];
            int read;
            while ((read = input.read(buffer)) > -1) {
                // Checked once per 4 KB chunk; the bare Exception lands in the last catch, which
                // clears the notification and file without a toast.
                if (isCancelled())
                    throw new Exception();
                output.write(buffer, 0, read);
                counter += read;
                // Percent of the reported length, e.g. 2,097,152 of 8,388,608 bytes gives 25; with
                // no length it stays 0 and no update is posted.
                long current = fSize == null ? 0 : Math.round(counter / Double.parseDouble(fSize) * 100);
                // Posts an update when the percent is divisible by 10, 5, 3 or 7, e.g. 25 or 21
                // pass while 11 and 13 are skipped; the same percent repeats over many chunks, so
                // each matching value is posted several times.
                if(fSize != null && (current%10 == 0 || current%5 == 0 || current%3 == 0 || current%7 == 0)) {
                    // Integer division truncates, e.g. 5,500,000 bytes shows as 5 MB.
                    builder.setContentText(String.valueOf(counter / 1024 / 1024) + " MB/"+String.valueOf(Long.valueOf(fSize) / 1024 / 1024) + " MB");
                    builder.setContentTitle(name);
                    builder.setSmallIcon(R.drawable.ab_logo);
                    builder.setProgress(100, (int) current, false);
                    nm.notify(code, builder.build());
                }
            }
            output.close();
            input.close();
            return 1;
        } catch (MalformedURLException e) {
            nm.cancel(code);
            failed();
            new File(Environment.getExternalStorageDirectory() + "/Iqraali/books/" + String.valueOf(code)).delete();
        } catch (IOException e) {
            nm.cancel(code);
            failed();
            new File(Environment.getExternalStorageDirectory() + "/Iqraali/books/" + String.valueOf(code)).delete();
        } catch (Exception e) {
            nm.cancel(code);
            new File(Environment.getExternalStorageDirectory() + "/Iqraali/books/" + String.valueOf(code)).delete();
        }
        return 0;
    }

}
