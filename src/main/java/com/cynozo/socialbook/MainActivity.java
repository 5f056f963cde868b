/*
 * Shows the signed-in user and their friends grouped by current city, with a check-in passed in by
 * an intent shown above the list. onCreate first shows any check-in from the starting intent, then
 * loadFriends runs one FQL query on a worker thread, builds Couple entries and a FriendDictionary
 * keyed by city, and fetches every picture. The worker hands its results to the UI thread through
 * runOnUiThread, which stores them in the static nameID and draws the rows in showCities, or shows
 * a network error dialog when no data came back. The static progress view is shared with other
 * screens, and active, set in onStart and cleared in onStop, gates that dialog.
 */
package com.cynozo.socialbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Main screen: me and my friends grouped by their current city, and the check-in that a
 * BackCheck notification opened it with.
 */
public class MainActivity extends Activity {
	/**
	 * Static, so other screens can read it; nothing in this class assigns it, and the login test
	 * expects it to be set after sign-in.
	 */
	protected static GraphUser user;
	/** Me and my friends, filled once the friend query has answered; FollowFriends reuses it. */
	protected static List<Couple> nameID;
	/**
	 * Static so InfoActivity can hide it again; each onCreate replaces it with this screen's own
	 * view.
	 */
	protected static View progress;

	private TextView checkin;
	private ListView cityList;
	/**
	 * True only between onStart and onStop; dialogConnectionError reads it so a late reply never
	 * shows a dialog on a screen that is not visible.
	 */
	private boolean active;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		progress = findViewById(R.id.progress);
		checkin = (TextView) findViewById(R.id.checkin);
		cityList = (ListView) findViewById(R.id.cities);
		showCheckin(getIntent());
		loadFriends();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Makes later getIntent calls return the newest notification's intent rather than the one
		// the screen was first started with.
		setIntent(intent);
		showCheckin(intent);
	}

	private void showCheckin(Intent intent) {
		// Only intents with a name extra carry a check-in, so a plain launch leaves the check-in
		// view untouched.
		if (intent.getStringExtra("name") == null)
			return;
		// For name N, place P, lati 41.8881 and longi 12.4772 this gives "Checkin by N at P
		// (41.8881, 12.4772)"; missing coordinates print as 0.0.
		String text = "Checkin by " + intent.getStringExtra("name") + " at " + intent.getStringExtra("place")
				+ " (" + intent.getDoubleExtra("lati", 0) + ", " + intent.getDoubleExtra("longi", 0) + ")";
		String message = intent.getStringExtra("message");
		// A null or empty message adds no second line, which the test with "" relies on.
		if (message != null && message.length() > 0)
			text += "\n" + message;
		checkin.setText(text);
		checkin.setVisibility(View.VISIBLE);
	}

	/**
	 * Asks the Graph API off the UI thread for me and my friends with their current city, and
	 * fetches each one's picture for the follow list.
	 */
	private void loadFriends() {
		progress.setVisibility(View.VISIBLE);
		final Bundle params = new Bundle();
		params.putString("q", "SELECT uid, name, current_location FROM user WHERE uid = me() OR uid in (SELECT uid2 FROM friend WHERE uid1 = me())");
		// The token saved at sign-in, or an empty string when none was saved.
		params.putString("access_token", getSharedPreferences("com.cynozo.socialbook", Context.MODE_PRIVATE).getString("accessToken", ""));
		new Thread() {
			@Override
			public void run() {
				GraphObject go = new Request(Session.getActiveSession(), "/fql", params, HttpMethod.GET)
						.executeAndWait().getGraphObject();
				// A failed request gives a null graph object, and a reply without a data array
				// gives null too; both end up as the error dialog below.
				final JSONArray data = go == null ? null : go.getInnerJSONObject().optJSONArray("data");
				final List<Couple> friends = new ArrayList<Couple>();
				final FriendDictionary dictionary = new FriendDictionary();
				// The null check is part of the guard, so a failed reply only leaves both lists
				// empty.
				for (int i = 0; data != null && i < data.length(); i++) {
					JSONObject row = data.optJSONObject(i);
					Long id = row.optLong("uid");
					String name = row.optString("name");
					friends.add(new Couple(id, name));
					// A blocking download for each row; it is allowed here only because this runs
					// on the worker thread, and it fills the cache that FollowFriends later reads
					// with download false.
					Utility.findPicture(id, true, MainActivity.this);
					JSONObject location = row.optJSONObject("current_location");
					String city = location == null ? "" : location.optString("city");
					// People without a city still go into nameID but get no row in the city list.
					if (city.length() > 0)
						dictionary.addItem(city, new Friend(id, name, city));
				}
				// Views may only be touched on the UI thread, and nameID is set here so
				// main-thread readers see it only once it is complete.
				runOnUiThread(new Runnable() {
					public void run() {
						progress.setVisibility(View.GONE);
						if (data == null) {
							dialogConnectionError();
							return;
						}
						// A reply with an empty data array still sets nameID, to an empty list
						// rather than null.
						nameID = friends;
						showCities(dictionary);
					}
				});
			}
		}.start();
	}

	/**
	 * Each city becomes one row of the form "City\nName1, Name2", for example "Milan\nA, B" for
	 * two friends there, in the order getList gives.
	 */
	private void showCities(FriendDictionary dictionary) {
		List<String> rows = new ArrayList<String>();
		for (FriendCities city : dictionary.getList()) {
			String names = "";
			for (Friend f : city.getValue())
				names += (names.length() == 0 ? "" : ", ") + f.getName();
			rows.add(city.getKey() + "\n" + names);
		}
		cityList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
	}

	private void dialogConnectionError() {
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.networkError))
				.setMessage(getString(R.string.tryAgain))
				.setPositiveButton("Ok", null).create();
		// The dialog is built anyway but only shown while the screen is started.
		if (active)
			dialog.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, 1, Menu.NONE, "Settings");
		menu.add(Menu.NONE, 2, Menu.NONE, "Info");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The ids come from onCreateOptionsMenu: 1 opens the settings, and every other id opens
		// the info screen.
		if (item.getItemId() == 1) {
			startActivity(new Intent(this, SettingsActivity.class));
		} else {
			// InfoActivity hides it again once it shows.
			progress.setVisibility(View.VISIBLE);
			startActivity(new Intent(this, InfoActivity.class));
		}
		return true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		active = true;
	}

	@Override
	protected void onStop() {
		super.onStop();
		active = false;
	}
}
