/*
 * Binds each dtoAmbience to an item_list_ambience row, showing the name beside a picture decoded
 * from the ambience folder, or the built-in img_fantasy drawable when the image name is empty.
 * LoadImage first reads only the image bounds, picks a power-of-two sample size from them and then
 * decodes the file at that reduced size.
 */
package com.elretro.ap7;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elretro.ap7.dto.dtoAmbience;

import java.util.ArrayList;

public class AmbienceListAdapter extends ArrayAdapter<dtoAmbience>{
	//objects
	private ArrayList<dtoAmbience> maList;
	
	private final String PATH_AMBIENCE = AppSettings.GetPathAmbience();
	
	@SuppressWarnings("unchecked")
	public AmbienceListAdapter(Context context, int textViewResourceId, ArrayList<dtoAmbience> items){
		super(context, textViewResourceId, items);
		// Keeps the caller's list, the same one given to super, so refills made by the caller show
		// after notifyDataSetChanged.
		this.maList = items;
	}	
	
	public View getView(int position, View convertView, ViewGroup parent){
		View v = convertView;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated only when no recycled row is offered.
			v = vi.inflate(R.layout.item_list_ambience, null);
		}
		
		dtoAmbience o = maList.get(position);
		if (o != null) {
			ImageView imgIcon = (ImageView) v.findViewById(R.id.imgIcon);		
			
			if (o.getImage().length() > 0){										
				 imgIcon.setImageDrawable(LoadImage(PATH_AMBIENCE + o.getImage()));
			}else{
				imgIcon.setImageResource(R.drawable.img_fantasy);
			}	
			
			TextView txtName = (TextView) v.findViewById(R.id.txtName);
		    txtName.setText(o.getName());		    
		}
		// Both branches set the border because a recycled row keeps the visibility from its
		// earlier position; only the last row hides it.
		if (position == (maList.size() - 1)) {
			View border = (View) v.findViewById(R.id.lineBorderTop1);
			border.setVisibility(View.GONE);
		} else {
			v.findViewById(R.id.lineBorderTop1).setVisibility(View.VISIBLE);
		}
		
		return v;
	}
		
	private BitmapDrawable LoadImage(String a_sFilename){
		Boolean bUseHeightRatio;

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		//Returns null, sizes are in the options variable
		BitmapFactory.decodeFile(a_sFilename, options);
		// True when the height is at least as far from 300 as the width is from 480, which picks
		// the dimension used for the ratio.
		bUseHeightRatio = Math.abs(options.outHeight - 300) >= Math.abs(options.outWidth - 480);
		
		int nResizeRatio = 1;  // 1 = No resize
		
		int nImageFileSize = (options.outHeight * options.outWidth) * 2;
		// If width x height x 2 reaches 16k, rescale
		if (nImageFileSize >= 16384)
		{
			// Scale by the dimension that deviates most from 480x300
		    nResizeRatio = (int)Math.pow(2d, (double)Math.floor(Math.log((double)(bUseHeightRatio ? options.outHeight / 300 : options.outWidth / 480)) / Math.log(2.0)));        
		}
		// Example: 1200 wide by 750 high gives 1,800,000, above 16384; height is 450 off and width
		// 720, so width is used, 1200/480 is 2 in integer division and the ratio is 2. When that
		// division gives 0 the log is negative infinity and the ratio casts to 0, which
		// BitmapFactory treats as 1.
		options.inSampleSize = nResizeRatio;
		
		// ok, now try again, for real...		
		options.inJustDecodeBounds = false;
		// Create a temporary storage buffer (16kb)
		options.inTempStorage = new byte[16 * 1024];   
		Bitmap bitmap =  BitmapFactory.decodeFile(a_sFilename, options);
		return new BitmapDrawable(bitmap);
	}	
}
