package app.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Handler;
import android.view.View;

/**
 * Background loop driving the popup counter. It redraws once a second while the timer runs and
 * exits once stopped is set, the window is gone, or the view is hidden.
 */
class TimerLoop implements Runnable {
    final CallTimerPopup popup;
    final long entryId;
    final Activity activity;
    final DatabaseHelper dbHelper;
    final Handler handler;

    TimerLoop(CallTimerPopup popup, long entryId, Activity activity, DatabaseHelper dbHelper, Handler handler) {
        this.popup = popup;
        this.entryId = entryId;
        this.activity = activity;
        this.dbHelper = dbHelper;
        this.handler = handler;
    }

    @Override
    public void run() {
        while (popup.timer != null && !popup.timer.stopped && popup.popupWindow != null && popup.popupView.getVisibility() == View.VISIBLE ) {
            if ( popup.timer.isRunning()) {
                ContentValues readCv = ScheduleDao.getEntryValues(entryId, activity, dbHelper);
                // The database is read on this thread, but the view update is posted, so handler
                // must belong to the main looper. A missing entry waits for the next pass.
                if (readCv != null && readCv.size() > 0) {
                    handler.post(new TimerTick(this, readCv));
                }
            }
            try {
                Thread.sleep(1000);
            } catch(Exception e) {
            }
        }
    }
}
