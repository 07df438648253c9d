/*
 * Collects a day, a month and either an optional year or an optional age in a MaterialDialog built
 * from a custom layout, and turns the entry into a GregorianCalendar. show builds the dialog,
 * finds the views and retitles them for anniversaries. It then wires the typing behaviour, and
 * localize decides whether the first or the second box holds the day; only after that can a
 * prefilled date be written in. The caller's positive callback reads the result through getDate,
 * which returns null for entries it rejects. The year and age boxes share two flags, so typing in
 * one clears the other without the clearing echoing back.
 */
package com.quadatra.alarm.reminderAlertv1.helper;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.quadatra.alarm.reminderAlertv1.Event.EventType;
import com.quadatra.alarm.reminderAlertv1.R;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class BirthdaysDateDialog {
    /**
     * Set by the year watcher just before it clears the age box. The age watcher then fires on
     * that programmatic clear, resets this flag and returns instead of clearing the year in turn.
     */
    boolean yearChangedTemp = false;
    /**
     * Mirror of yearChangedTemp: set by the age watcher before it empties the year box, and
     * consumed by the year watcher on the resulting change.
     */
    boolean ageChangedTemp = false;

    private MaterialDialog dialog;
    private EventType eventType;

    private EditText firstValueInputField;
    private EditText secondValueInputField;
    private EditText yearInputField;
    private EditText ageInputField;

    /**
     * Aliases for firstValueInputField and secondValueInputField, chosen by localize according to
     * locale order. They stay null until localize runs, so getDate and initializeFromPrefilledDate
     * need show to have run first.
     */
    private EditText dayInputField;
    private EditText monthInputField;

    private LocalStyle localStyle;

    /**
     * Separators shown between the boxes; localize writes "/" or "." into them.
     */
    private TextView delimiter1;
    private TextView delimiter2;


    public BirthdaysDateDialog(EventType eventType) {
        this.eventType = eventType;
    }

    /**
     * prefilledDate may be null for an empty form. A year equal to
     * DateFormatHelper.yearWhenNoYearIsSet leaves the year box blank.
     */
    public void show(Activity activity, MaterialDialog.SingleButtonCallback callback, GregorianCalendar prefilledDate) {

        dialog = new MaterialDialog.Builder(activity)
                .customView(R.layout.dialog_input_date, false)
                .positiveText(R.string.dialog_save)
                .positiveColor(ContextCompat.getColor(activity, R.color.colorPrimary))
                .negativeText(R.string.dialog_cancel)
                .negativeColor(ContextCompat.getColor(activity, R.color.dialog_transparent_button))
                .onPositive(callback)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        hideKeyboard();
                    }
                })
                .build();

        View v = dialog.getCustomView();

        TextView tv = v.findViewById(R.id.tv_title);
        FontHelper.setFontToTextView(tv, "Roboto-Bold.ttf");

        firstValueInputField = v.findViewById(R.id.edit_value_1);
        secondValueInputField = v.findViewById(R.id.edit_value_2);
        yearInputField = v.findViewById(R.id.edit_year);
        ageInputField = v.findViewById(R.id.edit_optional_age);

        delimiter1 = v.findViewById(R.id.tv_delimiter_1);
        delimiter2 = v.findViewById(R.id.tv_delimiter_2);

        // Anniversaries reuse the birthday layout and only swap the title, the age explanation and
        // the age hint.
        if(EventType.ANNIVERSARY == eventType)
        {
            adaptForAnniversary(v);
        }

        initializeEditTextBehaviour();


        // Must run before initializeFromPrefilledDate, because dayInputField and monthInputField
        // are assigned only inside localize and would otherwise be null.
        localize();

        if(prefilledDate != null)
        {
            initializeFromPrefilledDate(prefilledDate);
        }

        // Registered before the requestFocus below, so the initial focus already raises the
        // keyboard.
        firstValueInputField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showKeyboard();
                }
            }
        });

        firstValueInputField.requestFocus();

        dialog.show();
    }

    private void adaptForAnniversary(View v )
    {
        TextView tv_title = v.findViewById(R.id.tv_title);
        tv_title.setText(R.string.date_input_title_anniversary);

        TextView tv_message = v.findViewById(R.id.tv_date_dialog_line_2);
        tv_message.setText(R.string.date_input_optional_age_message_anniversary);

        EditText age_input = v.findViewById(R.id.edit_optional_age);
        age_input.setHint(R.string.date_input_age_hint_anniversary);


    }

    public void hideKeyboard()
    {
        // Acts on the window of the dialog built in show, so calling it before show has run fails
        // on the null dialog.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    private void showKeyboard()
    {
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    private void initializeFromPrefilledDate(GregorianCalendar prefilledDate)
    {
        // Zero-pads to two digits, so day 5 of month 3 gives "05" and "03"; Calendar.MONTH counts
        // from 0, hence the +1. Two characters also trip the auto-advance watchers, so focus ends
        // on the first box only because show requests it afterwards.
        dayInputField.setText(String.format("%02d", prefilledDate.get(Calendar.DAY_OF_MONTH)));
        monthInputField.setText(String.format("%02d", prefilledDate.get(Calendar.MONTH) + 1));

        // The placeholder year stands for "no year known" and is shown as an empty box rather than
        // as a number.
        if(DateFormatHelper.yearWhenNoYearIsSet == prefilledDate.get(Calendar.YEAR))
        {
            yearInputField.setText("");
        }
        else
        {
            yearInputField.setText("" + prefilledDate.get(Calendar.YEAR));
        }
    }

    /**
     * Returns null when the day or month box is empty or not a number, when the day exceeds 31 or
     * the month exceeds 12, or when the year or age text fails to parse. Any exception from
     * parseDateFromInput is swallowed by the same catch.
     */
    public GregorianCalendar getDate()
    {
        GregorianCalendar selectedDate = null;

        try {
            int day = Integer.parseInt(dayInputField.getText().toString());
            int month = Integer.parseInt(monthInputField.getText().toString());

            if (day > 31 || month > 12) {
                return null;
            }

            selectedDate = parseDateFromInput();
        }
        catch (Exception ex) {
            // Invalid day or month
        }

        return selectedDate;
    }

    /**
     * A typed year wins over an age. The age is used only when the year box is empty, and with
     * neither filled in the placeholder yearWhenNoYearIsSet is stored.
     */
    private GregorianCalendar parseDateFromInput() {
        int day = Integer.parseInt(dayInputField.getText().toString());
        int month = Integer.parseInt(monthInputField.getText().toString());
        int year;
        String year_string = yearInputField.getText().toString();
        if(!year_string.equals(""))
        {
            year = Integer.parseInt(year_string);

            // Short years are read as 1900s: "85" becomes 1985 and "7" becomes 1907.
            if(year < 100)
            {
                year += 1900;
            }
        }
        else
        {
            String age_string = ageInputField.getText().toString();

            if(!age_string.equals(""))
            {
                int age = Integer.parseInt(age_string);

                year = calculateBirthYear(day, month, age);
            }
            else
            {
                year = DateFormatHelper.yearWhenNoYearIsSet;
            }
        }

        // Starts from the current instant with the device's default calendar settings.
        // clearAccuracy then zeroes the time of day, so the result is midnight of the chosen date.
        GregorianCalendar date = (GregorianCalendar) Calendar.getInstance();
        DateFormatHelper.clearAccuracy(date);
        date.set(Calendar.DAY_OF_MONTH, day);
        date.set(Calendar.MONTH, month - 1);
        date.set(Calendar.YEAR, year);

        return date;
    }

    /**
     * Derives a birth year from an age as of today, with both calendars set to the current year Y
     * at midnight. For day 20, month 6 and age 30, if that day lies after today the birthday has
     * not happened yet this year and the result is Y − 31. If it falls on or before today, the
     * result is Y − 30.
     */
    private int calculateBirthYear(int day, int month, int age) {
        GregorianCalendar today = (GregorianCalendar) Calendar.getInstance();
        DateFormatHelper.clearAccuracy(today);
        GregorianCalendar selectedDate = (GregorianCalendar) Calendar.getInstance();
        DateFormatHelper.clearAccuracy(selectedDate);
        selectedDate.set(Calendar.MONTH, month-1);
        selectedDate.set(Calendar.DAY_OF_MONTH, day);

        if(today.getTimeInMillis() < selectedDate.getTimeInMillis())
        {
            return today.get(Calendar.YEAR) - age -1;
        }

        return today.get(Calendar.YEAR) - age  ;
    }


    /**
     * Each day or month box jumps to the next once it holds two characters, and the year and age
     * boxes clear each other.
     */
    public void initializeEditTextBehaviour() {

        firstValueInputField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Two characters complete a value, so typing "0" then "7" moves focus to the
                // second box.
                if(editable.toString().length() >= 2)
                {
                    switchTo(secondValueInputField);
                }
            }
        });

        secondValueInputField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(editable.toString().length() >= 2)
                {
                    switchTo(yearInputField);
                }
            }
        });

        yearInputField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // A change caused by the age watcher clearing this box is ignored, so the age just
                // typed survives.
                if(ageChangedTemp)
                {
                    ageChangedTemp = false;
                    return;
                }

                // Any real year edit, including deleting digits, empties the age box.
                yearChangedTemp = true;
                ageInputField.setText("");
            }
        });

        ageInputField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(yearChangedTemp)
                {
                    yearChangedTemp = false;
                    return;
                }

                // Typing an age empties the year box, since parseDateFromInput would otherwise
                // prefer the year.
                ageChangedTemp = true;
                yearInputField.setText("");
            }
        });

        firstValueInputField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {

                // Delete is handled by hand and consumed on key up as well as key down, so the
                // framework's own deletion never runs in addition. The last character is removed
                // and the cursor is put back at the end.
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                        String old_value = firstValueInputField.getText().toString();
                        String new_value = deleteLast(old_value);
                        firstValueInputField.setText(new_value);
                        firstValueInputField.setSelection(firstValueInputField.getText().toString().length());
                    }
                    return true;
                }
                else if(keyCode == KeyEvent.KEYCODE_ENTER)
                {
                    if(keyEvent.getAction() == KeyEvent.ACTION_DOWN)
                    {
                        switchTo(secondValueInputField);
                    }
                    return true;
                }

                return false;
            }
        });

        secondValueInputField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {

                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                        String old_value = secondValueInputField.getText().toString();
                        String new_value = deleteLast(old_value);
                        secondValueInputField.setText(new_value);
                        secondValueInputField.setSelection(secondValueInputField.getText().toString().length());
                        // The check uses the value from before deletion. A box is therefore
                        // emptied first, and focus steps back to the first box only on the next
                        // Delete press.
                        if(old_value.equals(""))
                        {
                            switchTo(firstValueInputField);
                        }
                    }
                    return true;
                }
                else if(keyCode == KeyEvent.KEYCODE_ENTER)
                {
                    if(keyEvent.getAction() == KeyEvent.ACTION_DOWN)
                    {
                        switchTo(yearInputField);
                    }
                    return true;
                }

                return false;
            }
        });

        yearInputField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {

                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                        String old_value = yearInputField.getText().toString();
                        String new_value = deleteLast(old_value);
                        yearInputField.setText(new_value);
                        yearInputField.setSelection(yearInputField.getText().toString().length());

                        // As in the second box, Delete on an already empty year box steps back to
                        // the second box.
                        if(old_value.equals(""))
                        {
                            switchTo(secondValueInputField);
                        }
                    }
                    return true;
                }
                else if(keyCode == KeyEvent.KEYCODE_ENTER)
                {
                    // Enter in the year box is consumed and does nothing; focus does not move on
                    // to the age box.
                    return true;
                }

                return false;
            }
        });
    }

    /**
     * Drops the last character, so "12" becomes "1"; a single character or an empty string gives
     * "".
     */
    private String deleteLast(String text)
    {
        if(text.length() <= 1)
        {
            return "";
        }

        return text.substring(0, text.length()-1);
    }

    private void switchTo(EditText inputField)
    {
        // In touch mode, requestFocus is refused for views that are not focusable in touch mode,
        // so that is enabled first.
        inputField.setFocusableInTouchMode(true);
        inputField.requestFocus();
    }

    /*******************
     ** Localisation ***
     *******************/


    public enum LocalStyle
    {
        LOCAL_DE,
        LOCAL_US,
        LOCAL_GB,
        LOCAL_OTHER
    }

    /**
     * Chooses field order and separators from the default locale's toString. "de_AT" matches
     * isGerman and gets day.month with dots, and "en_US" puts the month first. Every other locale,
     * en_GB included, gets day/month with slashes.
     */
    private void localize()
    {
        String l = Locale.getDefault().toString();
        delimiter1.setText("/");
        delimiter2.setText("/");

        if(isGerman(l))
        {
            localStyle = LocalStyle.LOCAL_DE;

            delimiter1.setText(".");
            delimiter2.setText(".");

            firstValueInputField.setHint(R.string.date_input_day_hint);
            dayInputField = firstValueInputField;
            secondValueInputField.setHint(R.string.date_input_month_hint);
            monthInputField = secondValueInputField;
        }
        else if(isAmerican(l))
        {
            localStyle = LocalStyle.LOCAL_US;

            firstValueInputField.setHint(R.string.date_input_month_hint);
            monthInputField = firstValueInputField;
            secondValueInputField.setHint(R.string.date_input_day_hint);
            dayInputField = secondValueInputField;

        }
        else if(isGB(l))
        {
            delimiter1.setText("/");
            delimiter2.setText("/");

            localStyle = LocalStyle.LOCAL_GB;

            firstValueInputField.setHint(R.string.date_input_day_hint);
            dayInputField = firstValueInputField;
            secondValueInputField.setHint(R.string.date_input_month_hint);
            monthInputField = secondValueInputField;
        }
        else
        {
            localStyle = LocalStyle.LOCAL_OTHER;
            firstValueInputField.setHint(R.string.date_input_day_hint);
            dayInputField = firstValueInputField;
            secondValueInputField.setHint(R.string.date_input_month_hint);
            monthInputField = secondValueInputField;
        }
    }

     private boolean isGerman(String l) {
        // A prefix match, so every German-language locale such as "de_CH" counts; the American and
        // British checks below need the exact string.
        return l.startsWith("de");
    }
     private boolean isAmerican(String l) {
        return l.equals("en_US");
    }
    private boolean isGB(String l) {
        return l.equals("en_GB");
    }


    public boolean isShown()
    {
        // Before show has built the dialog there is nothing on screen, so this is false.
        if(dialog == null) return false;

        return dialog.isShowing();
    }
}
