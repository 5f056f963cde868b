package com.cynozo.socialbook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FollowFriendsTest extends AppRun {
	private ListView list;

	@Before
	public void setUp() throws Exception {
		app.getSharedPreferences("com.cynozo.socialbook", 0).edit().putString("accessToken", "SAMPLE-TOKEN-1001").commit();
	}

	private FollowFriends open() throws Exception {
		final FollowFriends follow = Robolectric.buildActivity(FollowFriends.class).setup().get();
		list = (ListView) follow.findViewById(R.id.list);
		assertTrue(AppRun.until(() -> list.getAdapter() != null, 10000));
		return follow;
	}

	private String names() {
		String names = "";
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names += ((Couple) list.getAdapter().getItem(i)).getValue() + ";";
		return names;
	}

	/** Taps the row's checkbox, as a person does. */
	private CheckBox tick(int position) {
		CheckBox box = (CheckBox) list.getAdapter().getView(position, null, list).findViewById(R.id.checkBoxChk);
		box.performClick();
		return box;
	}

	@Test
	public void ownQueryListsMeAndMyFriendsByNameWithSavedTicksAndPictures() throws Exception {
		Utility.findPicture(1002L, true, app);
		Utility.saveArray(new String[] { "1003" }, "toCheck", app);
		open();
		assertEquals("Anna Rossi;Giulia Verdi;Luca Neri;Marco Bianchi;Sara Blu;", names());
		ListAdapter adapter = list.getAdapter();
		assertTrue(((Couple) adapter.getItem(1)).isSelected());
		assertFalse(((Couple) adapter.getItem(0)).isSelected());
		assertNotNull(((ImageView) adapter.getView(3, null, list).findViewById(R.id.imgIconChk)).getDrawable());
	}

	@Test
	public void noAnswerShowsTheNetworkErrorDialog() throws Exception {
		AppRun.graph.stop();
		Robolectric.buildActivity(FollowFriends.class).setup();
		assertTrue(AppRun.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
		assertEquals(app.getString(R.string.tryAgain), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void mainActivitysFriendsAreReusedAndTheSearchBoxFilters() throws Exception {
		MainActivity.nameID = new ArrayList<Couple>();
		MainActivity.nameID.add(new Couple(2L, "Sara"));
		MainActivity.nameID.add(new Couple(1L, "Mario"));
		MainActivity.nameID.add(new Couple(3L, "Marta"));
		MainActivity.nameID.add(new Couple(4L, "Luca"));
		EditText search = (EditText) open().findViewById(R.id.searcherFollowFriends);
		assertEquals("Luca;Mario;Marta;Sara;", names());
		search.setText("ar");
		assertEquals("Mario;Marta;Sara;", names());
		search.setText("mar");
		assertEquals("Mario;Marta;", names());
		search.setText("a");
		assertEquals("Luca;Mario;Marta;Sara;", names());
		tick(0);
		assertTrue(((Couple) list.getAdapter().getItem(0)).isSelected());
		assertFalse("MainActivity's friends stay unticked", MainActivity.nameID.get(3).isSelected());
	}

	@Test
	public void atMostOneHundredFriendsAreTicked() throws Exception {
		List<Couple> many = new ArrayList<Couple>();
		for (long id = 100; id < 201; id++)
			many.add(new Couple(id, "Friend " + id));
		MainActivity.nameID = many;
		open();
		for (int i = 0; i < 100; i++)
			assertTrue(tick(i).isChecked());
		assertNull(ShadowToast.getLatestToast());
		assertFalse(tick(100).isChecked());
		assertEquals(app.getString(R.string.tooManyFriends), ShadowToast.getTextOfLatestToast());
		assertFalse(((Couple) list.getAdapter().getItem(100)).isSelected());
		assertFalse(tick(99).isChecked());
		assertTrue("an unticked place is free again", tick(100).isChecked());
	}

	@Test
	public void startSavesTheTickedFriendsAndStopStopsBackCheck() throws Exception {
		FollowFriends follow = open();
		Button start = (Button) follow.findViewById(R.id.start);
		tick(1);
		tick(3);
		start.performClick();
		assertArrayEquals(new String[] { "1003", "1002" }, Utility.loadArray("toCheck", app));
		assertEquals("Stop", start.getText().toString());
		Intent service = shadowOf(follow).getNextStartedService();
		assertEquals(BackCheck.class.getName(), service.getComponent().getClassName());
		final ServiceController<BackCheck> backCheck = Robolectric.buildService(BackCheck.class, service).create().startCommand(0, 1);
		assertTrue(BackCheck.isBackCheckRunning);
		app.getSharedPreferences("com.cynozo.socialbook", 0).edit().putString("1002", "2026-11-30T18:00:00+0000").commit();

		start.performClick();
		assertFalse(start.isEnabled());
		assertFalse("post dates forgotten", app.getSharedPreferences("com.cynozo.socialbook", 0).contains("1002"));
		assertTrue(AppRun.until(() -> shadowOf(backCheck.get()).isStoppedBySelf(), 10000));
		backCheck.destroy();
		assertTrue(AppRun.until(() -> start.isEnabled(), 5000));
		assertEquals("Start", start.getText().toString());

		tick(3);
		start.performClick();
		assertArrayEquals(new String[] { "1003" }, Utility.loadArray("toCheck", app));
	}
}
