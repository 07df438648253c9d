/*
 * Collects a day, a month and an optional year or age, and returns them as a GregorianCalendar in
 * the "date" extra of the launching intent. onCreate reads the event type and an optional
 * prefilled date from the intent. init then wires the fields: localize decides which leading field
 * holds the day and which the month, text watchers move focus after two digits and keep year and
 * age exclusive, and key listeners handle delete and enter. On save, getDate validates and
 * parseDateFromInput builds the calendar, deriving the year from an age through calculateBirthYear
 * or falling back to the helper's no-year marker.
 */
package com.quadatra.alarm.reminderAlertv1;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.quadatra.alarm.reminderAlertv1.Event.EventType;
import com.quadatra.alarm.reminderAlertv1.helper.BirthdaysDateDialog;
import com.quadatra.alarm.reminderAlertv1.helper.DateFormatHelper;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class AddBirthdayActivity extends AppCompatActivity {

    /**
     * Chosen by localize together with the field order, so it matches whichever field is treated
     * as day and which as month.
     */
    private BirthdaysDateDialog.LocalStyle localStyle;
    /**
     * The two leading fields in on-screen order; whether each holds the day or the month depends
     * on the locale.
     */
    private EditText firstValueInputField;
    private EditText secondValueInputField;
    private EditText yearInputField;
    private EditText ageInputField;

    /**
     * Aliases of firstValueInputField or secondValueInputField, assigned only in localize; they
     * stay null until it runs, so any code reading them must run after localize.
     */
    private EditText dayInputField;
    private EditText monthInputField;

    /**
     * Separators between the leading fields: "." for German locales and "/" for all others.
     */
    private TextView delimiter1;
    private TextView delimiter2;

    private EventType eventType;

    /**
     * Optional date supplied by the caller; when null the fields start empty.
     */
    GregorianCalendar prefilledDate;

    /**
     * Break the loop between the year and age watchers: each watcher empties the other field and
     * first sets its flag, so the other watcher sees the change came from code, resets the flag
     * and does not clear back.
     */
    boolean yearChangedTemp = false;
    boolean ageChangedTemp = false;

    public enum LocalStyle {
        LOCAL_DE,
        LOCAL_US,
        LOCAL_GB,
        LOCAL_OTHER
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_birthday);

        // Must run before the title is chosen, because it sets eventType.
        getPref();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (eventType == EventType.BIRTHDAY)
            getSupportActionBar().setTitle(R.string.date_input_title);
        else
            getSupportActionBar().setTitle(R.string.date_input_title_anniversary);

        // Runs after setContentView because init looks up views in the inflated layout.
        init();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes without calling setResult, while save validates first and may keep the
        // screen open.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            case R.id.toolbar_save:
                onSave();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.toolbar_add_event_date, menu);
        return true;
    }

    void getPref() {
        // A missing extra gives 0, the first EventType constant; a value outside the enum's range
        // throws ArrayIndexOutOfBoundsException.
        int eventTypeInt = getIntent().getIntExtra("eventType", 0);
        eventType = EventType.values()[eventTypeInt];

        // Stays null when the caller passed no date, which init checks before prefilling.
        prefilledDate = (GregorianCalendar) getIntent().getSerializableExtra("prefilledDate");
    }

    void init() {
        firstValueInputField = findViewById(R.id.edit_value_1);
        secondValueInputField = findViewById(R.id.edit_value_2);
        yearInputField = findViewById(R.id.edit_year);
        ageInputField = findViewById(R.id.edit_optional_age);

        delimiter1 = findViewById(R.id.tv_delimiter_1);
        delimiter2 = findViewById(R.id.tv_delimiter_2);

        if (EventType.ANNIVERSARY == this.eventType)
            adaptForAnniversary();

        // Watchers are installed before prefilling, so prefilled text drives the focus jumps and
        // the year/age flag exchange exactly as typed input would.
        initializeEditTextBehaviour();

        // Must precede initializeFromPrefilledDate, which writes through dayInputField and
        // monthInputField.
        localize();

        if (this.prefilledDate != null)
            initializeFromPrefilledDate(this.prefilledDate);

        // show the keyboard as soon as the first field gets focus
        firstValueInputField.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus)
                showKeyboard();
        });
        // Requested last so focus ends on the first field even after prefilled two-digit values
        // have moved it forward through the watchers.
        firstValueInputField.requestFocus();
    }

    /**
     * getDate is called once to validate and again to store the result; both calls parse the
     * current field text.
     */
    void onSave() {
        //validate:
        if (this.getDate() == null) {
            new MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.date_input_invalid_date_title)
                    .setMessage(R.string.date_input_invalid_date_message)
                    .setPositiveButton(R.string.dialog_okay, (dialogInterface, i) -> {
                    })
                    .show();
            return;
        }

        //save to intent
        setResult(RESULT_OK, getIntent().putExtra("date", getDate()));
        finish();
    }

    private void adaptForAnniversary()
    {
        // Only the age message and hint change for anniversaries; the date fields behave the same.
        TextView ageMessage = findViewById(R.id.tv_date_dialog_line_2);
        ageMessage.setText(R.string.date_input_optional_age_message_anniversary);

        EditText ageInput = findViewById(R.id.edit_optional_age);
        ageInput.setHint(R.string.date_input_age_hint_anniversary);
    }

    public void hideKeyboard() {
        // Changes the window's soft input mode rather than hiding the keyboard directly.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    private void showKeyboard() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    private void initializeFromPrefilledDate(GregorianCalendar prefilledDate) {
        // %02d pads single digits, so day 5 becomes "05"; the month gets +1 because Calendar
        // months are zero-based, so MONTH 2 shows as "03". Two-character text also fires the jump
        // watchers.
        dayInputField.setText(String.format("%02d", prefilledDate.get(Calendar.DAY_OF_MONTH)));
        monthInputField.setText(String.format("%02d", (prefilledDate.get(Calendar.MONTH) + 1)));
        // 9999 marks an unknown year
        if (DateFormatHelper.yearWhenNoYearIsSet == prefilledDate.get(Calendar.YEAR))
            yearInputField.setText("");
        else
            yearInputField.setText("" + prefilledDate.get(Calendar.YEAR));
    }

    public GregorianCalendar getDate() {
        //check if answer is okay
        GregorianCalendar date = null;
        try {
            // An empty or non-numeric day or month throws NumberFormatException here and ends in
            // the catch, so getDate returns null.
            int day_int = Integer.parseInt(dayInputField.getText().toString());
            int month_int = Integer.parseInt(monthInputField.getText().toString());
            // year will be parsed within parseDateFromInput function to respect
            // the calculation that the user has manually entered the age

            if (day_int <= 31 && month_int <= 12)
                date = parseDateFromInput();
        } catch (Exception e) {
            //explicitly empty: Prevent crash -> returns null instead
        }
        return date;
    }

    /**
     * The year field wins over the age field, and the unknown-year marker is used only when both
     * are empty.
     */
    private GregorianCalendar parseDateFromInput() {
        int day = Integer.parseInt(dayInputField.getText().toString());
        int month = Integer.parseInt(monthInputField.getText().toString());

        int year = 0;
        String yearString = yearInputField.getText().toString();
        if (!(yearString.equals("")))
        {
            year = Integer.parseInt(yearString);
            // One- and two-digit years are read as 1900s: "85" becomes 1985 and "7" becomes 1907.
            if (year < 100) {
                year += 1900;
            }
        }
        else if (!ageInputField.getText().toString().equals(""))
        {
            int age = Integer.parseInt(ageInputField.getText().toString());
            year = calculateBirthYear(day, month, age);
        }
        else
        {
            // unknown year
            year = DateFormatHelper.yearWhenNoYearIsSet;
        }

        // Starts from the current instance and lets clearAccuracy adjust it, then overwrites day,
        // month and year; month is made zero-based by subtracting 1.
        GregorianCalendar _date = (GregorianCalendar) Calendar.getInstance();
        DateFormatHelper.clearAccuracy(_date);
        _date.set(Calendar.DAY_OF_MONTH, day);
        _date.set(Calendar.MONTH, month - 1);
        _date.set(Calendar.YEAR, year);

        return _date;
    }

    /**
     * Turns an age into a birth year by checking whether the given day and month has already come
     * around this year.
     */
    private int calculateBirthYear(int _day, int _month, int _age)
    {
        GregorianCalendar now = (GregorianCalendar) Calendar.getInstance();
        DateFormatHelper.clearAccuracy(now);

        GregorianCalendar todaysDateOfYearAgeWasEnteredOn = (GregorianCalendar) Calendar.getInstance();
        DateFormatHelper.clearAccuracy(todaysDateOfYearAgeWasEnteredOn);
        todaysDateOfYearAgeWasEnteredOn.set(Calendar.MONTH, _month - 1);
        todaysDateOfYearAgeWasEnteredOn.set(Calendar.DAY_OF_MONTH, _day);
        // If the date still lies ahead in the current year, that age is not yet reached, so one
        // more year is subtracted: age 30 gives current year minus 31 then, and current year minus
        // 30 once the date is not later than now.
        if (now.getTimeInMillis() < todaysDateOfYearAgeWasEnteredOn.getTimeInMillis())
        {
            return now.get(Calendar.YEAR) - _age - 1;
        }
        return now.get(Calendar.YEAR) - _age;
    }

    public void initializeEditTextBehaviour() {
        //initialize behaviour
        firstValueInputField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                // Two characters fill the field, so focus moves on without the user tapping the
                // next field.
                if (s.toString().length() >= 2) {
                    //user has entered two digits
                    //jump to next field
                    switchTo(secondValueInputField);
                }
            }
        });

        secondValueInputField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().length() >= 2) {
                    //user has entered two digits
                    //jump to next field
                    switchTo(yearInputField);
                }
            }
        });

        yearInputField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                // A change caused by the age watcher only resets the flag; any other change
                // empties the age field.
                if (ageChangedTemp) {
                    ageChangedTemp = false;
                } else {
                    yearChangedTemp = true;
                    ageInputField.setText("");
                }
            }
        });
        ageInputField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                // Mirror of the year watcher: a change caused by it only resets the flag,
                // otherwise the year field is emptied.
                if (yearChangedTemp) {
                    yearChangedTemp = false;
                } else {
                    ageChangedTemp = true;
                    yearInputField.setText("");
                }
            }
        });

        firstValueInputField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Delete is consumed for both key down and up so the default deletion never runs;
                // only key down removes the last character, whatever the cursor position, then the
                // cursor moves to the end.
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        String currentText = firstValueInputField.getText().toString();
                        firstValueInputField.setText(deleteLast(currentText));
                        firstValueInputField.setSelection(firstValueInputField.getText().toString().length());
                    }
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        switchTo(secondValueInputField);
                    }
                    return true;
                }
                return false;
            }
        });

        secondValueInputField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        String currentText = secondValueInputField.getText().toString();
                        secondValueInputField.setText(deleteLast(currentText));
                        secondValueInputField.setSelection(secondValueInputField.getText().toString().length());
                        // Checks the text from before deletion, so deleting the last digit keeps
                        // focus here and only a further press on the empty field moves back to the
                        // first field.
                        if (currentText.equals(""))
                            switchTo(firstValueInputField);
                    }
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        switchTo(yearInputField);
                    }
                    return true;
                }
                return false;
            }
        });


        yearInputField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        String currentText = yearInputField.getText().toString();
                        yearInputField.setText(deleteLast(currentText));
                        yearInputField.setSelection(yearInputField.getText().toString().length());
                        // Same backward step as the second field: delete on an already empty year
                        // returns to the second field.
                        if (currentText.equals(""))
                            switchTo(secondValueInputField);
                    }
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    // Enter is consumed with no action, as the year is the last field reached by
                    // this chain.
                    return true;
                }
                return false;
            }
        });
    }

    private String deleteLast(String str) {
        // Handles both empty and one-character input by returning "", so substring never gets a
        // negative end.
        if (str.length() <= 1) {
            return "";
        } else {
            return str.substring(0, str.length() - 1);
        }
    }

    private void switchTo(EditText editText) {
        // Enables touch-mode focus first so requestFocus can take effect while the device is in
        // touch mode.
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
    }

    private void localize() {
        // Locale.toString gives language and country joined by an underscore, such as "de_DE" or
        // "en_US"; German matches any "de" prefix, while US and GB need an exact match.
        String locale = Locale.getDefault().toString();

        // Slash is the default; only the German branch replaces it.
        delimiter1.setText("/");
        delimiter2.setText("/");

        if (isGerman(locale)) {
            localStyle = BirthdaysDateDialog.LocalStyle.LOCAL_DE;

            delimiter1.setText(".");
            delimiter2.setText(".");

            firstValueInputField.setHint(R.string.date_input_day_hint);
            dayInputField = firstValueInputField;

            secondValueInputField.setHint(R.string.date_input_month_hint);
            monthInputField = secondValueInputField;

        } else if (isAmerican(locale)) {
            localStyle = BirthdaysDateDialog.LocalStyle.LOCAL_US;

            // US order puts the month in the first field and the day in the second.
            firstValueInputField.setHint(R.string.date_input_month_hint);
            monthInputField = firstValueInputField;

            secondValueInputField.setHint(R.string.date_input_day_hint);
            dayInputField = secondValueInputField;

        } else if (isGB(locale)) {
            delimiter1.setText("/");
            delimiter2.setText("/");

            localStyle = BirthdaysDateDialog.LocalStyle.LOCAL_GB;

            firstValueInputField.setHint(R.string.date_input_day_hint);
            dayInputField = firstValueInputField;

            secondValueInputField.setHint(R.string.date_input_month_hint);
            monthInputField = secondValueInputField;

        } else {
            // Every locale not matched above uses day first with slashes, the same field order as
            // GB.
            localStyle = BirthdaysDateDialog.LocalStyle.LOCAL_OTHER;

            firstValueInputField.setHint(R.string.date_input_day_hint);
            dayInputField = firstValueInputField;

            secondValueInputField.setHint(R.string.date_input_month_hint);
            monthInputField = secondValueInputField;
        }
    }

    private boolean isGerman(String locale) {
        return locale.startsWith("de");
    }

    private boolean isAmerican(String locale) {
        return locale.equals("en_US");
    }

    private boolean isGB(String locale) {
        return locale.equals("en_GB");
    }
}
