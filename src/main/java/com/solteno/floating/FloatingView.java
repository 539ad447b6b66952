package com.solteno.floating;

import android.content.Context;
import android.util.AttributeSet;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * A view shown in its own window; it carries the window's layout params.
 */
public class FloatingView extends FrameLayout {
    private WindowManager windowManager;
    private WindowManager.LayoutParams viewParams;

    public FloatingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    public void setWindowManager(WindowManager windowManager) {
        this.windowManager = windowManager;
    }

    public WindowManager getWindowManager() {
        return windowManager;
    }

    public void setViewParams(WindowManager.LayoutParams viewParams) {
        this.viewParams = viewParams;
    }

    public WindowManager.LayoutParams getViewParams() {
        return viewParams;
    }
}
