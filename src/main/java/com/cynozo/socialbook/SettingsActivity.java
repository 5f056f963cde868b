/*
 * Backs the preference screen: it checks the "checkintime" value, opens store pages to upgrade or
 * rate the app, sends Facebook app requests to friends and opens FollowFriends. Both Facebook
 * actions first check that the active session is open and show a "not logged in" toast otherwise.
 * The analytics tracker is created in onCreate and then records button presses and a screen view
 * on each start. A static please-wait dialog is set by showProgress and cleared either by
 * dismissAll on pause or stop, or by the timer that showProgress starts.
 */
package com.cynozo.socialbook;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.facebook.widget.WebDialog.OnCompleteListener;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.util.Timer;
import java.util.TimerTask;

public class SettingsActivity extends PreferenceActivity{
	private Preference numbersOnly, upgrade, rateApp, inviteFriends, openAct;
	private static final String APP_PNAME = "com.cynozo.socialbook";
    private static final String APP_PNAME_PRO = "com.cynozo.socialbookpro";
	/**
	 * Returns numberCheck's result; when it returns false, Preference rejects the new value and
	 * keeps the old one.
	 */
	Preference.OnPreferenceChangeListener numberCheckListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			return numberCheck(newValue);
		}
	};
	
	/**
	 * 
	 * @param newValue value written in the textbox
	 * @return true if the value is between 0 and 500, false otherwise
	 */
	private boolean numberCheck(Object newValue){
		boolean x=false;
		// \d* matches only digits, so "-3" or "2.5" are rejected here; the empty string matches
		// \d*, which is why it is tested on its own.
		if (newValue.toString().equals("") || !newValue.toString().matches("\\d*")) Toast.makeText(SettingsActivity.this, newValue + " is an invalid number", Toast.LENGTH_SHORT).show();
		else {
			try{
				// "500" is accepted and "501" is rejected; a digit string too long for int, such
				// as "99999999999", makes parseInt throw, and the catch shows the same max
				// message.
				if(Integer.parseInt(newValue.toString())>500){
					Toast.makeText(SettingsActivity.this, newValue + " is invalid, current max is "+ 500, Toast.LENGTH_SHORT).show();
				}else x=true;
			}catch(Exception e){
				Toast.makeText(SettingsActivity.this, newValue + " is invalid, current max is "+ 500, Toast.LENGTH_SHORT).show();
			}
		}
		return x;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		// The tracker must exist before onStart calls sendView; onCreate always runs before
		// onStart.
		analytics = GoogleAnalytics.getInstance(this);
		appTracker = analytics.getTracker("UA-00000000-0");
		addPreferencesFromResource(R.xml.preferences);
		// Each key looked up here must exist in R.xml.preferences.
		numbersOnly=getPreferenceScreen().findPreference("checkintime");
		numbersOnly.setOnPreferenceChangeListener(numberCheckListener);
		upgrade=getPreferenceScreen().findPreference("upgrade");
		upgrade.setOnPreferenceClickListener(new OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference Pref) {
				appTracker.sendEvent("ui_action", "button_press", "upgrade_button_settings", 0L);
				SettingsActivity.this.startActivity(new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + APP_PNAME_PRO)));
				// Returning false tells the framework the click was not fully handled, so the
				// preference's default click handling still runs.
				return false;	
			}
		});
		rateApp=getPreferenceScreen().findPreference("rateApp");
		rateApp.setOnPreferenceClickListener(new OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference Pref) {
				appTracker.sendEvent("ui_action", "button_press", "rate_app_button_settings", 0L);
				SettingsActivity.this.startActivity(new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + APP_PNAME)));
				return false;	
			}
		});
		inviteFriends=getPreferenceScreen().findPreference("inviteFriends");
		inviteFriends.setOnPreferenceClickListener(new OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference Pref) {
				try{
					// Any exception, for example when there is no active session at all, falls
					// through to the same "not logged in" toast.
					if (Session.getActiveSession().isOpened()) sendRequestDialog();
					else Toast.makeText(SettingsActivity.this, "You're not logged in", Toast.LENGTH_LONG).show();
				}catch(Exception e){
					Toast.makeText(SettingsActivity.this, "You're not logged in", Toast.LENGTH_LONG).show();
				}
				return false;	
			}
		});
		openAct=getPreferenceScreen().findPreference("openact");
		openAct.setOnPreferenceClickListener(new OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference Pref) {
				try{
					if (Session.getActiveSession().isOpened()) {
						// The wait dialog goes up before FollowFriends starts; this screen's
						// onPause or onStop dismisses it, or its 5-second timer does.
						showProgress(SettingsActivity.this);
	            		Intent i = new Intent(SettingsActivity.this, FollowFriends.class);
	            		startActivity(i);
					}
					else Toast.makeText(SettingsActivity.this, "You're not logged in", Toast.LENGTH_LONG).show();
				}catch(Exception e){
					Toast.makeText(SettingsActivity.this, "You're not logged in", Toast.LENGTH_LONG).show();
				}
				return false;	
			}
		});
	}
	
	private void sendRequestDialog() {
	    Bundle params = new Bundle();
	    // The message is filled in ahead of time in the Facebook requests dialog.
	    params.putString("message", "Hi! Let's try MapBook and make Facebook check-ins handsome!");

	    WebDialog requestsDialog = (
	        new WebDialog.RequestsDialogBuilder(SettingsActivity.this,
	            Session.getActiveSession(),
	            params))
	            .setOnCompleteListener(new OnCompleteListener() {

	                @Override
	                public void onComplete(Bundle values,
	                    FacebookException error) {
	                    if (error != null) {
	                        // Cancelling gives a FacebookOperationCanceledException; any other
	                        // error is reported as a network error.
	                        if (error instanceof FacebookOperationCanceledException) {
	                            Toast.makeText(getApplicationContext(), 
	                                "Request cancelled", 
	                                Toast.LENGTH_SHORT).show();
	                        } else {
	                            Toast.makeText(getApplicationContext(), 
	                                "Network Error", 
	                                Toast.LENGTH_SHORT).show();
	                        }
	                    } else {
	                        // With no error, a "request" id in the result means it was sent; if
	                        // the id is missing, the dialog was closed without sending.
	                        final String requestId = values.getString("request");
	                        if (requestId != null) {
	                            Toast.makeText(getApplicationContext(), 
	                                "Request sent",  
	                                Toast.LENGTH_SHORT).show();
	                        } else {
	                            Toast.makeText(getApplicationContext(), 
	                                "Request cancelled", 
	                                Toast.LENGTH_SHORT).show();
	                        }
	                    }   
	                }

	            })
	            .build();
	        requestsDialog.show();
	    }
	
	/**
	 * Static so that the static showProgress can set it; it holds one dialog at a time, shared by
	 * every instance.
	 */
	private static ProgressDialog pleaseWaitDialog;
	private Tracker appTracker;
	private GoogleAnalytics analytics;
	
	public void onStart(){
		super.onStart();
		// Records a screen view each time the activity becomes visible.
		appTracker.sendView("/Settings");
	}
	
	public void onPause(){
		super.onPause();
		dismissAll();
	}
	
	public void onStop(){
		super.onStop();
		dismissAll();
	}
	
	private void dismissAll() {
		// The null check lets onPause and onStop both call this without harm; setting the field to
		// null also stops the 5-second task from dismissing it again.
		if (pleaseWaitDialog!=null){
    			pleaseWaitDialog.dismiss();
    			pleaseWaitDialog=null;
    		}
	}
	
	protected static void showProgress(final Context ctx){
		// A new Timer on each call; after 5000 ms its task dismisses whatever dialog the static
		// field holds at that moment, unless dismissAll has already cleared it.
		final Timer timer = new Timer();
		pleaseWaitDialog = new ProgressDialog(ctx);
		pleaseWaitDialog.setMessage(ctx.getString(R.string.pleaseWait));
		pleaseWaitDialog.setCancelable(false);
		pleaseWaitDialog.show();
		timer.schedule(new TimerTask() {
			public void run() {
				if ((pleaseWaitDialog!=null)){
					pleaseWaitDialog.dismiss();
				}
			}
		},5000);
	}
}
