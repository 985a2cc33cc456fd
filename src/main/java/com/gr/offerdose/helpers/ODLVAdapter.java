/*
 * Binds store location rows to list item views with "navigate" and "call" actions. The constructor
 * reads the user's saved latitude, longitude and language from SessionManager once. getView fills
 * name, address and phone, and copies each row's coordinates into hidden text views. The navigate
 * handler reads those coordinates back and opens a Google Maps directions URL from the session
 * position; the phone handler opens a tel: URI.
 */
package com.gr.offerdose.helpers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.gr.offerdose.R;

import java.util.HashMap;
import java.util.List;

@SuppressWarnings({ "deprecation", "unchecked", "rawtypes" })
public class ODLVAdapter extends SimpleAdapter{
	List <HashMap<String,Object>> map;
    String[] from;
    int[] to;
    Activity activity;
    LayoutInflater inflater;
    int layout;
    LinearLayout od_ll_nav,od_ll_phn;
    // The session is read only in the constructor, so later changes to the saved location or
    // language apply only to a newly created adapter.
    SessionManager session;
    HashMap<String, String> user;
    String session_lat,session_long,session_userlang;
	public ODLVAdapter(Activity activity, List<HashMap<String, Object>> data,
			int resource, String[] from, int[] to) {
		super(activity, data, resource, from, to);
		layout = resource;
	    map = data;
        this.from = from;
        this.to = to;
        this.activity =activity;
        inflater = (LayoutInflater)activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        session = new SessionManager(activity.getApplicationContext());
		user = session.getUserDetails();
		 session_lat = user.get("smlatti");
		 session_long = user.get("smlongi");
		 // getView calls equals on this value, so the session must hold a "lang" entry; otherwise
		 // every bind throws NullPointerException. A value of "1" selects the English label, and
		 // anything else selects the Greek one.
		 session_userlang = user.get("lang");
	}
	@Override
    public int getCount() {
        return map.size();
    }
    @Override
    public Object getItem(int position) {
        // Returns the position rather than the row map.
        return position;
    }
    @Override
    public long getItemId(int position) {
        return position;
    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Inflates only when there is no recycled view, and reuses the tagged holder otherwise.
        if(convertView==null){
            convertView = inflater.inflate(layout, null);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.od_lv_title);
            holder.address = (TextView) convertView.findViewById(R.id.od_lv_addrs);
            holder.phone = (TextView) convertView.findViewById(R.id.od_lv_phn);
            holder.od_ll_phn = (LinearLayout) convertView.findViewById(R.id.od_ll_phn);
            holder.od_ll_nav = (LinearLayout) convertView.findViewById(R.id.od_ll_nav);
            holder.od_lv_lat = (TextView) convertView.findViewById(R.id.od_lv_lat);
            holder.od_lv_long = (TextView) convertView.findViewById(R.id.od_lv_long);
            holder.od_lv_navigate= (TextView) convertView.findViewById(R.id.od_lv_navigate);
            convertView.setTag(holder);
        }
        else holder = (ViewHolder)convertView.getTag();
        
        //set language
        if (session_userlang.equals("1")){holder.od_lv_navigate.setText("Navigate");}
        else {holder.od_lv_navigate.setText("Πλοήγηση"); }
        
        holder.name.setText((CharSequence) map.get(position).get("location")); 
        holder.address.setText((CharSequence) map.get(position).get("address"));
        holder.phone.setText((CharSequence) map.get(position).get("phone"));
        // The row's coordinates are written into hidden text views so the click handler can read
        // them from the clicked layout instead of from position.
        holder.od_lv_lat.setText((CharSequence) map.get(position).get("latitude"));
        holder.od_lv_long.setText((CharSequence) map.get(position).get("longitude"));
        // These fields are reassigned on each bind and end up holding the last bound row's
        // layouts.
        od_ll_phn = (LinearLayout)convertView.findViewById(R.id.od_ll_phn);
        od_ll_nav = (LinearLayout)convertView.findViewById(R.id.od_ll_nav);
        
        od_ll_nav.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// v is the od_ll_nav layout, so od_lv_lat and od_lv_long must be inside it for
				// these lookups to succeed.
				TextView tv1 = (TextView) v.findViewById(R.id.od_lv_lat);
				TextView tv2 = (TextView) v.findViewById(R.id.od_lv_long);
				String lat = tv1.getText().toString();
				String longi = tv2.getText().toString();
				
				// The route runs from the session position to the row's position. For a session at
				// 37.9,23.7 and a row at 38.0,23.8, the URI ends
				// "saddr=37.9,23.7&daddr=38.0,23.8".
				Intent intent = new Intent(Intent.ACTION_VIEW, 
						Uri.parse("http://maps.google.com/maps?saddr="+session_lat+","+session_long+"&daddr="+lat+","+longi));
						activity.startActivity(intent);
			}
		});
      od_ll_phn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The number is read from the clicked layout's own text view, so od_lv_phn must be
				// inside od_ll_phn.
				TextView tv = (TextView) v.findViewById(R.id.od_lv_phn);
				// ACTION_VIEW with a tel: URI opens the dialer with the number filled in; it does
				// not place the call.
				Intent i = new Intent(Intent.ACTION_VIEW, 
						Uri.parse("tel:"+tv.getText().toString()));
				activity.startActivity(i);
			}
		});
        return convertView;
    }
	  // Caches the child views of one store location item.
	  class ViewHolder{
	        TextView name,address,phone,od_lv_navigate,od_lv_lat,od_lv_long;
	        LinearLayout od_ll_nav,od_ll_phn;
	           
	       }
	

}
