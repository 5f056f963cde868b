package com.cynozo.socialbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists friends with checkboxes. The ticked friends' keys are saved under "toCheck", and one
 * button starts or stops the BackCheck service.
 */
public class FollowFriends extends Activity {
	
	private ListView listView;
	private CustomAdapter02 adapter;
	private ArrayList<Couple> friendList;
	private ArrayList<Couple> bigList;
	private Couple[] tmpArr;
	private Intent serviceIntent;
	private String accessToken;
	private SharedPreferences preferences;
	private List<Couple> listToCheck;
	private ProgressDialog progressDialog;
	private boolean active;
	private EditText search;
	private Button startButton;
	private Thread enableButton;
	private AlertDialog dialogConnectionError;
	private Tracker appTracker;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_follow_friends);
		
		//tracker to log stuff in Google Analytics
		appTracker = GoogleAnalytics.getInstance(this).getTracker("UA-00000000-0");

		// Prepare intent to start the background service
		serviceIntent = new Intent(this, BackCheck.class);
		
		//progress dialog to advise this query may last for a while
		progressDialog = new ProgressDialog(FollowFriends.this);
		progressDialog.setMessage(getString(R.string.pleaseWait));
		progressDialog.setCancelable(false);
		
		// get access token from shared preferences
		preferences = getSharedPreferences("com.cynozo.socialbook", Context.MODE_PRIVATE);
		accessToken = preferences.getString("accessToken", "");
		//friendList: tmp list used to display followed friends
		friendList = new ArrayList<Couple>();
		//bigList: list used as "master" list for searching, adapter goes in listwatcher and 
		//listToSearch copies bigList only when needed
		bigList = new ArrayList<Couple>();
		
		// Start BackCheck service button binding
		startButton = (Button) findViewById(R.id.start);
		// The label follows the service's static running flag as it stands when the activity is
		// created.
		if (BackCheck.isBackCheckRunning == true)
			startButton.setText("Stop");
		else
			startButton.setText("Start");
		
		//list to send to the service to know who to check
		listToCheck = new ArrayList<Couple>();

		// Add call to start the service to button
		startButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The start path reads ticks from bigList, the unfiltered list, so friends hidden
				// by the search filter still count.
				if (BackCheck.isBackCheckRunning == false) {
					//cycling in my ArrayList to find who I selected to check
					listToCheck.clear();
					for (int index = 0; index < bigList.size(); index++)
						if (bigList.get(index).isSelected())
							listToCheck.add(bigList.get(index));
			
					//creating the array and radically replacing it to the one in cache
					String[] toCheck = new String[listToCheck.size()];
					// Keys are saved as strings, and fillList compares against these same strings
					// when it restores ticks.
					for (int index = 0; index < listToCheck.size(); index++) 
						toCheck[index] = listToCheck.get(index).getKey().toString();
					Utility.saveArray(toCheck, "toCheck", FollowFriends.this);
					
					//intent to start the backCheck service
					startService(serviceIntent);
					startButton.setText("Stop");
					// The event value is how many friends were handed to the service.
					long size = listToCheck.size();
					appTracker.sendEvent("ui_action", "button_press", "checkin_notification_started", size);
				} else {
					// The stop path keeps the button disabled until BackCheck reports it has
					// stopped. A background thread polls the flag every 300 ms so the UI thread is
					// never blocked.
					BackCheck.stop();
					clearPreferences();
					startButton.setEnabled(false);
					enableButton = new Thread() {
						@Override
						public void run() {
							while(BackCheck.isBackCheckRunning == true)
								try {
									Thread.sleep(300);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							// Widget changes must happen on the UI thread, not on the polling
							// thread.
							runOnUiThread(new Runnable() {
								public void run() {
									startButton.setEnabled(true);
									startButton.setText("Start");
								}
							});
						}};
					enableButton.start();
				}
			}
		});

		// getting the List and the Buttons
		listView = (ListView) findViewById(R.id.list);
		search = (EditText) findViewById(R.id.searcherFollowFriends);
		fillList();
		active = true;
	
	}
	
	/**
	 * Removes every listed friend's key from shared preferences. If bigList is null, nothing is
	 * removed.
	 */
	private void clearPreferences() {
		if (bigList != null)
			for (Couple c : bigList)
				preferences.edit().remove(c.getKey().toString()).commit();
	}

	//called to exploit the fact we have the nameID list
	private void fillList() {
		// Reuses MainActivity.nameID when it exists. Otherwise the names come from the network
		// query, which calls the array overload when it finishes.
		if (MainActivity.nameID != null) {
			//tmp: tmp list of people who can be checked for checkins
			List<Couple> tmp = new ArrayList<Couple>();
			// Copies each Couple, so ticking rows here never changes the entries in
			// MainActivity.nameID.
			for (Couple cp : MainActivity.nameID) {
				Couple tmpCp = new Couple(cp.getKey(), cp.getValue());
				tmp.add(tmpCp);
			}
			//sorting tmp by name
			Collections.sort(tmp, new Comparator<Couple>() {
				// Sorts by display name with String.compareTo, which is case-sensitive: "Zoe"
				// sorts before "anna". Every name must be non-null.
				public int compare(Couple f1, Couple f2) {
					String friend1 = f1.getValue();
					String friend2 = f2.getValue();
					return friend1.compareTo(friend2);
				}});
			//filling friendList and adding data to both to bigList for searching
			for (int index = 0; index < tmp.size(); index++) {
				// friendList and bigList hold the same Couple instances, so a tick shows in both.
				if (tmp.get(index) != null) {
					Couple c = new Couple (tmp.get(index).getKey(), tmp.get(index).getValue());
					friendList.add(c);
					bigList.add(c);
				}
			}
			
			//loading cached array with who gets "checked" (user preference list)
			String[] toCheckIDs = Utility.loadArray("toCheck", this);
			//cycling elements in the cached array and checking which lists need to have checkbox ticked
			for (int j = 0; j < toCheckIDs.length; j++) {
				// Each saved ID ticks only the first friend with that key. IDs with no match are
				// ignored, and an empty saved array leaves every row unticked.
				for (int index = 0; index < friendList.size(); index++) {
					if (toCheckIDs[j].compareTo(friendList.get(index).getKey().toString()) == 0) {
						friendList.get(index).select(true);
						break;
					}
				}
			}
		
			// creating adapter
			adapter = new CustomAdapter02 (FollowFriends.this, R.layout.simple_list_item_chk, friendList, 100);
			// tmpAdapter keeps this adapter so restoreListAdapter can point adapter back at it.
			tmpAdapter = adapter;
			
			// setting list adapter
			listView.setAdapter(adapter);

			// implementing the TextWatcher to filter the follow friends list
			search.addTextChangedListener(new GenericTextWatcher(search));
			
			// list to send to the service to know who to check
			listToCheck = new ArrayList<Couple>();
		} else {
			//if this list is empty it means it's the first friend list query we perform
			startFirstQuery();
		}
	}

	/**
	 * Array overload used by the query callback. A null array does nothing. Arrays.asList is
	 * backed by arr, so sorting tmp reorders arr itself, and its entries go into both lists
	 * without copying.
	 */
	private void fillList(Couple[] arr) {
		if (arr != null) {
			//tmp: tmp list of people who can be checked for checkins
			List<Couple> tmp = Arrays.asList(arr);
			//sorting tmp by name
			Collections.sort(tmp, new Comparator<Couple>() {
				public int compare(Couple f1, Couple f2) {
					String friend1 = f1.getValue();
					String friend2 = f2.getValue();
					return friend1.compareTo(friend2);
				}});
			//filling friendList
			for (int index = 0; index < tmp.size(); index++) {
				if (tmp.get(index) != null) {
					friendList.add(tmp.get(index));
					bigList.add(tmp.get(index));
				}
			}
			
			//loading cached array with who gets "checked" (user preference list)
			String[] toCheckIDs = Utility.loadArray("toCheck", this);
			//cycling elements in the cached array and checking which lists need to have checkbox ticked
			for (int j = 0; j < toCheckIDs.length; j++) {
				for (int index = 0; index < friendList.size(); index++) {
					if (toCheckIDs[j].compareTo(friendList.get(index).getKey().toString()) == 0) {
						friendList.get(index).select(true);
						break;
					}
				}
			}
		
			// creating adapter
			adapter = new CustomAdapter02 (FollowFriends.this, R.layout.simple_list_item_chk, friendList, 100);
			tmpAdapter = adapter;
			
			// setting list adapter
			listView.setAdapter(adapter);

			// implementing the TextWatcher to filter the follow friends list
			search.addTextChangedListener(new GenericTextWatcher(search));
			
			// list to send to the service to know who to check
			listToCheck = new ArrayList<Couple>();
		} 
	}
	
	/**
	 * The dialog is shown only while the activity is active, and any failure to show it is
	 * swallowed. The FQL asks for uid and name of the user and of every friend.
	 */
	private void startFirstQuery() {
		try {
			if (active)
				progressDialog.show();
		} catch (Exception e1) {	}
		// creating request to ask for friend full names
		String fqlQuery = "SELECT uid, name  FROM user  WHERE uid = me() OR uid in (SELECT uid2 FROM friend WHERE uid1 = me())";
		Bundle params = new Bundle();
		params.putString("q", fqlQuery);
		// The token comes from shared preferences and is an empty string if none was saved.
		params.putString("access_token", accessToken);
		// making the API query for the names of people I follow
		Session session = Session.getActiveSession();
		Request request = new Request(session, "/fql", params, HttpMethod.GET, new Request.Callback() {
			public void onCompleted(Response response) {
				// A null graph object is handled as a network error.
				GraphObject graphObject = response.getGraphObject();
		
				if (graphObject != null) {
					if (graphObject.getProperty("data") != null)
					{
						try {
							String arry = graphObject.getProperty("data").toString();
			
							JSONArray jsonNArray = new JSONArray(arry);
							//creating a little readable version of the name list
							tmpArr = new Couple[jsonNArray.length()];
			
							// cycling JSONArray to make list name + GUID decent
							for (int index = 0; index < jsonNArray.length(); index++) {
								try {
									JSONObject jsonObject = jsonNArray.getJSONObject(index);
									String name = jsonObject.getString("name");
									Long id = jsonObject.getLong("uid");
									tmpArr[index] = new Couple(id, name);
								} catch (JSONException e) {	}
							}
							//remove null elements from arrays
							List<Couple> li = new LinkedList<Couple>();
							for (int index = 0; index < tmpArr.length; index++) {
								if (tmpArr[index] != null)
									li.add(tmpArr[index]);
							}
							tmpArr = li.toArray(new Couple[li.size()]);
							Arrays.sort(tmpArr, new Comparator<Couple>() {
								public int compare(Couple c1, Couple c2) {
									Long couple1 = c1.getKey();
									Long couple2 = c2.getKey();
									return couple1.compareTo(couple2);
								}});
							fillList(tmpArr);
							try {
									progressDialog.hide();
								 } catch (Exception e) {	}
						
						} catch (JSONException e) {	}
				
					}
					// An empty or unreadable result starts the same query again.
					if (tmpArr == null || tmpArr.length == 0)
						startFirstQuery();
				} else {
					//handling network error
					Thread errorThread = new Thread() {
						@Override
						public void run() {
							runOnUiThread(new Runnable() {
								public void run() {
									progressDialog.hide();
									dialogConnectionError(FollowFriends.this);
							}});
						}};
					errorThread.start();
				}
			}
		});
		// Runs asynchronously; onCompleted fires later, possibly after the activity has stopped.
		Request.executeBatchAsync(request);
	}
	
	/**
	 * Filters adapter to names that contain the typed text, ignoring case. Searching starts from
	 * friendList and moves to bigList the first time the text shrinks or keeps its length.
	 */
	private class GenericTextWatcher implements TextWatcher {

		private GenericTextWatcher(View view) {
			listToSearch = friendList;
		}

		@Override
		public void beforeTextChanged(CharSequence charSequence, int start,	int count, int after) {	}

		@Override
		public void onTextChanged(CharSequence charSequence, int start, int before, int count) {	}

		@Override
		public void afterTextChanged(Editable editable) {
			//note lengths to decide if copying the bigList is needed or not
			String text = editable.toString();
			// Shorter or equal-length text can match entries that earlier filtering removed, so
			// the search restarts from the full bigList. While the text only grows, narrowing the
			// current entries is enough.
			if (previousTextLength >= text.length()) {				
				//restoring data display list to list data so I'm able to filter again
				restoreListAdapter();	
				
				//using the big list to filter search operations
				listToSearch = bigList;	
			}
			
			previousTextLength = text.length();
			int size = listToSearch.size();
			// A snapshot taken before adapter.clear(), so the loop reads the entries as they
			// were before clearing.
			ArrayList<Couple> tmp = new ArrayList<Couple>();
			for (int index = 0; index < listToSearch.size(); index++)
				tmp.add(listToSearch.get(index));
			adapter.clear();
			for (int index = 0; index < size; index++) {
				// Both sides are lower-cased with the default locale; for example, "mar" matches
				// "Maria".
				String name = tmp.get(index).getValue().toLowerCase(Locale.getDefault());
				if (name.contains(text.toLowerCase(Locale.getDefault())))
					adapter.add(tmp.get(index));
			}
			runOnUiThread(new Runnable() {
				public void run() {
					((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
				}});
		}
	}
	
	//restoring list to "list without search filter" mode so I'm able to go through search again
	private void restoreListAdapter() {
		// Puts back the saved adapter reference and notifies whatever adapter the ListView
		// currently holds.
		adapter = tmpAdapter;
		runOnUiThread(new Runnable() {
			public void run() {
				((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
			}});	
	}

	CustomAdapter02 tmpAdapter;
	int previousTextLength = 0;
	ArrayList<Couple> listToSearch;
	
	//dialog for network error
	protected void dialogConnectionError(Context ctx)  {
		//all about the dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx)
				.setTitle(ctx.getString(R.string.networkError))
				.setMessage(ctx.getString(R.string.tryAgain))
				.setPositiveButton("Ok", null);
		// Stored so dismissAll can close it; it is shown only while the activity is active.
		dialogConnectionError = builder.create();
		if (active)
			dialogConnectionError.show();
	}

	
	@Override
	protected void onStop() {
		super.onStop();
		dismissAll();
		active = false;
	}
	
	/**
	 * Clears active so later callbacks skip showing dialogs on a hidden activity.
	 */
	@Override
	public void onPause() {
		super.onPause();
		dismissAll();
		active = false;
	}
	
	@Override 
	public void onResume() {
		super.onResume();
		active = true;
	}

	@Override 
	protected void onStart() {
		super.onStart();
		active = true;
	}
	
	//dismiss all dialog boxes
	private void dismissAll() {
		// Set to null after dismissal, so a repeated call does nothing.
		if (dialogConnectionError != null) {
			dialogConnectionError.dismiss();
			dialogConnectionError = null;
		}	
	}
}
