package elretro.pulseeditor;

import java.util.ArrayList;

/**
 * Callbacks of PulseEditorView: a touch on the editor, the whole pulse after an edit, and the
 * thumb index and value of each animation step while the pulse plays.
 */
public interface OnPulseChangeListener {

    void OnEditorTouch();

    void OnChange(ArrayList<Integer> pulse);

    void OnChange(int index, int value);
}
