/*
 * Hosts a two-tab pager, a song list and an ambience list, under a title bar that can be swapped
 * for a search bar. initPages binds the views and listeners, builds the pager adapter and attaches
 * the sliding tab strip to the pager. Pressing Enter in the search field passes its text to the
 * song list fragment's filterMusic. Switching to the ambience tab hides the search controls and
 * the keyboard.
 */
package com.elretro.ap7;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.elretro.ap7.util.SlidingTabLayout;

public class MusicTabs extends AppCompatActivity {

	private final String PAGENAME = "MusicTabs";
	
	private Button btnBack;
	private ImageButton btnSearch;
	private ImageButton btnBack2;
	private CardView layoutSearchBar;
	private RelativeLayout titleBar;
	private EditText txtSearch;
	
	//	Inner tabs part
	private MusicPagerAdapter pager_adapter;
	private ViewPager view_pager;
	private SlidingTabLayout sliding_tab;
	/**
	 * Holds the two tab labels; getPageTitle indexes it by page position, so it needs one entry
	 * per page.
	 */
	private String[] TABS_TITLE;
	
	//	add fragment part
	private MusicMyList musicMyList;
	private MusicAmbinceMyList musicAmbinceMyList;
	
	private ClickListener mClistener;
	private final int RESULT_SAVE_MUSIC = 1;
	private int mnCurrentPage;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.music_tabs);
		
		initPages();
	}
	
	public void initPages() {
		
		btnBack = (Button)findViewById(R.id.btnBack);
		btnSearch = (ImageButton)findViewById(R.id.btnSearch);
		btnBack2 = (ImageButton)findViewById(R.id.btnBack2);
		layoutSearchBar = (CardView)findViewById(R.id.layoutSearchBar);
		titleBar = (RelativeLayout)findViewById(R.id.titleBar);
		txtSearch = (EditText)findViewById(R.id.txtSearch);
		
		mClistener = new ClickListener();
		btnBack.setOnClickListener(mClistener);
		btnBack2.setOnClickListener(mClistener);
		btnSearch.setOnClickListener(mClistener);
		txtSearch.setOnKeyListener(new KeyListener());
		
		// Titles are filled before the pager adapter exists, so getPageTitle can answer as soon as
		// the pager asks.
		TABS_TITLE = new String[2];
		TABS_TITLE[0] = GetString(R.string.music);
		TABS_TITLE[1] = GetString(R.string.ambience);
		
		view_pager = (ViewPager)findViewById(R.id.view_pager);
		pager_adapter = new MusicPagerAdapter(getSupportFragmentManager());
		
		//아답터 설정
		view_pager.setAdapter(pager_adapter);
		
		sliding_tab = (SlidingTabLayout) findViewById(R.id.fragment_sliding_tabs);
        sliding_tab.setDistributeEvenly(true);
        sliding_tab.setTextColor(R.drawable.sel_inner_tab);
        
        // The indicator under every tab uses the same dark pink colour, whatever the position.
        sliding_tab.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
            	return getResources().getColor(R.color.dark_pink);
            }
        });
        sliding_tab.setViewPager(view_pager);
		sliding_tab.setOnPageChangeListener(PageChangeListener);
		
	}
	
	/**
	 * Supplies the two fixed pages: position 0 is the song list and 1 the ambience list. Any other
	 * position gets null, but getCount limits the pager to those two.
	 */
	private class MusicPagerAdapter extends FragmentPagerAdapter {

		public MusicPagerAdapter(FragmentManager fm) {
			super(fm);
			// Both fragments are created once here, and getItem returns these same instances.
			// instantiateItem swaps in any fragments the manager restored, so musicMyList is the
			// fragment the search filters.
			musicMyList = new MusicMyList();
			musicAmbinceMyList = new MusicAmbinceMyList();
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			switch(position) {
			case 0 :
				fragment = musicMyList;
				break;

			case 1 :
				fragment = musicAmbinceMyList;
				break;
			}
			return fragment;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			if (position == 0) {
				musicMyList = (MusicMyList) fragment;
			} else if (position == 1) {
				musicAmbinceMyList = (MusicAmbinceMyList) fragment;
			}
			return fragment;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return TABS_TITLE[position];
		}

		@Override
		public int getCount() {
			return 2;
		}
	}
	
	private ViewPager.OnPageChangeListener PageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrollStateChanged(int arg0) {}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2){}

		@Override
		public void onPageSelected(int num) {
			
			// On the song tab only the search button is shown again. The ambience tab hides the
			// search button and bar, restores the title bar and drops the keyboard, because search
			// filters only the song list.
			mnCurrentPage = num;
			
			View view = null;
			if (num == 0) {
				//노래리스트
				btnSearch.setVisibility(View.VISIBLE);
				
			} else if (num == 1) {
				//ambience
				btnSearch.setVisibility(View.INVISIBLE);
				layoutSearchBar.setVisibility(View.INVISIBLE);
				titleBar.setVisibility(View.VISIBLE);
				
				//	키보등 내리자!!!!
				view = getCurrentFocus();
				if (view != null) {
					((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
			} 
		}
	};
	
	/**	리소스 ID를 문자열로 변환하기 */
	private String GetString(int resource) {
		return getResources().getString(resource);
	}
	
	private class KeyListener implements View.OnKeyListener {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			View view = null;
			// Only a press of Enter triggers a search; the keyboard is hidden first, then the song
			// list is filtered by the field's full text.
			if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
				view = getCurrentFocus();
				if (view != null) {
					((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
				
				//	Filter from listview, 
				String filterString = txtSearch.getText().toString();
				musicMyList.filterMusic(filterString);
			}
			// Returning false also leaves the key event to the field's own handling.
			return false;
		}
	}
	
	private class ClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The back button leaves the screen. The search button swaps the title bar for the
			// search bar, and the second back button swaps them back without clearing the filter.
			if (v == btnBack ) {
				onBackPressed();
			} else if (v == btnSearch) {
				layoutSearchBar.setVisibility(View.VISIBLE);
				titleBar.setVisibility(View.INVISIBLE);
			} else if (v == btnBack2) {
				layoutSearchBar.setVisibility(View.INVISIBLE);
				titleBar.setVisibility(View.VISIBLE);
			}
		}
	}
}
