package com.elretro.ap7.util;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elretro.ap7.R;

public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Supplies the indicator color for a tab position.
     */
    public interface TabColorizer {

        /**
         * @return return the color of the indicator used when {@code position}
         * is selected.
         */
        int getIndicatorColor(int position);

    }

    private static final int TITLE_OFFSET_DIPS = 16;
    private static final int TAB_VIEW_PADDING_DIPS = 10;
    private static final int TAB_VIEW_TEXT_SIZE_SP = 10;

    private int mTitleOffset;

    private int mTabViewLayoutId;
    private int mTabViewMainId;
    private int mTabViewIndicatorId;

    private int mTextColor;

    private boolean mTextBold;

    private boolean mDistributeEvenly;

    private ViewPager mViewPager;
    private SparseArray<String> mContentDescriptions = new SparseArray<String>();
    private ViewPager.OnPageChangeListener mViewPagerPageChangeListener;

    private float mIconSize;
    private boolean mDisplayIcon;

    private int[] mTabIcon;

    private final SlidingTabStrip mTabStrip;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Disable the Scroll Bar
        setHorizontalScrollBarEnabled(false);
        // Make sure that the Tab Strips fills this View
        setFillViewport(true);

        mTitleOffset = (int) (getResources().getDisplayMetrics().density * TITLE_OFFSET_DIPS);

        mTabStrip = new SlidingTabStrip(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Set the custom {@link TabColorizer} to be used.
     * <p/>
     * If you only require simple custmisation then you can use
     * {@link #setSelectedIndicatorColors(int...)} to achieve
     * similar effects.
     */
    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        mTabStrip.setCustomTabColorizer(tabColorizer);
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        mDistributeEvenly = distributeEvenly;
    }

    /**
     * Sets the colors to be used for indicating the selected tab. These colors
     * are treated as a circular array. Providing one color will mean that all
     * tabs are indicated with the same color.
     */
    public void setSelectedIndicatorColors(int... colors) {
        mTabStrip.setSelectedIndicatorColors(colors);
    }

    /**
     * Set the {@link ViewPager.OnPageChangeListener}. When using {@link SlidingTabLayout} you are
     * required to set any {@link ViewPager.OnPageChangeListener} through this method. This is so
     * that the layout can update it's scroll position correctly.
     *
     * @see ViewPager#setOnPageChangeListener(ViewPager.OnPageChangeListener)
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mViewPagerPageChangeListener = listener;
    }

    /**
     * Set the custom layout to be inflated for the tab views.
     *
     * @param layoutResId Layout id to be inflated
     * @param textViewId TextView id mainly for text
     */
    public void setCustomTabView(int layoutResId, int textViewId) {
        mTabViewLayoutId = layoutResId;
        mTabViewMainId = textViewId;
    }

    public void setCustomTabView(int layoutResId, int textViewId, int indicatorId) {
        mTabViewLayoutId = layoutResId;
        mTabViewMainId = textViewId;
        mTabViewIndicatorId = indicatorId;
    }

    /**
     * Sets the associated view pager. Note that the assumption here is that the pager content
     * (number of tabs and tab titles) does not change after this call has been made.
     */
    public void setViewPager(ViewPager viewPager) {
        mTabStrip.removeAllViews();

        mViewPager = viewPager;
        if (viewPager != null ) {
            if( mTextColor == 0 ) {
                mTextColor = R.color.white;
            }

            viewPager.setOnPageChangeListener(new InternalViewPagerListener());
            populateTabStrip();
        }
    }

    /**
     * Sets the associated view pager. Note that the assumption here is that the pager content
     * (number of tabs and tab titles) does not change after this call has been made.
     */
    public void setViewPagerIcon(ViewPager viewPager) {
        mTabStrip.removeAllViews();

        mViewPager = viewPager;
        if (viewPager != null) {

            viewPager.setOnPageChangeListener(new InternalViewPagerListener());
            populateTabStripIcon();
        }
    }

    public void setTabIcon( int[] iconid ) {
        mTabIcon = iconid;
    }

    /**
     * Create a default view to be used for tabs. This is called if a custom tab view is not set via
     * {@link #setCustomTabView(int, int)}.
     */
    protected View createDefaultImageView(Context context) {
        ImageView imageview = new ImageView(context);
        final int padding = (int)(getResources().getDisplayMetrics().density * TAB_VIEW_PADDING_DIPS);
        imageview.setPadding(padding, 0, padding, padding);
        int iWidthTab = getResources().getDisplayMetrics().widthPixels / mViewPager.getAdapter().getCount();
        imageview.setLayoutParams(new LinearLayout.LayoutParams(iWidthTab, (int)mIconSize) );

        return imageview;
    }

    private void populateTabStripIcon() {
        final PagerAdapter adapter = mViewPager.getAdapter();

        final OnClickListener tabClickListener = new TabClickListener();

        ImageView mainImageView;
        View tabView;
        TextView indicatorView;

        mIconSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28, getResources().getDisplayMetrics());

        for (int i = 0; i < adapter.getCount(); i++) {
            tabView = null;
            mainImageView = null;
            indicatorView = null;

            if (mTabViewLayoutId != 0) {
                // If there is a custom tab view layout id set, try and inflate it
                tabView = LayoutInflater.from(getContext()).inflate(mTabViewLayoutId, mTabStrip,
                        false);

                int iWidthTab = getResources().getDisplayMetrics().widthPixels / mViewPager.getAdapter().getCount();
                tabView.setLayoutParams(new LinearLayout.LayoutParams(iWidthTab, (int) mIconSize));
                final int padding = (int)(getResources().getDisplayMetrics().density * TAB_VIEW_PADDING_DIPS);
                tabView.setPadding(padding, 0, 0, padding);

                mainImageView = (ImageView) tabView.findViewById(mTabViewMainId);
                indicatorView = (TextView) tabView.findViewById(mTabViewIndicatorId);
            }

            if (tabView == null) {
                tabView = createDefaultImageView(getContext());
            }

            if (mainImageView == null && ImageView.class.isInstance(tabView)) {
                mainImageView = (ImageView) tabView;
            }

            mainImageView.setImageDrawable(getResources().getDrawable(mTabIcon[i], null));

            if (indicatorView != null) {
                indicatorView.setText("");
            }

            if( mViewPager.getCurrentItem() == i ) {
                tabView.setSelected(true);
            }

            tabView.setOnClickListener(tabClickListener);

            mTabStrip.addView(tabView);
        }
    }

    /**
     * Create a default view to be used for tabs. This is called if a custom tab view is not set via
     * {@link #setCustomTabView(int, int)}.
     */
    protected TextView createDefaultTabView(Context context) {
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_VIEW_TEXT_SIZE_SP);

        if( mTextBold ) {
            textView.setTypeface(Typeface.DEFAULT_BOLD);
        }

        textView.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        TypedValue outValue = new TypedValue();
        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground,
                outValue, true);

        textView.setBackgroundResource(outValue.resourceId);
        textView.setAllCaps(true);

        final int padding = (int)(getResources().getDisplayMetrics().density * TAB_VIEW_PADDING_DIPS);
        textView.setPadding(padding, padding, padding, padding);

        return textView;
    }

    private void populateTabStrip() {
        final PagerAdapter adapter = mViewPager.getAdapter();

        final OnClickListener tabClickListener = new TabClickListener();

        TextView mainTextView;
        View tabView;
        TextView indicatorView;
        for (int i = 0; i < adapter.getCount(); i++) {
            tabView = null;
            mainTextView = null;
            indicatorView = null;

            if (mTabViewLayoutId != 0) {
                // If there is a custom tab view layout id set, try and inflate it
                tabView = LayoutInflater.from(getContext()).inflate(mTabViewLayoutId, mTabStrip,
                        false);

                mainTextView = (TextView) tabView.findViewById(mTabViewMainId);
                indicatorView = (TextView) tabView.findViewById(mTabViewIndicatorId);
            }

            if (tabView == null) {
                tabView = createDefaultTabView(getContext());
            }

            if (mainTextView == null && TextView.class.isInstance(tabView)) {
                mainTextView = (TextView) tabView;
            }

            if( mDistributeEvenly ) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tabView.getLayoutParams();
                lp.width = 0;
                lp.weight = 1;
            }

            CharSequence title = adapter.getPageTitle(i);

            mainTextView.setText(title);
            tabView.setOnClickListener(tabClickListener);
            String desc = mContentDescriptions.get(i, null);
            if (desc != null) {
                tabView.setContentDescription(desc);
            }

            mTabStrip.addView(tabView);

            if( i == mViewPager.getCurrentItem() ) {
                tabView.setSelected(true);
            }

            mainTextView.setTextColor(getResources().getColorStateList(mTextColor));
            mainTextView.setTextSize(14);
        }
    }

    public void setTextColor( int textColor ) {
        mTextColor = textColor;
    }

    public void setTextBold(boolean textBold) {
        mTextBold = textBold;
    }

    public View getTabView(int position) {
        return mTabStrip.getChildAt(position);
    }

    public void updateCount(int position, int nCount) {
        View view = mTabStrip.getChildAt(position);
        TextView indicatorView = (TextView) view.findViewById(mTabViewIndicatorId);

        indicatorView.setText(String.valueOf(nCount));
        if( nCount == 0 ) {
            indicatorView.setVisibility(View.GONE);
        } else {
            indicatorView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Set the description to be used for this tab's content for accessibility support
     * @param position The position of the tab
     * @param desc the description for the tab content
     */
    public void setContentDescription(int position, String desc) {
        mContentDescriptions.put(position, desc);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (mViewPager != null) {
            scrollToTab(mViewPager.getCurrentItem(), 0);
        }
    }

    /**
     * Scroll the tab strip to a tab by position.
     *
     * @param tabIndex Position of the tab to scroll to
     * @param positionOffset Pixel offset from the tab position
     */
    private void scrollToTab(int tabIndex, int positionOffset) {
        final int tabStripChildCount = mTabStrip.getChildCount();
        if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount) {
            return;
        }

        View selectedChild = mTabStrip.getChildAt(tabIndex);
        if (selectedChild != null) {
            int targetScrollX = selectedChild.getLeft() + positionOffset;

            if (tabIndex > 0 || positionOffset > 0) {
                // If we're not at the first child and are mid-scroll, make sure we obey the offset
                targetScrollX -= mTitleOffset;
            }

            scrollTo(targetScrollX, 0);
        }
    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
        private int mScrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int tabStripChildCount = mTabStrip.getChildCount();
            if ((tabStripChildCount == 0) || (position < 0) || (position >= tabStripChildCount)) {
                return;
            }

            mTabStrip.onViewPagerPageChanged(position, positionOffset);

            View selectedTitle = mTabStrip.getChildAt(position);
            int extraOffset = (selectedTitle != null)
                    ? (int) (positionOffset * selectedTitle.getWidth())
                    : 0;

            scrollToTab(position, extraOffset);

            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            mScrollState = state;

            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            if( mDisplayIcon ) {

                for( int i = 0; i < mTabStrip.getChildCount(); i++ ) {
                    View view = mTabStrip.getChildAt(i);
                    view.setSelected(false);
                }

                View selectedView = mTabStrip.getChildAt(position);
                selectedView.setSelected(true);

                if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
                    mTabStrip.onViewPagerPageChanged(position, 0f);
                    scrollToTab(position, 0);
                }

                if( mViewPagerPageChangeListener != null ) {
                    mViewPagerPageChangeListener.onPageSelected(position);
                }
            } else {
                if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
                    mTabStrip.onViewPagerPageChanged(position, 0f);
                    scrollToTab(position, 0);
                }

                for (int i = 0; i < mTabStrip.getChildCount(); i++) {
                    mTabStrip.getChildAt(i).setSelected(position == i);
                }

                if (mViewPagerPageChangeListener != null) {
                    mViewPagerPageChangeListener.onPageSelected(position);
                }
            }
        }
    }

    private class TabClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            for (int i = 0; i < mTabStrip.getChildCount(); i++) {
                if (v == mTabStrip.getChildAt(i)) {
                    mViewPager.setCurrentItem(i);
                    return;
                }
            }
        }
    }

}
