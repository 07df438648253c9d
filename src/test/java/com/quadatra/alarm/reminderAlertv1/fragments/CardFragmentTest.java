/*
 * Drives the card screens through Robolectric: the cards tab of MainActivity, the card store
 * opened from an event's detail screen, and a card that is not free. After each action the main
 * looper is idled so that posted work runs before the assertions read views or dialogs. Results
 * are read from shared singletons: SettingsManager.instance preferences,
 * CardTemplateCache.instance (which holds the chosen card and event), CardManager.instance for
 * owned cards, and PremiumDialog.instance. Fresh events, dates and the app context come from
 * AppTestBase through saveBirthday, inDays and app.
 */
package com.quadatra.alarm.reminderAlertv1.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.quadatra.alarm.reminderAlertv1.AppTestBase;
import com.quadatra.alarm.reminderAlertv1.CardEditorActivity;
import com.quadatra.alarm.reminderAlertv1.CardStoreActivity;
import com.quadatra.alarm.reminderAlertv1.EventDetailActivity;
import com.quadatra.alarm.reminderAlertv1.MainActivity;
import com.quadatra.alarm.reminderAlertv1.R;
import com.quadatra.alarm.reminderAlertv1.cards.CardManager;
import com.quadatra.alarm.reminderAlertv1.cards.CardTemplateCache;
import com.quadatra.alarm.reminderAlertv1.helper.SettingsManager;
import com.quadatra.alarm.reminderAlertv1.helper.dialogs.PremiumDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** J13: the Cards tab, the card store from the detail screen, and locked cards (billing never connects). */
public class CardFragmentTest extends AppTestBase {

    /**
     * setup() takes the activity through create, start and resume. The bottom navigation then
     * switches to the cards item, and idling lets that switch finish so card_list exists before it
     * is looked up.
     */
    private RecyclerView openCardsTab() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.navigation_cards);
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(R.id.card_list);
    }

    @Test
    public void cardsTabListsTheTemplatesWithSpacing() {
        RecyclerView list = openCardsTab();

        assertEquals(33, list.getAdapter().getItemCount()); // assets/card_templates.json: 33 cards, full rows of 3
        View first = list.getChildAt(0);
        // The left decoration of the first item must be half of R.dimen.spacing; a 16 px spacing,
        // for example, gives 8 px.
        assertEquals(app.getResources().getDimensionPixelSize(R.dimen.spacing) / 2, list.getLayoutManager().getLeftDecorationWidth(first));
        assertEquals(View.VISIBLE, first.findViewById(R.id.card_list_btn_send).getVisibility()); // a free card
        assertEquals(View.GONE, first.findViewById(R.id.lock_icon).getVisibility());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the store's one-time welcome
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The flag is read with a default of false, so this passes only if showing the welcome
        // wrote true.
        assertTrue(SettingsManager.instance.getPrefs().getBoolean("cardStoreInitialDialogShown", false));
    }

    @Test
    public void sendCardOnTheDetailScreenOpensTheStoreAndTheEditorForTheEvent() {
        // The saved event's id is what the detail screen receives as the "eventId" extra.
        int dora = saveBirthday("Dora", inDays(3, 1990)).getId();
        Activity detail = Robolectric.buildActivity(EventDetailActivity.class,
                new Intent(app, EventDetailActivity.class).putExtra("eventId", dora)).setup().get();
        // Empties the queue of started activities, so the next read returns the activity started
        // by the send-card click.
        shadowOf(app).clearNextStartedActivities();
        detail.findViewById(R.id.contact_info_fab).performClick();
        // The FAB opens a dialog; its send-card entry is what starts the store.
        ShadowDialog.getLatestDialog().findViewById(R.id.bs_contact_info_send_card).performClick();
        Intent storeIntent = shadowOf(detail).getNextStartedActivity();
        assertEquals(CardStoreActivity.class.getName(), storeIntent.getComponent().getClassName());

        // Building the store from the captured intent keeps its extras, which is how it knows the
        // event.
        Activity store = Robolectric.buildActivity(CardStoreActivity.class, storeIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The toolbar subtitle shows the event's name, which proves the event reached the store.
        assertEquals("Dora", ((Toolbar) store.findViewById(R.id.toolbar)).getSubtitle().toString());
        ((RecyclerView) store.findViewById(R.id.card_list)).getChildAt(1).performClick();

        // Clicking a card starts the editor and finishes the store.
        assertEquals(CardEditorActivity.class.getName(), shadowOf(store).getNextStartedActivity().getComponent().getClassName());
        assertTrue(store.isFinishing());
        // The editor is never built here, so the chosen card and event are checked where the store
        // leaves them, in CardTemplateCache.instance.
        assertEquals(2, CardTemplateCache.instance.lastSelectedCard);
        assertEquals(dora, CardTemplateCache.instance.currentCardEvent.getId());
    }

    @Test
    public void lockedCardLeadsToThePremiumDialogForCardsAndStaysLocked() {
        CardManager.instance.loadOwnedCards(); // owned cards as this test's fresh preferences hold them
        RecyclerView list = openCardsTab();
        list.scrollToPosition(6); // card_cake, the first card that is not free
        // Idling lets the scroll lay out position 6; without it findViewHolderForAdapterPosition
        // could return null.
        shadowOf(Looper.getMainLooper()).idle();
        View locked = list.findViewHolderForAdapterPosition(6).itemView;
        assertEquals(View.VISIBLE, locked.findViewById(R.id.lock_icon).getVisibility());
        // Emptied here so that the final assertNull proves the second click started nothing.
        shadowOf(app).clearNextStartedActivities();

        // The first click opens a preview dialog, and its card_preview_btn leads on to the premium
        // dialog.
        locked.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.card_preview_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PremiumDialog.instance.isShown());
        // The preview dialog stays in the shown list, so the loop keeps the last showing dialog
        // that has the cards product button. If none matches, premium stays null and the next line
        // throws NullPointerException.
        Dialog premium = null;
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown.isShowing() && shown.findViewById(R.id.premium_dialog_product_cards) != null) {
                premium = shown;
            }
        }
        assertTrue(((RadioButton) premium.findViewById(R.id.premium_dialog_product_cards)).isChecked());
        // With billing never connecting, buying completes no purchase.
        premium.findViewById(R.id.premium_dialog_btn_buy).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Both the manager and the cached template at index 6 must still report the card as
        // locked.
        assertFalse(CardManager.instance.isCardUnlocked("card_cake"));
        assertFalse(CardTemplateCache.instance.getLoadedCards(app).get(6).isUnlocked());
        locked.performClick();
        assertNull(shadowOf(app).getNextStartedActivity()); // the preview again, not the editor
    }
}
