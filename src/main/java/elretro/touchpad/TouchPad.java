package elretro.touchpad;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * TouchPad view that draws particles over a grid of touch cells
 */
public class TouchPad extends SurfaceView
{
    public static int width, height;
    public static final int frameMillis = 22;

    public static final int defaultAlpha = 25;
    private ParticleSystem particles;
    private BackgroundGrid background;
    private Vector2 touchPosition;
    private boolean touching;
    public static int cellX, cellY;
    private int lastCellX, lastCellY;
    private float touchTimer;
    private OnTouchPadListener listener;

    public static int particleCount = 50;
    public static int minParticleSize = 24;
    public static int maxParticleSize = 96;
    public static int[] particleColors;
    public static int gridColumns = 9;
    public static int gridRows = 6;

    public TouchPad(Context context)
    {
        super(context);
        init();
    }

    public TouchPad(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public TouchPad(Context context, AttributeSet attrs, int defaultStyle)
    {
        super(context, attrs, defaultStyle);
        init();
    }

    private void init()
    {
        particles = new ParticleSystem();
        background = new BackgroundGrid();
        touchPosition = new Vector2(0, 0);
        touching = false;
        cellX = 0;
        cellY = 0;
        touchTimer = 0;

        particleColors = new int[] {
                Color.argb(100, 245, 113, 37),
                Color.argb(100, 184, 51, 15),
                Color.argb(100, 133, 53, 61)};


        holder = getHolder();
        holder.addCallback(new SurfaceCallback(this));
        holder.setFormat(PixelFormat.RGBA_8888);
    }

    public void SetBackgroundPaint(Paint backgroundPaint) { background.setBackgroundPaint(backgroundPaint); }

    public void SetBackgroundLineColor(int color)
    {
        background.setLineColor(color);
    }

    public void SetBackgroundTextColor(int color)
    {
        background.setTextColor(color);
    }

    public void SetBackgroundGradient(int topColor, int bottomColor)

    {
        background.setGradientColors(topColor, bottomColor);
    }

    /**
     * Sets the amount of particles on screen
     *
     * @param particleCount new specified particle amount
     */
    public void SetParticleAmount(int particleCount)
    {
        this.particleCount = particleCount;
        particles.populate(particleCount, width, height);
    }

    /**
     * Sets the particle size,
     * the min and max sizes are specified.
     *
     * @param minimumSize minimum particle size
     * @param maximumSize maximum particle size
     */
    public void SetParticleSize(int minimumSize, int maximumSize)
    {
        minParticleSize = Math.min(minimumSize, maximumSize);
        maxParticleSize = Math.max(minimumSize, maximumSize);
    }

    /**
     * Sets the touch area size.
     *
     * @param columns amount of columns
     * @param rows amount of rows
     */
    public void SetTotalStrengthAndSpeed(int columns, int rows)
    {
        gridColumns = columns;
        gridRows = rows;

        background.resize(width, height);
    }

    public void SetParticleColors(int[] colors)
    {
        if (colors.length == 0) return;

        particleColors = colors;
    }

    public void SetOnTouchPadListener(OnTouchPadListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        width = w;
        height = h;

        particles.populate(particleCount, width, height);
        background.resize(width, height);
    }

    /**
     * Updates the view using the frame time
     *
     * @param frameTime time between every frame in seconds
     */
    final void update(float frameTime)
    {
        if (touching)
        {
            touchTimer += frameTime;
            particles.applyTouch(touchPosition.x, touchPosition.y);
        }
        else
        {
            touchTimer = 1;
            particles.settle();
            background.fade(frameTime);
        }

        // Update the particles regardless of touch state:
        particles.update(frameTime);
    }

    /**
     * Draws the view
     *
     * @param canvas canvas to draw the TouchPad view on
     */
    @Override
    public void draw(Canvas canvas)
    {
        super.draw(canvas);

        background.draw(canvas);
        particles.draw(canvas);
    }

    /**
     * Updates the cellX for cellY
     * indices and runs listener
     */
    private void updateTouchCell()
    {
        cellX = (int)((touchPosition.x / width) * gridColumns + 1);
        cellY = (int)((touchPosition.y / height) * gridRows + 1);

        // A touch at or past the right or bottom edge stays in the last cell:
        if (cellX > gridColumns) cellX = gridColumns;
        if (cellY > gridRows) cellY = gridRows;

        // Stop execution if listener is null or timer is not above 0.5 seconds:
        if (listener == null || touchTimer <= 0.5f) return;

        if (lastCellX != cellX || lastCellY != cellY)
        {
            touchTimer = 0;
            listener.OnTouch(lastCellX = cellX, lastCellY = cellY);
        }
    }

    /**
     * MotionEvent method that updates on screen touches
     *
     * @param event coordinate of the touch event
     * @return always true, the event is consumed
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        touchPosition.x = event.getX();
        touchPosition.y = event.getY();

        if (touchPosition.x < 0) touchPosition.x = 0;
        if (touchPosition.y < 0) touchPosition.y = 0;

        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                touching = true;
                background.resetAlpha();
                updateTouchCell();
                break;
            case MotionEvent.ACTION_MOVE:
                touching = true;
                updateTouchCell();
                break;
            case MotionEvent.ACTION_UP:
                touching = false;
                updateTouchCell();
                break;
        }

        return true;
    }

    SurfaceHolder holder;
    RenderThread renderThread;
}
