/*
 * Adapts a flat list of shared-photo messages to list rows that each show up to three photos: row
 * n shows items 3n, 3n+1 and 3n+2. Each row's ViewHolder hands ShowMyImage its three image slots,
 * and each slot is filled by parsing the file name out of the message text. Tapping a normally
 * loaded photo opens ImageViewer for that file, and ClearImageCache closes this adapter's image
 * manager.
 */
package com.elretro.ap7;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elretro.ap7.dto.dtoConversation;
import com.elretro.ap7.util.ImageLib;
import com.elretro.ap7.util.ImageManager;

import java.util.ArrayList;

public class PartnerProfileAdapter extends ArrayAdapter<dtoConversation> {

	private Context context;

	private ArrayList<dtoConversation> maList;
	private ImageManager imgManager;
	private ImageLib imgLib;

	public PartnerProfileAdapter(Context context, int resourceId,
			ArrayList<dtoConversation> maList) {
		super(context, resourceId, maList);

		this.context = context;
		this.maList = maList;
		imgLib = new ImageLib();
		imgManager = new ImageManager(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// p is the list index of the row's first photo; for example, row 2 starts at item 6.
		int p = position * 3;
		if (p < maList.size()) {

			View view;
			// Both branches inflate a new row, so no image or listener carries over from a
			// recycled view.
			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = vi.inflate(R.layout.item_list_image, null);

				ViewHolder holder = new ViewHolder();

				holder.llImage = (LinearLayout) view
						.findViewById(R.id.llImage);
				holder.sharePhoto1 = (ImageView) view
						.findViewById(R.id.imgSharePhoto1);
				holder.sharePhoto2 = (ImageView) view
						.findViewById(R.id.imgSharePhoto2);
				holder.sharePhoto3 = (ImageView) view
						.findViewById(R.id.imgSharePhoto3);

				view.setTag(holder);

			} else {

				LayoutInflater vi = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = vi.inflate(R.layout.item_list_image, null);

				ViewHolder holder = new ViewHolder();

				holder.llImage = (LinearLayout) view
						.findViewById(R.id.llImage);
				holder.sharePhoto1 = (ImageView) view
						.findViewById(R.id.imgSharePhoto1);
				holder.sharePhoto2 = (ImageView) view
						.findViewById(R.id.imgSharePhoto2);
				holder.sharePhoto3 = (ImageView) view
						.findViewById(R.id.imgSharePhoto3);

				view.setTag(holder);
			}

			if (p < maList.size()) {

				int count = 0;
				// count becomes the slot index within the row. With 7 items, row 2 covers indexes
				// 6 to 8, but only item 6 exists, so only slot 0 is filled.
				for (int i = p; i <= p + 2; i++) {
					if (i < maList.size()) {
						ShowMyImage(view, maList.get(i), count);
						count++;
					}
				}

			}
			return view;

		} else {
			// ArrayAdapter reports one row per item, so the rows past the photos get this empty
			// layout; with 7 items, these are rows 3 to 6.
			LayoutInflater vi = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = vi.inflate(R.layout.item_list_null, null);
			return view;
		}
	}

	// called in getview()
	private void ShowMyImage(View view, dtoConversation oC, int Position) {
		// Position here is the slot within the row (0 to 2), not the list position; any other
		// value fills nothing.
		ViewHolder holder = (ViewHolder) view.getTag();

		// get item
		String FileName = oC.getMessage().split(":")[1];
		String FileName1 = FileName.replace("!]", "").replace("]", "");
		String FileName2 = FileName1.split("\\|")[0];
		String FullFileName = AppSettings.GetPathImages()
				+ FileName2;

		// A '.TMP' name loses that suffix and is read straight from the local images path, and its
		// slot gets no tap handler.
		if (FileName2.contains(".TMP")) {
			FileName2 = FileName2.replace(".TMP", "");
			String FullFileName2 = AppSettings.GetPathImages()
					+ FileName2;

			if (Position == 0) {
				holder.sharePhoto1.setVisibility(View.VISIBLE);
				holder.sharePhoto1.setImageBitmap(imgLib
						.GetBitmap(FullFileName2));
				// click image
				holder.sharePhoto1.setOnClickListener(null);
			} else if (Position == 1) {
				holder.sharePhoto2.setVisibility(View.VISIBLE);
				holder.sharePhoto2.setImageBitmap(imgLib
						.GetBitmap(FullFileName2));
				// click image
				holder.sharePhoto2.setOnClickListener(null);
			} else if (Position == 2) {
				holder.sharePhoto3.setVisibility(View.VISIBLE);
				holder.sharePhoto3.setImageBitmap(imgLib
						.GetBitmap(FullFileName2));
				// click image
				holder.sharePhoto3.setOnClickListener(null);
			}

		} else {

			// Other names are loaded through imgManager, and their slot opens ImageViewer for that
			// name when tapped.
			if (Position == 0) {
				holder.sharePhoto1.setVisibility(View.VISIBLE);
				imgManager.DisplayImage(FileName2, holder.sharePhoto1);
				// click image
				holder.sharePhoto1.setOnClickListener(new ImgClickListener(
						FileName2));
			} else if (Position == 1) {
				holder.sharePhoto2.setVisibility(View.VISIBLE);
				imgManager.DisplayImage(FileName2, holder.sharePhoto2);
				// click image
				holder.sharePhoto2.setOnClickListener(new ImgClickListener(
						FileName2));
			} else if (Position == 2) {
				holder.sharePhoto3.setVisibility(View.VISIBLE);
				imgManager.DisplayImage(FileName2, holder.sharePhoto3);
				// click image
				holder.sharePhoto3.setOnClickListener(new ImgClickListener(
						FileName2));
			}
		}

	}

	/**
	 * Closes the image manager this adapter created in its constructor.
	 */
	public void ClearImageCache() {
		imgManager.Close();
	}

	/**
	 * Stored as the row's tag so ShowMyImage can reach the three slots of the row it is filling.
	 */
	public class ViewHolder {
		public LinearLayout llImage;
		public ImageView sharePhoto1;
		public ImageView sharePhoto2;
		public ImageView sharePhoto3;
	}

	/**
	 * Opens ImageViewer with just the tapped file name, without the full list that PartnerProfile
	 * sends to SlidingImage.
	 */
	class ImgClickListener implements View.OnClickListener {

		String sURL;

		public ImgClickListener(String sURL) {
			this.sURL = sURL;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(context, ImageViewer.class);
			intent.putExtra("ImageFile", sURL);
			context.startActivity(intent);
		}

	}

}
