/*
 * Full-screen activity that shows one of two guide images, chosen by the int "GUIDE" extra. The
 * intent must carry extras. Tapping the image returns RESULT_OK and closes the activity.
 */
package com.elretro.ap7;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

public class GuideShow extends Activity
{
    private ImageView imgGuide;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guide_show);
        InitPage();
    }

    private void InitPage()
    {
        imgGuide = (ImageView) findViewById(R.id.imgGuide);

        Bundle oBundle = getIntent().getExtras();
        if (oBundle.containsKey("GUIDE"))
        {
            int nGuideType = oBundle.getInt("GUIDE");
            // Only 3001 and 3002 set an image; any other code leaves the ImageView as the layout
            // defines it.
            switch (nGuideType)
            {
                case 3001:
                    imgGuide.setImageResource(R.drawable.img_guide_vibration);
                    break;
                case 3002:
                    imgGuide.setImageResource(R.drawable.img_guide_chat);
                    break;
            }
        }
    }

    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.imgGuide:
                // Returns an empty OK result so the caller knows the guide was dismissed.
                setResult(RESULT_OK, new Intent());
                finish();
                break;
        }
    }
}
