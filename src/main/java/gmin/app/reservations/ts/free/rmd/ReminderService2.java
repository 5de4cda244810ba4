/*
 * Keeps reminder alarms in step from a background IntentService. On API 26 and up, each intent
 * first registers the reminder channel and puts the service in the foreground. Only the action
 * "AT" then does work: it holds the static wake lock, starts a ReminderSyncThread and polls it
 * until it ends or five minutes pass, then drops the lock. The thread stops at once when the
 * reminder table has no row found. Otherwise it has AlarmScheduler re-arm the next alarms and then
 * fire those now due.
 */
package gmin.app.reservations.ts.free.rmd;

import app.power.AlarmPermission;

import app.ui.DatabaseHelper;

import app.reminder.AlarmScheduler;

import app.compat.ChannelFactory;
import app.compat.ChannelInitializer;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import gmin.app.reservations.ts.free.R;
	/* 
	 * Foreground service that synchronizes the reminders when started with the action "AT".
	 */
	public class ReminderService2 extends IntentService {
		Context context;
		ReminderSyncThread syncThread;
		
		/**
		 * Static, so the static acquire and release helpers and every service instance share one
		 * lock. It is null whenever no lock is held through these helpers.
		 */
		private static PowerManager.WakeLock wakeLock = null;
		private final IntentFilter filter = new IntentFilter();
		
		public ReminderService2() {
			super("XTRH2");
			filter.addAction("ST");
			filter.addAction("RM");
			
		}
		public static String getWakeLockTag(){
			return "hr2:lt:WL7A43k93aU2";
		}
		
		public static void releaseWakeLock(Context context){
			if (wakeLock != null && wakeLock.isHeld()){
				new AlarmPermission().release(context, wakeLock);
				wakeLock = null;
			}
		}
		/**
		 * Returns early while a lock is held, so a second call keeps the existing lock rather than
		 * replacing it.
		 */
		public static void acquireWakeLock(Context context){
			if (wakeLock != null && wakeLock.isHeld()){
				return;
			}
			wakeLock = new AlarmPermission().acquire(context, ReminderService2.getWakeLockTag());
		}
		
		/**
		 * Runs the same sync as "AT" on the calling thread, blocking for up to five minutes, but
		 * without taking the wake lock. It needs context set, through the Context constructor or
		 * onCreate.
		 */
		public void runSync(){
			syncAndWait();
		}

		public ReminderService2(Context context) {
			super("XTRH2");
			this.context = context;
		}
		@Override
		public void onCreate() {
			super.onCreate();
			context = this.getApplicationContext();
		}
		@Override
		public void onDestroy() {
			// Drops a lock that is still held, so the static field does not keep a held lock once
			// the service ends.
			if (context != null && wakeLock != null && wakeLock.isHeld()){
				new AlarmPermission().release(context, wakeLock);
				wakeLock = null;
			}
			super.onDestroy();
		}
		@Override
		protected void onHandleIntent(Intent intent) {
          String actionName = intent.getAction();
          intent.getStringExtra("notificationId");
          String receiverName = getString(R.string.rmd_channel_id);
          
          if (android.os.Build.VERSION.SDK_INT >= 26) {
            ChannelInitializer.init();

            NotificationChannel channel = ChannelFactory.create(receiverName, this.getString(R.string.rmd_channel_name), 0);
            channel.setShowBadge(false);
            channel.setSound(null, (new AudioAttributes.Builder()).setUsage(5).setContentType(2).build());
            NotificationManagerCompat.from(context).createNotificationChannel(channel);
            
            Notification notification = new NotificationCompat.Builder(context, receiverName).setContentTitle(this.getString(R.string.app_name)).setSmallIcon(R.drawable.ic_stat_reminder).setLargeIcon(
                BitmapFactory.decodeResource(getResources(), R.drawable.rmd_notification_large)).setSound(null, 5).setPriority(-2).setAutoCancel(true).setContentText(
                    this.getString(R.string.rmd_reminders_running).replace(":", "")).build();
            int notificationId = 1000;
            
            // startForeground runs before the action check, so an intent with a null or unknown
            // action still shows the notification with id 1000.
            this.startForeground(notificationId, notification); 
          }
			if (actionName==null){
				return;
			}
			
			//Sync triggered by the system alarm
			if (actionName.equals("AT")){
				ReminderService2.acquireWakeLock(context);
				syncAndWait();
				ReminderService2.releaseWakeLock(context);
			}
		}
		/**
		 * The loop checks isAlive against a limit of 5 * 60 * 1000 = 300000 ms. After that it
		 * returns while the thread may still be running, so the caller's release can come before
		 * the thread ends.
		 */
		private void syncAndWait(){
			syncThread = new ReminderSyncThread(context);
			syncThread.start();
			long startTime = System.currentTimeMillis();
			// Wait at most 5 minutes for the sync thread
			while (syncThread.isAlive() && System.currentTimeMillis()-startTime<5*60*1000){}
		}
		
		static class ReminderSyncThread extends Thread{
			Context context;
			public ReminderSyncThread(Context context){
				this.context = context;
			}
			@Override
			public void run() {
				super.run();
				DatabaseHelper dh = new DatabaseHelper(context);
				// With no row, the helper is closed and neither scheduling step runs.
				if (!hasRecords(context, dh)){
					dh.close();
					return;
				}
				// Re-arms from the records as they are: rebuilding them (rescheduleAll) would drop
				// the due records before runDueAlarms could fire them.
				(new AlarmScheduler()).scheduleNextAlarms(context, dh);
				dh.close();
				(new AlarmScheduler()).runDueAlarms(context);
			}
			
		}
		/**
		 * The query is limited to "1", so the count is 0 or 1. Any exception, such as a missing
		 * table, counts as no records.
		 */
		private static boolean hasRecords(Context context, DatabaseHelper dh){
			String reminderTable = context.getResources().getString(R.string.rmd_table);
			try{
				Cursor c = null;
				c = dh.getWritableDatabase().query(reminderTable, new String[] {context.getString(R.string.rmd_col_entry_id)}, "", new String[] {}, "", "", "", "1");
				int count = c.getCount();
				c.close();
				if (count==1){
					return true;
				}
			}catch(Exception ex){};
			
			return false;
		}
	}
