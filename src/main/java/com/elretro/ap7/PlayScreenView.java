/*
 * Implements a player panel that switches between an expanded and a collapsed layout by changing
 * its own height and moving its seek bar, content and transport buttons. The first touch, or the
 * first TriggerAnimation call, stores the children's positions and the play button's scale in
 * mMap. Both end-state methods read that stored data, so it must exist before either runs. A drag
 * past 50 pixels switches state at once, while a tap posts AnimRunnable, which applies the end
 * state picked by the sign of mnHeightDiff in one step.
 */
package com.elretro.ap7;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.HashMap;

public class PlayScreenView extends RelativeLayout{

    private enum VIEW_TAG{
        SEEKBAR, CONTENT, DETAILS, BTNPLAY, BTNBACK, BTNREW, BTNFF, SCALE
    }

    private int ANIMATION_DURATION = 300;
    private int DELAY = 15;
    /**
     * With the values above this is 300/15 = 20. Height differences are divided by it to give
     * mnHeightDiff, and later code uses only the sign of that result.
     */
    private int FRAME_PER_DELAY = ANIMATION_DURATION/DELAY;

    private LinearLayout layoutContent;
    private RelativeLayout layoutDetail;
    private RelativeLayout layoutSeekBar;
    private LinearLayout layoutOptions;

    private ImageButton btnPlay;
    private ImageButton btnRewind;
    private ImageButton btnFoward;

    private float mnDragScale;
    private float mnDragY;
    private float mnStartY;
    /**
     * Set in InitPage to three times the ten-margin dimension. On release, vertical movement
     * larger than this counts as a drag rather than a tap.
     */
    private float mnDragOffSet;

    private int mnBtnSize;
    private int mnTenMargin;

    /**
     * True while the expanded end state is applied. The move handler checks it, so a drag switches
     * state at most once in each direction.
     */
    private boolean mMax = true;

    //Animation
    private Handler mHandler;
    private float mnHeightDiff;
    private float mnInitialHeight;
    private int mnTimer;
    /**
     * Pixel heights read from dimension resources. Their midpoint decides which end state a tap or
     * TriggerAnimation heads for.
     */
    private int MAX_LAYOUT_HEIGHT;
    private int MIN_LAYOUT_HEIGHT;

    private boolean mbSet;
    private boolean mbIsAnimating;
    private boolean mbEnableDrag;
    private boolean mbInit;

    private class CustomPoint{
        public float x;
        public float y;

        public CustomPoint(float xPoint, float yPoint){
            x = xPoint;
            y = yPoint;
        }
    }

    /**
     * Keyed by VIEW_TAG. It is filled once by PrepareDragging and read by SetEndMINState and
     * SetEndMAXState to restore or derive positions.
     */
    private HashMap<VIEW_TAG,CustomPoint> mMap;

    private Context context;

    public PlayScreenView(Context context)
    {
        super(context);
        this.context = context;
        InitPage();
    }

    public PlayScreenView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        InitPage();
    }

    public PlayScreenView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this.context = context;
        InitPage();
    }

    private void InitPage(){
        MAX_LAYOUT_HEIGHT = (int) (context.getResources().getDimension(R.dimen.playscreenview_max_height));
        MIN_LAYOUT_HEIGHT = (int) (context.getResources().getDimension(R.dimen.playscreenview_min_height));
        mnTenMargin = (int) (context.getResources().getDimension(R.dimen.playscreenview_ten_margin));
        mnBtnSize = (int) (context.getResources().getDimension(R.dimen.playscreenview_btn_size));
        mnDragOffSet = mnTenMargin*3;

        // The no-argument Handler is bound to the looper of the thread that builds the view, so
        // AnimRunnable runs on that thread.
        mHandler = new Handler();

        mMap = new HashMap<>();

        mbSet = false;
        mbIsAnimating = false;
        // Left false so that the first PrepareDragging call takes the position snapshot.
        mbInit = false;

        mbEnableDrag = true;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Each id must exist in the inflated children with the cast type, or the casts below fail.
        layoutSeekBar = (RelativeLayout) findViewById(R.id.layoutSeekBar);
        layoutContent = (LinearLayout) findViewById(R.id.layoutContent);
        layoutDetail = (RelativeLayout) findViewById(R.id.layoutDetail);
        layoutOptions = (LinearLayout) findViewById(R.id.layoutOptions);
        btnPlay = (ImageButton) findViewById(R.id.btnPlay);
        btnRewind = (ImageButton) findViewById(R.id.btnRewind);
        btnFoward = (ImageButton) findViewById(R.id.btnFoward);
    }

    //   TOUCH EVENT Block
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Raw screen coordinates are used, so resizing or moving this view under the finger does
        // not shift the reference point of the drag.
        float y = event.getRawY();
        switch(event.getAction()){
            case MotionEvent.ACTION_DOWN:
                mnStartY = y;
                PrepareDragging();
                break;
            case MotionEvent.ACTION_MOVE:
                if(mbEnableDrag && !mbIsAnimating){
                    Log.i("mDragY", mnDragY + "");
                    Log.i("y", y + "");
                    Log.i("mnStartY", mnStartY + "");

                    mnDragY = y - mnStartY;
                    // Each switch needs 50 pixels of travel from the touch-down point. The mMax
                    // check stops a state from being re-applied on every further move event.
                    if(y > mnStartY + 50 && mMax == false) {
                        getLayoutParams().height = MAX_LAYOUT_HEIGHT;
                        SetEndMAXState();
                    }else if(y< mnStartY -50 && mMax== true){
                        getLayoutParams().height = 0;
                        SetEndMINState();
                    }
                    requestLayout();
                }
                break;
            case MotionEvent.ACTION_UP:
                // A release with movement within mnDragOffSet counts as a tap and, unless a switch
                // is already pending, posts the toggle. Larger drags have already been handled by
                // the move events.
                if(Math.abs(mnDragY) > mnDragOffSet || mbIsAnimating){
                }else{
                    mbIsAnimating = true;
                    mbEnableDrag = false;
                    mnTimer = 0;
                    PrepareAnimation();
                }
                // Drag is re-enabled whatever the branch above did, so the next gesture can move
                // the panel.
                mbEnableDrag = true;
                break;
        }
        // Returning true, including for ACTION_DOWN, is what makes Android deliver the following
        // MOVE and UP events to this view.
        return true;
    }

    public void PrepareDragging(){
        // The measured height here is what PrepareAnimation later compares with the midpoint.
        mnInitialHeight = this.getHeight();
        mnDragY = 0;

        mbEnableDrag = true;
        if(mbInit == false){

            mMap.put(VIEW_TAG.DETAILS, new CustomPoint(layoutDetail.getX(), layoutDetail.getY()));
            mMap.put(VIEW_TAG.CONTENT, new CustomPoint(layoutContent.getX(), layoutContent.getY()));
            mMap.put(VIEW_TAG.SEEKBAR, new CustomPoint(layoutSeekBar.getX(), layoutSeekBar.getY()));

            mMap.put(VIEW_TAG.BTNPLAY, new CustomPoint(btnPlay.getX(), btnPlay.getY()));
            mMap.put(VIEW_TAG.BTNFF, new CustomPoint(btnFoward.getX(), btnFoward.getY()));
            mMap.put(VIEW_TAG.BTNREW, new CustomPoint(btnRewind.getX(), btnRewind.getY()));
            // This entry stores scale factors in x and y, not coordinates.
            mMap.put(VIEW_TAG.SCALE, new CustomPoint(btnPlay.getScaleX(), btnPlay.getScaleY()));

            mbInit = true;
        }
    }

    private void CheckDragOffSet(){
        float mHeight = getLayoutParams().height;
        if(mHeight <= MIN_LAYOUT_HEIGHT)
            getLayoutParams().height = MIN_LAYOUT_HEIGHT;
        else if (mHeight >= MAX_LAYOUT_HEIGHT)
            getLayoutParams().height = MAX_LAYOUT_HEIGHT;
        else {
            if(mnHeightDiff < 0){
                SetEndMINState();
            }else if (mnHeightDiff> 0){
                SetEndMAXState();
            }
            requestLayout();
            mbIsAnimating = false;
        }
    }

    /**
     * Returns true at or above the midpoint height. For example, with MIN 100 and MAX 300 the
     * threshold is 100 + 200/2 = 200, so a height of 199 gives false.
     */
    public boolean getHeightChecking(){
        int mHeight  = getLayoutParams().height;
        if(mHeight < MIN_LAYOUT_HEIGHT + (MAX_LAYOUT_HEIGHT - MIN_LAYOUT_HEIGHT)/2)
            return false;
        return true;
    }

    public void TriggerAnimation(){
        // Set before the post so that touch moves and taps are ignored until AnimRunnable clears
        // it.
        mbIsAnimating = true;
        PrepareDragging();
        int mHeight = getLayoutParams().height;

        if(mHeight < MIN_LAYOUT_HEIGHT + (MAX_LAYOUT_HEIGHT - MIN_LAYOUT_HEIGHT)/2){
            // The division is done in ints. For example, height 100 with MAX 300 gives 200/20 =
            // 10, which is positive, so AnimRunnable expands.
            mnHeightDiff = (MAX_LAYOUT_HEIGHT - mHeight) / FRAME_PER_DELAY;
            layoutOptions.setVisibility(View.VISIBLE);
        }else {
            mnHeightDiff = (MIN_LAYOUT_HEIGHT - mHeight) / FRAME_PER_DELAY;
            layoutOptions.setVisibility(View.GONE);
        }
        mHandler.post(AnimRunnable);
    }

    //Animation Block
    private Runnable AnimRunnable = new Runnable() {
        @Override
        public void run() {
            // If the integer division gave 0, for example when the height is already within 19
            // pixels of the target, neither state is applied. Only the flag is cleared.
            if (mnHeightDiff < 0){
                SetEndMINState();
            } else if(mnHeightDiff > 0){
                SetEndMAXState();
            }
            requestLayout();
            mbIsAnimating = false;
            // Removes any further queued copies of this runnable, so a single switch results.
            mHandler.removeCallbacks(this);
        }
    };

    private void PrepareAnimation(){
        int mHeight = getLayoutParams().height;

        // Goes to the end away from the height the touch began at, so a tap switches state and
        // a short drag that already switched it stays.
        if(mnInitialHeight < MIN_LAYOUT_HEIGHT + (MAX_LAYOUT_HEIGHT - MIN_LAYOUT_HEIGHT)/2) {
            // As in TriggerAnimation, only the sign matters. Expanding from 100 to 300 gives +10,
            // and collapsing from 300 to 100 gives -10.
            mnHeightDiff = (MAX_LAYOUT_HEIGHT - mHeight) / FRAME_PER_DELAY;
        }
        else {
            mnHeightDiff = (MIN_LAYOUT_HEIGHT - mHeight) / FRAME_PER_DELAY;
        }
        mHandler.post(AnimRunnable);
    }

    public void SetEndMINState(){
        mMax = false;
        // Places the seek bar fully above the top edge, with an extra margin, so it is clipped out
        // of the collapsed panel.
        layoutSeekBar.setY(-(layoutSeekBar.getHeight()) - mnTenMargin);
        layoutContent.setY(0);
        getLayoutParams().height = MIN_LAYOUT_HEIGHT;

        // The play button takes the rewind button's stored x and sits on the bottom edge of the
        // collapsed height.
        btnPlay.setX(mMap.get(VIEW_TAG.BTNREW).x);
        btnPlay.setY(MIN_LAYOUT_HEIGHT - btnPlay.getHeight());
        btnRewind.setY(-btnRewind.getHeight());
        btnFoward.setY(-btnFoward.getHeight());
        // Halves the scale stored in the snapshot rather than the current scale, so repeated
        // collapses do not keep shrinking the button.
        btnPlay.setScaleX(mMap.get(VIEW_TAG.SCALE).x/2);
        btnPlay.setScaleY(mMap.get(VIEW_TAG.SCALE).y/2);

    }

    /**
     * Restores every moved child and the play button's scale from the snapshot, which undoes
     * SetEndMINState.
     */
    public void SetEndMAXState (){
        mMax = true;
        layoutContent.setY(mMap.get(VIEW_TAG.CONTENT).y);
        layoutSeekBar.setY(mMap.get(VIEW_TAG.SEEKBAR).y);
        getLayoutParams().height = MAX_LAYOUT_HEIGHT;
        btnRewind.setY(mMap.get(VIEW_TAG.BTNREW).y);
        btnFoward.setY(mMap.get(VIEW_TAG.BTNFF).y);

        btnPlay.setX(mMap.get(VIEW_TAG.BTNPLAY).x);
        btnPlay.setY(mMap.get(VIEW_TAG.BTNPLAY).y);
        btnPlay.setScaleX(mMap.get(VIEW_TAG.SCALE).x);
        btnPlay.setScaleY(mMap.get(VIEW_TAG.SCALE).y);
    }
}
