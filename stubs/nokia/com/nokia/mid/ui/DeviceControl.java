/*
 * Stand-in for the phone's Nokia UI API: the phone's lights and vibrator. There are none here,
 * so it prints what was asked.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    public static void setLights(int num, int level) {
        System.out.println("[DeviceControl] lights " + num + " at " + level);
    }

    public static void startVibra(int freq, long duration) {
        System.out.println("[DeviceControl] vibrate at " + freq + " for " + duration + " ms");
    }
}
