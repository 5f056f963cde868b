/*
 * Tests LoginScreenActivity: a user with a kept token is signed in, the token is saved in the
 * app's preferences, and MainActivity starts with its user set; offline, the network error dialog
 * shows; and once the screen is destroyed, a token that appears later starts nothing. It extends
 * AppRun for the fresh GraphStandIn and the reset statics.
 */
package com.cynozo.socialbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.GraphStandIn;

@RunWith(RobolectricTestRunner.class)
public class LoginScreenActivityTest extends AppRun {

	@Test
	public void returningUserIsSignedInAndMainActivityOpens() throws Exception {
		// The token is kept before the screen starts, so the user counts as returning.
		GraphStandIn.keepToken(app, "SAMPLE-TOKEN-1001");
		final Activity login = Robolectric.buildActivity(LoginScreenActivity.class).setup().get();
		final Intent[] next = new Intent[1];
		// Waits for both the next activity and a saved token; the result of until is ignored, and
		// the assertions below check each part on its own.
		AppRun.until(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null
				&& !app.getSharedPreferences("com.cynozo.socialbook", 0).getString("accessToken", "").isEmpty(), 10000);
		assertNotNull("MainActivity started", next[0]);
		assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
		assertEquals("SAMPLE-TOKEN-1001", app.getSharedPreferences("com.cynozo.socialbook", 0).getString("accessToken", ""));
		assertEquals("Anna Rossi", MainActivity.user.getName());
	}

	@Test
	public void offlineShowsTheNetworkErrorDialog() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network makes Utility.isOnline report offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		ActivityController<LoginScreenActivity> login = Robolectric.buildActivity(LoginScreenActivity.class).setup();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertEquals(app.getString(R.string.tryAgain), shadowOf(dialog).getMessage().toString());
		// Closes the screen, so that its timer and polling thread act in no later test.
		login.pause().stop().destroy();
	}

	@Test
	public void leftWithoutSigningInItWaitsNoMore() throws Exception {
		final ActivityController<LoginScreenActivity> login = Robolectric.buildActivity(LoginScreenActivity.class).setup();
		login.pause().stop().destroy();
		// A token saved after destroy must not make the closed screen start MainActivity.
		app.getSharedPreferences("com.cynozo.socialbook", 0).edit().putString("accessToken", "SAMPLE-TOKEN-1001").commit();
		assertFalse(AppRun.until(() -> shadowOf(login.get()).getNextStartedActivity() != null, 2000));
	}
}
