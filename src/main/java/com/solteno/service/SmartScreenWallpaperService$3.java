package com.solteno.service;

import com.solteno.floating.BubbleLayout;

final class SmartScreenWallpaperService$3 implements BubbleLayout.OnBubbleReleasedListener {
    final /* synthetic */ SmartScreenWallpaperService service;

    SmartScreenWallpaperService$3(final SmartScreenWallpaperService service) {
        super();
        this.service = service;
    }

    @Override
    public final void onBubbleReleased() {
        // Exactly one action runs per release: the clear view if the "showClearView" check passes,
        // otherwise the bubble action.
        if (SmartScreenWallpaperService.access$200(service, "showClearView")) {
            service.showClearView();
        } else {
            service.performBubbleAction();
        }
    }
}
