/*
 * Pager adapter that shows each file path in the list as one image page, loaded from disk by
 * Picasso and scaled to fit inside 512 by 512. Each page is tagged with its position and forwards
 * taps to the listener given at construction, so that listener can read the tag to tell which
 * image was touched.
 */
package com.elretro.ap7;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class ChatConversationGalleryAdapter extends PagerAdapter implements View.OnClickListener{

	private Context context;
	private ArrayList<String> list;
	private View.OnClickListener listener;

	public ChatConversationGalleryAdapter(Context context, ArrayList<String> list, View.OnClickListener listener){
		this.context = context;
		this.list = list;
		this.listener = listener;
	}

	@Override
	public Object instantiateItem(ViewGroup viewGroup, int position){
		View view = LayoutInflater.from(context).inflate(R.layout.chat_gallery_image, viewGroup, false);
		ImageView imgGallery = view.findViewById(R.id.image);
		Picasso.get().load(new File(list.get(position))).centerInside().resize(512,512).into(imgGallery);

		// The tag is the integer position, which the forwarded click listener can use to look up
		// the path in the list.
		view.setTag(position);
		view.setOnClickListener(this);

		viewGroup.addView(view);
		return view;
	}

	@Override
	public void onClick(View view){
		// With a null listener, taps on pages have no effect.
		if(listener!=null){
			listener.onClick(view);
		}
	}

	@Override
	public int getCount(){
		return list.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object){
		return view==((ImageView)object);
	}

	@Override
	public void destroyItem(ViewGroup viewGroup, int position, Object object){
		viewGroup.removeView((ImageView) object);
	}
}
