/*
 * Binds favourite rows to recycled list item views. Each row holds two ids: "Fav_id", shown in
 * flistview_id, and "Offer_id", shown in flistview_oid. Tapping the row opens Offers_details for
 * the offer id stored in OfferIndividualDetails. Tapping the delete icon passes the favourite id
 * to the hosting Favorites activity's del method.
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

import com.gr.offerdose.Favorites;
import com.gr.offerdose.Offers_details;
import com.gr.offerdose.R;
import com.gr.offerdose.beans.OfferIndividualDetails;

import java.util.HashMap;
import java.util.List;

@SuppressWarnings({ "unchecked", "rawtypes", "deprecation" })
public class FLVAdapter extends SimpleAdapter {
	List<HashMap<String, Object>> map;
	String[] from;
	int[] to;
	Activity activity;
	LayoutInflater inflater;
	private ImageLoader imageLoader;
	int layout;
	TextView state;
	TextView name;
	RelativeLayout ll;
	ImageView Del;
	// Keeps direct references to the data and layout because getView replaces SimpleAdapter's own
	// binding. It creates one ImageLoader per adapter.
	public FLVAdapter(Activity activity, List<HashMap<String, Object>> data,
			int resource, String[] from, int[] to) {
		super(activity, data, resource, from, to);
		layout = resource;
		map = data;
		this.from = from;
		this.to = to;
		this.activity = activity;
		inflater = (LayoutInflater) activity
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		imageLoader = new ImageLoader(activity.getApplicationContext());
	}

	@Override
	public int getCount() {
		return map.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself rather than the row map.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Views are inflated only when none is recycled, and the holder kept in the tag avoids
		// repeated lookups.
		if (convertView == null) {
			convertView = inflater.inflate(layout, null);
			holder = new ViewHolder();
			holder.id = (TextView) convertView.findViewById(R.id.flistview_id);
			holder.type = (TextView) convertView.findViewById(R.id.flistview_type);
			holder.distance = (TextView) convertView.findViewById(R.id.flistview_distance);
			holder.oid = (TextView) convertView.findViewById(R.id.flistview_oid);
			holder.category = (TextView) convertView.findViewById(R.id.flistview_category);
			holder.title = (TextView) convertView.findViewById(R.id.flistview_title);
			holder.iv = (ImageView) convertView.findViewById(R.id.fav_listview_image);
			holder.Del = (ImageView) convertView.findViewById(R.id.fav_del);
			holder.ll = (RelativeLayout) convertView.findViewById(R.id.flvll_nav);
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();

		// The favourite id and the offer id go into separate hidden text views because the two
		// click handlers need different ids: delete uses Fav_id, while opening details uses
		// Offer_id.
		holder.id.setText((CharSequence) map.get(position).get("Fav_id"));
		holder.type.setText((CharSequence) map.get(position).get("Type"));
		holder.distance.setText((CharSequence) map.get(position).get("Distance"));
		holder.category
				.setText((CharSequence) map.get(position).get("Category"));
		holder.title.setText((CharSequence) map.get(position).get("Title"));
		holder.oid.setText((CharSequence) map.get(position).get("Offer_id"));
		// Escapes spaces in the image URL, for example "a b.png" becomes "a%20b.png". A missing
		// "Image" value throws NullPointerException.
		imageLoader.DisplayImage(
				map.get(position).get("Image").toString()
						.replace(" ", "%20"), holder.iv);
		ll = (RelativeLayout) convertView.findViewById(R.id.flvll_nav);
		// Captured as final from the view being bound, so the click reads whatever offer id this
		// recycled view shows at the time of the tap.
		final TextView tv = (TextView) convertView.findViewById(R.id.flistview_oid);
		
		// A new listener replaces the old one on each bind, keeping the click tied to the current
		// row.
		ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {          	
           	 Log.i("fav lv id",tv.getText().toString());
           	OfferIndividualDetails.setPid(tv.getText().toString());
           	Intent i1 = new Intent(activity.getApplicationContext(), Offers_details.class);    	  
           	activity.startActivity(i1);
            }
		});

        // Holds the favourite id, not the offer id, and this is what the delete action needs.
        final TextView tv1 = (TextView) convertView.findViewById(R.id.flistview_id);
        Del = (ImageView) convertView.findViewById(R.id.fav_del);
        Del.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((Favorites)activity).del(tv1.getText().toString());
			}
		});
		return convertView;
	}

	// Caches the child views of one favourite item.
	class ViewHolder {
		TextView id, oid, type, distance, category, title;
		ImageView iv,Del;
		RelativeLayout ll;
	}
}
