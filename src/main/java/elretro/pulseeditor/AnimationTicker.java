/*
 * Steps the highlighted thumb forward every 200 ms by reposting itself on the view's Handler, and
 * reports each step to the listener. The chain ends once stop clears the running flag.
 */
package elretro.pulseeditor;

class AnimationTicker implements Runnable {

    final PulseEditorView owner;
    public boolean running;

    @Override
    public void run() {
        if (!running) return;
        int[] d = owner.thumbs.advance();
        owner.invalidate();
        if (owner.listener != null)
            owner.listener.OnChange(d[0], d[1]);
        owner.handler.postDelayed(owner.animator, 200);
    }

    AnimationTicker(PulseEditorView ref) {
        owner = ref;
    }

    public void stop() {
        running = false;
    }

    public void start() {
        running = true;
    }
}
