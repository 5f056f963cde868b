package com.cynozo.socialbook;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service that repeatedly checks each saved friend id for its latest post with a location, and
 * notifies once per newly seen post.
 */
public class BackCheck extends Service {
	private Long lastTime;
	private SharedPreferences pref;
	private SharedPreferences settingsPref;
	private String accessToken;
	/**
	 * Static so stop() can be called without an instance; onCreate resets it so that a new start
	 * runs again, and onDestroy sets it so that the worker ends.
	 */
	private static boolean stop = false;
	private String[] savedArray;
	private Tracker appTracker;

	protected static boolean isBackCheckRunning;

	@Override
	public void onCreate() {		
		super.onCreate();
		appTracker = GoogleAnalytics.getInstance(this).getTracker("UA-XXXXXXXX-X");
		stop = false;
		savedArray = Utility.loadArray("toCheck", this); // loads the id array from shared preferences
		pref = this.getSharedPreferences("com.cynozo.socialbook", Context.MODE_PRIVATE);
		settingsPref = PreferenceManager.getDefaultSharedPreferences(this);
		accessToken = pref.getString("accessToken", "");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		isBackCheckRunning = true;
		// The queries block on the network, which Android does not allow on the main thread, so
		// the loop runs on its own thread.
		final Thread worker = new Thread() { // thread that runs the service itself
			public void run() {
				while(!stop) { // until stop() is called
					int cnt = 5;
					for(int i = 0; i < savedArray.length; i++){ // iterates over all ids(friends) that need to be checked
						// A non-numeric saved id throws NumberFormatException, which ends this
						// thread.
						queryLastCheckin(Long.parseLong(savedArray[i])); // synchronous call to facebook API
						// With cnt starting at 5, the sleep happens after indices 6, 11, 16 and so
						// on, roughly once every five requests.
						if(i > cnt) { // pauses after every few requests
							try {
								Thread.sleep(1999);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							cnt += 5;
						}
					}
					lastTime = System.currentTimeMillis();
					pref.edit().putLong("lastTime", lastTime).commit(); // saves that time to preferences
					savedArray = Utility.loadArray("toCheck", BackCheck.this); // update of the saved ids(friends)
					// The value was just committed, so this reads it back unchanged; the default
					// applies only if the key is missing.
					lastTime = pref.getLong("lastTime", System.currentTimeMillis()); 
					Long currTime = System.currentTimeMillis();
					Long diff = currTime - lastTime; // computes diff between last time the service ran and now
					// The setting is stored as a string of milliseconds; the default 300000 is
					// five minutes. Non-numeric text throws NumberFormatException.
					int timeSpan = Integer.parseInt(settingsPref.getString("serviceTime", "300000"));
					// stop() is noticed within about 3 seconds while waiting, but during a pass
					// only once that pass has finished.
					while(diff < timeSpan && !stop){ // while diff is less than the minimum time chosen
						diff = System.currentTimeMillis() - lastTime; // update of difference
						try {
							System.out.println("running");
							Thread.sleep(3000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				BackCheck.this.stopSelf(); // destroys the service itself
			}   
		};
		worker.start(); // start the thread
		// On a restart Android may pass a null intent; the intent is not used here.
		return Service.START_STICKY; // asks Android to restart the service if it gets killed
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Fetches only the newest post that has a location (with=location, limit=1) and blocks until
	 * the request completes.
	 */
	private void queryLastCheckin(Long id) {
		Bundle params = new Bundle();
		// parameters for the url
		params.putString("with", "location");
		params.putString("limit", "1");
		params.putString("access_token", accessToken);

		Session session = Session.getActiveSession();
		Request request = new Request(session, id.toString() + "/posts", params, HttpMethod.GET, new Request.Callback(){

			public void onCompleted(Response response) {
				GraphObject go  = response.getGraphObject();
				if (go == null)
					return;
				Object value = go.getProperty("data");

				try { // properly parse the json response
					if (value != null){
						String arry = value.toString();
						JSONArray jsonNArray = new JSONArray(arry);
						String name = null;
						Long id = null;
						Double latitude = null;
						Double longitude = null;
						String date = null;
						String message = null;
						String nameLoc = null;
						for (int i = 0; i < jsonNArray.length(); i++) {
							JSONObject jsonObject = jsonNArray.getJSONObject(i);
							// A missing created_time or from field throws JSONException, caught
							// below, which drops the whole response.
							date = jsonObject.getString("created_time");
							message = "";
							try{
								message = jsonObject.getString("message");
							}catch(Exception e){;}
							JSONObject from = jsonObject.getJSONObject("from");
							name = from.getString("name");
							id = from.getLong("id");
							nameLoc = "";
							latitude = null;
							longitude = null; 
							// Posts without a complete place and location are skipped; the first
							// complete one ends the loop.
							try{ // must have place objects otherwise no info about the location of the checkin
								JSONObject place = jsonObject.getJSONObject("place"); 
								nameLoc = place.getString("name");
								JSONObject location = place.getJSONObject("location");
								latitude = location.getDouble("latitude");
								longitude = location.getDouble("longitude");
							} catch (JSONException e) {
								continue;
							} 
							break;
						}
						if (latitude == null || longitude == null || id == null) // no valid checkin was found so stop
							return;
						if ( !(id == null || date == null || latitude == null || longitude == null )){ 
							// if all essential information is contained
							if (pref.getString(id.toString(), date).compareTo(date) == 0) // if its already found & triggered that checkin
								// then don't trigger it again and just update the shared preferences
							{
								pref.edit().putString(id.toString(), date).commit();
								return;
							} else {
								triggerNotification(BackCheck.this, name, nameLoc, message, id, latitude, longitude); // checkin found!! Trigger it
								pref.edit().putString(id.toString(), date).commit(); // save in shared preferences that notification was triggered
								return;
							}
						} 

					}
				} 
				catch (JSONException e) { // there has been an error during parsing of the JSON response 
				}
			}
		});
		Request.executeBatchAndWait(request);
	}

	@SuppressLint("NewApi")
	private void triggerNotification( Context mContext, String name, String place, String message, Long id, double lati, double longi) {
		NotificationManager notificationManager = (NotificationManager)
				mContext.getSystemService(NOTIFICATION_SERVICE);
		// Notification.Builder.build() needs API 16, hence the split.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
			Intent notificationIntent = new Intent(this, MainActivity.class); 
			notificationIntent.putExtra("id", id);
			notificationIntent.putExtra("name", name);
			notificationIntent.putExtra("place", place);
			notificationIntent.putExtra("lati", lati);
			notificationIntent.putExtra("longi", longi);
			notificationIntent.putExtra("message", message);
			// A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent, so its
			// extras always hold the most recent check-in.
			PendingIntent contentIntent = PendingIntent.getActivity(mContext, 
					93844010,
					notificationIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			Notification notification = new Notification.Builder(mContext)
			.setContentTitle("New checkin by " + name)
			.setContentText("Place: " + place)
			.setSmallIcon(R.drawable.notification)
			.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.notification))
			.setDefaults(Notification.DEFAULT_ALL)
			.setAutoCancel(true)
			.setContentIntent(contentIntent)
			.build();

			// Id 0 replaces any earlier notification, so only one check-in notification is shown
			// at a time.
			notificationManager.notify(
					0,
					notification);

			// Analytics failures are swallowed so that they never affect the notification.
			try { // tracking on google analytics
				appTracker.sendEvent("notification_action",
						"notification",
						"checkin_notification_occured",
						0L);
			} catch (Exception e) {}
		}
		else {
			Intent notificationIntent = new Intent(this, MainActivity.class); 
			notificationIntent.putExtra("id", id);
			notificationIntent.putExtra("name", name);
			notificationIntent.putExtra("place", place);
			notificationIntent.putExtra("lati", lati);
			notificationIntent.putExtra("longi", longi);
			notificationIntent.putExtra("message", message);
			PendingIntent contentIntent = PendingIntent.getActivity(mContext, 
					93844010,
					notificationIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			// deprecated API, used only below SDK 16
			Notification notification = new Notification (R.drawable.notification, "New checkin", System.currentTimeMillis());
			notification.defaults |= Notification.DEFAULT_SOUND;
			notification.defaults |= Notification.DEFAULT_LIGHTS;
			notification.defaults |= Notification.DEFAULT_VIBRATE;
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.contentIntent = contentIntent;

			notificationManager.notify(
					0,
					notification);

			try{
				appTracker.sendEvent("notification_action",
						"notification",
						"checkin_notification_occured",
						0L);
			} catch (Exception e) {}
		}		
	}

	/**
	 * After this, each id is treated as unseen again, so its next post is only recorded, not
	 * notified. Every removal is committed on its own.
	 */
	private void clearPreferences(){ // removes the stored checkin dates of the checked ids
		if(savedArray != null)
			for(int i = 0; i < savedArray.length; i++){
				if (savedArray[i] != null)
					pref.edit().remove(savedArray[i]).commit();
			}
		else {
			return;
		}
	}

	/**
	 * The worker loop checks this flag only between passes and during the wait.
	 */
	protected static void stop() {
		stop = true;
	}

	@Override
	public void onDestroy() { // destroy service
		super.onDestroy();
		isBackCheckRunning = false;
		stop = true;
	}

}
