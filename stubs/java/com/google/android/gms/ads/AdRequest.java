// Stand-in for Play services' AdRequest: no ad is ever fetched, so the targeting is not kept.
package com.google.android.gms.ads;

import java.util.Date;

public final class AdRequest {
	public static final int GENDER_MALE = 1;

	public static final class Builder {
		public Builder setBirthday(Date birthday) {
			return this;
		}

		public Builder setGender(int gender) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
