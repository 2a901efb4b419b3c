/*
 * Shows the more_video layout under the page name "MoreVideo"; its onClick method does nothing.
 */
package com.elretro.ap7;

import android.os.Bundle;
import android.view.View;

public class MoreVideo extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        PAGENAME = "MoreVideo";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more_video);


    }

    public void onClick(View v) {
    }
}
