/*
 * Shows a slide-out menu of the user's preferred categories and a list of offers for the chosen
 * category, fetched through Services in windows of five. On create it reads the user id, language
 * and coordinates from the session. If online, it starts smb_catTask, whose rows, when tapped,
 * reset paging and start IndCat_Task for that category. The two sort buttons set state and re-run
 * IndCat_Task for the current category, and scrolling to the list end advances the min/max window
 * and runs it again. The updated flag, cleared before a scroll-triggered request and set back when
 * IndCat_Task finishes, keeps scrolling from starting another request until the last one is done.
 */
package com.gr.offerdose;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gr.offerdose.helpers.AlertDialogManager;
import com.gr.offerdose.helpers.CLVAdapter;
import com.gr.offerdose.helpers.CatSMBAdapter;
import com.gr.offerdose.helpers.ConnectionDetector;
import com.gr.offerdose.helpers.SessionManager;
import com.gr.offerdose.services.Services;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Categories extends Activity 
{
	SlideHolder slide_holder;
	TextView category_id_tv,smb_heading,cat_sortby,sort_all,sort_pref;
	LinearLayout catll_dd;
	/**
	 * clicked is "yes" while the sort dropdown is hidden, so the next sortby call shows it. state
	 * is sent to the server as "1" for offers from preferred regions and "0" for nearby offers,
	 * starting at "1".
	 */
	String clicked,state="1";
	ListView offers_lv;
	/**
	 * Accumulates every offer row loaded so far; each page is appended, and it is cleared only
	 * when a new category or sort is chosen.
	 */
	ArrayList<HashMap<String, Object>> ofr_lv_hm;

	String categorytv_id,no_cat_items,ok,connect,internet_connection;
	ListView lv_cat;
	ArrayList<HashMap<String, Object>> cat_arraylist;
	SessionManager session;
	protected AlertDialogManager alert = new AlertDialogManager();
	protected ConnectionDetector cd;
	HashMap<String, String> user;
	String session_userid,session_lat,session_long,session_userlang;
	/**
	 * min and max bound the requested page of offers, five at a time. Offers_count is the server's
	 * total, used to stop paging, and scrolly is the first visible row to return to after the list
	 * is rebuilt.
	 */
	int min=0,max=5,Offers_count=0, scrolly=0;
	/**
	 * True when no scroll-triggered page request is pending; cleared before each such fetch and
	 * set back when IndCat_Task finishes or when the offline alert is dismissed.
	 */
	boolean updated = true;
 	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.cat_home_slider);
		
		clicked="yes"; // to toggle the sortby
		
		cd = new ConnectionDetector(getApplicationContext()); // check for connection

	    session = new SessionManager(getApplicationContext()); // Session class instance 
	    user = session.getUserDetails(); // get user details 
		session_userid = user.get("uid"); // get user id
		session_userlang = user.get("lang"); // get user language
		session_lat = user.get("smlatti");
	 	session_long = user.get("smlongi");
 		
 		lv_cat=(ListView)findViewById(R.id.offers_cat_lv);
 		cat_arraylist = new ArrayList<HashMap<String, Object>>();
 		ofr_lv_hm = new ArrayList<HashMap<String, Object>>();
 		
 		offers_lv=(ListView)findViewById(R.id.cat_lv);

		slide_holder = (SlideHolder) findViewById(R.id.cat_slide_holder);
		
		category_id_tv = (TextView) findViewById(R.id.indcat_lv_tv_id);
		smb_heading = (TextView) findViewById(R.id.smb_heading);
		catll_dd = (LinearLayout) findViewById(R.id.catll_dd);
		sort_all=(TextView) findViewById(R.id.cat_sortby_all);
		sort_pref=(TextView) findViewById(R.id.cat_sortby_preferences);
		cat_sortby=(TextView)findViewById(R.id.cat_sortby);

		
		slide_holder.setEnabled(false);
		
		// Language "1" selects English messages, and any other value selects the
		// alternative-language ones. They are set here as well because the offline alert below
		// needs them, and langchange only runs when a connection is found.
		if(session_userlang.equals("1"))
		 	{
			internet_connection ="Internet Connection Error";
			connect = "Please connect to working internet connection";
		 	}
		else
			{
			internet_connection = "Χωρίς σύνδεση στο Internet";
			connect = "Παρακαλώ συνδεθείτε στο Internet";
			}
 		
		// With no connection only the alert is shown; no listeners are attached and no data is
		// loaded.
		if (!cd.isConnectingToInternet()) 
	    {
	        alert.showAlertDialog(this,internet_connection, connect,false);
	    }
	    else
	    {
	    	new smb_catTask().execute("");//Async task to get preffered categories of the user
	    	
	    	slide_holder.toggleImmediately();//Slide hamburger menu
	    	
	    	
	    	sort_all.setOnClickListener(new OnClickListener() 
	   		{
	    	@Override
	   		public void onClick(View v) 
	   		{
	   			
	    		// Starts paging over from the first five offers and empties the list, so the new
	    		// sort's results replace the old ones rather than extend them. The request reuses
	    		// categorytv_id from the last menu tap.
	    		reset();
	    		ofr_lv_hm.clear();
				offers_lv.setVisibility(View.VISIBLE);
			
	   			clicked="yes";
	    		catll_dd.setVisibility(View.GONE);
	   		
   				sort_all.setBackgroundColor(getResources().getColor(R.color.yellow));
				sort_pref.setBackgroundColor(getResources().getColor(R.color.menugrey));
				
	    		state="0";
				new IndCat_Task().execute("");//Async task to get offers near the user's location
	   		
	   			
	   		  }
 	   		});
	   		sort_pref.setOnClickListener(new OnClickListener() 
	   		{
		   	@Override
		   	public void onClick(View v) 
		   	{
			   
		   		reset();
		   		ofr_lv_hm.clear();
		   		clicked="yes";
				catll_dd.setVisibility(View.GONE);
			
		    	sort_all.setBackgroundColor(getResources().getColor(R.color.menugrey));
				sort_pref.setBackgroundColor(getResources().getColor(R.color.yellow));
				
		    	// Same reset as the nearby button, but state "1" asks for offers from the regions
		    	// in the user's preferences.
		    	state="1";
		    	new IndCat_Task().execute("");//Async task to get offers from the regions in the user's preferences
		   		
			   		
		   		
		   	}
	   		});
	    	
	    	langchange(); // to change the language
	    	
	    	offers_lv.setOnScrollListener(new OnScrollListener() 
	    	{
	    	    @Override
	    	    public void onScrollStateChanged(AbsListView view, int scrollState)
	    	    {}
	    	 
	    	    @Override
	    	    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
	    	    {	    

	    	        // lastItem equals totalItemCount when the last row is on screen, e.g. first
	    	        // visible 3 plus 2 visible makes 5 of 5 rows.
	    	        int lastItem=firstVisibleItem+visibleItemCount;
	    	        // Load the next page when the end of the list is reached
	    	        if(lastItem == totalItemCount  && totalItemCount!=0 && max < Offers_count)
	    	        {
	    	        	try{
	    	            scrolly = firstVisibleItem;
	    	            Log.v("Scroll Item position", ""+scrolly);
	    	        	}
	    	        	catch(Exception e)
	    	        	{
	    	        		e.printStackTrace();
	    	        	}
	    	        	// Repeated onScroll calls while a page is loading fall through here, so
	    	        	// the same page is not requested twice.
	    	        	if(updated==true)
	    	        	{
	    	        	updated=false;
	    	        	
	    	        	Log.v("Yes",min+","+max);
	    	    	    // Advances the window by five: min 0, max 5 becomes min 5, max 10.
	    	    	    min = max;
	    	    	    max+= 5;
	    	    	    	    	    	    
	    	    	    if (!cd.isConnectingToInternet()) 
	    	    	    {
	    	    	        // The flag is restored only once the alert is dismissed, so scrolling
	    	    	        // cannot retry while the alert shows.
	    	    	        alert.showAlertDialog(Categories.this,"Internet Connection Error","Please connect to working Internet connection", false).setOnDismissListener(new DialogInterface.OnDismissListener() {
	    	    	        	public void onDismiss(DialogInterface dialog) {
	    	    	        		updated = true;
	    	    	        	}
	    	    	        });
	    	    	        // Nothing is fetched, so the window goes back for the next scroll
	    	    	        // once the alert is closed.
	    	    	        max = min;
	    	    	        min -= 5;
	    	    	    }
	    	    	    else
	    	    	    {

	    	    		new IndCat_Task().execute("");} //Async task to get offers
	    	    	    
	    	    	    } 
	    	        }
	    	    	
	    	    }
	    	});
	    	
	    }
	}
 
 	/**
 	 * Returns paging to the first window (0 to 5) and zeroes the total, so no further page loads
 	 * until a reply sets Offers_count again (5 < 0 is false).
 	 */
 	public void reset()// Reset values
 	{
 		min=0;
 		max=5;
 		scrolly=0;
 		Offers_count=0;
 	}
 	
	/**
	 * Toggles the sort dropdown, with clicked recording which way the next tap goes. The sort
	 * buttons set clicked to "yes" when they hide the dropdown, which keeps the two in step.
	 */
	public void sortby(View v) //display location based sorting
	{
		
		if(clicked.equals("yes"))
		  {
			 clicked="no";
			 catll_dd.setVisibility(View.VISIBLE);
		  }
		  else
		  {
			  clicked="yes";
			  catll_dd.setVisibility(View.GONE);
		  }
	}	
	
 	/**
 	 * Sets the dialog texts and menu labels in the session language. no_cat_items and ok are only
 	 * set here, so the empty-result dialog in IndCat_Task depends on this having run.
 	 */
 	public void langchange() // to change language during runtime
	{
	 	if(session_userlang.equals("1"))
	 	{
	 		internet_connection = "Internet Connection Error";
	        connect ="Please connect to working internet connection";
	        no_cat_items = "No items in this category";
	        ok = "Ok";
		 	smb_heading.setText("Categories");
		 	cat_sortby.setText("Location");
		 	sort_pref.setText("Regions from my preferences");
		 	sort_all.setText("Nearby");
	 	}
		else 
		{
			internet_connection ="Χωρίς σύνδεση στο Internet";
	        connect ="Παρακαλώ συνδεθείτε στο Internet";
	        no_cat_items = "Δεν υπάρχουν προσφορές σε αυτή την κατηγορία";
	        ok = "Εντάξει";
	        cat_sortby.setText("Περιοχή");
	        smb_heading.setText("Κατηγορίες");
	        sort_all.setText("Εδώ γύρω");
			sort_pref.setText("Περιοχές από τις ρυθμίσεις μου");
			}
	}
 	
 	/**
 	 * Fetches the user's preferred categories in the background and fills the menu list on the
 	 * main thread. Each row holds the name and a hidden category id that is read back on tap.
 	 */
 	public class smb_catTask extends AsyncTask<String, Void, Void>
	{
		String cat_json;
   		@Override
   		protected Void doInBackground(String... params) 
   		{
   			cat_json = Services.setPref_Cat(session_userid);// To get the preffered categories for the user
   			return null;
   		}
   		@Override
   		protected void onPostExecute(Void result) 
   		{					
	   		try 
   			{  						
		   		JSONObject obj = new JSONObject(cat_json);
				Log.i("Pref_cat", cat_json);
		   		
		   		// When error is true, or the reply cannot be parsed, the menu stays empty and
		   		// nothing is shown to the user.
		   		Boolean error = obj.getBoolean("error");
		   		if (!error) 
		   		{
					JSONArray jarry = obj.getJSONArray("Catogories_list");
					
					for (int h = 0; h < jarry.length(); h++) 
			   		{
						// Get jason items list
				   		JSONObject jobj1 = jarry.getJSONObject(h);
						
						// put the category data to a hash map to be used in list view

				   		HashMap<String, Object> prefCat_hash_map = new HashMap<String, Object>();

				   		prefCat_hash_map.put("Name", jobj1.getString("Name"));
				   		prefCat_hash_map.put("Category_id", jobj1.getString("Category_id"));
				   		
							
				   		cat_arraylist.add(prefCat_hash_map);

					   	String[] from = { "Name", "Category_id" };
						
					   	// The adapter and item listener are rebuilt on each pass, so after the
					   	// loop the list shows every category collected.
					   	CatSMBAdapter Adapter = new CatSMBAdapter(Categories.this, cat_arraylist, R.layout.smb_lv, from, 
							new int[] { R.id.indcat_lv_tv, R.id.indcat_lv_tv_id });
					   	lv_cat.setAdapter(Adapter);
					
						lv_cat.setOnItemClickListener(new OnItemClickListener() 
							  { 
								@Override
								public void onItemClick(AdapterView<?> parent, View view,int position, long id) 
								{
									
									reset();
									ofr_lv_hm.clear();

									// The id comes from the row's hidden text view rather than
									// from cat_arraylist.
									TextView catid_tv= (TextView) view.findViewById(R.id.indcat_lv_tv_id);
									categorytv_id = catid_tv.getText().toString();
								
									if (!cd.isConnectingToInternet()) 
								    {
								        alert.showAlertDialog(Categories.this,internet_connection, connect,false);
								    }
								    else
								    {								
										new IndCat_Task().execute("");// Get offers for the selected category
										slide_holder.toggle();//Close the hamburger menu
								    }
									
							  }});

			   		}
		   		} 
		   	}
			catch (Exception e) 
			{
			    e.printStackTrace();
			}
   		super.onPostExecute(result);
   		}
	}
	 
	/**
	 * Loads one page of offers for categorytv_id between min and max, with the session
	 * coordinates, and state choosing nearby or preferred regions. The reply is appended to
	 * ofr_lv_hm and the list is redrawn at scrolly.
	 */
	public class IndCat_Task extends AsyncTask<String, Void, Void>
	{
		String json;
   		@Override
   		protected Void doInBackground(String... params) 
   		{
	   		json = Services.setInd_cat(session_userid, categorytv_id,session_lat,session_long,state,String.valueOf(min),String.valueOf(max));
   			return null;
   		}
   		@Override
   		protected void onPostExecute(Void result) 
   		{					
   			try 
   			{  						
		   		offers_lv.setVisibility(View.VISIBLE);
	   			JSONObject jobj = new JSONObject(json);
				Log.i("ind cat", ""+json);
	
		   		Boolean error = jobj.getBoolean("error");
		   		jobj.getString("message");
	
		   		if (!error) 
		   		{
			   		// The total across all pages; the scroll listener keeps paging while max is
			   		// below it. A non-numeric value throws and ends up in the catch.
			   		Offers_count =Integer.parseInt(jobj.getString("Offers_count"));
	
					JSONArray jarry = jobj.getJSONArray("Offers_list");
					
					for (int h = 0; h < jarry.length(); h++) 
			   		{
						// Get jason items list
				   		JSONObject jobj1 = jarry.getJSONObject(h);
						
						// put the offer data to a hash map to be used in list view

				   		HashMap<String, Object> olv_hash_map = new HashMap<String, Object>();

				   		olv_hash_map.put("Offer_id", jobj1.getString("Offer_id"));
				   		olv_hash_map.put("Title", jobj1.getString("Title"));
				   		olv_hash_map.put("Category", jobj1.getString("Category"));
				   		olv_hash_map.put("Deal", jobj1.getString("Deal"));
				   		olv_hash_map.put("Type", jobj1.getString("Type"));
				   		olv_hash_map.put("Image", jobj1.getString("Image"));
				   		olv_hash_map.put("Distance", jobj1.getString("Distance"));
				   		olv_hash_map.put("Actual_price", jobj1.getString("Actual_price"));
				   		olv_hash_map.put("Offer_price", jobj1.getString("Offer_price"));
							
				   		ofr_lv_hm.add(olv_hash_map);
					   	String[] from = { "Offer_id", "Title", "Category","Type","Image","Distance","Actual_price","Offer_price" };

					   	
						CLVAdapter lvAdapter = new CLVAdapter(Categories.this, ofr_lv_hm,
 								R.layout.offers_listview, from, new int[] { R.id.offer_listview_image,R.id.listview_category, R.id.listview_distance ,
							R.id.listview_title ,R.id.listview_actual_price,R.id.listview_offer_price});
						offers_lv.setAdapter(lvAdapter);
						// Setting a new adapter starts the list at the top, so this returns the
						// view to the row that was first visible when paging began.
						offers_lv.setSelection(scrolly);
						
			   		}
		   		}
		   		else
		   		{
		   			// An error reply hides the list and shows the no-items dialog; its button
		   			// toggles the slide holder again so another category can be picked.
		   			offers_lv.setVisibility(View.GONE);
			   		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Categories.this);
					 
						// set dialog message
						alertDialogBuilder
							.setMessage(no_cat_items)
							.setCancelable(false)
							.setPositiveButton(ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int id) {
									// close the dialog and reopen the menu
									dialog.cancel();
									slide_holder.toggle();
								}
							  });
							 
							// create alert dialog
							AlertDialog alertDialog = alertDialogBuilder.create();
							 
							// show it
							alertDialog.show();
		   			
	
					Log.i("JSON", "No json");
	
		   		}
		   	} catch (Exception e) {
				e.printStackTrace();
				// A failed call or an unreadable reply loads nothing, so say so.
				alert.showAlertDialog(Categories.this,internet_connection, connect,false);
			}
		   	finally
		   	{
		   		// Runs after success, an error reply and a failure alike, so scrolling can trigger
		   		// the next page afterwards.
		   		updated=true;
		   		
		   	}
	   		super.onPostExecute(result);
   		}
	}

	/**
	 * The on-screen back control and the system back key both just close this screen.
	 */
	public void back(View v)
	{
		finish();
	}
	@Override
	public void onBackPressed() {
		finish();
	}
		
	/**
	 * Click handler that toggles the slide-out category menu.
	 */
	public void slide(View v) 
	{
		
	 slide_holder.toggle();
	}
	

}
