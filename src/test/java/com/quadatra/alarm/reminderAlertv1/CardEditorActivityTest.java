/*
 * Opens CardEditorActivity on a free card set up through CardTemplateCache and waits for the
 * bitmaps it renders into the card view. The tests check that typing changes the picture, that
 * sending shares exactly the shown picture as a PNG, and that text taller than the box still
 * renders. Each test gets a new editor from the @Before method and tears it down fully afterwards.
 */
package com.quadatra.alarm.reminderAlertv1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;

import com.quadatra.alarm.reminderAlertv1.cards.CardTemplateCache;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

/** J13: the editor renders typed text into the card (in its watcher thread) and sends the rendered image. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardEditorActivityTest extends AppTestBase {
    private ActivityController<CardEditorActivity> controller;
    private ImageView card;

    @Before
    public void openEditorForAFreeCard() {
        // as the Cards tab leaves it for the first card (free)
        CardTemplateCache.instance.lastSelectedCard = 1;
        CardTemplateCache.instance.currentCardEvent = null;
        CardTemplateCache.instance.actionAfterwards = CardEditorActivity.ActionAfterwards.SEND_RATIONAL;
        // setup() creates, starts and resumes the editor, after which a first card image appears
        // without any typing.
        controller = Robolectric.buildActivity(CardEditorActivity.class).setup();
        card = controller.get().findViewById(R.id.card_editor_image);
    }

    @After
    public void stopTheWatcher() {
        // Runs the lifecycle through to destroy after every test, so no editor outlives its test.
        controller.pause().stop().destroy();
    }

    /** Waits (up to 10 s) until the card shows a bitmap other than the given one. */
    private Bitmap awaitCardOtherThan(Bitmap shown) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Compares bitmap identity, not pixels: any new Bitmap object counts, and passing null
            // accepts the first one shown. The drawable must be a BitmapDrawable.
            if (card.getDrawable() != null && ((BitmapDrawable) card.getDrawable()).getBitmap() != shown) {
                return ((BitmapDrawable) card.getDrawable()).getBitmap();
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no new card image");
    }

    private void type(String text) {
        ((EditText) controller.get().findViewById(R.id.card_editor_text)).setText(text);
    }

    @Test
    public void typedTextIsRenderedIntoTheCard() throws Exception {
        // The first render, before any text is typed.
        Bitmap empty = awaitCardOtherThan(null);
        type("Happy birthday, Dora!");
        Bitmap typed = awaitCardOtherThan(empty);

        // Typing changes the pixels but not the card's width.
        assertEquals(empty.getWidth(), typed.getWidth());
        assertFalse(typed.sameAs(empty));
    }

    @Test
    public void sendingSharesTheRenderedCardAsAnImage() throws Exception {
        awaitCardOtherThan(null);
        type("Happy birthday, Dora!");
        // Waits past the bitmap shown now, so typed is a render made after the text was set.
        Bitmap typed = awaitCardOtherThan(((BitmapDrawable) card.getDrawable()).getBitmap());
        // Clears earlier starts so that the first one found after the click is the chooser.
        shadowOf(app).clearNextStartedActivities();

        controller.get().findViewById(R.id.card_editor_send).performClick();
        Intent chooser = null;
        // Polls up to 500 times, 20 ms apart, for the activity that the send starts.
        for (int i = 0; i < 500 && chooser == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            chooser = shadowOf(app).getNextStartedActivity();
        }

        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image is shared under this content authority, and its last path segment names the
        // file under files/cards.
        assertEquals("com.quadatra.alarm.reminderAlertv1.provider", stream.getAuthority());
        byte[] png = Files.readAllBytes(new File(app.getFilesDir(), "cards/" + stream.getLastPathSegment()).toPath());
        Bitmap sent = BitmapFactory.decodeByteArray(png, 0, png.length);
        // PNG keeps the pixels exactly, so the decoded file equals the rendered bitmap.
        assertTrue(sent.sameAs(typed));
    }

    /** Line spacing alone overflowed the text box, so shrinking the text never ended. */
    @Test
    public void moreLineBreaksThanFitStillRender() throws Exception {
        Bitmap empty = awaitCardOtherThan(null);
        // new char[100] holds 100 NUL chars, which become 100 line breaks before Hi; the test
        // passes once any new bitmap appears, so rendering must finish.
        type(new String(new char[100]).replace('\0', '\n') + "Hi");
        awaitCardOtherThan(empty);
    }
}
