package com.cynozo.socialbook;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.GraphStandIn;

/**
 * The start (see README): the sample user signs in again through the token cache, the login
 * screen opens the main screen, and what each screen shows is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends AppRun {
	@Test
	public void start() throws Exception {
		GraphStandIn.keepToken(app, System.getProperty("token", "SAMPLE-TOKEN-1001"));
		final Activity login = Robolectric.buildActivity(LoginScreenActivity.class).setup().get();
		System.out.println("LoginScreenActivity:\n" + AppRun.show(login.getWindow().getDecorView()));
		final Intent[] next = new Intent[1];
		AppRun.until(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null, 20000);
		if (next[0] == null) {
			System.out.println("LoginScreenActivity after 20 s:\n" + AppRun.show(login.getWindow().getDecorView()));
			return;
		}
		System.out.println("LoginScreenActivity started " + next[0].getComponent().getClassName());
		final MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
		AppRun.until(() -> MainActivity.nameID != null, 20000);
		System.out.println("MainActivity:\n" + AppRun.show(main.getWindow().getDecorView()));
	}
}
