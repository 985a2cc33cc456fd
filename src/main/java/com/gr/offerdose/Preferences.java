/*
 * Lets a signed-in user view and edit offer preferences: categories, regions and a settings panel
 * with distance, price band, language and two notification switches. When the device is connected,
 * onCreate starts three AsyncTasks. Each fetches one JSON reply from Services on a background
 * thread and parses it in onPostExecute on the UI thread. Those replies fill the two list
 * adapters, the shared selected-id lists, and the manual, geofence and language fields. Saving
 * needs at least one region and starts three more tasks, which post categories, regions and
 * settings. Only the settings task closes the progress dialog and returns to Offers. A session
 * language of "1" gives English text, and any other value gives Greek.
 */
package com.gr.offerdose;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.gr.offerdose.helpers.AlertDialogManager;
import com.gr.offerdose.helpers.ConnectionDetector;
import com.gr.offerdose.helpers.PrefCatAdapter;
import com.gr.offerdose.helpers.PrefRegAdapter;
import com.gr.offerdose.helpers.SessionManager;
import com.gr.offerdose.services.Services;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Preferences extends Activity  {

	ProgressDialog pd;
	TextView pref_save,fav_Milestext,fav_Geofence, fav_normalnoti,pref_title,fav_pricelist1, fav_price,fav_pricelist2, fav_pricelist3, fav_pricelist4, fav_pricelist5, fav_pricelist6, fav_disttext, fav_dist, fav_lang, pref_cat_tv, cat_tv, reg_tv, price_tv, set_tv;
	/**
	 * Selected ids, seeded from server rows whose State is "Yes" and read by the two save tasks.
	 * Both lists are recreated empty in every onCreate.
	 */
	public static ArrayList<String> ids_list_reg, ids_list_cat;
	ImageView fav_geofence_switcher, fav_normalnoti_switcher, fav_langswitch;
	/**
	 * settingsreceived is 0 until getUserDetailsTask has parsed the user's settings, then 1.
	 * changecolor_settabs checks it before it shows the settings panel.
	 */
	int jarray_catlength, jarray_reglength, settingsreceived;
	LinearLayout ll_cat, ll_reg, fav_pricelist;
	SeekBar distancebar;
	ListView pref_lv_cat, pref_lv_reg;
	ArrayList<HashMap<String, Object>> pref_cat_arraylist, pref_reg_arraylist;
	/**
	 * language holds "1" or "2" and is the value sent on save. manual and geofence hold the
	 * "Yes"/"No" strings taken from the server reply.
	 */
	String color = "white", internet_connection, connect, session_userlang, session_userid,language, select, saving, ok, manual, geofence;
	HashMap<String, String> user;
	SessionManager session;
	RelativeLayout setrl;
	protected ConnectionDetector cd;
	protected AlertDialogManager alert = new AlertDialogManager();
	boolean ClickState = false;
	JSONArray Ids2 = new JSONArray();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, -3);
        setContentView(R.layout.pref);
        session = new SessionManager(getApplicationContext());
        ids_list_cat = new ArrayList<String>();
        ids_list_reg = new ArrayList<String>();
        // Default until getUserDetailsTask replaces it with the stored language.
        language = "1";
        settingsreceived = 0;
        user = session.getUserDetails();
        session_userid = user.get("uid");
        // Every text choice on this screen compares this value with "1". That includes the
        // progress message, the alert strings and langchange.
        session_userlang = user.get("lang");
        
        cd = new ConnectionDetector(getApplicationContext());
        
        pref_lv_cat = (ListView) findViewById(R.id.pref_listview_cat);
		pref_lv_reg = (ListView) findViewById(R.id.pref_listview_reg);
    	ll_cat = (LinearLayout) findViewById(R.id.prefll_cat);
    	ll_reg = (LinearLayout) findViewById(R.id.prefll_reg);
    	fav_pricelist = (LinearLayout) findViewById(R.id.fav_pricelist);
    	cat_tv = (TextView) findViewById(R.id.pref_Categoriestext);
    	reg_tv = (TextView) findViewById(R.id.pref_Regionstext);
    	set_tv = (TextView) findViewById(R.id.pref_settingstext);
    	price_tv = (TextView) findViewById(R.id.fav_cost);
        pref_cat_tv = (TextView) findViewById(R.id.pref_lv_tv);
        fav_pricelist1 = (TextView) findViewById(R.id.fav_pricelist1);
        fav_pricelist2 = (TextView) findViewById(R.id.fav_pricelist2);
        fav_pricelist3 = (TextView) findViewById(R.id.fav_pricelist3);
        fav_pricelist4 = (TextView) findViewById(R.id.fav_pricelist4);
        fav_pricelist5 = (TextView) findViewById(R.id.fav_pricelist5);
        fav_pricelist6 = (TextView) findViewById(R.id.fav_pricelist6);
        fav_Geofence = (TextView) findViewById(R.id.fav_Geofence);
        fav_normalnoti = (TextView) findViewById(R.id.fav_normalnoti);
        fav_Milestext = (TextView) findViewById(R.id.fav_Milestext);
        fav_lang = (TextView) findViewById(R.id.fav_lang);
        fav_disttext = (TextView) findViewById(R.id.fav_disttext);
        fav_price = (TextView) findViewById(R.id.fav_price);
        fav_dist = (TextView) findViewById(R.id.fav_dist);
        pref_title = (TextView) findViewById(R.id.pref_title);
        pref_save = (TextView) findViewById(R.id.pref_save);
        setrl = (RelativeLayout) findViewById(R.id.pref_set);
        fav_langswitch = (ImageView) findViewById(R.id.fav_langswitch);
        fav_geofence_switcher = (ImageView) findViewById(R.id.fav_geofence_switcher);
        fav_normalnoti_switcher = (ImageView) findViewById(R.id.fav_normalnoti_switcher);
        pref_cat_arraylist = new ArrayList<HashMap<String, Object>>();
        pref_reg_arraylist = new ArrayList<HashMap<String, Object>>();
        distancebar = (SeekBar) findViewById(R.id.fav_seekbar);
        
        pd = new ProgressDialog(this);
		// Screen height is used to move the progress dialog. With CENTER gravity, wmlp.y offsets
		// it from the middle, so a 1920 px tall screen shifts it by 480 px.
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int height = dm.heightPixels;
        
		if(session_userlang.equals("1")){
			pd.setMessage("Saving Preferences");
	}else{
		pd.setMessage("Αποθήκευση");
	}
		
		pd.getWindow().setGravity(Gravity.CENTER);
		WindowManager.LayoutParams wmlp = pd.getWindow().getAttributes();

		wmlp.y = height / 4;
		pd.getWindow().setAttributes(wmlp);
		// Not cancelable by the user, so the dialog closes only through
		// SaveSettingsTask.onPostExecute or onBackPressed.
		pd.setCancelable(false);
		
		distancebar.setOnSeekBarChangeListener(
			new SeekBar.OnSeekBarChangeListener() {
				// Holds the latest bar position. onStopTrackingTouch copies it into fav_disttext
				// only when the finger is lifted, and SaveSettingsTask later reads the distance
				// from that text.
				int progressChanged = 0;
	
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
					progressChanged = progress;
				}
	
				public void onStartTrackingTouch(SeekBar seekBar) {
	  
				}
	
				public void onStopTrackingTouch(SeekBar seekBar) {
					String progchanged = String.valueOf(progressChanged);
					fav_disttext.setText(progchanged);
	  
				}
	});
        
        // These strings must exist before the alert below. langchange, which also sets them, runs
        // only in the connected branch.
        if (session_userlang.equals("1")) {
			internet_connection = "Internet Connection Error";
			connect = "Please connect to working internet connection";
		} else {
			internet_connection = "Χωρίς σύνδεση στο Internet";
			connect = "Παρακαλώ συνδεθείτε στο Internet";
		}
		
     // Call async_task if connecting to internet else show alert 
     		if (!cd.isConnectingToInternet()) {
     			alert.showAlertDialog(Preferences.this, internet_connection,
     					connect, false);
     		}else{
     			 // The three fetch tasks touch separate fields and views, so their completion
     			 // order does not matter. Categories fill the category list and ids, regions fill
     			 // the region list and ids, and details fill the settings panel.
     			 new Pref_catTask().execute("");
     		     new Pref_regTask().execute("");
     		     new getUserDetailsTask().execute("");
     		 
        // Pick a price range from the list
       
        fav_pricelist1.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each price choice copies its own label into price_tv. SaveSettingsTask maps that
				// exact text back to a code from 1 to 6, so these labels must match its strings.
				price_tv.setText(fav_pricelist1.getText().toString());
				// INVISIBLE hides the list but keeps its layout space.
				fav_pricelist.setVisibility(View.INVISIBLE);
				
			}
		});
        
        fav_pricelist2.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				price_tv.setText(fav_pricelist2.getText().toString());
				fav_pricelist.setVisibility(View.INVISIBLE);
			}
		});
        
        fav_pricelist3.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				price_tv.setText(fav_pricelist3.getText().toString());
				fav_pricelist.setVisibility(View.INVISIBLE);
			}
		});

        fav_pricelist4.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				price_tv.setText(fav_pricelist4.getText().toString());
				fav_pricelist.setVisibility(View.INVISIBLE);
			}
		});

        fav_pricelist5.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				price_tv.setText(fav_pricelist5.getText().toString());
				fav_pricelist.setVisibility(View.INVISIBLE);
			}
		});

        fav_pricelist6.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				price_tv.setText(fav_pricelist6.getText().toString());
				fav_pricelist.setVisibility(View.INVISIBLE);
			}
		});

        
       
        
        // Show the price range list
        price_tv.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
			// Reopens the price list so the user can pick again.
			fav_pricelist.setVisibility(View.VISIBLE);
				
			}
		});
        
        
        // Runs only when connected, so offline users keep the layout's default labels.
        langchange();  
     		}
    }
    
    /**
     * Sets the screen's fixed labels and the ok/select strings that save() uses in its dialog.
     * Among the price options, only the last label is translated here. That is why
     * SaveSettingsTask and getUserDetailsTask handle both of its spellings.
     */
    public void langchange(){
		
    	if(session_userlang.equals("1")){
    		internet_connection = "Internet Connection Error";
    		connect = "Please connect to working Internet connection";
    		ok = "Ok";
    		pref_title.setText("Preferences");
    		pref_save.setText("Save");
    		cat_tv.setText("Categories");
    		reg_tv.setText("Regions");
    		set_tv.setText("Settings");
    		fav_dist.setText("Distance");
    		fav_Milestext.setText(" Miles");
    		fav_price.setText("Price");
    		fav_pricelist6.setText("Above €10000");
    		fav_lang.setText("Language");
    		select = "Please select at least one region";
    		fav_Geofence.setText("Geofence Notifications");
    		fav_normalnoti.setText("General Notifications");
    	}else{
    		internet_connection = "Χωρίς σύνδεση στο Internet";
    		connect = "Παρακαλώ συνδεθείτε στο Internet";
    		ok = "Εντάξει";
    		pref_title.setText("Ρυθμίσεις");
    		pref_save.setText("Αποθήκευση");
    		cat_tv.setText("Κατηγορίες");
    		reg_tv.setText("Περιοχές");
    		set_tv.setText("Επιλογές");
    		fav_dist.setText("Απόσταση");
    		fav_Milestext.setText(" Χιλιόμετρα");
    		fav_price.setText("Τιμή");
    		fav_pricelist6.setText("άνω €10000");
    		fav_lang.setText("Γλώσσα");
    		select = "Παρακαλώ επιλέξτε τουλάχιστον μία περιοχή";
    		fav_Geofence.setText("Στείλε μου ειδοποίηση όταν περνάω έξω από κάποιο κατάστημα με προσφορά");
    		fav_normalnoti.setText("Ειδοποίηση με για νέες προσφορές");
    	}
    
    }
    
    /**
     * Toggles the chosen language between "1" and "2" and swaps the flag image. Any other value is
     * left unchanged. The choice is only sent on save, and it also goes into the session.
     */
    public void changelang(View v){
    	if(language.equals("1")){
    		fav_langswitch.setImageResource(R.drawable.g);
    		language = "2";
    	}else if(language.equals("2")){
    		fav_langswitch.setImageResource(R.drawable.e);
    		language = "1";
    	}
    }
    
    /**
     * A save needs at least one selected region, while the category list may be empty. With no
     * region, a modal dialog shows the select text, and its ok button just closes it.
     */
    public void save(View v){
    	
    	if (ids_list_reg.size() == 0){
    		
    		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					Preferences.this);
 
				// set dialog message
				alertDialogBuilder
					.setMessage(select)
					.setCancelable(false)
					.setPositiveButton(ok,new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
							// close the dialog
								dialog.cancel();
           
							
						}
					  });
 
				AlertDialog alertDialog = alertDialogBuilder.create();
 
				alertDialog.show();
    		
    		
    	}else{
    
    	      // The three save tasks are started together. The progress dialog stays up until
    	      // SaveSettingsTask finishes and leaves the screen.
    	      pd.show();
    	      new SaveCatAsync_Task().execute("");
              new SaveRegAsync_Task().execute("");
              new SaveSettingsTask().execute("");
        
    	}
    }
    
    /**
     * Any value other than "Yes" becomes "Yes", so the switch always moves to one of the two
     * server strings.
     */
    public void switch_generalnoti(View v){
    		if(manual.equals("Yes")){
    			manual = "No";
    			fav_normalnoti_switcher.setImageResource(R.drawable.off);
    		}else{
    			manual = "Yes";
    			fav_normalnoti_switcher.setImageResource(R.drawable.on);
    		}
    }
    
    /**
     * Same toggle as switch_generalnoti, applied to the geofence setting and its switch image.
     */
    public void switch_geofence(View v){
		if(geofence.equals("Yes")){
			geofence = "No";
			fav_geofence_switcher.setImageResource(R.drawable.off);
		}else{
			geofence = "Yes";
			fav_geofence_switcher.setImageResource(R.drawable.on);
		}
    }
    
    
    /**
     * Back leaves without saving and opens Offers directly. It also cancels the progress dialog,
     * which the user cannot dismiss.
     */
    @Override
	public void onBackPressed() {
			finish();
			pd.cancel();
			Intent i = new Intent(getApplicationContext(), Offers.class);
			startActivity(i);
	}

	/**
	 * Each tab method shows one panel, hides the others and marks its own tab title yellow.
	 */
	@SuppressLint("ResourceAsColor")
	public void changecolor_cattabs(View v){
		pref_lv_cat.setVisibility(View.VISIBLE);
		pref_lv_reg.setVisibility(View.GONE);
		setrl.setVisibility(View.GONE);
		cat_tv.setTextColor(getResources().getColor(R.color.yellow));
		reg_tv.setTextColor(getResources().getColor(R.color.white));
		set_tv.setTextColor(getResources().getColor(R.color.white));
	}
	
	@SuppressLint("ResourceAsColor")
	public void changecolor_regtabs(View v){
		pref_lv_cat.setVisibility(View.GONE);
		pref_lv_reg.setVisibility(View.VISIBLE);
		setrl.setVisibility(View.GONE);
		cat_tv.setTextColor(getResources().getColor(R.color.white));
		reg_tv.setTextColor(getResources().getColor(R.color.yellow));
		set_tv.setTextColor(getResources().getColor(R.color.white));
		
	}
	
	@SuppressLint("ResourceAsColor")
	public void changecolor_settabs(View v){
	
		pref_lv_cat.setVisibility(View.GONE);
		pref_lv_reg.setVisibility(View.GONE);
		// Until the user details have been parsed, the settings tab is highlighted but its panel
		// stays hidden.
		if(settingsreceived == 1){
			setrl.setVisibility(View.VISIBLE);
		}
		cat_tv.setTextColor(getResources().getColor(R.color.white));
		reg_tv.setTextColor(getResources().getColor(R.color.white));
		set_tv.setTextColor(getResources().getColor(R.color.yellow));
	
	}
	
		/**
		 * Fetches the user's category list on a background thread and builds the category list
		 * view from it on the UI thread.
		 */
		public class Pref_catTask extends AsyncTask<String, Void, Void> {

		String pref_cat_json;

		@Override
		protected Void doInBackground(String... params) {

			pref_cat_json = Services.setPref_Cat(session_userid);
			Log.v("pref_cat_json", "" + pref_cat_json);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				// Cleared first so a repeated parse does not duplicate rows.
				pref_cat_arraylist.clear();
				JSONObject obj = new JSONObject(pref_cat_json);
				Log.i("Pref_cat", pref_cat_json);
				Boolean error = obj.getBoolean("error");
				// The array is read before the error flag is checked, so a reply without it goes
				// straight to the catch and leaves the list empty.
				JSONArray jarry = obj.getJSONArray("Catogories_list");

				 

				
				
				if (error == false) {
					
					   jarray_catlength = jarry.length();

			           Log.d("jarray_catlength", "length of array is:" + jarray_catlength);

					// Each entry becomes a row map with Name, Category_id and State. A new adapter
					// is built and set on every pass, so after the last pass the list shows all
					// rows.
					for (int h = 0; h < jarry.length(); h++) {
						JSONObject jobj1 = jarry.getJSONObject(h);
						HashMap<String, Object> prefCat_hash_map = new HashMap<String, Object>();
						prefCat_hash_map.put("Name", jobj1.getString("Name"));
						prefCat_hash_map.put("Category_id", jobj1.getString("Category_id"));
						prefCat_hash_map.put("State",jobj1.getString("State"));
						pref_cat_arraylist.add(prefCat_hash_map);
						
						// Rows the server marks "Yes" start out selected.
						if(jobj1.getString("State").equals("Yes")){
						ids_list_cat.add(jobj1.getString("Category_id"));
						}
								
                        String from[] = { "Name", "Category_id", "State" };
                        PrefCatAdapter welcomeAdapter = new PrefCatAdapter(
								Preferences.this, pref_cat_arraylist,
								R.layout.pref_listview, from, new int[] {
										R.id.pref_lv_tv, R.id.pref_lv_tv_id });
						pref_lv_cat.setAdapter(welcomeAdapter);
					}
				}
			} catch (Exception e) {

				e.printStackTrace();
			}
			super.onPostExecute(result);
		}
	}
		
		/**
		 * Same flow as Pref_catTask for regions, keyed by Reg_id, filling pref_lv_reg and
		 * ids_list_reg.
		 */
		public class Pref_regTask extends AsyncTask<String, Void, Void> {

			String pref_reg_json;
			
			CheckBox sel = (CheckBox) findViewById(R.id.pref_lv_iv);

			@Override
			protected Void doInBackground(String... params) {

				pref_reg_json = Services.setPref_Reg(session_userid);
				return null;
			}

			@SuppressLint("InlinedApi")
			@Override
			protected void onPostExecute(Void result) {
				try {
					pref_reg_arraylist.clear();
					JSONObject obj = new JSONObject(pref_reg_json);
					Log.i("Pref_reg", pref_reg_json);
					Boolean error = obj.getBoolean("error");
					// The message itself is not used, but a reply without it throws and ends in
					// the catch before any row is read.
					obj.getString("message");
					if (error == false) {
						JSONArray jarry = obj.getJSONArray("Regions_list");
						
						jarray_reglength= jarry.length();

				           Log.d("jarray_reglength", "length of array is:" + jarray_reglength);
				
						for (int h = 0; h < jarry.length(); h++) {
							JSONObject jobj1 = jarry.getJSONObject(h);
							HashMap<String, Object> prefReg_hash_map = new HashMap<String, Object>();
							prefReg_hash_map.put("Name", jobj1.getString("Name"));
							prefReg_hash_map.put("Reg_id", jobj1.getString("Reg_id"));
							prefReg_hash_map.put("State",jobj1.getString("State"));
							pref_reg_arraylist.add(prefReg_hash_map);
	                        String from[] = { "Name", "Reg_id", "State" };
							PrefRegAdapter welcomeAdapter = new PrefRegAdapter(
									Preferences.this, pref_reg_arraylist,
									R.layout.pref_listview, from, new int[] {
											R.id.pref_lv_tv, R.id.pref_lv_tv_id});
							
							// Seeds the region selection, which save() requires to be non-empty.
							if(jobj1.getString("State").equals("Yes")){
								ids_list_reg.add(jobj1.getString("Reg_id"));
							}
							
							pref_lv_reg.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
							
							pref_lv_reg.setAdapter(welcomeAdapter);
							
						
							
						}
					}				
				} catch (Exception e) {
					e.printStackTrace();
				}
				super.onPostExecute(result);
			}
		}
		
		/**
		 * Posts the selected category ids. With ids "3" and "7", the body is
		 * {"user_id":uid,"type":"1","preference_ids":[{"ID":"3"},{"ID":"7"}]}.
		 */
		public class SaveCatAsync_Task extends AsyncTask<String, Void, Void> {

			String user_preferences;
			JSONObject preference_jo;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected void onPostExecute(Void result) {

				super.onPostExecute(result);
			}

			@Override
			protected Void doInBackground(String... params) {

				JSONArray Ids = new JSONArray();
				preference_jo = new JSONObject();
				
				// A failed put is logged and that id is skipped, so the rest are still sent.
				for (int i = 0; i < ids_list_cat.size(); i++) {

					try {

						JSONObject preference_ids = new JSONObject();
						preference_ids.put("ID", ids_list_cat.get(i));

						Ids.put(preference_ids);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			
				try {
					
					preference_jo.put("user_id", session_userid);
					preference_jo.put("type", "1");
					preference_jo.put("preference_ids", Ids);
					
					
				} catch (Exception e) {
					
					e.printStackTrace();
				}

		
			    // Runs on the background thread. The reply is stored and not read again.
			    user_preferences = Services.setUser_Preferences(preference_jo
						.toString());

				return null;
			}
		}
		
		/**
		 * Same request as SaveCatAsync_Task, built from ids_list_reg.
		 */
		public class SaveRegAsync_Task extends AsyncTask<String, Void, Void> {

			String user_preferences;
			JSONObject preference_jo;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected void onPostExecute(Void result) {

				super.onPostExecute(result);
			}

			@Override
			protected Void doInBackground(String... params) {

				JSONArray Ids2 = new JSONArray();
				preference_jo = new JSONObject();
			
				for (int i = 0; i < ids_list_reg.size(); i++) {

					try {

						JSONObject preference_ids = new JSONObject();
						preference_ids.put("ID", ids_list_reg.get(i));

						Ids2.put(preference_ids);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
	
				try {
					Log.i("User_preferences" , session_userid + Ids2);
					
					preference_jo.put("user_id", session_userid );
					// Type "2" marks regions, and type "1" in SaveCatAsync_Task marks categories.
					// Both lists go through the same service call.
					preference_jo.put("type", "2");
					preference_jo.put("preference_ids", Ids2);
					Log.i("Final user pref" , preference_jo.toString());
				} catch (Exception e) {
					
					e.printStackTrace();
				}
				user_preferences = Services.setUser_Preferences(preference_jo
						.toString());

				return null;
			}
		}

		


	/**
	 * The field initializers run when save() constructs the task on the UI thread. So distance and
	 * cost are read from the views there, before doInBackground starts.
	 */
	public class SaveSettingsTask extends AsyncTask<String, Void, Void> {

		String savsetjson, price, distance = fav_disttext.getText().toString(), cost = price_tv.getText().toString();

		@Override
		protected Void doInBackground(String... params) {
			
				// Maps the shown price label back to its band code, so "€500 - €1000" becomes "2".
				// Text that matches no label leaves price null.
				if(cost.equals("€0 - €500")){
					price = "1";
				}
				else if(cost.equals("€500 - €1000")){
					price = "2";
					}
				else if(cost.equals("€1000 - €2000")){
					price = "3";
					}
				else if(cost.equals("€2000 - €5000")){
					price = "4";
					}
				else if(cost.equals("€5000 - €10000")){
					price = "5";
					}
				else if(cost.equals("Above €10000") || cost.equals("άνω €10000")){
					price = "6";
					}
				
				// Sends the distance text, the price band, the chosen language and the two
				// notification strings.
				savsetjson = Services.setProfile(session_userid, price, distance, language, manual, geofence);
	
			return null;
		}
	
		
		
		@Override
		protected void onPostExecute(Void result) {
			
			// Stores the chosen language in the session before returning to Offers.
			session.lang(language);
			pd.cancel();
			finish();
			Intent i = new Intent(getApplicationContext(), Offers.class);
			startActivity(i);

			super.onPostExecute(result);
		}
	}
		
		/**
		 * Loads the saved settings and fills the settings panel. It is the only place that sets
		 * manual and geofence from the server.
		 */
		public class getUserDetailsTask extends AsyncTask<String, Void, Void> {

			String getUDjson;
			@Override
			protected Void doInBackground(String... params) {

				getUDjson = Services.getUserDetails(session_userid);
				return null;
			}
	
			@Override
			protected void onPostExecute(Void result) {
				try {
					JSONObject obj = new JSONObject(getUDjson);
					Boolean error = obj.getBoolean("error");
					if (error == false) {

						JSONObject jobj = obj.getJSONObject("User_details");
						String lang = jobj.getString("Language");
						String distance = jobj.getString("Distance");
						String price = jobj.getString("Price");
						// The switch methods and SaveSettingsTask work with these "Yes"/"No"
						// strings.
						manual = jobj.getString("Manual");
						
						geofence = jobj.getString("Geofence");
						
						if(geofence.equals("Yes")){
							fav_geofence_switcher.setImageResource(R.drawable.on);
						}else{
							fav_geofence_switcher.setImageResource(R.drawable.off);
						}
						
						if(manual.equals("Yes")){
							fav_normalnoti_switcher.setImageResource(R.drawable.on);
						}else{
							fav_normalnoti_switcher.setImageResource(R.drawable.off);
						}
						fav_disttext.setText(distance);
						// A distance that is not an integer throws here. The catch below then
						// skips the language and price fields and leaves the panel hidden.
						int progress = Integer.parseInt(distance);
						distancebar.setProgress(progress);
						
						// Language "1" shows flag e. Any other value shows flag g and becomes "2",
						// matching the pairs changelang uses.
						if (lang.equals("1")){
							fav_langswitch.setImageResource(R.drawable.e);
							language = "1";
						} else{
							fav_langswitch.setImageResource(R.drawable.g);
							language = "2";
						}
						
						
						// Reverse of the mapping in SaveSettingsTask. Band 6 uses the session
						// language so it matches the label langchange set. An unknown code leaves
						// price_tv as it was.
						if (price.equals("1")){
							price_tv.setText("€0 - €500");
							
						}
						else if (price.equals("2")){
							price_tv.setText("€500 - €1000");
						}
						else if (price.equals("3")){
							price_tv.setText("€1000 - €2000");
						}
						else if (price.equals("4")){
							price_tv.setText("€2000 - €5000");
						}
						else if (price.equals("5")){
							price_tv.setText("€5000 - €10000");
						}
						else if (price.equals("6")){
							if(session_userlang.equals("1")){
								price_tv.setText("Above €10000");
							}else{
								price_tv.setText("άνω €10000");
							}
						}
						// Set only once the reply is parsed, so the settings panel and its switches
						// are never shown without the user's settings.
						settingsreceived = 1;
						setrl.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
	
					e.printStackTrace();
				}
				super.onPostExecute(result);
			}
		}
}
