package com.gr.offerdose;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gr.offerdose.helpers.AlertDialogManager;
import com.gr.offerdose.helpers.ConnectionDetector;
import com.gr.offerdose.helpers.SLVAdapter;
import com.gr.offerdose.helpers.SessionManager;
import com.gr.offerdose.services.Services;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Store list with two sources, preferred regions ("pref") and nearby ("near"), loaded in pages of
 * five as the user scrolls, plus a keyword search that replaces the list.
 */
public class Stores extends Activity {

	HashMap<String, String> user;

	protected ConnectionDetector cd;

	protected AlertDialogManager alert = new AlertDialogManager();

	SessionManager session;

	ListView store_lv;

	EditText store_search;

	ArrayList<HashMap<String, Object>> stores_hm;

	LinearLayout storesll_dd;

	TextView stores_sortby_all, stores_sortby_pref, stores_sortbytext;

	String session_userlang, clicked, internet_connection, connect;

	String session_lat, session_long, session_userid, searchkeyword, no_store, ok;

	/**
	 * min and max are the page window sent to the server, 0..5, then 5..10 and so on. Stores_count
	 * is the total from the server and stops paging once max reaches it. scrolly keeps the scroll
	 * position when the adapter is rebuilt.
	 */
	int min = 0, max=5, Stores_count = 0, scrolly = 0;

	/**
	 * Gate against duplicate page requests. onScroll fires many times while the last row is
	 * visible, so this stays false until a task's finally block sets it back, or, when no task
	 * starts because the device is offline, until its alert closes.
	 */
	boolean updated = true;

	/**
	 * Picks which task the scroll loader calls, and starts as "pref" to match the first load
	 * below.
	 */
	String dropdown = "pref";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.stores);

		// "yes" means the sort dropdown is hidden. sortby() and the two sort options flip it.
		clicked = "yes";

		cd = new ConnectionDetector(getApplicationContext());

		session = new SessionManager(getApplicationContext());

		user = session.getUserDetails();

		session_userid = user.get("uid");

		session_userlang =  user.get("lang");

		session_lat = user.get("smlatti");

		session_long = user.get("smlongi");

		stores_hm = new ArrayList<HashMap<String,Object>>();

		store_lv = (ListView) findViewById(R.id.store_listview);

		store_search = (EditText) findViewById(R.id.store_search);

		storesll_dd = (LinearLayout) findViewById(R.id.storesll_dd);

		stores_sortby_all = (TextView) findViewById(R.id.stores_sortby_all);

		stores_sortby_pref = (TextView) findViewById(R.id.stores_sortby_preferences);

		stores_sortbytext = (TextView) findViewById(R.id.stores_sortbytext);
		// Here lang "1" selects English, the same mapping langchange() uses.
		if(session_userlang.equals("1")){
			internet_connection = "Internet Connection Error";
			connect = "Please connect to working internet connection";
			}else{
			internet_connection = "Χωρίς σύνδεση στο Internet";
			connect = "Παρακαλώ συνδεθείτε στο Internet";
			}
		if(!cd.isConnectingToInternet()){
			alert.showAlertDialog(Stores.this, internet_connection , connect , false);
		}else{
			new PrefStore_Task().execute("");

			store_search.addTextChangedListener(new TextWatcher() {
				//New text after changed
				@Override
				public void afterTextChanged(Editable arg0) {
					// Only an emptied box triggers a reload, with nearby stores from the first page.
					// Other typing does nothing until search() is called.
					if (store_search.getText().toString().equals("")){
						nearby();
					}
				}

				//Before Text changed
				@Override
				public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
						int arg3) {

				}
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

				}});

			stores_sortby_all.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					nearby();
					clicked = "yes" ;
					storesll_dd.setVisibility(View.GONE);
					// "yellow" color change for "Nearby" 
					stores_sortby_all.setBackgroundColor(getResources().getColor(R.color.yellow));
					// "menugrey" color change for "Regions from my preferences"
					stores_sortby_pref.setBackgroundColor(getResources().getColor(R.color.menugrey));
				}
			});

			stores_sortby_pref.setOnClickListener(new View.OnClickListener() {							
				@Override
				public void onClick(View v) {
					reset();
					stores_hm.clear();
					store_lv.setAdapter(null);
					new PrefStore_Task().execute("");
					clicked = "yes" ;
					storesll_dd.setVisibility(View.GONE);
					stores_sortby_all.setBackgroundColor(getResources().getColor(R.color.menugrey));
					stores_sortby_pref.setBackgroundColor(getResources().getColor(R.color.yellow));
					dropdown = "pref";
				}
			});
			langchange();

			store_lv.setOnScrollListener(new AbsListView.OnScrollListener(){
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState){}
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
					// Equal counts mean the last row is on screen. A total of 0 skips an empty
					// list. Example: with Stores_count 12, the windows fetched are 0..5, 5..10 and
					// 10..15, and then max 15 is not below 12, so paging stops.
					int loadedItems = firstVisibleItem + visibleItemCount;
					// load the next page once the end of the list is reached
					if (((loadedItems == totalItemCount) && totalItemCount != 0 )&& (max < Stores_count))
					{
						try{
							scrolly = firstVisibleItem;
							Log.v("Scroll Item position", scrolly+"");}
						catch(Exception e){
							e.printStackTrace();}
						if(updated == true)
						{
							updated = false;
							Log.v("Yes", min + "," + max);
							// The window moves before the task starts because the task reads min
							// and max when it runs.
							min = max;
							max = max + 5;
							if(!cd.isConnectingToInternet()){
								alert.showAlertDialog(Stores.this, "Internet Connection Error", "Please connect to working Internet connection", false).setOnDismissListener(new DialogInterface.OnDismissListener() {
										public void onDismiss(DialogInterface dialog) {
											updated = true;
										}
									});
								// Nothing is fetched, so the window goes back for the next scroll
								// once the alert is closed.
								max = min;
								min = min - 5;
							}
							else{
								if(dropdown.equals("pref")){
									new PrefStore_Task().execute("");}

								else{
									new Store_Task().execute("");}
							}
						} }} });}}
	/**
	 * Back to the first page with the request gate open, called before switching source.
	 */
	public void reset(){
		min = 0;
		max= 5;
		scrolly = 0;
		Stores_count = 0;
		updated = true;
	}

	/**
	 * Loads the nearby stores from the first page: the "Nearby" option, an emptied search box and a
	 * search with no match. Paging is reset and the list cleared before the new source loads, so
	 * pages from the two sources are never mixed.
	 */
	void nearby(){
		store_lv.setAdapter(null);
		reset();
		stores_hm.clear();
		dropdown = "near";
		new Store_Task().execute("");
	}

	public void langchange(){

		if(session_userlang.equals("1")){
			internet_connection = "Internet Connection Error";
			connect = "Please connect to working internet connection";
			ok = "Ok";
			searchkeyword = "Please enter keyword to search";
			no_store = "No such store found";
			store_search.setHint("Search...");
			stores_sortbytext.setText("Location");
			stores_sortby_all.setText("Nearby");
			stores_sortby_pref.setText("Regions from my preferences");
		}else{
			internet_connection = "Χωρίς σύνδεση στο Internet";
			connect = "Παρακαλώ συνδεθείτε στο Internet";
			ok = "Εντάξει";
			no_store = "Δεν βρέθηκε τέτοιο κατάστημα";
			searchkeyword = "Εισάγετε τους όρους αναζήτησης";
			store_search.setHint("Αναζήτηση...");
			stores_sortbytext.setText("Περιοχή");
			stores_sortby_all.setText("Εδώ γύρω");
			stores_sortby_pref.setText("Περιοχές από τις ρυθμίσεις μου");
		}
	}

	public void back(View v){
		finish();
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	/**
	 * Toggles the sort dropdown's visibility.
	 */
	public void sortby(View v){
		if(clicked.equals("yes")){
			storesll_dd.setVisibility(View.VISIBLE);
			clicked = "no";
		}else{
			clicked = "yes";
			storesll_dd.setVisibility(View.GONE);
		}
	}

	public void storell_main(View v){
		InputMethodManager imm = (InputMethodManager)getSystemService(
				Context.INPUT_METHOD_SERVICE);
		// With no view in focus there is no keyboard to hide.
		if(getCurrentFocus() != null){
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
	}

	public void search(View v){
		if(!cd.isConnectingToInternet()){
			alert.showAlertDialog(Stores.this, internet_connection , connect , false);
		}else{
			// An empty keyword shows a prompt instead of querying the server.
			if(!store_search.getText().toString().equals("")){
				new SearchTask().execute("");
			}else{
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Stores.this);
				alertDialogBuilder.setMessage(searchkeyword).setCancelable(false).setPositiveButton(ok,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();}});

				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();} }}

	/**
	 * Fetches the current min..max window of stores from preferred regions and appends it to
	 * stores_hm. Parsing runs in onPostExecute on the UI thread because it touches the views.
	 */
	public class PrefStore_Task extends AsyncTask<String, Void, Void>{
		String storejson;

		@Override
		protected Void doInBackground(String... params) {
			storejson = Services.setStoresbypref(session_userid, session_lat, session_long, String.valueOf(min), String.valueOf(max));
			Log.v("storejson", ""+storejson);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			try{
				JSONObject jobj = new JSONObject(storejson);
				boolean error = jobj.getBoolean("error");
				if(error == false){
					// The server sends the total as a string, and the scroll listener compares max
					// against it.
					Stores_count = Integer.parseInt(jobj.getString("Stores_count"));
					JSONArray jarry = jobj.getJSONArray("Stores_list");
					for(int h=0; h < jarry.length(); h++){
						JSONObject jobj1 = jarry.getJSONObject(h);

						HashMap<String, Object> stores_hash_map = new HashMap<String, Object>();

						stores_hash_map.put("Store_id",jobj1.getString("Store_id"));
						stores_hash_map.put("Store_name",jobj1.getString("Store_name"));
						stores_hash_map.put("Address",jobj1.getString("Address"));
						stores_hash_map.put("Image",jobj1.getString("Image"));
						stores_hash_map.put("Distance",jobj1.getString("Distance"));
						stores_hm.add(stores_hash_map);
						String[] from = {"Store_id","Store_name","Address", "Image", "Distance"};
						SLVAdapter slvAdapter = new SLVAdapter(
								Stores.this,
								stores_hm,
								R.layout.store_lv,
								from,
								new int[] {R.id.store_listview_image, R.id.store_listview_address,R.id.store_listview_distance,
										R.id.store_listview_title});
						store_lv.setAdapter(slvAdapter);
						// A new adapter scrolls back to the top, so the position saved in onScroll
						// is restored.
						store_lv.setSelection(scrolly);
					}
				}else{
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Stores.this);
					// set alert dialog message
					alertDialogBuilder.setMessage(no_store).setCancelable(false).setPositiveButton(ok,
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
					// create alert dialog
					AlertDialog alertDialog = alertDialogBuilder.create();
					// show it
					alertDialog.show();
				}}
			catch (Exception e) {
				e.printStackTrace();
			}finally{
				// Reopens the gate even when the request or parsing fails, so the next scroll can
				// retry.
				updated = true;}
			super.onPostExecute(result);}}

	public class SearchTask extends AsyncTask<String, Void, Void>{

		/**
		 * The field initializer captures the keyword when the task is constructed on the UI
		 * thread, not when the background work runs.
		 */
		String keyword = store_search.getText().toString();
		String json_in;
		int jarray_length;

		@Override
		protected Void doInBackground(String... params) {
			json_in = Services.setStore_Search(session_userid, session_lat, session_long, keyword);
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Void result) {
			try{
				store_lv.setAdapter(null);
				JSONObject jobj = new JSONObject(json_in);
				boolean error = jobj.getBoolean("error");
				Log.i("json_in", ""+json_in);
				if(error == false){
					// A search replaces the list instead of appending, unlike the paged tasks, and
					// stops paging so no page of the earlier list is added to the matches.
					reset();
					stores_hm.clear();
					JSONArray jarry = jobj.getJSONArray("Stores_list");
					for(int h=0; h < jarry.length();h++){
						JSONObject jobj1 = jarry.getJSONObject(h);

						HashMap<String, Object> stores_hash_map = new HashMap<String, Object>();

						stores_hash_map.put("Store_id",jobj1.getString("Store_id"));
						stores_hash_map.put("Store_name",jobj1.getString("Store_name"));
						stores_hash_map.put("Address",jobj1.getString("Address"));
						stores_hash_map.put("Image",jobj1.getString("Image"));
						stores_hash_map.put("Distance",jobj1.getString("Distance"));
						stores_hm.add(stores_hash_map);
						String[] from = {"Store_id","Store_name","Address", "Image", "Distance"};
						SLVAdapter slvAdapter = new SLVAdapter(
								Stores.this,
								stores_hm,
								R.layout.store_lv,
								from,
								new int[] {R.id.store_listview_image, R.id.store_listview_address,R.id.store_listview_distance,
										R.id.store_listview_title});
						store_lv.setAdapter(slvAdapter);
					}

				}else{
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Stores.this);
					// set alert dialog message
					alertDialogBuilder.setMessage(no_store).setCancelable(false).setPositiveButton(ok,
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
					// create alert dialog
					AlertDialog alertDialog = alertDialogBuilder.create();
					// show it
					alertDialog.show();				
					// After the no-match dialog, the nearby list is loaded from its first page.
					nearby();
				}}

			catch (Exception e) {
				e.printStackTrace();
			}

			super.onPostExecute(result);
		}
	}
	/**
	 * Nearby counterpart of PrefStore_Task. It appends the current min..max window to stores_hm
	 * and reopens the gate when done.
	 */
	public class Store_Task extends AsyncTask<String, Void, Void>{
		String storejson;

		@Override
		protected Void doInBackground(String... params) {
			storejson = Services.setStores(session_userid, session_lat, session_long, String.valueOf(min), String.valueOf(max));
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			try{
				JSONObject jobj = new JSONObject(storejson);
				boolean error = jobj.getBoolean("error");
				Log.i("storejson", ""+storejson);
				if(error == false){
					Stores_count = Integer.parseInt(jobj.getString("Stores_count"));
					JSONArray jarry = jobj.getJSONArray("Stores_list");
					for(int h=0; h < jarry.length(); h++){
						JSONObject jobj1 = jarry.getJSONObject(h);

						HashMap<String, Object> stores_hash_map = new HashMap<String, Object>();

						stores_hash_map.put("Store_id",jobj1.getString("Store_id"));
						stores_hash_map.put("Store_name",jobj1.getString("Store_name"));
						stores_hash_map.put("Address",jobj1.getString("Address"));
						stores_hash_map.put("Image",jobj1.getString("Image"));
						stores_hash_map.put("Distance",jobj1.getString("Distance"));
						stores_hm.add(stores_hash_map);
						String[] from = {"Store_id","Store_name","Address", "Image", "Distance"};
						SLVAdapter slvAdapter = new SLVAdapter(
								Stores.this,
								stores_hm,
								R.layout.store_lv,
								from,
								new int[] {R.id.store_listview_image, R.id.store_listview_address,R.id.store_listview_distance,
										R.id.store_listview_title});
						store_lv.setAdapter(slvAdapter);
						store_lv.setSelection(scrolly);
					}
				}else{
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Stores.this);
					// set alert dialog message
					alertDialogBuilder.setMessage(no_store).setCancelable(false).setPositiveButton(ok,
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
					// create alert dialog
					AlertDialog alertDialog = alertDialogBuilder.create();
					// show it
					alertDialog.show();
				}}
			catch (Exception e) {
				e.printStackTrace();
			}finally{
				updated = true;}
			super.onPostExecute(result);}}}
