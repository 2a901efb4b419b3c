/*
 * Lets the user shape a vibration pattern as a row of vertical seek bars, one per step, play it on
 * the phone's vibrator or through a connected device, and store it through dalPulse. onCreate
 * builds state in order: InitPage finds views and the database helper, InitPulse loads the pattern
 * named by the "ID" extra or starts ten zero steps, and InitSeekBars creates one bar and one
 * indicator image per step. Bars get ids 1000+step and indicators 2000+step, and the touch and
 * playback handlers turn those ids back into step indexes. onStart binds the two services, and
 * once ServiceDevice connects the output mode is chosen and playback starts. Playback runs in
 * PlayPulseAsync, which reads the shared maPulse, maSpeed and mnVibrationMode fields and loops
 * until mbPlay is cleared.
 */
package com.elretro.ap7;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elretro.ap7.dal.dalPulse;
import com.elretro.ap7.dto.dtoPulsation;
import com.elretro.ap7.service.ServiceBLE;
import com.elretro.ap7.service.ServiceDevice;
import com.elretro.ap7.util.PulseImage;
import com.elretro.ap7.util.VibeLog;
import com.elretro.ap7.widget.VerticalSeekBar;

import java.util.Locale;

public class PulseEditor extends BaseActivity implements SeekBar.OnSeekBarChangeListener{

    /**
     * Supplies the saved app language used by setLocalizeWhenLandscape.
     */
    private SharedPreference sharedPreference;
    // Master data
	private final int BUTTON_BASE_ID	= 1000;
	/**
	 * Indicator images are found as IMAGE_BASE_ID plus the step and bars as BUTTON_BASE_ID plus
	 * the step, while InitSeekBars writes the literals 2000 and 1000, so a change to either base
	 * must be made in both places.
	 */
	private final int IMAGE_BASE_ID	= 2000;
	/**
	 * Highest speed slot written on save: the loops run 0 to 9 inclusive, giving ten pairs, one
	 * per maSpeed slot.
	 */
	private final int MAX_SPEED		= 9;
	/**
	 * Passed unchanged to every create and update call.
	 */
	private final String msMatrix	= "10:9";
	
	// Pulse
	private int		mnTotalPulse	= 10;
	/**
	 * One strength per step, taken from the bar's progress; its length is mnTotalPulse.
	 */
	private int[]	maPulse;
	/**
	 * Allocated while mnTotalPulse is still 10 and never reallocated, so it keeps ten slots even
	 * when a loaded pattern has a different step count; it is indexed by strength value, not by
	 * step.
	 */
	private int[]	maSpeed			= new int[mnTotalPulse];
	private String	msPulseName;
    private dalPulse dbPulse;
    /**
     * Vibrator pattern of two entries: milliseconds to wait before vibrating, then milliseconds to
     * vibrate.
     */
    private long[] maPhoneVibePattern = new long[2];
    private Vibrator moPhoneVibe;
    /**
     * 0 marks a pattern with no database record yet; it is set from the extra or from
     * CreatePulse's result.
     */
    private int mnPulseID = 0;
	
	// Layout
	private RelativeLayout 	layoutPulse,
							layoutPulseInfo,
							layoutSave;
	private TextView		txtPulseName,
	                        lblPulseSpeed,
	                        lblPulseName,
	                        lblResult;
	
	// Screen resize
	private float ScreenScaleDP	= 1;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the name is already in place during the base class's
        // onCreate; it is also the label passed to trackEvent.
        PAGENAME = "PulseEditor";
        super.onCreate(savedInstanceState);
        sharedPreference = new SharedPreference(this);
        // Runs before setContentView so the layout is inflated with strings for the saved
        // language.
        setLocalizeWhenLandscape();
        setContentView(R.layout.pulse_editor);
        
        // InitPage must run first because InitPulse uses dbPulse and lblPulseName, and InitPulse
        // must precede InitSeekBars, which reads maPulse and mnTotalPulse.
        InitPage();
        InitPulse();
        InitSeekBars();
    }
    
    protected void onStart() {
        super.onStart();
        // Binding here pairs with the unbinding in onStop.
        InitService();
    }
    
	private void InitService()
	{
		Intent oDevice = new Intent(this, ServiceDevice.class);
        startService(oDevice);
        bindService(oDevice, serviceConnectionDevice, Context.BIND_AUTO_CREATE);
        
        Intent oBLE = new Intent(this,ServiceBLE.class);
        startService(oBLE);
        // The BLE service is bound through the application context, so onStop must unbind it
        // through that same context.
        this.getApplicationContext().bindService(oBLE, serviceConnectionBLE, Context.BIND_AUTO_CREATE);
        
	}

	/**
	 * True from connection until disconnection; onStop only calls into svcDevice and unbinds when
	 * it is set.
	 */
	private boolean mbBoundService = false;
	private ServiceDevice svcDevice;
	private ServiceConnection serviceConnectionDevice = new ServiceConnection() {
  
	    @Override
	    public void onServiceConnected(ComponentName name, IBinder service) {
	    	svcDevice = ((ServiceDevice.ServiceDeviceBinder)service).getService();
	    	mbBoundService = true;
	    	
            // SelectVibrationMode calls svcDevice, so it can only run once the binder has supplied
            // it.
            SelectVibrationMode();
            try {
                // After a 300 ms pause playback starts on its own when the editor opens; any
                // exception here is dropped.
                Thread.sleep(300);
                PlayPulse();
            } catch (Exception ex) {
            }
	    }
    
	    @Override
	    public void onServiceDisconnected(ComponentName name) {
	    	svcDevice = null;
            mbBoundService = false;
	    }
	};
	
	private ServiceBLE svcBLE;
	private ServiceConnection serviceConnectionBLE = new ServiceConnection() {

		    @Override
		    public void onServiceConnected(ComponentName name, IBinder service) {
		    	// Only used in device mode when AppSettings.isBLE() is true.
		    	svcBLE = ((ServiceBLE.ServiceBLEBinder)service).getService();
		    }
	    
		    @Override
		    public void onServiceDisconnected(ComponentName name) {
		    	svcBLE = null;
		    }
		};
    
	private void InitPage()
	{
		dbPulse = new dalPulse(this);
	    moPhoneVibe = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
	    
		// Screen scale
		DisplayMetrics dm = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(dm);
	    // scaledDensity also follows the user's font-size setting, and getDP multiplies by it.
	    ScreenScaleDP = dm.scaledDensity;
		
		// Layout
		layoutPulseInfo	= (RelativeLayout)findViewById(R.id.layoutPulseInfo);
		layoutSave		= (RelativeLayout)findViewById(R.id.layoutSave);
		lblPulseName    = (TextView) findViewById(R.id.txtTitleText);
		txtPulseName    = (TextView) findViewById(R.id.txtPulseName);
		lblPulseSpeed = (TextView) findViewById(R.id.lblPulseSpeed);
        btn_pulse_play    = (Button) findViewById(R.id.btn_pulse_play);
	}
	
    /**
     * Replaces the resource configuration's locale with the saved language and pushes the change
     * to the Resources object.
     */
    public void setLocalizeWhenLandscape(){
        Locale locale = new Locale(sharedPreference.getAppLanguage());

        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = locale;
        res.updateConfiguration(conf,dm);
    }

	private int mnVibrationMode = 0; // 0=Phone,1=Device
    /**
     * Either connection selects device mode and silences the phone; with none, the device is
     * paused and the phone vibrator is used.
     */
    private void SelectVibrationMode() {
        if(ServiceDevice.IsConnected()||ServiceBLE.IsConnected())
        {
        	svcDevice.PhoneVibeStop();
            mnVibrationMode = 1;
             
        }else{
        	svcDevice.BTPause();
            mnVibrationMode = 0;
        }
    }
	
	private void InitPulse()
	{
        // With no extras or no "ID" key, mnPulseID stays 0 and a new pattern is built.
        Bundle bd	= this.getIntent().getExtras();
        if  (bd != null){
            if (bd.containsKey("ID")) {
            	mnPulseID = bd.getInt("ID");
            }
        }

		if(mnPulseID != 0)
		{
			dtoPulsation orsPulse = dbPulse.GetPulse(mnPulseID);
			if(orsPulse != null)
			{
				// A stored pattern "3|0|9" gives three steps with strengths 3, 0 and 9.
				String[] arrPattern = orsPulse.getPattern().toString().split("\\|");
				mnTotalPulse = arrPattern.length;
				maPulse = new int[mnTotalPulse];
				
				for(int i = 0; i< mnTotalPulse; i++)
				{
					maPulse[i] = Integer.parseInt(arrPattern[i]);
				}
				
				// Pulse speed reference
				String[] arrSpeedRef = orsPulse.getSpeedRef().split("\\|");
				// "0:200|1:500" sets maSpeed[0] to 200 and maSpeed[1] to 500; an entry that does
				// not split into exactly two parts is skipped, and unnamed slots keep 0.
				for (int i = 0; i < arrSpeedRef.length; i++) {
					String[] parampair = arrSpeedRef[i].split(":");
					if (parampair.length == 2) {
						maSpeed[Integer.parseInt(parampair[0])]	= Integer.parseInt(parampair[1]);
					}
				}
				
				msPulseName			= orsPulse.getName();
	            lblPulseName.setText(msPulseName);
			}
			
		}else {
			maPulse	= new int[mnTotalPulse];
			for(int i = 0; i< mnTotalPulse; i++)
			{
				maPulse[i] = 0;
			}

			// Milliseconds per strength value in phone mode; slot 0 is also the length of a pause
			// step.
			maSpeed[0] = 200;
			maSpeed[1]	= 500;
			maSpeed[2]	= 100;
			maSpeed[3]	= 150;
			maSpeed[4]	= 200;
			maSpeed[5]	= 250;
			maSpeed[6]	= 300;
			maSpeed[7]	= 350;
			maSpeed[8]	= 400;
			maSpeed[9]  = 100;
		}
	}
	
	// ScreenScale 
	private int getDP(int nValue)
	{
    	// Rounds to the nearest pixel: 26 at a scale of 2.625 gives 68.25 + 0.5, cut to 68.
    	return (int) (nValue*ScreenScaleDP + 0.5);		
	}
	
	private void InitSeekBars()
	{
		layoutPulse	= (RelativeLayout)findViewById(R.id.layoutPulse);
		
		// resize
		Display display = getWindowManager().getDefaultDisplay(); 
		double nPercentH = 0.48;
		int width = display.getWidth();
		int height = display.getHeight();
		// 48% of the screen height in dp, turned back into pixels by getDP: 2560 px at scale 2
		// gives 614 dp, then 1228 px.
		height = (int)(height*nPercentH/ScreenScaleDP);
		int nSeekBarWidth = 26;
		// Space left after sixteen 26 dp bars, shared across 17 gaps: width 1440 at scale 2 gives
		// (1440 - 832) / 17 = 35 px, then 35 / 2 = 17 dp.
		int nMargin		= (int)((width-(int)(nSeekBarWidth*ScreenScaleDP*16))/17/ScreenScaleDP);
		if(nMargin > nSeekBarWidth)
			nMargin	= nSeekBarWidth;
		
		int nIndex =	0;
		for(int nPulseIndex =0; nPulseIndex < mnTotalPulse; nPulseIndex++)
		{
			LayoutInflater inflater	= getLayoutInflater();
			VerticalSeekBar oSeekBar = (VerticalSeekBar) inflater.inflate(R.layout.widget_seekbar_ver, null);
			nIndex++;
			// Equals BUTTON_BASE_ID plus nPulseIndex; onStopTrackingTouch subtracts the base to
			// find the step.
			int nID	=1000+nIndex-1;
			oSeekBar.setOnSeekBarChangeListener(this);
			oSeekBar.setId(nID);
			oSeekBar.setThumbOffset(-1);
			
            // Each bar opens at the step's stored strength.
            oSeekBar.setProgress(maPulse[nPulseIndex]);
            
            // The listener moves the info bubble; because it returns false the bar still handles
            // the drag itself.
            oSeekBar.setOnTouchListener(new OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                 return onTouchSeekBar(v,event);
                }
               });
            
            RelativeLayout.LayoutParams seekBarParams	= new LayoutParams(getDP(26),getDP(height));
    		seekBarParams.setMargins(getDP(20), 0, getDP(nMargin), getDP(0));
    		// The first bar is pinned to the parent's left and every later one sits RIGHT_OF the
    		// previous id, so ids must be consecutive and bars added in step order.
    		if(nIndex == 1)
			{
				seekBarParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				seekBarParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			}else{
				seekBarParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				seekBarParams.addRule(RelativeLayout.RIGHT_OF, nID-1);
			}
    		layoutPulse.addView(oSeekBar,seekBarParams);

    		// Indicator
    		ImageView imgIndicator	= new ImageView(this);
    		int nImgID				= 2000 + (nIndex-1);
    		imgIndicator.setId(nImgID);
    		imgIndicator.setBackgroundResource(R.drawable.img_pulse_indicator);
    		RelativeLayout.LayoutParams imageParams	= new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    		// Each indicator sits below its own bar; later ones also align their left edge with
    		// it.
    		imageParams.addRule(RelativeLayout.BELOW, nID);
        
    		if(nIndex == 1)
    		{
    			imageParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    			
    			imageParams.setMargins(getDP(28), getDP(10), 0, 0);
    		}else{
    			imageParams.addRule(RelativeLayout.ALIGN_LEFT, nID);
    			imageParams.addRule(RelativeLayout.RIGHT_OF, nImgID-1);
    			imageParams.setMargins(getDP(8), getDP(10), 0, 0);
    		}
            
    		layoutPulse.addView(imgIndicator,imageParams);
		}
	}
	
	/**
	 * Left empty: the value is stored only when the drag ends.
	 */
	public void onProgressChanged(SeekBar seek, int nProgress, boolean arg2) {
	}
	
	public void onStartTrackingTouch(SeekBar seek) {}
	
	/**
	 * Turns the bar id back into a step index and stores its progress; playback picks up the new
	 * strength the next time it reaches that step.
	 */
	public void onStopTrackingTouch(SeekBar seek) {
		String strtemp	= seek.getId() + " : " + seek.getProgress();
		int nSeekValue	= seek.getProgress();
		int nPos	= 	seek.getId()-BUTTON_BASE_ID;
		maPulse[nPos] = nSeekValue;
	}
	
	/**
	 * Kept across touch events: the offsets are measured on a down, and the position set on a down
	 * or move is reused on the up.
	 */
	private int mnOffsetX	= 0;
    private int mnOffsetY	= 0;
    private int mnPosX		= 0;
    private int mnPosY		= 0;
    private Button btn_pulse_play;
    
	/**
	 * Positions the floating layoutPulseInfo bubble beside the touch and shows the current
	 * strength, fading it in on a down and out on an up.
	 */
	public boolean onTouchSeekBar(View v, MotionEvent event){
	// touch info
	final VerticalSeekBar seekbar	= (VerticalSeekBar)v;
    // Measured from the bar's own top, like the bounds below.
    int _yDelta = (int)event.getY();
    
    // Position and size
    int[] location  = new int[2];
    seekbar.getLocationOnScreen(location);
    int nSBHeight	= seekbar.getMeasuredHeight();
    int nSBWidth	= seekbar.getMeasuredWidth();

    // Axis
    int posx		= (int)location[0];
    int posy		= (int)location[1];

    //dragble range
    double noffset	= 0.4;
    // Both bounds are measured from the bar's own top, as the touch position is. With a
    // height of 300, the bounds are -120 and 420.
    int nYMin		= -(int)(noffset*nSBHeight);
    int nYMax		= nSBHeight+(int)(noffset*nSBHeight);
    
    if(event.getAction() == MotionEvent.ACTION_MOVE)
    {
        mnPosX 				= (int)(posx-(mnOffsetX));
        if(mnPosX < 30)	mnPosX = 80;
        mnPosY 				= (int)(_yDelta+(mnOffsetY));  
        if(mnPosY < nYMin) mnPosY = nYMin;
        else if(mnPosY > nYMax)	mnPosY = nYMax;

        // Equal start and end points with a 1 ms duration and fill-after make the bubble jump to
        // (mnPosX, mnPosY) and stay there.
        Animation anim = new TranslateAnimation( Animation.ABSOLUTE, mnPosX, Animation.ABSOLUTE, mnPosX, Animation.ABSOLUTE, mnPosY, Animation.ABSOLUTE, mnPosY);
        anim.setDuration(1);  
        anim.setFillBefore (true); 
        anim.setFillAfter(true);
        anim.setFillEnabled(true);  

        int nVal = seekbar.getProgress();
        // Progress 0 shows the pause text; any other value shows the strength label followed by
        // the number.
        if(nVal==0)	lblPulseSpeed.setText(GetString(R.string.pause));
        else lblPulseSpeed.setText(GetString(R.string.strength) + ": " + String.valueOf(nVal));
        
        layoutPulseInfo.startAnimation(anim);
    }else if(event.getAction() == MotionEvent.ACTION_UP){

		// On release the bubble keeps its position and fades out over 150 ms; fill-after leaves it
		// transparent.
		AnimationSet animSet = new AnimationSet(true);
		animSet.setFillBefore (true); 
		animSet.setFillAfter(true);
		animSet.setFillEnabled(true); 

        Animation anim = new TranslateAnimation( Animation.ABSOLUTE, mnPosX, Animation.ABSOLUTE, mnPosX, Animation.ABSOLUTE, mnPosY, Animation.ABSOLUTE, mnPosY);
        anim.setDuration(1);  
        animSet.addAnimation(anim);
        
    	Animation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
    	fadeOutAnimation.setDuration(150);
    	animSet.addAnimation(fadeOutAnimation);

    	// Drops the held animation before the new set starts, so the two do not combine.
    	layoutPulseInfo.clearAnimation();
    	
    	layoutPulseInfo.startAnimation(animSet);
            
    }else if(event.getAction() == MotionEvent.ACTION_DOWN){
        mnPosX 				= (int)(posx-(mnOffsetX));
        if(mnPosX < 30)	mnPosX 		= 30;
        mnPosY 				= (int)(_yDelta+(mnOffsetY));

        layoutPulseInfo.setVisibility(View.VISIBLE);
        
		AnimationSet animSet = new AnimationSet(true);
		animSet.setFillBefore (true); 
		animSet.setFillAfter(true);
		animSet.setFillEnabled(true); 
        
        Animation anim = new TranslateAnimation( Animation.ABSOLUTE, mnPosX, Animation.ABSOLUTE, mnPosX, Animation.ABSOLUTE, mnPosY, Animation.ABSOLUTE, mnPosY);
        anim.setDuration(1);  
        animSet.addAnimation(anim);
        
    	Animation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
    	fadeInAnimation.setDuration(200);
    	animSet.addAnimation(fadeInAnimation);

    	layoutPulseInfo.clearAnimation();
    	
    	layoutPulseInfo.startAnimation(animSet);
        
        // Read after the bubble has been shown and used by the next move; the position for this
        // down was computed from the previous touch's offsets. A 200 px wide bubble gives an X
        // offset of 230.
        mnOffsetX			= (int) (layoutPulseInfo.getMeasuredWidth()*1.15);
        mnOffsetY			= layoutPulseInfo.getMeasuredHeight();
    }
    // Returning false lets the seek bar process the event as well.
    return false;
   }
   
	/**
	 * btnSaveOk goes through UpdatePulse, which handles both existing and new patterns.
	 */
	public void onClick(View v) {
		int nID			= v.getId();
		switch (nID) {
        case R.id.btnCancel:
        	super.onBackPressed();
            break;
        case R.id.btn_pulse_play:
            PlayPulse();
			break;
        case R.id.btn_pulse_save:
        	ShowSaveDialog();
			break;
		case R.id.btnSaveCancel:
			layoutSave.setVisibility(View.GONE);
			break;
		case R.id.btnSaveOk:
			UpdatePulse();
			break;
        default:
            break;
        }
	}
	
	/**
	 * Toggles the mode: from phone it moves to device only when ServiceDevice reports a
	 * connection, and from device it always returns to phone after pausing the device.
	 */
	private void SetVibrationMode() {
	    if(mnVibrationMode == 0)
	    {
	        if(ServiceDevice.IsConnected())
	        {
	        	svcDevice.PhoneVibeStop();
	            mnVibrationMode = 1;
	                
	        }
	    }else{
	    	svcDevice.BTPause();
	        mnVibrationMode = 0;
	    }
	}
	
	private boolean mbPlay	= false;
    private PlayPulseAsync oAsyncTask	= null;
	/**
	 * Acts as a toggle for the play button: a running playback is stopped, otherwise the button
	 * switches to pause and the background loop starts.
	 */
	private void PlayPulse() {
	    if(mbPlay)
	    {
	        btn_pulse_play.setText(GetString(R.string.play));
	        btn_pulse_play.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_media_play,0, 0,0);
	        StopPulse();
	        trackEvent(PAGENAME,"Play","");
	    }else{
	        btn_pulse_play.setText(GetString(R.string.pause));
	        btn_pulse_play.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_media_pause,0, 0,0);
	        mbPlay	= true;
	        // An AsyncTask instance can execute only once; StopPulse clears this field so the next
	        // play makes a new one.
	        if(oAsyncTask == null)
	        {
	        	oAsyncTask  = new PlayPulseAsync();
	        }
	        oAsyncTask.execute("");
	    }
	}
	
	private void StopPulse() {
	    // The background loop checks this flag before each step and after each full pass.
	    mbPlay = false;
	    
	    if(oAsyncTask!=null)
	    {
	    	try
            {
	    		// cancel(true) interrupts the background thread, cutting a running sleep short;
	    		// the InterruptedException is logged there.
	    		oAsyncTask.cancel(true);
	    		oAsyncTask = null;
            } catch (Exception ex) {
            }
	    	// A cancelled task drops its last progress, so the indicators are turned off here.
	    	for(int i = 0; i < mnTotalPulse; i++)
	    		TurnOffIndicator(i);
	    }
	    
	    // Silences whichever output the current mode uses.
	    if(mnVibrationMode == 1)
	    {
	    	if(AppSettings.isBLE())
	    		svcBLE.PauseVibration();
	    	else svcDevice.BTPause();
	    }else{
	    	svcDevice.PhoneVibeStop();
	    }
	    
	}
	
	class PlayPulseAsync extends AsyncTask<String, String, String> {
	    /**
	     * Step at which the loop saw mbPlay cleared.
	     */
	    int nLastPlay = 0;
	    
	    @Override
	    protected String doInBackground(String... params) {

	        // Repeats the whole pattern until playback is stopped.
	        while(mbPlay) {
	            for(int nIndex = 0; nIndex < mnTotalPulse; nIndex++){
	                if(!mbPlay)
	                {
	                	nLastPlay = nIndex;
	                	// The "end" marker tells onProgressUpdate to turn the indicator off
	                	// instead of moving it.
	                	publishProgress(String.valueOf(nIndex),"end");
	                	break;
	                }
	                int nPVal   = maPulse[nIndex];
	                
	                String pass = "";
	                
	                if(mnVibrationMode == 1)
	                {
                        // Strength 5 is sent as "5100".
                        String send = nPVal + "100";
                        publishProgress(String.valueOf(nIndex), pass);
                        if(AppSettings.isBLE()) {
                            try {
                                svcBLE.SendDataSync(send);
                            } catch (Exception ex) {
                            }
                        }else
                            svcDevice.SendPulse(send);

                        try {
                            // In device mode every step lasts a fixed 300 ms, whatever maSpeed
                            // holds.
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            VibeLog.w(PAGENAME, e.getMessage());
                        }
                        
	            	}else{
						int nSVal   = maSpeed[nPVal];

						if(nPVal == 0)	nSVal = 0;
						else nSVal   = maSpeed[nPVal];

                        // With the defaults, strength 3 gives maSpeed[3] = 150 and the pattern {0,
                        // 150}: vibrate at once for 150 ms, then sleep 150 ms. Strength 0 gives
                        // {maSpeed[0], 0}: wait 200 ms with no vibration, then sleep the same.
                        if(nSVal==0)	{
							nSVal   = maSpeed[nPVal];
							maPhoneVibePattern[0]	= nSVal;
							maPhoneVibePattern[1]	= 0;
                        } else{
                            maPhoneVibePattern[0]	= 0;
                            maPhoneVibePattern[1]	= nSVal;
                        }

                        publishProgress(String.valueOf(nIndex), pass);

                        // A repeat index of -1 plays the pattern once.
                        moPhoneVibe.vibrate(maPhoneVibePattern,-1);

	                    try {
	                        Thread.sleep(nSVal);
	                    } catch (InterruptedException e) {
                            VibeLog.w(getClass().getSimpleName(), e.getMessage());
	                    }
	                }
	            }
	        }
	        return "";
	    }
	 
	    /**
	     * Updating pulse indicators
	     * */
	    protected void onProgressUpdate(String... progress) {
	        // Runs on the UI thread, so indicator views can be changed here.
	        int nIndex = Integer.parseInt(progress[0]);
	        if(progress[1].equals("end"))
	        {
	        	TurnOffIndicator(nLastPlay);
	        }
	        else
	        	UpdateRun(nIndex);
	    }
	}
	
	/**
	 * Turns off the previous step's indicator, wrapping to the last one, and lights this step's:
	 * with ten steps, step 0 clears 2009 and lights 2000, and step 4 clears 2003 and lights 2004.
	 */
	private void UpdateRun(int nIndex) {
	    int nLastIndex = 0;
	    if(nIndex == 0) nLastIndex = mnTotalPulse + IMAGE_BASE_ID;
	    else nLastIndex = nIndex + IMAGE_BASE_ID;
	    nLastIndex	= nLastIndex-1;
	    
	    ImageView imgIndicator = (ImageView)findViewById(nLastIndex);
	    imgIndicator.setBackgroundResource(R.drawable.img_pulse_indicator);
	    
	    nLastIndex	= nIndex+IMAGE_BASE_ID;
	    imgIndicator = (ImageView)findViewById(nLastIndex);
	    imgIndicator.setBackgroundResource(R.drawable.img_pulse_indicator_on);
	}

	private void TurnOffIndicator(int nIndex) {
	    int nLastIndex = 0;
	    // wraps around as UpdateRun does: stopped at index 0, the last indicator is lit
	    if(nIndex == 0) nIndex = mnTotalPulse;
	    // Turns off the indicator of the step before nIndex: nIndex 4 clears id 2003.
	    nLastIndex	= nIndex+IMAGE_BASE_ID-1;
	    ImageView imgIndicator = (ImageView)findViewById(nLastIndex);
	    imgIndicator.setBackgroundResource(R.drawable.img_pulse_indicator);
	}

	private void ShowSaveDialog()
	{
	    // Acts as a toggle: an open panel is hidden, a hidden one is shown with a name filled in.
	    if(layoutSave.getVisibility()==View.GONE)
	    {
	        String strPulseName = "";
	        if(mnPulseID == 0)
	        {
	            // A new pattern gets a generated name; a saved one shows its current name.
	            strPulseName = dbPulse.GeneratePulseName();
	        }else{
	            strPulseName = msPulseName;
	        }
	        layoutSave.setVisibility(View.VISIBLE);
	        txtPulseName.setText(strPulseName);  
	        txtPulseName.requestFocus();
	    }
	    else{
	        layoutSave.setVisibility(View.GONE);
	    }
	}
	/**
	 * Writes the pattern and speed table as bar-separated strings, then updates, creates or
	 * rejects the record by name.
	 */
	public void SavePulse() {
	
	    String pulseName = txtPulseName.getText().toString().trim();
	    boolean bEquals = pulseName.equals(msPulseName);
	    
	    String arrSpeedRef = "";
	    for (int i = 0; i <= MAX_SPEED; i++) {
	        // Builds "0:200|1:500|...|9:100" from all ten slots.
	        arrSpeedRef += String.valueOf(i) + ":" + String.valueOf(maSpeed[i]) + "|";
	    }
	    // Removes the trailing bar added by the last loop pass.
	    arrSpeedRef = arrSpeedRef.substring(0, arrSpeedRef.length() - 1);
	    
	    String arrPattern = "";
	    for (int i = 0; i < mnTotalPulse; i++) {
            arrPattern += String.valueOf(maPulse[i]) + "|";
        }
	    arrPattern = arrPattern.substring(0, arrPattern.length() - 1);
	
	    // The record is updated in place only when it exists and the name is unchanged; a changed
	    // name goes to the create path, which makes a new record if the name is free.
	    if(mnPulseID != 0 && bEquals)
	    {
	        dbPulse.UpdatePulse(mnPulseID, arrPattern, arrSpeedRef, msMatrix);
	    }else{
	        boolean bExists = dbPulse.IsPulseNameExists(pulseName);
	        if(!bExists)
	        {
	        	// Taking the returned id makes later saves update this new record.
	        	mnPulseID = dbPulse.CreatePulse(pulseName, 1, arrPattern, arrSpeedRef, msMatrix);
	        	msPulseName = pulseName;
	        	lblPulseName.setText(pulseName);
	        }else{
	            ShowAlert(GetString(R.string.warning),pulseName + " " + GetString(R.string.name_already_exist));
	        }
	    }
    	trackEvent(PAGENAME,"Save","");
	    PulseImage pe = new PulseImage();
	    // The preview image is named by record id and redrawn from maPulse on each save.
	    pe.DrawPulse(AppSettings.GetPathImages() + "pulse_" + String.valueOf(mnPulseID) + ".png",maPulse);
	    
	    layoutSave.setVisibility(View.GONE);
	}
	
	/**
	 * Renames and updates an existing record in place; a new pattern is passed to SavePulse.
	 */
	private void UpdatePulse() {
	
	    String pulseName = txtPulseName.getText().toString().trim();
	    
	    String arrSpeedRef = "";
	    for (int i = 0; i <= MAX_SPEED; i++) {
	        arrSpeedRef += String.valueOf(i) + ":" + String.valueOf(maSpeed[i]) + "|";
	    }
	    arrSpeedRef = arrSpeedRef.substring(0, arrSpeedRef.length() - 1);
	    
	    String arrPattern = "";
	    for (int i = 0; i < mnTotalPulse; i++) {
            arrPattern += String.valueOf(maPulse[i]) + "|";
        }
	    
        arrPattern = arrPattern.substring(0, arrPattern.length() - 1);
	
	    // With mnPulseID 0 the pattern is new, so SavePulse creates its record.
	    if(mnPulseID != 0)
	    {
	    	// This overload also carries the name, so a rename keeps the same record.
	    	dbPulse.UpdatePulse(mnPulseID,pulseName,arrPattern,arrSpeedRef,msMatrix);
	        lblPulseName.setText(pulseName);
	        msPulseName = pulseName;
	        ShowToast("Saved");
	    }else{
	        SavePulse();
	        return;
	    }
	    
    	trackEvent(PAGENAME,"Save","");
	    PulseImage pe = new PulseImage();
	    pe.DrawPulse(AppSettings.GetPathImages() + "pulse_" + String.valueOf(mnPulseID) + ".png",maPulse);
	    
	    layoutSave.setVisibility(View.GONE);
	}

	@Override
    protected void onPause() {
		// Leaving the screen stops playback; any exception from StopPulse is ignored.
		super.onPause();
		try
        {
            StopPulse();
        } catch (Exception ex) {
        }
    }

    public void onStop() {
        // Stops both outputs before unbinding the device service.
        if(mbBoundService) 
        {
        	svcDevice.PhoneVibeStop();
        	svcDevice.BTPause();
            unbindService(serviceConnectionDevice );
        }

        try {
            // unbindService throws if the connection is not bound; that exception is dropped.
            this.getApplicationContext().unbindService(serviceConnectionBLE);
        } catch (Exception ex) {
        }

        try {
            Thread.sleep(100);
        } catch (Exception ex) {
        }

        // Cancels any phone vibration still running.
        moPhoneVibe.cancel();

        super.onStop();
    }
}
