package com.cynozo.socialbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.GraphStandIn;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest extends AppRun {
	private ActivityController<SettingsActivity> screen;
	private SettingsActivity settings;

	@Before
	public void setUp() throws Exception {
		screen = Robolectric.buildActivity(SettingsActivity.class).setup();
		settings = screen.get();
	}

	/** Closes the screen, so that its "please wait" timer dismisses nothing in a later test. */
	@After
	public void close() {
		screen.pause().stop().destroy();
	}

	private Preference find(String key) {
		return settings.getPreferenceScreen().findPreference(key);
	}

	/** Types the value into the checkintime dialog and presses Ok. */
	private String enter(String value) {
		EditTextPreference checkintime = (EditTextPreference) find("checkintime");
		checkintime.getEditText().setText(value);
		checkintime.onClick(null, DialogInterface.BUTTON_POSITIVE);
		checkintime.onDismiss(null);
		return checkintime.getText();
	}

	@Test
	public void checkintimeKeepsOnlyZeroToFiveHundredInDigits() {
		assertEquals("007", enter("007"));
		assertEquals("0", enter("0"));
		assertEquals("500", enter("500"));
		String[][] refused = { { "abc", "abc is an invalid number" }, { "", " is an invalid number" },
				{ "-1", "-1 is an invalid number" }, { "501", "501 is invalid, current max is 500" },
				{ "99999999999", "99999999999 is invalid, current max is 500" } };
		for (String[] value : refused) {
			assertEquals(value[0], "500", enter(value[0]));
			assertEquals(value[1], ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void storePagesOpenAndSignedOutClicksSayNotLoggedIn() {
		find("upgrade").getOnPreferenceClickListener().onPreferenceClick(find("upgrade"));
		assertEquals("market://details?id=com.cynozo.socialbookpro", shadowOf(settings).getNextStartedActivity().getDataString());
		find("rateApp").getOnPreferenceClickListener().onPreferenceClick(find("rateApp"));
		assertEquals("market://details?id=com.cynozo.socialbook", shadowOf(settings).getNextStartedActivity().getDataString());
		for (String key : new String[] { "inviteFriends", "openact" }) {
			ShadowToast.reset();
			find(key).getOnPreferenceClickListener().onPreferenceClick(find(key));
			assertEquals("You're not logged in", ShadowToast.getTextOfLatestToast());
		}
		assertNull(shadowOf(settings).getNextStartedActivity());
	}

	@Test
	public void signedInInviteOpensTheRequestsDialogAndOpenactFollowFriends() throws Exception {
		GraphStandIn.keepToken(app, "SAMPLE-TOKEN-1001");
		Session session = new Session(app);
		Session.setActiveSession(session);
		session.openForRead(null);
		assertTrue(session.isOpened());
		find("inviteFriends").getOnPreferenceClickListener().onPreferenceClick(find("inviteFriends"));
		assertTrue(ShadowDialog.getLatestDialog() instanceof WebDialog);
		find("openact").getOnPreferenceClickListener().onPreferenceClick(find("openact"));
		assertTrue(ShadowProgressDialog.getLatestDialog().isShowing());
		Intent follow = shadowOf(settings).getNextStartedActivity();
		assertEquals(FollowFriends.class.getName(), follow.getComponent().getClassName());
	}

	@Test
	public void bannerRowsShowAnAd() {
		PreferenceScreen screen = settings.getPreferenceScreen();
		int banners = 0;
		for (int i = 0; i < screen.getPreferenceCount(); i++) {
			Preference row = screen.getPreference(i);
			if (row instanceof AdMobPreference2 || row instanceof AdMobPreference3) {
				ViewGroup view = (ViewGroup) row.getView(null, new FrameLayout(settings));
				assertTrue(view.getChildAt(view.getChildCount() - 1) instanceof AdView);
				banners++;
			}
		}
		assertEquals(2, banners);
	}
}
