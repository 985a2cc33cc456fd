/*
 * Binds each store map to a row through a ViewHolder kept in the row's tag, fills four texts, and
 * hands the image address to an ImageLoader. Every row gets a tap listener that sends the id shown
 * in the row. The id is read back from the tapped view, not looked up by position.
 */
package com.gr.offerdose.helpers;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.gr.offerdose.Ind_Store;
import com.gr.offerdose.R;

import java.util.HashMap;
import java.util.List;

/**
 * Adapter for the store list. Tapping a row opens Ind_Store with the row's store id as "item_id".
 */
public class SLVAdapter extends SimpleAdapter {

    List<HashMap<String, Object>> map;
    LayoutInflater inflater;
    int layout;
    Activity activity;

    /**
     * Each adapter has its own loader, but the loader's cache, thread pool and handler are static,
     * so all adapters share them.
     */
    private ImageLoader imageLoader;

    public SLVAdapter(Activity context, List<HashMap<String, Object>> aData, int resource, String[] from,
                      int[] to) {
        super(context, aData, resource, from, to);
        layout = resource;
        map = aData;
        activity = context;
        inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        imageLoader = new ImageLoader(activity.getApplicationContext());
    }

    public int getCount() {
        return map.size();
    }

    public Object getItem(int arg0) {
        return arg0;
    }

    public long getItemId(int position) {
        return position;
    }

    class ViewHolder {
        TextView id, title, address, distance;
        ImageView iv;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A holder is made only for a newly inflated row. A recycled row brings back the holder
        // stored in its tag here, so the view lookups run once per row view.
        if (convertView == null) {
            convertView = inflater.inflate(layout, null);
            holder = new ViewHolder();
            holder.id = (TextView) convertView.findViewById(R.id.store_listview_id);
            holder.title = (TextView) convertView.findViewById(R.id.store_listview_title);
            holder.address = (TextView) convertView.findViewById(R.id.store_listview_address);
            holder.distance = (TextView) convertView.findViewById(R.id.store_listview_distance);
            holder.iv = (ImageView) convertView.findViewById(R.id.store_listview_image);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.id.setText((CharSequence) map.get(position).get("Store_id"));
        holder.title.setText((CharSequence) map.get(position).get("Store_name"));
        holder.address.setText((CharSequence) map.get(position).get("Address"));
        holder.distance.setText((CharSequence) map.get(position).get("Distance"));
        // Spaces become %20, so "img/my store.jpg" is fetched as "img/my%20store.jpg". The loader
        // keys its cache and its per-view check on that encoded form.
        imageLoader.DisplayImage(map.get(position).get("Image").toString().replace(" ", "%20"), holder.iv);

        // The listener is set again on each bind, replacing the one from the row's earlier
        // position. Because it reads the id from the view, it always sends what the row currently
        // shows.
        convertView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                TextView tv = (TextView) v.findViewById(R.id.store_listview_id);
                Intent i = new Intent(activity.getApplicationContext(), Ind_Store.class);
                i.putExtra("item_id", tv.getText().toString());
                activity.startActivity(i);
            }
        });

        return convertView;
    }
}
