/*
 * Data binding id holder; only _all is defined, with value 0.
 */
package com.quadatra.alarm.reminderAlertv1;

public class BR {
    public static final int _all = 0;
}
