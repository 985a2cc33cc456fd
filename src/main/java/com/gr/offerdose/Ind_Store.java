/*
 * Shows the offers of one store and lets the user search within them. onCreate reads the user id,
 * language and location from the session and the store id from the launching intent. When online,
 * it starts Ind_Store_Task to load the full list. search() starts IndSearchTask for the typed
 * keyword, and emptying the search box loads the full list again. Both tasks fetch JSON on a
 * background thread through Services. On the UI thread they then rebuild the shared indstore_hm
 * rows behind the list view, so whichever task finishes last decides what is shown.
 */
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gr.offerdose.helpers.AlertDialogManager;
import com.gr.offerdose.helpers.ConnectionDetector;
import com.gr.offerdose.helpers.OLVAdapter;
import com.gr.offerdose.helpers.SessionManager;
import com.gr.offerdose.services.Services;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Ind_Store extends Activity
{
	
	protected AlertDialogManager alert = new AlertDialogManager();
	protected ConnectionDetector cd;
	/**
	 * Session details map, read here under the keys "uid", "lang", "smlatti", "smlongi" and, as a
	 * fallback for the store id, "sid".
	 */
	HashMap<String,String> user;
	SessionManager session;
	ListView indstore_lv;
	String store_id,session_userid,session_userlang,session_lat,session_long;
	String internet_connection,connect,searchkeyword,ok,no_offers;
	/**
	 * Row list shared by both tasks and held by whatever OLVAdapter is on the list view, so
	 * clearing it and notifying empties the visible list.
	 */
	ArrayList<HashMap<String,Object>> indstore_hm;
	TextView indstore_header_title;
	EditText indstore_search;
	ImageView indstore_headericon;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.ind_store);
		cd = new ConnectionDetector(getApplicationContext());
		
		session=new SessionManager(getApplicationContext()); 		
		user=session.getUserDetails();
		session_userid=user.get("uid");
		session_userlang=user.get("lang");
		session_lat=user.get("smlatti");
		session_long=user.get("smlongi");
		
		try
		{
			// If reading the extra throws, the catch branch takes the session's "sid" value as the
			// store id instead.
			store_id=getIntent().getStringExtra("item_id");
			Log.v("store_id", ""+store_id);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			store_id=user.get("sid");
			Log.v("store_id", ""+store_id);
		}
		
		indstore_hm=new ArrayList<HashMap<String,Object>>();
		indstore_lv=(ListView)findViewById(R.id.indstore_lv);
		indstore_header_title=(TextView)findViewById(R.id.indstore_header_title);
		indstore_search=(EditText)findViewById(R.id.istore_search);
		indstore_headericon=(ImageView)findViewById(R.id.indstore_headericon);
		
		// session_userlang must not be null. "1" selects English and every other value selects
		// Greek. The connection-error strings are needed here, before langchange() runs.
		if (session_userlang.equals("1"))
		{
			internet_connection="Internet Connection Error";
			connect="Please connect to working internet connection";
		}
		else
		{
			internet_connection="Χωρίς σύνδεση στο Internet";
			connect="Παρακαλώ συνδεθείτε στο Internet";
		}
		
		
		// Offline, only the alert is shown. No load is started and no watcher is attached, so the
		// list stays empty and emptying the search box does nothing.
		if(cd.isConnectingToInternet()==false)
		{
			alert.showAlertDialog(Ind_Store.this,internet_connection,connect,false);
		}
		else
		{
			new Ind_Store_Task().execute("");
			indstore_search.addTextChangedListener(new TextWatcher() 
			{
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
				public void beforeTextChanged(CharSequence s, int start,int count, int after) {}
				// Runs after every edit but acts only when the box becomes empty, for example
				// after deleting the last character. Reloading the full store list this way is how
				// the user leaves search results.
				public void afterTextChanged(Editable s) 
				{
					if (indstore_search.getText().toString().equals(""))
					{
						new Ind_Store_Task().execute("");
					}
				}
			});
		}
		// Runs offline too, so the search prompts have their texts.
		langchange();
	}
	
	/**
	 * Uses the same rule as onCreate: "1" gives English and any other value gives Greek. It also
	 * fills searchkeyword, ok and no_offers for the dialogs. Task results are delivered on the UI
	 * thread after onCreate returns, so these strings are set before any task dialog reads them.
	 */
	public void langchange() 
	{
		if (session_userlang.equals("1"))
		{
			internet_connection="Internet Connection Error";
			connect="Please connect to working internet connection";
			searchkeyword="Please enter keyword to search";
			ok="Ok";
			no_offers="No such offers found";
			indstore_search.setHint("Search...");
		}
		else
		{
			internet_connection="Χωρίς σύνδεση στο Internet";
			connect="Παρακαλώ συνδεθείτε στο Internet";
			ok="Εντάξει";
			searchkeyword="Εισάγετε τους όρους αναζήτησης";
			no_offers="Δεν βρέθηκαν τέτοιου είδους προσφορές";
			indstore_search.setHint("Αναζήτηση...");
		}
	}
	
	/**
	 * Takes a View so its signature fits a click handler; the view is ignored.
	 */
	public void back(View v)
	{
		finish();
	}
	
	public void hidekey(View v)
	{
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// With no view in focus there is no keyboard to hide.
		if(getCurrentFocus()!=null)
		{
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
	}
	
	/**
	 * Only an empty string counts as no keyword, so a single space is still sent as a search.
	 */
	public void search(View v)
	{
		if (!indstore_search.getText().toString().equals(""))	
		{
			if(cd.isConnectingToInternet()==false)
			{
				alert.showAlertDialog(Ind_Store.this,internet_connection,connect, false);
			}
			else
			{
				new IndSearchTask().execute("");	
			}
		}
		else
		{
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Ind_Store.this);
			alertDialogBuilder.setMessage(searchkeyword).setCancelable(false).setPositiveButton(ok,new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.cancel();
				}
			});
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		}	
	}
	
	/**
	 * Runs one keyword search in the current store at the session's location and shows the matches
	 * in place of the current rows.
	 */
	public class IndSearchTask extends AsyncTask<String, Void, Void> 
	{
		
		String indsearchjson;
		/**
		 * Read when the task object is created on the UI thread inside search(), so edits typed
		 * while the request runs do not change it.
		 */
		String keyword=indstore_search.getText().toString();
		
	 	protected Void doInBackground(String... params)
	    {
	 		// Runs off the UI thread. A null or unparsable result is handled by the catch in
	 		// onPostExecute.
	 		indsearchjson=Services.SetSearch_IndStore(session_userid, session_lat, session_long, keyword, store_id);
	 		return null;
	    }
	    
	    protected void onPostExecute(Void result)
	    {
	    	try
	    	{
	    		// The list is cleared first so the results replace the previous rows instead of
	    		// being appended to them, and the list view is told at once.
	    		indstore_hm.clear();
	    		if(indstore_lv.getAdapter()!=null) ((OLVAdapter)indstore_lv.getAdapter()).notifyDataSetChanged();
				JSONObject jobj=new JSONObject(indsearchjson);
				Boolean error=jobj.getBoolean("error");
				// With "error" false, each Offer_list entry becomes a row of nine string values.
				// If an entry lacks one of them, getString throws. For example, if the third entry
				// has no "Deal", two rows have already been added and shown before the connection
				// alert appears.
				if(!error)
				{
					String Store_name=jobj.getString("Store_name");
					indstore_header_title.setText(Store_name);
					JSONArray jarry=jobj.getJSONArray("Offer_list");
					for(int h=0;h<jarry.length();h++)
					{
						JSONObject jobj1=jarry.getJSONObject(h);
						HashMap<String, Object> olv_hash_map=new HashMap<String,Object>();
						olv_hash_map.put("Offer_id",jobj1.getString("Offer_id"));
						olv_hash_map.put("Title",jobj1.getString("Title"));
						olv_hash_map.put("Category",jobj1.getString("Category"));
						olv_hash_map.put("Type",jobj1.getString("Type"));
						olv_hash_map.put("Deal",jobj1.getString("Deal"));
						olv_hash_map.put("Image",jobj1.getString("Image"));
						olv_hash_map.put("Distance",jobj1.getString("Distance"));
						olv_hash_map.put("Actual_price",jobj1.getString("Actual_price"));
						olv_hash_map.put("Offer_price",jobj1.getString("Offer_price"));
						indstore_hm.add(olv_hash_map);
								
						String[] from={"Offer_id","Title","Category","Type","Image","Distance","Actual_price","Offer_price"};
						// The adapter is rebuilt and set after each row, so once the loop ends it
						// covers every row. With an empty Offer_list the loop never runs, and the
						// old adapter stays in place over the now-cleared list.
						OLVAdapter lvAdapter=new OLVAdapter(Ind_Store.this,indstore_hm,R.layout.offers_listview,from,new int[]{R.id.offer_listview_image,R.id.listview_category,R.id.listview_distance,R.id.listview_title,R.id.listview_offer_price,R.id.listview_type});
						indstore_lv.setAdapter(lvAdapter);
					}
				}
				else
				{
					// For a search, "error" true only shows no_offers. Closing it keeps the user
					// on this screen with an empty list, unlike the full-list load below.
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Ind_Store.this);
					alertDialogBuilder.setMessage(no_offers).setCancelable(false).setPositiveButton(ok,new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int id)
						{
							dialog.cancel();
						} 
					});
					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
				}
			} 
	    	catch (Exception e)
	    	{
	    		// A malformed or null response shows the connection error over the cleared list.
	    		e.printStackTrace();
	    		alert.showAlertDialog(Ind_Store.this,internet_connection,connect,false);
	    	}
	        super.onPostExecute(result);
	    } 
	}
	
	/**
	 * Loads every offer of the store. It runs on first open and again whenever the search box is
	 * emptied.
	 */
	public class Ind_Store_Task extends AsyncTask<String, Void, Void> 
	{
	 	String indstore_json;
	 	
	 	protected Void doInBackground(String... params) 
	    {
	 		indstore_json=Services.setInd_Store(session_userid, session_lat, session_long, store_id);
	 		return null;
	    }
	    
	    protected void onPostExecute(Void result)
	    {
	    	try
	    	{
				indstore_hm.clear();
				if(indstore_lv.getAdapter()!=null) ((OLVAdapter)indstore_lv.getAdapter()).notifyDataSetChanged();
				JSONObject jobj=new JSONObject(indstore_json);
				Boolean error=jobj.getBoolean("error");
				if(!error)
				{
					// The header icon becomes visible only after a successful store load; a search
					// never sets it.
					indstore_headericon.setVisibility(View.VISIBLE);
					String Store_name=jobj.getString("Store_name");
					indstore_header_title.setText(Store_name);
					JSONArray jarry=jobj.getJSONArray("Offer_list");
					for(int h=0;h<jarry.length();h++)
					{
						JSONObject jobj1=jarry.getJSONObject(h);
						HashMap<String, Object> olv_hash_map=new HashMap<String,Object>();
						olv_hash_map.put("Offer_id",jobj1.getString("Offer_id"));
						olv_hash_map.put("Title",jobj1.getString("Title"));
						olv_hash_map.put("Category",jobj1.getString("Category"));
						olv_hash_map.put("Deal",jobj1.getString("Deal"));
						olv_hash_map.put("Type",jobj1.getString("Type"));
						olv_hash_map.put("Image",jobj1.getString("Image"));
						olv_hash_map.put("Distance",jobj1.getString("Distance"));
						olv_hash_map.put("Actual_price",jobj1.getString("Actual_price"));
						olv_hash_map.put("Offer_price",jobj1.getString("Offer_price"));
						indstore_hm.add(olv_hash_map);
								
						String[] from={"Offer_id","Title","Category","Type","Image","Distance","Actual_price","Offer_price"};
						OLVAdapter lvAdapter=new OLVAdapter(Ind_Store.this,indstore_hm,R.layout.offers_listview,from,new int[]{R.id.offer_listview_image,R.id.listview_category,R.id.listview_distance,R.id.listview_title,R.id.listview_offer_price,R.id.listview_type});
						indstore_lv.setAdapter(lvAdapter);
					}
				}
				else
				{
					// When the store load reports an error, pressing OK also closes this screen,
					// since the store has nothing to show.
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Ind_Store.this);
					alertDialogBuilder.setMessage(no_offers).setCancelable(false).setPositiveButton(ok,new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int id)
						{
							dialog.cancel();
							finish();
						}
					});
					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
				}
			} 
	    	catch (Exception e)
	    	{
	    		e.printStackTrace();
	    		alert.showAlertDialog(Ind_Store.this,internet_connection,connect,false);
	    	}
	        super.onPostExecute(result);
	    } 
	}
}
