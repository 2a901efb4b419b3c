/*
 * Two-page pager adapter pairing a detail page with a comment page parameterised by
 * MarketFantasyCommentController. Both fragments are created once in the constructor and returned
 * as the same instances by getItem, and the typed getters cast those results for callers. Page
 * titles are read from string resources through the stored Context.
 */
package com.elretro.ap7.ui.market.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.elretro.ap7.R;
import com.elretro.ap7.ui.market.MarketCommentFragment;
import com.elretro.ap7.ui.market.MarketFantasyCommentController;
import com.elretro.ap7.ui.market.MarketFantasyDetailFragment;

public class MarketFantasyPagerAdapter extends FragmentPagerAdapter {

	private Context context;
	private MarketFantasyDetailFragment fragmentDetail;
	private MarketCommentFragment<MarketFantasyCommentController> fragmentComment;

	public MarketFantasyPagerAdapter(Context context, FragmentManager fm) {
		super(fm);
		this.context = context;
		fragmentDetail = new MarketFantasyDetailFragment();
		fragmentComment = new MarketCommentFragment<>();
	}

	@Override
	public Fragment getItem(int position) {
		switch (position) {
			case 0: return fragmentDetail;
			case 1: return fragmentComment;
		}
		// Positions other than 0 and 1 give null; getCount keeps the pager within those two.
		return null;
	}

	@Override
	public int getCount() {
		return 2;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		switch (position) {
			case 0: return context.getString(R.string.details);
			case 1: return context.getString(R.string.comments);
		}
		return super.getPageTitle(position);
	}

	public MarketFantasyDetailFragment getFragmentDetail() {
		return (MarketFantasyDetailFragment) getItem(0);
	}

	public MarketCommentFragment<MarketFantasyCommentController> getFragmentComment() {
		// The cast checks only the raw class, since the type argument is erased.
		return (MarketCommentFragment<MarketFantasyCommentController>) getItem(1);
	}
}
