/*
 * Opens a swipeable gallery at a chosen image. It reads the launching intent's "ImageFile" key and
 * its "|"-separated "FullImageString" list, finds the key's index in that list, and puts the list
 * into a SlidingImageAdapter on a ViewPager set to that index.
 */
package com.elretro.ap7;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

public class SlidingImage extends AppCompatActivity {

    private int currentPage = 0;
    private int NUM_PAGES = 0;

    private String[] StringImage = null;

    private ViewPager view_pager;

    private SlidingImageAdapter slidingImageAdapter;

    private String msImageFile = null;
    private String FullImageString = null;

    private int count = 0;

    @Override

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.sliding_image_adapter);

        initPages();

    }

    private void initPages() {

        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            msImageFile = extras.getString("ImageFile");
            FullImageString = extras.getString("FullImageString");
            // split takes a regular expression, so the pipe is escaped; trailing empty entries are
            // dropped.
            StringImage = FullImageString.split("\\|");
        }

        // The last match wins, and with no match count stays 0: for "a|b|c", key "b" opens page 1
        // and key "z" opens page 0.
        for(int i=0;i<StringImage.length;i++)
        {
            if(StringImage[i].equals(msImageFile))
                count = i;
        }

        slidingImageAdapter = new SlidingImageAdapter(SlidingImage.this, StringImage);

        view_pager = (ViewPager) findViewById(R.id.view_pager);
        view_pager.setAdapter(slidingImageAdapter);
        view_pager.setCurrentItem(count);
    }

}
