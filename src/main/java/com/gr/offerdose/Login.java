/*
 * Runs the sign-in screen: the user enters an email, may toggle the interface language, and taps
 * go. The click handler checks connectivity and that the email is not empty, then shows the
 * progress dialog and starts Logintask. The task sends the email, platform code, push registration
 * id, language and last known coordinates to the server off the UI thread and stores the raw reply
 * in login_json. onPostExecute parses that reply on the UI thread, saves the user id and language
 * in the session, and opens either InitialPref or Offers, or else shows the server's message.
 */
package com.gr.offerdose;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.gr.offerdose.helpers.AlertDialogManager;
import com.gr.offerdose.helpers.ConnectionDetector;
import com.gr.offerdose.helpers.SessionManager;
import com.gr.offerdose.services.Services;
import com.gr.offerdose.services.SpeedCheckingService;

import org.json.JSONObject;

public class Login extends Activity {
	TextView login_seldata,login_quote;
	EditText enteremail;
	TextView go;
	protected AlertDialogManager alert = new AlertDialogManager();
	protected ConnectionDetector cd;
	LocationManager locationManager;
	public ProgressDialog pd;
	ImageView lang_img;
	/**
	 * login_json is written by Logintask.doInBackground and read by its onPostExecute; emailid and
	 * language are read by the task, so they must be set before execute.
	 */
	String userid, emailid, language, login_json;
	SessionManager session;
	TextView gps_info;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.login);

		cd = new ConnectionDetector(getApplicationContext());
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Code "2" goes with the Greek texts in changelang and "1" with the English ones; this
		// starting value is sent and saved unless the user toggles it.
		language = "2";

		// Created once and reused: shown before each login request and dismissed on every path
		// through onPostExecute, the catch included.
		pd = new ProgressDialog(this);
		pd.setMessage("Logging in...");
		pd.setCancelable(false);

		session = new SessionManager(getApplicationContext());
		enteremail = (EditText) findViewById(R.id.login_email);
		lang_img = (ImageView) findViewById(R.id.login_img);
		gps_info = (TextView) findViewById(R.id.login_text);

		login_seldata = (TextView) findViewById(R.id.login_seldata);
		login_quote = (TextView) findViewById(R.id.login_quote);
		go = (TextView) findViewById(R.id.login_go);

		// Login is still allowed without GPS; the dialog only sends the user to the location
		// settings screen.
		if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					Login.this);
			alertDialogBuilder.setMessage("Please enable GPS")
					.setCancelable(false)
					.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
									startActivity(new Intent(
											Settings.ACTION_LOCATION_SOURCE_SETTINGS));
								}
							});
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		} 


		go.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
	
				if (!cd.isConnectingToInternet()) {
					alert.showAlertDialog(Login.this,
							"Internet Connection Error",
							"Please connect to working Internet connection",
							false);
				} else {
			 
				emailid = enteremail.getText().toString();
				if (emailid.equals("")) {

					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
							Login.this);
					alertDialogBuilder.setMessage("Enter Email ID")
							.setCancelable(false)
							.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.cancel();
										}
									});
					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();

				} else {
					InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(
							Login.this.getCurrentFocus().getWindowToken(), 0);

					// pd is not cancelable, so go cannot be tapped again until onPostExecute
					// dismisses it.
					pd.show();
					new Logintask().execute("");
				}

			}
		}
	});
}

	/**
	 * Toggles between the two language codes, swapping the flag image and the two texts; the View
	 * parameter lets it serve as a click handler, and a code other than "1" or "2" leaves
	 * everything unchanged.
	 */
	public void changelang(View v) {
		if (language.equals("1")) {
			lang_img.setImageResource(R.drawable.g);
			language = "2";
			login_quote
					.setText("Θα σας στείλουμε τον κωδικό πρόσβασης στο email σας για την ιστοσελίδα μας");
			login_seldata.setText("Επιλογή γλώσσας");
		} else if (language.equals("2")) {
			lang_img.setImageResource(R.drawable.e);
			language = "1";
			login_quote
					.setText("Your password will be sent to your Email provided");
			login_seldata.setText("Select Language");
		}

	}

	/**
	 * Sends the user to the home screen instead of finishing this activity.
	 */
	public void onBackPressed() {
		Intent startMain = new Intent(Intent.ACTION_MAIN);
		startMain.addCategory(Intent.CATEGORY_HOME);
		startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(startMain);
	}

	/**
	 * The fields below are read when the task object is built on the tap, so the coordinates sent
	 * are the service's values at that moment.
	 */
	public class Logintask extends AsyncTask<String, Void, Void> {

		String platform = "1";
		String latitude = SpeedCheckingService.latitude;
		String longitude = SpeedCheckingService.longitude;

		@Override
		protected Void doInBackground(String... arg0) {
			// Runs off the UI thread, so it only stores the reply; all UI work waits for
			// onPostExecute.
			login_json = Services.setLoginDetails(emailid, platform,
					GCMRegistrar.getRegistrationId(Login.this), language,
					latitude, longitude);
			Log.i("gcm", "push id is : "+GCMRegistrar.getRegistrationId(Login.this));
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				// A null or malformed response, or a missing key, throws and ends in the catch
				// below, which closes the progress dialog so the user can try again.
				JSONObject obj = new JSONObject(login_json);
				Boolean error = obj.getBoolean("error");
				String msg = obj.getString("message");
				Log.i("login json", "" + login_json);

				// On success the reply must also carry access and User_details.User_id, or the
				// catch ends the flow once the dialog is closed.
				if (!error) {
					pd.dismiss();
					Log.i("login error", "false");
					String access = obj.getString("access");
					JSONObject jobj = obj.getJSONObject("User_details");
					userid = jobj.getString("User_id");
					Log.i("userid", userid);

					// The user id and language go into the session so later screens can read them.
					session.createLoginSession(userid);
					session.lang(language);

					// Only an access value of exactly "Yes" opens InitialPref; any other value,
					// "yes" included, opens Offers.
					if (access.equals("Yes")) {
						Intent i3 = new Intent(getApplicationContext(),
								InitialPref.class);
						startActivity(i3);
					} else {
						Intent i3 = new Intent(getApplicationContext(),
								Offers.class);
						startActivity(i3);
					}
				}

				else {
					pd.dismiss();
					Log.i("login error", "true");
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
							Login.this);
					alertDialogBuilder.setMessage(msg).setCancelable(false)
							.setPositiveButton("Ok",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.cancel();
										}
									});
					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
				}

			} catch (Exception e) {
				pd.dismiss();
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}
	}
}
