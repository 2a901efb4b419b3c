/*
 * Turns each news item into a list row with its title, content and date, reusing recycled row
 * views when the list supplies them.
 */
package com.elretro.ap7;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elretro.ap7.dto.dtoNews;

import java.util.ArrayList;

public class MoreNewsAdapter extends ArrayAdapter<dtoNews> {
    /**
     * The same list the activity fills, so row lookups always see its latest contents.
     */
    private ArrayList<dtoNews> maList;

    public MoreNewsAdapter( Context context, int textViewResourceId, ArrayList<dtoNews> objects ) {
        super(context, textViewResourceId, objects);
        maList = objects;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflates without a parent, so the row is created only when the list has no recycled
            // view to reuse.
            v = vi.inflate(R.layout.item_list_news, null);
        }

        dtoNews p = maList.get(position);
        if (p != null) {
            TextView txtTitle = (TextView) v.findViewById(R.id.txtTitle);
            txtTitle.setText(p.getTitle());

            TextView txtContent = (TextView) v.findViewById(R.id.txtContent);
            txtContent.setText(p.getContent());

            TextView txtDate = (TextView) v.findViewById(R.id.txtDate);
            txtDate.setText(p.getDate());
        }

        // The last row hides its border line and every other row shows it. The line is set both
        // ways because a recycled view may come from a row whose line was hidden. For example,
        // with three items only position 2 hides the line.
        if ( position == (maList.size()-1) ) {
            View lineBorderTop1 = v.findViewById(R.id.lineBorderTop1);
            lineBorderTop1.setVisibility(View.GONE);
        } else {
            v.findViewById(R.id.lineBorderTop1).setVisibility(View.VISIBLE);
        }

        return v;
    }
}
