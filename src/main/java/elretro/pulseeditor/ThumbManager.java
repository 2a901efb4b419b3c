/*
 * Owns the left-to-right list of thumbs, spaced evenly across the view width, together with the
 * playback cursor. rebuild recreates the thumbs from the size and count in EditorSettings and then
 * applies any pattern that applyPattern deferred before the view had a height. advance moves the
 * highlight one thumb right, wrapping to the first, and returns the new index and level for
 * AnimationTicker.
 */
package elretro.pulseeditor;

import android.graphics.Canvas;

import java.util.ArrayList;

public class ThumbManager {

    private ArrayList<PulseThumb> thumbList;
    /**
     * currentIndex is the highlighted thumb and nextIndex the one advance highlights next; rebuild
     * and resetSelection return both to 0.
     */
    private int currentIndex;
    private int nextIndex;
    private boolean patternPending = false;
    private String pendingPattern;

    public void rebuild() {
        thumbList.clear();
        currentIndex = 0;
        nextIndex = 0;
        // Integer division: width 1080 with 10 thumbs gives spacing 108, the first centre at 54
        // and the last at 1026.
        EditorSettings.thumbSpacing = EditorSettings.viewWidth / EditorSettings.thumbCount;
        float posX = EditorSettings.thumbSpacing / 2;
        // New thumbs rest one radius above the bottom edge, at level 0.
        float posY = EditorSettings.viewHeight - EditorSettings.thumbRadius;
        for (int idx = 0; idx < EditorSettings.thumbCount; idx++) {
            thumbList.add(new PulseThumb(posX, posY));
            posX += EditorSettings.thumbSpacing;
        }
        if (patternPending) {
            patternPending = false;
            applyPattern(pendingPattern);
        }
    }

    public int[] advance() {
        // With an empty list, advance returns {0, 0} and leaves the indexes alone.
        if (thumbList.size() == 0) return new int[]{0, 0};
        // The wrap check comes before use, so with 10 thumbs the returned indexes run 0 through 9
        // and then 0 again; the first call highlights index 0.
        if (nextIndex >= thumbList.size())
            nextIndex = 0;
        thumbList.get(currentIndex).deselect();
        thumbList.get(nextIndex).select();
        currentIndex = nextIndex;
        nextIndex = currentIndex + 1;
        return new int[]{currentIndex, thumbList.get(currentIndex).getValue()};
    }

    public void drawThumbs(Canvas canvas) {
        for (PulseThumb pt : thumbList)
            pt.drawOn(canvas);
    }

    public void resetSelection() {
        // Only the highlighted thumb is deselected, and the next advance starts again from index
        // 0.
        thumbList.get(currentIndex).deselect();
        currentIndex = 0;
        nextIndex = 0;
    }

    public void applyPattern(String pattern) {
        if (pattern == null || pattern.length() == 0)
            return;
        // Without a measured height the levels cannot be placed yet; retried on rebuild.
        if (EditorSettings.viewHeight <= 0) {
            patternPending = true;
            pendingPattern = pattern;
            return;
        }
        // split takes a regular expression, so '|' must be escaped; entries past the thumb count
        // are ignored, and an entry that fails to parse leaves its thumb unchanged.
        String[] parts = pattern.split("\\|");
        int limit = Math.min(EditorSettings.thumbCount, parts.length);
        for (int idx = 0; idx < limit; idx++) {
            try {
                int level = Integer.valueOf(parts[idx]);
                // Height 1000, radius 10, level 3: y = 1000 - 10 - 300 = 690, and setY turns that
                // back into floor(3.1) = 3. A level of 10 gives y = -10, which is clamped and
                // becomes 9.
                float targetY = EditorSettings.viewHeight - EditorSettings.thumbRadius - ((EditorSettings.viewHeight / 10) * level);
                thumbList.get(idx).setValue(level);
                thumbList.get(idx).setY(targetY);
            } catch (Exception ex) {
            }
        }
        pendingPattern = "";
    }

    /**
     * Moves every thumb whose column band holds posX to height posY and recomputes its level; no
     * selection state changes.
     */
    public void selectAt(float posX, float posY) {
        for (PulseThumb pt : thumbList) {
            if (pt.hitTest(posX, posY))
                pt.setY(posY);
        }
    }

    public void moveSelected(float posY) {
        // Pulls every thumb back inside the view using its current radius.
        for (PulseThumb pt : thumbList)
            pt.clampY(posY);
    }

    public void refreshStrokes() {
        for (int idx = 0; idx < thumbList.size(); idx++)
            thumbList.get(idx).updateStrokeWidth();
    }

    public ThumbManager() {
        thumbList = new ArrayList<>();
        // Building the list here gives it thumbs from whatever sizes the settings hold, possibly
        // with zero spacing before the first measure.
        rebuild();
    }

    public ArrayList<PulseThumb> getThumbs() {
        return thumbList;
    }
}
