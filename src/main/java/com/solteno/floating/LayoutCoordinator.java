package com.solteno.floating;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;

/**
 * Shows the trash while a bubble is dragged and removes a bubble that is dropped on it.
 */
public class LayoutCoordinator {
    private final WindowManager windowManager;
    private final BubbleTrashLayout trashView;

    public LayoutCoordinator(Context context, WindowManager windowManager, BubbleTrashLayout trashView) {
        this.windowManager = windowManager;
        this.trashView = trashView;
    }

    void notifyBubblePositionChanged() {
        if (trashView != null) {
            trashView.setVisibility(View.VISIBLE);
        }
    }

    // Returns true when the bubble was dropped on the trash and removed.
    boolean notifyBubbleRelease(BubbleLayout bubble, int x, int y) {
        boolean onTrash = false;
        if (trashView != null) {
            onTrash = trashView.contains(x, y);
            trashView.setVisibility(View.GONE);
        }
        if (onTrash) {
            bubble.cleanUp();
            windowManager.removeViewImmediate(bubble);
            bubble.notifyBubbleRemoved();
        }
        return onTrash;
    }
}
