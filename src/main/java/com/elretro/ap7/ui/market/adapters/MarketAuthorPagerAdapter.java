/*
 * Pager adapter for an author screen that builds its page fragments once, in the constructor, and
 * returns those same instances from every getItem call. Page titles are read from string resources
 * through the stored Context. The typed getters cast getItem results so callers can reach each
 * page fragment directly, with the comment page parameterised by MarketAuthorCommentController.
 */
package com.elretro.ap7.ui.market.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.elretro.ap7.R;
import com.elretro.ap7.ui.market.MarketAuthorCommentController;
import com.elretro.ap7.ui.market.MarketAuthorDetailFragment;
import com.elretro.ap7.ui.market.MarketAuthorFollowerFragment;
import com.elretro.ap7.ui.market.MarketAuthorProfileFragment;
import com.elretro.ap7.ui.market.MarketCommentFragment;

public class MarketAuthorPagerAdapter extends FragmentPagerAdapter {

	private Context context;
	private MarketAuthorProfileFragment fragmentProfile;
	private MarketAuthorDetailFragment fragmentDetail;
	private MarketCommentFragment<MarketAuthorCommentController> fragmentComment;
	private MarketAuthorFollowerFragment fragmentFollower;

	/**
	 * The fragments are created eagerly here, so each getter returns the same object for as long
	 * as this adapter lives.
	 */
	public MarketAuthorPagerAdapter(Context context, FragmentManager fm) {
		super(fm);
		this.context = context;
		fragmentProfile = new MarketAuthorProfileFragment();
		fragmentDetail = new MarketAuthorDetailFragment();
		fragmentComment = new MarketCommentFragment<>();
		fragmentFollower = new MarketAuthorFollowerFragment();
	}

	@Override
	public Fragment getItem(int position) {
		// Positions map to profile, detail, comment and follower pages, matching the titles below;
		// any other position gives null.
		switch (position) {
			case 0: return fragmentProfile;
			case 1: return fragmentDetail;
			case 2: return fragmentComment;
			case 3: return fragmentFollower;
		}
		return null;
	}

	@Override
	public int getCount() {
		return 3;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		switch (position) {
			case 0: return context.getString(R.string.profile);
			case 1: return context.getString(R.string.fantasy);
			case 2: return context.getString(R.string.conversation);
			case 3: return context.getString(R.string.following);
		}
		// Positions outside the switch fall back to the base class title.
		return super.getPageTitle(position);
	}

	public MarketAuthorProfileFragment getFragmentProfile() {
		return (MarketAuthorProfileFragment) getItem(0);
	}

	public MarketAuthorDetailFragment getFragmentDetail() {
		return (MarketAuthorDetailFragment) getItem(1);
	}

	public MarketCommentFragment<MarketAuthorCommentController> getFragmentComment() {
		// Unchecked cast: the type argument is erased at run time, so only the
		// MarketCommentFragment class is checked.
		return (MarketCommentFragment<MarketAuthorCommentController>) getItem(2);
	}

	public MarketAuthorFollowerFragment getFragmentFollower() {
		return (MarketAuthorFollowerFragment) getItem(3);
	}
}
