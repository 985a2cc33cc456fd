/*
 * Shows the details of one offer fetched from a server, lets the user share or open its links,
 * mark it as a favorite, and page through its store branches. onCreate reads the user's id,
 * language and coordinates from the session, binds the views and, when online, starts
 * Ind_ofrTask_new. That task fetches the offer for the current min/max window and
 * OfferIndividualDetails.getPid(), and its onPostExecute fills the views, wires the buttons and
 * appends branch rows to ofrs_lv_hm. A scroll listener on the branch list moves the window by 5
 * and fetches again while max is below branchs_count, with the flag updated preventing overlapping
 * pages.
 */
package com.gr.offerdose;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.gr.offerdose.beans.OfferIndividualDetails;
import com.gr.offerdose.helpers.AlertDialogManager;
import com.gr.offerdose.helpers.ConnectionDetector;
import com.gr.offerdose.helpers.ImageLoader;
import com.gr.offerdose.helpers.ODLVAdapter;
import com.gr.offerdose.helpers.SessionManager;
import com.gr.offerdose.services.Services;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fields are shared between onCreate, the scroll listener and the inner tasks, which read min, max
 * and session_userid on their background threads and write views and parsed values back on the UI
 * thread.
 */
public class Offers_details extends Activity {
	protected AlertDialogManager alert = new AlertDialogManager();
	protected ConnectionDetector cd;
	SessionManager session;
	HashMap<String, String> user;
	/**
	 * Filled once in onCreate from the session map keys "uid", "lang", "smlatti" and "smlongi";
	 * the coordinates become the start point of the navigate link.
	 */
	String session_userid,session_userlang,session_lat,session_long;
	ImageLoader img;
	
	TextView od_startdate, od_enddate, od_Title, od_storename,od_category, od_dist, od_actprice,od_discprice,od_bannertxt;
	 TextView description,od_navigate,od_websitetext;
	 ImageView od_bigiv,od_fb,od_twitter,od_gplus,od_gmail,od_weburl_iv;
	TextView od_addtofav,od_from,od_to,od_sharetxt,od_lookatstores;
	TextView  od_actprice_title,od_discprice_title;
	LinearLayout od_banner,od_ll_forhide,odll_price,od_ll_addtionallist;
	ScrollView od_scrview;
	RelativeLayout od_rl_location;
	WebView od_webveiw;
    private WebViewClient client;
	/**
	 * min and max bound the branch window sent with each request, starting at 0 to 5; each page
	 * moves both up by 5. branchs_count comes from the reply and stays 0 until a reply parses.
	 */
	int min=0,max=5,branchs_count=0;
	/**
	 * False while a page of branches is loading or the offline alert shows, so repeated scroll
	 * events at the list end move the window only once.
	 */
	boolean updated=true;
	/**
	 * Rows behind the branch list; each successful reply appends to it and nothing clears it, so
	 * pages accumulate.
	 */
	ArrayList<HashMap<String, Object>> ofrs_lv_hm;
	ODLVAdapter lvAdapter;
	ListView od_list_locations;
	/**
	 * The localized strings are set by langchange and read later by dialogs and the favorites
	 * button; Lati and Longi come from the reply and stay null until it is parsed.
	 */
	String connect,internet_connection,addfav,addedfav,no_det,ok,Lati,Longi;
	/**
	 * True while the favorites button shows the added state; it guards the button so only one add
	 * request is sent.
	 */
	Boolean addtofavstring;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both window calls come before setContentView, because a window feature must be requested
		// before content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.offer_details);
		img=new ImageLoader(this);
		cd = new ConnectionDetector(getApplicationContext());
		session = new SessionManager(getApplicationContext());
		user = session.getUserDetails();
		ofrs_lv_hm = new ArrayList<HashMap<String, Object>>();
		session_userid = user.get("uid");
		session_userlang = user.get("lang");
		session_lat=user.get("smlatti");
		session_long=user.get("smlongi");
		od_bigiv=(ImageView) findViewById(R.id.od_bigiv);
		
		od_startdate = (TextView) findViewById(R.id.od_startdate);
		od_enddate = (TextView) findViewById(R.id.od_enddate);
		od_Title = (TextView) findViewById(R.id.od_Title);
		od_category=(TextView)findViewById(R.id.od_category);
		od_storename = (TextView) findViewById(R.id.od_storename);
		od_dist = (TextView) findViewById(R.id.od_dist);
		od_actprice = (TextView) findViewById(R.id.od_actprice);
		od_discprice = (TextView) findViewById(R.id.od_discprice);
		od_bannertxt = (TextView) findViewById(R.id.od_bannertxt);
		od_navigate=(TextView)findViewById(R.id.od_navigate);
		 od_websitetext=(TextView)findViewById(R.id.od_websitetext);
		 od_lookatstores=(TextView)findViewById(R.id.od_lookatstores);
		od_banner = (LinearLayout) findViewById(R.id.odll_banner);
		odll_price = (LinearLayout) findViewById(R.id.odll_price);
		od_ll_forhide=(LinearLayout) findViewById(R.id.od_ll_forhide);
		// The details section stays hidden until onPostExecute makes it visible, so an offline
		// start shows no details.
		od_ll_forhide.setVisibility(View.GONE);
		od_weburl_iv=(ImageView) findViewById(R.id.od_weburl_iv);
		od_rl_location=(RelativeLayout) findViewById(R.id.od_rl_location);
		od_gmail=(ImageView) findViewById(R.id.od_gmail);
		od_scrview=(ScrollView) findViewById(R.id.od_scrview);
		od_fb=(ImageView) findViewById(R.id.od_fb);
		od_twitter=(ImageView) findViewById(R.id.od_twitter);
		od_gplus=(ImageView) findViewById(R.id.od_gplus);
		od_addtofav=(TextView) findViewById(R.id.od_addtofav);
		od_sharetxt=(TextView) findViewById(R.id.od_sharetxt);
		od_from=(TextView) findViewById(R.id.od_from);
		od_to=(TextView) findViewById(R.id.od_to);
		od_webveiw = (WebView) findViewById(R.id.od_webview);
		 // Any link tapped inside the description is handed to an external viewer through
		 // ACTION_VIEW, and returning true stops the web view from loading it itself.
		 client = new WebViewClient() {
		        public boolean shouldOverrideUrlLoading(WebView view, String url) {
		        	Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		    	     startActivity(i);
		        	
		            return true;
		        }
		    };
		     od_webveiw.setWebViewClient(client);
		 	od_webveiw.setVerticalScrollBarEnabled(false);

		description=(TextView) findViewById(R.id.od_description);
		od_list_locations = (ListView) findViewById(R.id.od_list_locations);
		//adapter for listviews
		String[] from = new String[] {
				"latitude","longitude","address","location","phone" };
		// Keys in from map by position to the row view ids, so latitude goes to od_lv_lat, address
		// to od_lv_addrs, location to od_lv_title and phone to od_lv_phn; the branch_id and image
		// keys stored in rows are not bound.
		lvAdapter = new ODLVAdapter(
				Offers_details.this, ofrs_lv_hm,R.layout.offer_details_lv, from, new int[] {
						R.id.od_lv_lat,R.id.od_lv_long,R.id.od_lv_addrs,R.id.od_lv_title,R.id.od_lv_phn });
		od_list_locations.setAdapter(lvAdapter);
		try {
			od_list_locations.setSelection(min);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		od_ll_addtionallist=(LinearLayout) findViewById(R.id.od_ll_addtionallist);
		addtofavstring=false;
		
		od_actprice_title=(TextView) findViewById(R.id.od_actprice_title);
		od_discprice_title=(TextView) findViewById(R.id.od_discprice_title);
		//language change
		if (session_userlang.equals("1")) {
			 internet_connection="Internet Connection Error";
			 connect="Please connect to working internet connection";
		}else
		{
			internet_connection="Χωρίς σύνδεση στο Internet";
			connect="Παρακαλώ συνδεθείτε στο Internet";
		}
		// When offline only the alert runs: no fetch, no langchange and no touch or scroll
		// listeners, so the labels keep their layout texts.
		if (!cd.isConnectingToInternet()) {
			
			alert.showAlertDialog(Offers_details.this,
					internet_connection,
					connect,
					false);
		} else {
			
		// The fetch starts before langchange, but its onPostExecute runs on the UI thread after
		// onCreate returns, so no_det, ok and the labels are set by then.
		new Ind_ofrTask_new().execute("");
		langchange();
		try {
		od_scrview=(ScrollView) findViewById(R.id.od_scrview);
		od_list_locations = (ListView) findViewById(R.id.od_list_locations);
	    
	    // Touching the scroll view lets it intercept touches again, while touching the list asks
	    // the parent not to intercept, so the list can scroll inside the scroll view and the page
	    // scrolls elsewhere.
	    od_scrview.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View arg0, MotionEvent arg1) {
				// Let the parent scroll view intercept touches again
                findViewById(R.id.od_list_locations).getParent().requestDisallowInterceptTouchEvent(false);
				return false;
			}
		});


	    
	    od_list_locations.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
               
                // Disallow the touch request for parent scroll on touch of child view
            	v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });	
		}catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		}
	    catch (Exception e) {
	    	e.printStackTrace();
	    }
		
		
		od_list_locations.setOnScrollListener(new OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// The list end is reached when the rows shown reach the total; for example first
				// visible 2, visible 3 and total 5 gives 5 equal to 5.
				int loadedItems = firstVisibleItem + visibleItemCount;
				if (((loadedItems == totalItemCount) && (totalItemCount != 0))) {
					// While branchs_count is still 0 (not yet loaded or unparsable), max 5 is
					// never below it, so no paging happens. Nor does it while a page loads.
					if (max < branchs_count && updated) {
						// With branchs_count 12 the window goes from 0 to 5 to 5 to 10, then to 10
						// to 15; after that 15 is not below 12 and paging stops.
						updated = false;
						min = max;
						max = max + 5;
						if (!cd.isConnectingToInternet()) {
							
							// This alert uses fixed English texts rather than the localized
							// strings.
							alert.showAlertDialog(Offers_details.this,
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
							// For example, a window moved to 5 to 10 returns to 0 to 5.
							min = min - 5;
						} else {
							// Load the next page of branches
							new Ind_ofrTask_new().execute("");
							new Ind_ofrTk().execute("");
						}
						
						
					}

				}
			}
		});
	}
		
	}
	
	/**
	 * Must run after the views are bound in onCreate; it underlines the from and to labels and
	 * sets every label and string the later dialogs and the favorites button read.
	 */
	public void langchange ()
	{ 
		od_from.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
		od_to.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
		
		if (session_userlang.equals("1")) {
			 internet_connection="Internet Connection Error";
			 connect="Please connect to working internet connection";
			 ok="Ok";
			 od_from.setText("From");
			 od_to.setText("To");
			     addfav="Add to favorites";
			     addedfav="Added to favorites";
			     no_det="No Details";
			     od_websitetext.setText("Website URL");
			     od_sharetxt.setText("Share");
			     od_addtofav.setText(addfav);
			     od_navigate.setText("Navigate");
			     description.setText("Description:");
			     od_actprice_title.setText("Actual Price:");
			     od_discprice_title.setText("Discount Price:");
			     od_lookatstores.setText("Look At Our Stores");

		}else
		{
			internet_connection="Χωρίς σύνδεση στο Internet";
			connect="Παρακαλώ συνδεθείτε στο Internet";
			ok="Εντάξει";
			od_from.setText("Από");
			od_to.setText("Μέχρι");
			addfav="Προσθήκη στα αγαπημένα";
			addedfav="Αποθηκεύτηκε στα αγαπημένα";
			no_det="Δεν υπάρχουν λεπτομέρειες";
			od_websitetext.setText("Ιστοσελίδα");
			od_sharetxt.setText("Μοιράσου");
			 od_addtofav.setText(addfav);
			 od_navigate.setText("Πλοήγηση");
			 description.setText("Περιγραφή:");
		     od_actprice_title.setText("Αρχική τιμή:");
		     od_discprice_title.setText("Τιμή προσφοράς:");
		     od_lookatstores.setText("Που θα το βρείτε");
		
		}
	}
	
	/**
	 * finish does not return early, so the favorites button is still reset to its green default
	 * text after it.
	 */
	public void back(View v)
	{
		this.finish();
		addtofavstring=false;
		od_addtofav.setBackgroundColor(getResources().getColor(
				R.color.mygreen));
		od_addtofav.setText(addfav);
	}
/**
 * Sets the list height to the sum of its row heights plus 100 and the dividers between rows, so
 * the list can show every row inside a scroll view. For example, three rows of 80 with a divider
 * of 2 give 240 + 100 + 4 = 344.
 */
public static void getListViewSize(ListView myListView) {
		
		ListAdapter myListAdapter = myListView.getAdapter();
		// A list with no adapter keeps its height.
		if (myListAdapter == null) {
			return;
		}
		//set listAdapter in loop for getting final size
		int totalHeight = 0;
		for (int size = 0; size < myListAdapter.getCount(); size++) {
			View listItem = myListAdapter.getView(size, null, myListView);
			
			// A measure spec of 0 is unspecified mode, so each row reports its natural height.
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}
		//set list height to fit all items
		ViewGroup.LayoutParams params = myListView.getLayoutParams();
		params.height = totalHeight+100 + (myListView.getDividerHeight() * (myListAdapter.getCount() - 1));
		myListView.setLayoutParams(params);
		// print height of adapter on log
		Log.i("height of listItem:", String.valueOf(totalHeight));
	
	}
	
	/**
	 * Opens the map screen with the offer's coordinates from the last reply; before a reply
	 * arrives both extras are null.
	 */
	public void map (View v)
	{
		Intent i = new Intent(getApplicationContext(),
				Offerdetails_Map.class);
		
		i.putExtra("newlat", Lati);
		i.putExtra("newlong", Longi);
		startActivity(i);
	}
	
	/**
	 * The parsed values are kept in fields because the click listeners set in onPostExecute read
	 * them when tapped.
	 */
	public class Ind_ofrTask_new extends AsyncTask<String, Void, Void> 
	{
		String Ofer_id,Store_name,Title,Description,Category,Favourite,Type,Image,Start_date,End_date,Actual_price,Offer_price,Address;
		String Discount,Website,Distance,facebook,twitter,google,Deal,indjson,storebranch;
		
		@Override
		protected void onPostExecute(Void result) {
				// Reset first so paging can resume even if the reply below fails to parse.
				updated=true;
				try {
					// The section becomes visible before parsing, so it shows even if the response
					// cannot be parsed. Any exception below leaves the screen partly filled, and
					// the catch says so.
					od_ll_forhide.setVisibility(View.VISIBLE);
					
					JSONObject jobj=new JSONObject(indjson);
					boolean error = jobj.getBoolean("error");
					if (!error) {
						JSONArray jarray_offerslist = jobj.getJSONArray("Offers_list");
						// Only the first entry of Offers_list is shown.
						JSONObject subobj = jarray_offerslist.getJSONObject(0);
						try {
							// A missing or non-numeric count leaves the previous value, which is 0
							// on the first reply and so keeps paging off.
							branchs_count=Integer.parseInt(subobj.getString("branchs_count"));
							
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						Ofer_id = subobj.getString("Offer_id");
						Store_name = subobj.getString("Store_name");
						Title = subobj.getString("Title");
						Description = subobj.getString("Description");
						Category = subobj.getString("Category");
						Favourite = subobj.getString("Favourite");
						Type = subobj.getString("Type");
						Image = subobj.getString("Image");
						Start_date = subobj.getString("Start_date");
						End_date = subobj.getString("End_date");
						Actual_price = subobj.getString("Actual_price");
						Discount = subobj.getString("Discount");
						Website = subobj.getString("Website");
						Lati = subobj.getString("Latitude");
						Longi = subobj.getString("Longitude");
						facebook = subobj.getString("facebook");
						twitter = subobj.getString("twitter");
						google = subobj.getString("google");
						Offer_price = subobj.getString("Offer_price");
						Distance = subobj.getString("Distance");
						Address = subobj.getString("Address");
						Deal = subobj.getString("Deal");
						storebranch=subobj.getString("store_branch");
						
						od_bigiv.setTag(Image);	
						img.DisplayImage(Image,od_bigiv);
						
						od_startdate.setText(Start_date);
						od_enddate.setText(End_date);
						od_Title.setText(Title);
						od_category.setText(Category);
						od_storename.setText(Store_name);
						
						od_dist.setText(Address);
						
						od_actprice.setText(Actual_price);
						od_discprice.setText(Offer_price);
						od_bannertxt.setText(Deal);
						
						
						// JavaScript is off and the description is rendered as HTML with no base
						// URL; its links go through the client set in onCreate.
						od_webveiw.getSettings().setJavaScriptEnabled(false);
						od_webveiw.loadDataWithBaseURL(null,Description, "text/html", "utf-8",null);
						
						od_weburl_iv.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(Website));
								startActivity(i);
							}
						});
						
						od_gmail.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								
								// The mailto address is empty, so the user picks a recipient; the
								// subject is the title and the body is the website.
								Intent emailIntent = new 
								        Intent(Intent.ACTION_SENDTO, 
								            Uri.fromParts("mailto","", null));
	
								emailIntent.putExtra(Intent.EXTRA_SUBJECT, Title);
								emailIntent.putExtra(Intent.EXTRA_TEXT, Website);
					
								startActivity(Intent.createChooser(emailIntent, "Complete action using"));
					
							}
						});
						
						od_fb.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(facebook));
								startActivity(i);
							}
						});
						

						od_twitter.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(twitter));
								startActivity(i);
							}
						});

						od_gplus.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(google));
								startActivity(i);
							}
						});

						// Type "1" shows the price block; any other value shows the deal banner
						// instead.
						if (Type.equals("1")) {
							//for price type
							od_banner.setVisibility(View.GONE);
							odll_price.setVisibility(View.VISIBLE);
						}else
						{
							//for deal type
							od_banner.setVisibility(View.VISIBLE);
							odll_price.setVisibility(View.GONE);
						}

						// "No" keeps the button's default state; any other value shows it as
						// already added, which also blocks the add tap.
						if (Favourite.equals("No")) {

							addtofavstring=false ;

						} 
						else {
							addtofavstring=true ;

							od_addtofav.setBackgroundColor(getResources().getColor(
									R.color.myblue));
							od_addtofav.setText(addedfav);
						}
						
						od_addtofav.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								
								// Only the first tap that is sent acts. The button switches to the
								// added state before the connectivity check and back when offline,
								// so a later tap can send it.
								if (!addtofavstring) {
									addtofavstring=true;
									od_addtofav.setBackgroundColor(getResources().getColor(
											R.color.myblue));
									od_addtofav.setText(addedfav);
									if (!cd.isConnectingToInternet()) {
										
										alert.showAlertDialog(Offers_details.this,
												internet_connection,
												connect,
												false);
										addtofavstring=false;
										od_addtofav.setBackgroundColor(getResources().getColor(
												R.color.mygreen));
										od_addtofav.setText(addfav);
									} else {
										// Call async task to add to favorites
										new Addtofav_Task().execute("");
									}
								}
								
							}
						});

						od_navigate.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// The route runs from the session coordinates to the offer's
								// coordinates, joined into the query as text.
								Intent intent = new Intent(Intent.ACTION_VIEW, 
										Uri.parse("http://maps.google.com/maps?saddr="+session_lat+","+session_long+"&daddr="+Lati+","+Longi));
								startActivity(intent);
							}
						});
						
						// A store_branch of "1" swaps the single location and navigate link for
						// the branch list; any other value hides the list.
						if (storebranch.equals("1")) {
							od_rl_location.setVisibility(View.GONE);
							od_navigate.setVisibility(View.GONE);
							od_ll_addtionallist.setVisibility(View.VISIBLE);
							JSONArray jarray_branchresult=subobj.getJSONArray("branch_result");
							// Each branch becomes one row; as each paged reply also passes through
							// here, its branches are appended after the earlier ones.
							for (int i = 0; i < jarray_branchresult.length(); i++) {
								subobj=jarray_branchresult.getJSONObject(i);
								HashMap<String, Object> od_hash_map=new HashMap<String, Object>();
								od_hash_map.put("latitude", subobj.getString("latitude"));
								od_hash_map.put("longitude", subobj.getString("longitude"));
								od_hash_map.put("location", subobj.getString("location"));
								od_hash_map.put("branch_id", subobj.getString("branch_id"));
								od_hash_map.put("image", subobj.getString("image"));
								od_hash_map.put("address", subobj.getString("address"));
								od_hash_map.put("location", subobj.getString("location"));
								od_hash_map.put("phone", subobj.getString("phone"));
								
								ofrs_lv_hm.add(od_hash_map);
							}
							
							
							
							lvAdapter.notifyDataSetChanged();
						
						}
						else{
							od_ll_addtionallist.setVisibility(View.GONE);
						}
						

					} else {
						// An error reply shows a dialog with the localized no-details text and an
						// ok button that only closes it.
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
								Offers_details.this);
 	 
 	// set dialog message
 	alertDialogBuilder
 		.setMessage(no_det)
 		.setCancelable(false)
 		.setPositiveButton(ok,new DialogInterface.OnClickListener() {
 			public void onClick(DialogInterface dialog,int id) {
 				dialog.cancel();
 			
 			}
 		});
 	
	
 	// create alert dialog
 	AlertDialog alertDialog = alertDialogBuilder.create();
 	
 	// show it
 	alertDialog.show();
					}
				} catch (Exception e) {
					e.printStackTrace();
					// A failed call or an unreadable reply leaves the screen empty, so say so.
					alert.showAlertDialog(Offers_details.this, internet_connection, connect, false);
				}
				
			super.onPostExecute(result);
		}
		
		@Override
		protected Void doInBackground(String... params) {
			// The reply is also saved to the session through setJSON_Map before onPostExecute
			// parses it.
			indjson=Services.setIndOfrDetails(session_userid, String.valueOf(min), String.valueOf(max), OfferIndividualDetails.getPid());
			session.setJSON_Map(indjson);
			return null;
		}

	}
	/**
	 * Fetches the same window through a second service call and keeps the reply in indjson; having
	 * no onPostExecute, it changes nothing on screen.
	 */
	public class Ind_ofrTk extends AsyncTask<String, Void, Void> 
	{
		String indjson;
		
		@Override
		protected Void doInBackground(String... params) {
			indjson=Services.setIndOfrDetails_new(session_userid, String.valueOf(min), String.valueOf(max), OfferIndividualDetails.getPid());
			
			return null;
		}

	}
	/**
	 * Sends the add-favorite request for the user and offer id; the reply is kept in favjson, and
	 * the button's state is set before the request rather than from the reply.
	 */
	public class Addtofav_Task extends AsyncTask<String, Void, Void> {
		String favjson;
		@Override
		protected Void doInBackground(String... params) {
			favjson=Services.SetFav(session_userid, OfferIndividualDetails.getPid());
			return null;
		}
	
}
}
