/*
 * Stand-in for the SwipeRevealLayout library (com.chauthai.swipereveallayout), which no package
 * registry serves: written for this app from its callers.
 */
package com.chauthai.swipereveallayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A row of two children: the first (secondary) lies at the right edge behind the second (main).
 * Swiping the main view to the left by more than half the secondary's width opens the row and
 * reveals the secondary; swiping it back closes it.
 */
public class SwipeRevealLayout extends FrameLayout {

    /** Told when a swipe leaves the row open or closed (ViewBinderHelper keeps the state). */
    interface SwipeListener {
        void onSettled(boolean opened);
    }

    private static final long SETTLE_MILLIS = 200;

    private final int touchSlop;
    private boolean opened;
    private boolean dragging;
    private boolean settling;
    private float downX;
    private float downY;
    private float startOffset;
    private SwipeListener swipeListener;

    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    void setSwipeListener(SwipeListener listener) {
        swipeListener = listener;
    }

    boolean isOpened() {
        return opened;
    }

    void open(boolean animate) {
        settle(true, animate);
    }

    void close(boolean animate) {
        settle(false, animate);
    }

    private View secondaryView() {
        return getChildCount() >= 2 ? getChildAt(0) : null;
    }

    private View mainView() {
        return getChildCount() >= 2 ? getChildAt(1) : null;
    }

    private int revealWidth() {
        View secondary = secondaryView();
        return secondary == null ? 0 : secondary.getWidth();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View secondary = secondaryView();
        if (secondary == null) {
            return;
        }
        int end = right - left - getPaddingRight();
        secondary.layout(end - secondary.getMeasuredWidth(), secondary.getTop(), end, secondary.getBottom());
        if (!dragging && !settling) {
            showOffset(opened ? revealWidth() : 0);
        }
    }

    /** Moves the main view left by offset pixels; the secondary shows only while uncovered. */
    private void showOffset(float offset) {
        mainView().setTranslationX(-offset);
        secondaryView().setVisibility(offset > 0 ? VISIBLE : INVISIBLE);
    }

    private void settle(boolean open, boolean animate) {
        opened = open;
        View main = mainView();
        if (main == null) {
            return;
        }
        main.animate().cancel();
        settling = false;
        float target = open ? revealWidth() : 0;
        if (!animate) {
            showOffset(target);
            return;
        }
        settling = true;
        secondaryView().setVisibility(VISIBLE);
        main.animate().translationX(-target).setDuration(SETTLE_MILLIS).withEndAction(() -> {
            settling = false;
            showOffset(opened ? revealWidth() : 0);
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (mainView() == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startDrag(event);
                return false;
            case MotionEvent.ACTION_MOVE:
                return isHorizontalSwipe(event);
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mainView() == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startDrag(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging || isHorizontalSwipe(event)) {
                    float offset = startOffset + downX - event.getX();
                    showOffset(Math.max(0, Math.min(revealWidth(), offset)));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    boolean open = -mainView().getTranslationX() > revealWidth() / 2f;
                    settle(open, true);
                    if (swipeListener != null) {
                        swipeListener.onSettled(open);
                    }
                }
                return true;
            default:
                return true;
        }
    }

    private void startDrag(MotionEvent event) {
        downX = event.getX();
        downY = event.getY();
        dragging = false;
        settling = false;
        mainView().animate().cancel();
        startOffset = -mainView().getTranslationX();
    }

    /** Starts dragging once the finger has moved farther sideways than the slop and than down. */
    private boolean isHorizontalSwipe(MotionEvent event) {
        float dx = Math.abs(event.getX() - downX);
        float dy = Math.abs(event.getY() - downY);
        if (!dragging && dx > touchSlop && dx > dy) {
            dragging = true;
            // Keeps the list around the row from scrolling while the row is dragged.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return dragging;
    }
}
