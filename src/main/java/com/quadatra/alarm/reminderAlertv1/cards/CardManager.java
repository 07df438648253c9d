/*
 * Keeps the set of card skus the user owns in memory, loaded lazily from SettingsManager's
 * preferences and written back on every unlock. All access to the set goes through synchronized
 * methods, so the lazy first read and an add from another thread cannot interleave. loadOwnedCards
 * refreshes the set and makes CardTemplateCache rebuild its templates, while getAllCardSkus reads
 * those templates to list the skus of real cards.
 */
package com.quadatra.alarm.reminderAlertv1.cards;

import android.app.Activity;
import android.content.SharedPreferences;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.quadatra.alarm.reminderAlertv1.MyApplication;
import com.quadatra.alarm.reminderAlertv1.R;
import com.quadatra.alarm.reminderAlertv1.helper.LH;
import com.quadatra.alarm.reminderAlertv1.helper.SettingsManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Greeting card ownership and the card fonts. Cards bought one by one are kept by sku as a string
 * set in the app's preferences; cards unlocked by a bundle are covered by PremiumManager instead.
 */
public class CardManager {

    /**
     * Created eagerly when the class loads; the private constructor keeps it the only instance.
     */
    public static final CardManager instance = new CardManager();

    private static final String OWNED_CARDS_KEY = "ownedCards";

    /**
     * Asset file names under assets/fonts/, read by CardGenerator.
     */
    public String dateFontName = "Roboto-Bold.ttf";
    public String textFontName = "Roboto-Regular.ttf";

    /**
     * The owned skus in memory; null until first read from the preferences.
     */
    private Set<String> ownedCards;

    private CardManager() {
        // Singleton
    }

    /**
     * Reads the owned skus from the preferences again and drops the loaded templates, so their
     * purchased state is set anew on the next load.
     */
    public synchronized void loadOwnedCards() {
        // Reads before invalidating, so templates loaded afterwards are marked from the new set.
        readOwnedCards();
        CardTemplateCache.instance.invalidate();
        LH.log("owned cards: " + ownedCards);
    }

    public synchronized void saveCardUnlocked(String sku) {
        if (sku == null) {
            return;
        }
        // A save can come before any read, so the set is loaded first and the new sku is added to
        // what is already stored.
        if (ownedCards == null) {
            readOwnedCards();
        }
        ownedCards.add(sku);
        // A new set is handed to the preferences, so the stored one is never the object that later
        // adds change; commit writes synchronously, so the unlock is persisted when this returns.
        getPrefs().edit().putStringSet(OWNED_CARDS_KEY, new HashSet<String>(ownedCards)).commit();
    }

    /**
     * False for a null sku, which placeholder cards have.
     */
    public synchronized boolean isCardUnlocked(String sku) {
        if (sku == null) {
            return false;
        }
        if (ownedCards == null) {
            readOwnedCards();
        }
        return ownedCards.contains(sku);
    }

    /**
     * The skus of all real cards in the templates file, for loading their prices. Empty if the
     * templates cannot be read.
     */
    public Collection<String> getAllCardSkus() {
        List<String> skus = new ArrayList<String>();
        List<CardTemplate> templates = CardTemplateCache.instance.getLoadedCards(MyApplication.applicationContext);
        if (templates == null) {
            return skus;
        }
        for (CardTemplate template : templates) {
            // Dumps and cards without a sku are skipped, and an empty sku counts as none, so only
            // cards with a real sku are listed.
            if (!template.isDump() && template.getSku() != null && !template.getSku().isEmpty()) {
                skus.add(template.getSku());
            }
        }
        return skus;
    }

    /**
     * Explains the card store. The caller records that it was shown (pref
     * "cardStoreInitialDialogShown"), so it appears once.
     */
    public void showInitialCardStoreDialog(Activity activity) {
        // Does nothing for a missing or finishing activity, where a dialog could not be shown.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.card_store_initial_dialog_title)
                .setMessage(R.string.card_store_initial_dialog_message)
                .setPositiveButton(R.string.dialog_okay, (dialog, which) -> dialog.dismiss())
                .show();
    }

    /**
     * Only reads the set: the template cache calls isCardUnlocked while it loads, so the lazy
     * first read must not drop the templates.
     */
    private void readOwnedCards() {
        // getStringSet's result must not be modified, so a copy is kept.
        ownedCards = new HashSet<String>(getPrefs().getStringSet(OWNED_CARDS_KEY, new HashSet<String>()));
    }

    private SharedPreferences getPrefs() {
        return SettingsManager.instance.getPrefs();
    }
}
