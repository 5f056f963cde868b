/*
 * Tests InfoActivity: opening it hides MainActivity.progress and shows the info text, and each
 * button starts its own intent: a profile link, the store page, a mail chooser, and the Facebook
 * page, which falls back to a web page when no app handles the page link. Every tap is also logged
 * under the Analytics tag. It does not extend AppRun, so it creates the static progress view
 * itself.
 */
package com.cynozo.socialbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {
	@Test
	public void aboutTextAndEachLinkStartsItsIntent() {
		// The view must exist before the screen starts, since InfoActivity hides it.
		MainActivity.progress = new View(RuntimeEnvironment.getApplication());
		ActivityController<InfoActivity> screen = Robolectric.buildActivity(InfoActivity.class).setup();
		Activity info = screen.get();
		assertEquals(View.GONE, MainActivity.progress.getVisibility());
		assertTrue(((TextView) info.findViewById(R.id.info)).getText().toString()
				.contains(info.getString(R.string.info)));

		info.findViewById(R.id.followme).performClick();
		assertEquals("https://twitter.com/exampleuser", shadowOf(info).getNextStartedActivity().getDataString());
		info.findViewById(R.id.rateapp).performClick();
		assertEquals("market://details?id=com.cynozo.socialbook", shadowOf(info).getNextStartedActivity().getDataString());
		info.findViewById(R.id.reportbug).performClick();
		Intent chooser = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the mail intent in EXTRA_INTENT.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("support@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		info.findViewById(R.id.likepage).performClick();
		// With no handler check the page link is started as it is.
		assertEquals("fb://page/100000000000000", shadowOf(info).getNextStartedActivity().getDataString());
		// Without the Facebook app, the page opens in the browser.
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://touch.facebook.com/100000000000000"));
		// Only the browser resolves the web link, and checkActivities(true) makes starting an
		// unresolved intent fail, so the page link is refused and the web link is used.
		shadowOf(info.getPackageManager()).addResolveInfoForIntent(web, browser);
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		info.findViewById(R.id.likepage).performClick();
		assertEquals(web.getData(), shadowOf(info).getNextStartedActivity().getData());
		// Five taps in all: the profile, the store, the mail and the page button twice.
		assertEquals("each tap logged", 5, ShadowLog.getLogsForTag("Analytics").stream().filter(log -> log.msg.contains("button_press")).count());
		// Closes the screen, so that its timer dismisses nothing in a later test.
		screen.pause().stop().destroy();
	}
}
