/*
 * Holds the application's package name as a compile-time constant.
 */
package com.quadatra.alarm.reminderAlertv1.helper

object Utils {
    const val PACKAGE_NAME = "com.quadatra.alarm.reminderAlertv1"
}
