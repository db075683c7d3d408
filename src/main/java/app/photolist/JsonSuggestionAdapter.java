/*
 * Supplies dropdown suggestions from a list of JSON objects, matching on their title field. The
 * filter scans a snapshot of all entries taken at construction, so filtering never loses items.
 * publishResults then refills the adapter with the matches, and getView shows each entry's title
 * in a one-line dropdown row.
 */
package app.photolist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class JsonSuggestionAdapter extends ArrayAdapter
{
    Context context;
    List items, allItems, filteredItems;

    public JsonSuggestionAdapter(Context con, int vg, int id, List items)
    {
        super(con, vg, id, items);
        context = con;
        this.items = items;
        // The adapter's clear() and add() change the list given to the super constructor, so
        // filtering must read from this separate copy.
        allItems = new ArrayList(items);
        filteredItems = new ArrayList();
    }

    @Override
    public Filter getFilter()
    {
        return jsonFilter;
    }

    Filter jsonFilter = new Filter()
    {
        @Override
        public CharSequence convertResultToString(Object resultValue)
        {
            // The title is the text placed in the input when a suggestion is picked.
            return ((JSONObject) resultValue).optString("title");
        }

        @Override
        protected Filter.FilterResults performFiltering(CharSequence constraint)
        {
            // Case-insensitive substring match on title; for example, constraint "AR" keeps "Art
            // club" and "Library". A null constraint returns every entry.
            if(constraint != null)
            {
                // This local list hides the filteredItems field, which is set only in the null
                // branch.
                List filteredItems = new ArrayList();
                for (Object obj : allItems)
                {
                    JSONObject item = ((JSONObject) obj);
                    if (item.optString("title").toLowerCase().contains(constraint.toString().toLowerCase()))
                    {
                        filteredItems.add(obj);
                    }
                }
                Filter.FilterResults filterResults = new Filter.FilterResults();
                filterResults.values = filteredItems;
                filterResults.count = filteredItems.size();
                return filterResults;
            }
            else
            {
                filteredItems = new ArrayList(allItems);
                Filter.FilterResults filterResults = new Filter.FilterResults();
                filterResults.values = filteredItems;
                filterResults.count = filteredItems.size();
                return filterResults;
            }
        }

        @Override
        protected void publishResults(CharSequence contraint, Filter.FilterResults results)
        {
            List filterList = (ArrayList) results.values;
            // With no matches the entries shown before are removed.
            if (filterList != null)
            {
                clear();
                for (Object obj : filterList)
                {
                    add(((JSONObject) obj));
                    notifyDataSetChanged();
                }
            }
        }
    };

    @Override
    public View getView(int p1, View p2, ViewGroup p3)
    {
        View view = p2;
        // Reads the entry from items, the list the adapter works on, so positions match the
        // filtered content.
        String value = ((JSONObject) items.get(p1)).optString("title");
        if (view == null)
        {
            LayoutInflater layoutInflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Always inflates the platform one-line dropdown row, not the layout resource passed
            // to the constructor.
            view = layoutInflator.inflate(android.R.layout.simple_dropdown_item_1line, p3, false);
        }
        if (value != null)
        {
            TextView info = view.findViewById(android.R.id.text1);
            if (info != null)
            {
                info.setText(value);
            }
        }
        return view;
    }
}
