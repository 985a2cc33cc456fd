/*
 * Binds a list of offer rows, each a HashMap of string keys to values, into recycled list item
 * views, and opens the offer detail screen when a row is tapped. getView looks up the child views
 * once per newly inflated row and caches them in a ViewHolder kept in the view's tag. It then
 * fills in the texts, switches the price display by offer type and hands the image URL to
 * ImageLoader. The tap handler reads the id back from the row's own TextView and stores it through
 * OfferIndividualDetails.setPid before starting Offers_details, so the id travels in static state
 * rather than in the Intent.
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

public class OLVAdapter extends SimpleAdapter {

    /**
     * The caller's list itself is kept, so getCount and getView follow later changes to it; every
     * text value read from it is cast to CharSequence, so those entries must be Strings or other
     * CharSequences.
     */
    List<HashMap<String, Object>> map;
    String[] from;
    int[] to;
    LayoutInflater inflater;
    int layout;
    TextView state, name;
    Activity activity;
    RelativeLayout ll;

    private ImageLoader imageLoader;

    /* constructor */
    @SuppressWarnings("unchecked")
    public OLVAdapter(Activity context, List<HashMap<String, Object>> aData, int resource, String[] from,
                      int[] to) {
        super(context, aData, resource, from, to);
        layout = resource;

        map = aData;
        this.from = from;
        this.to = to;
        activity = context;
        inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // One loader per adapter, given the application context rather than the activity.
        imageLoader= new ImageLoader(activity.getApplicationContext());
    }


    public int getCount() {
        return map.size();
    }

    /**
     * Returns the position itself, boxed, not the row's HashMap.
     */
    public Object getItem(int arg0) {
        return arg0;
    }

    public long getItemId(int position) {
        return position;
    }

    View viewline;

    class ViewHolder {
        TextView id, type, distance, category, title, ofr_price, act_price;
        ImageView iv;
        RelativeLayout ll;
        View viewline;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // Only freshly inflated rows pay for the findViewById lookups; recycled rows get their
        // cached holder back from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(layout, null);
            holder = new ViewHolder();

            holder.id = (TextView) convertView.findViewById(R.id.listview_id);
            holder.type = (TextView) convertView.findViewById(R.id.listview_type);
            holder.distance = (TextView) convertView.findViewById(R.id.listview_distance);
            holder.category = (TextView) convertView.findViewById(R.id.listview_category);
            holder.title = (TextView) convertView.findViewById(R.id.listview_title);
            holder.iv = (ImageView) convertView.findViewById(R.id.offer_listview_image);
            holder.ll = (RelativeLayout) convertView.findViewById(R.id.olvll_nav);
            holder.act_price = (TextView) convertView.findViewById(R.id.listview_actual_price);
            holder.ofr_price = (TextView) convertView.findViewById(R.id.listview_offer_price);
            holder.viewline = convertView.findViewById(R.id.view);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.id.setText((CharSequence) map.get(position).get("Offer_id"));
        holder.type.setText((CharSequence) map.get(position).get("Type"));
        holder.distance.setText((CharSequence) map.get(position).get("Distance"));
        holder.category.setText((CharSequence) map.get(position).get("Category"));
        holder.title.setText((CharSequence) map.get(position).get("Title"));
        holder.ofr_price.setText((CharSequence) map.get(position).get("Offer_price"));
        holder.act_price.setText((CharSequence) map.get(position).get("Actual_price"));

        holder.type.setText((CharSequence) map.get(position).get("Type"));

        // type "2" offers show the deal text instead of a price
        if (map.get(position).get("Type").equals("2")) {
            // The else branch must restore visibility, because a recycled row last bound to a type
            // "2" offer would otherwise keep its separator hidden; the offer price text needs no
            // reset, as it is rewritten from Offer_price on every bind.
            holder.viewline.setVisibility(View.GONE);
            holder.ofr_price.setText((CharSequence) map.get(position).get("Deal"));
        } else {
            holder.viewline.setVisibility(View.VISIBLE);
        }

        // Spaces are escaped for the URL, e.g. "shop img.jpg" becomes "shop%20img.jpg"; every row
        // needs an Image entry, since toString is called on its value.
        imageLoader.DisplayImage(map.get(position).get("Image").toString().replace(" ", "%20"), holder.iv);

        // The listener is attached again on every bind and captures no position; it reads the id
        // text at click time, so a recycled row opens the offer it currently shows.
        ll = (RelativeLayout) convertView.findViewById(R.id.olvll_nav);
        ll.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Looked up under the clicked layout, so the id TextView has to sit inside
                // olvll_nav.
                TextView tv = (TextView) v.findViewById(R.id.listview_id);

                Log.i("olv id", tv.getText().toString());

                Intent i1 = new Intent(activity.getApplicationContext(),
                        Offers_details.class);
                // The id is handed over through this static setter, and it is set before the
                // activity is started.
                OfferIndividualDetails.setPid(tv.getText().toString());
                activity.startActivity(i1);

            }
        });

        return convertView;
    }

}
