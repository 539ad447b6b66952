package com.solteno.floating;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * The trash shown while a bubble is dragged; a bubble dropped on it is removed.
 */
public class BubbleTrashLayout extends FloatingView {

    public BubbleTrashLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // True when the point, in screen coordinates, lies on the trash icon.
    boolean contains(int x, int y) {
        View icon = getChildAt(0);
        int[] location = new int[2];
        icon.getLocationOnScreen(location);
        return new Rect(location[0], location[1], location[0] + icon.getWidth(), location[1] + icon.getHeight())
                .contains(x, y);
    }
}
