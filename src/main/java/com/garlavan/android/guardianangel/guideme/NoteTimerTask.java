package com.garlavan.android.guardianangel.guideme;

import java.util.TimerTask;

/**
 * Ends the note on screen when its time is up, showing the next queued one on the main thread.
 */
class NoteTimerTask extends TimerTask {
    private final GuideMeActivity activity;

    NoteTimerTask(GuideMeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.showNextNote(false);
            }
        });
    }
}
