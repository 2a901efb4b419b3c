/*
 * Supplies one zoomable image page per key in the array it is given, so the page count is the
 * array length. Each instantiateItem call inflates image_viewer, derives a file name from the key,
 * loads that file from the image directory through ImageLib, and adds the layout to the pager.
 * destroyItem removes that same layout. Pager state is not kept: saveState returns null and
 * restoreState does nothing.
 */
package com.elretro.ap7;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elretro.ap7.util.ImageLib;
import com.elretro.ap7.util.ImageManager;
import com.elretro.ap7.util.TouchImageView;

public class SlidingImageAdapter extends PagerAdapter {

    private Activity _activity;
    private String[] ImageArray;
    private LayoutInflater inflater;
    private String IMAGES;
    private ImageManager imgManager;
    private ImageLib imgLib;
    public final String ORIGINAL_EXTENSION = "_ori";


    /**
     * The array reference is stored, not copied, and its entries map to page positions one to one.
     */
    public SlidingImageAdapter(Activity activity, String[] imagearray) {

        this.ImageArray = imagearray;

        this._activity = activity;
    }

    @Override

    public void destroyItem(ViewGroup container, int position, Object object) {

        container.removeView((View) object);

    }

    @Override

    public int getCount() {

        return ImageArray.length;

    }

    @Override

    public Object instantiateItem(ViewGroup container, int position) {

        inflater = (LayoutInflater) _activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        View viewLayout = inflater.inflate(R.layout.image_viewer, container, false);

        imgLib = new ImageLib();

        imgManager = new ImageManager(_activity);

        TouchImageView imgView = (TouchImageView) viewLayout.findViewById(R.id.imgMain);

        final  Bitmap bp;

        // The file name is the decimal String.hashCode of the key plus "_ori", so key "a" reads
        // the file named by the hash of "a_ori"; the hash can be negative, which gives a leading
        // minus sign.
        String thumbidx = String.valueOf((ImageArray[position] +ORIGINAL_EXTENSION).hashCode());

        final String strFilePath= AppSettings.GetPathImages()+ thumbidx;

        int Width = 540;
        int Height = 960;

        ImageLib imgThumb = new ImageLib(Width, Height);

        bp = imgThumb.GetBitmap(strFilePath);

        // If the retry also returns null, or anything in it throws, the exception is swallowed and
        // the page is still added with an empty image view.
        if(bp ==null)
        {
            // Free memory and retry once after a short pause
            System.gc();
            try
            {
                Thread.sleep(1000);
                final Bitmap bp2;
                bp2 = imgThumb.GetBitmap(strFilePath);
                if(bp2!=null)
                {
                    strFilePath.concat("  W:"+String.valueOf(bp2.getWidth()));
                    strFilePath.concat("  H:"+String.valueOf(bp2.getHeight()));
                    strFilePath.concat("");
                    imgView.setImageBitmap(bp2);
                }
            }
            catch(Exception e)
            {
            }
        }
        else {

            strFilePath.concat("  W:"+String.valueOf(bp.getWidth()));
            strFilePath.concat("  H:"+String.valueOf(bp.getHeight()));
            strFilePath.concat("");
            imgView.setImageBitmap(bp);
        }

        ((ViewPager) container).addView(viewLayout);

        // The returned layout is the key object that isViewFromObject compares and that
        // destroyItem later removes.
        return viewLayout;

    }

    @Override

    public boolean isViewFromObject(View view, Object object) {

        return view.equals(object);

    }

    @Override

    public void restoreState(Parcelable state, ClassLoader loader) {

    }

    @Override

    public Parcelable saveState() {

        return null;

    }
}
