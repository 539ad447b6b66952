package com.solteno.service;

import com.solteno.floating.BubbleLayout;

final class SmartScreenWallpaperService$2 implements BubbleLayout.OnShowFloatingButtonListener {
    final /* synthetic */ SmartScreenWallpaperService service;

    SmartScreenWallpaperService$2(final SmartScreenWallpaperService service) {
        super();
        this.service = service;
    }

    /**
     * Forwards only the key "showFloatingButton" to the service, which decides what to do with it.
     */
    @Override
    public final void onShowFloatingButton() {
        SmartScreenWallpaperService.access$500(service, "showFloatingButton");
    }
}
