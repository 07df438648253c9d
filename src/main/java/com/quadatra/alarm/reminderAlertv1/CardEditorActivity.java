/*
 * Edits and sends one card from the store. onCreate checks the card selected in CardTemplateCache
 * and ends the screen if it cannot be used. Each text change goes to a background renderer, which
 * sends finished bitmaps back through refreshCardImage. The send button renders the final text on
 * a thread of its own, writes it to a file and passes the path to the share sheet. The renderer
 * runs only between onResume and onPause and is stopped while a send runs. The watcherThread and
 * sending fields are only read and written on the UI thread.
 */
package com.quadatra.alarm.reminderAlertv1;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Lifecycle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quadatra.alarm.reminderAlertv1.cards.CardEditorWatcherThread;
import com.quadatra.alarm.reminderAlertv1.cards.CardGenerator;
import com.quadatra.alarm.reminderAlertv1.cards.CardTemplate;
import com.quadatra.alarm.reminderAlertv1.cards.CardTemplateCache;
import com.quadatra.alarm.reminderAlertv1.cards.KeyDetectingEditText;
import com.quadatra.alarm.reminderAlertv1.fragments.CardFragment;
import com.quadatra.alarm.reminderAlertv1.helper.AnalyticsHelper;
import com.quadatra.alarm.reminderAlertv1.helper.FileHelper;
import com.quadatra.alarm.reminderAlertv1.helper.LH;
import com.quadatra.alarm.reminderAlertv1.helper.SettingsManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Writes the user's text onto the greeting card chosen in the store
 * (CardTemplateCache.lastSelectedCard) and sends the result as a PNG through the share sheet. A
 * CardEditorWatcherThread renders the card in the background after each text change.
 */
public class CardEditorActivity extends AppCompatActivity {

    /**
     * What happens with the finished card. SEND_RATIONAL hands it to the system share sheet, so
     * the user picks the app to send it with.
     */
    public enum ActionAfterwards {
        SEND_RATIONAL
    }

    private static final String CARD_FOLDER = "cards";
    /**
     * One fixed file name, so each send overwrites the previous card instead of collecting files.
     */
    private static final String CARD_FILE_NAME = "greeting_card.png";
    private static final String CARD_MIME_TYPE = "image/png";
    /**
     * How long sending waits for a render still running in the watcher thread.
     */
    private static final long WATCHER_STOP_TIMEOUT = 2000;

    private CardTemplate cardTemplate;
    /**
     * Null while the screen is paused, while a send runs, or when no usable card was found; a null
     * here means text changes are not forwarded.
     */
    private CardEditorWatcherThread watcherThread;
    private ImageView cardImage;
    private KeyDetectingEditText cardText;
    private TextView charactersLeft;
    private Button sendButton;
    private FirebaseAnalytics analytics;
    /**
     * True from a tap on send until onCardSaved runs; it blocks a second send that would render
     * and write the same file at the same time.
     */
    private boolean sending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_editor);

        // Only cards the user may use are edited; the store opens the editor for unlocked cards.
        cardTemplate = findSelectedCard();
        // A dump card or a locked one ends the screen the same way as a missing one. The return
        // skips all view setup, so the later callbacks must cope with the views and analytics
        // never being set.
        if (cardTemplate == null || cardTemplate.isDump() || !cardTemplate.isUnlocked()) {
            LH.log("card editor: no usable card selected");
            finish();
            return;
        }

        analytics = FirebaseAnalytics.getInstance(this);
        initializeToolbar();
        initializeViews();

        AnalyticsHelper.logCardEditorOpened(analytics, cardTemplate.getSku(), CardTemplateCache.instance.actionAfterwards);
    }

    /**
     * Returns null when no cards are loaded, so onCreate treats an empty cache like a missing
     * selection instead of looking up the last selected id.
     */
    private CardTemplate findSelectedCard() {
        List<CardTemplate> cards = CardTemplateCache.instance.getLoadedCards(this);
        if (cards == null || cards.isEmpty()) {
            return null;
        }
        return CardTemplateCache.instance.getCardTemplateById(CardTemplateCache.instance.lastSelectedCard, this);
    }

    private void initializeToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.card_editor_title);
        // The person the card is for, when the store was opened from an event's detail page.
        if (CardTemplateCache.instance.currentCardEvent != null) {
            toolbar.setSubtitle(CardTemplateCache.instance.currentCardEvent.getName());
        }
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        SettingsManager.instance.colorActivityWithAppColor(this, toolbar);
    }

    private void initializeViews() {
        cardImage = findViewById(R.id.card_editor_image);
        cardText = findViewById(R.id.card_editor_text);
        charactersLeft = findViewById(R.id.card_editor_characters_left);
        sendButton = findViewById(R.id.card_editor_send);

        // A limit of zero or less means no length filter, and the counter is hidden because it
        // would always show 0.
        if (cardTemplate.getMaxCharacters() > 0) {
            cardText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(cardTemplate.getMaxCharacters())});
        } else {
            charactersLeft.setVisibility(View.GONE);
        }
        // Sets the counter before the first key press, e.g. a limit of 120 with empty text shows
        // 120.
        updateCharactersLeft();

        cardText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateCharactersLeft();
                // When the renderer is stopped the change is not queued. startWatcher sends the
                // whole current text when it starts again, so no edit is lost.
                if (watcherThread != null) {
                    watcherThread.notifyNewTextAvailable(s.toString());
                }
            }
        });
        // Back closing the keyboard also ends editing, so the whole card is seen without a cursor.
        cardText.setKeyImeChangeListener((keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                cardText.clearFocus();
            }
        });

        sendButton.setOnClickListener(v -> sendCard());
    }

    /**
     * Clamped at zero for text that was already longer than the limit; e.g. limit 120 and 100
     * characters shows 20.
     */
    private void updateCharactersLeft() {
        int left = cardTemplate.getMaxCharacters() - getCardText().length();
        charactersLeft.setText(String.format(getString(R.string.card_editor_characters_left), Math.max(0, left)));
    }

    private String getCardText() {
        return cardText.getText() == null ? "" : cardText.getText().toString();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (cardTemplate != null) {
            startWatcher();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopWatcher();
    }

    /**
     * The renderer runs only while the screen is in front; each start draws the current text once.
     */
    private void startWatcher() {
        // Guards against a second renderer when onResume and onCardSaved both try to start one.
        if (watcherThread != null) {
            return;
        }
        watcherThread = new CardEditorWatcherThread(this, cardTemplate);
        // Never keeps the process alive on its own.
        watcherThread.setDaemon(true);
        watcherThread.start();
        // Sent after start so the preview shows the current text at once, including text restored
        // after the screen was recreated.
        watcherThread.notifyNewTextAvailable(getCardText());
    }

    private void stopWatcher() {
        if (watcherThread != null) {
            // Only asks the thread to stop and does not wait for it. Dropping the reference makes
            // the next startWatcher create a fresh thread.
            watcherThread.setRunning(false);
            watcherThread = null;
        }
    }

    /**
     * Called by the watcher thread with each newly rendered card.
     */
    public void refreshCardImage(final Bitmap bitmap) {
        // The watcher calls in from its own thread, and a stopped watcher may still deliver one
        // last bitmap. The check on the UI thread drops bitmaps that arrive after the screen is
        // closing.
        runOnUiThread(() -> {
            if (isFinishing() || isDestroyed() || bitmap == null) {
                return;
            }
            cardImage.setImageBitmap(bitmap);
        });
    }

    /**
     * Renders the final text once more, so the sent card matches the text even if the preview
     * lags behind, saves it and opens the share sheet. CardGenerator is shared, so the watcher is
     * stopped and its current render awaited first.
     */
    private void sendCard() {
        // Ignores further taps until onCardSaved clears the flag; disabling the button also shows
        // this to the user.
        if (sending) {
            return;
        }
        sending = true;
        sendButton.setEnabled(false);

        final String text = getCardText();
        // Kept before stopWatcher clears the field, so the send thread can still wait for that
        // thread's render.
        final CardEditorWatcherThread runningWatcher = watcherThread;
        stopWatcher();

        new Thread(() -> {
            String cardPath = null;
            try {
                if (runningWatcher != null) {
                    // Waits at most WATCHER_STOP_TIMEOUT milliseconds; after that the final render
                    // goes ahead whether or not the watcher has finished.
                    runningWatcher.join(WATCHER_STOP_TIMEOUT);
                }
                // Rendered from the text read when send was tapped, so later typing does not
                // change the card being sent.
                Bitmap card = CardGenerator.instance.generateCard(text, cardTemplate);
                cardPath = saveCard(card);
            } catch (Exception e) {
                LH.log("card not saved: " + e.getMessage());
            }
            final String savedPath = cardPath;
            // Results go back to the UI thread, because the views, the flag and the watcher may
            // only be touched there.
            runOnUiThread(() -> onCardSaved(savedPath));
        }).start();
    }

    private void onCardSaved(String cardPath) {
        // Cleared before the closing check, so the flag never stays set whichever path follows.
        sending = false;
        if (isFinishing() || isDestroyed()) {
            return;
        }
        sendButton.setEnabled(true);
        // Sending stopped the renderer; it runs again only while the screen is in front.
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            startWatcher();
        }

        // Null covers every failure in the send thread; the button is already enabled again so the
        // user can retry.
        if (cardPath == null) {
            Toast.makeText(this, R.string.card_editor_save_failed, Toast.LENGTH_LONG).show();
            return;
        }

        // Set before the share sheet opens, together with the sent-card analytics event.
        CardFragment.tappedInEditorOnSend = true;
        AnalyticsHelper.logCardSent(analytics, cardTemplate.getSku(), CardTemplateCache.instance.actionAfterwards);
        FileHelper.shareFile(this, cardPath, CARD_MIME_TYPE, getString(R.string.card_editor_share_title));
    }

    /**
     * Writes the card as PNG into the app's files (shared through the FileProvider), replacing the
     * card sent before. Returns the file's path.
     */
    private String saveCard(Bitmap card) throws Exception {
        File folder = new File(getFilesDir(), CARD_FOLDER);
        // An existing folder is reused; creating it is tried only when it is missing.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new Exception("no folder " + folder.getPath());
        }
        File cardFile = new File(folder, CARD_FILE_NAME);
        FileOutputStream out = new FileOutputStream(cardFile);
        try {
            // PNG is lossless, so the quality argument of 100 does not change the output.
            if (!card.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                throw new Exception("card not compressed");
            }
            out.flush();
        } finally {
            // Closes the stream even when compressing fails, so a failed send does not leave the
            // file open.
            out.close();
        }
        return cardFile.getAbsolutePath();
    }

    @Override
    protected void onDestroy() {
        // Stops a renderer that is still referenced; it does nothing when the field is already
        // null.
        stopWatcher();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Closes the screen instead of navigating to a parent, so the user returns to
            // whichever screen opened the editor.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
