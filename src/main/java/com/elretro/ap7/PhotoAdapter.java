/*
 * Grid adapter with one cell per shared-photo message, each showing the image named inside the
 * message text. Cells reuse a convertView when the grid passes one back. The file name is parsed
 * as it is in PartnerProfile, and '.TMP' names are read directly from the local images path.
 */
package com.elretro.ap7;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.elretro.ap7.dto.dtoConversation;
import com.elretro.ap7.util.ImageLib;
import com.elretro.ap7.util.ImageManager;

import java.util.List;

public class PhotoAdapter extends BaseAdapter {

	/**
	 * This holds the caller's list by reference, so the cells reflect that list's current
	 * contents.
	 */
	public List<dtoConversation> _data;
	private ImageManager imgManager;
	private ImageLib imgLib;
	Context _c;
	ViewHolder holder;

	public PhotoAdapter(List<dtoConversation> maChat, Context c) {
		imgManager = new ImageManager(c);
		imgLib = new ImageLib();
		_data = maChat;
		_c = c;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		dtoConversation oC = _data.get(position);

		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) _c
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.item_list_photo, null);
		}

		// A new holder is made on every call, so it is not kept on the view.
		holder = new ViewHolder();
		holder.img = (ImageView) convertView.findViewById(R.id.img);

		// get item
		String FileName = oC.getMessage().split(":")[1];
		String FileName1 = FileName.replace("!]", "").replace("]", "");
		String FileName2 = FileName1.split("\\|")[0];
		String FullFileName = AppSettings.GetPathImages()
				+ FileName2;

		// The name with '.TMP' removed is read directly through ImageLib; other names go through
		// imgManager.
		if (FileName2.contains(".TMP")) {
			FileName2 = FileName2.replace(".TMP", "");
			String FullFileName2 = AppSettings.GetPathImages()
					+ FileName2;

			holder.img.setImageBitmap(imgLib
					.GetBitmap(FullFileName2));
			// click image
			holder.img.setOnClickListener(null);
		}else{
			imgManager.DisplayImage(FileName2, holder.img);
		}

		return convertView;
	}

	@Override
	public int getCount() {
		// A null list yields an empty grid.
		if (_data != null)
			return _data.size();
		else
			return 0;
	}

	@Override
	public Object getItem(int position) {
		return _data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every item reports id 0.
		return 0;
	}

	static class ViewHolder {
		ImageView img;
	}

}
