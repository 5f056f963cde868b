package com.cynozo.socialbook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest extends AppRun {

	@Test
	public void arraysComeBackInOrderAndEmptyWhenNeverSaved() {
		assertArrayEquals(new String[0], Utility.loadArray("toCheck", app));
		Utility.saveArray(new String[] { "1003", "1002" }, "toCheck", app);
		Utility.saveArray(new String[] { "1005" }, "other", app);
		assertArrayEquals(new String[] { "1003", "1002" }, Utility.loadArray("toCheck", app));
		Utility.saveArray(new String[] { "1004" }, "toCheck", app);
		assertArrayEquals(new String[] { "1004" }, Utility.loadArray("toCheck", app));
	}

	@Test
	public void aFetchedPictureIsKeptAndOnlyFetchingGoesToTheNetwork() {
		assertNull(Utility.findPicture(1002L, false, app));
		Bitmap fetched = Utility.findPicture(1002L, true, app);
		assertNotNull(fetched);
		Bitmap kept = Utility.findPicture(1002L, false, app);
		assertNotNull(kept);
		assertEquals(50, kept.getWidth());
		assertEquals(fetched.getHeight(), kept.getHeight());
		assertNull("no picture in the data", Utility.findPicture(1004L, true, app));
	}
}
