/*
 * Shows the logged-in user's favorite offers as a list loaded five at a time, and lets the user
 * delete one. onCreate reads the user id, language and location from the session and picks English
 * or Greek strings. It starts the first Fav_Task and attaches a scroll listener that asks for the
 * next page. Paging state lives in min, max, Offers_count, scrolly and updated, which the listener
 * and both tasks read and change on the UI thread. Fav_Task appends each page's rows to fav_hm.
 * del starts DeleteTask, which resets that state and reloads the list from the first page.
 */
package com.gr.offerdose;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ListView;

import com.gr.offerdose.helpers.AlertDialogManager;
import com.gr.offerdose.helpers.ConnectionDetector;
import com.gr.offerdose.helpers.FLVAdapter;
import com.gr.offerdose.helpers.SessionManager;
import com.gr.offerdose.services.Services;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Favorites extends Activity {

	protected ConnectionDetector cd;
	protected AlertDialogManager alert = new AlertDialogManager();
	ListView fav_listview;
	ProgressDialog pd;
	SessionManager session;
	HashMap<String, String> user;
	String session_userid, session_userlang;
	String session_lat, session_long;
	ArrayList<HashMap<String, Object>> fav_hm;

	/**
	 * min and max bound the page sent to the server, and each page moves both by five, so the
	 * windows are 0-5, 5-10, 10-15 and so on.
	 */
	int min = 0, max = 5;
	int Offers_count = 0;
	int scrolly = 0;
	/**
	 * Allows only one page request at a time. The scroll handler clears it before starting a
	 * request, and Fav_Task sets it again in its finally block (the offline alert, when closed).
	 */
	boolean updated = true;
	String internet_connection, connect;
	String ok, no_fav;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.fav);

		cd = new ConnectionDetector(getApplicationContext());
		session = new SessionManager(getApplicationContext());
		user = session.getUserDetails();
		session_userid = user.get("uid");
		session_userlang = user.get("lang");
		session_lat = user.get("smlatti");
		session_long = user.get("smlongi");

		fav_hm = new ArrayList<HashMap<String, Object>>();
		fav_listview = (ListView) findViewById(R.id.fav_lv);

		pd = new ProgressDialog(this);
		// Language "1" selects the English strings; any other value selects Greek.
		if (session_userlang.equals("1")) {
			pd.setMessage("Deleting....");
		} else {
			pd.setMessage("Διαγραφή....");

		}
		pd.setCancelable(false);

		if (session_userlang.equals("1")) {
			internet_connection = "Internet Connection Error";
			connect = "Please connect to working internet connection";
		} else {
			internet_connection = "Χωρίς σύνδεση στο Internet";
			connect = "Παρακαλώ συνδεθείτε στο Internet";
		}
		// When offline at start, no page is fetched and no scroll listener is attached, so the
		// list stays empty.
		if (!cd.isConnectingToInternet()) {
			alert.showAlertDialog(this, internet_connection, connect, false);
		} else {

			new Fav_Task().execute("");
			langchange();

			fav_listview.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {

				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {

					final int lastItem = firstVisibleItem + visibleItemCount;
					// The last row must be visible and the list non-empty, and the server must
					// have reported more offers than max covers. For example, with Offers_count
					// 12, pages 5-10 and 10-15 are fetched, and then 15 < 12 fails, so scrolling
					// stops fetching.
					if (lastItem == totalItemCount && totalItemCount != 0
							&& max < Offers_count) {
						try {
							// The first visible row is kept so Fav_Task can scroll back to it
							// after it replaces the adapter.
							scrolly = firstVisibleItem;
							Log.v("Scroll Item position", "" + scrolly);
						} catch (Exception e) {
							e.printStackTrace();
						}

						if (updated) {
							updated = false;
							Log.v("Yes", min + "," + max);
							min = max;
							max += 5;
							if (!cd.isConnectingToInternet()) {
								alert.showAlertDialog(
										Favorites.this,
										"Internet Connection Error",
										"Please connect to working Internet connection",
										false).setOnDismissListener(new DialogInterface.OnDismissListener() {
										public void onDismiss(DialogInterface dialog) {
											updated = true;
										}
									});
								// Nothing is fetched, so the window goes back for the next scroll
								// once the alert is closed.
								max = min;
								// This restores the window moved just above, for example from 5-10
								// back to 0-5, so the same page is asked for again later.
								min -= 5;
							} else {
								new Fav_Task().execute("");
							}
						}
					}

				}
			});
		}
	}

	/**
	 * Sets the dialog strings that Fav_Task's onPostExecute reads, including ok and no_fav. It is
	 * called right after the first execute, and onPostExecute runs later on the same UI thread, so
	 * they are set in time.
	 */
	public void langchange() {
		if (session_userlang.equals("1")) {
			internet_connection = "Internet Connection Error";
			connect = "Please connect to working internet connection";
			ok = "Ok";
			no_fav = "No favorite offers";

		} else {
			internet_connection = "Χωρίς σύνδεση στο Internet";
			connect = "Παρακαλώ συνδεθείτε στο Internet";
			ok = "Εντάξει";
			no_fav = "Καμία αγαπημένη προσφορά";
		}
	}

	public void back(View v) {
		finish();

	}

	@Override
	public void onBackPressed() {
		finish();
	}

	/**
	 * Shows the progress dialog, which Fav_Task cancels once the reload finishes, or which is
	 * cancelled at once when offline. Returns the id it was given.
	 */
	public String del(String fav_id) {

		pd.show();

		if (!cd.isConnectingToInternet()) {
			pd.cancel();
			alert.showAlertDialog(this, internet_connection, connect, false);
		} else {
			new DeleteTask().execute(fav_id);

		}

		return fav_id;

	}

	public class Fav_Task extends AsyncTask<String, Void, Void> {

		String favjson;

		@Override
		protected Void doInBackground(String... params) {
			
			// Runs off the UI thread with the min and max current when the task runs; the reply is
			// parsed in onPostExecute.
			favjson = Services.SetFavorites(session_userid, session_lat,
					session_long, String.valueOf(min), String.valueOf(max));
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			try {

				// Closes the "Deleting" dialog when this load follows a delete made through del.
				pd.cancel();
				// The list stays hidden unless the reply has error false.
				fav_listview.setVisibility(View.GONE);
				JSONObject jobj = new JSONObject(favjson);
				boolean error = jobj.getBoolean("error");
				if (!error) {

					fav_listview.setVisibility(View.VISIBLE);
					// The total count drives the max < Offers_count check in the scroll listener.
					Offers_count = Integer.parseInt(jobj.getString("Offers_count"));
					JSONArray jarry = jobj.getJSONArray("Offers_list");

					for (int h = 0; h < jarry.length(); h++) {
						JSONObject jobj1 = jarry.getJSONObject(h);
						HashMap<String, Object> fav_hash_map = new HashMap<String, Object>();
						fav_hash_map.put("Fav_id", jobj1.getString("Fav_id"));
						fav_hash_map.put("Title", jobj1.getString("Title"));

						fav_hash_map.put("Category",
								jobj1.getString("Category"));

						fav_hash_map.put("Image", jobj1.getString("Image"));

						fav_hash_map
								.put("Distance", jobj1.getString("Distance"));
						
						// get keeps Offer_id as whatever JSON type the server sent, unlike the
						// string fields above.
						fav_hash_map.put("Offer_id", jobj1.get("Offer_id"));	

						fav_hm.add(fav_hash_map);
					
						String[] from = { "Fav_id", "Offer_id", "Title",
								"Category", "Type", "Image", "Distance" };
						// The adapter is built over all of fav_hm, so once the loop ends it shows
						// every page loaded so far.
						FLVAdapter lvAdapter = new FLVAdapter(
								Favorites.this,
								fav_hm,
								R.layout.fav_listview,from,
								new int[] { R.id.fav_listview_image,
										R.id.flistview_category,
										R.id.flistview_distance,
										R.id.flistview_title,
										R.id.flistview_oid });
						fav_listview.setAdapter(lvAdapter);
						fav_listview.setSelection(scrolly);

					}
					
				} else {

					// An error reply shows the "no favorites" dialog, and its button closes the
					// activity. This applies to any page, not only the first.
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
							Favorites.this);

					alertDialogBuilder.setMessage(no_fav).setCancelable(false)
							.setPositiveButton(ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int id) {
									dialog.cancel();
									Favorites.this.finish();
								}
							});
					
					 AlertDialog alertDialog = alertDialogBuilder.create();
					 alertDialog.show();

				}

			} catch (Exception e) {
				e.printStackTrace();
				// A failed call or an unreadable reply leaves the list hidden, so say so.
				alert.showAlertDialog(Favorites.this, internet_connection, connect, false);
			} finally {
				updated = true;
			}

			super.onPostExecute(result);
		}

	}

	/**
	 * Deletes one favorite on the server, then rebuilds the list from the first page.
	 */
	public class DeleteTask extends AsyncTask<String, Void, Void> {

		String fav_id, deljson;

		@Override
		protected Void doInBackground(String... fav) {

			fav_id = fav[0];
			deljson = Services.DelFav(session_userid, fav_id);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			// Connectivity is checked again only after the delete call has run.
			if (!cd.isConnectingToInternet()) {
				// No reload runs to cancel the dialog shown by del.
				pd.cancel();
				alert.showAlertDialog(Favorites.this, internet_connection,
						connect, false);
			} else {
				// Paging is reset to the first window, and fav_hm is cleared because Fav_Task
				// appends. Without the clear, the reloaded rows would be listed twice.
				min = 0;
				max = 5;
				Offers_count = 0;
				scrolly = 0;
				updated = true;
				fav_hm.clear();
				new Fav_Task().execute("");
				
				super.onPostExecute(result);

			}
		}

	}

}
