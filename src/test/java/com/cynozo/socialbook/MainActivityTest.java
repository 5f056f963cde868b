/*
 * Tests MainActivity against the sample data: the rows grouped by city, nameID, the cached
 * pictures and the menu, the error dialog when the server is down, and the check-in text from a
 * starting and a new intent. setUp saves the token the FQL request sends, and until waits for the
 * background query to post its result.
 */
package com.cynozo.socialbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppRun {

	@Before
	public void setUp() throws Exception {
		app.getSharedPreferences("com.cynozo.socialbook", 0).edit().putString("accessToken", "SAMPLE-TOKEN-1001").commit();
	}

	@Test
	public void friendsAreGroupedByCity() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(AppRun.until(() -> MainActivity.nameID != null, 10000));
		// Five people come back: the user and four friends.
		assertEquals(5, MainActivity.nameID.size());
		ListView cities = (ListView) main.findViewById(R.id.cities);
		// Three cities, one row each, with every city's names joined by commas.
		assertEquals(3, cities.getAdapter().getCount());
		assertEquals("Milan\nAnna Rossi, Giulia Verdi", cities.getAdapter().getItem(0));
		assertEquals("Paris\nLuca Neri", cities.getAdapter().getItem(1));
		assertEquals("Rome\nMarco Bianchi", cities.getAdapter().getItem(2));
		// With download false only the cache is read, so a picture here proves loadFriends fetched
		// it.
		assertTrue("pictures fetched", Utility.findPicture(1003L, false, app) != null);
		shadowOf(main).clickMenuItem(1);
		assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		shadowOf(main).clickMenuItem(2);
		assertEquals(InfoActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// The Info item shows the progress view and leaves it, since InfoActivity does not run
		// here to hide it.
		assertEquals(View.VISIBLE, MainActivity.progress.getVisibility());
	}

	@Test
	public void noAnswerShowsTheNetworkErrorDialog() throws Exception {
		// With the server stopped the request fails, its graph object is null, and the error
		// dialog follows.
		AppRun.graph.stop();
		Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(AppRun.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
		assertEquals(app.getString(R.string.tryAgain), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// nameID stays null because it is only set once data arrives.
		assertNull(MainActivity.nameID);
	}

	@Test
	public void aNotificationsCheckinIsShown() throws Exception {
		Intent checkin = new Intent(app, MainActivity.class).putExtra("id", 1002L).putExtra("name", "Marco Bianchi")
				.putExtra("place", "Trattoria da Enzo").putExtra("lati", 41.8881).putExtra("longi", 12.4772).putExtra("message", "Dinner");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, checkin).setup();
		TextView shown = (TextView) controller.get().findViewById(R.id.checkin);
		assertEquals("Checkin by Marco Bianchi at Trattoria da Enzo (41.8881, 12.4772)\nDinner", shown.getText().toString());
		// A new name and an empty message: the text is replaced, and no message line is added.
		controller.newIntent(new Intent(checkin).putExtra("name", "Luca Neri").putExtra("message", ""));
		assertEquals("Checkin by Luca Neri at Trattoria da Enzo (41.8881, 12.4772)", shown.getText().toString());
		assertTrue("the list still loads below it", AppRun.until(() -> MainActivity.nameID != null, 10000));
	}
}
