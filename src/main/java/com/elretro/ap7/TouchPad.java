/*
 * Turns a finger position on a SurfaceView into two settings, reported to an optional listener on
 * each down and move. The column under the button's center picks a strength from "1" to "9", and
 * the row picks a pulse value from "300" at the bottom to "050" at the top. A background thread,
 * started when the surface is created and joined when it is destroyed, runs update then draw about
 * every 33 ms and spawns expanding rings while the finger is down. Touch handling and each frame
 * lock the same holder. onSizeChanged must run before the first touch because it fills the column
 * and row bounds.
 */
package com.elretro.ap7;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.Iterator;

public class TouchPad extends SurfaceView{

    private CustomInterface.interfaceTouchPad mTPListener;
    private Paint paint, paintBig, paintButton;
    private Context context;
    private String strength, speed;
    private String soft,hard,fast,slow;
    private String[] maStrength, maSpeed;
    private String msPulseStrength,msPulseSpeed;
    private int[] maWidth, maHeight;
    /**
     * Top-left corner of the button square, not the raw finger point; its center is each
     * coordinate plus mnBtnSize / 2.
     */
    private float x,y;

    private int backgroundColor;
    private SurfaceHolder holder;
    private AnimationThread mThread;
    private int HEIGHT, WIDTH;
    private int mnBtnSize;
    private boolean mbInit, mbTouchDown;
    /**
     * Time the last ripple was spawned; because it starts at 0, the first frame with the finger
     * down spawns one at once.
     */
    private long mnTouchTime;

    private int FRAME_PER_SECOND = 33; // frame duration in milliseconds (about 30 fps)
    private int MAX_FRAME_SKIPS = 5;
    private ArrayList<RippleEffect> maRipples;

    public TouchPad(Context context,AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        InitPage();
    }

    public TouchPad(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        InitPage();
    }

    public TouchPad(Context context){
        super(context);
        this.context = context;
        InitPage();
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
    }

    @Override
    protected void onSizeChanged(int nWidth, int nHeight, int oldw, int oldh) {

        super.onSizeChanged(nWidth, nHeight, oldw, oldh);
        int nDiv = 0;

        //Main Panel
        WIDTH = nWidth;
        HEIGHT = nHeight;

        //Width measure
        maWidth[9] = WIDTH;
        // Bounds step by WIDTH / 9 in integer division, and the last is pinned to WIDTH: WIDTH 905
        // gives 0, 100, …, 800, 905, so the remainder widens the ninth column.
        maWidth[0] = 0;
        for(int i = 1;i < 9;i++){
            nDiv += WIDTH / 9;
            maWidth[i] = nDiv;
        }

        //Height measure
        maHeight[6] = 0;
        // Rows run from HEIGHT at the bottom up to 0: HEIGHT 600 gives 600, 500, 400, 300, 200,
        // 100, 0.
        int nDivH = HEIGHT;
        maHeight[0] = nDivH;
        for(int i = 1;i < 6;i++){
            nDivH -= HEIGHT / 6;
            maHeight[i] = nDivH;
        }

        //Get new location point
        float fYP = 100 * y;
        // Keeps the button at the same fraction of the height: y 300 with oldh 600 and nHeight
        // 1200 becomes 100 * 300 / 600 = 50, then 1200 * 50 / 100 = 600.
        fYP /= oldh;
        fYP = nHeight * fYP / 100;
        y = fYP;

        // On the first size change mbInit is false, so centering replaces whatever the rescale
        // produced.
        if(!mbInit){
            x = WIDTH/2 - mnBtnSize/2;
            y = HEIGHT/2 - mnBtnSize/2;
            mbInit = true;
        }
    }

    private void InitPage(){

        maWidth = new int[10];
        maHeight = new int[7];
        maRipples = new ArrayList<RippleEffect>();
        msPulseSpeed = msPulseStrength = "";
        x = y = 0;
        mbInit = false;
        mnBtnSize = (int) context.getResources().getDimension(R.dimen.touchpad_btn_size);

        //Init Paint
        paint = new Paint();
        paintBig = new Paint();
        paintButton = new Paint();
        paintButton.setAntiAlias(true);
        paint.setTextSize(20);
        paint.setColor(0xFFBABABA);
        paintBig.setTextSize(26);
        paintBig.setColor(Color.rgb(38,120,128));
        paintButton.setColor(Color.rgb(24,104,110));

        //Init string
        strength = context.getResources().getString(R.string.strength);
        speed = context.getResources().getString(R.string.speed);
        soft = context.getResources().getString(R.string.soft);
        hard = context.getResources().getString(R.string.hard);
        fast = context.getResources().getString(R.string.fast);
        slow = context.getResources().getString(R.string.slow);

        //Init String Array
        maSpeed = new String[6];
        maStrength = new String[9];

        //String array
        maSpeed[0] = "300";
        maSpeed[1] = "250";
        maSpeed[2] = "200";
        maSpeed[3] = "150";
        maSpeed[4] = "100";
        maSpeed[5] = "050";

        // Column i maps to maStrength[i]; the chosen value scales each ripple's maximum radius.
        maStrength[0] = "1";
        maStrength[1] = "2";
        maStrength[2] = "3";
        maStrength[3] = "4";
        maStrength[4] = "5";
        maStrength[5] = "6";
        maStrength[6] = "7";
        maStrength[7] = "8";
        maStrength[8] = "9";

        backgroundColor = Color.BLACK;

        holder = getHolder();
        holder.addCallback(new HolderListener());
    }

    public void start(){
        if(mThread == null)
        {
            mThread = new AnimationThread();
            mThread.start();
        }
    }

    public void stop(){
        // Clears the run flag and joins until the thread has ended, retrying on interruption, then
        // drops it so start can create a fresh one.
        if (mThread != null)
        {
            mThread.stopRunning();
            boolean retry = true;
            while (retry)
            {
                try {
                    mThread.join();
                    retry = false;
                    mThread = null;
                } catch (InterruptedException e) {
                    // we will try it again and again...
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event){
        int action = event.getAction();
        float x = event.getX(); //get touch x location
        float y = event.getY(); //get touch y location

        // Locks the same holder as the render loop, so a frame never sees x and y between the raw
        // finger point and the clamped position.
        synchronized (holder) {
        switch (action){
            case MotionEvent.ACTION_DOWN:
            {
                // The fields first take the raw finger point; ProcessTouch then turns it into the
                // clamped top-left, which ProcessSpeedandStrength reads.
                this.x = x;
                this.y = y;
                ProcessTouch();
                ProcessSpeedandStrength();
                mbTouchDown = true;
                VibePhone();
            }
            break;
            case MotionEvent.ACTION_MOVE:{
                this.x = x;
                this.y = y;
                ProcessTouch();
                ProcessSpeedandStrength();
                mbTouchDown = true;
            }
            break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
            {

                // Releasing stops new ripples and shrinks the button; rings already spawned keep
                // expanding until they die.
                mbTouchDown = false;
            }
            break;
        }
        }
        return true;//processed
    }

    private void update()
    {
        if(mbTouchDown)
        {
            long now = System.currentTimeMillis();
            // A new ripple comes once more than 150 ms plus the speed value has passed: "050"
            // gives one after over 200 ms, and "300" after over 450 ms.
            if(now - mnTouchTime > 150 + Integer.valueOf(msPulseSpeed))
            {
                mnTouchTime = now;
                RippleEffect xRipple = new RippleEffect(Integer.valueOf(msPulseStrength));
                maRipples.add(xRipple);
            }
        }
        // Each ring grows once per frame and is removed through the iterator once dead, which
        // avoids a concurrent-modification error.
        Iterator<RippleEffect> it = maRipples.iterator();
        while (it.hasNext())
        {
            RippleEffect ripple = it.next();
            ripple.update();
            if(ripple.isDead())
            {
                it.remove();
            }
        }

    }

    @Override
    public void draw(Canvas canvas) {

        super.draw(canvas);
        final int WIDTH_OFFSET = WIDTH/2 - 100;
        final int HEIGHT_OFFSET = 30;
        canvas.drawColor(backgroundColor);

        float x2x,y2y;
        x2x = this.x + mnBtnSize / 2;
        y2y = this.y + mnBtnSize / 2;

        //Draw Speed
        canvas.save();
        // Rotating -90 degrees about (40, HEIGHT) turns the x axis upward, so a larger x lands
        // higher: fast sits near the top and slow near the bottom, matching the speed rows.
        canvas.rotate(-90, 40, HEIGHT);
        canvas.drawText(fast, HEIGHT-30, HEIGHT, paint);
        canvas.drawText(speed, HEIGHT/2 + 20, HEIGHT, paintBig);
        canvas.drawText(slow, 70, HEIGHT, paint);
        canvas.restore();

        canvas.drawText(soft, 50, HEIGHT - HEIGHT_OFFSET, paint);

        canvas.drawText(strength, WIDTH_OFFSET, HEIGHT - HEIGHT_OFFSET, paintBig);

        canvas.drawText(hard, WIDTH - 80, HEIGHT - HEIGHT_OFFSET, paint);

        Iterator<RippleEffect> it = maRipples.iterator();
        while (it.hasNext())
        {
            RippleEffect effect = it.next();
            effect.onDraw(canvas);
        }

        // A pressed button is drawn with a radius of 0.7 × mnBtnSize, the radius rings start from;
        // a released one uses 0.4.
        if(mbTouchDown){
            canvas.drawCircle(x2x, y2y, mnBtnSize*0.7f, paintButton);
        }else{
            Paint tmp = new Paint();
            tmp.setColor(Color.rgb(38,120,128));
            tmp.setAntiAlias(true);
            canvas.drawCircle(x2x, y2y, mnBtnSize*0.4f, tmp);
        }

    }

    private void ProcessTouch()
    {
        // Converts the finger point into the button's top-left and clamps it inside the view: with
        // mnBtnSize 100 and WIDTH 900, a touch at x 880 gives 830, and because 880 + 50 >= 900 it
        // becomes 800.
        float actX = x - mnBtnSize / 2;
        float actY = y - mnBtnSize / 2;

        //Out of Range
        if(actX <= 0) {

            actX = 0;
        }else if(x + mnBtnSize / 2 >= WIDTH){
            actX = WIDTH - mnBtnSize;
        }

        if(actY <= 0){

            actY = 0;
        }else if(y + mnBtnSize / 2 >= HEIGHT){

            actY = HEIGHT - mnBtnSize;
        }

        this.x = actX;
        this.y = actY;

    }

    private void ProcessSpeedandStrength()
    {
        String strength = "";
        String speed = "";

        float x2x,y2y;
        x2x = this.x + mnBtnSize / 2;
        y2y = this.y + mnBtnSize / 2;

        //Strength processing
        int i =0;

        // Walks the columns while the center is past each left bound, so the last column passed
        // wins: with bounds 0, 100, 200, 300, a center at 250 yields "3", and a center not past 0
        // leaves the empty string.
        while(i < maWidth.length - 1 && (x2x > maWidth[i]))
        {
            strength = maStrength[i];
            i++;
        }

        //Speed processing
        i = 0;

        // Walks up the rows while the center is on or above each row's lower bound: with HEIGHT
        // 600, a center at 350 passes 600, 500 and 400 and yields "200".
        while(i < maHeight.length - 1 && (y2y <= maHeight[i]))
        {
            speed = maSpeed[i];
            i++;
        }
        msPulseSpeed = speed;
        msPulseStrength = strength;
        if(mTPListener != null)
            mTPListener.OnUpdateTouchPadListener(msPulseStrength,msPulseSpeed);
    }

    public String getStrength(){
        return msPulseStrength;
    }

    public String getSpeed(){
        return msPulseSpeed;
    }

    public void setTouchPadListener(CustomInterface.interfaceTouchPad Listener){
        if(Listener !=null)
            mTPListener = Listener;
    }

    public void VibePhone(){
        Vibrator v = (Vibrator) this.context.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrate for 100 milliseconds
        v.vibrate(100);
    }

    /**
     * Sets the background color.
     *
     * @param color the new background color.
     */
    public void ChangeBackground(int color) {
        backgroundColor = color;
    }

    private class HolderListener implements SurfaceHolder.Callback {



        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            start();
        }
        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            stop();
        }
    }

    private class AnimationThread extends Thread {
        public volatile boolean run = true;

        public void stopRunning()
        {
            run = false;
        }

        @Override
        public void run() {

            while ( run ) {

                Canvas canvas = null;
                long beginTime = System.currentTimeMillis();
                long timeDiff;
                long sleepTime;

                try {
                    // lockCanvas may return null when the surface is not ready, and that frame
                    // then skips update and draw; the finally block posts a locked canvas even if
                    // drawing throws.
                    canvas = holder.lockCanvas();
                    synchronized(holder) {
                        if ( canvas != null ) {
                            update();
                            draw( canvas );
                        }
                    }
                } finally  {
                    if (canvas != null) {
                        holder.unlockCanvasAndPost(canvas);
                    }
                }
                timeDiff = System.currentTimeMillis() - beginTime;
                // Sleeps for the rest of the 33 ms budget, so a 10 ms frame sleeps 23 ms; a frame
                // at or over budget still sleeps 50 ms.
                sleepTime = FRAME_PER_SECOND - timeDiff;


                try {
                    if (sleepTime > 0) {
                        // send the thread to sleep for a short period
                        sleep(sleepTime);
                        continue;
                    }else{
                        sleep(50);
                    }
                } catch (Exception e) {}
            }

        }
    }

    /**
     * One expanding ring drawn around the button's current center, so it follows the button as it
     * moves.
     */
    private class RippleEffect
    {
        public float radius;
        public float max_radius;
        public double velocity;
        public Paint paint;
        public float size;
        public boolean dead;
        public int alpha;

        public RippleEffect(int nSpeed)
        {
            velocity = 3;
            paint = new Paint();
            paint.setColor(Color.argb(255, 62,62,62));
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(5);
            radius = mnBtnSize*0.7f;

            // The argument is the strength value, and n * 2 uses integer math before dividing by
            // 10.0: with mnBtnSize 100, strength 5 gives 100 * 2.0 = 200 and strength 9 gives 280.
            max_radius = (float) (mnBtnSize*  (1 + nSpeed * 2 / 10.0) );

            dead = false;
            size = mnBtnSize / 2;
        }

        public void update()
        {
            // Growth speeds up: the step starts at 3 and rises by 0.2 each frame, from a starting
            // radius of 0.7 × mnBtnSize.
            radius +=velocity;
            velocity +=0.2f;
            if(radius > max_radius*0.75f)
            {
                // fade out over the last quarter of the radius
                float def = max_radius*0.75f;
                // With max_radius 200, def is 150, so radius 175 gives (150 - 25) / 150 * 255,
                // truncated to 212.
                alpha =  (int)( (def - (radius - def)) / def *255);

                paint.setColor(Color.argb(alpha<=0?0:alpha,62,62,62));


            }
            if(radius > max_radius)
            {

                dead = true;
            }
        }

        public void onDraw(Canvas canvas)
        {
            canvas.drawCircle(x+size,y+size,radius, paint);
        }
        public boolean isDead(){
            return dead;
        }
    }
}
