/*
 * Maps two-letter country codes to international calling codes held in a lazily built map, and
 * answers locale and preference questions about translation. The map is created on the first
 * lookup through getPhoneCountryCodes. The static language checks read the device's default locale
 * language, and the translation-help flag lives in the shared preferences exposed by
 * SettingsManager.instance.
 */
package com.quadatra.alarm.reminderAlertv1.helper;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CountryHelper {

    /**
     * Shared instance created at class load; the map itself waits until the first lookup.
     */
    public static CountryHelper instance = new CountryHelper();

    private Map<String, String> phoneCountryCodes;

    private Map<String, String> getPhoneCountryCodes()
    {
        if(phoneCountryCodes == null)
        {
            initializeCountryCodesMap();
        }

        return phoneCountryCodes;
    }

    /**
     * Exact, case-sensitive key match: "DE" gives "49", while "de", null or an unlisted country
     * give "". Returned codes are digits with no leading plus.
     */
    public String getPhoneCountryCode(String countryCode)
    {
        if(getPhoneCountryCodes().containsKey(countryCode))
        {
            return getPhoneCountryCodes().get(countryCode);
        }

        return "";
    }

    private void initializeCountryCodesMap()
    {

        phoneCountryCodes = new HashMap<>();
        phoneCountryCodes.put("AD", "376");
        phoneCountryCodes.put("AT", "43");
        phoneCountryCodes.put("BE", "32");
        phoneCountryCodes.put("BA", "387");
        phoneCountryCodes.put("HR", "385");
        phoneCountryCodes.put("CZ", "420");
        phoneCountryCodes.put("DK", "45");
        phoneCountryCodes.put("EE", "372");
        phoneCountryCodes.put("FI", "358");
        phoneCountryCodes.put("FR", "33");
        phoneCountryCodes.put("DE", "49");
        phoneCountryCodes.put("GI", "350");
        phoneCountryCodes.put("GR", "30");
        phoneCountryCodes.put("HU", "36");
        phoneCountryCodes.put("IE", "353");
        phoneCountryCodes.put("IT", "39");
        phoneCountryCodes.put("LV", "371");
        phoneCountryCodes.put("ME", "382");
        phoneCountryCodes.put("NL", "31");
        phoneCountryCodes.put("NO", "47");
        phoneCountryCodes.put("PL", "48");
        phoneCountryCodes.put("PT", "351");
        phoneCountryCodes.put("RU", "7");
        phoneCountryCodes.put("SK", "421");
        phoneCountryCodes.put("SI", "386");
        phoneCountryCodes.put("ES", "34");
        phoneCountryCodes.put("SE", "46");
        phoneCountryCodes.put("CH", "41");
    }


    public static boolean isUserLanguageSupported()
    {
        // Compared against Locale.getLanguage, so the region is ignored: "pt_BR" counts as
        // supported through "pt".
        List<String> supportedLanguages = new ArrayList<>();
        supportedLanguages.add("en");
        supportedLanguages.add("de");
        supportedLanguages.add("fr");
        supportedLanguages.add("it");
        supportedLanguages.add("hu");
        supportedLanguages.add("hr");
        supportedLanguages.add("es");
        supportedLanguages.add("pt");
        return supportedLanguages.contains(Locale.getDefault().getLanguage());
    }

    public static boolean isUserLanguageTranslationPerfect()
    {
        // A stricter subset of the supported languages above.
        List<String> perfectestLanguages= new ArrayList<>();
        perfectestLanguages.add("en");
        perfectestLanguages.add("de");
        return perfectestLanguages.contains(Locale.getDefault().getLanguage());
    }


    public static boolean askedForTranslationHelp()
    {
        // False until saveAskedForTranslationHelp has stored true; nothing here resets it.
        return SettingsManager.instance.getPrefs().getBoolean("askedForTranslationHelp", false);
    }

    public static boolean saveAskedForTranslationHelp()
    {
        SharedPreferences.Editor e = SettingsManager.instance.getPrefs().edit();
        e.putBoolean("askedForTranslationHelp", true);
        // commit writes synchronously and reports whether the write succeeded.
        return e.commit();
    }
}
