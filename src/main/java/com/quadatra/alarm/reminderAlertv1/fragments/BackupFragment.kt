/*
 * Shows the backup screen and wires its four buttons to the hosting MainActivity: creating and
 * restoring a backup, and exporting and importing CSV. Each click first runs the activity's
 * handler and then logs an analytics event. Backup create and restore share one event name, and
 * the two CSV buttons share another. The buttons are looked up in onViewCreated, after
 * onCreateView has inflated the layout and the fragment's view is set.
 */
package com.quadatra.alarm.reminderAlertv1.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.quadatra.alarm.reminderAlertv1.MainActivity
import com.quadatra.alarm.reminderAlertv1.R
import com.quadatra.alarm.reminderAlertv1.helper.AnalyticsHelper
import com.google.android.material.button.MaterialButton

class BackupFragment : Fragment() {
    /**
     * Each button stays null until onViewCreated runs, and also afterwards if its id is absent
     * from the layout; the safe call before setOnClickListener then skips it.
     */
    var btnCreateBackup: MaterialButton? = null
    var btnRestoreBackup: MaterialButton? = null
    var btnExportCSV: MaterialButton? = null
    var btnImportCSV: MaterialButton? = null

    override fun onCreateView
		(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_backup, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initializeViews()
    }

    private fun initializeViews() {
        btnCreateBackup = view?.findViewById(R.id.btnCreateBackup)
        btnRestoreBackup = view?.findViewById(R.id.btnRestoreBackup)
        btnExportCSV = view?.findViewById(R.id.btnExportCSV)
        btnImportCSV = view?.findViewById(R.id.btnImportCSV)

        btnCreateBackup?.setOnClickListener {
            val activity = getActivity()
            // Hosted by any other activity, the click does nothing at all, not even the analytics
            // event.
            if (activity is MainActivity) {
                activity.processCreateBackupClicked()
                AnalyticsHelper.logSimpleEvent(MainActivity.analytics, "backup_pressed")
            }
        }

        btnRestoreBackup?.setOnClickListener {
            val activity = getActivity()
            if (activity is MainActivity) {
                activity.processRestoreBackupClicked()
                AnalyticsHelper.logSimpleEvent(MainActivity.analytics, "backup_pressed")
            }
        }

        btnExportCSV?.setOnClickListener {
            val activity = getActivity()
            if (activity is MainActivity) {
                activity.processExcelExportClicked()
                AnalyticsHelper.logSimpleEvent(MainActivity.analytics, "excel_pressed")
            }
        }

        btnImportCSV?.setOnClickListener {
            val activity = getActivity()
            if (activity is MainActivity) {
                activity.processExcelImportClicked()
                AnalyticsHelper.logSimpleEvent(MainActivity.analytics, "excel_pressed")
            }
        }
    }
}
