package com.cynozo.socialbook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Bitmap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		AppRun.begin();
	}

	@After
	public void tearDown() {
		AppRun.end();
	}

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
