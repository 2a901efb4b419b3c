// Stand-in for it.sephiroth.android.library.tooltip.Tooltip (target-tooltip-library 1.3.x), which
// the package registry does not serve. It shows the text in a small popup below its anchor and
// closes it on a touch or after the close-policy time; arrow, overlay and activate delay are taken
// but not drawn or used.
package it.sephiroth.android.library.tooltip;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

public final class Tooltip {

    private Tooltip() {
    }

    public enum Gravity {
        BOTTOM
    }

    public interface TooltipView {
        void show();
    }

    public static TooltipView make(Context context, Builder builder) {
        return new TooltipViewImpl(context, builder);
    }

    public static class ClosePolicy {
        boolean insideTouch;
        boolean outsideTouch;

        public ClosePolicy() {
        }

        /** A touch inside closes the tooltip when close is true; consume is not used here. */
        public ClosePolicy insidePolicy(boolean close, boolean consume) {
            insideTouch = close;
            return this;
        }

        /** A touch outside closes the tooltip when close is true; consume is not used here. */
        public ClosePolicy outsidePolicy(boolean close, boolean consume) {
            outsideTouch = close;
            return this;
        }
    }

    public static class Builder {
        final int id;
        View anchor;
        Gravity gravity = Gravity.BOTTOM;
        ClosePolicy closePolicy = new ClosePolicy();
        long closeDelay;
        long activateDelay;
        long showDelay;
        CharSequence text = "";
        int maxWidth;
        boolean arrow;
        boolean overlay;

        public Builder(int id) {
            this.id = id;
        }

        public Builder anchor(View view, Gravity gravity) {
            this.anchor = view;
            this.gravity = gravity;
            return this;
        }

        /** closeDelay in ms; 0 keeps the tooltip until a touch closes it. */
        public Builder closePolicy(ClosePolicy policy, long closeDelay) {
            this.closePolicy = policy;
            this.closeDelay = closeDelay;
            return this;
        }

        public Builder activateDelay(long ms) {
            this.activateDelay = ms;
            return this;
        }

        public Builder showDelay(long ms) {
            this.showDelay = ms;
            return this;
        }

        public Builder text(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder maxWidth(int px) {
            this.maxWidth = px;
            return this;
        }

        public Builder withArrow(boolean arrow) {
            this.arrow = arrow;
            return this;
        }

        public Builder withOverlay(boolean overlay) {
            this.overlay = overlay;
            return this;
        }

        public Builder build() {
            return this;
        }
    }

    private static class TooltipViewImpl implements TooltipView {
        private final Builder builder;
        private final PopupWindow popup;
        private final Handler handler = new Handler(Looper.getMainLooper());

        TooltipViewImpl(Context context, Builder builder) {
            this.builder = builder;
            TextView textView = new TextView(context);
            textView.setText(builder.text);
            textView.setTextColor(Color.WHITE);
            textView.setBackgroundColor(Color.DKGRAY);
            textView.setPadding(16, 8, 16, 8);
            if (builder.maxWidth > 0) {
                textView.setMaxWidth(builder.maxWidth);
            }
            popup = new PopupWindow(textView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setOutsideTouchable(builder.closePolicy.outsideTouch);
            if (builder.closePolicy.insideTouch) {
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hide();
                    }
                });
            }
        }

        @Override
        public void show() {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Like the library, nothing is shown for an anchor that is not in a window.
                    if (builder.anchor == null || builder.anchor.getWindowToken() == null) {
                        return;
                    }
                    popup.showAsDropDown(builder.anchor);
                    if (builder.closeDelay > 0) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                hide();
                            }
                        }, builder.closeDelay);
                    }
                }
            }, builder.showDelay);
        }

        private void hide() {
            if (popup.isShowing()) {
                popup.dismiss();
            }
        }
    }
}
