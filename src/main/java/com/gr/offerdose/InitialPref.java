/*
 * Shows a localized prompt asking the user to set notification preferences, then moves on to
 * Preferences. A background thread waits 30 seconds, then finishes this screen and opens
 * Preferences. Tapping the prompt does the same at once. Back sends the user to the home screen.
 * Every exit path interrupts the timer. An interrupt wakes its sleep with an exception, and the
 * thread then returns without opening anything.
 */
package com.gr.offerdose;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.gr.offerdose.helpers.SessionManager;

import java.util.HashMap;

public class InitialPref extends Activity 
{
	/**
	 * Timer thread, started at the end of onCreate and interrupted on each way out.
	 */
	Thread t;
	HashMap<String,String> user;
	SessionManager session;
	String session_userid,session_userlang;
	TextView title,save_tv,cat_tv,reg_tv,set_tv,initpref_text;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.initpref);
		session=new SessionManager(getApplicationContext());
		user=session.getUserDetails();
		session_userid=user.get("uid");
		session_userlang=user.get("lang");
		
		title=(TextView)findViewById(R.id.ip_title);
		save_tv=(TextView)findViewById(R.id.ip_save);
		cat_tv=(TextView)findViewById(R.id.ip_cat);
		reg_tv=(TextView)findViewById(R.id.ip_reg);
		set_tv=(TextView)findViewById(R.id.ip_set);
		initpref_text=(TextView)findViewById(R.id.initpref_text);
		
		// "1" selects English and any other value selects Greek; session_userlang must not be
		// null.
		if (session_userlang.equals("1"))
		{
			title.setText("Preferences");
			save_tv.setText("Save");
			cat_tv.setText("Categories");
			reg_tv.setText("Regions");
			set_tv.setText("Settings");
			initpref_text.setText("Please select preferences to get push notifications");
		}
		else
		{
			title.setText("Επιλογές");
			save_tv.setText("Αποθήκευση");
			cat_tv.setText("Κατηγορίες");
			reg_tv.setText("Περιοχές");
			set_tv.setText("Ρυθμίσεις");
			initpref_text.setText("Παρακαλώ επιλέξτε τις περιοχές  και τις κατηγορίες προσφορών που θέλετε να ενημερώνεστε");
		}
		
		initpref_text.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) 
			{
				// Interrupting first keeps the timer from opening Preferences a second time later.
				t.interrupt();
				finish();
				Intent i=new Intent(InitialPref.this,Preferences.class);
		        startActivity(i);
			}
		});
		
		// Opens the preferences screen by itself after 30 seconds unless interrupted
		t=new Thread(new Runnable() 
		{
			public void run() 
			{
				try 
				{
					// Sleeps 30 * 1000 = 30000 ms.
					Thread.sleep(30*1000);
					finish();
					Intent i=new Intent(InitialPref.this,Preferences.class);
			        startActivity(i);
				}
				catch (Exception e) 
				{
					e.printStackTrace();
					return;
				}
			}
		});
		t.start();
	}
	
	
	@Override
	protected void onDestroy()
	{
		// The timer goes with this screen; one made again, as after a rotation, starts its own.
		t.interrupt();
		super.onDestroy();
	}

	/**
	 * super is not called, so this screen is not finished. Starting the home intent only puts the
	 * launcher in front, and the interrupt keeps the timer from opening Preferences while the user
	 * is away.
	 */
	public void onBackPressed()
    {
	     t.interrupt();
	     Intent startMain = new Intent(Intent.ACTION_MAIN); 
		 startMain.addCategory(Intent.CATEGORY_HOME); 
		 startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
		 startActivity(startMain);
    }
}
