/*
 * A RelativeLayout subclass whose three constructors each store the Context and then call init(),
 * so creation from code or from XML, with or without a default style, shares one setup path; it
 * consumes its touches and always reports height checking as on.
 */
package com.elretro.ap7;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class PlayScreenCommentPrompt extends RelativeLayout  {

    private  Context context;
    private  RelativeLayout layout;

    private Handler handler;

    /**
     * Built during field initialization, which runs before each constructor body, so the runnable
     * receives this before context is stored or init() runs.
     */
    private Runnable promptTask =  new PromptRunnable(this);
    private void setupViews(){}

    public void PrepareDragging(){

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

    }
    public PlayScreenCommentPrompt(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public PlayScreenCommentPrompt(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public PlayScreenCommentPrompt(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }
    private void resetState()
    {

    }

    public void TriggerAnimation(){

    }
    public void SetEndMINState(){

    }
    public void SetEndMAXState(){

    }
    private void init(){


    }

    public boolean getHeightChecking() {
        return true;
    }

    /**
     * Returning true claims every touch event that reaches this view, so the gesture is handled
     * here and not by the parent.
     */
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        return true;
    }
}
