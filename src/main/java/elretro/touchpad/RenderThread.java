/*
 * Runs the frame loop until stopRunning clears the flag. Each pass locks the canvas, updates and
 * draws the pad while holding the holder's lock, and posts the frame. It then sleeps for whatever
 * remains of the frameMillis budget. The elapsed seconds of that pass become the frameTime for the
 * next update.
 */
package elretro.touchpad;

import android.graphics.Canvas;

/**
 * RenderThread class
 */
class RenderThread extends Thread
{
    /**
     * volatile, so a stopRunning call from another thread is seen by the loop.
     */
    public volatile boolean running = true;
    final TouchPad touchPad;
    /**
     * Zero on the first frame.
     */
    private float deltaTime;

    // Render thread constructor
    RenderThread(TouchPad touchPad)
    {
        super();
        this.touchPad = touchPad;
    }

    // stops the render thread
    public void stopRunning()
    {
        running = false;
    }

    // runs the main rendering code from the thread
    @Override
    public void run()
    {
        Canvas canvas;
        long startTime;
        while(running)
        {
            canvas = null;
            startTime = System.currentTimeMillis();

            try
            {
                // lockCanvas can return null while the surface is not ready; that frame is then
                // skipped.
                canvas = touchPad.holder.lockCanvas();

                synchronized (touchPad.holder)
                {
                    if (canvas != null)
                    {
                        touchPad.update(deltaTime);
                        touchPad.draw(canvas);
                    }
                }
            }
            finally
            {
                if (canvas != null)
                {
                    // Runs in finally, so a locked canvas is posted even if update or draw throws.
                    touchPad.holder.unlockCanvasAndPost(canvas);
                }
            }

            // A frame that took 7 ms sleeps 15 ms.
            long sleepTime = TouchPad.frameMillis - (System.currentTimeMillis() - startTime);
            try
            {
                if (sleepTime > 0)
                    sleep(sleepTime);

                // Measured after the sleep, so it covers both work and sleep, usually about 0.022
                // s.
                deltaTime = (System.currentTimeMillis() - startTime) / 1000f;
            }
            catch (Exception ignored) {}
        }
    }
}
