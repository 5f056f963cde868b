/*
 * Base class for the Robolectric tests: before each test it builds a new GraphStandIn on the
 * sample data and clears the statics the app keeps across screens, and after each test it stops
 * BackCheck and the server. until drives the main looper while it polls, so results that
 * background threads post through runOnUiThread actually run. show flattens a view tree into one
 * text line per visible view, for readable checks.
 */
package com.cynozo.socialbook;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.facebook.Session;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import stubs.GraphStandIn;

/** Runs the app under Robolectric on the Graph stand-in: what the tests and the start share. */
abstract class AppRun {
	static GraphStandIn graph;
	final Context app = RuntimeEnvironment.getApplication();

	/** A fresh stand-in on the sample data, and none of the last test's statics. */
	@Before
	public void begin() throws Exception {
		graph = new GraphStandIn(GraphStandIn.sampleData());
		// Drops any session a previous test left active.
		Session.setActiveSession(null);
		// The SDK keeps the first Application it sees, and its token cache with it; this run's is new.
		Field sdkContext = Session.class.getDeclaredField("staticContext");
		sdkContext.setAccessible(true);
		// The field is private, so it is cleared through reflection.
		sdkContext.set(null, null);
		// These statics outlive an activity and would otherwise carry one test's friends, user and
		// service flag into the next.
		MainActivity.nameID = null;
		MainActivity.user = null;
		BackCheck.isBackCheckRunning = false;
	}

	@After
	public void end() {
		BackCheck.stop();
		graph.stop();
	}

	/** Runs the main looper until the condition holds or the time is up; says whether it held. */
	static boolean until(Callable<Boolean> condition, long millis) throws Exception {
		long deadline = System.currentTimeMillis() + millis;
		while (true) {
			// Runs the UI-thread work posted so far before each check, since background results
			// only land once the main looper runs it.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return true;
			// The deadline is tested after the condition, so even a zero wait checks the condition
			// once.
			if (System.currentTimeMillis() > deadline)
				return false;
			Thread.sleep(50);
		}
	}

	/** The texts a person sees on the screen, a line each. */
	static String show(View view) {
		StringBuilder out = new StringBuilder();
		show(view, out);
		return out.toString();
	}

	private static void show(View view, StringBuilder out) {
		// Hidden views are skipped together with all their children.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// A TextView holding "A\nB" gives "  [TextView] A\n    B\n", the later lines indented
		// under the first.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.append("  [").append(view.getClass().getSimpleName()).append("] ").append(((TextView) view).getText().toString().replace("\n", "\n    ")).append('\n');
		else if (!(view instanceof ViewGroup) || view instanceof AdapterView)
			out.append("  [").append(view.getClass().getSimpleName()).append("]\n");
		if (view instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) view;
			// List rows come from the adapter's getView, so every item is shown, not only those
			// that are laid out.
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
				show(list.getAdapter().getView(i, null, list), out);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				show(((ViewGroup) view).getChildAt(i), out);
		}
	}
}
