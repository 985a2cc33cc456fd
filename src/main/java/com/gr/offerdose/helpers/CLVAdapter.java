/*
 * Binds a list of offer rows to recycled list item views. Each row is a map with keys such as
 * "Offer_id", "Title" and "Image". getView caches child views in a ViewHolder kept in the view
 * tag, fills the texts, and loads the image through ImageLoader. For type "2" rows it replaces the
 * offer price with the deal text; for other types it shows the divider. Tapping a row stores its
 * offer id in OfferIndividualDetails and then starts Offers_details.
 */
package com.gr.offerdose.helpers;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.gr.offerdose.Offers_details;
import com.gr.offerdose.R;
import com.gr.offerdose.beans.OfferIndividualDetails;

import java.util.HashMap;
import java.util.List;

@SuppressWarnings({ "deprecation", "rawtypes", "unchecked", "static-access" })
public class CLVAdapter extends SimpleAdapter{
	// The same list passed to the constructor. getCount and getView read it directly instead of
	// going through SimpleAdapter, so changes to this list drive what the adapter shows.
	List <HashMap<String,Object>> map;
    String[] from;
    int[] to;
    Activity activity;
    LayoutInflater inflater;
    private ImageLoader imageLoader; 
    int layout;
    TextView state;
    TextView name;
    RelativeLayout ll;
    View viewline;
	
	   // Keeps its own copies of the data and layout because getView is fully overridden. It
	   // creates one ImageLoader per adapter, using the application context.
	   public CLVAdapter(Activity activity, List<HashMap<String, Object>> data, int resource, String[] from, int[] to){
		    super(activity, data, resource, from, to);
		    layout = resource;
		    map = data;
	        this.from = from;
	        this.to = to;
	        this.activity =activity;
	        inflater = (LayoutInflater)activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
	        imageLoader=new ImageLoader(activity.getApplicationContext());
	       }
		   @Override
	       public int getCount() {
	           return map.size();
	       }
	       @Override
	       public Object getItem(int position) {
	           // Returns the position boxed as an Integer, not the row map, so callers of getItem
	           // get an index back.
	           return position;
	       }
		   @Override
	       public long getItemId(int position) {
	           return position;
	       }
	       @Override
	       public View getView(final int position, View convertView, ViewGroup parent) {
	           ViewHolder holder;
	           // Inflates only when there is no recycled view. The holder stored with setTag lets
	           // later binds skip every findViewById lookup.
	           if(convertView==null){
	               convertView = inflater.inflate(layout, null);
	               holder = new ViewHolder();
	               holder.id = (TextView) convertView.findViewById(R.id.listview_id);
	               holder.type = (TextView) convertView.findViewById(R.id.listview_type);
	               holder.distance = (TextView) convertView.findViewById(R.id.listview_distance);
	               holder.category = (TextView) convertView.findViewById(R.id.listview_category);
	               holder.title = (TextView) convertView.findViewById(R.id.listview_title);
	               holder.iv = (ImageView)convertView.findViewById(R.id.offer_listview_image); 
	               holder.ll = (RelativeLayout) convertView.findViewById(R.id.olvll_nav);
	               holder.act_price = (TextView) convertView.findViewById(R.id.listview_actual_price);
	               holder.ofr_price = (TextView) convertView.findViewById(R.id.listview_offer_price);
	               holder.viewline = convertView.findViewById(R.id.view);
	               convertView.setTag(holder);
	           }
	           else holder = (ViewHolder)convertView.getTag();
	           holder.viewline.setVisibility(View.GONE);
	           // Each value is cast to CharSequence, so it must be a String (or null). A non-text
	           // value such as an Integer throws ClassCastException here.
	           holder.id.setText((CharSequence) map.get(position).get("Offer_id")); 
	           holder.type.setText((CharSequence) map.get(position).get("Type"));
	           holder.distance.setText((CharSequence) map.get(position).get("Distance"));
	           holder.category.setText((CharSequence) map.get(position).get("Category"));
	           holder.title.setText((CharSequence) map.get(position).get("Title"));
	           holder.ofr_price.setText((CharSequence) map.get(position).get("Offer_price"));
	           holder.act_price.setText((CharSequence) map.get(position).get("Actual_price"));
	           // Spaces in the image URL are escaped, so "img/new offer.jpg" becomes
	           // "img/new%20offer.jpg". A row without an "Image" key throws NullPointerException
	           // on toString.
	           imageLoader.DisplayImage(map.get(position).get("Image").toString().replace(" ", "%20"), holder.iv);
	           // The shared ll field is overwritten on every bind, so it holds only the most
	           // recently bound row's layout.
	           ll = (RelativeLayout)convertView.findViewById(R.id.olvll_nav);
	           // Type "2" offers show the deal text in place of the offer price
	           if(map.get(position).get("Type").equals("2"))
		         {
		        	holder.viewline.setVisibility(View.GONE);
		        	holder.ofr_price.setText((CharSequence) map.get(position).get("Deal"));
		         }
	           else
	           {
	        	   holder.viewline.setVisibility(View.VISIBLE);
	           }
	           	// The listener is reattached on every bind, so a recycled view never keeps a
	           	// previous row's click target. It reads the id from the clicked layout's own
	           	// listview_id child rather than from position, so that text view must sit inside
	           	// olvll_nav.
	           	ll.setOnClickListener(new View.OnClickListener() {
  			  @Override
  			  public void onClick (View v) {
  				  TextView tv = (TextView) v.findViewById(R.id.listview_id);
  				  Log.i("olv id",tv.getText().toString());
  				  Intent i1 = new Intent(activity.getApplicationContext(), Offers_details.class);    	  
  				  // Stored before startActivity, so the static id is already set when the details
  				  // screen starts.
  				  OfferIndividualDetails.setPid(tv.getText().toString());
  				  activity.startActivity(i1);
  			   }
  		   });
	           return convertView;
	       }
		  // Caches the child views of one inflated item so that rebinding only sets values.
		  class ViewHolder{
		        TextView id,type,distance,category,title,act_price,ofr_price;
		        ImageView iv;
		        RelativeLayout ll;
		        View viewline;
		           
		       }
}
