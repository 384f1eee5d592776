/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves: the
 * backlight and the vibrator are a device's, so this one does nothing.
 */
package com.nokia.mid.ui;

public final class DeviceControl {

    private DeviceControl() {
    }

    /** Sets the level of a light; here there is none. */
    public static void setLights(final int num, final int level) {
    }

    /** Starts the vibrator; here there is none. */
    public static void startVibra(final int freq, final long duration) {
    }
}
