// Stand-in for Play services' GooglePlayServicesUtil: this device has no Play services, so there
// is no licence text to give.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
	public static String getOpenSourceSoftwareLicenseInfo(Context context) {
		return null;
	}
}
