/*
 * Redeems voucher codes through a single enum instance. That instance keeps the calling activity
 * and the text typed into the dialog between its callbacks. showTypeInVoucherCodeDialog is the
 * entry point: the input callback records each change, and the positive button then either unlocks
 * directly or validates the code. A valid code is checked for its 4x4 shape and for a date part.
 * The date part must match an encoding of yesterday, today or tomorrow built from the
 * digit-to-letter dictionary. Success unlocks premium and all cards, then restarts MainActivity;
 * failure shows an error dialog.
 */
package com.quadatra.alarm.reminderAlertv1.internet;

import android.app.Activity;
import android.content.Intent;
import android.text.InputType;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.quadatra.alarm.reminderAlertv1.MainActivity;
import com.quadatra.alarm.reminderAlertv1.MyApplication;
import com.quadatra.alarm.reminderAlertv1.R;
import com.quadatra.alarm.reminderAlertv1.helper.PremiumManager;
import com.quadatra.alarm.reminderAlertv1.helper.dialogs.DialogHelper;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public enum RedeemVoucherManager {

    INSTANCE;

    /**
     * Replaced on every dialog show. restartApp and handleRedeemedFailed use the latest value.
     */
    private Activity caller;
    private Map<String, String> dictionary;
    /**
     * Kept current by the input callback, because alwaysCallInputCallback fires it on every
     * change. The positive handler reads this field, not the dialog.
     */
    private String lastVoucherInput = "";

    /**
     * Show dialog asking for voucher code
     * @param caller - caller activity
     */
    public void showTypeInVoucherCodeDialog(Activity caller) {
        this.caller = caller;

        new MaterialDialog.Builder(caller)
                .title(R.string.dialog_voucher_title)
                .content(R.string.dialog_voucher_message)
                .inputType(InputType.TYPE_CLASS_TEXT)
                .negativeText(android.R.string.cancel)
                .alwaysCallInputCallback()
                .input(MyApplication.applicationContext.getString(R.string.dialog_voucher_edit_text_hint), "",
                        (dialog, input) -> {
                            // An empty field disables the positive button, so the code is never
                            // empty when it is redeemed.
                            if (!input.toString().equals("")) {
                                dialog.getActionButton(DialogAction.POSITIVE).setEnabled(true);
                            } else {
                                dialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
                            }
                            lastVoucherInput = input.toString();
                        }).onPositive(
                (dialog, which) -> {
                    // Input with this prefix skips validation entirely and goes straight to
                    // unlocking.
                    if (isMasterCode(lastVoucherInput)) {
                        activatePremiumPlus();
                    } else {
                        processVoucherCode(lastVoucherInput);
                    }
                })
                .show();
    }

    private boolean isMasterCode(String input) {
        return input.startsWith("birthdays_master_code_");
    }

    private void activatePremiumPlus() {
        // Both premium flags are set before restartApp, so the relaunched MainActivity starts with
        // them already active.
        unlockAllCards();
        activatePremiumVersion();
        restartApp();
    }

    private void unlockAllCards() {
        PremiumManager.activateAllCardsUnlocked(false, "");
    }

    private void activatePremiumVersion() {
        PremiumManager.activatePremium(false, "");
    }

    private void restartApp() {
        // Finishes the caller and starts a fresh MainActivity with the "proActivated" extra set to
        // true.
        caller.finish();
        Intent intent = new Intent(caller, MainActivity.class);
        intent.putExtra("proActivated", true);
        caller.startActivity(intent);
    }

    private void processVoucherCode(String storedVoucher) {
        if (isValid(storedVoucher)) {
            activatePremiumPlus();
        } else {
            handleRedeemedFailed();
        }
    }

    /**
     * Check if voucher code is valid.
     * The date is encoded in the voucherCode and checked if (today + or - 1 day) results
     * in the same code.
     * @param storedVoucherCode - stored voucher code
     * @return true if voucher code valid, otherwise false
     */
    private boolean isValid(String storedVoucherCode) {
        if (isBaseStructureValid(storedVoucherCode)) {
            // The structure check guarantees exactly 19 characters. Indices 10 to 13 are the third
            // four-character group, e.g. "AAAA-BBBB-C0G9-DDDD" gives "C0G9".
            String encodedVoucherDate = storedVoucherCode.substring(10, 14);
            int leniency = -1;
            // Checking three adjacent days lets a code issued a day earlier or later still pass.
            boolean validResultYesterday = isEncodedVoucherDateValid(encodedVoucherDate, leniency);
            boolean validResultToday = isEncodedVoucherDateValid(encodedVoucherDate, 0);
            boolean validResultTomorrow = isEncodedVoucherDateValid(encodedVoucherDate, 1);

            return validResultYesterday || validResultToday || validResultTomorrow;
        } else {
            return false;
        }
    }

    private boolean isBaseStructureValid(String code) {
        // Check if the 4x4 character structure is correct, numbers and letters
        String pattern = "[a-zA-Z0-9]{4}-[a-zA-Z0-9]{4}-[a-zA-Z0-9]{4}-[a-zA-Z0-9]{4}";
        Pattern r = Pattern.compile(pattern);
        Matcher m = r.matcher(code);

        return m.matches();
    }

    private boolean isEncodedVoucherDateValid(String encodedVoucherDate, int dateLeniency) {
        // Get today + 1 or - 1 day from today
        Calendar calendar = Calendar.getInstance();
        // Calendar.add rolls over month and year boundaries, so the day before the first of
        // January falls in the previous year.
        calendar.add(Calendar.DATE, dateLeniency);

        // Day of year plus year as string
        String today = Integer.toString(
                calendar.get(Calendar.DAY_OF_YEAR)
                + calendar.get(Calendar.YEAR));

        // Split today into string array of single characters
        String[] todayCharArray = new String[4];
        todayCharArray[0] = Character.toString(today.charAt(0));
        todayCharArray[1] = Character.toString(today.charAt(1));
        todayCharArray[2] = Character.toString(today.charAt(2));
        todayCharArray[3] = Character.toString(today.charAt(3));

        // Encode today with dictionary
        String[] encodedToday = new String[4];
        for(int i = 0; i < encodedToday.length; i++) {
            encodedToday[i] = (String)getDictionary().get(todayCharArray[i]);
        }

        // Positions 0 and 2 become letters and positions 1 and 3 stay digits. For example, a sum
        // of 2069 becomes "C", "0", "G", "9", giving "C0G9".
        String encodedTodayString = encodedToday[0]
                + todayCharArray[1]
                + encodedToday[2]
                + todayCharArray[3];

        // Check if the voucherCode date matches
        return encodedTodayString.equals(encodedVoucherDate);
    }

    private void handleRedeemedFailed() {
        DialogHelper.showMessageDialog(caller, R.string.dialog_voucher_error_title,
                R.string.dialog_voucher_error_message, R.string.dialog_okay);
    }

    /**
     * Built lazily on first use and then reused. It maps each digit 0 to 9 to a letter A to J.
     */
    private Map<String, String> getDictionary() {
        if (dictionary == null) {
            dictionary = new HashMap<>();
            dictionary.put("0", "A");
            dictionary.put("1", "B");
            dictionary.put("2", "C");
            dictionary.put("3", "D");
            dictionary.put("4", "E");
            dictionary.put("5", "F");
            dictionary.put("6", "G");
            dictionary.put("7", "H");
            dictionary.put("8", "I");
            dictionary.put("9", "J");
        }
        return dictionary;
    }
}
