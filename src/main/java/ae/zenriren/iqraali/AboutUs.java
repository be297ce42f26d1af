/*
 * Builds an about screen whose buttons and text links each hand off to another app: an email
 * chooser, social and web pages opened through a chooser, a clipboard copy of a pin, and share,
 * rate and more-apps links read from string resources. onCreate loads one font from assets,
 * applies it to four text views, and attaches one click listener per view. setupActionBar is
 * static so that other activities can install the same custom back bar on their own support action
 * bar.
 */
package ae.zenriren.iqraali;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

public class AboutUs extends ActionBarActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The typeface is created once and reused for every styled text view below.
		Typeface tf = Typeface.createFromAsset(getAssets(), "israr.ttf");
		setContentView(R.layout.activity_about_us);
		setupActionBar(this);

		ImageButton contactUs = (ImageButton) findViewById(R.id.contactUsBtn);
		contactUs.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ACTION_SENDTO with a mailto Uri offers only apps that handle email addresses;
				// createChooser shows the picker on every tap instead of using a saved default.
				Intent intent = new Intent(Intent.ACTION_SENDTO,
						Uri.fromParts("mailto", "contact@samplepublisher.example", null));
				startActivity(Intent.createChooser(intent, "send with..."));
			}
		});
		TextView tv = (TextView) findViewById(R.id.tt1);
		tv.setTypeface(tf);

		ImageButton facebook = (ImageButton) findViewById(R.id.facebookBtn);
		facebook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// detect if the app "facebook" exist or not
					getApplicationContext().getPackageManager()
							.getPackageInfo("com.facebook.katana", 0);
					// open with app
					startActivity(new Intent(Intent.ACTION_VIEW, Uri
							.parse("fb://profile/100000000000000")));
				} catch (Exception e) {
					// open with browser
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse("http://www.facebook.com/pages/SAMPLEPUBLISHER/100000000000000"));
					startActivity(Intent.createChooser(intent, "open with..."));

				}
			}
		});
		ImageButton twitter = (ImageButton) findViewById(R.id.twitterBtn);
		twitter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://twitter.com/SAMPLEPUBLISHER"));
				startActivity(Intent.createChooser(intent, "open with..."));
			}
		});

		ImageButton youtube = (ImageButton) findViewById(R.id.youtubeBtn);
		youtube.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://www.youtube.com/channel/UCsamplepublisher00000000"));
				startActivity(Intent.createChooser(intent, "open with..."));
			}
		});
		ImageButton bbm = (ImageButton) findViewById(R.id.bbmBtn);
		bbm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The pin goes on the primary clipboard under a label, replacing what was there,
				// and then the pinToast string is shown as a long toast.
				ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
				ClipData cd = ClipData.newPlainText("SamplePublisher bbm pin",
						"00000000");
				clipboardManager.setPrimaryClip(cd);
				Toast.makeText(getBaseContext(), R.string.pinToast,
						Toast.LENGTH_LONG).show();
			}
		});
		TextView share = (TextView) findViewById(R.id.share);
		share.setTypeface(tf);
		share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends the same link string that the rate button opens, as plain text to any app
				// that accepts ACTION_SEND.
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.link));
				startActivity(Intent.createChooser(intent, "Share"));
			}

		});
		TextView rate = (TextView) findViewById(R.id.rate);
		rate.setTypeface(tf);
		rate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(getResources().getString(R.string.link)));
				startActivity(Intent.createChooser(intent, "open with..."));
			}
		});
		TextView moreApps = (TextView) findViewById(R.id.moreApps);
		moreApps.setTypeface(tf);
		moreApps.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(getResources().getString(R.string.more)));
				startActivity(Intent.createChooser(intent, "open with..."));
			}
		});
		ImageButton logo = (ImageButton) findViewById(R.id.zenriren_logo);
		logo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://www.samplepublisher.example"));
				startActivity(Intent.createChooser(intent, "open with..."));
			}
		});
	}

	/**
	 * Replaces the title with a custom view and hides home/up, so the custom back button closes
	 * the screen. Player and SearchActivity share it.
	 */
	static void setupActionBar(final ActionBarActivity act) {
		// getSupportActionBar returns null when the theme has no action bar, and the calls below
		// would then throw.
		ActionBar ab = act.getSupportActionBar();
		// With the custom view on and the title off, the inflated layout takes the title's place.
		ab.setDisplayShowCustomEnabled(true);
		ab.setDisplayShowTitleEnabled(false);
		ab.setIcon(R.drawable.info1);
		LayoutInflater inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A null root means the layout's root layout parameters are not applied.
		View v = inflater.inflate(R.layout.sec_action_bar_layout, null);
		ab.setCustomView(v);
		ab.setDisplayHomeAsUpEnabled(false);
		ab.setDisplayShowHomeEnabled(false);
		v.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishes the activity that was passed in, so each caller's own screen closes.
				act.finish();
			}
		});
	}
}
