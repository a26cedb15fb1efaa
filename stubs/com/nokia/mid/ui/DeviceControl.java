/*
 * Stand-in for the Nokia UI API's DeviceControl: a plain device stand-in.
 * This host has no vibration motor, so it only keeps the state that a vibration would have.
 */
package com.nokia.mid.ui;

public class DeviceControl {
    private static long vibraUntil;

    /**
     * frequency is ignored in this stub. Nokia's class uses it for the vibration.
     */
    public static void startVibra(int frequency, long duration) {
        vibraUntil = System.currentTimeMillis() + duration;
    }

    public static void stopVibra() {
        vibraUntil = 0;
    }
}
