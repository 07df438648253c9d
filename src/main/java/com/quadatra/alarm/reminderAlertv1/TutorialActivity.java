/*
 * A first-run tutorial built on AppIntro, which adds a test-notification slide, a Facebook slide
 * when import works, and a permissions slide on Marshmallow and up. Done starts a chain: mark the
 * tutorial shown, maybe open the battery-optimization system dialog, request permissions, then
 * show the analytics consent dialog. The chain resumes in onResume via dialogAskForIgnoringActive,
 * and in onRequestPermissionsResult via request code 111 (notifications) and then 109 (storage and
 * contacts). Both consent buttons end in endActivity, which stores the answer, switches analytics
 * collection and opens MainActivity.
 */
package com.quadatra.alarm.reminderAlertv1;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.quadatra.alarm.reminderAlertv1.fragments.TutorialSlide;
import com.quadatra.alarm.reminderAlertv1.helper.AnalyticsHelper;
import com.quadatra.alarm.reminderAlertv1.helper.AndroidVersionHelper;
import com.quadatra.alarm.reminderAlertv1.helper.FacebookHelper;
import com.quadatra.alarm.reminderAlertv1.helper.FontHelper;
import com.quadatra.alarm.reminderAlertv1.helper.ReliableNotificationHelper;
import com.quadatra.alarm.reminderAlertv1.helper.SettingsManager;
import com.quadatra.alarm.reminderAlertv1.helper.dialogs.DialogHelper;
import com.quadatra.alarm.reminderAlertv1.notification.NotificationHelper;
import com.quadatra.alarm.reminderAlertv1.permissions.Permission;
import com.quadatra.alarm.reminderAlertv1.permissions.PermissionManagementActivity;
import com.github.paolorotolo.appintro.AppIntro;
import com.google.firebase.analytics.FirebaseAnalytics;

import permissions.dispatcher.PermissionUtils;

public class TutorialActivity extends AppIntro
{
	private FirebaseAnalytics mFirebaseAnalytics;
	/**
	 * Set when the system battery dialog is opened. onResume clears it on return and continues the
	 * chain exactly once.
	 */
	private boolean dialogAskForIgnoringActive = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		int color = ContextCompat.getColor(getApplicationContext(),R.color.tutorial_background);

		// The action button on the first slide fires a sample notification without leaving the
		// tutorial.
		addSlide(TutorialSlide.newInstance(R.layout.tutorial_fragment_1, 1).setActionButton(getString(R.string.tutorial_try), new View.OnClickListener()
				{
					public void onClick(View v)
					{
						NotificationHelper.showTestNotification(TutorialActivity.this);
					}
				}));

		if (!FacebookHelper.isImportNOTWorking())
		{
			addSlide(TutorialSlide.newInstance(R.layout.tutorial_fragment_1, 3));
		}

		setDoneText(getString(R.string.tutorial_done));

		// On Marshmallow and up, Done starts the permission requests, so the permissions slide is
		// added and Done gets the "allow" label.
		if (AndroidVersionHelper.supportsMarshmallow())
		{
			addSlide(TutorialSlide.newInstance(R.layout.tutorial_fragment_1, 4));
			setDoneText(getString(R.string.tutorial_allow));
		}

		setBarColor(color);
		setSeparatorColor(color);
		showSkipButton(false);
		setProgressButtonEnabled(true);

		setVibrate(false);

		AndroidVersionHelper.colorStatusBar(this, color);
		FontHelper.initializeFontLibrary();
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
	}

	@Override
	public void onSkipPressed(Fragment currentFragment)
	{
		super.onSkipPressed(currentFragment);
	}

	@Override
	public void onDonePressed(Fragment currentFragment)
	{
		super.onDonePressed(currentFragment);
		// Stored before the chain starts, so the tutorial counts as shown even if the user leaves
		// partway through.
		SettingsManager.instance.setPref(SettingsManager.Settings.TUTORIAL_SHOWN, true);

		try
		{
			// only show systemdialog from marshmallow and if not already asked
			if (AndroidVersionHelper.supportsMarshmallow() && !ReliableNotificationHelper.askedForIgnoringBatteryOptimization())
			{
				// The flag is set after launching, so returning to this activity continues with
				// askForIgnoreBatteryOptimizationDone.
				ReliableNotificationHelper.askForAddingToIgnoreBatteryOptimizationFromMarshmallow(this);
				dialogAskForIgnoringActive = true;
			}
			else
			{
				askForIgnoreBatteryOptimizationDone();
			}
		}
		catch (Exception ex)
		{
			// Any exception from the check or the launch skips the battery step instead of
			// stopping the chain.
			askForIgnoreBatteryOptimizationDone();
		}
	}

	private void askForIgnoreBatteryOptimizationDone()
	{
		// Below Marshmallow no runtime permissions are requested, and the flow goes straight to
		// the consent dialog.
		if (AndroidVersionHelper.supportsMarshmallow())
		{
			// POST_NOTIFICATION counts as granted below API 33 and WRITE_EXTERNAL_STORAGE from API 30
			// on (see PermissionManagementActivity.checkPermissions).
			if (!hasPermissions(createStringArray(Permission.WRITE_EXTERNAL_STORAGE, Permission.READ_CONTACTS, Permission.POST_NOTIFICATION)))
			{
				// Request code 111 is notifications only. Its result handler then asks with code
				// 109 for storage and contacts. Below 33, or with notifications already granted,
				// code 109 is asked directly.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !hasPermissions(createStringArray(Permission.POST_NOTIFICATION)))
				{// in SDK 33 and above only request permission for local reminders, for android
				 // versions below Android allows posting notifications
					requestPermissions(PermissionManagementActivity.NOTIFICATION_PERMISSION_REQUEST_CODE, Permission.POST_NOTIFICATION);
				}
				else
				{
					// The result comes back to onRequestPermissionsResult and goes through its
					// final branch.
					requestPermissions(109, Permission.WRITE_EXTERNAL_STORAGE, Permission.READ_CONTACTS);
				}
			}
			else
			{
				showAnalyticsAgreementRational();
			}
		}
		else
		{
			showAnalyticsAgreementRational();
		}
	}

	@Override
	public void onSlideChanged(@Nullable Fragment oldFragment, @Nullable Fragment newFragment)
	{
		super.onSlideChanged(oldFragment, newFragment);
	}

	/**
	 @return TRUE if permission was granted
	 */
	public boolean hasPermissions(String[] permissions)
	{
		return PermissionManagementActivity.checkPermissions(this, permissions);
	}

	public String[] createStringArray(Permission... permissions)
	{
		return PermissionManagementActivity.toPermissionStrings(permissions);
	}

	public void requestPermissions(int requestCode, Permission... permissions)
	{
		// If everything is already granted, no system dialog appears and the consent dialog is
		// shown at once. This matters when 109 is chained after 111 and storage and contacts were
		// already allowed.
		String[] permissionsStringArray = createStringArray(permissions);

		if (hasPermissions(permissionsStringArray))
		{
			// Permission has already been granted.
			permissionGivenOrDenied(true);
		}
		else
		{
			// Request code 111 (notifications) is explained first. Cancel only shows a toast and
			// does not go on to the analytics dialog.
			PermissionManagementActivity.askForPermissions(this, requestCode, permissionsStringArray, () ->
					Toast.makeText(getApplicationContext(), getString(R.string.permission_error), Toast.LENGTH_LONG).show());
		}
	}

	private void permissionGivenOrDenied(boolean granted)
	{
		// The granted value is not used, so both outcomes lead to the same consent dialog.
		showAnalyticsAgreementRational();
	}

	private void showAnalyticsAgreementRational()
	{
		DialogHelper.showAnalyticsAgreementRational(this, new MaterialDialog.SingleButtonCallback()
		{
			@Override
			public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
			{
				endActivity(true); //agreed
			}
		}, new MaterialDialog.SingleButtonCallback()
		{
			@Override
			public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
			{
				endActivity(false); // not agreed
			}
		});
	}

	private void endActivity(boolean agreed)
	{
		// Logged before the consent choice is applied to collection.
		AnalyticsHelper.logTutorialComplete(mFirebaseAnalytics, agreed);

		// commit writes the flag synchronously, before the activity finishes.
		SettingsManager.instance.getPrefs().edit().putBoolean("analytics_rational_shown", true).commit();
		mFirebaseAnalytics.setAnalyticsCollectionEnabled(agreed);

		finish();
		Intent intent = new Intent(getApplicationContext(), MainActivity.class);
		startActivity(intent);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Clearing the flag first means later resumes, such as after permission dialogs, do not
		// restart the chain.
		if (dialogAskForIgnoringActive)
		{
			dialogAskForIgnoringActive = false;
			askForIgnoreBatteryOptimizationDone();
		}

		// Runs on every resume, including after the battery dialog, so these events can be logged
		// more than once per tutorial.
		AnalyticsHelper.logScreen(MainActivity.analytics, this, "screen_tutorial");
		AnalyticsHelper.logSimpleEvent(mFirebaseAnalytics, "tutorial_begin");
	}

	@Override
	public void onBackPressed()
	{
		// Back skips any remaining slides and permission steps and jumps straight to the consent
		// dialog.
		showAnalyticsAgreementRational();
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (!AndroidVersionHelper.supportsMarshmallow() && !hasPermissions(permissions))
		{
			permissionGivenOrDenied(false);
		}
		else if (requestCode == PermissionManagementActivity.NOTIFICATION_PERMISSION_REQUEST_CODE)
		{// after asking for notification then ask for read contacts and write permission
			// Storage and contacts are requested whatever the notification result was.
			requestPermissions(109, Permission.WRITE_EXTERNAL_STORAGE, Permission.READ_CONTACTS);
		}
		else
		{
			// Only the final result decides granted or denied, and either way the consent dialog
			// follows.
			if (PermissionUtils.verifyPermissions(grantResults))
			{
				permissionGivenOrDenied(true);
			}
			else
			{
				permissionGivenOrDenied(false);
			}
		}
	}
}//end class
