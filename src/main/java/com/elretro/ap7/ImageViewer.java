package com.elretro.ap7;

import android.os.Bundle;
import android.widget.ImageView;

import com.elretro.ap7.util.ImageManager;

/**
 * Full-screen view of one shared photo (extra "ImageFile": its file name or URL), loaded through
 * the image cache at the original-photo size.
 */
public class ImageViewer extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		PAGENAME = "ImageViewer";
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_viewer);

		ImageManager imgManager = new ImageManager(this);
		imgManager.SetResizeWidth(540);
		imgManager.SetResizeHeight(960);
		imgManager.DisplayImage(getIntent().getStringExtra("ImageFile"), (ImageView) findViewById(R.id.imgMain));
	}
}
