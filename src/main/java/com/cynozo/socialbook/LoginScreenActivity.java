/*
 * Runs the login screen: it shows a progress bar, starts an 8-second timer and a once-a-second
 * polling thread, and sets up the Facebook login button with three read permissions. The session
 * callback asks the Graph API for the current user and, if one comes back, stores the access token
 * under "accessToken" in the app's shared preferences. That stored token is the signal that the
 * polling thread, the timer and the user-info callback check before they open MainActivity. The
 * active flag follows the start, resume, pause and stop callbacks, so a network dialog is shown
 * only while the screen is in the foreground.
 */
package com.cynozo.socialbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Login screen. It shows a progress bar, then the login button, and opens MainActivity once a user
 * or a stored access token appears. Three paths can open it: the timer, the polling thread and the
 * user info callback. The killed flag lets only the first one through; onDestroy sets it too, so
 * that the polling thread ends.
 */
public class LoginScreenActivity extends Activity {
	private SharedPreferences sharedPref;
	private LoginButton loginButton;
	private UiLifecycleHelper uiHelper;
	private ProgressBar pB;
	private Timer timer;
	/**
	 * Set by the user-info callback; once true, the timer no longer checks for a token or builds
	 * the slow-network dialog.
	 */
	private boolean responseArrived=false;
	/**
	 * True after onStart or onResume and false after onPause or onStop; both dialog helpers show
	 * their dialog only while it is true.
	 */
	private boolean active=true;
	/**
	 * Volatile because the UI thread, the Timer thread and the polling thread all read and write
	 * it.
	 */
	private volatile boolean killed=false;
	private AlertDialog slowNetworkDialog;
	/**
	 * Handed to UiLifecycleHelper, so it runs on every session state change; while the session is
	 * open it fires a /me request.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(final Session session, SessionState state,
				Exception exception) {
			if (session.isOpened()) {
				// make request to the /me API to get Graph user
				Request.executeMeRequestAsync(session,
						new Request.GraphUserCallback() {

					// callback after Graph API response with users info
					@Override
					public void onCompleted(GraphUser user, Response response) {
						if (user != null) {
							String access_token=session.getAccessToken();
							// The token is stored only when /me returns a user; commit writes
							// before returning, so the next poll can see it.
							sharedPref.edit().putString("accessToken", access_token).commit();
						}
					}
				});
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		pB = (ProgressBar) findViewById(R.id.progressBar1);
		pB.setVisibility(View.VISIBLE);
		
			
			// Fires once, 8000 ms after creation, whether or not login has finished.
			timer = new Timer();
			timer.schedule(new TimerTask() {
				public void run() {
					// TimerTask runs on the Timer's own thread, so view changes are posted to the
					// UI thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							pB.setVisibility(View.GONE);
							loginButton.setVisibility(View.VISIBLE);
						}
					});
					
					// responseArrived is read on the Timer thread, so the check happens when the 8
					// s delay runs out.
					if(!responseArrived) runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// If killed is already true, meaning another path opened MainActivity
							// or the screen was destroyed, control falls to the else branch and
							// the slow-network dialog is built.
							if(!killed&&sharedPref.getString("accessToken", "")!=""){
								killed=true;
								Intent i = new Intent(LoginScreenActivity.this, MainActivity.class);
								// NEW_TASK plus CLEAR_TOP, followed by finish(), keeps the login
								// screen out of the back stack.
								i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(i);
								finish();
							}else{
								slowNetwork();
							}
						}
					});
				}
			}, 8000);
			
			// polls every second for a stored access token and switches to MainActivity
			Thread switchatore= new Thread(){
				@Override
				public void run() {
					while(true){
						try {
							// An interrupt only prints its stack trace; the loop keeps polling.
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if(!killed&&sharedPref.getString("accessToken","")!=""){
							
							killed=true;
							Intent i = new Intent(LoginScreenActivity.this, MainActivity.class);
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(i);
							finish();
							break;
						}
						// Ends the thread once any other path or onDestroy has set killed.
						if(killed){
							break;
						}
					}
				}
				
			};
			switchatore.start();
		

		sharedPref = LoginScreenActivity.this.getSharedPreferences(
				"com.cynozo.socialbook", Context.MODE_PRIVATE);
		// The helper must receive every lifecycle call, which is why onResume, onPause,
		// onSaveInstanceState, onActivityResult and onDestroy forward to it.
		uiHelper = new UiLifecycleHelper(this, callback);
		uiHelper.onCreate(savedInstanceState);
		loginButton = (LoginButton) findViewById(R.id.authButton);
		loginButton.setReadPermissions(Arrays.asList("friends_location",
				"friends_status", "friends_checkins"));
		// Stays hidden until the timer fires or the user-info callback reports that no user is
		// logged in.
		loginButton.setVisibility(View.GONE);
		loginButton
		.setUserInfoChangedCallback(new LoginButton.UserInfoChangedCallback() {


			@Override
			public void onUserInfoFetched(GraphUser user) {
				// Written even when user is null, so MainActivity sees the latest result.
				MainActivity.user = user;
				pB.setVisibility(View.GONE);
				responseArrived=true;
				// A null user means nobody is logged in: the button is shown in portrait, and
				// MainActivity still opens if a token is already stored.
				if (user == null) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					loginButton.setVisibility(View.VISIBLE);
					if(!killed&&sharedPref.getString("accessToken", "")!=""){
						killed=true;
						Intent i = new Intent(LoginScreenActivity.this, MainActivity.class);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(i);
						finish();
					}
				} else {
					
					// A logged-in user brings the progress bar back and switches to landscape just
					// before MainActivity opens.
					pB.setVisibility(View.VISIBLE);
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

					if (!killed) {
						killed=true;
						Intent i = new Intent(LoginScreenActivity.this,
								MainActivity.class);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(i);
						finish();

					}
				}


			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		active=true;
		if (uiHelper != null) uiHelper.onResume();
		if(!Utility.isOnline(this)) noNetwork();
	}
	@Override
	 public void onStart()
	  {
	  super.onStart();
	  active=true;
	  }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (uiHelper != null)
			uiHelper.onSaveInstanceState(outState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes the result of the login activity back to the Facebook session.
		uiHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (uiHelper != null) uiHelper.onPause();
		active=false;
		
	}
	
	@Override
	 public void onStop()
	  {
	  super.onStop();
	  active=false;
	  }

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (uiHelper != null) uiHelper.onDestroy();
		// The polling thread sees this flag on its next wake-up and exits; cancel() drops the
		// timer task if it is still pending.
		killed=true;
		timer.cancel();
	}
	
	/**
	 * Builds the dialog every time and stores it in slowNetworkDialog, but shows it only while
	 * active.
	 */
	private void slowNetwork(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(getString(R.string.networkError)).setMessage(getString(R.string.slow)
				).setPositiveButton(
						"Ok", null);
		slowNetworkDialog=builder.create();
		if(active) slowNetworkDialog.show();
	}
	
	private void noNetwork(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(getString(R.string.networkError)).setMessage(getString(R.string.tryAgain)
				).setPositiveButton(
						"Ok", null);
		// Reuses the slowNetworkDialog field, so whichever dialog was built last is the one it
		// holds.
		slowNetworkDialog=builder.create();
		if(active) slowNetworkDialog.show();
	}
	
}
