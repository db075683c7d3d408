/*
 * Supplies dropdown suggestions from a list of strings, matching case-insensitively on substrings.
 * Filtering scans allItems, a copy taken at construction. publishResults replaces the adapter's
 * contents with the matches, and getView renders each string in a one-line dropdown row.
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

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class SuggestionAdapter extends ArrayAdapter
{
    Context context;
    List items, allItems, filteredItems;

    public SuggestionAdapter(Context con, int vg, int id, List items)
    {
        super(con, vg, id, items);
        context = con;
        this.items = items;
        // The copy is kept because clear() and add() in publishResults change the list handed to
        // the super constructor; filtering from that list would shrink it with each query.
        allItems = new ArrayList(items);
        filteredItems = new ArrayList();
    }

    @Override
    public Filter getFilter()
    {
        return suggestionFilter;
    }

    Filter suggestionFilter = new Filter()
    {
        @Override
        public CharSequence convertResultToString(Object resultValue)
        {
            // Entries are the strings themselves, so the picked text is the entry unchanged.
            return ((String) resultValue);
        }

        @Override
        protected Filter.FilterResults performFiltering(CharSequence constraint)
        {
            // Case-insensitive substring match; for example, constraint "Ma" keeps "Math" and
            // "Drama" but not "Art". A null constraint copies the full list unfiltered.
            if(constraint != null)
            {
                // Unlike JsonSuggestionAdapter, the matches are also kept in the filteredItems
                // field.
                filteredItems = new ArrayList();
                for (Object obj : allItems)
                {
                    String item = ((String) obj);
                    if (item.toLowerCase().contains(constraint.toString().toLowerCase()))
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
                    add(((String) obj));
                    notifyDataSetChanged();
                }
            }
        }
    };

    @Override
    public View getView(int p1, View p2, ViewGroup p3)
    {
        View view = p2;
        // Casts entries of items, the adapter's working list, to String; a non-string entry throws
        // ClassCastException.
        String item = (String) items.get(p1);
        if (view == null)
        {
            LayoutInflater layoutInflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Always uses the platform one-line dropdown row, whatever layout arguments were given
            // to the constructor.
            view = layoutInflator.inflate(android.R.layout.simple_dropdown_item_1line, p3, false);
        }
        if (item != null)
        {
            TextView info = view.findViewById(android.R.id.text1);
            if (info != null)
            {
                info.setText(item);
            }
        }
        return view;
    }
}
