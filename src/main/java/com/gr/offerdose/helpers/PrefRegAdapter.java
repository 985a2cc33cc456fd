/*
 * Shows a list of selectable regions, each a HashMap row, with a non-clickable CheckBox and a name
 * whose color marks selection. The selection is kept in the shared Preferences.ids_list_reg list.
 * On each bind getView sets the check from the row's "State" text first. It then lets membership
 * of the row's Reg_id in ids_list_reg decide the final check, color and tag. A tap on the row
 * layout flips the check, adds or removes the id in that list, and swaps the name between yellow
 * and white. Keeping selection in the shared list lets recycled rows redraw in the right state.
 */
package com.gr.offerdose.helpers;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gr.offerdose.Preferences;
import com.gr.offerdose.R;

import java.util.HashMap;
import java.util.List;

public class PrefRegAdapter extends ArrayAdapter {

    List<HashMap<String, Object>> map;
    String[] from;
    int[] to;
    LayoutInflater inflater;
    int layout;
    TextView state, name;
    Activity activity;
    /**
     * Set true by a tap that turns a name yellow; nothing here sets it back to false.
     */
    boolean ClickState;
    String numbstars;
    int number = 0;

    LinearLayout ll;

    /* constructor */
    @SuppressWarnings("unchecked")
    public PrefRegAdapter(Activity context, List<HashMap<String, Object>> aData, int resource, String[] from,
                          int[] to) {
        // The ArrayAdapter is given no items of its own, so the overridden getCount and getView
        // over map are the only source of rows.
        super(context, resource);
        layout = resource;

        map = aData;
        this.from = from;
        this.to = to;
        activity = context;
        ClickState = false;
        inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    }


    public int getCount() {
        return map.size();
    }

    /**
     * Returns the position, not the row data.
     */
    public Object getItem(int arg0) {
        return arg0;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Case-insensitive linear search of ids_list_reg; any exception, for example from a null list,
     * is printed and treated as not found.
     */
    public boolean compare_ids(String ids) {
        try {
            for (int i = 0; i < Preferences.ids_list_reg.size(); i++) {
                if (ids.equalsIgnoreCase(Preferences.ids_list_reg.get(i))) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    class ViewHolder {
        TextView name, id, state;
        LinearLayout ll;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // Lookups happen only for new rows; a recycled row brings its holder back through getTag.
        if (convertView == null) {
            convertView = inflater.inflate(layout, null);
            holder = new ViewHolder();

            holder.name = (TextView) convertView.findViewById(R.id.pref_lv_tv);
            holder.id = (TextView) convertView.findViewById(R.id.pref_lv_tv_id);
            holder.state = (TextView) convertView.findViewById(R.id.pref_lv_state);
            holder.ll = (LinearLayout) convertView.findViewById(R.id.pref_lvll);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.name.setText((CharSequence) map.get(position).get("Name"));
        holder.id.setText((CharSequence) map.get(position).get("Reg_id"));
        holder.state.setText((CharSequence) map.get(position).get("State"));
        // Tag "1" marks a white, unselected name and "2" a yellow, selected one; the branches
        // below always overwrite this "0".
        holder.name.setTag("0");

        final CheckBox circle = (CheckBox) convertView.findViewById(R.id.pref_lv_iv);
        name = (TextView) convertView.findViewById(R.id.pref_lv_tv);
        state = (TextView) convertView.findViewById(R.id.pref_lv_state);

        String statecheck = state.getText().toString();
        Log.i("State", statecheck);

        // Direct touches on the box are ignored, so toggling goes only through the row layout's
        // listener.
        circle.setClickable(false);
        // Only the exact string "Yes" checks the box; any other State, including an empty one,
        // leaves it off.
        if (statecheck.equals("Yes")) {
            Log.i("State", "yes");
            circle.setChecked(true);
            name.setTextColor(activity.getResources().getColor(R.color.yellow));
            name.setTag("2");

        } else {
            circle.setChecked(false);
            Log.i("State", "no");
            name.setTextColor(activity.getResources().getColor(R.color.white));
            name.setTag("1");
        }

        // This second pass overrides the State result: a row with State "Yes" whose Reg_id is
        // absent from ids_list_reg is shown unchecked and white, with tag "1".
        if (compare_ids(map.get(position).get("Reg_id").toString())) {
            name.setTextColor(activity.getResources().getColor(R.color.yellow));
            name.setTag("2");

            circle.setChecked(true);
        } else {
            name.setTextColor(activity.getResources().getColor(R.color.white));


            circle.setChecked(false);

            name.setTag("1");
        }


        ll = (LinearLayout) convertView.findViewById(R.id.pref_lvll);
        // A new listener per bind captures the current position and CheckBox, so a recycled row
        // updates the Reg_id it now displays.
        ll.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Example: a row bound unchecked with tag "1" is tapped; the box becomes checked,
                // its Reg_id is appended to the list, and the name turns yellow with tag "2".
                if (circle.isChecked()) {
                    circle.setChecked(false);
                    // remove deletes the first entry equal to the id, a case-sensitive match,
                    // unlike compare_ids.
                    Preferences.ids_list_reg.remove(map.get(position).get("Reg_id").toString());
                } else if (!circle.isChecked()) {
                    circle.setChecked(true);
                    Preferences.ids_list_reg.add(map.get(position).get("Reg_id").toString());
                }


                if (v.getTag() == "0") {
                    v.setTag("1");
                }
                TextView tv = (TextView) v.findViewById(R.id.pref_lv_tv);

                // The color is driven by the name's tag, which stays in step with the box because
                // each bind set both together.
                if (tv.getTag() == "1") {
                    ClickState = true;
                    tv.setTextColor(activity.getResources().getColor(R.color.yellow));
                    tv.setTag("2");
                } else if (tv.getTag() == "2") {
                    tv.setTextColor(activity.getResources().getColor(R.color.white));
                    tv.setTag("1");

                }


            }
        });


        return convertView;
    }

}
