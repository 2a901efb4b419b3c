/*
 * Custom Android view that draws a stepped level graph over GridPainter's backdrop and lets the
 * user drag each column's thumb to a level. Touches go to ThumbManager, which moves the thumb
 * whose column holds the finger; on release every level is passed to the listener and playback may
 * restart. Playback posts an AnimationTicker on the view's Handler, which highlights thumbs in
 * turn and invalidates the view. Many setters write static EditorSettings, so their values are
 * shared by all instances.
 */
package elretro.pulseeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class PulseEditorView extends View {

    /**
     * Created on the first PlayAnimation and reused; AnimationTicker reads handler, thumbs,
     * listener and this field directly to step and reschedule itself.
     */
    AnimationTicker animator;
    /**
     * new Handler() binds to the constructing thread's Looper, so the view has to be built on a
     * Looper thread such as the UI thread.
     */
    Handler handler;
    private Paint thumbPaint;
    private Path pulsePath;
    private Paint fillPaint;
    private Path fillPath;
    private GridPainter grid;
    ThumbManager thumbs;
    OnPulseChangeListener listener;
    private EditorPoint touchPoint;
    /**
     * Decides whether releasing a touch restarts playback: initialize sets it, PauseAnimation
     * clears it, and PlayAnimation sets it again.
     */
    private boolean playing;

    private void initialize() {
        // Radii are density-scaled: at density 2.0 the normal radius becomes 20 / 2 = 10 px and
        // the selected radius 40 / 2 = 20 px.
        float thumbRadius = this.getContext().getResources().getDisplayMetrics().density * 10;
        float selectedThumbRadius = this.getContext().getResources().getDisplayMetrics().density * 20;
        EditorSettings.thumbRadius = thumbRadius / 2;
        EditorSettings.selectedThumbRadius = selectedThumbRadius / 2;
        EditorSettings.thumbColor = Color.rgb(255, 155, 70);
        EditorSettings.selectedThumbColor = Color.rgb(230, 110, 11);
        EditorSettings.gridColor = Color.argb(35, 155, 155, 155);
        EditorSettings.textColor = Color.argb(35, 155, 155, 155);
        EditorSettings.fillColor = Color.argb(85, 255, 155, 70);
        EditorSettings.strokeWidth = 2f;
        // The settings above must be written first, because the GridPainter, ThumbManager and
        // PulseThumb constructors copy colors, radius and stroke from EditorSettings. This first
        // rebuild can run before any size is known, and onSizeChanged rebuilds once the view is
        // measured.
        grid = new GridPainter();
        thumbs = new ThumbManager();
        handler = new Handler();
        pulsePath = new Path();
        fillPath = new Path();
        thumbPaint = new Paint();
        thumbPaint.setAntiAlias(true);
        thumbPaint.setStyle(Paint.Style.STROKE);
        thumbPaint.setStrokeWidth(3f);
        thumbPaint.setColor(EditorSettings.thumbColor);
        fillPaint = new Paint();
        fillPaint.setColor(EditorSettings.fillColor);
        touchPoint = new EditorPoint(0, 0);
        playing = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        touchPoint.posX = event.getX();
        touchPoint.posY = event.getY();
        // Only negative coordinates are clamped to zero; positions past the right or bottom edge
        // are left to hitTest, which matches no thumb, and to setY, which clamps.
        if (touchPoint.posX < 0)
            touchPoint.posX = 0;
        if (touchPoint.posY < 0)
            touchPoint.posY = 0;
        switch (event.getAction()) {
            // A touch moves the thumb, then pauses playback and clears the highlight;
            // stopAnimation does nothing until a PlayAnimation call has created the ticker.
            case MotionEvent.ACTION_DOWN:
                thumbs.selectAt(touchPoint.posX, touchPoint.posY);
                stopAnimation();
                if (listener != null)
                    listener.OnEditorTouch();
                invalidate();
                break;
            // Each move hits by x again, so sliding sideways drags whichever column the finger is
            // now over.
            case MotionEvent.ACTION_MOVE:
                thumbs.selectAt(touchPoint.posX, touchPoint.posY);
                invalidate();
                break;
            // Release clears the highlight and applies the final position, and only then reports
            // all levels, because notifyChange can restart playback.
            case MotionEvent.ACTION_UP:
                thumbs.resetSelection();
                thumbs.selectAt(touchPoint.posX, touchPoint.posY);
                notifyChange();
                break;
        }
        // Returning true for every action keeps the MOVE and UP events of the gesture coming to
        // this view.
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        grid.drawBackground(canvas);
        fillPath.reset();
        pulsePath.reset();
        // The first thumb starts the line at the left edge at its own height, later thumbs extend
        // it, and anchorY keeps the last thumb's height so the line can run flat to the right
        // edge.
        boolean initAnchor = true;
        float anchorY = 0;
        for (int thumbIndex = 0; thumbIndex < thumbs.getThumbs().size(); thumbIndex++) {
            if (initAnchor) {
                PulseThumb pt = thumbs.getThumbs().get(thumbIndex);
                pulsePath.moveTo(0, pt.getPosition().posY);
                pulsePath.lineTo(pt.getPosition().posX, pt.getPosition().posY);
                fillPath.moveTo(0, pt.getPosition().posY);
                fillPath.lineTo(pt.getPosition().posX, pt.getPosition().posY);
                initAnchor = false;
            } else {
                PulseThumb pt = thumbs.getThumbs().get(thumbIndex);
                pulsePath.lineTo(pt.getPosition().posX, pt.getPosition().posY);
                fillPath.lineTo(pt.getPosition().posX, pt.getPosition().posY);
                anchorY = pt.getPosition().posY;
            }
        }
        pulsePath.lineTo(getWidth(), anchorY);
        fillPath.lineTo(getWidth(), anchorY);
        // The fill continues down the right edge and back along the bottom to close the area under
        // the line; drawing the fill first keeps the line and thumbs on top.
        fillPath.lineTo(getWidth(), getHeight());
        fillPath.lineTo(0, getHeight());
        canvas.drawPath(fillPath, fillPaint);
        canvas.drawPath(pulsePath, thumbPaint);
        thumbs.drawThumbs(canvas);
    }

    /**
     * Renders an offscreen copy through drawForExport and writes it as a quality-100 JPEG to a
     * path built from filePath, fileName and decoded fixed strings. Call it after layout, since
     * createBitmap rejects a zero width or height. If the file cannot be opened, only a stack
     * trace is printed.
     */
    public void ScreenShot(String filePath, String fileName) {
        Bitmap b = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        drawForExport(new Canvas(b));
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(new File(filePath + GridPainter.decodeString("") + fileName + GridPainter.decodeString("")));
            b.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void notifyChange() {
        // Collects each thumb's level in left-to-right order, for example [0, 3, 9, ...]. Playback
        // resumes only if PauseAnimation has not been called since the last PlayAnimation.
        ArrayList<Integer> delays = new ArrayList<Integer>();
        for (int x = 0; x < thumbs.getThumbs().size(); x++) {
            delays.add(thumbs.getThumbs().get(x).getValue());
        }
        if (listener != null)
            listener.OnChange(delays);
        if (playing)
            PlayAnimation();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Sizes go into the shared settings before rebuild, which derives spacing and resting
        // height from them. Every size change recreates the thumbs at level 0 unless a pattern is
        // still waiting to be applied.
        EditorSettings.viewWidth = w;
        EditorSettings.viewHeight = h;
        thumbs.rebuild();
        invalidate();
    }

    public PulseEditorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    public PulseEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public PulseEditorView(Context context) {
        super(context);
        initialize();
    }

    public void SetThumbStroke(float size) {
        EditorSettings.strokeWidth = size;
        // Each thumb keeps its own Paint, so refreshStrokes has to push the new width into the
        // existing thumbs.
        thumbs.refreshStrokes();
        invalidate();
    }

    private void stopAnimation() {
        if (animator != null) {
            // Clearing running makes any tick already queued return early, and removeCallbacks
            // drops the pending post, so the postDelayed chain ends.
            thumbs.resetSelection();
            animator.stop();
            handler.removeCallbacks(animator);
        }
    }

    public void PlayAnimation() {
        if (animator == null)
            animator = new AnimationTicker(this);
        animator.start();
        // post runs the first tick on the next loop pass; each tick then reposts itself after 200
        // ms.
        handler.post(animator);
        playing = true;
    }

    public void SetThumbAmount(int thumbCount) {
        // The count must be at least 1, because rebuild divides the width by it. Rebuilding
        // replaces every thumb, so the current levels are lost.
        EditorSettings.thumbCount = thumbCount;
        thumbs.rebuild();
        invalidate();
    }

    /**
     * Unlike draw, it paints a white background with no grid or thumbs, starts the line at the
     * first thumb and stops it at the last thumb, while the fill still spans the full width. It
     * reuses the shared Path objects after resetting them.
     */
    private void drawForExport(Canvas canvas) {
        Paint b = new Paint();
        b.setColor(Color.WHITE);
        canvas.drawRect(0, 0, getWidth(), getHeight(), b);

        fillPath.reset();
        pulsePath.reset();
        boolean initAnchor = false;
        float anchorY = 0;
        for (int thumbIndex = 0; thumbIndex < thumbs.getThumbs().size(); thumbIndex++) {
            if (!initAnchor) {
                PulseThumb pt = thumbs.getThumbs().get(thumbIndex);
                pulsePath.moveTo(pt.getPosition().posX, pt.getPosition().posY);
                fillPath.moveTo(0, pt.getPosition().posY);
                fillPath.lineTo(pt.getPosition().posX, pt.getPosition().posY);
                initAnchor = true;
            } else {
                PulseThumb pt = thumbs.getThumbs().get(thumbIndex);
                pulsePath.lineTo(pt.getPosition().posX, pt.getPosition().posY);
                fillPath.lineTo(pt.getPosition().posX, pt.getPosition().posY);
                anchorY = pt.getPosition().posY;
            }
        }
        fillPath.lineTo(getWidth(), anchorY);
        fillPath.lineTo(getWidth(), getHeight());
        fillPath.lineTo(0, getHeight());
        canvas.drawPath(fillPath, fillPaint);
        canvas.drawPath(pulsePath, thumbPaint);
    }

    public void PauseAnimation() {
        // Clearing playing before stopping keeps a later touch release from restarting playback.
        playing = false;
        stopAnimation();
    }

    public void SetTextColor(int textColor) {
        grid.setTextColor(textColor);
        invalidate();
    }

    /**
     * The pattern holds '|'-separated levels, such as "3|0|9" for the first three thumbs; if the
     * view has no height yet, it is stored and applied on the next rebuild.
     */
    public void SetPattern(String pattern) {
        thumbs.applyPattern(pattern);
        invalidate();
    }

    public void SetSelectedThumbRadius(float radius) {
        // Thumbs copy this radius only when selected, so a thumb already highlighted keeps its old
        // size until it is selected again.
        EditorSettings.selectedThumbRadius = radius;
        invalidate();
    }

    public void SetBackground(int colorTop, int colorBottom) {
        grid.setGradient(colorTop, colorBottom);
        invalidate();
    }

    public void SetThumbColor(int colorValue) {
        // The line color changes at once, but existing thumbs take the new color only when
        // deselected; SetSelectedThumbColor and SetThumbRadius likewise take effect on the next
        // select or deselect.
        EditorSettings.thumbColor = colorValue;
        if (thumbPaint != null)
            thumbPaint.setColor(colorValue);
        invalidate();
    }

    public void SetThumbRadius(float thumbRadius) {
        EditorSettings.thumbRadius = thumbRadius;
        invalidate();
    }

    public void dispose() {
        // The listener is dropped first, so nothing is reported after disposal even if a tick
        // still runs.
        listener = null;
        stopAnimation();
    }

    public void SetGraphColor(int graphColor) {
        // Affects only the shaded area under the line; the line itself uses thumbPaint, which
        // SetThumbColor sets.
        fillPaint.setColor(graphColor);
        invalidate();
    }

    public void SetGridColor(int gridColor) {
        grid.setGridColor(gridColor);
        invalidate();
    }

    public void SetSelectedThumbColor(int colorValue) {
        EditorSettings.selectedThumbColor = colorValue;
        invalidate();
    }

    public void SetOnPulseChangeListener(OnPulseChangeListener listener) {
        this.listener = listener;
    }
}
