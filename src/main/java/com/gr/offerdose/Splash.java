/*
 * Splash screen that starts SpeedCheckingService, schedules a one-shot alarm broadcast, then
 * branches on connectivity. Offline, it shows an alert in English or Greek and stays on screen.
 * Online, it checks GCM support, registers mHandleMessageReceiver and requests a GCM id when none
 * is stored. A thread then waits and opens Offers or Login depending on the session. onDestroy
 * cancels any pending task and unregisters the receiver.
 */
package com.gr.offerdose;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gcm.GCMRegistrar;
import com.gr.offerdose.helpers.AlertDialogManager;
import com.gr.offerdose.helpers.ConnectionDetector;
import com.gr.offerdose.helpers.SessionManager;
import com.gr.offerdose.services.AlaramService;
import com.gr.offerdose.services.SpeedCheckingService;

import java.util.GregorianCalendar;
import java.util.HashMap;

public class Splash extends Activity {

	/**
	 * Delay thread that opens the next screen; it exists only when the device was online.
	 */
	Thread t;

	protected ConnectionDetector cd; 

	protected AlertDialogManager alert = new AlertDialogManager();

	AsyncTask<Void, Void, Void> mRegisterTask;

	String regId;

	String x = "first";

	SessionManager session;

	HashMap<String, String> user;
	String internet_connection, connect;
	String session_userlang;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.splashscreen);
		

		Intent speed = new Intent(this, SpeedCheckingService.class);
		startService(speed);

		Intent intent = new Intent(this, AlaramService.class);
        // Request code 0 and flags 0; the alarm delivers a broadcast aimed at AlaramService rather
        // than starting a service.
        PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);
        
        // Current wall-clock time plus 1000 ms, so the broadcast fires about one second after the
        // splash is created.
        long alarmtime = new GregorianCalendar().getTimeInMillis()+1000;
         
        AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
        
        // RTC_WAKEUP lets the alarm fire even while the device is asleep.
        alarmManager.set(AlarmManager.RTC_WAKEUP, alarmtime, sender);

		// Creating session class object
		session = new SessionManager(getApplicationContext());    	 

		cd = new ConnectionDetector(getApplicationContext());
		// No thread is started in this branch, so the app never leaves the splash screen while
		// offline.
		if (!cd.isConnectingToInternet()) {
			// Internet Connection is not present
			if (session.isLoggedIn()) {
				// get user data from session
				user = session.getUserDetails();

				session_userlang =  user.get("lang");

				// lang "1" selects English and any other value Greek, as on every other screen;
				// without a login the texts are English.
				if(session_userlang.equals("1")){
					internet_connection = "Internet Connection Error";
					connect = "Please connect to working internet connection";}
				else{
					internet_connection = "Χωρίς σύνδεση στο Internet";
					connect = "Παρακαλώ συνδεθείτε στο Internet";}}
			else{
				internet_connection = "Internet Connection Error";
				connect = "Please connect to working internet connection";}

			// Internet connection is not present
			// Ask user to connect to Internet
			alert.showAlertDialog(Splash.this,
					internet_connection , connect ,
					false);
		}else{

			GCMRegistrar.checkDevice(this);
			GCMRegistrar.checkManifest(this);
			// The receiver is registered only here, on the online path.
			registerReceiver(mHandleMessageReceiver, new IntentFilter(CommonUtilities.DISPLAY_MESSAGE_ACTION));
			regId = GCMRegistrar.getRegistrationId(this);
			Log.i("reg", "reg :" +regId);
			// An empty id means this device has no stored GCM registration.
			if (regId.equals("")) {
				GCMRegistrar.register(this, CommonUtilities.SENDER_ID);
				// This local variable shadows the field, so the field keeps the empty value read
				// above; the new id is only logged.
				String regId =GCMRegistrar.getRegistrationId(this);
				Log.i("myreg", "reg :" +regId);				
			} else {
				if (GCMRegistrar.isRegisteredOnServer(this)) {

				}else{
					// It's necessary to cancel the task in onDestroy().
					mRegisterTask = new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {

							return null;
						}
						@Override
						protected void onPostExecute(Void result) {
							mRegisterTask = null;
						}
					};
					mRegisterTask.execute(null, null, null);
				}
			}

			t=new Thread(new Runnable() {
				public void run() {
					try{
						// 1200 ms is the minimum time the splash stays visible.
						Thread.sleep(1200);
					}catch (Exception e) {
						e.printStackTrace();
					}
					finally {
						// Navigation sits in finally so it still happens if the sleep is
						// interrupted.
						if (session.isLoggedIn()){
							Intent showoffers = new Intent(Splash.this, Offers.class);
							startActivity(showoffers);	
						}else{
							Intent loginpage = new Intent(Splash.this, Login.class);
							startActivity(loginpage);
						}
					}

				}
			});
			t.start();
		}
	}

	/**
	 * Reads the message extra, then acquires and at once releases a wake lock.
	 */
	final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			String message = intent.getExtras().getString(CommonUtilities.EXTRA_MESSAGE);
			WakeLocker.acquire(getApplicationContext());
			WakeLocker.release();

		}
	};


	@Override
	protected void onDestroy() {
		// onPostExecute sets the field to null, so only a task still pending is cancelled here.
		if (mRegisterTask != null) {
			mRegisterTask.cancel(true);
		}
		try {
			// When the device was offline, the receiver was never registered and
			// unregisterReceiver throws; the empty catch absorbs that.
			unregisterReceiver(mHandleMessageReceiver);
			GCMRegistrar.onDestroy(this);
		} catch (Exception e) {
		}
		super.onDestroy();
	}

}
