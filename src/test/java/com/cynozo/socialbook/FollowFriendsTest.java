/*
 * Tests FollowFriends, the screen where friends are ticked for BackCheck: the list from its own
 * query or from MainActivity.nameID, ordering by name, the search box, saved ticks and pictures,
 * the limit of one hundred ticks, retries, errors, and the start and stop button. Some tests point
 * the Graph calls at a local HttpServer through the graph.url system property and hold its replies
 * behind a semaphore, so a test can act while a request is still pending. Each test sets list
 * before names or tick read it.
 */
package com.cynozo.socialbook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FollowFriendsTest extends AppRun {
	private ListView list;

	@Before
	public void setUp() throws Exception {
		// The screen's own query sends this token.
		app.getSharedPreferences("com.cynozo.socialbook", 0).edit().putString("accessToken", "SAMPLE-TOKEN-1001").commit();
	}

	private FollowFriends open() throws Exception {
		final FollowFriends follow = Robolectric.buildActivity(FollowFriends.class).setup().get();
		list = (ListView) follow.findViewById(R.id.list);
		// Waits for the adapter, since the query answers on another thread.
		assertTrue(AppRun.until(() -> list.getAdapter() != null, 10000));
		return follow;
	}

	/**
	 * The adapter's names in row order, each followed by ";", for example "Luca;Mario;".
	 */
	private String names() {
		String names = "";
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names += ((Couple) list.getAdapter().getItem(i)).getValue() + ";";
		return names;
	}

	/** Taps the row's checkbox, as a person does. */
	private CheckBox tick(int position) {
		// getView builds a fresh row each time, so the click must change the Couple item itself,
		// which the test then checks through the adapter.
		CheckBox box = (CheckBox) list.getAdapter().getView(position, null, list).findViewById(R.id.checkBoxChk);
		box.performClick();
		return box;
	}

	@Test
	public void ownQueryListsMeAndMyFriendsByNameWithSavedTicksAndPictures() throws Exception {
		// Caches the picture of id 1002, which sorts to row 3, before the screen opens.
		Utility.findPicture(1002L, true, app);
		// A saved tick for id 1003, which sorts to row 1.
		Utility.saveArray(new String[] { "1003" }, "toCheck", app);
		open();
		assertEquals("Anna Rossi;Giulia Verdi;Luca Neri;Marco Bianchi;Sara Blu;", names());
		ListAdapter adapter = list.getAdapter();
		assertTrue(((Couple) adapter.getItem(1)).isSelected());
		assertFalse(((Couple) adapter.getItem(0)).isSelected());
		assertNotNull(((ImageView) adapter.getView(3, null, list).findViewById(R.id.imgIconChk)).getDrawable());
	}

	/** Whether the "please wait" dialog is on the screen. */
	private static boolean waitShows() {
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof ProgressDialog && dialog.isShowing() && dialog.getWindow().getDecorView().getVisibility() == View.VISIBLE)
				return true;
		return false;
	}

	/**
	 * A Graph server of the test's own, at graph.url: each request waits for the gate, then gets
	 * the next reply, the last one again once they run out.
	 */
	private static HttpServer answer(final Semaphore gate, final AtomicInteger asked, final String... replies) throws Exception {
		HttpServer graph = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		graph.createContext("/", exchange -> {
			try {
				// The wait ends after ten seconds even without a permit, so a test never hangs; an
				// interruption is ignored in the same way.
				gate.tryAcquire(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			// With replies a, b and c, requests 0, 1 and 2 get a, b and c, and request 3 gets c
			// again.
			byte[] body = replies[Math.min(asked.getAndIncrement(), replies.length - 1)].getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		graph.start();
		// Port 0 lets the system pick a free port, which the property then hands to the app.
		System.setProperty("graph.url", "http://127.0.0.1:" + graph.getAddress().getPort());
		return graph;
	}

	private static final String NO_FRIENDS = "{\"data\":[]}";
	/**
	 * The row for 1004 has no name, and the test expects it to be left out of the list.
	 */
	private static final String FRIENDS = "{\"data\":[{\"uid\":1003,\"name\":\"Luca\"},{\"uid\":1004},{\"uid\":1002,\"name\":\"Anna\"}]}";

	@Test
	public void aReplyWithoutFriendsIsAskedForAgainOnceAndUnreadableRowsAreLeftOut() throws Exception {
		final AtomicInteger asked = new AtomicInteger();
		// Nine permits, so no reply waits; the test expects exactly three requests for these three
		// replies, and no fourth within a second.
		HttpServer graph = answer(new Semaphore(9), asked, "{}", NO_FRIENDS, FRIENDS);
		try {
			list = (ListView) Robolectric.buildActivity(FollowFriends.class).setup().get().findViewById(R.id.list);
			assertTrue(AppRun.until(() -> asked.get() >= 3 && list.getAdapter().getCount() > 0, 10000));
			assertFalse("asked no more", AppRun.until(() -> asked.get() > 3, 1000));
			// Sorted by name, with the unnamed row dropped.
			assertEquals("Anna;Luca;", names());
			assertFalse(waitShows());
		} finally {
			graph.stop(0);
		}
	}

	@Test
	public void aFailedReplyShowsTheNetworkErrorDialogAndEndsTheWait() throws Exception {
		// The second reply carries an error object instead of data.
		HttpServer graph = answer(new Semaphore(9), new AtomicInteger(), NO_FRIENDS, "{\"error\":{\"message\":\"Down\",\"code\":2}}");
		try {
			Robolectric.buildActivity(FollowFriends.class).setup();
			assertTrue(AppRun.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
					&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 10000));
			assertEquals(app.getString(R.string.tryAgain), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			assertFalse(waitShows());
		} finally {
			graph.stop(0);
		}
	}

	@Test
	public void aReplyWhileAwayEndsTheWaitToo() throws Exception {
		// One permit: the first request passes at once, and the second waits until release.
		Semaphore gate = new Semaphore(1);
		HttpServer graph = answer(gate, new AtomicInteger(), NO_FRIENDS, FRIENDS);
		try {
			ActivityController<FollowFriends> follow = Robolectric.buildActivity(FollowFriends.class).setup();
			// The wait dialog shows while the second request is held at the gate.
			assertTrue("asked again", AppRun.until(() -> waitShows(), 10000));
			// The reply arrives while the screen is paused; after resume the wait dialog must be
			// gone.
			follow.pause();
			gate.release();
			list = (ListView) follow.get().findViewById(R.id.list);
			assertTrue(AppRun.until(() -> list.getAdapter().getCount() > 0, 10000));
			follow.resume();
			assertFalse(waitShows());
		} finally {
			graph.stop(0);
		}
	}

	@Test
	public void mainActivitysFriendsAreReusedAndTheSearchBoxFilters() throws Exception {
		// Set before the screen opens, so it reuses these entries and sends no query; the ids are
		// out of order to show that rows follow the names.
		MainActivity.nameID = new ArrayList<Couple>();
		MainActivity.nameID.add(new Couple(2L, "Sara"));
		MainActivity.nameID.add(new Couple(1L, "Mario"));
		MainActivity.nameID.add(new Couple(3L, "Marta"));
		MainActivity.nameID.add(new Couple(4L, "Luca"));
		EditText search = (EditText) open().findViewById(R.id.searcherFollowFriends);
		assertEquals("Luca;Mario;Marta;Sara;", names());
		// The search is case-insensitive and matches anywhere in a name: "ar" keeps three names,
		// "mar" matches two by their start, and "a" keeps all four.
		search.setText("ar");
		assertEquals("Mario;Marta;Sara;", names());
		search.setText("mar");
		assertEquals("Mario;Marta;", names());
		search.setText("a");
		assertEquals("Luca;Mario;Marta;Sara;", names());
		tick(0);
		assertTrue(((Couple) list.getAdapter().getItem(0)).isSelected());
		// Row 0 holds id 4, which is index 3 in nameID; the tick must change only the screen's own
		// entry.
		assertFalse("MainActivity's friends stay unticked", MainActivity.nameID.get(3).isSelected());
	}

	@Test
	public void atMostOneHundredFriendsAreTicked() throws Exception {
		List<Couple> many = new ArrayList<Couple>();
		// 101 friends, ids 100 to 200.
		for (long id = 100; id < 201; id++)
			many.add(new Couple(id, "Friend " + id));
		MainActivity.nameID = many;
		open();
		for (int i = 0; i < 100; i++)
			assertTrue(tick(i).isChecked());
		assertNull(ShadowToast.getLatestToast());
		// The 101st tick is refused with a toast, and its item stays unselected.
		assertFalse(tick(100).isChecked());
		assertEquals(app.getString(R.string.tooManyFriends), ShadowToast.getTextOfLatestToast());
		assertFalse(((Couple) list.getAdapter().getItem(100)).isSelected());
		// Unticking one frees its place, so the refused tick now succeeds.
		assertFalse(tick(99).isChecked());
		assertTrue("an unticked place is free again", tick(100).isChecked());
	}

	@Test
	public void startSavesTheTickedFriendsAndStopStopsBackCheck() throws Exception {
		FollowFriends follow = open();
		Button start = (Button) follow.findViewById(R.id.start);
		// After sorting, rows 1 and 3 hold ids 1003 and 1002, which are saved in row order.
		tick(1);
		tick(3);
		start.performClick();
		assertArrayEquals(new String[] { "1003", "1002" }, Utility.loadArray("toCheck", app));
		assertEquals("Stop", start.getText().toString());
		// Robolectric only records the started service, so the test builds BackCheck itself from
		// that intent.
		Intent service = shadowOf(follow).getNextStartedService();
		assertEquals(BackCheck.class.getName(), service.getComponent().getClassName());
		final ServiceController<BackCheck> backCheck = Robolectric.buildService(BackCheck.class, service).create().startCommand(0, 1);
		assertTrue(BackCheck.isBackCheckRunning);
		// A stored post time, so the test can see the stop clear it.
		app.getSharedPreferences("com.cynozo.socialbook", 0).edit().putString("1002", "2026-11-30T18:00:00+0000").commit();

		start.performClick();
		// The button stays disabled until the service has ended.
		assertFalse(start.isEnabled());
		assertFalse("post dates forgotten", app.getSharedPreferences("com.cynozo.socialbook", 0).contains("1002"));
		assertTrue(AppRun.until(() -> shadowOf(backCheck.get()).isStoppedBySelf(), 10000));
		backCheck.destroy();
		assertTrue(AppRun.until(() -> start.isEnabled(), 5000));
		assertEquals("Start", start.getText().toString());

		// Unticks row 3, so the next start saves only 1003.
		tick(3);
		start.performClick();
		assertArrayEquals(new String[] { "1003" }, Utility.loadArray("toCheck", app));
	}
}
