/*
 * Animates a ball and its trailing illusions on a transparent SurfaceView placed above other
 * windows. A background Executor thread runs an update-and-draw loop at about 33 ms per frame. It
 * starts when the surface is created and is stopped and joined when the surface is destroyed.
 * Strength and speed reach the ball either directly, from setPattern, or from dtoPattern's change
 * callback, which this view implements.
 */
package com.elretro.ap7;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.elretro.ap7.dto.dtoBall;
import com.elretro.ap7.dto.dtoIllusion;
import com.elretro.ap7.dto.dtoPattern;

import java.util.ArrayList;
import java.util.Iterator;

public class FeedbackView extends SurfaceView implements CustomInterface.OnPatternChanged
{
    /**
     * Despite the name, this is a frame interval in milliseconds, so the loop aims for roughly 30
     * frames per second.
     */
    private final int FRAME_PER_SECOND = 33;
    private int WIDTH;
    private int HEIGHT;

    private SurfaceHolder holder;
    private Executor executor;
    private Context context;
    private dtoBall ball;
    private dtoPattern pattern;
    private ArrayList<dtoIllusion> illusions;

    public FeedbackView(Context context)
    {
        super(context);
        InitPage(context);
    }

    public FeedbackView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        InitPage(context);
    }

    public FeedbackView(Context context, AttributeSet attrs, int nDefStyle)
    {
        super(context, attrs, nDefStyle);
        InitPage(context);
    }

    private void InitPage(Context context)
    {
        this.context = context;

        // Width and height both use one dimension, so the ball moves in a square area.
        WIDTH = context.getResources().getDimensionPixelSize(R.dimen.feedbackview_size);
        HEIGHT = context.getResources().getDimensionPixelSize(R.dimen.feedbackview_size);
        illusions = new ArrayList<dtoIllusion>();
        ball = new dtoBall(context, WIDTH, HEIGHT);
        pattern = new dtoPattern();
        pattern.setOnPatternChangedListener(this);
        // Putting the surface on top with a transparent format lets the animation overlay the
        // window while the rest of the surface stays see-through.
        setZOrderOnTop(true);
        holder = getHolder();
        holder.setFormat(PixelFormat.TRANSPARENT);
        holder.addCallback(new HolderListener());
    }

    private class HolderListener implements SurfaceHolder.Callback
    {
        @Override
        public void surfaceCreated(SurfaceHolder holder)
        {
            // The render thread starts only once the surface exists, because lockCanvas needs a
            // valid surface.
            start();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int nFormat, int nWidth, int nHeight)
        {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder)
        {
            stop();
        }
    }

    private class Executor extends Thread
    {
        /**
         * Volatile so that stopRunning, called from another thread, is seen by the loop on its
         * next check.
         */
        private volatile boolean running = true;

        public void stopRunning()
        {
            running = false;
        }

        public void startRunning()
        {
            running = true;
        }

        @Override
        public void run()
        {
            while (running)
            {
                long nBitTime = System.currentTimeMillis();
                Canvas oCanvas = null;
                try
                {
                    // lockCanvas can return null, for example while the surface is going away. The
                    // frame is then skipped, but the loop still sleeps.
                    oCanvas = holder.lockCanvas();
                    synchronized (holder)
                    {
                        if (oCanvas != null)
                        {
                            update();
                            draw(oCanvas);
                        }
                    }
                }
                finally
                {
                    if (oCanvas != null)
                    {
                        holder.unlockCanvasAndPost(oCanvas);
                    }
                }
                // Sleeps for whatever remains of the frame. If a frame took 10 ms, it sleeps 23
                // ms; if it took 40 ms, the result is -7, so it sleeps a full 33 ms instead.
                long nSleepTime = FRAME_PER_SECOND - (System.currentTimeMillis() - nBitTime);
                try
                {
                    if (nSleepTime > 0)
                    {
                        Thread.sleep(nSleepTime);
                    } else
                    {
                        Thread.sleep(FRAME_PER_SECOND);
                    }
                } catch (Exception ex)
                {
                }
            }
        }
    }

    private void update()
    {
        pattern.update();
        ball.update();

        // The iterator's remove drops dead illusions during the walk without a
        // concurrent-modification error.
        Iterator<dtoIllusion> itr = illusions.iterator();
        while (itr.hasNext())
        {
            dtoIllusion stItem = itr.next();
            stItem.update();
            if (stItem.IsDead())
            {
                itr.remove();
            }
        }

        // Adds at most one new illusion per frame, so the trail grows back to five over successive
        // frames.
        if (illusions.size() < 5)
        {
            illusions.add(new dtoIllusion(ball));
        }
    }

    @Override
    public void draw(Canvas canvas)
    {
        if (canvas == null)
        {
            return;
        }
        super.draw(canvas);
        // Clears to fully transparent each frame, because the surface keeps its old pixels
        // otherwise.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        for (dtoIllusion tmp : illusions)
        {
            tmp.draw(canvas);
        }
        // The ball is drawn last so it sits above its illusions.
        ball.draw(canvas);
    }

    public void setPattern(String sPlayData)
    {
        try
        {
            // Splits on a literal "|". For "50|3", strength is 50 and speed is 3, and the pattern
            // is cleared. More than two fields hand the whole string to dtoPattern, and a single
            // field is ignored. Parse errors are swallowed.
            String[] arFilterData = sPlayData.split("\\|");
            if (arFilterData != null)
            {
                if (arFilterData.length == 2)
                {
                    pattern.setPattern("");
                    setStrength(Integer.valueOf(arFilterData[0]));
                    setSpeed(Integer.valueOf(arFilterData[1]));
                }
                else if (arFilterData.length > 2)
                {
                    pattern.setPattern(sPlayData);
                }
            }
        }
        catch(Exception e){}
    }

    public void setPattern(int nStrength, int nSpeed)
    {
        pattern.setPattern("");
        setStrength(nStrength);
        setSpeed(nSpeed);
    }

    public void setStrength(int nStrength)
    {
        if (ball != null)
        {
            ball.setStrength(nStrength);
        }
    }

    public void setSpeed(int nSpeed)
    {
        if (ball != null)
        {
            ball.setSpeed(nSpeed);
        }
    }

    @Override
    public void OnPatternChanged(int nStrength, int nSpeed)
    {
        setStrength(nStrength);
        setSpeed(nSpeed);
    }

    public void start()
    {
        // Creates a new thread only when none is running, so repeated surfaceCreated calls do not
        // start a second loop.
        if (executor == null)
        {
            executor = new Executor();
            executor.startRunning();
            executor.start();
        }
        // Strength is reset to 0 on every start.
        setStrength(0);
    }

    public void stop()
    {
        // Speed is reset to 0 before the loop stops.
        setSpeed(0);
        if (executor != null)
        {
            boolean bRetry = true;
            executor.stopRunning();
            // Keeps retrying join after interrupts so the render thread has fully ended before the
            // reference is dropped.
            while (bRetry)
            {
                try
                {
                    executor.join();
                    bRetry = false;
                }
                catch (InterruptedException e)
                {
                }
            }
            // A finished Thread cannot be restarted, so clearing the field lets start build a
            // fresh one.
            executor = null;
        }
    }
}
