// Stand-in for AndroidSwipeLayout's com.daimajia.swipe.SwipeLayout, written from the cart row layout that
// holds it (cart_mycart_swipe_item) and BaseSwipeAdapter. The last child is the surface, the first the
// bottom view: a swipe to the left (or open()) slides the surface aside to show the bottom view, a swipe to
// the right (or close()) covers it again.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeLayout extends FrameLayout {

    private final int touchSlop;
    private float downX;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        close();
    }

    public void open() {
        View bottom = getChildAt(0);
        bottom.setVisibility(VISIBLE);
        getChildAt(getChildCount() - 1).setTranslationX(-bottom.getWidth());
    }

    public void close() {
        getChildAt(0).setVisibility(INVISIBLE);
        getChildAt(getChildCount() - 1).setTranslationX(0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
        }
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - downX) > touchSlop;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float dx = ev.getX() - downX;
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
        } else if (dx < -touchSlop) {
            open();
        } else if (dx > touchSlop) {
            close();
        }
        return true;
    }
}
