/*
 * Shows an about screen with a text resource followed by the Google Play services open-source
 * license text, plus four image buttons that each open something outside the app and log a button
 * event to Google Analytics. Every button first calls showProgress, which shows a wait dialog only
 * while the activity is started and dismisses it five seconds later through a shared Timer.
 * onStart and onStop flip active, and onDestroy cancels the Timer.
 */
package com.cynozo.socialbook;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.Timer;
import java.util.TimerTask;

public class InfoActivity extends Activity {
	
	private GoogleAnalytics analytics;
	private Tracker appTracker;

	private ImageView followMe;
	private ImageView likeButton;
	private TextView textView;
	private ImageView rateApp;
	/**
	 * One Timer serves every showProgress call; each click adds another task to it.
	 */
	private Timer timer;
	private ProgressDialog progressDialog;
	private ImageView reportBug;
	private Boolean active;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		analytics = GoogleAnalytics.getInstance(this);
		appTracker = analytics.getTracker("UA-00000000-0");
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.infolayout);
		
		timer = new Timer();
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.pleaseWait));
		progressDialog.setCancelable(false);
		
		// getting the text describing SocialBook and licenses used
		textView = (TextView) findViewById(R.id.info);
		String text = getString(R.string.info);
		// Three line breaks pad the text above and below.
		textView.setText("\n\n\n" + text + "\n\n\n"+ GooglePlayServicesUtil.getOpenSourceSoftwareLicenseInfo(this));
		
		// getting the follow me image and setting up the onclick attribute
		followMe = (ImageView) findViewById(R.id.followme);
		followMe.setClickable(true);
		followMe.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showProgress();
				openWebURL("https://twitter.com/exampleuser");
				appTracker.sendEvent("ui_action", "button_press", "followme_button", 0L); 
			}	
		});
		
		// getting the rate app image and setting up the onclick attribute
		rateApp = (ImageView) findViewById(R.id.rateapp);
		rateApp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showProgress();
				// The market scheme needs a store app to handle it; without one, startActivity
				// throws ActivityNotFoundException and the web listing opens instead.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.cynozo.socialbook"));
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					openWebURL("https://play.google.com/store/apps/details?id=com.cynozo.socialbook");
				}
				appTracker.sendEvent("ui_action", "button_press", "rate_app_button", 0L); 
			}	
		});
		
		reportBug = (ImageView) findViewById(R.id.reportbug);
		reportBug.setClickable(true);
		reportBug.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showProgress();
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.	setType("plain/text");
				String[] destination = {"support@mail.example"};
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, destination);
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Bug report for MapBook");
				// The chooser lets the user pick a mail app, with the recipient and subject
				// already filled in.
				startActivity(Intent.createChooser(emailIntent, "Send mail..."));
				appTracker.sendEvent("ui_action", "button_press", "report_bug_button(alias_email_vuote_button)", 0L); 
			}	
		});
		
		// getting the like page image and setting up the onclick attribute
		likeButton = (ImageView) findViewById(R.id.likepage);
		likeButton.setClickable(true);
		likeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showProgress();
				// If no app handles the fb scheme, the catch opens the mobile web page instead;
				// finally logs the event on both paths, even after the return.
				try {
					openWebURL("fb://page/100000000000000");
				} catch (ActivityNotFoundException e) {
					String uri = "http://touch.facebook.com/100000000000000";
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
					startActivity(browserIntent);
					return;
				} finally {
					appTracker.sendEvent("ui_action", "button_press", "like_button", 0L);
				}
			}	
		});
		
		// Hides MainActivity's shared progress view when one is set.
		if (MainActivity.progress != null)
			MainActivity.progress.setVisibility(View.GONE);
	}
	
	/**
	 * Lets ActivityNotFoundException reach the caller so each button can choose its own fallback.
	 */
	public void openWebURL(String fullUrl) throws ActivityNotFoundException {
		Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(fullUrl));
		startActivity(intent);
	}
	
	private void showProgress() {
		if (active)
			progressDialog.show();
		// The dismissal runs on the Timer's thread after 5000 ms, whether or not the dialog was
		// shown.
		timer.schedule(new TimerTask() { 
		    @Override
		    public void run() {
		    	progressDialog.dismiss();
		    }   
		}, 5000);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		this.active = false;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling discards any dismissals still pending from showProgress.
		timer.cancel();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		this.active = true;
		// Logs a screen view each time the activity becomes visible.
		appTracker.sendView("/InfoActivity");
	}
}
