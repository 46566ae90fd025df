package com.prirovio.murattal;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Host part: SystemClock.sleep waits for real, as on a device, instead of moving Robolectric's
 * clock, so the screen's once-a-second polling task does not race the clock forward.
 */
@Implements(SystemClock.class)
public class HostClock extends ShadowPausedSystemClock {
    @Implementation
    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
