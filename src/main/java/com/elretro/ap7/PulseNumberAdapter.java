/*
 * Turns each dtoPulseProfileNumber into a list row showing its number, pulse name and the pulse's
 * thumbnail PNG. Rows are inflated once and then recycled, with their child views cached in a
 * ViewHolder kept in the row's tag.
 */
package com.elretro.ap7;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elretro.ap7.dto.dtoPulseProfileNumber;

import java.util.ArrayList;

public class PulseNumberAdapter extends ArrayAdapter<dtoPulseProfileNumber>{

    private ArrayList<dtoPulseProfileNumber> maList;

    public PulseNumberAdapter( Context context, int textViewResourceId,  ArrayList<dtoPulseProfileNumber> objects) {
    super(context, textViewResourceId, objects);
        // The same list object given to ArrayAdapter, so changes the caller makes to it show after
        // notifyDataSetChanged.
        this.maList = objects;
    }

    public View.OnClickListener listener;
    public void setButtonListener(View.OnClickListener listener){
        this.listener = listener;
    }

    /**
     * Caches a row's three child views so recycled rows skip findViewById.
     */
    static class ViewHolder {
        protected ImageView imgPulse;
        protected TextView txtNumber;
        protected TextView txtName;
    }
    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        View oView = view;

        // A recycled view already carries its ViewHolder tag; only new rows are inflated and
        // tagged.
        if(oView == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with a null parent means the row root's layout parameters from XML are not
            // applied.
            oView = vi.inflate(R.layout.item_list_pulse_number, null);

            // set up the ViewHolder
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.txtNumber = (TextView) oView.findViewById(R.id.txtNumber);
            viewHolder.txtName = (TextView) oView.findViewById(R.id.txtName);
            viewHolder.imgPulse = (ImageView) oView.findViewById(R.id.imgPulse);

            oView.setTag(viewHolder);
        }

        // fill data
        ViewHolder holder = (ViewHolder) oView.getTag();
        dtoPulseProfileNumber d = maList.get(position);
        // A null entry leaves a recycled row showing its previous number, name and image.
        if (d != null) {

            holder.txtNumber.setText(String.valueOf(d.getNumber()));
            holder.txtName.setText(d.getPulseName());

            try{

                // Keyed on the pulse's id, as the thumbnails are written. If loading fails, the
                // error is swallowed and a recycled row keeps its old image.
                String imagePath = AppSettings.GetPathImages() + "pulse_" + String.valueOf(d.getPulseID()) + ".png";
                Uri myUri = Uri.parse(imagePath);
                holder.imgPulse.setImageURI(myUri);
            }catch(Exception e){

            }


        }

        return oView;
    }


}
