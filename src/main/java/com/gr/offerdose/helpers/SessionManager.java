package com.gr.offerdose.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.gr.offerdose.Login;

import java.util.HashMap;

/**
 * Wraps the "Offerdose" shared preferences file. One editor is made in the constructor and reused,
 * and every setter commits at once.
 */
public class SessionManager {
    // Shared Preferences
    SharedPreferences pref;

    // Editor for Shared preferences
    SharedPreferences.Editor editor;

    // Context
    Context _context;

    // Shared pref mode
    int PRIVATE_MODE = Context.MODE_PRIVATE;

    // Shared preferences file name
    private static final String PREF_NAME = "Offerdose";

    // All Shared Preferences Keys
    private static final String IS_LOGIN = "isLoggedIn";

    // User name (make variable public to access from outside)
    public static final String KEY_USERNAME = "username";

    // User id (make variable public to access from outside)
    public static final String KEY_UID = "uid";

    public static final String SMLatitude ="smlatti";
    public static final String SMLongitude ="smlongi";
    public static final String LANG ="lang";
    public static final String position ="pos";
    public static final String carry_map_json ="json";
    public static final String IS_Running ="isrunning";
    public static final String carry_push_store_id ="sid";
    public static final String location_status ="location";

    // Constructor
    public SessionManager(Context context) {
        this._context = context;
        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = pref.edit();
    }

    public void locationStatus(String location) {
        editor.putString(location_status, location);
        // commit changes
        editor.commit();
    }

    public void setPushStoreid(String id) {
        editor.putString(carry_push_store_id, id);
        // commit writes synchronously on the calling thread, and its boolean result is not checked
        // here.
        editor.commit();
    }

    public String getStatus() {
        return pref.getString(IS_Running, null);
    }
    public void setJSON_Map(String json) {
        editor.putString(carry_map_json, json);
        editor.commit();
    }


    public void setPostion(String pos) {
        editor.putString(position, pos);
        editor.commit();
    }

    public void setStatus(String val) {
        editor.putString(IS_Running, val);
        editor.commit();
    }


    /**
     * Create login session
     */
    public void createLoginSession(String userid) {
        // Storing login value as TRUE
        editor.putBoolean(IS_LOGIN, true);
        editor.putString(KEY_UID, userid);
        Log.i("userid","userid is : "+userid);
        editor.commit();
    }

    /**
     * Check login method will check user login status If false it will redirect
     * user to login page Else won't do anything
     */
    public void checkLogin() {
        // Check login status
        if (!this.isLoggedIn()) {
            // user is not logged in redirect him to Login Activity
            Intent i = new Intent(_context, Login.class);
            // Starting from a plain Context needs FLAG_ACTIVITY_NEW_TASK.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Staring Login Activity
            _context.startActivity(i);
        }

    }

    /**
     * Get stored session data
     */
    public HashMap<String, String> getUserDetails() {
        HashMap<String, String> user = new HashMap<String, String>();
        user.put(KEY_UID, pref.getString(KEY_UID, null));
        user.put(KEY_USERNAME, pref.getString(KEY_USERNAME, null));
        user.put(LANG, pref.getString(LANG, null));
        // Latitude and longitude default to an empty string, while every other missing key maps to
        // null.
        user.put(SMLatitude, pref.getString(SMLatitude, ""));
        user.put(SMLongitude, pref.getString(SMLongitude, ""));
        user.put(position, pref.getString(position, null));
        user.put(carry_map_json, pref.getString(carry_map_json, null));
        user.put(IS_Running, pref.getString(IS_Running, null));
        user.put(carry_push_store_id, pref.getString(carry_push_store_id, null));
        // return user
        return user;
    }

    /**
     * Clear session details
     */
    public void logoutUser() {
        // Clearing all data from Shared Preferences
        editor.clear();
        editor.commit();
    }

    public void lang(String lang) {
        editor.putString(LANG, lang);

        editor.commit();
    }


    public void gpslocations(String smlatti, String smlongi){
        editor.putString(SMLatitude, smlatti);
        editor.putString(SMLongitude, smlongi);
        editor.commit();
    }

    // Check for login
    public boolean isLoggedIn() {
        // When the flag was never written, the user counts as logged out.
        return pref.getBoolean(IS_LOGIN, false);
    }
}
