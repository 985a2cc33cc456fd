/*
 * Shows offers near the signed-in user as a paged list and shows stores as category-coloured map
 * markers, with a slide-out menu that leads to the app's other screens. onCreate reads the user
 * id, language and saved coordinates from the session, and if the device is online it starts
 * MapTask and the first page of Sortby_PrefTask and wires every listener. Paging depends on shared
 * fields: min and max form the window sent to the server, Offers_count holds the server total,
 * updated lets one page load at a time, and location_menu decides which task fetches the next
 * page. Listview_Task and Sortby_PrefTask append rows to ofr_lv_hm, while Search_Task replaces
 * them with every match for the keyword. The markers table maps each marker id to an image URL,
 * which InfoWindowAdapterMarker loads with Ion and caches in images.
 */
package com.gr.offerdose;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.gr.offerdose.helpers.AlertDialogManager;
import com.gr.offerdose.helpers.ConnectionDetector;
import com.gr.offerdose.helpers.OLVAdapter;
import com.gr.offerdose.helpers.SessionManager;
import com.gr.offerdose.services.Services;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

public class Offers extends FragmentActivity
{
	/**
	 * Checked before each request started from the UI; when it reports no connection, an alert is
	 * shown instead of a request.
	 */
	protected ConnectionDetector cd;
	protected AlertDialogManager alert = new AlertDialogManager();

	/**
	 * The session values are read once in onCreate and stay fixed while the activity lives. They
	 * come from the "uid", "lang", "smlatti" and "smlongi" keys of the user map.
	 */
	SessionManager session;
	/**
	 * session_userlang "1" selects English text and any other value selects Greek. session_lat and
	 * session_long are sent as strings with every service call, and MapTask parses them as doubles
	 * to centre the camera.
	 */
	String session_lat, session_long, session_userlang, session_userid;
	HashMap<String, String> user;
	private GoogleMap mMap;
	ListView offers_lv;
	/**
	 * The item window [min, max) sent to the server, one page of 5 at a time. It starts at 0..5,
	 * and each page moves it forward: 0..5, then 5..10, then 10..15.
	 */
	int min = 0, max = 5;
	ProgressDialog pd;
	LinearLayout offerll_dd, offerll_search, ll_list, ll_map, ll_gmaps, ll_smb;
	/**
	 * "yes" means the sort dropdown is hidden, so the next tap opens it. "no" means the dropdown
	 * is open.
	 */
	String clicked;
	// Marker id -> store image URL
	private Hashtable<String, String> markers;
	// Marker id -> store image, once loaded
	private Hashtable<String, Bitmap> images = new Hashtable<String, Bitmap>();
	LocationManager locationManager;
	/**
	 * "pref" or "all". It selects the task the scroll listener starts for the next page. It starts
	 * as "pref" to match the Sortby_PrefTask that onCreate runs first.
	 */
	String location_menu = "pref";
	SlideHolder slide_holder;
	TextView map_nav_text, list_nav_txt, offer_sortbytext, sort_all, sort_pref,
			smb_header, smb_offers, smb_stores, smb_fav, smb_logout, smb_cat,
			smb_noti, smb_pref;
	ImageView map_nav_icon, list_nav_icon;
	EditText search;
	/**
	 * Offers_count holds the server's total. The list and search tasks set it, and the sort menus
	 * reset it to 0.
	 */
	int scrolly = 0, Offers_count = 0;
	/**
	 * hide is true while the map is shown. offerll_main then leaves the dropdown and keyboard
	 * alone.
	 */
	boolean updated = true, hide;
	ArrayList<HashMap<String, Object>> nearByArraylist;
	/**
	 * Rows for the offers list, shared by all three list tasks. Each task builds its adapter over
	 * this same list, so clearing it empties what a later adapter shows.
	 */
	ArrayList<HashMap<String, Object>> ofr_lv_hm;
	/**
	 * These strings are filled by langchange in the user's language and are used by alerts and
	 * dialogs built later.
	 */
	String internet_connection, connect, no_items, logout, yes, ok, no,
			searchkeyword, no_off;
	Thread t;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView. Otherwise the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.home_slider);
		// Called before MapTask starts because MapTask draws on mMap.
		setUpMapIfNeeded();

		clicked = "yes";
		hide = false;
		ofr_lv_hm = new ArrayList<HashMap<String, Object>>();

		offers_lv = (ListView) findViewById(R.id.offer_listview);
		cd = new ConnectionDetector(getApplicationContext());
		session = new SessionManager(getApplicationContext());
		user = session.getUserDetails();
		session_userid = user.get("uid");
		session_userlang = user.get("lang");
		session_lat = user.get("smlatti");
		session_long = user.get("smlongi");
		ll_list = (LinearLayout) findViewById(R.id.offerll_list);
		ll_map = (LinearLayout) findViewById(R.id.offerll_map);
		ll_smb = (LinearLayout) findViewById(R.id.slideicons_ll);
		offerll_dd = (LinearLayout) findViewById(R.id.offerll_dd);
		ll_gmaps = (LinearLayout) findViewById(R.id.ll_map);
		// The map container starts hidden, so the screen opens in list mode.
		ll_gmaps.setVisibility(View.GONE);
		offerll_search = (LinearLayout) findViewById(R.id.offerll_search);
		map_nav_text = (TextView) findViewById(R.id.offer_mapviewtext);
		list_nav_txt = (TextView) findViewById(R.id.offer_listviewtext);
		smb_header = (TextView) findViewById(R.id.smb_heading);
		search = (EditText) findViewById(R.id.offer_search);
		map_nav_icon = (ImageView) findViewById(R.id.offer_mapviewicon);
		list_nav_icon = (ImageView) findViewById(R.id.offer_listviewicon);
	
		slide_holder = (SlideHolder) findViewById(R.id.slide_holder);
		slide_holder.setEnabled(false);
		smb_offers = (TextView) findViewById(R.id.smb_offers);
		smb_cat = (TextView) findViewById(R.id.smb_cat);
		smb_fav = (TextView) findViewById(R.id.smb_fav);
		smb_logout = (TextView) findViewById(R.id.smb_logoout);
		smb_noti = (TextView) findViewById(R.id.smb_noti);
		smb_pref = (TextView) findViewById(R.id.smb_pref);
		smb_stores = (TextView) findViewById(R.id.smb_stores);
		sort_all = (TextView) findViewById(R.id.offer_sortby_all);
		sort_pref = (TextView) findViewById(R.id.offer_sortby_preferences);
		offer_sortbytext = (TextView) findViewById(R.id.offer_sortbytext);
		markers = new Hashtable<String, String>();
		locationManager = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);

		nearByArraylist = new ArrayList<HashMap<String, Object>>();
		Log.v("", session_userlang);
		// Only the two offline texts are needed before the connection check. langchange sets them
		// again, together with the other strings, when the device is online.
		if (session_userlang.equals("1"))
		{

			internet_connection = "Internet Connection Error";
			connect = "Please connect to working internet connection";

		} else
		{
			internet_connection = "Χωρίς σύνδεση στο Internet";
			connect = "Παρακαλώ συνδεθείτε στο Internet";

		}
		// When offline, only the alert is shown. No task starts and no menu, sort, search or
		// scroll listener is attached during this run of onCreate.
		if (!cd.isConnectingToInternet())
		{
			alert.showAlertDialog(Offers.this, internet_connection, connect,
					false);

		} else
		{

			// The map and the first page of the preference list load at the same time. Each task
			// works on different views.
			new MapTask().execute("");
			new Sortby_PrefTask().execute("");

			// This toggle follows the same rule as sortby(View). Both flip clicked between "yes"
			// and "no".
			offer_sortbytext.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (clicked.equals("yes"))
					{
						offerll_dd.setVisibility(View.VISIBLE);
						clicked = "no";
					} else
					{
						clicked = "yes";
						offerll_dd.setVisibility(View.GONE);
					}
				}
			});
			// Nearby sort: nearby() switches paging to Listview_Task and reloads from the first
			// page.
			sort_all.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					offers_lv.setVisibility(View.VISIBLE);
					clicked = "yes";
					offerll_dd.setVisibility(View.GONE);
					sort_all.setBackgroundColor(getResources().getColor(
							R.color.yellow));
					sort_pref.setBackgroundColor(getResources().getColor(
							R.color.menugrey));
					nearby();
				}
			});
			sort_pref.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					// The window, the total and the list are reset before the new first page is
					// requested. With Offers_count at 0, a scroll event that fires before the
					// reply cannot request page two. scrolly is not reset here, unlike in
					// nearby().
					Offers_count = min = 0;
					max = 5;
					clicked = "yes";
					location_menu = "pref";
					ofr_lv_hm.clear();
					new Sortby_PrefTask().execute("");
					offerll_dd.setVisibility(View.GONE);
					sort_all.setBackgroundColor(getResources().getColor(
							R.color.menugrey));
					sort_pref.setBackgroundColor(getResources().getColor(
							R.color.yellow));
				}
			});

			
			// Each menu entry closes the slide menu first, then opens its screen on top of this
			// one.
			smb_cat.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					slide_holder.toggle();
					Intent i = new Intent(getApplicationContext(),
							Categories.class);
					startActivity(i);
				}
			});
			smb_fav.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					slide_holder.toggle();
					Intent i = new Intent(getApplicationContext(),
							Favorites.class);
					startActivity(i);
				}
			});
			smb_logout.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					slide_holder.toggle();
					AlertDialog.Builder builder = new AlertDialog.Builder(
							Offers.this);
					// The logout, yes and no texts are filled by langchange, which runs later in
					// onCreate but before any tap can reach this listener.
					builder.setMessage(logout).setCancelable(false)
							.setPositiveButton(yes,
									new DialogInterface.OnClickListener()
									{
										public void onClick(
												DialogInterface dialog, int id)
										{
											// The session is logged out, this activity is
											// finished, and Login is started.
											session.logoutUser();
											finish();
											Intent i = new Intent(Offers.this,
													Login.class);
											startActivity(i);
										}
									})
							.setNegativeButton(no,
									new DialogInterface.OnClickListener()
									{
										public void onClick(
												DialogInterface dialog, int id)
										{
											dialog.cancel();
										}
									});
					AlertDialog alert = builder.create();
					alert.show();
				}
			});
			smb_noti.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					slide_holder.toggle();
					Intent i = new Intent(getApplicationContext(),
							Notifications.class);
					startActivity(i);
				}
			});
			smb_pref.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					slide_holder.toggle();
					// Unlike the other menu entries, Preferences finishes this activity before it
					// starts.
					finish();
					Intent i = new Intent(getApplicationContext(),
							Preferences.class);
					startActivity(i);
				}
			});
			smb_stores.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					slide_holder.toggle();
					Intent i = new Intent(getApplicationContext(),
							Stores.class);
					startActivity(i);
				}
			});
			View toggleView = findViewById(R.id.home_menu_iv);
			toggleView.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					slide_holder.toggle();
				}
			});
			
			
			// Only afterTextChanged acts. The other two callbacks are empty because the
			// TextWatcher interface requires them.
			search.addTextChangedListener(new TextWatcher()
			{
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count)
				{
					
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after)
				{
					
				}
				
				@Override
				public void afterTextChanged(Editable s)
				{
					// Reload the nearby list from its first page once the search box is cleared
					if(search.getText().toString().equals(""))
					{
						nearby();
					}
					
				}
			});
			// langchange runs after all the findViewById calls because it sets text on those
			// views.
			langchange();
			offers_lv
					.setOnScrollListener(new AbsListView.OnScrollListener()
					{

						@Override
						public void onScrollStateChanged(AbsListView view,
								int scrollState)
						{
						}

						@Override
						public void onScroll(AbsListView view,
								int firstVisibleItem, int visibleItemCount,
								int totalItemCount)
						{
							// Example: with 3 as the first visible row and 4 rows visible,
							// lastItem is 7. When the adapter holds 7 rows, the last row is on
							// screen.
							final int lastItem = firstVisibleItem
									+ visibleItemCount;

							// Load the next page of 5 when the end of the list is reached
							if (lastItem == totalItemCount
									&& totalItemCount != 0
									&& max < Offers_count)
							{
								try
								{
									// The list is rebuilt with a new adapter when the page
									// arrives. The task then calls setSelection(scrolly) to return
									// the user to this row instead of the top.
									scrolly = firstVisibleItem;
									Log.v("Scroll Item position", ""
											+ scrolly);
								} catch (Exception e)
								{
									e.printStackTrace();
								}

								// The updated flag lets only one page request run at a time. It is
								// cleared here and set back in the finally block of Listview_Task
								// or Sortby_PrefTask, or when the offline alert closes, so onScroll events
								// that fire while a page loads are ignored.
								if (updated)
								{
									{
										updated = false;
										Log.v("Yes", min + "," + max);

										// Moves the window one page forward, for example from 0..5
										// to 5..10, before the task reads min and max.
										min = max;
										max = max + 5;

										if (!cd.isConnectingToInternet())
										{
											alert.showAlertDialog(
													Offers.this,
													"Internet Connection Error",
													"Please connect to working Internet connection",
													false).setOnDismissListener(new DialogInterface.OnDismissListener() {
														public void onDismiss(DialogInterface dialog) {
															updated = true;
														}
													});
											// No page is fetched, so the window goes back and the
											// next scroll, once the alert is closed, asks for the
											// same page.
											max = min;
											min = min - 5;

										} else
										{

											// The task must match the list already shown. "all"
											// pages come from the nearby service and anything else
											// from the preference service.
											if (location_menu.equals("all"))
											{

												new Listview_Task().execute("");
											} else
											{

												new Sortby_PrefTask()
														.execute("");
											}
										}
									}
								}
							}
						}
					});
		}

	}

	/**
	 * Sets the window back to the first page and the scroll target back to the top row. It does
	 * not touch the rows, so callers clear ofr_lv_hm themselves.
	 */
	public void reset()
	{
		min = 0;
		max = 5;
		scrolly = 0;
	}

	/**
	 * Loads the nearby ("all") list from its first page: the Nearby sort, an emptied search box and
	 * a search with no match. Offers_count is zeroed, so scrolling cannot request more until the
	 * task sets a new total, and the list is cleared first because Listview_Task appends to
	 * ofr_lv_hm rather than replacing it.
	 */
	void nearby()
	{
		location_menu = "all";
		Offers_count = 0;
		reset();
		ofr_lv_hm.clear();
		new Listview_Task().execute("");
	}

	/**
	 * Sets every dialog string and view label in one of two languages. The choice rests only on
	 * whether session_userlang equals "1". The views must already be found, and the strings must
	 * be set before any dialog that uses them is built.
	 */
	public void langchange()
	{
		if (session_userlang.equals("1"))
		{
			internet_connection = "Internet Connection Error";
			connect = "Please connect to working internet connection";
			logout = "Do you want to logout ?";
			searchkeyword = "Please enter keyword to search";
			ok = "Ok";
			yes = "Yes";
			no = "No";
			no_off = "No such offers found";
			no_items = "No items Found";
			search.setHint("Search...");
			offer_sortbytext.setText("Location");
			list_nav_txt.setText("ListView");
			map_nav_text.setText("MapView");
			smb_offers.setText("Offers");
			smb_cat.setText("Categories");
			smb_fav.setText("Favorites");
			smb_logout.setText("LogOut");
			smb_noti.setText("Notifications");
			smb_pref.setText("Preferences");
			smb_stores.setText("Stores");
			sort_pref.setText("Regions from my preferences");
			sort_all.setText("Nearby");

		} else
		{

			internet_connection = "Χωρίς σύνδεση στο Internet";
			connect = "Παρακαλώ συνδεθείτε στο Internet";
			logout = "Θέλετε να αποσυνδεθείτε;";
			searchkeyword = "Εισάγετε τους όρους αναζήτησης";
			ok = "Εντάξει";
			yes = "Ναι";
			no = "Οχι";
			no_off = "Δεν βρέθηκαν τέτοιου είδους προσφορές";
			no_items = "Δεν βρέθηκε";
			search.setHint("Αναζήτηση...");
			offer_sortbytext.setText("Περιοχή");
			list_nav_txt.setText("Λίστα");
			map_nav_text.setText("Χάρτης");
			smb_offers.setText("Προσφορές");
			smb_cat.setText("Κατηγορίες");
			sort_all.setText("Εδώ γύρω");
			smb_fav.setText("Αγαπημένα");
			smb_logout.setText("Αποσύνδεση");
			smb_noti.setText("Ειδοποιήσεις");
			smb_pref.setText("Ρυθμίσεις");
			smb_stores.setText("Καταστήματα");
			sort_pref.setText("Περιοχές από τις ρυθμίσεις μου");
		}
	}

	/**
	 * The map is checked again on each resume. On the first call the map is fetched, and on later
	 * calls the my-location layer is turned on.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		setUpMapIfNeeded();
	}

	/**
	 * On the first call the map is taken from the R.id.map fragment. When getMap returns null,
	 * mMap stays null and the next call tries again. Once mMap is set, each later call turns on
	 * the my-location layer.
	 */
	private void setUpMapIfNeeded()
	{
		if (mMap != null)
		{

			mMap.setMyLocationEnabled(true);
		} else
		{
			mMap = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map)).getMap();
			if (mMap == null)
			{

			}
		}
	}

	/**
	 * Fetches the store list on a worker thread, then hands all parsing and marker drawing to the
	 * UI thread, because GoogleMap objects must be used on the main thread. doInBackground returns
	 * as soon as the Runnable is posted, so the map may fill after the task has finished.
	 */
	public class MapTask extends AsyncTask<String, Void, Void>
	{
		String mapjson;

		protected Void doInBackground(String... params)
		{

			mapjson = Services.setMaps(session_userid, session_lat,
					session_long);
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						// Clearing the map first removes the markers of an earlier run before new
						// ones are added.
						nearByArraylist.clear();
						mMap.clear();
						JSONObject jobj = new JSONObject(mapjson);
						boolean error = jobj.getBoolean("error");
						Log.i("mapjson", "" + mapjson);
						if (!error)
						{
							JSONArray jarry = jobj.getJSONArray("Stores_list");

							// Each store in Stores_list gets a marker at its own coordinates. A
							// store whose store_branch is "1" also gets one marker per branch.
							for (int h = 0; h < jarry.length(); h++)
							{
								JSONObject jobj1 = jarry.getJSONObject(h);
								HashMap<String, Object> map_hash_map = new HashMap<String, Object>();
								map_hash_map.put("Store_id",
										jobj1.getString("Store_id"));

								String Store_id = jobj1.getString("Store_id");
								String Store_name = jobj1
										.getString("Store_name");
								int cat_id = Integer.parseInt(jobj1
										.getString("Category_id"));
								String storebranch = jobj1
										.getString("store_branch");

								double latit = Double.parseDouble(jobj1
										.getString("Latitude"));
								double longit = Double.parseDouble(jobj1
										.getString("Longitude"));
								// The camera centres on the user's session position at zoom 14,
								// not on the store. The same animation runs again for each store,
								// with the same target each time.
								LatLng agentLocationCoordinates = new LatLng(
										Double.valueOf(session_lat),
										Double.valueOf(session_long));
								CameraUpdate agentLocation = CameraUpdateFactory
										.newLatLngZoom(
												agentLocationCoordinates, 14);
								mMap.animateCamera(agentLocation);

								Marker myMarker = mMap.addMarker(new MarkerOptions().position(new LatLng(latit,longit))
										.title(Store_name).snippet(Store_id));
								Log.v("catid", cat_id+"");
								// The category id selects the marker icon. Ids 6, 34 and 35, and
								// any id not listed, get the cart icon. A Category_id that is not
								// an integer throws NumberFormatException, which stops the loop.
								switch (cat_id)
								{
								case 3:
									myMarker.setIcon(BitmapDescriptorFactory
											.fromResource(R.drawable.airplane));
									break;
								case 4:
									myMarker.setIcon(BitmapDescriptorFactory
											.fromResource(R.drawable.beauty));
									break;
								case 5:
									myMarker.setIcon(BitmapDescriptorFactory
											.fromResource(R.drawable.fashion));
									break;
								case 6:
									myMarker.setIcon(BitmapDescriptorFactory
											.fromResource(R.drawable.cart));
									break;
								case 7:
									myMarker.setIcon(BitmapDescriptorFactory
											.fromResource(R.drawable.sports));
									break;
								case 8:
									myMarker.setIcon(BitmapDescriptorFactory
											.fromResource(R.drawable.toys));
									break;
								case 9:
									myMarker.setIcon(BitmapDescriptorFactory
											.fromResource(R.drawable.home));
									break;
								case 10:
									myMarker.setIcon(BitmapDescriptorFactory
											.fromResource(R.drawable.electronics));
									break;
								case 11:
									myMarker.setIcon(BitmapDescriptorFactory
											.fromResource(R.drawable.mobile));
									break;
								case 23:
									myMarker.setIcon(BitmapDescriptorFactory
											.fromResource(R.drawable.car));
									break;
								case 25:
									myMarker.setIcon(BitmapDescriptorFactory
											.fromResource(R.drawable.food));
									break;
								case 34:
									myMarker.setIcon(BitmapDescriptorFactory
											.fromResource(R.drawable.cart));
									break;
								case 35:
									myMarker.setIcon(BitmapDescriptorFactory
											.fromResource(R.drawable.cart));
									break;
								 default:
									 myMarker.setIcon(BitmapDescriptorFactory
												.fromResource(R.drawable.cart));
									 break;
								}

								// The marker id is the key the info window adapter uses later to
								// find the store image URL.
								markers.put(myMarker.getId(), jobj1.getString(
										"Image"));

								

								// Add a marker for every branch of the store
								if (storebranch.equals("1"))
								{
									// Branch markers reuse the store's name, id snippet, category
									// icon and image URL, so tapping any of them opens the same
									// store.
									JSONArray branchresult = jobj1
											.getJSONArray("branch_result");
									for (int i = 0; i < branchresult.length(); i++)
									{
										JSONObject subobj = branchresult
												.getJSONObject(i);

										Double sublat = Double
												.parseDouble(subobj
														.getString("latitude"));
										Double sublong = Double
												.parseDouble(subobj
														.getString("longitude"));

										 myMarker = mMap.addMarker(new MarkerOptions().position(new LatLng(sublat,sublong)).title(Store_name).snippet(Store_id));
										 switch (cat_id)
											{
											case 3:
												myMarker.setIcon(BitmapDescriptorFactory
														.fromResource(R.drawable.airplane));
												break;
											case 4:
												myMarker.setIcon(BitmapDescriptorFactory
														.fromResource(R.drawable.beauty));
												break;
											case 5:
												myMarker.setIcon(BitmapDescriptorFactory
														.fromResource(R.drawable.fashion));
												break;
											case 6:
												myMarker.setIcon(BitmapDescriptorFactory
														.fromResource(R.drawable.cart));
												break;
											case 7:
												myMarker.setIcon(BitmapDescriptorFactory
														.fromResource(R.drawable.sports));
												break;
											case 8:
												myMarker.setIcon(BitmapDescriptorFactory
														.fromResource(R.drawable.toys));
												break;
											case 9:
												myMarker.setIcon(BitmapDescriptorFactory
														.fromResource(R.drawable.home));
												break;
											case 10:
												myMarker.setIcon(BitmapDescriptorFactory
														.fromResource(R.drawable.electronics));
												break;
											case 11:
												myMarker.setIcon(BitmapDescriptorFactory
														.fromResource(R.drawable.mobile));
												break;
											case 23:
												myMarker.setIcon(BitmapDescriptorFactory
														.fromResource(R.drawable.car));
												break;
											case 25:
												myMarker.setIcon(BitmapDescriptorFactory
														.fromResource(R.drawable.food));
												break;
											case 34:
												myMarker.setIcon(BitmapDescriptorFactory
														.fromResource(R.drawable.cart));
												break;
											case 35:
												myMarker.setIcon(BitmapDescriptorFactory
														.fromResource(R.drawable.cart));
												break;
											 default:
												 myMarker.setIcon(BitmapDescriptorFactory
															.fromResource(R.drawable.cart));
												 break;
											}

										 markers.put(myMarker.getId(), jobj1.getString(
													"Image"));
										
									}
								}

								// Setting the listener inside the loop replaces it for each store,
								// so one listener handles all markers. Returning false keeps the
								// default behaviour, so the camera moves to the marker and its
								// info window opens, and the window uses the adapter set just
								// before.
								mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener()
								{

									@Override
									public boolean onMarkerClick(Marker markr)
									{
										Log.v("marker clicked", ""
												+ markr.getSnippet()
														.toString());
										mMap.setInfoWindowAdapter(new InfoWindowAdapterMarker(Offers.this));
										return false;
									}
								});

								// The snippet holds Store_id, which is passed to Ind_Store as
								// "item_id".
								mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener()
								{

									@Override
									public void onInfoWindowClick(Marker m)
									{
										Log.i("mid", "" + m.getSnippet().toString());
										Intent i1 = new Intent(getApplicationContext(),Ind_Store.class);
										i1.putExtra("item_id",m.getSnippet().toString());
										startActivity(i1);
									}
								});
							}
						}
					} catch (Exception e)
					{
						// An error in any store stops the loop. Markers already added stay on the
						// map.
						e.printStackTrace();
					}
				}
			});

			return null;
		}
		
	}

	
	/**
	 * Builds the popup shown for a tapped marker. Returning null from getInfoWindow keeps the
	 * default window frame and puts the view from getInfoContents inside it.
	 */
	public class InfoWindowAdapterMarker implements GoogleMap.InfoWindowAdapter
	{
		private Context mContext;
		public InfoWindowAdapterMarker(Context context)
		{
			mContext = context;
		}

		@Override
		public View getInfoWindow(Marker marker)
		{
			return null;
		}

		@Override
		public View getInfoContents(final Marker marker)
		{
			View popUp = ((LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.taphere, null);
			TextView popUpTitle = (TextView) popUp
					.findViewById(R.id.taphere_location_tv);
			TextView popUpPostid = (TextView) popUp
					.findViewById(R.id.taphere_post_id_tv);

			ImageView popUpImage = (ImageView) popUp
					.findViewById(R.id.taphere_iv);
			Log.i("markerv title", "" + marker.getTitle().toString());
			Log.i("markerv snippet", "" + marker.getSnippet().toString());
			popUpTitle.setText(marker.getTitle()); 
			popUpPostid.setText(marker.getSnippet());
			// Branch markers store the same URL as their store, so every marker of one store shows
			// the same image.
			String imagePath = markers.get(marker.getId());
			Log.i("marker imagePath url ", "image url is: " + imagePath);
			// The info window is drawn once as a still image, so the image is loaded off the UI
			// thread and the window is drawn again, if still open, when it arrives. If loading
			// fails, the window shows without an image.
			if (images.containsKey(marker.getId()))
			{
				popUpImage.setImageBitmap(images.get(marker.getId()));
			} else
			{
				Ion.with(Offers.this).load(imagePath).asBitmap().setCallback(new FutureCallback<Bitmap>()
				{
					@Override
					public void onCompleted(Exception e, Bitmap result)
					{
						if (e != null)
						{
							e.printStackTrace();
						} else
						{
							// The bitmap is cached under the marker id. showInfoWindow calls
							// getInfoContents again, which now takes the cached branch and shows
							// the image.
							images.put(marker.getId(), result);
							if (marker.isInfoWindowShown())
							{
								marker.showInfoWindow();
							}
						}
					}
				});
			}
			return popUp;
		}
	}

	/**
	 * Switches to list mode. The search bar and list are shown, the map is hidden, and the
	 * list/map header colours and icons swap. Setting hide to false lets offerll_main close the
	 * dropdown again.
	 */
	public void ListViewIcon(View v)
	{
		hide = false;
		offerll_search.setVisibility(View.VISIBLE);
		ll_gmaps.setVisibility(View.GONE);
		offers_lv.setVisibility(View.VISIBLE);
		map_nav_text.setTextColor(getResources().getColor(R.color.black));
		list_nav_txt.setTextColor(getResources().getColor(R.color.white));
		map_nav_icon.setImageResource(R.drawable.mapviewiconblack);
		list_nav_icon.setImageResource(R.drawable.listviewiconwhite);
		ll_list.setBackgroundColor(getResources().getColor(R.color.yellow));
		ll_map.setBackgroundColor(getResources().getColor(R.color.grey));
	}

	/**
	 * Switches to map mode. The dropdown is closed and its flag reset, then the search bar and
	 * list are hidden. Setting hide to true stops offerll_main from reacting while the map is
	 * shown.
	 */
	public void MapViewIcon(View v)
	{

		clicked = "yes";
		offerll_dd.setVisibility(View.GONE);
		hide = true;
		offerll_search.setVisibility(View.GONE);
		ll_gmaps.setVisibility(View.VISIBLE);
		offers_lv.setVisibility(View.GONE);
		map_nav_text.setTextColor(getResources().getColor(R.color.white));
		list_nav_txt.setTextColor(getResources().getColor(R.color.black));
		map_nav_icon.setImageResource(R.drawable.mapviewiconwhite);
		list_nav_icon.setImageResource(R.drawable.listviewiconblack);

		ll_list.setBackgroundColor(getResources().getColor(R.color.grey));
		ll_map.setBackgroundColor(getResources().getColor(R.color.yellow));
	}

	/**
	 * Fetches one page of the nearby list. doInBackground reads min and max when it runs, so the
	 * window must be set before execute. onPostExecute runs on the UI thread and appends the page
	 * to ofr_lv_hm.
	 */
	public class Listview_Task extends AsyncTask<String, Void, Void>
	{
		String json_in;
		int jarray_length;

		protected Void doInBackground(String... params)
		{

			json_in = Services.setOffers_lv(session_userid, session_lat,
					session_long, String.valueOf(min), String.valueOf(max));
			return null;
		}

		protected void onPostExecute(Void result)
		{
			try
			{
				JSONObject jobj = new JSONObject(json_in);
				Log.i("Lv_task", "" + json_in);
				boolean error = jobj.getBoolean("error");
				if (!error)
				{
					// The scroll listener asks for more pages only while max < Offers_count.
					// Example: with a total of 12, the windows 0..5, 5..10 and 10..15 are fetched,
					// and then max 15 stops paging.
					Offers_count = Integer.parseInt(jobj
							.getString("Offers_count"));
					offers_lv.setVisibility(View.VISIBLE);
					JSONArray jarry = jobj.getJSONArray("Offers_list");

					jarray_length = jarry.length();
					Log.d("jarray_length", "length of array is:"
							+ jarray_length);

					// A new adapter is built and set after each row, so the adapter set for the
					// last row holds every row, from earlier pages and from this one.
					for (int h = 0; h < jarry.length(); h++)
					{
						JSONObject jobj1 = jarry.getJSONObject(h);
						HashMap<String, Object> olv_hash_map = new HashMap<String, Object>();
						olv_hash_map.put("Offer_id",
								jobj1.getString("Offer_id"));
						olv_hash_map.put("Title", jobj1.getString("Title"));
						olv_hash_map.put("Category",
								jobj1.getString("Category"));
						olv_hash_map.put("Type", jobj1.getString("Type"));
						olv_hash_map.put("Deal", jobj1.getString("Deal"));
						olv_hash_map.put("Image", jobj1.getString("Image"));
						olv_hash_map.put("Distance",
								jobj1.getString("Distance"));
						olv_hash_map.put("Actual_price",
								jobj1.getString("Actual_price"));
						olv_hash_map.put("Offer_price",
								jobj1.getString("Offer_price"));

						ofr_lv_hm.add(olv_hash_map);
						String[] from = { "Offer_id", "Deal", "Title",
								"Category", "Type", "Image", "Distance",
								"Actual_price", "Offer_price" };
						OLVAdapter lvAdapter = new OLVAdapter(Offers.this,
								ofr_lv_hm, R.layout.offers_listview, from,
								new int[] { R.id.offer_listview_image,
										R.id.listview_category,
										R.id.listview_distance,
										R.id.listview_title,
										R.id.listview_offer_price,
										R.id.listview_type });

						offers_lv.setAdapter(lvAdapter);
						// Returns the list to the row saved by the scroll listener. After
						// nearby(), scrolly is 0, so the list starts at the top.
						offers_lv.setSelection(scrolly);

					}
				} else
				{
					// On an error reply the list is hidden and the no-offers alert is shown. Rows
					// already in ofr_lv_hm stay there.
					offers_lv.setVisibility(View.GONE);
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
							Offers.this);
					alertDialogBuilder
							.setMessage(no_off)
							.setCancelable(false)
							.setPositiveButton(ok,
									new DialogInterface.OnClickListener()
									{
										public void onClick(
												DialogInterface dialog, int id)
										{
											dialog.cancel();
										}
									});

					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
					Log.i("JSON", "No json");

				}
			} catch (Exception e)
			{
				e.printStackTrace();
			} finally
			{
				// Runs whether parsing succeeds or throws, so a bad reply cannot block paging for
				// good.
				updated = true;
			}
			super.onPostExecute(result);
		}

	}

	/**
	 * Same flow as Listview_Task, but it calls the preference-region service and shows no_items on
	 * an error reply. It also resets updated in a finally block, so it shares the
	 * one-request-at-a-time rule.
	 */
	public class Sortby_PrefTask extends AsyncTask<String, Void, Void>
	{
		String json_in;
		int jarray_length;

		protected Void doInBackground(String... params)
		{

			json_in = Services.setSortby_Pref_mm(session_userid, session_lat,
					session_long, String.valueOf(min), String.valueOf(max));
			return null;
		}

		protected void onPostExecute(Void result)
		{
			try
			{
				JSONObject jobj = new JSONObject(json_in);
				Log.i("sortby", "" + json_in);
				boolean error = jobj.getBoolean("error");
				if (!error)
				{
					Offers_count = Integer.parseInt(jobj
							.getString("Offers_count"));

					offers_lv.setVisibility(View.VISIBLE);
					JSONArray jarry = jobj.getJSONArray("Offers_list");

					jarray_length = jarry.length();
					Log.d("jarray_length", "length of array is:"
							+ jarray_length);
					for (int h = 0; h < jarry.length(); h++)
					{
						JSONObject jobj1 = jarry.getJSONObject(h);
						HashMap<String, Object> olv_hash_map = new HashMap<String, Object>();
						olv_hash_map.put("Offer_id",
								jobj1.getString("Offer_id"));
						olv_hash_map.put("Deal", jobj1.getString("Deal"));
						olv_hash_map.put("Title", jobj1.getString("Title"));
						olv_hash_map.put("Category",
								jobj1.getString("Category"));
						olv_hash_map.put("Type", jobj1.getString("Type"));
						olv_hash_map.put("Image", jobj1.getString("Image"));
						olv_hash_map.put("Distance",
								jobj1.getString("Distance"));
						olv_hash_map.put("Actual_price",
								jobj1.getString("Actual_price"));
						olv_hash_map.put("Offer_price",
								jobj1.getString("Offer_price"));

						ofr_lv_hm.add(olv_hash_map);
						String[] from = { "Offer_id", "Title", "Category",
								"Type", "Image", "Distance", "Actual_price",
								"Offer_price" };
						OLVAdapter lvAdapter = new OLVAdapter(Offers.this,
								ofr_lv_hm, R.layout.offers_listview, from,
								new int[] { R.id.offer_listview_image,
										R.id.listview_category,
										R.id.listview_distance,
										R.id.listview_title,
										R.id.listview_offer_price });

						offers_lv.setAdapter(lvAdapter);
						offers_lv.setSelection(scrolly);
					}
				} else
				{

					offers_lv.setVisibility(View.GONE);
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
							Offers.this);
					alertDialogBuilder
							.setMessage(no_items)
							.setCancelable(false)
							.setPositiveButton(ok,
									new DialogInterface.OnClickListener()
									{
										public void onClick(
												DialogInterface dialog, int id)
										{
											dialog.cancel();
										}
									});

					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
					Log.i("JSON", "No json");

				}
			} catch (Exception e)
			{
				e.printStackTrace();
			} finally
			{
				updated = true;
			}
			super.onPostExecute(result);
		}

	}

	/**
	 * Fetches every offer matching the search keyword in one reply, with no paging. The keyword is
	 * read when the task object is created, in search(View). This task does not set updated.
	 */
	public class Search_Task extends AsyncTask<String, Void, Void>
	{
		String json_in;
		int jarray_length;
		String keyword = search.getText().toString();

		protected Void doInBackground(String... params)
		{

			json_in = Services.setSearch(session_userid, session_lat,
					session_long, keyword);
			return null;
		}

		protected void onPostExecute(Void result)
		{
			try
			{
				// Clearing before parsing makes the matches replace the list instead of following
				// earlier pages. When parsing throws, the list stays empty.
				ofr_lv_hm.clear();
				JSONObject jobj = new JSONObject(json_in);
				Log.i("Lv_task", "" + json_in);
				boolean error = jobj.getBoolean("error");
				if (!error)
				{

					offers_lv.setVisibility(View.VISIBLE);
					Offers_count = Integer.parseInt(jobj
							.getString("Offers_count"));
					// The reply holds every match, so the window is closed and scrolling adds
					// no page of another list.
					min = 0;
					max = Offers_count;
					JSONArray jarry = jobj.getJSONArray("Offers_list");

					jarray_length = jarry.length();
					Log.d("jarray_length", "length of array is:"
							+ jarray_length);

					for (int h = 0; h < jarry.length(); h++)
					{
						JSONObject jobj1 = jarry.getJSONObject(h);
						HashMap<String, Object> olv_hash_map = new HashMap<String, Object>();
						olv_hash_map.put("Offer_id",
								jobj1.getString("Offer_id"));
						olv_hash_map.put("Title", jobj1.getString("Title"));
						olv_hash_map.put("Category",
								jobj1.getString("Category"));
						olv_hash_map.put("Type", jobj1.getString("Type"));
						olv_hash_map.put("Image", jobj1.getString("Image"));
						olv_hash_map.put("Distance",
								jobj1.getString("Distance"));
						olv_hash_map.put("Deal", jobj1.getString("Deal"));
						olv_hash_map.put("Actual_price",
								jobj1.getString("Actual_price"));
						olv_hash_map.put("Offer_price",
								jobj1.getString("Offer_price"));

						ofr_lv_hm.add(olv_hash_map);
						String[] from = { "Offer_id", "Title", "Category",
								"Type", "Image", "Distance", "Actual_price",
								"Offer_price" };
						OLVAdapter lvAdapter = new OLVAdapter(Offers.this,
								ofr_lv_hm, R.layout.offers_listview, from,
								new int[] { R.id.offer_listview_image,
										R.id.listview_category,
										R.id.listview_distance,
										R.id.listview_title,
										R.id.listview_offer_price

								});

						offers_lv.setAdapter(lvAdapter);

					}
				} else
				{
					offers_lv.setVisibility(View.GONE);
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
							Offers.this);
					alertDialogBuilder
							.setMessage(no_off)
							.setCancelable(false)
							.setPositiveButton(ok,
									new DialogInterface.OnClickListener()
									{
										public void onClick(
												DialogInterface dialog, int id)
										{
											dialog.cancel();
										}
									});

					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
					// After a failed search, the nearby list is loaded again from its first page.
					nearby();
					Log.i("JSON", "No json");

				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}

	}

	/**
	 * Flips the sort dropdown open or closed and records the new state in clicked.
	 */
	public void sortby(View v)
	{

		if (clicked.equals("yes"))
		{

			offerll_dd.setVisibility(View.VISIBLE);
			clicked = "no";
		} else
		{
			clicked = "yes";
			offerll_dd.setVisibility(View.GONE);
		}

	}

	/**
	 * A tap on the main area in list mode hides the keyboard and closes the sort dropdown. In map
	 * mode, where hide is true, it does nothing.
	 */
	public void offerll_main(View v)
	{
		if (!hide)
		{

			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// With no view in focus there is no keyboard to hide.
			if (getCurrentFocus() != null)
			{
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			}
			offerll_dd.setVisibility(View.GONE);
			clicked = "yes";
		}
	}

	/**
	 * Starts a search only when the device is online and the box is not empty. An empty box shows
	 * the searchkeyword prompt, and clearing the box reloads the nearby list through the
	 * TextWatcher.
	 */
	public void search(View v)
	{
		if(!cd.isConnectingToInternet())
		{
			alert.showAlertDialog(Offers.this,
					internet_connection,
					connect, false);
		
		} else
		{
		
		
			if(!search.getText().toString().equals(""))
			{
				new Search_Task().execute("");
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			}
			else{
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
						Offers.this);
				alertDialogBuilder.setMessage(searchkeyword).setCancelable(false).setPositiveButton(ok,new DialogInterface.OnClickListener(){
				        public void onClick(DialogInterface dialog,int id) {                	
				        	
				            dialog.cancel();
				        }
				      });

				AlertDialog alertDialog = alertDialogBuilder.create();

				// Showing Alert Message
				alertDialog.show();
			}
		}
	}

	/**
	 * Back finishes this activity and opens the launcher home screen instead of going to the
	 * previous activity.
	 */
	@Override
	public void onBackPressed()
	{
		finish();
		Intent setIntent = new Intent(Intent.ACTION_MAIN);
		setIntent.addCategory(Intent.CATEGORY_HOME);
		setIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(setIntent);
	}

	/**
	 * The nav_ handlers do the same as the slide-menu listeners in onCreate. Each toggles the
	 * menu, then opens its screen.
	 */
	public void nav_cat(View v)
	{
		slide_holder.toggle();
		Intent i = new Intent(getApplicationContext(), Categories.class);
		startActivity(i);
	}

	public void nav_fav(View v)
	{
		slide_holder.toggle();
		Intent i = new Intent(getApplicationContext(), Favorites.class);
		startActivity(i);
	}

	public void toggle(View v)
	{
		slide_holder.toggle();
	}

	public void nav_stores(View v)
	{
		slide_holder.toggle();
		Intent i = new Intent(getApplicationContext(), Stores.class);
		startActivity(i);
	}

	/**
	 * Like the Preferences menu listener, this finishes the activity before it starts Preferences.
	 */
	public void nav_pref(View v)
	{
		slide_holder.toggle();
		finish();
		Intent i = new Intent(getApplicationContext(), Preferences.class);
		startActivity(i);
	}

	public void nav_notifications(View v)
	{
		slide_holder.toggle();
		Intent i = new Intent(getApplicationContext(), Notifications.class);
		startActivity(i);
	}

	/**
	 * Builds the same confirm dialog as the logout menu listener. Yes logs the session out and
	 * goes to Login, and No closes the dialog.
	 */
	public void logout(View v)
	{
		slide_holder.toggle();
		AlertDialog.Builder builder = new AlertDialog.Builder(Offers.this);
		builder.setMessage(logout)
				.setCancelable(false)
				.setPositiveButton(yes, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						session.logoutUser();
						finish();
						Intent i = new Intent(Offers.this,
								Login.class);
						startActivity(i);
					}
				})
				.setNegativeButton(no, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}
}
