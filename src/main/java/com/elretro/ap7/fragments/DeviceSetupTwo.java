/*
 * Plays the light demonstration page of the setup guide: a device image whose pink and blue
 * circles blink on a main-thread Handler in 500 ms steps. The host calls StartAnimation and
 * StopAnimation as the page is shown or left, and setDevicePoint to place the images. On the first
 * run the host's touch is locked until the blinking reaches its end phase, when Replay and Next
 * appear; Next stops the animation and moves the host to page 2, and Replay restarts it.
 */
package com.elretro.ap7.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elretro.ap7.DeviceSetup;
import com.elretro.ap7.R;
import com.elretro.ap7.dto.Point;

public class DeviceSetupTwo extends Fragment
{	
	private ViewGroup rootView;
	private Context context;
	
	private DeviceSetup oParent;
	private Handler mHandler;
	
	private RelativeLayout layoutNext;
	private TextView txtInst;
	private TextView txtReplay;
	
	private ImageView imgDevice;
	private ImageView imgCirclePink;
	private ImageView imgCircleBlue;
	
	private Button btnNext;
	
	/**
	 * Set by the first StartAnimation, so only that run locks the host's touch; a replay leaves
	 * touch as it is.
	 */
	private boolean mbInit;
		
	private NewLightAnimation mNewLight;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{		
		rootView = (ViewGroup) inflater.inflate(R.layout.device_setup_two, container, false);
		context = rootView.getContext();
		
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		InitPage();
	}
		
	private void InitPage()
	{	
		mbInit = false;
		
		oParent = (DeviceSetup)context;	
		layoutNext = (RelativeLayout)rootView.findViewById(R.id.layoutNext);
		txtInst = (TextView)rootView.findViewById(R.id.txtInst);	
		txtReplay = (TextView)rootView.findViewById(R.id.txtReplay);	
		
		imgDevice = (ImageView)rootView.findViewById(R.id.imgDevice);
		imgCirclePink = (ImageView)rootView.findViewById(R.id.imgCirclePink);
		imgCircleBlue = (ImageView)rootView.findViewById(R.id.imgCircleBlue);
		
		btnNext = (Button)rootView.findViewById(R.id.btnNext);
	
		ClickListener clkListener = new ClickListener();
		btnNext.setOnClickListener(clkListener);	
		txtReplay.setOnClickListener(clkListener);
		
		// Created on the main thread, so the animation steps run there and may change views
		// directly.
		mHandler = new Handler();
		mNewLight = new NewLightAnimation();
	}
	
	/**
	 * start resets the step counter before the first step is posted, so each start replays from
	 * the beginning.
	 */
	public void StartAnimation()
	{	
		if (!mbInit)
		{
			mbInit = true;			
			oParent.SetTouchEnable(false);
		}
		
		imgDevice.setVisibility(View.VISIBLE);
		
		mNewLight.start();
		mHandler.post(mNewLight);
	}
	
	/**
	 * Clearing the run flag as well as removing queued steps means a step already running does not
	 * post another. Afterwards the pink circle is left showing and the blue one hidden.
	 */
	public void StopAnimation()
	{	
		mNewLight.stop();
		mHandler.removeCallbacks(mNewLight);
		
		imgCircleBlue.setVisibility(View.INVISIBLE);
		imgCirclePink.setVisibility(View.VISIBLE);
		
		imgDevice.setVisibility(View.INVISIBLE);
		
		txtInst.setText(oParent.GetString(R.string.device_setup_2a));
	}
	
	/**
	 * Same placement as on the connection page: circles centred on the point's right edge, blue
	 * 1.5 and pink 1.8 times the height below y.
	 */
	public void setDevicePoint(Point point)
	{
		imgDevice.setX(point.x);
		imgDevice.setY(point.y);
		imgDevice.setScaleX(1.6f);
		imgDevice.setScaleY(1.6f);
		
		imgCirclePink.setX(point.x + point.width - (imgCirclePink.getWidth()/2));
		imgCirclePink.setY(point.y + (point.height*1.8f));
		
		imgCircleBlue.setX(point.x + point.width - (imgCircleBlue.getWidth()/2));
		imgCircleBlue.setY(point.y + (point.height*1.5f));	
	}
	
	private class ClickListener implements View.OnClickListener
	{
		public void onClick (View v)
		{
			if (v == btnNext)
			{
				StopAnimation();
				oParent.NextPage(2);
			}
			else if (v == txtReplay)
			{
				StopAnimation();
				StartAnimation();
			}
		}
	}
	
	/**
	 * Each run shows one frame and reposts itself 500 ms later while run is true. Counts 0 to 6
	 * alternate blue and pink, starting and ending on blue; count 7 hides blue; count 8, about 4
	 * seconds after start, unlocks touch and shows Replay and Next; after that the blue circle
	 * blinks on at even counts and off at odd ones until stopped.
	 */
	private class NewLightAnimation implements Runnable
	{	
		private boolean run = false;
		private boolean white = false;
		/**
		 * Only start resets the count, so after the end phase it keeps rising with each blink.
		 */
		private int count = 0;
		
		public void start()
		{
			run = true;
			white = false;
			count = 0;
		}
		
		public void stop()
		{
			run = false;
		}
		
		public void run()
		{
			if (run)
			{
				if (count < 7)
				{
					if (white)
					{
						imgCirclePink.setVisibility(View.VISIBLE);
						imgCircleBlue.setVisibility(View.INVISIBLE);
						white = false;
						count ++;
						
						mHandler.postDelayed(mNewLight, 500);
					}
					else
					{
						imgCirclePink.setVisibility(View.INVISIBLE);
						imgCircleBlue.setVisibility(View.VISIBLE);
						white = true;
						count ++;
						
						mHandler.postDelayed(mNewLight, 500);
					}
				}
				else 
				{
					if (count == 8)
					{
						oParent.SetTouchEnable(true);
						txtReplay.setVisibility(View.VISIBLE);
						layoutNext.setVisibility(View.VISIBLE);
					}
					
					if (count % 2 == 0)
					{
						count ++;
						imgCircleBlue.setVisibility(View.VISIBLE);
						mHandler.postDelayed(mNewLight, 500);
					}
					else
					{
						count ++;
						imgCircleBlue.setVisibility(View.INVISIBLE);
						mHandler.postDelayed(mNewLight, 500);
					}
				}
			}	
		}
	}
}
