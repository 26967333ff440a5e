package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose user swiping can be switched off. While off, touches are ignored; pages still
 * change through setCurrentItem.
 */
public class ScrollingSwipeDisabledViewPager extends ViewPager {

    private boolean swipingEnabled = true;

    public ScrollingSwipeDisabledViewPager(final Context context) {
        super(context);
    }

    public ScrollingSwipeDisabledViewPager(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipingEnabled(final boolean enabled) {
        swipingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent event) {
        return swipingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        return swipingEnabled && super.onTouchEvent(event);
    }

}
