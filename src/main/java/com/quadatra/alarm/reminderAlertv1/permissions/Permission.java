/*
 * Runtime permissions the app can request, each holding its manifest string so that toString()
 * yields what the system expects.
 */
package com.quadatra.alarm.reminderAlertv1.permissions;

import android.Manifest;

/**
 * The runtime permissions the app asks for. toString() gives the manifest permission string, so an
 * array of these can be handed to the system as it is (see PermissionManagementActivity).
 */
public enum Permission {
    READ_CONTACTS(Manifest.permission.READ_CONTACTS),
    WRITE_EXTERNAL_STORAGE(Manifest.permission.WRITE_EXTERNAL_STORAGE),
    /**
     * POST_NOTIFICATIONS exists only from API 33 on; the permission checks treat it as granted
     * below that level.
     */
    POST_NOTIFICATION(Manifest.permission.POST_NOTIFICATIONS);

    private final String manifestName;

    Permission(String manifestName) {
        this.manifestName = manifestName;
    }

    @Override
    public String toString() {
        return manifestName;
    }
}
