/*
 * Shows one offer's branches on a map. onCreate reads a JSON string saved in the session, centres
 * the camera at zoom 6 on the first entry of its Offers_list, and adds one marker per
 * branch_result entry with the offer's map icon. Each marker's id is recorded against its branch
 * image URL in markers. InfoWindowAdapterMarker builds each info window from that table, loading
 * the image asynchronously and redrawing the window when it arrives. setUpMapIfNeeded must run
 * before any map call, since it is what fills mMap.
 */
package com.gr.offerdose;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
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
import com.gr.offerdose.helpers.SessionManager;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.HashMap;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

public class Offerdetails_Map extends FragmentActivity {
	private GoogleMap mMap;
	HashMap<String, String> User;
	protected AlertDialogManager alert = new AlertDialogManager();
	protected ConnectionDetector cd;
	String carry_json;
	/**
	 * Marker id to branch image URL, filled in onCreate and read by getInfoContents.
	 */
	private Hashtable<String, String> markers;
	/**
	 * Marker id to its branch image once loaded, for InfoWindowAdapterMarker to draw the window again.
	 */
	private Hashtable<String, Bitmap> images = new Hashtable<String, Bitmap>();
	SessionManager session;
	String session_lat, session_long,session_userlang,internet_connection,connect;
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.od_map);

		cd = new ConnectionDetector(getApplicationContext());
		
		session = new SessionManager(getApplicationContext());
		User = session.getUserDetails();
		markers = new Hashtable<String, String>();
		session_lat = User.get("smlatti");
		session_long = User.get("smlongi");
		session_userlang = User.get("lang");
		carry_json = User.get("json");
		Log.v("details_json", carry_json);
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
			alert.showAlertDialog(Offerdetails_Map.this, internet_connection, connect, false);
		}
		else{
			// Fills mMap from the odmap fragment; any exception from the map calls or the JSON
			// parsing below is caught at the end and leaves the remaining markers unadded.
			setUpMapIfNeeded();
			try{
			JSONObject jobj1 = new JSONObject(carry_json);
			JSONArray jarry = jobj1.getJSONArray("Offers_list");
			// Only the first offer in Offers_list is shown; its Latitude and Longitude set the
			// camera, and an empty list throws into the catch.
			JSONObject jobj = jarry.getJSONObject(0);
			String latitu = jobj.getString("Latitude");
			String longitu = jobj.getString("Longitude");
			LatLng agentLocationCoordinates = new LatLng(Double
					.valueOf(latitu), Double.valueOf(longitu));
			CameraUpdate agentLocation = CameraUpdateFactory.newLatLngZoom(agentLocationCoordinates, 6.0f);
			mMap.animateCamera(agentLocation);
			
			JSONArray branchresult = jobj.getJSONArray("branch_result");
			String icon_url =  jobj.getString("Map_icon");
			// Each entry needs latitude, longitude, location and image; one bad entry stops the
			// loop, keeping the markers already added.
			for (int i=0;i<branchresult.length();i++) {

				// The adapter is set again on every pass; it holds no per-branch data, so the last
				// one set behaves like the first.
				mMap.setInfoWindowAdapter(new InfoWindowAdapterMarker(this));
				JSONObject subobj = branchresult.getJSONObject(i);
				String lat = subobj.getString("latitude");
				String longi = subobj.getString("longitude");
				String location = subobj.getString("location");
			
				
				Log.v("carry_json", ""+location);

				double lati = Double.parseDouble(lat);
				double longit = Double.parseDouble(longi);

				// The icon is loaded from Map_icon and waited on with get(), so each marker is
				// added with its icon already in place.
				Marker myMarker = mMap.addMarker(new MarkerOptions().position(
						new LatLng(lati, longit))
						.title(location)
						.icon(BitmapDescriptorFactory.fromBitmap(Ion.with(Offerdetails_Map.this).load(icon_url).asBitmap().get())));
				markers.put(myMarker.getId(), subobj.getString("image"));

			}
			
			}catch (Exception e) {
				e.printStackTrace();
			}
		}}

	@Override
	protected void onResume() {
		super.onResume();
		// On the first resume mMap is already set by onCreate, so this call turns on the
		// my-location layer.
		setUpMapIfNeeded();
	}

	public class InfoWindowAdapterMarker implements GoogleMap.InfoWindowAdapter {
		private Context mContext;
		/**
		 * The marker whose contents were built last, so a late image load redraws only the window
		 * still shown for that marker.
		 */
		private Marker markerShowingInfoWindow;

		public InfoWindowAdapterMarker(Context ctx) {
			mContext = ctx;
		}

		@Override
		public View getInfoWindow(Marker marker) {
			// Returning null keeps the default window frame and asks getInfoContents for what goes
			// inside it.
			return null;
		}

		@Override
		public View getInfoContents(final Marker marker) {

			this.markerShowingInfoWindow = marker;

			View popUp = ((LayoutInflater) this.mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
					R.layout.taphere, null);
			TextView popUpTitle = (TextView) popUp
					.findViewById(R.id.taphere_location_tv);
			
			ImageView popUpImage = (ImageView) popUp
					.findViewById(R.id.taphere_iv);

			popUpTitle.setText(marker.getTitle());
			
			String imagePath = markers.get(marker.getId());
			Log.i("marker imagePath url ", "image url is: " + imagePath);
			
			// The window is drawn once as a still picture, so the image is loaded off the UI thread
			// and the window is drawn again, if still open, when it arrives.
			Bitmap mIcon_val = images.get(marker.getId());
			if (mIcon_val != null) {
				popUpImage.setImageBitmap(mIcon_val);
			} else {
				Ion.with(Offerdetails_Map.this).load(imagePath).asBitmap().setCallback(new FutureCallback<Bitmap>() {
					@Override
					public void onCompleted(Exception e1, Bitmap result) {
						if (e1 != null) {
							e1.printStackTrace();
						} else {
							images.put(marker.getId(), result);
							if (marker.equals(markerShowingInfoWindow) && marker.isInfoWindowShown()) {
								// showInfoWindow calls getInfoContents again, which now finds the
								// image in images and returns without loading.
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
	 * When mMap is unset it is fetched from the fragment; only on a later call, once it is set, is
	 * the my-location layer enabled.
	 */
	private void setUpMapIfNeeded() {
		if (mMap != null) {
			mMap.setMyLocationEnabled(true);
		} else {
			mMap = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.odmap)).getMap();
		}

		if (mMap != null) {

			
		}

	}
	
	/**
	 * Takes a View so it can serve as a click handler; closes the screen.
	 */
	public void back(View v) {
		finish();
	}

}
