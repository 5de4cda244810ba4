package app.ui;

import gmin.app.reservations.ts.free.R;

import android.content.ContentValues;

/**
 * Redraws the popup counter from the started-at and accumulated values that TimerLoop read on its
 * own thread. It is posted to TimerLoop's handler, so the view is updated on that handler's
 * thread.
 */
class TimerTick implements Runnable {
    final TimerLoop loop;
    final ContentValues values;
    TimerTick(TimerLoop loop, ContentValues values) {
        this.loop = loop;
        this.values = values;
    }

    @Override
    public void run() {
        loop.popup.updateTimeText(loop.popup.popupView, values.getAsLong(loop.activity.getString(R.string.db_tm_started_at)),
                values.getAsLong(loop.activity.getString(R.string.db_tm_accumulated)));
    }
}
