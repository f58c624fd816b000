/*
 * Stand-in for the Nokia UI API's DeviceControl: the phone's backlight and vibrator are a device
 * that the emulator does not have, so these calls only let the game's code run.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    public static void setLights(int num, int level) {
    }

    public static void startVibra(int freq, long duration) {
    }

    public static void stopVibra() {
    }
}
