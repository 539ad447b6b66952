package com.solteno.service;

final class SmartScreenWallpaperService$6 implements Runnable {
    final /* synthetic */ SmartScreenWallpaperService service;

    SmartScreenWallpaperService$6(final SmartScreenWallpaperService service) {
        super();
        this.service = service;
    }

    @Override
    public final void run() {
        try {
            Thread.sleep(service.wakeLockReleaseDelay);
            // Checking isHeld keeps release from being called on a lock that is no longer held,
            // which throws.
            if (this.service.wakeLock != null && this.service.wakeLock.isHeld()) {
                this.service.wakeLock.release();
            }
        } catch (InterruptedException e) {
            // Only the sleep can be interrupted, so the release never runs in this path.
            e.printStackTrace();
        }
    }
}
