package app.ui;

import gmin.app.reservations.ts.free.R;

import android.content.ContentValues;
import android.os.Handler;
import android.os.Message;

/**
 * Handles the reset confirmation posted by ConfirmDialogs. On the yes button it pauses the popup's
 * timer, writes 0 to both timer columns of the entry, and redraws the icon and counter at zero.
 * Any other id, such as the no button, does nothing. It reaches the popup, activity, entry and
 * database through the ResetClickListener that created it.
 */
class ResetCallback implements Handler.Callback {
    final ResetClickListener listener;
    ResetCallback(ResetClickListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch( msg.arg1 ) {
            case R.id.confirm_yes: {
                try {
                    // Pausing leaves the thread alive and sleeping, so a later play tap resumes it
                    // without starting a new thread.
                    listener.popup.timer.setRunning(false);
                } catch( Exception e ) {
                }

                ContentValues resetVals = new ContentValues();
                resetVals.put(listener.activity.getString(R.string.db_tm_started_at), 0);
                resetVals.put(listener.activity.getString(R.string.db_tm_accumulated), 0);
                ScheduleDao.updateById(listener.entryId, resetVals, listener.activity,
                        listener.dbHelper);
                listener.popup.updatePlayIcon(listener.popup.popupView, listener.popup.timer.isRunning());
                listener.popup.updateTimeText(listener.popup.popupView, 0, 0);
                break;
            }

            default:
                return false;
        }

        return false;
    }
}
