package com.solteno.service;

final class SmartScreenWallpaperService$5 implements Runnable {
    final /* synthetic */ SmartScreenWallpaperService service;

    SmartScreenWallpaperService$5(final SmartScreenWallpaperService service) {
        super();
        this.service = service;
    }

    @Override
    public final void run() {
        // Sleeps for wakeLockReleaseDelay milliseconds before releasing, so it blocks whichever
        // thread runs it.
        try {
            Thread.sleep(service.wakeLockReleaseDelay);
            if (this.service.wakeLock != null && this.service.wakeLock.isHeld()) {
                this.service.wakeLock.release();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
