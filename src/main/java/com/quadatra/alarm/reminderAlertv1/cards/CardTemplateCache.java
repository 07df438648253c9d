/*
 * Loads the card templates once from the card_templates.json asset and binds its "availableCards"
 * array to CardTemplate objects with Moshi. The list is sorted by id, padded with placeholder
 * cards to a multiple of three, and each entry is marked purchased from CardManager's saved
 * unlocks. The list is kept until invalidate clears it. Lookups by id or sku go through
 * getLoadedCards, so they trigger the load. Public fields also carry editor state.
 */
package com.quadatra.alarm.reminderAlertv1.cards;

import android.content.Context;

import com.quadatra.alarm.reminderAlertv1.CardEditorActivity;
import com.quadatra.alarm.reminderAlertv1.Event.Event;
import com.quadatra.alarm.reminderAlertv1.MyApplication;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CardTemplateCache {

    public static CardTemplateCache instance = new CardTemplateCache();
    private List<CardTemplate> loadedCards;

    private CardTemplateCache() {
        // Singleton
    }

    public int lastSelectedCard = 0;
    public CardEditorActivity.ActionAfterwards actionAfterwards = CardEditorActivity.ActionAfterwards.SEND_RATIONAL;
    public Event currentCardEvent = null;

    /**
     * Ascending by id; Collections.sort is stable, so cards with equal ids keep their file order.
     */
    private void sortById(List<CardTemplate> loadedCards) {
        Collections.sort(loadedCards, new Comparator<CardTemplate>() {
            @Override
            public int compare(CardTemplate lhs, CardTemplate rhs) {
                if (lhs.getId() == rhs.getId()) {
                    return 0;
                } else if (lhs.getId() > rhs.getId()) {
                    return 1;
                } else {
                    return -1;
                }
            }
        });
    }

    /**
     * If binding throws IOException the method returns null and loadedCards stays null, so the
     * next call tries the load again.
     */
    public List<CardTemplate> getLoadedCards(Context context) {
        if (loadedCards == null) {
            JSONArray cardTemplatesRaw = getCardTemplatesRaw(context);
            Moshi moshi = new Moshi.Builder().build();
            Type type = Types.newParameterizedType(List.class, CardTemplate.class);
            JsonAdapter<List<CardTemplate>> adapter = moshi.adapter(type);
            try {
                loadedCards = adapter.fromJson(cardTemplatesRaw.toString());
                sortById(loadedCards);
            } catch (IOException e) {
                return null;
            }
            // fill the last row of three with placeholder cards
            CardTemplate template;
            // Example: 10 cards gives 10 % 3 = 1, so 2 placeholders are added for 12. With 9 cards
            // the result 3 is reset to 0.
            int dumpCards = 3 - (loadedCards.size() % 3);
            if (dumpCards == 3) {
                dumpCards = 0;
            }
            for (int i = 0; i < dumpCards; ++i) {
                template = new CardTemplate();
                template.setDump(true);
                loadedCards.add(template);
            }
            // Runs after padding, so placeholders, whose sku is null, are looked up too.
            for (CardTemplate cardTemplate : loadedCards) {
                cardTemplate.setPurchased(CardManager.instance.isCardUnlocked(cardTemplate.getSku()));
            }
        }
        return loadedCards;
    }

    /**
     * Counts only real cards that are not free.
     */
    public int getCardAmount() {
        int cards = 0;
        for (CardTemplate template : getLoadedCards(MyApplication.applicationContext)) {
            if (!template.isDump() && !template.isAvailableFree()) {
                cards++;
            }
        }
        return cards;
    }

    /**
     * Joins the lines without separators, which JSON allows since raw line breaks only sit between
     * tokens. Any read or parse failure returns null.
     */
    private JSONArray getCardTemplatesRaw(Context context) {
        BufferedReader in = null;
        try {
            StringBuilder buf = new StringBuilder();
            InputStream json = context.getAssets().open("card_templates.json");
            in = new BufferedReader(new InputStreamReader(json, "UTF-8"));

            String str;
            while ((str = in.readLine()) != null) {
                buf.append(str);
            }

            JSONObject json_data = new JSONObject(buf.toString());
            return json_data.getJSONArray("availableCards");
        } catch (Exception e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    // ignored
                }
            }
        }
    }

    /**
     * With no match it returns the first card, the lowest id after sorting.
     */
    public CardTemplate getCardTemplateById(int id, Context context) {
        for (CardTemplate template : getLoadedCards(context)) {
            if (template.getId() == id) {
                return template;
            }
        }
        return loadedCards.get(0);
    }

    /**
     * Same first-card fallback as the id lookup when no sku matches.
     */
    public CardTemplate getCardTemplateBySku(String sku, Context context) {
        for (CardTemplate template : getLoadedCards(context)) {
            if (template.getSku().equals(sku)) {
                return template;
            }
        }
        return loadedCards.get(0);
    }

    /**
     * The next access reloads the file and re-reads the saved unlocks.
     */
    public void invalidate() {
        loadedCards = null;
    }

}
