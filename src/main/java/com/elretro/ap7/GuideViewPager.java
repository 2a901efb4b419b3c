/*
 * A ViewPager whose swiping can be switched off with setPagingEnable; paging is enabled by
 * default.
 */
package com.elretro.ap7;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class GuideViewPager extends ViewPager {

    private boolean mbTouchEnable = true;

    public GuideViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(mbTouchEnable)
            return super.onTouchEvent(event);
        else
            return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // When paging is disabled, returning false here stops the pager from taking touches, so
        // child views still receive them.
        if(mbTouchEnable)
            return super.onInterceptTouchEvent(event);
        else
            return false;
    }

    public void setPagingEnable(boolean _b) {
        mbTouchEnable = _b;
    }
}
