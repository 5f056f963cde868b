/*
 * Builds a preference row with a banner ad attached. The inherited view is created, a banner
 * AdView is appended to it, and a request with a fixed birthday and gender is sent on every view
 * creation.
 */
package com.cynozo.socialbook;

import android.app.Activity;
import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class AdMobPreference3 extends Preference {

	public AdMobPreference3(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public AdMobPreference3(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AdMobPreference3(Context context) {
		super(context);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		View layout = super.onCreateView(parent);
		// Fails with ClassCastException when the preference's context is not an Activity, for
		// example an application context.
		final Activity activity = (Activity) getContext();	
		AdView adView = new AdView(activity);
		adView.setAdUnitId("YOUR_AD_UNIT_ID");
		// The following cast requires the inherited row layout to be a LinearLayout, or it throws
		// ClassCastException.
		adView.setAdSize(AdSize.BANNER);
		((LinearLayout) layout).addView(adView);
		Calendar c1 = GregorianCalendar.getInstance();
		// The time-of-day fields keep their current values.
		c1.set(1970, Calendar.JANUARY, 18);
		Date d = c1.getTime();
		AdRequest ad = new AdRequest.Builder().setBirthday(d).setGender(AdRequest.GENDER_MALE).build();
		adView.loadAd(ad);
		return layout;
	}
}
