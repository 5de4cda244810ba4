/*
 * Shows a running or paused countdown for the database entry keyed by baseTime in a TextView, with
 * a status icon in an ImageView. The constructor and refresh load the entry through ScheduleDao,
 * format it with updateTimerText, and create an UpdateThread that is started only while the
 * entry's countdown offset is positive. That thread runs CountdownRunnable, which reloads the
 * entry once a second and posts view tasks to the supplied Handler, so views change on the
 * handler's thread. baseTime and showPlaceholder are shared with the worker, and stopWorker ends
 * the loop.
 */
package app.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Handler;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import gmin.app.reservations.ts.free.R;

import java.util.Calendar;

public class CountdownDisplay{
    /**
     * Read by the worker loop on every pass, so refreshing to a new base time redirects a thread
     * that is already running.
     */
    long baseTime;
    boolean showPlaceholder;
    /**
     * Null until startWorker runs and again after stopWorker. A finished Thread cannot be
     * restarted, so refresh creates a new one when it finds null.
     */
    UpdateThread worker;

    public CountdownDisplay(Activity activity, DatabaseHelper dbHelper,
                            Handler handler, ImageView imageView, TextView
                                    visibleCounterRef, long baseTime, boolean
                                    showPlaceholder){
        this.baseTime = baseTime;
        this.showPlaceholder = showPlaceholder;

        ContentValues values = ScheduleDao.getEntryValues(baseTime, activity,
                dbHelper);

        // With no entry, the constructor leaves worker null and touches no views; a later refresh
        // creates the worker if an entry appears.
        if((values == null) || (values.size() == 0))
            return;

        startWorker(activity, dbHelper, handler, imageView, visibleCounterRef);

        refresh(activity, dbHelper, handler, imageView, visibleCounterRef,
                this.baseTime, this.showPlaceholder);
    }

    private void startWorker(Activity activity, DatabaseHelper dbHelper,
                             Handler handler, ImageView imageView, TextView visibleCounterRef){

        // Only creates the thread; refresh starts it when the countdown offset is positive.
        worker = new UpdateThread(new CountdownRunnable(this, activity, dbHelper, handler,
                visibleCounterRef, imageView));
    }

    void updateStatusIcon(Activity activity,ImageView imageView,
                          TextView visibleCounterRef, boolean active){

        // With no icon view, the method returns before recoloring the text. Inactive uses the
        // today icon with mWhite; active uses the timer icon with mHighlighted.
        if(imageView == null)
            return;

        int imgRes;

        if(!active){
            imgRes = R.drawable.ic_menu_today;
            visibleCounterRef.setTextColor(
                    ThemeUtils.resolveThemeColor(activity,R.attr.mWhite));
        }else{
            imgRes = R.drawable.ic_menu_timer;
            visibleCounterRef.setTextColor(
                    ThemeUtils.resolveThemeColor(activity,R.attr.mHighlighted));
        }

        imageView.setImageResource(imgRes);
    }

    /**
     * A countDownEndMsTime above zero means counting is running, and the time elapsed since that
     * moment is added to msFromDb. Days and hours appear only when needed, minutes are
     * space-padded and seconds are zero-padded. Example: 90,061,000 ms gives 1 day, 25 % 24 = 1
     * hour, 1 minute and 1 second, shown as "1 : 1 :  1 : 01"; 65,000 ms gives " 1 : 05".
     */
    void updateTimerText(Activity activity, TextView visibleCounterRef, long
            countDownEndMsTime, long msFromDb){

        int days, hours, minutes, seconds;
        String displayTime = "";

        // normal countdown
        if(countDownEndMsTime > 0){
            long nowMsTime = System.currentTimeMillis();
            long diffSinceEnd = nowMsTime - countDownEndMsTime;
            msFromDb += diffSinceEnd;
        }

        long d = msFromDb / (1000 * 60 * 60 * 24);
        days = (int)d;
        if(days > 0){
            displayTime += days + " : ";
        }

        d = msFromDb / (1000 * 60 * 60);
        hours = (int)d % 24;
        // Once days are printed, hours are printed even when zero, so 1 day 0 hours reads "1 : 0 :
        // ..." and no field is skipped.
        if(!displayTime.isEmpty() || (hours > 0)){
            displayTime += String.format("%d",hours) + " : ";
        }

        d = msFromDb / (1000 * 60);
        minutes = (int)d % 60;
        displayTime += String.format("%2d",minutes);

        d = msFromDb / 1000;
        seconds = (int)d % 60;
        displayTime += " : " + String.format("%02d",seconds);

        // set display
        if((countDownEndMsTime == 0)&&(msFromDb == 0)){
            // Reached only when nothing is stored and no countdown runs; showPlaceholder chooses
            // between hiding the view and showing "- : -".
            if(!showPlaceholder)
                visibleCounterRef.setVisibility(View.GONE);
            else{
                visibleCounterRef.setText("- : -");
                visibleCounterRef.setVisibility(View.VISIBLE);
            }
        }else{
            visibleCounterRef.setText(displayTime);
            visibleCounterRef.setVisibility(View.VISIBLE);
        }

        // The fast alpha animation restarts on every call while counting, and clearAnimation stops
        // it once the countdown is paused.
        if(countDownEndMsTime > 0){
            visibleCounterRef.startAnimation(AnimationUtils.loadAnimation(
                    activity,R.anim.fast_alpha_animation));
        }else{
            visibleCounterRef.clearAnimation();
        }

        // counting for more than five minutes ---> short info text
        if((!ProductExpiry.isSubscriptionLapsed(activity))&&
                (countDownEndMsTime > 0) && (msFromDb > 1000 * 60 * 5)){
            // After more than 300,000 ms of running countdown, when isSubscriptionLapsed returns
            // false, the limited-features text replaces the time; the worker reapplies this every
            // second.
            visibleCounterRef.clearAnimation();
            visibleCounterRef.setText(activity.getString(R.string.text_paid_features_limited));
        }
    }

    /*
     * Stops the update thread
     */
    public void stopWorker(){
        // isAlive is false for a thread that was never started, so such a worker stays assigned
        // and refresh can still start it. interrupt wakes the loop from its sleep so it sees
        // stopRequested at once.
        if((worker != null)&&(worker.isAlive())){
            worker.requestStop(true);
            worker.interrupt();
            worker = null;
        }
    }

    /*
     * Refreshes an instance display to a new base time
     */
    public void refresh(Activity activity, DatabaseHelper dbHelper,
                        Handler handler,ImageView imageView,
                            TextView visibleCounterRef,
                        long baseTime, boolean showPlaceholder){

        // The shared fields are set before the lookup, so a running worker follows the new base
        // time even when no entry is found below.
        this.baseTime = baseTime;
        this.showPlaceholder = showPlaceholder;

        ContentValues values = ScheduleDao.getEntryValues(baseTime, activity,
                dbHelper);

        if((values == null) || (values.size() == 0))
            return;

        updateTimerText(activity, visibleCounterRef,
                values.getAsLong(activity.getString(R.string.column_name_countdown_from_ms_time_offset)),
                values.getAsLong(activity.getString(R.string.column_name_ms_time_offset)));

        // Covers the cases where the constructor found no entry or stopWorker cleared the thread.
        if(worker == null)
            startWorker(activity, dbHelper, handler, imageView, visibleCounterRef);

        if(values.getAsLong(activity.getString(R.string.column_name_countdown_from_ms_time_offset)) > 0){
            worker.setActive(true);
            // Starting a thread twice throws IllegalThreadStateException. The exception is
            // swallowed, so repeated refreshes while counting only set the active flag.
            try{
                worker.start();
            }catch(Exception ignored){}
        }else{
            worker.setActive(false);
        }

        // set initial display state
        updateStatusIcon(activity,imageView, visibleCounterRef,
                worker.isActive());
    }

    /**
     * Body of UpdateThread. It holds the views and data sources and hands all view work to the
     * Handler through the nested task classes.
     */
    class CountdownRunnable implements Runnable{
        final CountdownDisplay display;
        final Activity activity;
        final DatabaseHelper dbHelper;
        final Handler handler;
        final TextView timerView;
        final ImageView iconView;

        CountdownRunnable(CountdownDisplay display, Activity activity,
                          DatabaseHelper dbHelper, Handler handler,
                          TextView timerView, ImageView iconView) {
            this.display = display;
            this.activity = activity;
            this.dbHelper = dbHelper;
            this.handler = handler;
            this.timerView = timerView;
            this.iconView = iconView;
        }

        @Override
        public void run() {
            Calendar calNow = Calendar.getInstance();

            // The loop reads the flags of the thread running it, so stopWorker ends it by setting
            // the stop flag.
            UpdateThread self = (UpdateThread) Thread.currentThread();
            while(!self.stopRequested){

                // is worker object active?
                if(self.isActive()){
                    // The entry is re-read every second, so database changes appear without
                    // another refresh call.
                    ContentValues values = ScheduleDao.getEntryValues(
                            display.baseTime,activity, dbHelper);

                    // A missing entry hides the counter. This branch sleeps on its own and skips
                    // the shared sleep below, keeping the rate at one poll per second.
                    if((values == null) || (values.size() == 0)){
                        handler.post(new HideViewTask(this));
                        try{
                            Thread.sleep(1000);
                        }catch(Exception ignored){}
                        continue;
                    }else{
                        handler.post(new RefreshViewTask(this, values));
                    }
                }else{
                    // While paused, the loop keeps running and reposts the inactive icon every
                    // second until stopWorker.
                    handler.post(new ShowIconTask(this));
                }

                // An interrupt from stopWorker lands here; the exception is ignored, and the loop
                // condition then sees stopRequested.
                try{
                    Thread.sleep(1000);
                }catch(Exception ignored){}
            }
        }

        /*
         * Task for updating the countdown timer display
         */
        class RefreshViewTask implements Runnable{
            final CountdownRunnable runnable;
            final ContentValues values;

            RefreshViewTask(CountdownRunnable runnable, ContentValues values) {
                this.runnable = runnable;
                this.values = values;
            }

            @Override
            public void run(){
                // Uses the values captured when the task was posted, while the elapsed time is
                // computed when the task runs.
                runnable.display.updateTimerText(
                        runnable.activity,
                        runnable.timerView,
                        values.getAsLong(runnable.activity.getString(R.string.column_name_countdown_from_ms_time_offset)),
                        values.getAsLong(runnable.activity.getString(R.string.column_name_ms_time_offset))
                );
            }
        }

        /*
         * Task for hiding the timer display
         */
        class HideViewTask implements Runnable{
            final CountdownRunnable runnable;

            HideViewTask(CountdownRunnable runnable) {
                this.runnable = runnable;
            }

            @Override
            public void run(){
                runnable.timerView.setVisibility(View.GONE);
            }
        }

        /*
         * Task for showing the display status icon
         */
        class ShowIconTask implements Runnable{
            final CountdownRunnable runnable;

            ShowIconTask(CountdownRunnable runnable) {
                this.runnable = runnable;
            }

            @Override
            public void run(){
                // Passes false, so icon and text switch to the inactive look; in this class only
                // refresh can pass true.
                runnable.display.updateStatusIcon(
                        runnable.activity,
                        runnable.iconView,
                        runnable.timerView,
                        false
                );
            }
        }
    }

    /**
     * Carries the two flags that the caller's thread writes and CountdownRunnable reads. volatile
     * makes each write visible to the loop without locking.
     */
    class UpdateThread extends Thread{
        /**
         * Once true, the loop exits after its current pass. Nothing resets it, so a stopped worker
         * is discarded.
         */
        volatile boolean stopRequested = false;
        // shows if workers counts down or just waits
        private volatile boolean active = false;

        UpdateThread(Runnable runnable){
            super(runnable);
        }

        public boolean isActive(){
            return active;
        }

        public void requestStop(boolean stop){
            stopRequested = stop;
        }

        public void setActive(boolean active) {
            this.active = active;
        }
    }
}
