/*
 * Runs a background loop that turns the newest text handed in from another thread into a card
 * bitmap and gives it to the editor activity. Callers post text with notifyNewTextAvailable. The
 * loop takes that text and clears it under the lock, so several texts posted while one card
 * renders collapse into the latest. The loop keeps checking until setRunning(false) is called.
 */
package com.quadatra.alarm.reminderAlertv1.cards;

import android.graphics.Bitmap;

import com.quadatra.alarm.reminderAlertv1.CardEditorActivity;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class CardEditorWatcherThread extends Thread {

    private volatile String tempText;
    private volatile boolean running;
    private Lock lock;
    private CardEditorActivity activity;
    private CardTemplate template;
    private Bitmap cardBitmap;

    public CardEditorWatcherThread(CardEditorActivity activity, CardTemplate template) {
        running = true;
        lock = new ReentrantLock();

        this.activity = activity;
        this.template = template;
    }

    @Override
    public void run() {
        super.run();
        while (running) {
            if (tempText != null) {
                lock.lock();
                String message = tempText;
                // Clearing the slot while still holding the lock means text posted after this
                // point stays for the next pass instead of being overwritten as handled.
                tempText = null;
                lock.unlock();

                generateCard(message);
                activity.refreshCardImage(cardBitmap);
            }
        }
    }

    public void notifyNewTextAvailable(String tempText) {
        lock.lock();
        this.tempText = tempText;
        lock.unlock();
    }

    private void generateCard(String text) {
        cardBitmap = CardGenerator.instance.generateCard(text, template);
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

}
