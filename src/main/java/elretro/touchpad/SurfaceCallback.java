package elretro.touchpad;

import android.view.SurfaceHolder;

/**
 * the Surface Callback class
 */
class SurfaceCallback implements SurfaceHolder.Callback
{
    final TouchPad pad;

    // Surface Callback constructor
    SurfaceCallback(TouchPad pad)
    {
        this.pad = pad;
    }

    // Stops the render thread and waits for it to finish
    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        if (pad.renderThread != null)
        {
            pad.renderThread.stopRunning();

            boolean call = true;
            while (call)
            {
                try
                {
                    pad.renderThread.join();
                } catch (InterruptedException ignore)
                {
                    continue;
                }
                pad.renderThread = null;
                call = false;
            }
        }
    }

    // surfaceChanged override that does nothing
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
    }

    // Starts the render thread if it isn't running
    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        if (pad.renderThread == null)
        {
            pad.renderThread = new RenderThread(pad);
            pad.renderThread.start();
        }
    }
}
