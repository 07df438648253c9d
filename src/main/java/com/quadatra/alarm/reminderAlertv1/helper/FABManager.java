/*
 * Holds one open flag shared by every screen's FAB menu. It is a plain static field, so it starts
 * as closed whenever the process starts.
 */
package com.quadatra.alarm.reminderAlertv1.helper;

/**
 * Remembers whether a floating action button menu is open, for whichever screen shows one (the
 * add menu of the event list, the contact menu of the detail page). Back presses read it to close
 * the menu before leaving the screen. The menus report every open and close through toggleFab.
 */
public class FABManager {

    private static boolean fabOpened = false;

    public static boolean isFabOpened() {
        return fabOpened;
    }

    public static void toggleFab(boolean opened) {
        fabOpened = opened;
    }
}
