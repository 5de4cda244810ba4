/*
 * Shows a popup stopwatch for one schedule entry whose time is stored in the database as a start
 * timestamp and an accumulated total, both in milliseconds. The play/pause button reads the entry
 * fresh, then either folds the running span into the total or stamps a new start, writes the
 * result with ScheduleDao.updateById and redraws. A background TimerThread running a TimerLoop
 * re-reads the entry about once a second and posts redraws while its running flag is set.
 * TimerLoop, TimerTick and the reset classes share the popupView, popupWindow and timer fields, so
 * showTimerPopup must set them before those classes run.
 */
package app.ui;

import gmin.app.reservations.ts.free.R;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.popup.PopupBuilder;

public class CallTimerPopup {
    View popupView;
    PopupWindow popupWindow;
    TimerThread timer;

    /**
     * Picks the icon from a theme attribute: the static play image while paused, the other one
     * while running.
     */
    final void updatePlayIcon(View popupView, boolean isRunning) {
        if (!isRunning) {
            ((ImageView) (popupView.findViewById(R.id.popup_button_play_pause)))
                    .setImageResource(ThemeUtils.resolveThemeResourceId(
                            popupView.getContext(), R.attr.android_play_button_static));
        } else {
            ((ImageView) (popupView.findViewById(R.id.popup_button_play_pause)))
                    .setImageResource(ThemeUtils.resolveThemeResourceId(
                            popupView.getContext(), R.attr.android_play_button));
        }
    }

    final void updateTimeText(View popupView, long startedAt, long timedSeconds) {
        // A start time of 0 or less means paused, so only the stored total counts. The second
        // argument is added to a millisecond span, so it is treated as milliseconds too.
        long elapsed = (startedAt > 0 ? (System.currentTimeMillis() - startedAt) : 0);
        elapsed += timedSeconds;

        int days = (int) (elapsed / (24 * 60 * 60000));
        String timeText = "";

        // Days and hours appear only when they are non-zero or when a larger unit already
        // appeared. Minutes are space-padded to two places and seconds are zero-padded. For
        // example, 125000 ms gives " 2 : 05", and 90061000 ms gives "1 : 1 :  1 : 01".
        if (days > 0) {
            timeText = days + " : ";
        }
        int hours = (int) (elapsed / (60 * 60000));
        if (!timeText.isEmpty() || hours > 0) {
            timeText += String.format("%d", hours % 24);
            timeText += " : ";
        }
        timeText += String.format("%2d", (int) (elapsed / 60000) % 60);
        timeText += " : ";
        timeText += String.format("%02d", (int) (elapsed / 1000) % 60);
        ((TextView) (popupView.findViewById(R.id.popup_timer_counter))).setText(timeText);
        // The hover animation restarts on every redraw while running and is cleared while paused.
        if (startedAt > 0) {
            Animation a =
                    AnimationUtils
                            .loadAnimation(popupView.getContext(), R.anim.hover_time_animation);
            ((TextView) (popupView.findViewById(R.id.popup_timer_counter))).startAnimation(a);
        } else {
            ((TextView) (popupView.findViewById(R.id.popup_timer_counter))).clearAnimation();
        }

        // The counter stays visible and the button usable when ProductExpiry.isSubscriptionLapsed
        // returns true, when the timer is paused, or for the first 300000 ms. Otherwise the
        // counter is replaced by the not_licensed_msg text, and the button is dimmed to 0.7 alpha
        // and disabled.
        if (ProductExpiry.isSubscriptionLapsed(popupView.getContext()) || startedAt <= 0 || elapsed <= 5 * 60000) {

            popupView.findViewById(R.id.popup_timer_counter).setVisibility(View.VISIBLE);
            popupView.findViewById(R.id.popup_timer_msg).setVisibility(View.GONE);
            popupView.findViewById(R.id.popup_button_play_pause).setAlpha(1);
            popupView.findViewById(R.id.popup_button_play_pause).setEnabled(true);
        } else {
            popupView.findViewById(R.id.popup_timer_counter).clearAnimation();
            popupView.findViewById(R.id.popup_timer_counter).setVisibility(View.GONE);
            popupView.findViewById(R.id.popup_timer_msg).setVisibility(View.VISIBLE);
            popupView.findViewById(R.id.popup_button_play_pause).setAlpha((float) 0.7);
            popupView.findViewById(R.id.popup_button_play_pause).setEnabled(false);
        }
    }

    public void showTimerPopup(final Activity activity, View anchorView, DatabaseHelper dbh,
            Handler updateHandler, Handler.Callback callback, final long entryId) {
        // Nothing is shown for an entry that cannot be read or has no columns.
        final ContentValues cv = ScheduleDao.getEntryValues(entryId, activity, dbh);
        if (cv == null || cv.size() == 0)
            return;

        PopupBuilder popupBuilder = new PopupBuilder();
        popupBuilder.inflate( activity, R.layout.popup_timer );
        popupView = popupBuilder.getContentView();
        popupWindow = popupBuilder.getPopupWindow();

        ((TextView) popupView.findViewById(R.id.popup_timer_msg)).setText( activity.getString(R.string.not_licensed_msg ) );
        popupView.findViewById(R.id.popup_timer_msg).setVisibility(View.GONE);

        // The thread is created here but started only once the entry is running, either below or
        // on the first play tap.
        timer = new TimerThread(new TimerLoop(this, entryId, activity, dbh, updateHandler));

        popupView.findViewById(R.id.popup_button_play_pause).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ContentValues readCv = new ContentValues();
                        // The entry is re-read on each tap so that a reset or another write is
                        // seen; a missing entry makes the tap do nothing.
                        readCv = ScheduleDao.getEntryValues(entryId, activity, dbh);
                        if (readCv == null) {
                            return;
                        }
                        long tmStartedAt = 0;
                        long tmAccumulated = 0;
                        if (readCv != null) {
                            tmStartedAt =
                                    readCv.getAsLong(activity.getString(R.string.db_tm_started_at));
                            tmAccumulated =
                                    readCv.getAsLong(activity.getString(R.string.db_tm_accumulated));
                        }
                        long elapsed = 0;
                        if (tmStartedAt > 0) {
                            elapsed = (System.currentTimeMillis() - tmStartedAt);
                        }
                        elapsed += tmAccumulated;

                        // Same limit as in updateTimeText: once a running entry passes 300000 ms
                        // and ProductExpiry.isSubscriptionLapsed is false, the tap is ignored,
                        // which matches the disabled button.
                        if ( !ProductExpiry.isSubscriptionLapsed(activity) && tmStartedAt > 0 && elapsed > 5 * 60000 ) {
                            return;
                        }

                        if ( timer.isRunning()) {
                            try {
                                timer.setRunning(false);
                            } catch( Exception e ) {
                            }

                            // Clearing leaves only the two timer columns in the update. Pausing
                            // folds the running span into the total: for example, a total of 60000
                            // with a start 30000 ms ago becomes 90000, with the start reset to 0.
                            readCv.clear();
                            readCv.put(activity.getString(R.string.db_tm_started_at), 0);
                            readCv.put(activity.getString(R.string.db_tm_accumulated), tmAccumulated
                                    + (System.currentTimeMillis() - tmStartedAt));
                        } else {
                            // Starting keeps the stored total from readCv and stamps the current
                            // time as the new start.
                            readCv.put(activity.getString(R.string.db_tm_started_at),
                                    System.currentTimeMillis());
                            try {
                                timer.setRunning(true);
                            } catch( Exception e ) {
                            }
                            try {
                                // A Thread may be started only once, so start is skipped while the
                                // thread is alive, and any exception from it is dropped.
                                if ( !timer.isAlive() ) {
                                    timer.start();
                                }
                            } catch( Exception e ) {
                            }
                        }
                        ScheduleDao.updateById(entryId, readCv, activity, dbh);
                        updatePlayIcon(popupView, timer.isRunning());
                        // The redraw uses the values just written, not another database read.
                        updateTimeText(popupView, readCv.getAsLong(activity.getString(R.string.db_tm_started_at)),
                                readCv.getAsLong(activity.getString(R.string.db_tm_accumulated)));
                    }
                });

        popupView.findViewById(R.id.popup_button_reset).setOnClickListener(new ResetClickListener(this, activity, entryId, dbh));

        ((TextView) (popupView.findViewById(R.id.popup_timer_counter))).setText("0:00:00 s");

        // Dismissal sets stopped so that TimerLoop leaves its loop after its current sleep. It
        // then posts an empty Message, with arg1 0, to the caller's callback.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                try {
                    if ( timer != null ) {
                        timer.stopped = true;
                    }
                } catch( Exception e ) {
                }
                Handler callbackHandler = new Handler(callback);
                Message m = new Message();
                callbackHandler.sendMessage(m);
            }
        });

        // An entry that is already running when the popup opens resumes ticking straight away.
        if (cv.getAsLong(activity.getString(R.string.db_tm_started_at)) > 0) {
            try {
                timer.setRunning(true);
            } catch( Exception e ) {
            }
            try {
                if ( !timer.isAlive() ) {
                    timer.start();
                }
            } catch( Exception e ) {
            }
        }
        updatePlayIcon(popupView, timer.isRunning());
        updateTimeText(popupView, cv.getAsLong(activity.getString(R.string.db_tm_started_at)),
                cv.getAsLong(activity.getString(R.string.db_tm_accumulated)));

        popupBuilder.show( activity, anchorView, ThemeUtils.getSavedTheme(activity));
    }

    /**
     * Thread whose two flags drive TimerLoop. Setting stopped ends the loop for good. The running
     * flag only decides whether each pass reads the entry and posts a redraw, so a paused thread
     * keeps sleeping in one-second steps.
     */
    class TimerThread extends Thread {
        boolean stopped = false;
        private boolean running = false;

        TimerThread(Runnable runnable) {
            super(runnable);
        }

        public boolean isRunning() {
            return running;
        }

        public void setRunning(boolean running) {
            this.running = running;
        }
    }
}
