/*
 * Shows one day's reservation schedule for the selected resource, next to a list of schedule rows
 * whose status is int_rsrc_status_cached; those rows can be placed into free hour slots. The
 * selected date, repeatDays, the static selectedEventId and the static selectedView are shared by
 * every handler and are passed to RefreshHelper.refresh after each change. Popups built with
 * PopupBuilder send their clicks to onAppointmentAction, onFreeSlotAction or onCalendarAction.
 * Those methods write through ScheduleDao or ReservationRepository, then reschedule alarms, save a
 * sync timestamp and refresh. onCreate creates dbHelper, onStart loads settings and repeatDays,
 * onResume rebuilds both views, and onDestroy prunes old reservations before closing the database.
 */
package gmin.app.reservations.ts.free;

import popup.NameLists;
import app.popup.PopupBuilder;

import app.backup.drive.BackupScheduler;
import app.ui.ClickDialogs;
import app.reminder.AlarmScheduler;
import app.reminder.SmsNotifier;
import app.reminder.SmsReminderSender;
import widget.HourSlotButton;

import app.ui.AbsenceLoader;
import app.ui.AdBannerLoader;
import app.ui.AppointmentColorMapper;
import app.ui.ChangeTriggers;
import app.ui.ConfirmDialogs;
import app.ui.ContactDao;
import app.ui.CountdownDisplay;
import app.ui.DatabaseHelper;
import app.ui.EditDialogs;
import app.ui.InterstitialAdTask;
import app.ui.MessageSender;
import app.ui.PanelToggle;
import app.ui.PermissionHelper;
import app.ui.PhoneActions;
import app.ui.PopupMenuHelper;
import app.ui.ProductExpiry;
import app.ui.DurationFormatter;
import app.ui.ReservationPopup;
import app.ui.ReservationRepository;
import app.ui.RowQueries;
import app.ui.ScheduleDao;
import app.ui.SettingsStore;
import app.ui.SyncStateStore;
import app.ui.ThemeUtils;
import app.ui.TimeFormatter;
import app.ui.ToggleImagePanel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdView;

import gmin.app.reservations.ts.free.rmd.RmdAudioService;
import gmin.app.reservations.ts.free.rpt.SelRsvItems4rptDlg;
import gmin.app.reservations.ts.free.srch2.SearchResourceRsv_v2;
import gmin.app.reservations.ts.free.srch2.SearchRsv_v2;
import gmin.app.reservations.ts.free.tdl.ToDoTasksActivity;
import gmin.app.reservations.ts.free.timeline.ActTimeLine;
import gmin.app.reservations.ts.free.vehicles.ActVehiclesList;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * The Range suppression covers the many cursor.getColumnIndex results that are passed straight
 * into cursor getters without a check for -1.
 */
@SuppressLint({ "Range" })
public class CsAppMl21Activity extends ComponentActivity {
	private AdView adView;
	// Created in onCreate when the subscription has not lapsed, or in onResume. onResume enables
	// it, onPause disables it, and a Back press in onKeyDown asks it to show an interstitial
	// before the activity closes.
	InterstitialAdTask adTask;
	// Created on the first call to showAppointmentDetails and reused after that. Every path that
	// closes the detail panel, plus onPause and onDestroy, calls stopWorker so the countdown does
	// not keep running unseen.
	CountdownDisplay countdownDisplay;
	private boolean dialogShown = false;
	// selfActivity and activity both refer to this activity, typed as ComponentActivity and
	// Activity, so that helpers and anonymous inner classes can take whichever type they need.
	private final ComponentActivity selfActivity = this;
	private final Activity activity = this;
	// These two request codes are both sent to DatePickerAct. onActivityResult tells them apart:
	// the time code leads to ScheduleDao.updateEntry and the date code leads to
	// ScheduleDao.moveEntries.
	private final int timeDialogRequestCode;
	private final int dateDialogRequestCode;
	// Captured in onCreate and read again in onStart, so onStart depends on onCreate having
	// already run.
	Intent launchIntent = null;
	OrientationEventListener orientationListener = null;
	// Created when the activity is constructed and shared with RefreshHelper, the ad task, the
	// countdown display and PermissionHelper. It is also used to post the delayed finish in
	// onRequestPermissionsResult.
	Handler handler = new Handler();
	// Static, so the value is shared by every instance of this activity. A value of -1 means no
	// resource is selected. onCreate resets it to -1 through selectAppointment, and each refresh
	// passes it on as the resource filter.
	private static long selectedEventId = 1;
	// Null until onCreate creates it, and closed in onDestroy. Most methods use it without a null
	// check, so they must only run between those two calls.
	private DatabaseHelper dbHelper;
	private SettingsStore settingsStore;
	// Month is zero-based, because it is filled from Calendar.MONTH and fed back into
	// Calendar.set. A value of -1 means no date has been set yet; onCreate replaces it with the
	// intent extras or with today's date.
	int selectedYear = -1;
	int selectedMonth = -1;
	int selectedDay = -1;
	float fontScale = 1.0f;
	// Number of days that one date step covers. onCreate sets a placeholder of 1, onStart replaces
	// it with the stored date interval, the view-mode menu changes it through setRepeatDays, and
	// onDateNavigate uses it to choose between single working-day steps and jumps of this size.
	int repeatDays = -1;
	// Every settings row loaded by SettingsStore.readAllSettings. It is reloaded in onCreate,
	// onStart and setRepeatDays. It is read for the date interval, the summary mode, the working
	// days and the conflict checks, so it must be loaded before any of those run.
	ContentValues settingsValues=null;
	// Set up in onCreate. selectAppointment passes each new resource selection to it and creates a
	// bare instance if it is still null at that point.
	private ToggleImagePanel reminderScheduler;
	// Static carrier between a popup and the action it triggers. Appointment menus store an
	// AppointmentView here and hour popups store an HourSlotButton. The action methods cast it
	// back without looking the view up again, so the popup that sets it must have run first.
	static View selectedView;
	// Filled from the "to_time" extra of a search result only when that extra is non-empty; it is
	// otherwise reset to an empty string.
	String toTime = "";
	// Written by timeSetListener and used as the starting hour and minute when dialog 2 is
	// created.
	static int pickedHour, pickedMinute;
	// The theme id captured in onCreate. onStart and the configuration-screen result compare it
	// with the saved theme and restart the activity when they differ, so that the new theme is
	// applied.
	private static int savedThemeId;

	Handler.Callback deleteCallback;
	Handler.Callback deleteOnlyCallback;

	private TimePickerDialog.OnTimeSetListener timeSetListener;
	private DatePickerDialog.OnDateSetListener dateSetListener;

	// Only sets the request codes and builds the callbacks and listeners. No view or database is
	// touched here, because the layout and dbHelper do not exist until onCreate.
	public CsAppMl21Activity() {
		timeDialogRequestCode = 12927;
		dateDialogRequestCode = 12928;
		// Confirmation handler for mi_appt_delete. It deletes the row behind selectedView and then
		// refreshes the whole day, because the deleted item may also be drawn on the schedule
		// grid.
		deleteCallback=new Handler.Callback(){
			@Override
			public boolean handleMessage(Message msg) {
				boolean isOK=false;
				if(msg.arg1==R.id.confirm_yes){
					isOK=true;
				}
				// Only the confirm_yes button goes on to delete. Any other button returns without
				// changing data.
				if(!isOK){return false;}
				// Depends on selectedView still being the AppointmentView whose menu opened the
				// confirmation dialog.
				CsAppMl21Activity.this.deleteAppointment(((AppointmentView) selectedView).getRecordId());
				RefreshHelper.refresh(CsAppMl21Activity.this.activity, CsAppMl21Activity.this.dbHelper, CsAppMl21Activity.this.settingsStore,
						CsAppMl21Activity.this.handler, CsAppMl21Activity.this.selectedYear, CsAppMl21Activity.this.selectedMonth,
						CsAppMl21Activity.this.selectedDay, CsAppMl21Activity.this.repeatDays, CsAppMl21Activity.selectedEventId);
				return false;
			}
		};

		// Confirmation handler for cache_appt_make_quick_appointment. After deleting the row it
		// removes only that view from the cached list instead of refreshing the whole day.
		deleteOnlyCallback=new Handler.Callback(){
			@Override
			public boolean handleMessage(Message msg) {
				boolean isOK=false;
				if(msg.arg1==R.id.confirm_yes){
					isOK=true;
				}
				if(!isOK){return false;}
				CsAppMl21Activity.this.deleteAppointment(((AppointmentView) CsAppMl21Activity.selectedView).getRecordId());
				// No refresh follows, so only the cached list changes. The day grid is redrawn on
				// the next refresh.
				LinearLayout cacheApptList = (LinearLayout) CsAppMl21Activity.this.findViewById(R.id.pnlApptList);
				cacheApptList.removeView((AppointmentView) CsAppMl21Activity.selectedView);
				return false;
			}
		};
		// Only stores the chosen hour and minute. Nothing is written to the database and no
		// refresh is triggered.
		timeSetListener = new TimePickerDialog.OnTimeSetListener() {
			public void onTimeSet(TimePicker view, int hour, int minute) {
				CsAppMl21Activity.pickedHour = hour;
				CsAppMl21Activity.pickedMinute = minute;
			}
		};
		// Handles date picker dialog 3. It moves the screen to the chosen date, redraws the day
		// and closes the detail panel.
		dateSetListener = new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, int month, int day) {
				// Years outside 1971 to 2100 are ignored and the current date is kept.
				// onDateNavigate applies the same bounds.
				if (year < 1971 || year > 2100) {
					return;
				}
				selectedYear = year;
				selectedMonth = month;
				selectedDay = day;
				RefreshHelper.refresh(CsAppMl21Activity.this.activity, CsAppMl21Activity.this.dbHelper, CsAppMl21Activity.this.settingsStore, CsAppMl21Activity.this.handler,
						CsAppMl21Activity.this.selectedYear, CsAppMl21Activity.this.selectedMonth, CsAppMl21Activity.this.selectedDay, CsAppMl21Activity.this.repeatDays, CsAppMl21Activity.selectedEventId);
				CsAppMl21Activity.this.hideDayPanel();
			}
		};
	}

	// Handles the quick-query submenu; msg.arg1 holds the id of the clicked item. Three of the
	// searches return under int_srch_rsv and the advanced place search returns under
	// int_srch_resr_rvnts. Both request codes are handled in onActivityResult, which takes the
	// date and "to_time" from the result.
	final Handler.Callback cacheMenuCallback=new Handler.Callback(){
		public boolean handleMessage(Message msg) {
			Intent speedQueryIntent;
			switch (msg.arg1) {
				case R.id.menu_quick_srch_rvnts:
					CsAppMl21Activity.this.startActivityForResult(new Intent(CsAppMl21Activity.this, SearchRsv_v2.class),
							CsAppMl21Activity.this.getResources().getInteger(R.integer.int_srch_rsv));
					return true;
				// The two place searches open the same screen and differ only in the "m" extra and
				// in their request codes.
				case R.id.menu_quick_srch_place_special:

					speedQueryIntent = new Intent(CsAppMl21Activity.this, SearchResourceRsv_v2.class );
					speedQueryIntent.putExtra("m", new Integer(2));

					CsAppMl21Activity.this.startActivityForResult(speedQueryIntent,
							CsAppMl21Activity.this.getResources().getInteger(R.integer.int_srch_rsv));
					return true;

				case R.id.menu_quick_srch_place_advanced:
					speedQueryIntent = new Intent(CsAppMl21Activity.this, SearchResourceRsv_v2.class );
					speedQueryIntent.putExtra("m", new Integer(1));

					CsAppMl21Activity.this.startActivityForResult(speedQueryIntent,
							CsAppMl21Activity.this.getResources().getInteger(R.integer.int_srch_resr_rvnts));
					return true;

				case R.id.menu_quick_srch_rvnts_adv:
					speedQueryIntent = new Intent(CsAppMl21Activity.this, SearchRsv_v2.class );
					speedQueryIntent.putExtra("md", SearchRsv_v2.MODE_BY_TEXT );
					CsAppMl21Activity.this.startActivityForResult(speedQueryIntent,
							CsAppMl21Activity.this.getResources().getInteger(R.integer.int_srch_rsv));
					return true;
			}
			// Ids that no case matches are still reported as handled.
			return true;
		}
	};
	// Handles the main options menu built by OptionsMenuBuilder. Most items start another screen.
	// Quick queries opens a nested click dialog that is handled by cacheMenuCallback, and mnuVwDay
	// changes the view span in place.
	final Handler.Callback menuCallback=new Handler.Callback(){
		public boolean handleMessage(Message msg) {
			Intent intent;
			switch (msg.arg1) {
				case R.id.menu_cfg:
					intent = new Intent(CsAppMl21Activity.this, AppConfigActivity.class);
					CsAppMl21Activity.this.startActivityForResult(intent, CsAppMl21Activity.this.getResources().getInteger(R.integer.act_cfg_ind));
					return true;

				case R.id.menu_customers:
					intent = new Intent(CsAppMl21Activity.this, CustomersActivity.class);
					CsAppMl21Activity.this.startActivityForResult(intent, CsAppMl21Activity.this.getResources().getInteger(R.integer.act_customers_ind));
					return true;

				case R.id.menu_task_manager:
					intent = new Intent(CsAppMl21Activity.this, ToDoTasksActivity.class);
					CsAppMl21Activity.this.startActivityForResult(intent, CsAppMl21Activity.this.getResources().getInteger(R.integer.act_todo_ind));
					return true;

				// Passes the date, span and resource that are currently shown, so the report
				// selection starts from what the user is looking at.
				case R.id.menu_report:
					intent = new Intent(CsAppMl21Activity.this.activity, SelRsvItems4rptDlg.class);
					intent.setAction(Intent.ACTION_PICK);
					intent.putExtra("y", CsAppMl21Activity.this.selectedYear);
					intent.putExtra("m", CsAppMl21Activity.this.selectedMonth);
					intent.putExtra("d", CsAppMl21Activity.this.selectedDay);
					intent.putExtra("vd", CsAppMl21Activity.this.repeatDays);
					intent.putExtra("ei", CsAppMl21Activity.selectedEventId);
					CsAppMl21Activity.this.startActivityForResult(intent, 17482);
					return true;

				// The nested dialog is anchored to the date label and offers the four quick-query
				// ids that cacheMenuCallback handles.
				case R.id.menu_quick_queries:
					ClickDialogs.showClickDialog(CsAppMl21Activity.this.activity, CsAppMl21Activity.this.cacheMenuCallback, R.layout.menu_quick_queries, new int[]{
									R.id.menu_quick_srch_rvnts, R.id.menu_quick_srch_place_special, R.id.menu_quick_srch_place_advanced,
									R.id.menu_quick_srch_rvnts_adv},
							CsAppMl21Activity.this.activity.getString(R.string.app_prmt_quick_srch), CsAppMl21Activity.this.findViewById(R.id.btnApptLabel));
					return true;

				// Cycles the span from 7 to 14 to 31 and back to 7 days, with font scales of 1.5,
				// 2.0 and 1.0. For example, vd 7 leads to setRepeatDays(14) and a scale of 1.5.
				// The current span comes from DayScheduleRenderer.getIntSetting rather than from
				// the field. Any value outside the three leaves repeatDays unchanged and writes
				// back the scale that was already stored.
				case R.id.mnuVwDay:
					SharedPreferences prfs=CsAppMl21Activity.this.getSharedPreferences(CsAppMl21Activity.this.getApplicationContext().getPackageName(), MODE_PRIVATE);
					SharedPreferences.Editor editor =prfs.edit();
					float fontScale=prfs.getFloat(getString(R.string.item_font_scale), 1.0f);
					int vd= DayScheduleRenderer.getIntSetting(CsAppMl21Activity.this.activity, CsAppMl21Activity.this.settingsStore);
					// In the first branch, 2 * vd is 14, so the cycle never skips the two-week
					// span.
					if(vd==7){
						CsAppMl21Activity.this.setRepeatDays(2* vd);
						fontScale=1.5f;
					}else{
						if(vd==14){
							CsAppMl21Activity.this.setRepeatDays(31);
							fontScale=2.0f;
						}else{
							if(vd==31){
								CsAppMl21Activity.this.setRepeatDays(7);
								fontScale=1.0f;
							}
						}
					}
					// commit writes synchronously, so the new scale is stored before the refresh
					// below runs.
					editor.putFloat(getString(R.string.item_font_scale), fontScale);
					editor.commit();
					RefreshHelper.refresh(CsAppMl21Activity.this.activity, CsAppMl21Activity.this.dbHelper, CsAppMl21Activity.this.settingsStore, CsAppMl21Activity.this.handler,
							CsAppMl21Activity.this.selectedYear, CsAppMl21Activity.this.selectedMonth, CsAppMl21Activity.this.selectedDay, CsAppMl21Activity.this.repeatDays, CsAppMl21Activity.selectedEventId);
					return true;

					// Opens ActVehiclesList with "md" 0. The int_srch_cres result makes
					// onActivityResult check the current resource selection again.
					case R.id.menu_customers_list:
						intent = new Intent(CsAppMl21Activity.this, ActVehiclesList.class);
						intent.putExtra("md", 0);
						CsAppMl21Activity.this.startActivityForResult(intent, CsAppMl21Activity.this.getResources().getInteger(R.integer.int_srch_cres));
					return true;

				// Started without a request code, so no result comes back to this activity.
				case R.id.mi_mass_message:
					Intent act = new Intent(CsAppMl21Activity.this.activity, MassMessageActivity2.class);
					act.setAction(Intent.ACTION_PICK);
					CsAppMl21Activity.this.startActivity(act);
					return true;
			}
			return true;
		}
	};
	// Resets the appointment detail panel: it clears all six text views, hides the control panel
	// and shows the cached list and the new-appointment button. It is called directly, not posted,
	// so the views change before the caller continues.
	final Runnable clearDetailsRunnable = new Runnable() {
		@Override
		public void run() {
			((TextView) CsAppMl21Activity.this.findViewById(R.id.mnl_list_item_name_cache_inner_top)).setText("");
			((TextView) CsAppMl21Activity.this.findViewById(R.id.mnl_list_item_name_cache_inner_bottom)).setText("");
			((TextView) CsAppMl21Activity.this.findViewById(R.id.cacheAnnotationView)).setText("");
			((TextView) CsAppMl21Activity.this.findViewById(R.id.mnl_list_item_time_cache_inner_bottom_person_name)).setText("");
			((TextView) CsAppMl21Activity.this.findViewById(R.id.mnl_list_item_time_cache_inner_bottom_user_phone)).setText("");
			((TextView) CsAppMl21Activity.this.findViewById(R.id.mnl_list_item_time_cache_inner_top_time)).setText("");
			// Hiding cacheControlApptModeLayout is what onKeyDown checks to decide whether Back
			// should close the panel or leave the activity.
			CsAppMl21Activity.this.findViewById(R.id.cacheControlApptModeLayout).setVisibility(View.GONE);
			CsAppMl21Activity.this.findViewById(R.id.cacheApptLayout).setVisibility(View.VISIBLE);
			CsAppMl21Activity.this.findViewById(R.id.btnApptMakeNew).setVisibility(View.VISIBLE);
		}
	};
	// Maps the repeat-mode setting to a number of days: DAY gives 1, WEEK 7, MONTH 31, YEAR 365
	// and ALWAYS -1, and any other text gives 0. Only onDestroy uses it, to tell
	// deleteOldReservations how far back to keep data. It is separate from the repeatDays field
	// that controls the display span.
	private int getRepeatDays(){
		int repeatDays=0;
		// Read straight from the settings store each time, not from settingsValues, so a change
		// made elsewhere is seen without a reload.
		String value=SettingsStore.querySetting(selfActivity, getString(R.string.kv_key_repeat_mode));
		if (value.equals("DAY")){
			repeatDays=1;
		}else{
			if(value.equals("WEEK")){
				repeatDays=7;
			}else{
				if(value.equals("MONTH")){
					repeatDays=31;
				}else{
					if(value.equals("YEAR")){
						repeatDays=365;
					}else{
						if(value.equals("ALWAYS")){
							repeatDays=-1;
						}
					}
				}
			}
		}
		return repeatDays;
	}
	// Handles the items of the date popup for one day and one resource. The time and move items
	// both open DatePickerAct with "svi" set to the item id and differ only in the request code.
	// The SMS item builds a message for that day's contacts, delete asks for confirmation first,
	// and copy does nothing.
	private void onCalendarAction(int id, final int year, final int month, final int dayOfMonth, long appointmentId){
		Intent intent;
		int requestCode;
		switch (id){
			// "svi" tells DatePickerAct which item opened it. The result is matched on
			// timeDialogRequestCode in onActivityResult.
			case R.id.mi_cal_time:
				intent = new Intent(activity, DatePickerAct.class);
				intent.putExtra("svi", R.id.mi_cal_time);
				intent.putExtra("y", year);
				intent.putExtra("m", month);
				intent.putExtra("d", dayOfMonth);
				intent.putExtra("eid", appointmentId);
				requestCode=timeDialogRequestCode;
				break;
			// Same extras as the time item; only dateDialogRequestCode differs, and that code
			// selects moveEntries when the result comes back.
			case R.id.mi_move:
				intent = new Intent(activity, DatePickerAct.class);
				intent.putExtra("svi", R.id.mi_move);
				intent.putExtra("y", year);
				intent.putExtra("m", month);
				intent.putExtra("d", dayOfMonth);
				intent.putExtra("eid", appointmentId);
				requestCode=dateDialogRequestCode;
				break;
			// Returns before startActivityForResult, so this item has no effect.
			case R.id.mi_appt_copy:
				return;
			// getEmployeeNames returning null means there is nobody to message, so no dialog
			// opens.
			case R.id.mi_appt_sms:
				NameLists enls=ScheduleDao.getEmployeeNames(selfActivity, dbHelper, year, month, dayOfMonth, appointmentId);
                if(enls==null){return;}
				sendSmsReminder(enls, year, month, dayOfMonth);
				return;
			// Only a confirm_yes reply deletes anything. It then removes every entry of that
			// resource on that day.
			case R.id.mi_delete:
				ConfirmDialogs.showConfirmDialog((Button) findViewById(R.id.btnApptLabel), "?", "",
						new Handler.Callback(){
					@Override
					public boolean handleMessage(Message msg) {
						if(msg.arg1!=R.id.confirm_yes){return false;}
						ScheduleDao.deleteEntries(getApplicationContext(), dbHelper, year, month, dayOfMonth, appointmentId);

						// Every write path in this activity ends with rescheduleAll followed by
						// saveTimestamp with mode 2, which keeps the stored alarms matched to the
						// schedule table.
						new AlarmScheduler().rescheduleAll(getApplicationContext(), dbHelper);
						new SyncStateStore().saveTimestamp(selfActivity, System.currentTimeMillis(), 2);
						RefreshHelper.refresh(CsAppMl21Activity.this.activity, CsAppMl21Activity.this.dbHelper, CsAppMl21Activity.this.settingsStore, CsAppMl21Activity.this.handler,
								CsAppMl21Activity.this.selectedYear, CsAppMl21Activity.this.selectedMonth, CsAppMl21Activity.this.selectedDay, CsAppMl21Activity.this.repeatDays, CsAppMl21Activity.selectedEventId);
						return false;
					}
				}, false);
				return;
			default:
				return;
		}
		// Only the time and move items reach this call; every other case returns earlier.
		startActivityForResult(intent, requestCode);
	}
	// Deletes one schedule row by _id and then reschedules alarms and records a sync timestamp.
	private void deleteAppointment(long appointmentId){
		// Started before the delete, while the row still exists. After the delete the id would no
		// longer match any row.
		SmsNotifier.startSmsService(appointmentId, 2, activity, dbHelper);
		String tableName = getApplicationContext().getResources().getString(R.string.tbl_schedule_name);
		ContentValues values = new ContentValues();
		dbHelper.getWritableDatabase().setVersion(1);
		dbHelper.getWritableDatabase().setLocale(Locale.getDefault());
		dbHelper.getWritableDatabase().setLockingEnabled(true);
		// Matches the primary key only, so at most one row is removed. An id that matches nothing
		// deletes nothing, and the alarm rescheduling still runs.
		String whereClause = "_id = ?";
		String whereArgs[] = {"" + appointmentId};
		dbHelper.getWritableDatabase().delete(tableName, whereClause, whereArgs);

		// rescheduleAll rebuilds the alarms from the table after the delete, so an alarm for the
		// removed row is not kept.
		new AlarmScheduler().rescheduleAll(getApplicationContext(), dbHelper);
		new SyncStateStore().saveTimestamp(selfActivity, System.currentTimeMillis(), 2);
	}
	// Deletes every schedule row at the exact year, month, day, hour and minute. The where clause
	// has no resource column, so rows of every resource at that minute are removed. It always
	// returns true.
	private boolean deleteAppointmentsAt(int year, int month, int day, int hour, int minute){
		String col_year = getApplicationContext().getResources().getString(R.string.tbl_schedule_field_year);
		String col_month = getApplicationContext().getResources().getString(R.string.tbl_schedule_field_month);
		String col_day = getApplicationContext().getResources().getString(R.string.tbl_schedule_field_day);
		String col_hour = getApplicationContext().getResources().getString(R.string.tbl_schedule_field_hour);
		String col_minute = getApplicationContext().getResources().getString(R.string.tbl_schedule_field_minute);
		String whereArgs[] = {"" + year, "" + month, "" + day, "" + hour, "" + minute};
		String table_name = getApplicationContext().getResources().getString(R.string.tbl_schedule_name);
		// Each column is compared with a bound argument, and the numbers are turned into strings
		// first, as the SQLiteDatabase selection arguments require.
		dbHelper.getWritableDatabase().delete(table_name, col_year + " == ? AND " + col_month + " == ? AND " + col_day + " == ? AND " + col_hour + " == ? AND " + col_minute + " == ?", whereArgs);

		new AlarmScheduler().rescheduleAll(getApplicationContext(), dbHelper);
		new SyncStateStore().saveTimestamp(selfActivity, System.currentTimeMillis(), 2);
		return true;
	}
	// Returns the stored date interval from settingsValues. If the key is missing, it inserts a
	// settings row with the default of 7 and returns 7. settingsValues must already be loaded;
	// onStart reloads it just before calling this. insertOrThrow throws if the insert fails.
	private int getOrCreateRepeatSetting(){
		int repeatDays;
		// getAsInteger converts the stored text to an Integer, since the value is written as the
		// string form of the number.
		if(settingsValues.containsKey(getResources().getString(R.string.item_cfg_date_interval))){
			repeatDays=settingsValues.getAsInteger(getResources().getString(R.string.item_cfg_date_interval));
		}else{
			// settingsValues is not reloaded after this insert. The later update in setRepeatDays
			// relies on this row existing.
			repeatDays=7;
			String table_name= getResources().getString(R.string.tbl_settings_name);
			ContentValues cachedRecordValues = new ContentValues();
			cachedRecordValues.clear();
			cachedRecordValues.put(getResources().getString(R.string.tbl_settings_field_name), getResources().getString(R.string.item_cfg_date_interval));
			cachedRecordValues.put(getResources().getString(R.string.tbl_settings_field_value), ""+repeatDays);
			dbHelper.getWritableDatabase().insertOrThrow(table_name, null, cachedRecordValues);
		}
		return repeatDays;
	}
	// Reads _id and the color column of one row of the appointments table. It returns an empty
	// ContentValues when no row matches. showAppointmentDetails passes the button's category id as
	// the key here.
	private ContentValues loadAppointmentValues(long appointmentId){
		Cursor cursor;
		ContentValues values = new ContentValues();
		String table_name = getApplicationContext().getResources().getString(R.string.tbl_appointments_name);
		String[] surveyProjection = {
				"_id",
				getApplicationContext().getResources().getString(R.string.tbl_appointments_field_color)
		};
		String whereClause = "_id = ?";
		String whereArgs[] = {"" + appointmentId};
		cursor = dbHelper.getReadableDatabase().query(table_name, surveyProjection, whereClause,	whereArgs, null, null, null, null);
		// The cursor is closed whether or not a row was found; only the first matching row is
		// copied.
		if (cursor != null && cursor.moveToFirst()) {
			values.put("_id", cursor.getInt(cursor.getColumnIndex("_id")));
			values.put(getApplicationContext().getResources().getString(R.string.tbl_appointments_field_color),
					cursor.getString(cursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.tbl_appointments_field_color))));
		}
		if (cursor != null) {
			cursor.close();
		}
		return values;
	}
	// Rebuilds the cached list from scratch: it removes every child, then adds one AppointmentView
	// per schedule row whose status is int_rsrc_status_cached. Each view is colored by category
	// and labeled by the summary mode. A tap highlights the view and opens its details, and a long
	// press opens the cache menu. It always returns true.
	private boolean populateDayList(Activity act){
		LinearLayout cacheApptListView = (LinearLayout) act.findViewById(R.id.pnlApptList);
		cacheApptListView.removeAllViews();
		String tableName = act.getString(R.string.tbl_schedule_name);
		String[] surveyProjection = new String[]{
				"_id",
				act.getString(R.string.tbl_schedule_field_hour),
				act.getString(R.string.tbl_schedule_field_minute),
				act.getString(R.string.tbl_schedule_field_end_hour),
				act.getString(R.string.tbl_schedule_field_end_minute),
				act.getString(R.string.appt_col_extra),
				act.getString(R.string.tbl_schedule_field_category),
				act.getString(R.string.tbl_schedule_field_status),
				act.getString(R.string.tbl_schedule_field_content),
				act.getString(R.string.tbl_schedule_field_object),
				act.getString(R.string.tbl_schedule_field_text)
		};
		// Rows are filtered by status only, with no date or resource filter, so the list shows
		// cached rows from every day and every resource.
		String selection =act.getString(R.string.tbl_schedule_field_status)+" = ?";
		String[] selectionArgs = new String[]{act.getResources().getInteger(R.integer.int_rsrc_status_cached)+""};
		Cursor cursor = dbHelper.getReadableDatabase().query(tableName, surveyProjection, selection, selectionArgs, null, null, null, null);
		// Maps a category id to a background drawable. It is used with get below, so every cached
		// category is expected to have an entry.
		HashMap<Long,Integer> colorIds= AppointmentColorMapper.getColorMap(act, dbHelper);

		if (cursor != null && cursor.moveToFirst()) {
			do {
				int cacheRecordId = cursor.getInt(cursor.getColumnIndex("_id"));
				// durationMinutes over the start and end hour and minute gives the value stored as
				// the button's duration. The slot actions later pass it to hasConflict.
				int appointmentStartTime = TimeFormatter.durationMinutes(
						cursor.getInt(cursor.getColumnIndex(getString(R.string.tbl_schedule_field_hour))),
						cursor.getInt(cursor.getColumnIndex(getString(R.string.tbl_schedule_field_minute))),
						cursor.getInt(cursor.getColumnIndex(getString(R.string.tbl_schedule_field_end_hour))),
						cursor.getInt(cursor.getColumnIndex(getString(R.string.tbl_schedule_field_end_minute))));
				long appointmentCategoryId = cursor.getLong(cursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.tbl_schedule_field_category)));

				// The view carries its schedule row id and category id, which every later action
				// reads back from it.
				final AppointmentView cacheApptButton = new AppointmentView(getApplicationContext(), cacheRecordId, appointmentCategoryId);
				cacheApptButton.setDuration(appointmentStartTime);
				cacheApptButton.setBackgroundResource(colorIds.get(appointmentCategoryId));
				cacheApptButton.setPadding(act.getResources().getDimensionPixelSize(R.dimen.rsv_btn_pad) * 3, 1,
						act.getResources().getDimensionPixelSize(R.dimen.rsv_btn_pad) * 3, 1);
				ThemeUtils.setTextViewAppearance(act,cacheApptButton, R.style.cache_appt_field);
				cacheApptButton.setContentDescription("cacheApptBtn" + cursor.getPosition());
				cacheApptButton.setMaxLines(1);
				cacheApptButton.setSingleLine();
				cacheApptButton.setGravity(Gravity.CENTER);
				cacheApptButton.setEllipsize(TextUtils.TruncateAt.END);
				// A tap first gives every sibling the normal cache style, then paints the tapped
				// one yellow. Yellow text is the marker onFreeSlotAction searches for to find the
				// highlighted cached item, so both sides must use the same color.
				cacheApptButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(final View view) {
						for(int i=0;i<cacheApptListView.getChildCount();i++){
							AppointmentView button=(AppointmentView) cacheApptListView.getChildAt(i);
							ThemeUtils.setTextViewAppearance(CsAppMl21Activity.this.getApplicationContext(), button, R.style.cache_appt_field);
						}
						((AppointmentView)view).setTextColor(Color.YELLOW);
						CsAppMl21Activity.this.showAppointmentDetails(view, true);
					}
				});

				// A long press sets selectedView through showAppointmentCacheSimpleMenuPopup and
				// returns true, so no click follows it.
				cacheApptButton.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View view) {
						CsAppMl21Activity.this.showAppointmentCacheSimpleMenuPopup(view);
						return true;
					}
				});
				// Builds a comma-separated list of "name surname" for the contact ids in the
				// object column, skipping ids with no contact. For example, a contact with only
				// the name Ann and one with only the surname Lee give "Ann, Lee".
				String empls = "";
				ArrayList<Long> employeeIdList=ScheduleDao.parseIdList(cursor.getString(cursor.getColumnIndex(getResources().getString(R.string.tbl_schedule_field_object))));
				if(employeeIdList.size()>0){
					for(Long employeeId:employeeIdList){
						ContentValues employeeValues=ContactDao.getContact(employeeId, act, dbHelper);
						if(employeeValues==null){continue;}
						if(empls.length()>0){
							empls=empls+", ";
						}
						// A space is added only when both name and surname are non-empty, so a
						// missing part leaves no stray blank.
						if(employeeValues.getAsString(act.getString(R.string.fld_eml_name)).length()>0){
							empls=empls+employeeValues.getAsString(act.getString(R.string.fld_eml_name));
							if(employeeValues.getAsString(act.getString(R.string.fld_eml_surname)).length()>0){
								empls=empls+" ";
							}
						}
						if(employeeValues.getAsString(act.getString(R.string.fld_eml_surname)).length()>0){
							empls=empls+employeeValues.getAsString(act.getString(R.string.fld_eml_surname));
						}
					}
				}
				ContentValues customerValues=RowQueries.loadRowValues(getApplicationContext(), appointmentCategoryId);
				String customerName=customerValues.getAsString(getResources().getString(R.string.fld_name));
				String res=DurationFormatter.loadText(cursor.getLong(cursor.getColumnIndex(getResources().getString(R.string.tbl_schedule_field_text)))
						, act, dbHelper);
				String txt="";
				// Picks the label by summary mode. The note mode uses the content, then the
				// contacts, then the customer name. The object mode uses the contacts, then the
				// customer name. The resource mode uses the loaded text when it is non-empty.
				// Every other case uses the customer name.
				int smmr_type=settingsValues.getAsInteger(getResources().getString(R.string.item_cfg_smmry_mode));
				if(smmr_type==getResources().getInteger(R.integer.int_smmry_by_note)){
					txt=cursor.getString(cursor.getColumnIndex(getResources().getString(R.string.tbl_schedule_field_content)));
					if(txt.length()==0){txt=empls;}
					if(txt.length()==0){txt=customerName;}
				}else {
					if (smmr_type == getResources().getInteger(R.integer.int_smmry_by_obj)) {
						txt=empls;
						if(txt.length()==0){txt=customerName;}
					}else{
						if(smmr_type==getResources().getInteger(R.integer.int_smmry_by_res)&&!res.isEmpty()){
							txt=res;
						}else{
							txt=customerName;
						}

					}
				}
				// Fallbacks such as customerName can be null, so the label is normalized before
				// its length is checked.
				if(txt==null){txt="";}
				// Labels longer than 20 characters keep their first 18 and gain "..". A
				// 25-character text therefore shows as 20 characters, while exactly 20 characters
				// are kept whole.
				if(txt.length()>20){txt=txt.substring(0,18)+"..";}
				cacheApptButton.setText(txt);
				// Each button is 60% of cache_appt_width wide and one list-item height tall.
				LinearLayout.LayoutParams params =
						new LinearLayout.LayoutParams((int)(0.6f * selfActivity.getResources().getDimensionPixelSize(R.dimen.cache_appt_width)),
								getResources().getDimensionPixelSize(R.dimen.cache_appt_list_item_height));
				params.leftMargin = getResources().getDimensionPixelSize(R.dimen.btn_margin);
				params.rightMargin = getResources().getDimensionPixelSize(R.dimen.btn_margin);
				cacheApptListView.addView(cacheApptButton, params);
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}
		return true;
	}
	// Sends the same edited message to every contact of one day. If the SMS app is not installed,
	// the install page opens instead. Otherwise the message starts with the localized date and the
	// saved template and is shown for editing. On submit, every entry of the text list is replaced
	// with the edited text and handed to the external SMS service.
	private void sendSmsReminder( NameLists enls, int rqYear, int rqMonth, int rqDay ){
		SmsReminderSender smsReminderSender=new SmsReminderSender();
		// Returns right after opening the page, so no dialog appears until the SMS app is present.
		if(!smsReminderSender.isSmsAppInstalled(selfActivity)){
			smsReminderSender.openSmsLibraryPage(selfActivity);
			return;
		}
		Calendar timeCal = Calendar.getInstance();
		// Only the date is formatted for the prefix; the time of 00:00:01 is never shown.
		timeCal.set(rqYear, rqMonth, rqDay, 0, 0, 1);
		String prefix=getString(R.string.msg_text_date_from) + " "+TimeFormatter.formatDate( selfActivity, timeCal)+" ... \n";
		String template=SettingsStore.querySetting(selfActivity, getString(R.string.def_sms_pref));
		String msg=prefix+template;

		EditDialogs.showEditDialog(selfActivity, getString(R.string.mi_app_send)+":  "+TimeFormatter.formatDate( selfActivity, timeCal), msg,
				new Handler.Callback(){
					@Override
					public boolean handleMessage(Message message) {
						if(message.obj==null){return false;}
						if(!(message.obj instanceof  String)){return false;}
						switch (message.arg1){
							case R.id.submit_edit:
								String msg=(String)message.obj;
								// The list is overwritten in place, so the message list keeps the
								// same length as the contact and number lists it is paired with.
								for(int i=0;i<enls.getTexts().size();i++){
									enls.getTexts().set(i, msg);
								}
								Intent intent = new Intent();
								// The service is addressed by explicit package and class name with
								// action "RUN", so it must be installed under exactly those names.
								intent.setClassName("gmin.app.libsms", "gmin.app.libsms.CsLibSmsSrvc");
								intent.putExtra("an", selfActivity.getString(R.string.lib_account_name));
								intent.putExtra("cn", enls.getContactNames());
								intent.putExtra("tn", enls.getPhoneNumbers());
								intent.putExtra("ts", enls.getTexts());
								intent.setAction("RUN");
								// From Android O on, a background app may not start a plain
								// service, so startForegroundService is used there.
								if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
									selfActivity.startService(intent);
								} else {
                                     ContextCompat.startForegroundService(selfActivity, intent);
								}
							default:
								return false;
						}
					}
				});
	}
	// Selects the resource with the given id for the schedule. If a row is found, its name labels
	// the selector button; otherwise, or for -1, the selection becomes -1 with a prompt label. The
	// result goes to the static selectedEventId and to reminderScheduler, and the day is redrawn
	// only when refresh is true.
	private void selectAppointment(long appointmentId, boolean refresh){
		long eventId=-1;
		String um="";
		ContentValues values=null;
		if(appointmentId!=-1){
			values=AbsenceLoader.loadById(appointmentId, activity, dbHelper);
			// An empty ContentValues counts as not found, the same as null.
			if(values!=null&&values.size()!=0){
				um=values.getAsString(activity.getString(R.string.fld_rsrc_name));
				eventId=appointmentId;
			}
		}
		// This one test covers all three failure cases: an id of -1, a null result and an empty
		// result.
		if(values==null||values.size()==0||appointmentId==-1){
			eventId=-1;
			um= activity.getString(R.string.prmt_select_rsrc);
		}
		CsAppMl21Activity.selectedEventId =eventId;
		if(reminderScheduler ==null){
			reminderScheduler =new ToggleImagePanel();
		}
		reminderScheduler.setSelection( CsAppMl21Activity.selectedEventId);
		TextView speedButton = (TextView) activity.findViewById(R.id.btnSelUser);
		speedButton.setText(um);
		// onCreate passes -1 and false before dbHelper exists. The -1 path skips AbsenceLoader and
		// false skips RefreshHelper, so neither one touches the null helper.
		if(refresh){
			RefreshHelper.refresh(CsAppMl21Activity.this.activity, CsAppMl21Activity.this.dbHelper, CsAppMl21Activity.this.settingsStore,
					CsAppMl21Activity.this.handler, CsAppMl21Activity.this.selectedYear, CsAppMl21Activity.this.selectedMonth,
					CsAppMl21Activity.this.selectedDay, CsAppMl21Activity.this.repeatDays, CsAppMl21Activity.selectedEventId);
		}
	}
	// Reopens the appointment menu for selectedView only if its row still exists. It returns false
	// when the row has gone.
	private boolean openSelectedMenu(){
		ContentValues values=null;
		values=ScheduleDao.getEntryValues(((AppointmentView)selectedView).getRecordId(), activity, dbHelper);
		if(values==null){return false;}
		showAppointmentSimpleMenuPopup(selectedView);
		return true;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any exception here, such as the view being absent from the layout, is ignored so that
		// result handling continues.
		try{findViewById(R.id.cacheReminderNodify).setVisibility(View.GONE);
		}catch (Exception e){}
		// After configuration, the ad area is hidden if the subscription has lapsed. A changed
		// theme causes a restart with a fade.
		if (requestCode == getResources().getInteger(R.integer.act_cfg_ind)) {
			if (ProductExpiry.isSubscriptionLapsed(selfActivity)) {
				findViewById(R.id.cacheAdView).setVisibility(View.GONE);
			}
			// finish followed by a start of the same class gives a fresh instance, which onCreate
			// then inflates with the new theme.
			if(CsAppMl21Activity.savedThemeId!=ThemeUtils.getSavedTheme(selfActivity)){
				selfActivity.finish();  
		         Intent intent = new Intent(selfActivity, this.getClass());
		         selfActivity.startActivity(intent);  
		         selfActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		}
		// Cancelled results from all other screens stop here without changing any state.
		if (resultCode != RESULT_OK) {
			return;
		}
		// Checks the selected resource again, since the screen that was opened may have removed
		// it. A missing row resets the selection to -1 before it is applied and the day is
		// redrawn.
		if (requestCode == getResources().getInteger(R.integer.int_srch_cres)) {
			if(selectedEventId!=-1){
				ContentValues values=null;
				values=AbsenceLoader.loadById(selectedEventId, selfActivity, dbHelper);
				if(values==null||values.size()==0){
					selectedEventId =-1;
				}
			}
			selectAppointment(selectedEventId, true);
		}else{
			// The new-appointment result moves to the returned date only when y, m and d are all
			// present and non-negative. No refresh is needed here, because onResume runs after
			// onActivityResult and refreshes with the new date.
			if (requestCode == getResources().getInteger(R.integer.int_add_appt_ind)) {
				// Each extra defaults to -1, so a missing extra and a negative value are both
				// rejected.
				if (data == null || data.getIntExtra("y", -1) <= -1 || data.getIntExtra("m", -1) <= -1 || data.getIntExtra("d", -1) <= -1) {
					return;
				}
				selectedYear = data.getIntExtra("y", -1);
				selectedMonth = data.getIntExtra("m", -1);
				selectedDay = data.getIntExtra("d", -1);
				((HorizontalScrollView) findViewById(R.id.hsScrPanel)).scrollTo(0, 0);
			}else{
				// This result uses uppercase keys "Y", "M" and "D", and only the year is checked
				// (it must be above zero).
				if (requestCode == getResources().getInteger(R.integer.int_req_date_goto)) {
					if (data == null || data.getIntExtra("Y", -1) <= 0) {
						return;
					}
					selectedYear = data.getIntExtra("Y", -1);
					selectedMonth = data.getIntExtra("M", -1);
					selectedDay = data.getIntExtra("D", -1);
					((HorizontalScrollView) findViewById(R.id.hsScrPanel)).scrollTo(0, 0);
				}else{
					// Search results change the date only when "y" is above zero. The scroll
					// position and toTime are reset even when the date is not changed.
					if(requestCode == getResources().getInteger(R.integer.int_srch_rsv) || requestCode == getResources().getInteger(R.integer.int_srch_group)){
						if(data!=null&&data.getIntExtra("y", -1)>0){
							selectedYear=data.getIntExtra("y", -1);
							selectedMonth=data.getIntExtra("m", -1);
							selectedDay=data.getIntExtra("d", -1);
						}
						((HorizontalScrollView) findViewById(R.id.hsScrPanel)).scrollTo(0, 0);
						toTime="";
						// "to_time" is copied only when it is present and non-empty; otherwise
						// toTime stays empty.
						if(data!=null&&data.hasExtra("to_time")&&!data.getExtras().getString("to_time").equals("")){
							toTime=data.getExtras().getString("to_time");
						}
					}else{

						// The advanced place search is handled the same way as the other searches
						// above.
						if(requestCode == getResources().getInteger(R.integer.int_srch_resr_rvnts)){
							if(data!=null&&data.getIntExtra("y", -1)>0){
								selectedYear=data.getIntExtra("y", -1);
								selectedMonth=data.getIntExtra("m", -1);
								selectedDay=data.getIntExtra("d", -1);
							}
							((HorizontalScrollView) findViewById(R.id.hsScrPanel)).scrollTo(0, 0);
							toTime="";
							if(data!=null&&data.hasExtra("to_time")&&!data.getExtras().getString("to_time").equals("")){
								toTime=data.getExtras().getString("to_time");
							}
						}else {

							// Handles both DatePickerAct requests. "fy", "fm" and "fd" give the
							// date of the original entries, "y", "m" and "d" the target date, and
							// "eid" the resource.
							if (requestCode == timeDialogRequestCode || requestCode == dateDialogRequestCode) {
								if (data == null) {
									return;
								}
								int itY = data.getIntExtra("y", -1);
								int itM = data.getIntExtra("m", -1);
								int itD = data.getIntExtra("d", -1);
								int fromY = data.getIntExtra("fy", -1);
								int fromM = data.getIntExtra("fm", -1);
								int fromD = data.getIntExtra("fd", -1);
								long eventId=data.getLongExtra("eid", -1);
								// If any of the six date extras is missing, nothing is written.
								if (itY == -1 || itM == -1 || itD == -1 || fromY == -1 || fromM == -1 || fromD == -1) {
									return;
								}
								if (dbHelper == null){ return;}
								((HorizontalScrollView) findViewById(R.id.hsScrPanel)).scrollTo(0, 0);
								// The time code updates entries in place, while the date code
								// moves them to the target day.
								if (requestCode==timeDialogRequestCode) {
									ScheduleDao.updateEntry(getApplicationContext(), dbHelper, fromY, fromM, fromD, itY, itM, itD, eventId);
								} else {
									if (requestCode==dateDialogRequestCode) {
										ScheduleDao.moveEntries(getApplicationContext(), dbHelper, fromY, fromM, fromD, itY, itM, itD, eventId);
									}
								}
								// Alarms and the sync timestamp are updated before the refresh, so
								// the redrawn day and its alarms agree.
								new AlarmScheduler().rescheduleAll(getApplicationContext(), dbHelper);
								new SyncStateStore().saveTimestamp(selfActivity, System.currentTimeMillis(), 2);
								// The screen follows the moved entries to the target date, and the
								// refresh is passed that same date.
								selectedYear = itY;
								selectedMonth = itM;
								selectedDay = itD;
								RefreshHelper.refresh(CsAppMl21Activity.this.activity, CsAppMl21Activity.this.dbHelper, CsAppMl21Activity.this.settingsStore, CsAppMl21Activity.this.handler,
										itY, itM, itD, CsAppMl21Activity.this.repeatDays, CsAppMl21Activity.selectedEventId);
								return;
							}
						}
					}

				}}}

	}
	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		ThemeUtils.setupEdgeToEdge(selfActivity, R.id.cacheMainApptLayout);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme must be applied before the layout is inflated, and its id is kept so that a
		// later change can be detected.
		ThemeUtils.applySavedTheme(selfActivity);
		savedThemeId= ThemeUtils.getSavedTheme(getApplicationContext());
		this.launchIntent = getIntent();
		// requestWindowFeature has to be called before setContentView, or the framework throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.appointment_layout_mnl_21);
		ThemeUtils.setupEdgeToEdge(selfActivity, R.id.cacheMainApptLayout);
		// The interstitial task and the banner are created only while the subscription has not
		// lapsed; otherwise the ad area is hidden.
		boolean adbActive=!ProductExpiry.isSubscriptionLapsed(selfActivity);
		if(adbActive){
			this.adTask=new InterstitialAdTask(activity, handler);
			this.adTask.execute();
			findViewById(R.id.cacheAdView).setVisibility(View.VISIBLE);
			AdBannerLoader adBanner=new AdBannerLoader();
			adBanner.loadBanner(selfActivity,(LinearLayout)findViewById(R.id.cacheTopBannerLayout));
		}else{
			findViewById(R.id.cacheAdView).setVisibility(View.GONE);
		}
		// Clearing the static selection here stops a previous instance's resource from carrying
		// over.
		CsAppMl21Activity.selectedEventId =-1;
		selectAppointment(-1, false);
		toTime="";
		final Calendar timeCal = Calendar.getInstance();
		// When the caller supplied a date, the activity opens on it. onKeyDown later uses the same
		// extras to decide whether Back should return a cancelled result.
		if(getIntent()!=null&&getIntent().hasExtra("y")){
			selectedYear=getIntent().getIntExtra("y", -1);
			selectedMonth=getIntent().getIntExtra("m", -1);
			selectedDay=getIntent().getIntExtra("d", -1);
		}
		// A missing or -1 year falls back to today's date.
		if(selectedYear==-1){
			selectedYear = timeCal.get(Calendar.YEAR);
			selectedMonth = timeCal.get(Calendar.MONTH);
			selectedDay = timeCal.get(Calendar.DAY_OF_MONTH);
		}
		// The database helper exists only from here on, which is why the earlier selectAppointment
		// call avoids it.
		dbHelper=new DatabaseHelper(getApplicationContext());
		settingsStore=new SettingsStore( getApplicationContext() );
		// A placeholder value; onStart runs before the first refresh and replaces it with the
		// stored interval.
		repeatDays = 1;
		timeCal.set(selectedYear, selectedMonth, selectedDay);
		settingsValues=SettingsStore.readAllSettings(activity.getApplicationContext());
		// Both arrows call the same method, which reads the view id to choose the direction.
		findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				CsAppMl21Activity.this.onDateNavigate(view);
			}
		});
		findViewById(R.id.btnRight).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				CsAppMl21Activity.this.onDateNavigate(view);
			}
		});

		// The date label opens DatePickerAct under the int_srch_rsv code, so its result goes
		// through the search branch, which accepts a "y" above zero.
		findViewById(R.id.btnApptLabel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(activity, DatePickerAct.class);
				intent.putExtra("svi", R.id.btnApptLabel);
				intent.putExtra("y", selectedYear);
				intent.putExtra("m", selectedMonth);
				intent.putExtra("d", selectedDay);
				CsAppMl21Activity.this.startActivityForResult(intent, CsAppMl21Activity.this.getResources().getInteger(R.integer.int_srch_rsv));
			}
		});
		// The menu button shows the custom options popup, the same one onCreateOptionsMenu shows.
		findViewById(R.id.ibtnMenu).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View paramView) {
				new OptionsMenuBuilder().show(CsAppMl21Activity.this.selfActivity, CsAppMl21Activity.this.menuCallback);
			}
		});
		// Tapping the detail panel closes it and stops the countdown.
		findViewById(R.id.btnDayInfo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearDetailsRunnable.run();
				findViewById(R.id.cacheApptLayout).setVisibility(View.VISIBLE);
				findViewById(R.id.btnApptMakeNew).setVisibility(View.VISIBLE);
				if(countdownDisplay!=null){countdownDisplay.stopWorker();}
			}
		});
		// Opens the resource chooser. The chosen id comes back through eventSelectCallback.
		findViewById(R.id.btnSelUser).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PopupMenuHelper.showChoicesPopup(selfActivity, dbHelper, v,
						activity.getString(R.string.prmt_rec_type),
						true, eventSelectCallback);
			}
		});


		// Replaces any bare instance that selectAppointment created with one that is set up for
		// this activity.
		this.reminderScheduler=new ToggleImagePanel();
		reminderScheduler.setupToggle(selfActivity);
		AppStartupHelper.init(activity);
		// The "alen" flag is cleared with a synchronous commit when the schedule opens, and the
		// alarm audio is stopped just after.
		SharedPreferences prefs=getSharedPreferences (getApplicationContext().getPackageName(), MODE_PRIVATE);
		SharedPreferences.Editor prfsEdt=prefs.edit();
		prfsEdt.putBoolean("alen", false);
		prfsEdt.commit();
		RmdAudioService.stopAlarm(selfActivity);
		// Opens an empty new-appointment screen; its result is handled under int_add_appt_ind.
		findViewById(R.id.btnApptMakeNew).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				Intent intent = new Intent( selfActivity, AddAppointmentActivity.class);
				CsAppMl21Activity.this.startActivityForResult( intent, CsAppMl21Activity.this.getResources().getInteger(R.integer.int_add_appt_ind));
			}});
	}
	  
	@Override
	public Dialog onCreateDialog(int id) {
		switch (id) {
		case 2:
			return new TimePickerDialog(this, timeSetListener, pickedHour, pickedMinute, false);
		case 3:	
			return new DatePickerDialog(this, dateSetListener, selectedYear, selectedMonth, selectedDay);
		}
		return null;
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		new OptionsMenuBuilder().show(selfActivity, menuCallback);
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(countdownDisplay!=null){countdownDisplay.stopWorker();}
		if(adView!=null){
			adView.destroy();
		}
		// The pruning needs an open database, so it must come before dbHelper.close.
		if(dbHelper!=null){
			ReservationRepository.deleteOldReservations(activity.getApplicationContext(), dbHelper, this.getRepeatDays());
			dbHelper.close();
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isExit=false;
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
			    // The return comes before super.onKeyDown, so this Back press only closes the
			    // panel.
			    if(findViewById(R.id.cacheControlApptModeLayout).getVisibility()==View.VISIBLE){
			    	clearDetailsRunnable.run();
					findViewById(R.id.cacheApptLayout).setVisibility(View.VISIBLE);
					findViewById(R.id.btnApptMakeNew).setVisibility(View.VISIBLE);
					if(countdownDisplay!=null){countdownDisplay.stopWorker();}
					return false;
			    }
				// All three extras have to be present and not -1 for the activity to act as a
				// picker and hand back RESULT_CANCELED.
				if (getIntent().getIntExtra("y", -1) != -1 && getIntent().getIntExtra("m", -1) != -1 && getIntent().getIntExtra("d", -1) != -1) {
					setResult(RESULT_CANCELED);
					finish();
					return true;
				}
				// The notice is shown before the exit checks, so it stays visible while an
				// interstitial covers the screen.
				CsAppMl21Activity.this.findViewById(R.id.cacheReminderNodify).setVisibility(View.VISIBLE);
				SharedPreferences prefs=getSharedPreferences(getPackageName(), MODE_PRIVATE);
				// A backup starts only when there are changes, the ntbcp purchase is active and its preference is true.
				if(ChangeTriggers.hasPendingChange(selfActivity, dbHelper)&&ProductExpiry.isNtbcpActive(selfActivity)&&
						true==prefs.getBoolean("ntbcp", false)){
					BackupScheduler backupScheduler=new BackupScheduler();
					backupScheduler.schedule(selfActivity);
				}
				// When showInterstitialIfReady returns 0, the method returns before finish and the
				// activity stays open.
				boolean adbActive=!ProductExpiry.isSubscriptionLapsed(selfActivity);
				if(adbActive&&adTask!=null&&adTask.showInterstitialIfReady()==0){
					return false;
				}
				// Only this path sets isExit, so finish runs only after super has handled the Back
				// key.
				isExit=true;
		}
		super.onKeyDown(keyCode, event);
		if(isExit){finish();}
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return true;
	}
	@Override
	protected void onPause() {
		if(adView!=null){
			adView.pause();
		}
		if(adTask!=null){
			adTask.disableAds();
		}
		if(countdownDisplay!=null){countdownDisplay.stopWorker();}
		super.onPause();
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		int lug=PermissionHelper.handlePermissionResult(this.selfActivity, handler, requestCode, permissions, grantResults);
		// For request 3893 with status 0, the appointment menu for selectedView is reopened.
		if(requestCode==3893&&lug==0){
			openSelectedMenu();
		}else{
			// For any other request with status 1, the activity finishes after 4000 ms, so the
			// user has time to read whatever message was shown before it closes.
			if(requestCode!=3893&&lug==1){
				CsAppMl21Activity app=this;
				try{
				handler.postDelayed(new Runnable(){
					@Override
					public void run() {
						app.finish();
					}
				}, 4000);
				}catch (Exception e){}
			}
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// The cached list is rebuilt before the refresh, so any rows that an action moved out of
		// it disappear in the same pass.
		populateDayList(activity);
		RefreshHelper.refresh(CsAppMl21Activity.this.activity, CsAppMl21Activity.this.dbHelper, CsAppMl21Activity.this.settingsStore, CsAppMl21Activity.this.handler,
				CsAppMl21Activity.this.selectedYear, CsAppMl21Activity.this.selectedMonth,
				CsAppMl21Activity.this.selectedDay, CsAppMl21Activity.this.repeatDays, CsAppMl21Activity.selectedEventId);

		hideDayPanel();
		if(adView!=null){
		    adView.resume();
		}
		// When isAdbActive is false and no ad task exists, one is created with the three-argument
		// constructor. Whatever task exists is then re-enabled.
		boolean adbActive= ProductExpiry.isAdbActive(getApplicationContext());
		if(adbActive==false){
			if(adTask==null){this.adTask=new InterstitialAdTask(selfActivity, handler, null);}
		}
		if(adTask!=null){
			adTask.enableAds();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		new SyncStateStore();
		SyncStateStore.startConnMonitor(getApplicationContext());
		SharedPreferences prefs=getSharedPreferences (getPackageName(), MODE_PRIVATE);
		// Same theme check as after configuration, so a theme changed from another screen is also
		// applied.
		if(CsAppMl21Activity.savedThemeId!=ThemeUtils.getSavedTheme(getApplicationContext())){
			finish();  
	         Intent intent = new Intent(selfActivity, this.getClass());  
	         startActivity(intent);  
	         overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}

		// Contacts are refreshed before any list that uses ContactDao is built in onResume.
		ContactDao.refreshContacts(activity, dbHelper);
    	@SuppressWarnings("unused")
		String startLang = launchIntent.getStringExtra("start_lang");
    	settingsValues=SettingsStore.readAllSettings(activity.getApplicationContext());
    	ImageView imageButton=null;
		activity.setTitle( getApplicationContext().getResources().getString(R.string.activity_appointment_label));

		// Themes below 4 get the btn_menu_n icon and all others get btn_menu_d.
		if(ThemeUtils.getSavedTheme(activity)<4 ){
			imageButton=((ImageView)activity.findViewById(R.id.ibtnMenu));
			imageButton.setImageResource(R.drawable.btn_menu_n);
		}else{
			imageButton=((ImageView)activity.findViewById(R.id.ibtnMenu));
			imageButton.setImageResource(R.drawable.btn_menu_d);
		}
		// The detail panel is closed here so that it starts closed each time the activity becomes
		// visible.
		clearDetailsRunnable.run();
		findViewById(R.id.cacheApptLayout).setVisibility(View.VISIBLE);
		findViewById(R.id.btnApptMakeNew).setVisibility(View.VISIBLE);
		CountdownDisplay adbController=countdownDisplay;
		if(adbController!=null){adbController.stopWorker();}
		// Reads the stored interval, creating it with 7 if it is missing, after settingsValues has
		// been reloaded above.
		repeatDays=this.getOrCreateRepeatSetting();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	// Changes the date fields only. Callers must refresh for the screen to follow.
	void setSelectedDate(int year, int month, int day){
		selectedYear = year;
		selectedMonth = month;
		selectedDay = day;
	}

	// Writes "day name - date" for the selected date onto the date label; only the year, month and
	// day fields are set from state.
	void updateDateButton() {
		final Calendar date = Calendar.getInstance();
		date.set(Calendar.YEAR, selectedYear);
		date.set(Calendar.MONTH, selectedMonth);
		date.set(Calendar.DAY_OF_MONTH, selectedDay);
		date.set(Calendar.HOUR_OF_DAY, 1);
		Button btn = (Button) findViewById(R.id.btnApptLabel);
		btn.setText(TimeFormatter.dayName(getApplicationContext(), date) + " - "+ TimeFormatter.formatDate(getApplicationContext(), date));
	}
	// Closes the detail panel and stops the countdown. Called after navigation, slot selection,
	// date picking and on resume.
	void hideDayPanel(){
		clearDetailsRunnable.run();
		findViewById(R.id.btnApptMakeNew).setVisibility(View.VISIBLE);
		findViewById(R.id.cacheApptLayout).setVisibility(View.VISIBLE);
		CountdownDisplay display=countdownDisplay;
		if(display!=null){display.stopWorker();}
	}
	// Moves the selected date one step in the arrow's direction. When the span is under 7 days, it
	// steps one day at a time to the next working day. Otherwise it jumps a whole span. Dates
	// outside 1971 to 2100 are refused with false and nothing changes. On success, the label and
	// the day view are updated.
	public boolean onDateNavigate(View v){
		setTitle( getApplicationContext().getResources().getString(R.string.lib_account_name) );
		hideDayPanel();
		int increment= 1;
		// Only btnLeft goes back; any other view moves forward.
		if(v.getId()==R.id.btnLeft){increment=-1;}
		Calendar date = Calendar.getInstance();
		date.set(Calendar.YEAR, selectedYear);
		date.set(Calendar.MONTH, selectedMonth);
		date.set(Calendar.DAY_OF_MONTH, selectedDay);
		String data=settingsValues.getAsString(getApplicationContext().getResources().getString(R.string.item_cfg_ws_day));
		String oday="";
		// Working days are the digits 1 (Monday) to 7 (Sunday) found in item_cfg_ws_day. For
		// example, with "12345" set, moving right from a Friday checks Saturday (6) and Sunday (7)
		// and stops on Monday after three steps.
		if(repeatDays<7){
			int attempt=0;
			// step day by day until a configured working day is reached, at most 9 steps
			while(true){
				date.add(Calendar.DAY_OF_MONTH, increment);
				switch (date.get(Calendar.DAY_OF_WEEK)) {
					case Calendar.MONDAY: oday="1"; break;
					case Calendar.TUESDAY:oday="2"; break;
					case Calendar.WEDNESDAY:oday="3"; break;
					case Calendar.THURSDAY:oday="4"; break;
					case Calendar.FRIDAY:oday="5"; break;
					case Calendar.SATURDAY:oday="6"; break;
					case Calendar.SUNDAY:oday="7";break;	
				}
				attempt++;
				// If the setting contains no digit from 1 to 7, the loop stops after 9 steps and
				// leaves the date 9 days away.
				if((data.contains(oday))){break;}
				if(attempt>8){break;}
			}
		}else{
			// For a 14-day span, for example, one press jumps 14 days forward or back.
			date.add(Calendar.DAY_OF_MONTH, increment*repeatDays);
		}
		// The range check is made on the candidate date, so an out-of-range result leaves the
		// selected date unchanged.
		if(date.get(Calendar.YEAR)<1971||date.get(Calendar.YEAR)>2100){return false;}
		selectedYear=date.get(Calendar.YEAR);		
		selectedMonth=date.get(Calendar.MONTH);		
		selectedDay=date.get(Calendar.DAY_OF_MONTH);
		updateDateButton() ;
		RefreshHelper.refresh(CsAppMl21Activity.this.activity, CsAppMl21Activity.this.dbHelper, CsAppMl21Activity.this.settingsStore, CsAppMl21Activity.this.handler,
				CsAppMl21Activity.this.selectedYear, CsAppMl21Activity.this.selectedMonth,
				CsAppMl21Activity.this.selectedDay, CsAppMl21Activity.this.repeatDays, CsAppMl21Activity.selectedEventId);
		return true;
	}
	// Receives the resource picked in the chooser as a Long in msg.obj and selects it with a
	// refresh. A null is ignored, and any exception from the cast or the selection is swallowed.
	final Handler.Callback eventSelectCallback = new Handler.Callback(){
		public boolean handleMessage(Message msg) {
			Object recId=msg.obj;
			if(recId==null){return true;}
			try{
				// The cast expects a Long. The Long is then unboxed to the long parameter of
				// selectAppointment.
				selectAppointment((Long)recId, true);
			}catch(Exception e){}
			return true;
		}
	};
	// Handles items from the appointment and cache menus for selectedView. The day and resource
	// come from DayScheduleRenderer's state, not from this activity's date fields, so they
	// describe the day that is currently drawn. It returns false only when placing a cached item
	// conflicts.
	public boolean onAppointmentAction(View view){
		// These values are read once on entry, so every branch below works on the same day and
		// resource.
		int sY = DayScheduleRenderer.getDayState().year;
		int sM = DayScheduleRenderer.getDayState().month;
		int sD = DayScheduleRenderer.getDayState().day;
		long eventId = DayScheduleRenderer.getSelectedId();
		switch (view.getId()) {
		case R.id.cache_appt_delete:
		case R.id.cache_appt_mark_as_gone: {
			AppointmentView cacheBtn = (AppointmentView) CsAppMl21Activity.selectedView;
			LinearLayout cacheApptList = (LinearLayout) findViewById(R.id.pnlApptList);
			LinearLayout container = (LinearLayout) findViewById(R.id.day_hours_container);
			HourSlotButton activeTimeButton = null;
			boolean found = false;
			// Looks for the hour slot that selectHourSlot flagged as selected. activeTimeButton
			// keeps that slot when one is found.
			for (int i = 0; i < container.getChildCount(); i++) {
				if (container.getChildAt(0) instanceof HourSlotButton) {
					activeTimeButton = (HourSlotButton) container.getChildAt(i);
					if (activeTimeButton.selected) {
						found = true;
						break;
					}
				}
			}
			if (found) {
				long recordId;
				// Mark-as-gone moves the cached row itself into the selected slot with the default
				// status, then drops its view from the cached list.
				if (view.getId() == R.id.cache_appt_mark_as_gone) {
					// A conflict with existing reservations returns false before anything is
					// written.
					if (ReservationRepository.hasConflict(getApplicationContext(), dbHelper, eventId, sY, sM, sD,
							activeTimeButton.hour, activeTimeButton.minute, cacheBtn.getDuration(), cacheBtn.getCategoryId(),
							cacheBtn.getRecordId(), settingsValues)) {
						return false;
					}
					ReservationRepository.updateReservation(getApplicationContext(), dbHelper, cacheBtn.getRecordId(),
							getResources().getInteger(R.integer.int_rsrc_status_default), eventId, sY, sM, sD,
							activeTimeButton.hour, activeTimeButton.minute);
					// The view is removed by hand, since the refresh below redraws only the day
					// and not the cached list.
					cacheApptList.removeView(cacheBtn);
					recordId = cacheBtn.getRecordId();
				} else {
					ContentValues values = ScheduleDao.getEntryValues(cacheBtn.getRecordId(), activity, dbHelper);
					// The copy keeps its duration: the end is the slot time plus it, as onFreeSlotAction does.
					int end = (activeTimeButton.hour * 60 + activeTimeButton.minute + TimeFormatter.durationMinutes(
							values.getAsInteger(getString(R.string.tbl_schedule_field_hour)), values.getAsInteger(getString(R.string.tbl_schedule_field_minute)),
							values.getAsInteger(getString(R.string.tbl_schedule_field_end_hour)), values.getAsInteger(getString(R.string.tbl_schedule_field_end_minute)))) % (24 * 60);
					// For example, a 9:30 slot and a 45-minute duration give 615, which is 10:15.
					// The modulo wraps past midnight, so 23:30 plus 60 minutes gives 30, which is
					// 0:30.
					values.put(getString(R.string.tbl_schedule_field_end_hour), end / 60);
					values.put(getString(R.string.tbl_schedule_field_end_minute), end % 60);
					// The copy gets the displayed resource, day and slot time and the default
					// status. The cached original is left in place.
					values.remove(getApplicationContext().getResources().getString(R.string.appt_col_resource_id));
					values.remove(getApplicationContext().getResources().getString(R.string.tbl_schedule_field_year));
					values.remove(getApplicationContext().getResources().getString(R.string.tbl_schedule_field_month));
					values.remove(getApplicationContext().getResources().getString(R.string.tbl_schedule_field_day));
					values.remove(getApplicationContext().getResources().getString(R.string.tbl_schedule_field_hour));
					values.remove(getApplicationContext().getResources().getString(R.string.tbl_schedule_field_minute));
					values.remove(getApplicationContext().getResources().getString(R.string.tbl_schedule_field_status));
					values.put(getApplicationContext().getResources().getString(R.string.appt_col_resource_id), eventId);
					values.put(getApplicationContext().getResources().getString(R.string.tbl_schedule_field_year), sY);
					values.put(getApplicationContext().getResources().getString(R.string.tbl_schedule_field_month), sM);
					values.put(getApplicationContext().getResources().getString(R.string.tbl_schedule_field_day), sD);
					values.put(getApplicationContext().getResources().getString(R.string.tbl_schedule_field_hour), activeTimeButton.hour);
					values.put(getApplicationContext().getResources().getString(R.string.tbl_schedule_field_minute), activeTimeButton.minute);
					values.put(getApplicationContext().getResources().getString(R.string.tbl_schedule_field_status),
							getApplicationContext().getResources().getInteger(R.integer.int_rsrc_status_default));
					// The inserted row's id is used for the SMS start below.
					recordId = ReservationRepository.insertReservation(getApplicationContext(), dbHelper, values);
				}
				// Both placement branches start the SMS service with mode 1 for the placed row.
				SmsNotifier.startSmsService(recordId, 1, activity, dbHelper);
				RefreshHelper.refresh(CsAppMl21Activity.this.activity, CsAppMl21Activity.this.dbHelper, CsAppMl21Activity.this.settingsStore, CsAppMl21Activity.this.handler,
						CsAppMl21Activity.this.selectedYear, CsAppMl21Activity.this.selectedMonth,
						CsAppMl21Activity.this.selectedDay, CsAppMl21Activity.this.repeatDays, CsAppMl21Activity.selectedEventId);
				return true;
			}
			// Shown when no hour slot is selected; nothing is written.
			Toast toast = Toast.makeText( getApplicationContext(), getResources()
					.getString(R.string.msg_invalid_reservation_time_slot), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.show();
			return true;
		}
		// Asks for confirmation and, on yes, deleteOnlyCallback deletes the row and removes only
		// its cached view.
		case R.id.cache_appt_make_quick_appointment:
			if( !(selectedView instanceof AppointmentView) ){break;}
			ConfirmDialogs.showConfirmDialog((Button)findViewById(R.id.btnApptLabel), "?", "", deleteOnlyCallback, false);
			break;
		// Opens the appointment editor for the row behind selectedView, passing its id as a Long
		// in "appointment_db_id".
		case R.id.cache_appt_make_new_appointment:
		case R.id.mi_add_new:{
			AppointmentView cacheBtn = (AppointmentView) selectedView;
			Intent intent = new Intent( this, AddAppointmentActivity.class);
			intent.putExtra("appointment_db_id", new Long(cacheBtn.getRecordId()));
			startActivityForResult(intent, CsAppMl21Activity.this.getResources().getInteger(R.integer.int_add_appt_ind));	
			break;}
		// Inserts a copy of the row with the cached status and rebuilds the cached list. The
		// original scheduled row is not changed.
		case R.id.mi_appt_mark_as_performed:
			if( !(selectedView instanceof AppointmentView) ){break;}
			ContentValues values=ScheduleDao.getEntryValues(((AppointmentView)selectedView).getRecordId(), activity, dbHelper);
			values.remove(getApplicationContext().getResources().getString(R.string.tbl_schedule_field_status));
			values.put(getApplicationContext().getResources().getString(R.string.tbl_schedule_field_status), getApplicationContext().getResources().getInteger(R.integer.int_rsrc_status_cached));
			ReservationRepository.insertReservation( getApplicationContext(), dbHelper, values);
			populateDayList(activity);
			break;
		case R.id.mi_appt_delete:
			if( !(selectedView instanceof AppointmentView) ){break;}
			ConfirmDialogs.showConfirmDialog((Button)findViewById(R.id.btnApptLabel), "?", "", deleteCallback, false);
			break;
		// Changes the row's status to cached, removes its view from the grid and rebuilds both the
		// cached list and the day. SMS mode 2 is started before the status changes.
		case R.id.mi_appt_make_mobile: {
			AppointmentView apptBtn = (AppointmentView) selectedView;
			RelativeLayout parent = (RelativeLayout) selectedView.getParent();
			if (selectedView instanceof Button) {
				SmsNotifier.startSmsService(apptBtn.getRecordId(), 2, activity, dbHelper);
				ContentValues smsValues = new ContentValues();
				smsValues.put( getApplicationContext().getResources().getString(R.string.tbl_schedule_field_status),
						getApplicationContext().getResources().getInteger(R.integer.int_rsrc_status_cached) );
				ScheduleDao.updateById(apptBtn.getRecordId(), smsValues, activity, dbHelper);
				parent.removeView(apptBtn);
				populateDayList(activity);
				RefreshHelper.refresh(CsAppMl21Activity.this.activity, CsAppMl21Activity.this.dbHelper, CsAppMl21Activity.this.settingsStore, CsAppMl21Activity.this.handler,
						CsAppMl21Activity.this.selectedYear, CsAppMl21Activity.this.selectedMonth,
						CsAppMl21Activity.this.selectedDay, CsAppMl21Activity.this.repeatDays, CsAppMl21Activity.selectedEventId);
			}
			break;
		}
		// Both fax ids reopen the appointment menu for selectedView.
		case R.id.cache_appt_send_fax:
		case R.id.btn_cache_appt_fax:
			openSelectedMenu();
			break;
		}
		return true;
	}
	// Handles items from the hour and free-slot popups, with selectedView as the target
	// HourSlotButton. The day and resource come from DayScheduleRenderer. It always returns true.
	public boolean onFreeSlotAction(View view){
		int sY = DayScheduleRenderer.getDayState().year;
		int sM = DayScheduleRenderer.getDayState().month;
		int sD = DayScheduleRenderer.getDayState().day;
		long srcId = DayScheduleRenderer.getSelectedId();
		// This cast is safe only because both popups set selectedView to an HourSlotButton before
		// their buttons can be pressed.
		HourSlotButton activeTimeButton = (HourSlotButton) CsAppMl21Activity.selectedView;

		switch (view.getId()) {
			// Opens the new-appointment screen already filled in with the day, the slot time and
			// the resource.
			case R.id.mi_make_appt: {
				Intent intent = new Intent( this, AddAppointmentActivity.class);
				intent.putExtra("year", sY);
				intent.putExtra("month", sM);
				intent.putExtra("day", sD);
				intent.putExtra("hour", activeTimeButton.hour);
				intent.putExtra("minute", activeTimeButton.minute);
				intent.putExtra("eid", srcId);	
				startActivityForResult(intent, this.getResources().getInteger(R.integer.int_add_appt_ind));
				break;
			}
			// Removes every row at the slot's minute and then redraws the day.
			case R.id.cache_appt_delete_all_bt:
				deleteAppointmentsAt(sY, sM, sD, activeTimeButton.hour, activeTimeButton.minute);
				RefreshHelper.refresh(CsAppMl21Activity.this.activity, CsAppMl21Activity.this.dbHelper, CsAppMl21Activity.this.settingsStore, CsAppMl21Activity.this.handler,
						CsAppMl21Activity.this.selectedYear, CsAppMl21Activity.this.selectedMonth,
						CsAppMl21Activity.this.selectedDay, CsAppMl21Activity.this.repeatDays, CsAppMl21Activity.selectedEventId);
				break;	
			// These three items all place a cached item into the slot. Time-change moves the
			// cached row itself; cache and quick-appointment insert a copy of it.
			case R.id.cache_appt_cg_time:
    		case R.id.cache_appt_cache:
    		case R.id.mi_make_quick_appt:
    			LinearLayout cacheApptList = (LinearLayout) findViewById(R.id.pnlApptList);
    			if(cacheApptList.getChildCount()==0){break;}
    			int i=0;
    			// find the highlighted cached appointment, first one if none is highlighted
    			for(;i< cacheApptList.getChildCount();i++){
    				AppointmentView button=(AppointmentView)cacheApptList.getChildAt(i); 			
    				if(button.getTextColors().getDefaultColor()== Color.YELLOW){
    					break;
    				}
    			}
    			// If no button is yellow, the loop ends at the child count and the first cached
    			// item is used instead.
    			if(i>=cacheApptList.getChildCount()){i=0;}
    			AppointmentView cacheBtn=(AppointmentView)cacheApptList.getChildAt(i);

    			// On a conflict the switch is left without any write or refresh.
    			if(ReservationRepository.hasConflict(getApplicationContext(), dbHelper, srcId, sY, sM, sD,
    					activeTimeButton.hour, activeTimeButton.minute, cacheBtn.getDuration(), cacheBtn.getCategoryId(),
    					cacheBtn.getRecordId(), settingsValues)){break;}
				// The moved row's view is removed by its index i, which was found in the loop
				// above.
				if(view.getId()==R.id.cache_appt_cg_time){
					ReservationRepository.updateReservation(getApplicationContext(), dbHelper, cacheBtn.getRecordId(), getResources().getInteger(R.integer.int_rsrc_status_default),
							srcId, sY, sM, sD, activeTimeButton.hour, activeTimeButton.minute);
					cacheApptList.removeViewAt(i);
					SmsNotifier.startSmsService(cacheBtn.getRecordId(), 1, activity, dbHelper);
				}else{
					ContentValues values = ScheduleDao.getEntryValues(cacheBtn.getRecordId(), activity, dbHelper);
					int duration = TimeFormatter.durationMinutes(values.getAsInteger(getString(R.string.tbl_schedule_field_hour)),
							values.getAsInteger(getString(R.string.tbl_schedule_field_minute)), values.getAsInteger(getString(R.string.tbl_schedule_field_end_hour)),
							values.getAsInteger(getString(R.string.tbl_schedule_field_end_minute)));
					// The Calendar uses the original row's date, but only its hour and minute are
					// read back.
					Calendar dateEndTime = Calendar.getInstance();
					dateEndTime.set(Calendar.SECOND, 0);
					dateEndTime.set(values.getAsInteger(getString(R.string.tbl_schedule_field_year)), values.getAsInteger(getString(R.string.tbl_schedule_field_month)),
							values.getAsInteger(getString(R.string.tbl_schedule_field_day)), activeTimeButton.hour, activeTimeButton.minute);
					dateEndTime.add(Calendar.MINUTE, duration);
					values.put(getApplicationContext().getResources().getString(R.string.appt_col_resource_id), srcId);
					values.put(getApplicationContext().getResources().getString(R.string.tbl_schedule_field_year), sY);		
					values.put(getApplicationContext().getResources().getString(R.string.tbl_schedule_field_month), sM);	
					values.put(getApplicationContext().getResources().getString(R.string.tbl_schedule_field_day), sD);
					values.put(getApplicationContext().getResources().getString(R.string.tbl_schedule_field_hour), activeTimeButton.hour);
					values.put(getApplicationContext().getResources().getString(R.string.tbl_schedule_field_minute), activeTimeButton.minute);	
					values.put(getString(R.string.tbl_schedule_field_end_hour), dateEndTime.get(Calendar.HOUR_OF_DAY));
					values.put(getString(R.string.tbl_schedule_field_end_minute), dateEndTime.get(Calendar.MINUTE));
					values.put(getApplicationContext().getResources().getString(R.string.tbl_schedule_field_status), 
							getApplicationContext().getResources().getInteger(R.integer.int_rsrc_status_default));
					// The new row's id is what the SMS service receives, not the cached row's id.
					long id=ReservationRepository.insertReservation( getApplicationContext(), dbHelper, values);
					SmsNotifier.startSmsService(id, 1, activity, dbHelper);
				}	
				RefreshHelper.refresh(CsAppMl21Activity.this.activity, CsAppMl21Activity.this.dbHelper, CsAppMl21Activity.this.settingsStore, CsAppMl21Activity.this.handler,
						CsAppMl21Activity.this.selectedYear, CsAppMl21Activity.this.selectedMonth,
						CsAppMl21Activity.this.selectedDay, CsAppMl21Activity.this.repeatDays, CsAppMl21Activity.selectedEventId);
   			break;
		}
		return true;
	}
	// Marks the tapped hour slot as the only selected one. Every slot is reset to the normal look
	// with selected set to false, then the tapped one gets the selected background, theme color
	// and bold text. onAppointmentAction and showFreePlacePopup later read that selected flag.
	public boolean selectHourSlot(View view){
		LinearLayout container = (LinearLayout) findViewById(R.id.day_hours_container);
		// The type check is made on the first child only, so the container is expected to hold
		// nothing but hour slot buttons.
		for(int i=0;i< container.getChildCount();i++){
			if(container.getChildAt(0) instanceof Button){
				HourSlotButton slotButton=(HourSlotButton) container.getChildAt(i);
				slotButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				slotButton.setBackgroundResource(R.drawable.button_selectable_hour_background);
				slotButton.setTextColor(ThemeUtils.resolveThemeColor(selfActivity, R.attr.hours_text));
				slotButton.selected=false;
				slotButton.setTypeface(null, Typeface.NORMAL);
				slotButton.setTextScaleX(1.0f);
				slotButton.invalidate();
			}
		}
		// The detail panel is closed after selection, so the slot is not shown alongside an open
		// appointment panel.
		HourSlotButton activeTimeButton=(HourSlotButton) view;
		activeTimeButton.setBackgroundResource(R.drawable.button_selectable_hour_background_selected);
		activeTimeButton.setTextColor(ThemeUtils.resolveThemeColor(selfActivity, R.attr.hours_text_selected));
		activeTimeButton.selected=true;
		activeTimeButton.setTypeface(null, Typeface.BOLD);
		activeTimeButton.setTextScaleX(0.942f);
		activeTimeButton.invalidate();
		hideDayPanel();
		return true;
	}
	// Shows the day menu for one resource and one day, titled with a two-letter weekday, the day,
	// month and year, and the resource title. Each item calls onCalendarAction. Items are dimmed
	// to 0.4 alpha and disabled when the day has no entries, and SMS alone is disabled when no
	// phone numbers exist.
	public void showDatePopup(final int rqYear, final int rqMonth, final int rqDay, final long eid,
							  final String resourceTitle, View relativeAnchor, Activity activity){
		final PopupBuilder popupBuilder =new PopupBuilder();
		popupBuilder.inflate(selfActivity, R.layout.mnl_list_item_date);
		final View contentView= popupBuilder.getContentView();
		final PopupWindow popup=popupBuilder.getPopupWindow();
		String dPrompt="";
		Calendar timeCal = Calendar.getInstance();
		timeCal.set(rqYear, rqMonth, rqDay, 0, 0, 1);
		// Keeps the first letter of the weekday abbreviation in upper case and the second in lower
		// case, so an abbreviation such as Mon becomes Mo.
		dPrompt+=String.format(Locale.getDefault(), "%ta", timeCal, timeCal).substring(0, 1).toUpperCase();
		if(String.format(Locale.getDefault(), "%ta", timeCal, timeCal).length()>1){
			dPrompt+=String.format(Locale.getDefault(), "%ta", timeCal, timeCal).substring(1, 2).toLowerCase();
		}
		timeCal = Calendar.getInstance();
		timeCal.set(rqYear, rqMonth, rqDay, 0, 0, 1);
		dPrompt=dPrompt+"   "+ String.format(Locale.getDefault(), "%te %tb %tY", timeCal, timeCal, timeCal)
				+"   "+resourceTitle;
		popupBuilder.setTitle(dPrompt);
		View.OnClickListener clickListener=new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CsAppMl21Activity.this.onCalendarAction(v.getId(), rqYear, rqMonth, rqDay, eid );
				popup.dismiss();
			}
		};
		contentView.findViewById(R.id.mi_cal_time).setOnClickListener(clickListener);
		contentView.findViewById(R.id.mi_move).setOnClickListener(clickListener);
		contentView.findViewById(R.id.mi_appt_copy).setOnClickListener(clickListener);
		contentView.findViewById(R.id.mi_appt_sms).setOnClickListener(clickListener);
		contentView.findViewById(R.id.mi_delete).setOnClickListener(clickListener);
		// Without a database the listeners are set but the popup is never shown.
		if(dbHelper==null){return;}
		// An empty slot disables all five items, copy included.
		if(true==ScheduleDao.isSlotEmpty(selfActivity,dbHelper, rqYear, rqMonth, rqDay, eid)){
			contentView.findViewById(R.id.mi_cal_time).setEnabled(false);
			contentView.findViewById(R.id.mi_cal_time).setAlpha(0.4f);
			contentView.findViewById(R.id.mi_move).setEnabled(false);
			contentView.findViewById(R.id.mi_move).setAlpha(0.4f);
			contentView.findViewById(R.id.mi_delete).setEnabled(false);
			contentView.findViewById(R.id.mi_delete).setAlpha(0.4f);
			contentView.findViewById(R.id.mi_appt_sms).setEnabled(false);
			contentView.findViewById(R.id.mi_appt_sms).setAlpha(0.4f);
			contentView.findViewById(R.id.mi_appt_copy).setEnabled(false);
			contentView.findViewById(R.id.mi_appt_copy).setAlpha(0.4f);
		}else{
			// SMS needs at least one phone number among that day's contacts.
			if(ScheduleDao.getEmployeeNames(selfActivity, dbHelper, rqYear, rqMonth, rqDay, eid).getPhoneNumbers().size()==0){
				contentView.findViewById(R.id.mi_appt_sms).setEnabled(false);
				contentView.findViewById(R.id.mi_appt_sms).setAlpha(0.4f);
			}
		}
		popupBuilder.show(selfActivity, relativeAnchor, ThemeUtils.getSavedTheme(selfActivity));
	}
	public void showAppointmentAdvancedMenuPopup(View relativeAnchor){
	}
	// Builds the long-press menu for a cached item and sets selectedView to it. The title is the
	// item's date and time between "**" markers. Move, mark-as-gone, delete and quick-appointment
	// go to onAppointmentAction. The email, SMS, call and fax entries depend on the row's flags,
	// on the call setting and on what the device can do.
	public void showAppointmentCacheSimpleMenuPopup(View relativeAnchor){
		// Set before the row is read, so even if the popup is not shown, this view becomes the
		// selection.
		selectedView = (AppointmentView) relativeAnchor;
		final PopupBuilder popupBuilder =new PopupBuilder();
		popupBuilder.inflate(selfActivity, R.layout.menu_appt_cache);
		final View contentView= popupBuilder.getContentView();
		final PopupWindow popup=popupBuilder.getPopupWindow();
		ContentValues values=null;
		values=ScheduleDao.getEntryValues(((AppointmentView)selectedView).getRecordId(), activity, dbHelper);
		// A row that no longer exists means no popup is shown.
		if(values==null){return;}
		Calendar date = Calendar.getInstance();
		date.set(values.getAsInteger(activity.getString(R.string.tbl_schedule_field_year)),
				values.getAsInteger(activity.getString(R.string.tbl_schedule_field_month)),
				values.getAsInteger(activity.getString(R.string.tbl_schedule_field_day)),
				values.getAsInteger(activity.getString(R.string.tbl_schedule_field_hour)),
				values.getAsInteger(activity.getString(R.string.tbl_schedule_field_minute)));
		String recordText ="** "+TimeFormatter.dayName(getApplicationContext(), date) + " - "+
				TimeFormatter.formatDate(getApplicationContext(), date)+
				" - "+TimeFormatter.formatTime(getApplicationContext(), date)+" **";
		popupBuilder.setTitle(recordText);
		View.OnClickListener clckListener=new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				CsAppMl21Activity.this.onAppointmentAction(view);
				popup.dismiss();
			}
		};
		((Button)contentView.findViewById(R.id.cache_appt_make_new_appointment)).setOnClickListener(clckListener);
		((Button)contentView.findViewById(R.id.cache_appt_mark_as_gone)).setOnClickListener(clckListener);
		((Button)contentView.findViewById(R.id.cache_appt_delete)).setOnClickListener(clckListener);
		// Flags are computed from the row's object column. Bit 2 enables the email entry and bit 1
		// enables SMS-to-host, call and fax.
		int flags=ScheduleDao.getEntryFlags(values.getAsString(getString(R.string.tbl_schedule_field_object)), getApplicationContext(), dbHelper);
		if( (flags & 2)!=0){
		((Button)contentView.findViewById(R.id.cache_appt_send_email)).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
				    ReservationPopup.showReservationPopup(activity, dbHelper, settingsStore, 1, 3, ((AppointmentView)selectedView).getRecordId(), null, v.getId(), selectedView );	
					popup.dismiss();
				}
			});
		}else{
			contentView.findViewById(R.id.cache_appt_copy_email_layout).setVisibility(View.GONE);
		}
		// Calls and SMS need the setting to read exactly "Y" after trimming, and the device to
		// support the action.
		boolean useCall=SettingsStore.querySetting(selfActivity, selfActivity.getString(R.string.item_cfg_can_make_call)).trim().equals("Y");
		if( !useCall  || !PhoneActions.canMakeCall(selfActivity)){
			contentView.findViewById(R.id.cache_appt_call_layout).setVisibility(View.GONE);
		}
		if( !useCall || !PhoneActions.canSendSms(selfActivity)){
			contentView.findViewById(R.id.cache_appt_send_sms_layout).setVisibility(View.GONE);
		}
		// When bit 1 is clear or calls are turned off, both the SMS and call rows are hidden, even
		// if the device supports them.
		if(useCall&&(flags & 1)!=0){
			((Button)contentView.findViewById(R.id.cache_appt_copy_sms_to_host)).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view) {
					ReservationPopup.showReservationPopup( activity, dbHelper, settingsStore, 1, 4, ((AppointmentView)selectedView).getRecordId(), null, view.getId(), selectedView );
					popup.dismiss();
				}
			});
			((Button)contentView.findViewById(R.id.cache_appt_call)).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view) {
					ReservationPopup.showReservationPopup( activity, dbHelper, settingsStore, 1, 6, ((AppointmentView)selectedView).getRecordId(), null, view.getId(), selectedView );
					popup.dismiss();
				}
			});			
		}else{
			contentView.findViewById(R.id.cache_appt_send_sms_layout).setVisibility(View.GONE);
			contentView.findViewById(R.id.cache_appt_call_layout).setVisibility(View.GONE);
		}
		// Fax is shown only when MessageSender is available and bit 1 is set.
		if(!MessageSender.isAvailable(selfActivity)||(flags & 1)==0){
			contentView.findViewById(R.id.btn_cache_appt_fax).setVisibility(View.GONE);
		}else{
			contentView.findViewById(R.id.btn_cache_appt_fax).setVisibility(View.VISIBLE);
			contentView.findViewById(R.id.cache_appt_send_fax).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view) {
					ReservationPopup.showReservationPopup( activity, dbHelper, settingsStore, 1, 7, ((AppointmentView)selectedView).getRecordId(), null, view.getId(), selectedView );
					popup.dismiss();
				}
			});
		}
		((Button)contentView.findViewById(R.id.cache_appt_make_quick_appointment)).setOnClickListener(clckListener);
		ComponentActivity cntxt=selfActivity;
		popupBuilder.show(cntxt, relativeAnchor, ThemeUtils.getSavedTheme(cntxt));
	}
	// Builds the menu for a scheduled appointment and sets selectedView to it. Edit, make-mobile,
	// mark-as-performed and delete go to onAppointmentAction. Email, SMS, call and fax follow the
	// same flag, setting and device rules as the cache menu. A timeline entry appears when the row
	// has a text id.
	public void showAppointmentSimpleMenuPopup(View relativeAnchor){
		selectedView = (AppointmentView) relativeAnchor;
		final PopupBuilder popupBuilder =new PopupBuilder();
		popupBuilder.inflate(selfActivity, R.layout.menu_appointment);
		final View contentView= popupBuilder.getContentView();
		final PopupWindow popup=popupBuilder.getPopupWindow();
		final ContentValues values=ScheduleDao.getEntryValues(((AppointmentView)selectedView).getRecordId(), activity, dbHelper);
		// values is final so that the timeline listener below can read the text id when it is
		// clicked.
		if(values==null){return;}
		Calendar date = Calendar.getInstance();
		date.set(values.getAsInteger(activity.getString(R.string.tbl_schedule_field_year)),
				values.getAsInteger(activity.getString(R.string.tbl_schedule_field_month)),
				values.getAsInteger(activity.getString(R.string.tbl_schedule_field_day)),
				values.getAsInteger(activity.getString(R.string.tbl_schedule_field_hour)),
				values.getAsInteger(activity.getString(R.string.tbl_schedule_field_minute)));
		String recordText =TimeFormatter.dayName(getApplicationContext(), date) + " - "+
				TimeFormatter.formatDate(getApplicationContext(), date)+
				" - "+TimeFormatter.formatTime(getApplicationContext(), date);
		popupBuilder.setTitle(recordText);
		View.OnClickListener clckListener=new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				CsAppMl21Activity.this.onAppointmentAction(view);
				popup.dismiss();
			}
		};
		((Button)contentView.findViewById(R.id.mi_add_new)).setOnClickListener(clckListener);
		((Button)contentView.findViewById(R.id.mi_appt_make_mobile)).setOnClickListener(clckListener);
		((Button)contentView.findViewById(R.id.mi_appt_mark_as_performed)).setOnClickListener(clckListener);
		// Same flag bits as the cache menu: 2 for email and 1 for SMS, call and fax.
		int flags=ScheduleDao.getEntryFlags(values.getAsString(getString(R.string.tbl_schedule_field_object)), getApplicationContext(), dbHelper);
		if( (flags & 2)!=0){
			((Button)contentView.findViewById(R.id.mi_appt_send_email)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ReservationPopup.showReservationPopup(activity, dbHelper, settingsStore, 1, 3, ((AppointmentView)selectedView).getRecordId(), null, v.getId(), selectedView );
					popup.dismiss();
				}
			});
		}else{
			contentView.findViewById(R.id.mi_appt_copy_email_layout).setVisibility(View.GONE);
		}
		// The same "Y" setting check used in the cache menu.
		boolean useCall=SettingsStore.querySetting(selfActivity, selfActivity.getString(R.string.item_cfg_can_make_call)).trim().equals("Y");
		if( !useCall  || !PhoneActions.canMakeCall(selfActivity)){
			contentView.findViewById(R.id.mi_appt_call_layout).setVisibility(View.GONE);
		}
		if( !useCall || !PhoneActions.canSendSms(selfActivity)){
			contentView.findViewById(R.id.mi_appt_send_sms_layout).setVisibility(View.GONE);
		}
		// Clicks pass the row id and a mode code to ReservationPopup, which does the actual
		// messaging or calling.
		if(useCall&&(flags & 1)!=0){
			((Button)contentView.findViewById(R.id.mi_appt_copy_sms_to_host)).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view) {
					ReservationPopup.showReservationPopup( activity, dbHelper, settingsStore, 1, 4, ((AppointmentView)selectedView).getRecordId(), null, view.getId(), selectedView );
					popup.dismiss();
				}
			});
			((Button)contentView.findViewById(R.id.mi_appt_call)).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view) {
					ReservationPopup.showReservationPopup( activity, dbHelper, settingsStore, 1, 6, ((AppointmentView)selectedView).getRecordId(), null, view.getId(), selectedView );
					popup.dismiss();
				}
			});
		}else{
			contentView.findViewById(R.id.mi_appt_send_sms_layout).setVisibility(View.GONE);
			contentView.findViewById(R.id.mi_appt_call_layout).setVisibility(View.GONE);
		}
		// The test is inverted compared with the cache menu, but the visible result is the same.
		if(MessageSender.isAvailable(selfActivity)&&(flags & 1)!=0){
			contentView.findViewById(R.id.btn_cache_appt_fax).setVisibility(View.VISIBLE);
			contentView.findViewById(R.id.cache_appt_send_fax).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view) {
					ReservationPopup.showReservationPopup( activity, dbHelper, settingsStore, 1, 7, ((AppointmentView)selectedView).getRecordId(), null, view.getId(), selectedView );
					popup.dismiss();
				}
			});
		}else{
			contentView.findViewById(R.id.btn_cache_appt_fax).setVisibility(View.GONE);
		}
		// A text id above zero opens ActTimeLine with that id in "pi". Zero or less hides the
		// timeline entry.
		if(values.getAsLong(getString(R.string.tbl_schedule_field_text))>0L){
			contentView.findViewById(R.id.mi_timeline_layout).setVisibility(View.VISIBLE);
			contentView.findViewById(R.id.mi_timeline).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(selfActivity, ActTimeLine.class);
					intent.putExtra("pi", values.getAsLong(CsAppMl21Activity.this.getString(R.string.tbl_schedule_field_text)));
					CsAppMl21Activity.this.startActivityForResult(intent, 19495);
					popup.dismiss();
				}
			});
		}else{
			contentView.findViewById(R.id.mi_timeline_layout).setVisibility(View.GONE);
		}
		((Button)contentView.findViewById(R.id.mi_appt_delete)).setOnClickListener(clckListener);
		ComponentActivity cntxt=selfActivity;
		popupBuilder.show(cntxt, relativeAnchor, ThemeUtils.getSavedTheme(cntxt));
	}
	// Fills the detail panel for one appointment view: the signed text and its status icon,
	// contact lines, duration, phone and email, a background color for the category, the date and
	// time header, the services summary and a countdown. It then shows the panel. A missing row
	// leaves the panel with its texts cleared.
	public void showAppointmentDetails(View relativeAnchor, boolean forcePrompt){
		AppointmentView btn = (AppointmentView) relativeAnchor;
		String com="";
		TextView appointmentCommentText = (TextView) findViewById(R.id.cacheAnnotationView);
		appointmentCommentText.setText("");
		TextView smsQueueElementNameText = (TextView) findViewById(R.id.mnl_list_item_time_cache_inner_bottom_person_name);
		smsQueueElementNameText.setText("");
		((TextView) findViewById(R.id.mnl_list_item_time_cache_inner_bottom_user_phone)).setText("");
		((TextView) findViewById(R.id.mnl_list_item_time_cache_inner_top_time)).setText("");
		ImageView statusImageView=null;
		int icon=-1;
		// The texts above are cleared first, so a deleted row leaves blank fields rather than the
		// previous item's data.
		ContentValues values=ScheduleDao.getEntryValues(btn.getRecordId(), activity, dbHelper);
		if(values==null){return;}
		// The sign record is found through the row's text id; if it is missing, the annotation is
		// hidden.
		ContentValues signValues=DurationFormatter.loadValues(values.getAsLong(activity.getString(R.string.tbl_schedule_field_text)), activity, dbHelper);
		if(signValues!=null&&signValues.size()>0){
			com=signValues.getAsString(activity.getString(R.string.uuid_field_uri));
			// A sign record with status DurationFormatter.counter shows the complete icon, and
			// DurationFormatter.version shows the failed icon. Any other status hides the icon but
			// keeps the text.
			if(signValues.getAsInteger(getString(R.string.uuid_field_status))==DurationFormatter.counter){
				icon= ThemeUtils.resolveThemeResourceId(selfActivity, R.attr.icSignItComplete);
			}else{
				if(signValues.getAsInteger(getString(R.string.uuid_field_status))==DurationFormatter.version){
					icon= ThemeUtils.resolveThemeResourceId(selfActivity, R.attr.icSignItFailed);
				}
			}
		}
		// The icon is shown only with non-empty text and a recognized status. Without text, both
		// the annotation and the icon are hidden.
		if(com!=null&&!com.isEmpty()){
			((TextView) activity.findViewById(R.id.cacheAnnotationView)).setText(com);
		    ((TextView) activity.findViewById(R.id.cacheAnnotationView)).setVisibility(View.VISIBLE);
			statusImageView= (ImageView) activity.findViewById(R.id.ibtnIsSigned);
			if(icon!=-1){
				statusImageView.setImageResource(icon);
				((ImageView) activity.findViewById(R.id.ibtnIsSigned)).setVisibility(View.VISIBLE);
			}else{
				statusImageView.setVisibility(View.GONE);
			}
		}else{
			((TextView) activity.findViewById(R.id.cacheAnnotationView)).setText("");
			((TextView) activity.findViewById(R.id.cacheAnnotationView)).setVisibility(View.GONE);
			statusImageView= (ImageView) activity.findViewById(R.id.ibtnIsSigned);
			statusImageView.setVisibility(View.GONE);
		}
		// One line per contact in the form "name surname / spec", separated by newlines. Ids with
		// no contact are skipped.
		String emlList="";
		ContentValues entryValues=new ContentValues();
		ArrayList<Long> empIds=ScheduleDao.parseIdList(values.getAsString(activity.getString(R.string.tbl_schedule_field_object)));
		for(Long id:empIds){
			entryValues=ContactDao.getContact(id, activity, dbHelper);
			if(entryValues==null){continue;}
			if (emlList.length()>0){
				emlList+="\n";
			}
			emlList+=entryValues.getAsString(activity.getString(R.string.fld_eml_name))+" "+
					entryValues.getAsString(activity.getString(R.string.fld_eml_surname))+
			" / "+entryValues.getAsString(activity.getString(R.string.fld_eml_spec));
		}
		((TextView) findViewById(R.id.mnl_list_item_time_cache_inner_bottom_person_name)).setText(emlList);
		// Start and end times give the duration in minutes, which formatDuration turns into the
		// bottom text.
		int startTime = TimeFormatter.durationMinutes(values.getAsInteger(activity.getString(R.string.tbl_schedule_field_hour)), values.getAsInteger(activity.getString(R.string.tbl_schedule_field_minute)),
				values.getAsInteger(activity.getString(R.string.tbl_schedule_field_end_hour)), values.getAsInteger(activity.getString(R.string.tbl_schedule_field_end_minute)));

		String st=TimeFormatter.formatDuration(activity, startTime);
		((TextView) findViewById(R.id.mnl_list_item_time_cache_inner_bottom_user_phone)).setText(
				values.getAsString(activity.getString(R.string.tbl_schedule_field_phone_customer)));
		((TextView) findViewById(R.id.mnl_list_item_time_cache_inner_top_time)).setText(
				values.getAsString(activity.getString(R.string.tbl_schedule_field_email_customer)));
		// The category id is used as the appointments-table key to look up the color resource for
		// the panel background.
		ContentValues cValues=this.loadAppointmentValues(btn.getCategoryId());
		int color = AppointmentColorMapper.getColorResource(activity,
				cValues.getAsInteger(getApplicationContext().getResources().getString(R.string.tbl_appointments_field_color)));
		((LinearLayout) findViewById(R.id.btnDayInfo)).setBackgroundResource(color);
		Calendar timeCal = Calendar.getInstance();
		timeCal.set(Calendar.SECOND, 0);
		timeCal.set(values.getAsInteger(activity.getString(R.string.tbl_schedule_field_year)), values.getAsInteger(activity.getString(R.string.tbl_schedule_field_month)),
				values.getAsInteger(activity.getString(R.string.tbl_schedule_field_day)), values.getAsInteger(activity.getString(R.string.tbl_schedule_field_hour)),
				values.getAsInteger(activity.getString(R.string.tbl_schedule_field_minute)) );
		((TextView) findViewById(R.id.mnl_list_item_name_cache_inner_top)).setText(TimeFormatter.dayName(getApplicationContext(), timeCal) + "\n" +
				TimeFormatter.formatLongDate(getApplicationContext(), timeCal)+"\n"+
				TimeFormatter.formatTime(getApplicationContext(), values.getAsInteger(activity.getString(R.string.tbl_schedule_field_hour)),
						values.getAsInteger(activity.getString(R.string.tbl_schedule_field_minute)) ));
		// forcePrompt is true for taps in the cached list, which colors the header; false gives
		// white.
		if(forcePrompt){
			 ((TextView) findViewById(R.id.mnl_list_item_name_cache_inner_top)).setTextColor(0xFFF0FF00);
		}else{
			 ((TextView) findViewById(R.id.mnl_list_item_name_cache_inner_top)).setTextColor(Color.WHITE);
		}
		((TextView) findViewById(R.id.mnl_list_item_name_cache_inner_bottom)).setText(	st);
		// The summary text is shown only when the services column is non-empty and the summary has
		// a non-empty "txt".
		ContentValues summaryValues = ScheduleDao.getSummary(values.getAsString(activity.getString(R.string.appt_col_services)), activity, dbHelper);
		if(summaryValues!=null&&summaryValues.containsKey("txt")){
			com=summaryValues.getAsString("txt");
		}else{
			com="";
		}
		// An empty services value hides the summary row even if a summary exists.
		if( !values.getAsString(activity.getString(R.string.appt_col_services)).isEmpty()&&
				!com.isEmpty() ){
			((TextView) findViewById(R.id.mi_app_cmmnt)).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.mi_app_cmmnt)).setText(com);
		}else{
			((TextView) findViewById(R.id.mi_app_cmmnt)).setVisibility(View.GONE);	
		}
		// One countdown display is reused and pointed at the new record, instead of starting a new
		// worker for each tap.
		if(countdownDisplay!=null){
			countdownDisplay.refresh( selfActivity, dbHelper, handler, null, 
					((TextView) findViewById(R.id.cache_appt_duration_label)), btn.getRecordId(), false);
		}else{
			countdownDisplay=new CountdownDisplay(selfActivity, dbHelper, handler, null, 
				((TextView) findViewById(R.id.cache_appt_duration_label)), btn.getRecordId(), false);
		}
		updateSelectionHint();
	}

	// Sets the control panel to its fixed height, shows it, and plays the entry animation on the
	// notice layout.
	final void updateSelectionHint(){
		LinearLayout controlLayout = (LinearLayout) findViewById(R.id.cacheControlApptModeLayout);
		ViewGroup.LayoutParams params = controlLayout.getLayoutParams();
		int width = getResources().getDisplayMetrics().widthPixels;
		int height = getResources().getDisplayMetrics().heightPixels;
		// The height is set from a dimension resource, not measured, so the panel has the same
		// size for every item.
		params.height = getResources().getDimensionPixelSize(R.dimen.cache_day_panel_height);
		controlLayout.setLayoutParams(params);
		controlLayout.invalidate();
		findViewById(R.id.cacheControlApptModeLayout).setVisibility( View.VISIBLE );
		// The animation runs on cacheDayNodifyLayout, not on the panel whose height was just set.
		final LinearLayout lnLayout = (LinearLayout) selfActivity.findViewById(R.id.cacheDayNodifyLayout);
		Animation anim = AnimationUtils.loadAnimation(selfActivity, R.anim.anim_in_1);
		lnLayout.startAnimation(anim);	
	}
	// Shows the menu for an hour slot. Non-slot buttons and locked slots get no popup. Move, copy
	// and delete-all are offered only when the cached list has at least one item. All items go to
	// onFreeSlotAction.
	public void showHourPopup(View relativeAnchor){
		final Button cacheButton=(Button)relativeAnchor;
		// selectedView is assigned before the type and lock checks, so even an ignored button
		// replaces the previous selection.
		selectedView =cacheButton;
		if( !(cacheButton instanceof HourSlotButton) ){return;}
		if( ((HourSlotButton)cacheButton).locked ){return;}
		// cacheCounter stays 1 only when the cached list holds no AppointmentView; 0 means cached
		// items exist.
		int cacheCounter=1;
		LinearLayout cacheApptList = (LinearLayout) findViewById(R.id.pnlApptList);
		for(int i=0;i< cacheApptList.getChildCount();i++){
			if(cacheApptList.getChildAt(i) instanceof AppointmentView){
				cacheCounter=0;
				break;
			}
		}
		selectedView =cacheButton;
		Calendar timeCal = Calendar.getInstance();
		timeCal.set(Calendar.SECOND, 0);
		timeCal.set(Calendar.YEAR, DayScheduleRenderer.getDayState().year);
		timeCal.set(Calendar.MONTH, DayScheduleRenderer.getDayState().month);
		timeCal.set(Calendar.DAY_OF_MONTH, DayScheduleRenderer.getDayState().day);
			
		final PopupBuilder popupBuilder =new PopupBuilder();
		popupBuilder.inflate(selfActivity, R.layout.menu_hours);
		final View contentView= popupBuilder.getContentView();
		final PopupWindow popup=popupBuilder.getPopupWindow();
		String recordText ="";			
		recordText=TimeFormatter.dayName(getApplicationContext(), timeCal) +  " - "+
				TimeFormatter.formatDate(getApplicationContext(), timeCal)+
				" - "+cacheButton.getText().toString();
		popupBuilder.setTitle(recordText);
		contentView.findViewById(R.id.mi_make_appt).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				CsAppMl21Activity.this.onFreeSlotAction(view);
				popup.dismiss();
			}
		});
		// With nothing cached there is nothing to place, so the place and delete-all entries are
		// hidden.
		if(cacheCounter==1){
			contentView.findViewById(R.id.cache_appt_cg_time_layout).setVisibility(View.GONE);
			contentView.findViewById(R.id.cache_appt_cache).setVisibility(View.GONE);
			contentView.findViewById(R.id.cache_appt_delete_all_bt).setVisibility(View.GONE);
		}else{
			contentView.findViewById(R.id.cache_appt_cg_time).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					CsAppMl21Activity.this.onFreeSlotAction(view);
					popup.dismiss();
				}
			});
			contentView.findViewById(R.id.cache_appt_cache).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					CsAppMl21Activity.this.onFreeSlotAction(view);
					popup.dismiss();
				}
			});
			contentView.findViewById(R.id.cache_appt_delete_all_bt).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					CsAppMl21Activity.this.onFreeSlotAction(view);
					popup.dismiss();
				}
			});
		}
		// The cache menu entry is always hidden in this popup.
		contentView.findViewById(R.id.cache_appt_menu).setVisibility(View.GONE);
		ComponentActivity cntxt=selfActivity;
		popupBuilder.show(cntxt, relativeAnchor, ThemeUtils.getSavedTheme(cntxt));
	}	
	// Shows the menu for the selected hour slot instead of a tapped one. It finds the slot flagged
	// selected, shows nothing if none is usable, and offers move and quick placement only when
	// cached items exist.
	public void showFreePlacePopup(View relativeAnchor){
		int cacheCounter=1;
		Calendar timeCal = Calendar.getInstance();
		timeCal.set(Calendar.SECOND, 0);
		timeCal.set(Calendar.YEAR, DayScheduleRenderer.getDayState().year);
		timeCal.set(Calendar.MONTH, DayScheduleRenderer.getDayState().month);
		timeCal.set(Calendar.DAY_OF_MONTH, DayScheduleRenderer.getDayState().day);
		LinearLayout container = (LinearLayout) findViewById(R.id.day_hours_container);
		String recordText ="";
		// If more than one slot were flagged, the last one would win, because the loop keeps
		// overwriting recordText and selectedView.
		for(int i=0;i< container.getChildCount();i++){
			if( !(container.getChildAt(i) instanceof Button ) ){continue;}
			if( ((HourSlotButton) container.getChildAt(i)).selected){
				recordText = "";
				recordText=((Button)container.getChildAt(i)).getText().toString();
				selectedView=(Button)container.getChildAt(i);
			}
		}
		// With no selected slot the text stays empty, and any text shorter than 4 characters stops
		// the popup from opening.
		if(recordText.length()<4){return;}
		if( !(selectedView instanceof HourSlotButton ) ){return;}		
		if( ((HourSlotButton)selectedView).locked ){return;}		
		LinearLayout cacheApptList = (LinearLayout) findViewById(R.id.pnlApptList);
		for(int i=0;i< cacheApptList.getChildCount();i++){
			if(cacheApptList.getChildAt(i) instanceof AppointmentView){
				cacheCounter=0;
				break;
			}
		}
		
		final PopupBuilder popupBuilder =new PopupBuilder();
		popupBuilder.inflate(selfActivity, R.layout.menu_free_place);
		final View contentView= popupBuilder.getContentView();
		final PopupWindow popup=popupBuilder.getPopupWindow();
		
		recordText =TimeFormatter.dayName(getApplicationContext(), timeCal) + " - "+
				TimeFormatter.formatDate(getApplicationContext(), timeCal)+
				" - "+recordText;
		popupBuilder.setTitle(recordText);
		contentView.findViewById(R.id.mi_make_appt).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CsAppMl21Activity.this.onFreeSlotAction(v);
				popup.dismiss();
			}
		});
		// Here the whole cache layout is hidden, and no delete-all entry is offered.
		if(cacheCounter==1){
			contentView.findViewById(R.id.cache_appt_cg_time_layout).setVisibility(View.GONE);
			contentView.findViewById(R.id.cache_appt_cache_layout).setVisibility(View.GONE);
		}else{
			contentView.findViewById(R.id.cache_appt_cg_time).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CsAppMl21Activity.this.onFreeSlotAction(v);
					popup.dismiss();
				}
			});
			contentView.findViewById(R.id.mi_make_quick_appt).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CsAppMl21Activity.this.onFreeSlotAction(v);
					popup.dismiss();
				}
			});
		}
		ComponentActivity cntxt=selfActivity;
		popupBuilder.show(cntxt, relativeAnchor, ThemeUtils.getSavedTheme(cntxt));		
	}
	public void showSmsQueueItemMenuPopup(View relativeAnchor){
	}
	// Updates the span, writes it to the settings table and reloads settingsValues.
	private void setRepeatDays(int days){
		repeatDays=days;
		String table_name= getResources().getString(R.string.tbl_settings_name);
		ContentValues cachedRecordValues = new ContentValues();
		cachedRecordValues.clear();
		cachedRecordValues.put(getResources().getString(R.string.tbl_settings_field_name), getResources().getString(R.string.item_cfg_date_interval));
		cachedRecordValues.put(getResources().getString(R.string.tbl_settings_field_value), ""+repeatDays);
		String[] cacheElements = {getResources().getString(R.string.item_cfg_date_interval)};
		// This is an update, so it changes nothing if the row is missing. getOrCreateRepeatSetting
		// creates the row in onStart.
		dbHelper.getWritableDatabase().update(table_name, cachedRecordValues,
				getResources().getString(R.string.tbl_settings_field_name)+" = ?", cacheElements);
		// The reload keeps settingsValues matched to the table, so later reads of the interval see
		// the new value.
		settingsValues=SettingsStore.readAllSettings(getApplicationContext());
	}
}
