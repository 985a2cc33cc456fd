/*
 * Holds constants for push-message handling and a helper that broadcasts a text message to
 * receivers listening for DISPLAY_MESSAGE_ACTION.
 */
package com.gr.offerdose;

import android.content.Context;
import android.content.Intent;

public final class CommonUtilities 
{
	
    static final String SERVER_URL = "";
 
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    
    public static final String TAG = "Offerdose GCM";
 
    public static final String DISPLAY_MESSAGE_ACTION ="com.gr.offerdose.DISPLAY_MESSAGE";
 
    public static String EXTRA_MESSAGE = "message";

    /**
     * Puts the text under EXTRA_MESSAGE in an intent with DISPLAY_MESSAGE_ACTION, so any receiver
     * registered for that action gets it.
     */
    static void displayMessage(Context context, String message) 
    {
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        intent.putExtra(EXTRA_MESSAGE, message);
        context.sendBroadcast(intent);
    }
}
