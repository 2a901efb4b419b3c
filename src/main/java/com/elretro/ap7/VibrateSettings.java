/*
 * Lets the user turn vibration on or off with a toggle that is saved immediately to the integer
 * preference "vibrateSettings" (1 on, 0 off). InitPage reads the stored value once to set the
 * toggle and the btnCheck flag. Each click on the toggle flips btnCheck and writes the opposite
 * value, so btnCheck must stay in step with the preference. btnBack just goes back.
 */
package com.elretro.ap7;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ToggleButton;

import com.facebook.FacebookSdk;

public class VibrateSettings extends BaseActivity {
 private  Button btnBack;
 private  ToggleButton btnVibrate;
 private  int vibrateSetting;
 
 /**
  * Mirrors the saved preference: true means vibration is on (value 1). The click handler uses it
  * instead of the toggle's checked state.
  */
 private Boolean btnCheck=true;


//--------------------------------------------------------------------------------------------------------------------

	public void onCreate(Bundle savedInstanceState) {
		FacebookSdk.sdkInitialize(getApplicationContext());
		PAGENAME = "VibrateSettings";
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vibrate_settings);
		InitPage();
	}
//--------------------------------------------------------------------------------------------------------------------
	
	public void InitPage() {
		btnBack = (Button) findViewById(R.id.btnBack);
		btnVibrate = (ToggleButton) findViewById(R.id.btnVibrate);
		
		btnVibrate.setOnClickListener(new ToogleTouchListener());
	    // Only 0 counts as off; any other stored value shows the toggle as checked.
	    vibrateSetting = appSettings.GetPreferenceInt("vibrateSettings");
	    ClickListener clickListener = new ClickListener();
	     btnBack.setOnClickListener(clickListener);
	    
	    if(vibrateSetting==0){
       	 btnCheck=false;
	     btnVibrate.setChecked(false);
	    }
	    else
	    {
	        btnCheck=true;
	        btnVibrate.setChecked(true);
       }
	}
//----------------------------------------------------------------------------------------------------------------------

	private class ClickListener implements View.OnClickListener {

		
        @Override
        public void onClick(View v) {


              // Compared by reference with the button found in InitPage.
              if (v == btnBack) {
            	onBackPressed();
            	
              } 
              
        }
    }
//----------------------------------------------------------------------------------------------------------------------------
		
private class ToogleTouchListener implements View.OnClickListener
{
        public void onClick(View v)
        {
        	 // Flips the stored value on each click, e.g. on (1) becomes 0 and btnCheck false; the
        	 // ToggleButton changes its own checked state.
        	 if(btnCheck==true)
          	{
          	    appSettings.SetPreferenceInt("vibrateSettings",0);
          	    btnCheck=false;
          	   
          	 
          	}
           else
          {
            	 appSettings.SetPreferenceInt("vibrateSettings",1);
	             btnCheck=true;
          }
      
        }

}

//----------------------------------------------------------------------------------------------------------------------------
}
