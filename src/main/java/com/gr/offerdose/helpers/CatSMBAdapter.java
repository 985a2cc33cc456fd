/*
 * Binds each map of the list to a row by hand, setting the two text views directly rather than
 * through SimpleAdapter's from/to binding. Only "Name" and "Category_id" are read from each map.
 */
package com.gr.offerdose.helpers;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.gr.offerdose.R;

import java.util.HashMap;
import java.util.List;

/**
 * Adapter for the category list of the Categories side menu. Each row keeps its category id in a
 * hidden view, which Categories reads back when a row is chosen.
 */
public class CatSMBAdapter extends SimpleAdapter {

    List<HashMap<String, Object>> map;
    LayoutInflater inflater;
    int layout;

    public CatSMBAdapter(Activity context, List<HashMap<String, Object>> aData, int resource, String[] from,
                         int[] to) {
        super(context, aData, resource, from, to);
        layout = resource;
        map = aData;
        inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return map.size();
    }

    public Object getItem(int arg0) {
        // The position itself stands in for the item, so getItem gives no map. Callers read the
        // row's views instead.
        return arg0;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A recycled row is reused as it is. Both texts are set on every call, so the row
            // never keeps an earlier category's name or id.
            convertView = inflater.inflate(layout, null);
        }
        ((TextView) convertView.findViewById(R.id.indcat_lv_tv)).setText((CharSequence) map.get(position).get("Name"));
        ((TextView) convertView.findViewById(R.id.indcat_lv_tv_id)).setText((CharSequence) map.get(position).get("Category_id"));
        return convertView;
    }
}
