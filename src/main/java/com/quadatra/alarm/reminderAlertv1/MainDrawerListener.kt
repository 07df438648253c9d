/*
 * Sends one analytics event each time the navigation drawer finishes opening; sliding, closing and
 * drawer state changes are ignored by returning Unit.
 */
package com.quadatra.alarm.reminderAlertv1

import android.view.View

import androidx.drawerlayout.widget.DrawerLayout

import com.quadatra.alarm.reminderAlertv1.helper.AnalyticsHelper
import com.quadatra.alarm.reminderAlertv1.helper.Helper
import com.quadatra.alarm.reminderAlertv1.helper.NavigationViewHeaderHelper

internal class MainDrawerListener : DrawerLayout.DrawerListener {
    override fun onDrawerSlide(drawerView: View, slideOffset: Float) = Unit

    override fun onDrawerOpened(drawerView: View) {
        // log the opened menu together with the header variant and the days since install
        val label = NavigationViewHeaderHelper.getVariantId().toString() + "-" + Helper.getDaysSinceInstall()
        AnalyticsHelper.logMenuOpenedEvent(MainActivity.analytics, label)
    }

    override fun onDrawerClosed(drawerView: View) = Unit

    override fun onDrawerStateChanged(newState: Int) = Unit
}
