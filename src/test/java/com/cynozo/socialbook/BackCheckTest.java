/*
 * Tests the BackCheck service against a GraphStandIn that reads a temporary copy of the sample
 * data, so a test can add posts while the service is polling. setUp replaces the server AppRun
 * started and stores a token and a serviceTime, and addPost rewrites the copy's JSON in place. The
 * first test checks that the first post seen is only recorded, that a later check-in raises
 * exactly one notification whose intent opens MainActivity, and that BackCheck.stop ends the
 * worker; the second checks that a destroyed service's worker ends as well.
 */
package com.cynozo.socialbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import stubs.GraphStandIn;

@RunWith(RobolectricTestRunner.class)
public class BackCheckTest extends AppRun {
	private File data;

	@Before
	public void setUp() throws Exception {
		// The server from begin reads the shared sample file, so it is replaced by one on the copy
		// that addPost edits.
		AppRun.graph.stop();
		data = File.createTempFile("graph-data", ".json");
		Files.copy(GraphStandIn.sampleData().toPath(), data.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		AppRun.graph = new GraphStandIn(data);
		app.getSharedPreferences("com.cynozo.socialbook", 0).edit().putString("accessToken", "SAMPLE-TOKEN-1001").commit();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("serviceTime", "1").commit();
	}

	@After
	public void deleteData() {
		data.delete();
	}

	/**
	 * Appends a post to the user's posts array in the copy; with place null the post has no place,
	 * so it is not a check-in. A place gets fixed coordinates of 41.89 and 12.49.
	 */
	private void addPost(String user, String time, String place) throws Exception {
		JSONObject json = new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
		JSONObject post = new JSONObject().put("created_time", time).put("message", "Here");
		if (place != null)
			post.put("place", new JSONObject().put("name", place)
					.put("location", new JSONObject().put("latitude", 41.89).put("longitude", 12.49)));
		json.getJSONObject("users").getJSONObject(user).getJSONArray("posts").put(post);
		Files.write(data.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void aNewerCheckinOfAFollowedFriendIsNotified() throws Exception {
		final SharedPreferences prefs = app.getSharedPreferences("com.cynozo.socialbook", 0);
		final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Follows a single friend, id 1002.
		Utility.saveArray(new String[] { "1002" }, "toCheck", app);
		final ServiceController<BackCheck> service = Robolectric.buildService(BackCheck.class, new Intent(app, BackCheck.class))
				.create().startCommand(0, 1);

		// The preference keyed by the friend's id holds the time of the newest post seen so far.
		assertTrue(AppRun.until(() -> "2026-11-30T18:00:00+0000".equals(prefs.getString("1002", null)), 10000));
		// The first pass only sets this starting point and raises no notification.
		assertEquals("the first check-in seen is only recorded", 0, shadowOf(manager).size());

		// The newer post has no place and the older one has one, so the notification must come
		// from the older post, and the stored time becomes that post's time rather than the newest
		// one's.
		addPost("1002", "2026-12-03T08:00:00+0000", null);
		addPost("1002", "2026-12-02T12:00:00+0000", "Colosseo");
		assertTrue(AppRun.until(() -> shadowOf(manager).size() == 1, 15000));
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("New checkin by Marco Bianchi", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Place: Colosseo", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The intent keeps the id, place and coordinates that MainActivity.showCheckin displays.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(1002L, open.getLongExtra("id", 0));
		assertEquals("Colosseo", open.getStringExtra("place"));
		assertEquals(41.89, open.getDoubleExtra("lati", 0), 1e-9);
		assertTrue(AppRun.until(() -> "2026-12-02T12:00:00+0000".equals(prefs.getString("1002", null)), 5000));

		BackCheck.stop();
		// The worker has to notice the stop and call stopSelf itself.
		assertTrue(AppRun.until(() -> shadowOf(service.get()).isStoppedBySelf(), 10000));
	}

	@Test
	public void stoppedFromOutsideItsWorkerEnds() throws Exception {
		// Destroyed right after the start, before the worker has run a round.
		final ServiceController<BackCheck> service = Robolectric.buildService(BackCheck.class, new Intent(app, BackCheck.class))
				.create().startCommand(0, 1).destroy();
		assertTrue(AppRun.until(() -> shadowOf(service.get()).isStoppedBySelf(), 10000));
	}
}
