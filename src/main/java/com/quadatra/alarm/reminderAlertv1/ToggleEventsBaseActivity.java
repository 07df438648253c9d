/*
 * Shows the events from the static lists on SelectEventsListAdapter in a RecyclerView, with a
 * toolbar menu for up, send and check/uncheck all. Subclasses supply the adapter and the send
 * action. The selection lives in the adapter's static allEvents and selectedEvents collections,
 * which this class reads and rewrites directly. Send only reaches the subclass when something is
 * selected, and at most once per activity instance.
 */
package com.quadatra.alarm.reminderAlertv1;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.quadatra.alarm.reminderAlertv1.adapter.SelectEventsListAdapter;
import com.quadatra.alarm.reminderAlertv1.helper.Helper;
import com.quadatra.alarm.reminderAlertv1.helper.SettingsManager;

public abstract class ToggleEventsBaseActivity extends AppCompatActivity
{
	protected Toolbar toolbar;
	private RecyclerView eventList;
	/**
	 * Set on the first send that has a selection and never reset here, so later taps are ignored
	 * for the rest of this instance's life.
	 */
	private boolean sentTapped = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_toggle_events);

		toolbar = findViewById(R.id.toolbar);
		SettingsManager.instance.colorActivityWithAppColor(this, toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		eventList = findViewById(R.id.event_list);
		eventList.setLayoutManager(new LinearLayoutManager(this));
		// getAdapter runs inside the base onCreate, before any code a subclass puts after its
		// super.onCreate call.
		eventList.setAdapter(getAdapter());
		eventList.invalidate();
	}

	private void handleSend()
	{
		// An empty selection leaves sentTapped false, so the user can select events and send
		// again.
		if(SelectEventsListAdapter.selectedEvents.size() > 0)
		{
			if (!sentTapped)
			{
				sentTapped = true;
				handleSendAndAtLeastOneBirthdaySelected();
			}
		}
		else
		{
			new MaterialDialog.Builder(this)
					.content(R.string.dialog_share_contacts_nothing_selected)
					.positiveText(R.string.dialog_okay)
					.show();
		}
	}

	private void handleCheckUncheckAll()
	{
		// Compares only the sizes. For example, 5 events with 3 selected selects all 5, and 5 with
		// 5 selected clears all. The set is cleared before addAll, so it ends up holding exactly
		// allEvents' entries.
		if (SelectEventsListAdapter.allEvents.size() == SelectEventsListAdapter.selectedEvents.size())
		{
			SelectEventsListAdapter.selectedEvents.clear();
		}
		else
		{
			SelectEventsListAdapter.selectedEvents.clear();
			SelectEventsListAdapter.selectedEvents.addAll(SelectEventsListAdapter.allEvents);
		}

		// The static sets changed outside the adapter, so it must redraw every row's check state.
		eventList.getAdapter().notifyDataSetChanged();
	}

	protected void homeArrowPressed()
	{
		Helper.finishActivity(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.toolbar_toggle_events, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
			{
				homeArrowPressed();
				return true;
			}
			case R.id.toolbar_send:
			{
				handleSend();
				return true;
			}
			case R.id.toolbar_check_uncheck_all:
			{
				handleCheckUncheckAll();
				return true;
			}
			default:
			{
				return super.onOptionsItemSelected(item);
			}
		}
	}

	/**
	 * Called on the UI thread, only with a non-empty selection.
	 */
	protected abstract void handleSendAndAtLeastOneBirthdaySelected();

	protected abstract SelectEventsListAdapter getAdapter();
}
