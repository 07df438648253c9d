/*
 * Shows suggestion rows for an autocomplete field from a list of TemporaryEvent objects, matching
 * the typed text against each event's name. The filter scans defaultList and builds a fresh match
 * list off the UI thread. On the UI thread, publishResults swaps that list into filteredList and
 * reloads the adapter's own items from it. getView then reads filteredList by the same positions,
 * so the two lists must stay in step.
 */
package com.quadatra.alarm.reminderAlertv1.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quadatra.alarm.reminderAlertv1.R;
import com.quadatra.alarm.reminderAlertv1.helper.TemporaryEvent;

import java.util.ArrayList;

public class AutoCompleteAdapter extends ArrayAdapter<TemporaryEvent> {


    /**
     * Full source list that every filter pass scans; the constructor keeps the caller's reference,
     * so later changes the caller makes to that list show up in the next search.
     */
    private ArrayList<TemporaryEvent> defaultList;
    /**
     * Rows that getView draws. It starts empty, as does the adapter's own item list, so no rows
     * show until a filter publishes at least one match.
     */
    private ArrayList<TemporaryEvent> filteredList;
    private Activity activity;

    public AutoCompleteAdapter(Activity activity, ArrayList<TemporaryEvent> defaultList) {
        // Only the row layout goes to the superclass; its items are filled later by add() in
        // publishResults, and getCount comes from those items.
        super(activity, R.layout.auto_complete_list_item);
        this.activity = activity;
        this.defaultList = defaultList;
        this.filteredList = new ArrayList<>();
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row already has the layout, so it is inflated only when the list has none to
        // reuse.
        if(convertView == null){
            convertView = activity.getLayoutInflater().inflate(R.layout.auto_complete_list_item,parent,false);
        }
        try{
            // The position indexes filteredList, which publishResults fills in the same order as
            // the items it adds, so row n shows the nth match.
            TemporaryEvent event = filteredList.get(position);
            TextView tv_name = convertView.findViewById(R.id.name_field);
            tv_name.setText(event.getName());
            ImageView profile_image = convertView.findViewById(R.id.profile_image);
            // The image is hidden on every row, so only the name is visible.
            profile_image.setVisibility(View.GONE);
        } catch (Exception e) {

        }

        return convertView;
    }

    public Filter getFilter(){
        return nameFilter;
    }
    Filter nameFilter = new Filter() {
        @Override
        public CharSequence convertResultToString(Object resultValue) {
            return ((TemporaryEvent)resultValue).getName();
        }
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // A null constraint returns empty FilterResults with count 0, which publishResults
            // ignores, so the previous suggestions stay.
            if(constraint != null){
                // Built apart from filteredList, which getView reads on the UI thread meanwhile.
                ArrayList<TemporaryEvent> matches = new ArrayList<>();
                for(int i = 0; i< defaultList.size(); i++) {
                    // Case-insensitive substring match: typing "an" keeps "Anna" and "Dan", since
                    // both lowercased names contain "an".
                    if (defaultList.get(i).getName().toLowerCase().contains(constraint.toString().toLowerCase()))
                        matches.add(defaultList.get(i));
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = matches;
                filterResults.count = matches.size();
                return filterResults;

            } else {
                return new FilterResults();
            }
        }

        @Override
        protected synchronized void publishResults(CharSequence constraint, FilterResults results) {
            try {
                ArrayList<TemporaryEvent> values = (ArrayList<TemporaryEvent>) results.values;
                // Only a non-empty result changes anything; with zero matches, filteredList and
                // the adapter items keep their previous contents.
                if(results != null && results.count>0){
                    // filteredList is replaced before the items are cleared and re-added, so every
                    // position getView can be asked for already exists in the new list.
                    filteredList = values;
                    clear();
                    for(TemporaryEvent object : values){
                        add(object);
                        notifyDataSetChanged();
                    }
                }
            } catch (Exception e) {

            }

        }
    };
}
