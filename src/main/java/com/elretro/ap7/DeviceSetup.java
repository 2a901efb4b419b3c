/*
 * Runs a three-page setup guide made of a ViewPager of fragments with page indicators, plus a
 * device image and a hand image owned by the activity that glide between recorded positions as the
 * user swipes. After the first layout pass, InitAnimation records the start and target positions
 * and hands the device target to the second and third fragments. From then on SlidingListener
 * interpolates positions and scales from the swipe offset, and when a swipe settles it starts or
 * stops the fragment animations. The activity also tracks page views and events through Analytics
 * and can open a support screen from a dialog.
 */
package com.elretro.ap7;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elretro.ap7.dto.Point;
import com.elretro.ap7.fragments.DeviceSetupOne;
import com.elretro.ap7.fragments.DeviceSetupThree;
import com.elretro.ap7.fragments.DeviceSetupTwo;
import com.elretro.ap7.util.Analytics;

import java.util.ArrayList;

public class DeviceSetup extends FragmentActivity {

	/**
	 * The page count used by the adapter, the offscreen limit and the range check in
	 * onPageScrolled.
	 */
	private final int NUM_PAGES = 3;
	private LinearLayout layoutIndicator;
	private View[] maIndicator;
	private View indicatorOne, indicatorTwo, indicatorThree;
	private Button btnBack;
	private ImageView imgDevice, imgHand;
	/**
	 * Pixel sizes from dimension resources, used to place the third device position below the
	 * indicators.
	 */
	private float padding50Dp, padding55Dp;

	private GuideViewPager mPager;
	private FragmentStatePagerAdapter mPagerAdapter;

	private int WIDTH, HEIGHT;
	/**
	 * Makes InitAnimation record the positions only once, even if it is called again.
	 */
	public boolean init = false;

	/**
	 * Device positions: 0 is where the layout put it, 1 is the centred target reached at page
	 * index 1, and 2 is right of centre below the indicators. All of them stay null until
	 * InitAnimation runs.
	 */
	private ArrayList<Point> maDevice;
	/**
	 * Hand positions: 0 comes from the layout, and 1 is the target reached at page index 1.
	 */
	private ArrayList<Point> maHand;

	/**
	 * Each instance of the activity holds its own tracker.
	 */
	private Analytics analytics;
	public static final String PAGENAME = "DeviceGuide";
	private AppSettings appSettings;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_setup);
		InitPage();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// analytics is created in InitPage during onCreate, which runs before this call.
		analytics.trackPageView("/" + PAGENAME);
	}

	@Override
	protected void onPause() {
		super.onPause();
		analytics.dispatch();
	}

	private void InitPage()
	{
		analytics = new Analytics(DeviceSetup.this);
		appSettings = new AppSettings();
		appSettings.init(getApplicationContext());
		padding55Dp = getResources().getDimension(R.dimen.padding_55);
		padding50Dp = getResources().getDimension(R.dimen.padding_50);

		layoutIndicator = (LinearLayout) findViewById(R.id.layoutIndicator);
		indicatorOne = findViewById(R.id.indicatorOne);
		indicatorTwo = findViewById(R.id.indicatorTwo);
		indicatorThree = findViewById(R.id.indicatorThree);
		btnBack = (Button) findViewById(R.id.btnBack);

		imgDevice = (ImageView) findViewById( R.id.imgDevice);
		imgHand = (ImageView) findViewById(R.id.imgHand);

		mPager = (GuideViewPager) findViewById(R.id.pager);
		mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
		mPager.setAdapter(mPagerAdapter);
		// With only three pages, this limit keeps every page alive instead of letting the pager
		// destroy the off-screen ones.
		mPager.setOffscreenPageLimit(NUM_PAGES);
		mPager.addOnPageChangeListener(new SlidingListener());
		
		maIndicator = new View[]{indicatorOne, indicatorTwo, indicatorThree};
		// The full display size in pixels, which frames the centred target positions.
		WIDTH = getResources().getDisplayMetrics().widthPixels;
		HEIGHT = getResources().getDisplayMetrics().heightPixels;

		ClickListener btnClick = new ClickListener();
		btnBack.setOnClickListener(btnClick);

		// Positions are only known after the first layout pass
		imgDevice.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// The listener is removed first so later layout passes do not call
						// InitAnimation again.
						imgDevice.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						InitAnimation();
					}
				});
	}

	public void InitAnimation()
	{
		if( !init )
		{
			init = true;
			maDevice = new ArrayList<Point>();
			// Index 0 takes a snapshot of the device's laid-out position and size, which are valid
			// only after layout.
			maDevice.add(new Point(imgDevice.getX(), imgDevice.getY(), imgDevice.getWidth(), imgDevice.getHeight()));
			// Worked example on a 1080 by 1920 display with a 200 by 300 device and a 400 pixel
			// high hand: x = 540 - 200 = 340 and y = 960 - 600 - 200 = 160. WIDTH/2 and HEIGHT/2
			// are integer divisions.
			maDevice.add(new Point(WIDTH/2 - maDevice.get(0).width , HEIGHT/2 - maDevice.get(0).height*2 - imgHand.getHeight()/2, imgDevice.getWidth(), imgDevice.getHeight()));
			maDevice.add(new Point(WIDTH/2 + padding55Dp , layoutIndicator.getY() + layoutIndicator.getHeight() + padding50Dp, maDevice.get(0).width , maDevice.get(0).height));

			maHand = new ArrayList<Point>();
			maHand.add(new Point(imgHand.getX(),  imgHand.getY() , imgHand.getWidth() , imgHand.getHeight()));
			// The hand target moves right by 40 percent of the device width and sits 1.2 hand
			// heights above mid-screen; with hand x 100, device width 200 and hand height 400 on a
			// 1920 display, that gives x 180 and y 480.
			maHand.add(new Point(maHand.get(0).x + maDevice.get(0).width*0.4f , HEIGHT/2 - maHand.get(0).height*1.2f , imgHand.getWidth() , imgHand.getHeight()));

			((DeviceSetupTwo)mPagerAdapter.getItem(1)).setDevicePoint(maDevice.get(1));
			((DeviceSetupThree)mPagerAdapter.getItem(2)).setDevicePoint(maDevice.get(1));
			// Starts with the first indicator enlarged, which matches the scales of 2 and 1 that
			// the swipe interpolation ends on.
			ChangeIndicator(0);
		}
	}

	/**
	 * Scales the selected indicator to 2 and every other one to 1; a select value outside 0 to 2
	 * leaves all of them at 1.
	 */
	public void ChangeIndicator(int select)
	{
		for(int i = 0 ; i < maIndicator.length ; i++)
		{
			if(i == select)
			{
				maIndicator[i].setScaleX(2f);
				maIndicator[i].setScaleY(2f);
			}
			else
			{
				maIndicator[i].setScaleX(1f);
				maIndicator[i].setScaleY(1f);
			}
		}
	}

	public String GetString(int id)
	{
		return getResources().getString(id);
	}

	public void SetTouchEnable(boolean flag)
	{
		mPager.setPagingEnable(flag);
	}

	/**
	 * The adapter holds one instance per page, replaced by any fragment the pager restores and
	 * attaches. Because of this, the activity's getItem(1)
	 * and getItem(2) casts reach the same fragments the pager shows. Positions past 2 return null,
	 * but getCount caps positions at 2.
	 */
	private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
		private DeviceSetupOne one;
		private DeviceSetupTwo two;
		private DeviceSetupThree three;

		public ScreenSlidePagerAdapter(FragmentManager fm) {
			super(fm);
			one = new DeviceSetupOne();
	        two = new DeviceSetupTwo();
	        three = new DeviceSetupThree();
		}

		@Override
		public Fragment getItem(int position) {
			switch (position) {
			case 0:
				return one;
			case 1:
				return two ;
			case 2:
				return three ;
			}
			return null;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Fragment f = (Fragment) super.instantiateItem(container, position);
			switch (position) {
			case 0:
				one = (DeviceSetupOne) f;
				break;
			case 1:
				two = (DeviceSetupTwo) f;
				break;
			case 2:
				three = (DeviceSetupThree) f;
				break;
			}
			return f;
		}

		@Override
		public int getCount() {
			return NUM_PAGES;
		}
	}

	/**
	 * Jumps the pager to pos with the device image visible again, then stops the animation of the
	 * page at index pos plus one: page two's when going to 0 and page three's when going to 1.
	 */
	public void NextPage(int pos)
	{
		imgDevice.setVisibility(View.VISIBLE);
		mPager.setCurrentItem(pos);
		if(pos == 0)
			((DeviceSetupTwo)mPagerAdapter.getItem(1)).StopAnimation();
		else if(pos == 1)
			((DeviceSetupThree)mPagerAdapter.getItem(2)).Stop();
	}
	
	public void trackEvent(String category, String action, String label) {
		analytics.trackEvent(category, action, label);
	}
	
	private class ClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) {
			if(v == btnBack)
				onBackPressed();
		}	
	}

	private class SlidingListener implements ViewPager.OnPageChangeListener
	{
		/**
		 * The last state reported by onPageScrollStateChanged; scroll offsets are ignored unless
		 * it is dragging or settling.
		 */
		private int scrollState;
		/**
		 * currentposition is the page the swipe started from and changes only when scrolling goes
		 * idle; nextposition is the last page reported by onPageSelected.
		 */
		private int currentposition = 0,  nextposition = 0;
		
		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
			// Offsets reported outside a user drag or its settle, or for a position outside the
			// three pages, are ignored.
			if(!(position >= 0 && position < NUM_PAGES) ||
					(scrollState != ViewPager.SCROLL_STATE_DRAGGING &&
							scrollState != ViewPager.SCROLL_STATE_SETTLING ) )
			{
				return;
			}
			
			// The pager reports the left page of the two on screen, so a position below the
			// starting page means the swipe is going backwards.
			if(currentposition > position )
			{
				// The offset is reversed so that progress runs from 0 to 1 as the swipe goes back.
				// Going from page 1 to 0 at offset 0.25 gives progess 0.75, which puts the device
				// 75 percent of the way from point 1 to point 0 at a scale of 1.6 - 0.45 = 1.15.
				float progess = 1 - positionOffset;
				if(position == 0)
				{
					float deviceX = maDevice.get(1).x - (maDevice.get(1).x - maDevice.get(0).x)* progess;
					float deviceY = maDevice.get(1).y - (maDevice.get(1).y - maDevice.get(0).y)* progess;
					float deviceScale = 1.6f - 0.6f*progess;
					imgDevice.setX(deviceX);
					imgDevice.setY(deviceY);
					imgDevice.setScaleX(deviceScale);
					imgDevice.setScaleY(deviceScale);

					float handX = maHand.get(1).x - (maHand.get(1).x - maHand.get(0).x)* progess;
					float handY = maHand.get(1).y - (maHand.get(1).y - maHand.get(0).y)* progess;
					imgHand.setX(handX);
					imgHand.setY(handY);

					float indicatorOneScale =  1 + 1.f* progess ;
					indicatorOne.setScaleX(indicatorOneScale);
					indicatorOne.setScaleY(indicatorOneScale);
					float indicatorTwoScale =  2 - 1.f* progess;
					indicatorTwo.setScaleX(indicatorTwoScale);
					indicatorTwo.setScaleY(indicatorTwoScale);
				}
				else if(position == 1)
				{
					// Between pages 1 and 2 only the hand and the indicators move, and the device
					// stays where page 1 left it.
					float handX = maHand.get(0).x - (maHand.get(0).x - maHand.get(1).x)* progess;
					float handY = maHand.get(0).y - (maHand.get(0).y - maHand.get(1).y)* progess;
					imgHand.setX(handX);
					imgHand.setY(handY);

					float indicatorTwoScale =  1 + 1.f* progess;
					indicatorTwo.setScaleX(indicatorTwoScale);
					indicatorTwo.setScaleY(indicatorTwoScale);
					float indicatorThreeScale =  2 - 1.f* progess;
					indicatorThree.setScaleX(indicatorThreeScale);
					indicatorThree.setScaleY(indicatorThreeScale);
				}
			}
			else
			{
				if(position == 0)
				{
					// This mirrors the backward branch: at offset 0.5 the device is halfway from
					// point 0 to point 1 and scaled to 1.3, while indicator one shrinks from 2 to
					// 1.5 and indicator two grows to 1.5.
					float deviceX = maDevice.get(0).x - (maDevice.get(0).x - maDevice.get(1).x)* positionOffset;
					float deviceY = maDevice.get(0).y - (maDevice.get(0).y - maDevice.get(1).y)* positionOffset;
					float deviceScale =  1 + 0.6f*positionOffset;
					imgDevice.setX(deviceX);
					imgDevice.setY(deviceY);
					imgDevice.setScaleX(deviceScale);
					imgDevice.setScaleY(deviceScale);

					float handX = maHand.get(0).x - (maHand.get(0).x - maHand.get(1).x)* positionOffset;
					float handY = maHand.get(0).y - (maHand.get(0).y - maHand.get(1).y)* positionOffset;
					imgHand.setX(handX);
					imgHand.setY(handY);
					
					float indicatorOneScale =  2 - 1.f* positionOffset;
					indicatorOne.setScaleX(indicatorOneScale);
					indicatorOne.setScaleY(indicatorOneScale);
					float indicatorTwoScale =  1 + 1.f* positionOffset ;
					indicatorTwo.setScaleX(indicatorTwoScale);
					indicatorTwo.setScaleY(indicatorTwoScale);
				}
				else if(position == 1)
				{
					// Going forward to page 2, the hand returns from point 1 to point 0.
					float handX = maHand.get(1).x - (maHand.get(1).x - maHand.get(0).x)* positionOffset;
					float handY = maHand.get(1).y - (maHand.get(1).y - maHand.get(0).y)* positionOffset;
					imgHand.setX(handX);
					imgHand.setY(handY);

					float indicatorTwoScale =  2 - 1.f* positionOffset;
					indicatorTwo.setScaleX(indicatorTwoScale);
					indicatorTwo.setScaleY(indicatorTwoScale);
					float indicatorThreeScale =  1 + 1.f* positionOffset ;
					indicatorThree.setScaleX(indicatorThreeScale);
					indicatorThree.setScaleY(indicatorThreeScale);
				}
				
			}

		}

		@Override
		public void onPageScrollStateChanged(int state) {
			// Stored before the checks below so that onPageScrolled sees the new state at once.
			scrollState = state;
			if( scrollState == ViewPager.SCROLL_STATE_IDLE )
			{
				// Commits the page chosen during the swipe; onPageScrolled compares against this
				// value, so it must not change mid-swipe.
				currentposition = nextposition; 
				
				if(currentposition == 1)
				{
					// The shared device image is hidden while page 1's fragment animation runs,
					// and the hand fades out over 500 ms after a 4.5 s delay.
					imgDevice.setVisibility(View.INVISIBLE);
					((DeviceSetupTwo)mPagerAdapter.getItem(1)).StartAnimation();
					imgHand.animate().alpha(0.f).setDuration(500L).setStartDelay(4500L).start();
				}
				else if(currentposition == 2)
				{
					imgDevice.setVisibility(View.INVISIBLE);
					((DeviceSetupThree)mPagerAdapter.getItem(2)).Prepare();
				}
			}

			if( scrollState == ViewPager.SCROLL_STATE_DRAGGING )
			{
				// A new drag away from page 1 or 2 undoes the settle actions above: the device
				// shows again, the fragment animation stops, and on page 1 the hand fades back in
				// over 200 ms. The INVISIBLE check limits this to the first drag after settling.
				if(currentposition == 1 && imgDevice.getVisibility() == View.INVISIBLE)
				{
					imgDevice.setVisibility(View.VISIBLE);
					((DeviceSetupTwo) mPagerAdapter.getItem(1)).StopAnimation();
					imgHand.animate().alpha(1.f).setDuration(200L).setStartDelay(0L).start();
				}
				else if(currentposition == 2 && imgDevice.getVisibility() == View.INVISIBLE)
				{
					imgDevice.setVisibility(View.VISIBLE);
					((DeviceSetupThree)mPagerAdapter.getItem(2)).Stop();
				}
			}
		}

		@Override
		public void onPageSelected(int position) {
			// Only recorded here; currentposition takes over this value when scrolling goes idle.
			nextposition = position;
		}
	}

	/**
	 * Shows a dialog that cannot be cancelled and whose message is title. Pressing OK opens
	 * MoreSupport with category under SupportCategory and the Issue text under SupportTitle.
	 */
	public void ShowSupport(String title, final int category, final String Issue)
	{
		new AlertDialog.Builder(DeviceSetup.this)
		.setTitle( GetString(R.string.request_for_support))
		.setMessage(title)
		.setCancelable( false )
		.setPositiveButton( getString(R.string.ok),

				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				Intent I = new Intent( DeviceSetup.this, MoreSupport.class);
				I.putExtra("SupportCategory", category);
				I.putExtra("SupportTitle", Issue);
				startActivity(I);
			}}).create().show();
	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		analytics.stopSession();
	}
}
