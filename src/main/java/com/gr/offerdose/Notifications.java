/*
 * Shows the signed-in user's notifications as a list. onCreate reads the user id, language and
 * stored coordinates from the session, picks English or Greek messages and, if online, starts
 * Notify_Task. The task fetches the notifications off the UI thread, then on the UI thread turns
 * each entry of the reply's Notifications array into a map of six strings and binds the list
 * through NLVAdapter. An error reply shows a no-notifications dialog, and a parse failure shows
 * the connection alert.
 */
package com.gr.offerdose;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;

import com.gr.offerdose.helpers.AlertDialogManager;
import com.gr.offerdose.helpers.ConnectionDetector;
import com.gr.offerdose.helpers.NLVAdapter;
import com.gr.offerdose.helpers.SessionManager;
import com.gr.offerdose.services.Services;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Notifications extends Activity{
	SessionManager session;
	ListView notify_lv;
	/**
	 * These message strings are chosen by language code: "1" gives English, any other value Greek.
	 */
	String session_lat, session_long,session_userlang,internet_connection,connect,ok,no_offers;
	protected AlertDialogManager alert = new AlertDialogManager();

	HashMap<String, String> user;
	String session_userid;
	/**
	 * Backs the list adapter; cleared at the start of each onPostExecute so rows are not repeated
	 * if the task runs again.
	 */
	ArrayList<HashMap<String, Object>> nfr_lv_hm;
	protected ConnectionDetector cd;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.notifications);
		
		cd = new ConnectionDetector(getApplicationContext());
		
		session= new SessionManager(getApplicationContext());
		user = session.getUserDetails();
		session_userid = user.get("uid");
		session_userlang = user.get("lang");
		session_lat = user.get("smlatti");
		session_long = user.get("smlongi");

		nfr_lv_hm = new ArrayList<HashMap<String, Object>>();

		 notify_lv = (ListView) findViewById(R.id.notifications_lv);
		 
		 // Only the two connection messages are needed when offline, so they are set here before
		 // the check; langchange sets the rest.
		 if (session_userlang.equals("1")) {
			 internet_connection="Internet Connection Error";
			 connect="Please connect to working internet connection";
		}
		else
		{
			 internet_connection="Χωρίς σύνδεση στο Internet";
			 connect="Παρακαλώ συνδεθείτε στο Internet";
		}
		 
			if(!cd.isConnectingToInternet()){
				alert.showAlertDialog(Notifications.this, internet_connection, connect, false);
			}
			else{
				new Notify_Task().execute("");
				// onPostExecute runs later on the UI thread, after onCreate returns, so ok and
				// no_offers are already set when the task needs them.
				langchange();
			}
    }
	
	public void langchange() {
		 if (session_userlang.equals("1")) {
			 internet_connection="Internet Connection Error";
				connect="Please connect to working internet connection";
				ok="Ok";
				no_offers ="No notifications";
		}
		else
		{
			 internet_connection="Χωρίς σύνδεση στο Internet";
			 connect="Παρακαλώ συνδεθείτε στο Internet";
			 ok="Εντάξει";
			 no_offers ="Δεν υπάρχουν ειδοποιήσεις";
		}
	}
	
	public void back(View v)
	{
		finish();
	}
	
	public void onBackPressed() {
		finish();
	}

	public class Notify_Task extends AsyncTask<String, Void, Void> {
		String json_in;
		int jarray_length;
		@Override
		protected Void doInBackground(String... arg0) {
			// Runs off the UI thread and only stores the raw reply for onPostExecute.
			json_in = Services.SetNotifications(session_userid, session_lat, session_long);
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(Void result) {
			
			try{
				// A null reply or any missing key throws and lands in the catch, which shows the
				// connection alert.
				nfr_lv_hm.clear();
			JSONObject jobj = new JSONObject(json_in);
			Log.i("Lv_task", "" + json_in);
			boolean error = jobj.getBoolean("error");
			if (!error) {
				JSONArray jarry = jobj.getJSONArray("Notifications");
				jarray_length = jarry.length();
				Log.d("jarray_length", "length of array is:"+ jarray_length);
				// For a reply with three entries the adapter is built and set three times, each
				// over all rows added so far, so the list ends up with all three; an empty array
				// sets no adapter.
				for(int h=0;h<jarry.length();h++){
					JSONObject jobj1 = jarry.getJSONObject(h);
					HashMap<String,Object> nlv_hash_map = new HashMap<String,Object>();
					
					nlv_hash_map.put("Offer_id", jobj1.getString("Offer_id"));
					nlv_hash_map.put("Title", jobj1.getString("Title"));
					nlv_hash_map.put("Category", jobj1.getString("Category"));
					nlv_hash_map.put("Type",jobj1.getString("Type"));	
					nlv_hash_map.put("Image",jobj1.getString("Image"));	
					nlv_hash_map.put("Distance",jobj1.getString("Distance"));
					
					nfr_lv_hm.add(nlv_hash_map);
					
					// Six map keys are passed against four view ids; how they pair up is decided
					// inside NLVAdapter.
					String[] from={"Offer_id","Title","Category","Type","Image","Distance"};
					NLVAdapter lvAdapter = new NLVAdapter(
							Notifications.this, nfr_lv_hm,R.layout.offers_listview, from,
							new int[]{R.id.offer_listview_image,R.id.listview_category,R.id.listview_distance,R.id.listview_title});
					notify_lv.setAdapter(lvAdapter);
				}
				
			}else {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
						Notifications.this);
				alertDialogBuilder.setMessage(no_offers)
						.setCancelable(false)
						.setPositiveButton(ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.cancel();
									}
								});
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
				Log.i("JSON", "No json");
			}
			}catch (Exception e) {
				e.printStackTrace();
				alert.showAlertDialog(Notifications.this, internet_connection, connect, false);
			}
			super.onPostExecute(result);
		}			
	}
}
