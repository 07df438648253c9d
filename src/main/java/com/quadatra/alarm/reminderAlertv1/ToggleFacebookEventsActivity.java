/*
 * Lets the user pick which Facebook-imported events are active. On send, a worker thread compares
 * the selection with the adapter's defaultSelectedEvents and writes only the changed events to the
 * database, showing "n/total" in a loader dialog. It then invalidates the event cache and moves on
 * to ConnectEventsWithPhoneBookActivity. Up and back both go to MainActivity instead.
 */
package com.quadatra.alarm.reminderAlertv1;

import android.content.Intent;
import android.os.Bundle;

import com.afollestad.materialdialogs.MaterialDialog;
import com.quadatra.alarm.reminderAlertv1.Event.Event;
import com.quadatra.alarm.reminderAlertv1.Event.EventListCache;
import com.quadatra.alarm.reminderAlertv1.adapter.SelectEventsListAdapter;
import com.quadatra.alarm.reminderAlertv1.helper.FacebookHelper;
import com.quadatra.alarm.reminderAlertv1.helper.dialogs.DialogHelper;

public class ToggleFacebookEventsActivity extends ToggleEventsBaseActivity
{
	/**
	 * Created on the UI thread before the worker starts. The worker only touches it through
	 * runOnUiThread.
	 */
	private MaterialDialog loader;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle(getString(R.string.toolbar_title_toggle_facebook_events));
		FacebookHelper.colorToolAndStatusBar(toolbar, this);
	}

	@Override
	protected SelectEventsListAdapter getAdapter()
	{
		// Called from the base onCreate, so it reads the cached Facebook events.
		SelectEventsListAdapter adapter = new SelectEventsListAdapter(this, EventListCache.instance.getFacebookEvents());
		adapter.initializeForToggleFacebookEventsActivity();
		return adapter;
	}

	@Override
	protected void handleSendAndAtLeastOneBirthdaySelected()
	{
		loader = DialogHelper.showLoader(getString(R.string.dialog_fb_loader_save_contacts), this);

		// The database writes run off the UI thread, and every dialog update is posted back with
		// runOnUiThread.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				 try{Thread.sleep(200);}catch(Exception e){};
				int count = 0;
				// Each event falls into one of three cases. With selected {A,B} and default {B,C},
				// A is activated, C is deactivated and B is skipped with no write and no progress
				// step, so count ends at 2.
				for (Event fbEvent : SelectEventsListAdapter.allEvents)
				{
					if (SelectEventsListAdapter.selectedEvents.contains(fbEvent) && !SelectEventsListAdapter.defaultSelectedEvents.contains(fbEvent))
					{
						fbEvent.setActivated(true);
					}
					else if(!SelectEventsListAdapter.selectedEvents.contains(fbEvent) && SelectEventsListAdapter.defaultSelectedEvents.contains(fbEvent))
					{
						fbEvent.setActivated(false);
					}
					else
					{
						continue;
					}

					fbEvent.updateEditScreenChangesInDatabase();
					// The count includes activations and deactivations, so it is shown out of all
					// events, which it cannot exceed.
					setProgress(loader, ++count, SelectEventsListAdapter.allEvents.size());
				}

				// Runs after all writes, so the next reader of the cache sees the new activation
				// states.
				EventListCache.instance.invalidate();

				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						loader.dismiss();
						Intent intent = new Intent(getApplicationContext(), ConnectEventsWithPhoneBookActivity.class);
						startActivity(intent);
						// Finishing here keeps back on the next screen from returning to this
						// list.
						finish();
					}
				});
			}
		}).start();
	}

	@Override
	protected void homeArrowPressed()
	{
		finishAndStartMain();
	}

	@Override
	public void onBackPressed()
	{
		finishAndStartMain();
	}

	private void finishAndStartMain()
	{
		Intent intent = new Intent(getApplicationContext(), MainActivity.class);
		startActivity(intent);
		finish();
	}

	private void setProgress(final MaterialDialog loader, final int saved, final int all)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// For example, saved 2 and all 3 shows "2/3".
				loader.setContent(saved+"/"+all);
			}
		});
	}

}
