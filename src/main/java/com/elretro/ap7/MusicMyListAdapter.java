/*
 * Renders each song as a row with its name, artist and optional album image, and filters the shown
 * songs by a search string. getView reuses row views through a ViewHolder stored in each view's
 * tag. filter rewrites maList, the list handed to the superclass constructor, then asks the list
 * view to redraw.
 */
package com.elretro.ap7;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elretro.ap7.dto.dtoMusic;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MusicMyListAdapter extends ArrayAdapter<dtoMusic> {

	private final String PAGENAME = "MusicMyListAdapter";
	private Context context;
	private ArrayList<dtoMusic> maList;
	
	private class ViewHolder {
		public TextView song_name;
		public TextView song_artist;
		public ImageView album_img;
	}
	
	public MusicMyListAdapter(Context context, int id, ArrayList<dtoMusic> list) {
		super(context, id, list);
		maList = list;
		this.context = context;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		// A new row is inflated only when no recycled view is offered; its child views are looked
		// up once and cached in the tag.
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.item_list_song, null);
			
			holder = new ViewHolder();
			holder.song_name = (TextView)convertView.findViewById(R.id.song_name);
			holder.song_artist =(TextView)convertView.findViewById(R.id.song_artist);
			holder.album_img = (ImageView)convertView.findViewById(R.id.album_img);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		//	데이터 셋팅
		dtoMusic local = maList.get(position);
		if (null != local) { 
			holder.song_name.setText(local.getMusicName());
			
			//	앨범 이미지 설정
			if(local.getAlbumPath() != null && !local.getAlbumPath().equals("")) {
				Drawable drawer = Drawable.createFromPath(local.getAlbumPath());
				holder.album_img.setImageDrawable(drawer);
			} else {
				// Clearing the image matters because a recycled row would otherwise keep the
				// previous song's picture.
				holder.album_img.setImageDrawable(null);
			}
			
			//	아티스트 설정
			if(local.getArtist() != null) {
				// The literal "<unknown>" artist is shown as "Unknown artist". A null artist
				// clears the text.
				if(!local.getArtist().equals("<unknown>")) {
					holder.song_artist.setText(local.getArtist());
				} else {
					holder.song_artist.setText("Unknown artist");
				}
			} else {
				holder.song_artist.setText("");
			}
		}
		return convertView;
	}
	
	public void filter(ArrayList<dtoMusic> list, String charText) {
		List<dtoMusic> tempList = new ArrayList<dtoMusic>();
		// An empty query restores every song in the given list. Otherwise a song is kept when its
		// title contains the query in any case, so "love" matches "Lovesong.mp3".
		if (charText.length() == 0) {
			tempList.addAll(list);
		} else {
			// titles are compared in lower case, so the query must be too
			charText = charText.toLowerCase(Locale.getDefault());
			for (dtoMusic vo : list) {
				if (vo.getTitle().toLowerCase(Locale.getDefault()).contains(charText)) {
					tempList.add(vo);
				}
			}
		}
		maList.clear();
		maList.addAll(tempList);
		notifyDataSetChanged();
	}
	
	/** secToString */
	private String ParseTimeToString(int s) {
		int h = s / (60 * 60);
		s %= (60 * 60);
		int m = s / 60;
		s %= 60;

		return ((h == 0) ? "" : (h < 10 ? "0" : "") + h + ":") + (m < 10 ? "0" : "") + m + ":" + (s < 10 ? "0" : "") + s;
	}
}
