/*
 * Static helpers shared by the screens and the service: string arrays in the app's private
 * preferences, the network state, and profile pictures cached one file per id. saveArray and
 * loadArray share one key scheme, arrayName_size plus arrayName_i, so an array must be read back
 * with the same name it was saved under. findPicture with download true fetches and caches a
 * picture over the network and must run off the UI thread; with false it only decodes what an
 * earlier call stored.
 */
package com.cynozo.socialbook;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Session;
import com.facebook.model.GraphObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.json.JSONObject;

/**
 * Helpers shared by the screens and the service: arrays kept in the app's preferences, the
 * network state and the friends' profile pictures.
 */
public class Utility {

	/**
	 * Keeps the array under arrayName in the app's preferences. The keys are arrayName_size and
	 * arrayName_index, which never look like the friend ids that BackCheck stores there too.
	 */
	public static void saveArray(String[] array, String arrayName, Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences("com.cynozo.socialbook", Context.MODE_PRIVATE).edit();
		// For {"1003", "1002"} under toCheck this writes toCheck_size = 2, toCheck_0 = "1003" and
		// toCheck_1 = "1002"; keys past a shorter new size are left behind, but loadArray never
		// reads beyond the size.
		editor.putInt(arrayName + "_size", array.length);
		for (int i = 0; i < array.length; i++)
			editor.putString(arrayName + "_" + i, array[i]);
		// commit writes synchronously, so a loadArray right after this sees the new values.
		editor.commit();
	}

	/**
	 * The array saved under arrayName, in the same order; an empty array when none was saved.
	 */
	public static String[] loadArray(String arrayName, Context context) {
		SharedPreferences prefs = context.getSharedPreferences("com.cynozo.socialbook", Context.MODE_PRIVATE);
		// No saved size gives 0 and so an empty array; an index key that is missing gives a null
		// element.
		String[] array = new String[prefs.getInt(arrayName + "_size", 0)];
		for (int i = 0; i < array.length; i++)
			array[i] = prefs.getString(arrayName + "_" + i, null);
		return array;
	}

	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network at all counts as offline.
		return info != null && info.isConnected();
	}

	/**
	 * The friend's profile picture, or null when there is none. With download true (never on the
	 * UI thread) it first asks the Graph API for the picture's url and keeps the picture in the
	 * cache folder; with false it only gives a picture kept earlier.
	 */
	public static Bitmap findPicture(Long id, boolean download, Context context) {
		// One cache file per id, shared by the downloading and the reading calls.
		File file = new File(context.getCacheDir(), "picture" + id);
		if (download) {
			Bundle params = new Bundle();
			// With redirect false the Graph API answers with JSON holding the picture's url,
			// instead of the image itself.
			params.putString("redirect", "false");
			GraphObject go = new Request(Session.getActiveSession(), id + "/picture", params, HttpMethod.GET)
					.executeAndWait().getGraphObject();
			JSONObject data = go == null ? null : go.getInnerJSONObject().optJSONObject("data");
			// A reply without a url skips the download, so an earlier cached file, if any, is
			// still returned below.
			String url = data == null ? null : data.optString("url", null);
			if (url != null) {
				try {
					InputStream in = new URL(url).openStream();
					OutputStream out = new FileOutputStream(file);
					byte[] buffer = new byte[8192];
					// read returns -1 at the end of the stream, which ends the loop.
					for (int n; (n = in.read(buffer)) > 0;)
						out.write(buffer, 0, n);
					out.close();
					in.close();
				} catch (IOException e) {
					// Removes the partly written file so a broken picture is never decoded later;
					// this also drops any copy cached before.
					file.delete();
				}
			}
		}
		// Decodes whatever file is there, whether it was just written or kept from an earlier
		// call.
		return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
	}
}
