package ae.zenriren.iqraali;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Exists only to show a confirmation dialog. Either button, back or a tap outside closes it, and
 * only "yes" cancels the download for the "url" extra.
 */
public class DownloadDialog extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needs extras carrying "url". Without extras, getExtras() returns null and this throws.
		final String url = getIntent().getExtras().getString("url");

		new AlertDialog.Builder(this)
.setCancelable(true)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				})
				.setTitle("يجري التحميل")
				.setIcon(android.R.drawable.ic_dialog_alert)

				.setNegativeButton(
						"ﻻ",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								finish();

							}
						})
				.setMessage("هل ترغب في إيقاف تحميل الكتاب؟")
				.setPositiveButton("نعم",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Downloader.stop(url);
								finish();

							}
						}).show();
	}
}
