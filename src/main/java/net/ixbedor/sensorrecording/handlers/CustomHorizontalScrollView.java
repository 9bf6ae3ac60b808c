package net.ixbedor.sensorrecording.handlers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

// This class is needed to control and suppress scrolling during dragging buttons in the menu line.
public class CustomHorizontalScrollView extends HorizontalScrollView {
    static final String TAG = "CHSV;";

    /**
     * Starts enabled; the drag code must switch it back on at ACTION_UP or ACTION_CANCEL, or the
     * menu stays frozen.
     */
    private boolean isScrollingEnabled = true;

    public CustomHorizontalScrollView(Context context) {
        super(context);
    }

    public CustomHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomHorizontalScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // Enable/disable scrolling here
    public void setScrollingEnabled(boolean enabled) {
        isScrollingEnabled = enabled;
    }

    // This contribute to limit scrolling during drag and drop of the menu buttons.
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Short-circuit: while disabled, the parent handler is never called, so this view neither
        // steals touches from a dragged child nor starts a scroll.
        return isScrollingEnabled && super.onInterceptTouchEvent(ev);
    }
    // This contribute to limit scrolling during drag and drop of the menu buttons.
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false while disabled lets the touch fall through unhandled, so a drag near the
        // edge cannot scroll the strip by itself.
        return isScrollingEnabled && super.onTouchEvent(ev);
    }
}
