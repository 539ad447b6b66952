package com.solteno.floating;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * A bubble that the user drags over the screen. A tap, a release and a drop on the trash each
 * reach their listener; when asked, a released bubble sticks to the nearer side of the screen.
 */
public class BubbleLayout extends FloatingView {

    public interface OnBubbleClickListener {
        void onBubbleClick();
    }

    public interface OnBubbleReleasedListener {
        void onBubbleReleased();
    }

    public interface OnBubbleRemoveListener {
        void onBubbleRemove();
    }

    // Told that the bubble is no longer shown, so that its owner can store that.
    public interface OnShowFloatingButtonListener {
        void onShowFloatingButton();
    }

    private OnBubbleClickListener onBubbleClickListener;
    private OnBubbleReleasedListener onBubbleReleasedListener;
    private OnBubbleRemoveListener onBubbleRemoveListener;
    private OnShowFloatingButtonListener onShowFloatingButtonListener;
    private LayoutCoordinator layoutCoordinator;
    private boolean shouldStickToWall = false;

    private float touchDownRawX;
    private float touchDownRawY;
    private int initialX;
    private int initialY;
    private boolean moved;

    public BubbleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnBubbleClickListener(OnBubbleClickListener listener) {
        onBubbleClickListener = listener;
    }

    public void setOnBubbleReleasedListener(OnBubbleReleasedListener listener) {
        onBubbleReleasedListener = listener;
    }

    public void setOnBubbleRemoveListener(OnBubbleRemoveListener listener) {
        onBubbleRemoveListener = listener;
    }

    public void setOnShowFloatingButtonListener(OnShowFloatingButtonListener listener) {
        onShowFloatingButtonListener = listener;
    }

    public void setShouldStickToWall(boolean shouldStickToWall) {
        this.shouldStickToWall = shouldStickToWall;
    }

    public void setLayoutCoordinator(LayoutCoordinator layoutCoordinator) {
        this.layoutCoordinator = layoutCoordinator;
    }

    void notifyBubbleRemoved() {
        if (onBubbleRemoveListener != null) {
            onBubbleRemoveListener.onBubbleRemove();
        }
        if (onShowFloatingButtonListener != null) {
            onShowFloatingButtonListener.onShowFloatingButton();
        }
    }

    // Drops the listeners and the coordinator before the bubble leaves the window.
    public void cleanUp() {
        layoutCoordinator = null;
        onBubbleClickListener = null;
        onBubbleReleasedListener = null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownRawX = event.getRawX();
                touchDownRawY = event.getRawY();
                initialX = getViewParams().x;
                initialY = getViewParams().y;
                moved = false;
                break;
            case MotionEvent.ACTION_MOVE:
                int dx = (int) (event.getRawX() - touchDownRawX);
                int dy = (int) (event.getRawY() - touchDownRawY);
                if (Math.abs(dx) > ViewConfiguration.get(getContext()).getScaledTouchSlop()
                        || Math.abs(dy) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    moved = true;
                }
                getViewParams().x = initialX + dx;
                getViewParams().y = initialY + dy;
                getWindowManager().updateViewLayout(this, getViewParams());
                if (layoutCoordinator != null) {
                    layoutCoordinator.notifyBubblePositionChanged();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (layoutCoordinator != null
                        && layoutCoordinator.notifyBubbleRelease(this, (int) event.getRawX(), (int) event.getRawY())) {
                    break;
                }
                // A release without a drag is a tap.
                if (!moved && onBubbleClickListener != null) {
                    onBubbleClickListener.onBubbleClick();
                }
                if (!moved && onBubbleReleasedListener != null) {
                    onBubbleReleasedListener.onBubbleReleased();
                }
                if (shouldStickToWall) {
                    int screenWidth = getResources().getDisplayMetrics().widthPixels;
                    getViewParams().x = getViewParams().x + getWidth() / 2 < screenWidth / 2 ? 0 : screenWidth - getWidth();
                    getWindowManager().updateViewLayout(this, getViewParams());
                }
                break;
        }
        return true;
    }
}
