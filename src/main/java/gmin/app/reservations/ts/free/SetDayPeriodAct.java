/*
 * Shows one weekday's open period of a block and lets the user edit it: a start time, an end time
 * and an open flag. The block is picked by a row id and a day of week passed in the intent.
 * onCreate checks the extras and sets the header from the day name and the absence record's name.
 * It also reads the work-time bounds from settings and wires the controls: the time buttons open
 * TimePickerDlgAct, and the checkbox writes the open flag at once. onActivityResult stores a
 * picked time through BlockRepository. refresh re-reads the block and redraws the DayCellView
 * preview and the button labels; onStart sizes the preview before the first refresh.
 */
package gmin.app.reservations.ts.free;

import app.ui.ThemeUtils;
import app.ui.BlockRepository;
import app.ui.AbsenceLoader;
import app.ui.DatabaseHelper;
import display.DisplayUtils;
import app.ui.TimeFormatter;
import app.ui.SettingsStore;
import app.views.DayCellView;

import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import java.util.Calendar;

public class SetDayPeriodAct extends ComponentActivity {

	ComponentActivity x = this;
	
	private DatabaseHelper dbHelper = null;
	
	/**
	 * Preview cell size in pixels, set in onStart; the -1 values stand until then.
	 */
	int viewWidth = -1;
	int viewHeight = -1;
	int bottomMargin = -1;
	LinearLayout.LayoutParams lP = null;
	/**
	 * Localized weekday name with its first letter upper-cased; built in onCreate and used in the
	 * header.
	 */
	String dayName = "";

	
	// opsezi unutar kojih mozes birati vreme
	int minHour; // granice unutar kojih mogu unositi vreme	
	int minMinute; // granice unutar kojih mogu unositi vreme	
	int maxHour; // granice unutar kojih mogu unositi vreme
	int maxMinute; // granice unutar kojih mogu unositi vreme

	// vrednost zadatih vremena
	int periodStartHour = -1;
	int periodStartMinute = -1;

	int periodEndHour = -1;
	int periodEndMinute = -1;
	
	/**
	 * Minute step read from settings, 15 by default; the picker intents send a fixed 5 as "mg".
	 */
	int minuteGap = -1; // razlika u minutima sa kojim mogu birati vreme
	int dayOfWeek = -1;
	long rowId = -1;
	/**
	 * Read from the "cis" extra. False disables all three controls and draws the preview cell as
	 * not operational.
	 */
	boolean editable = true;
	
	
// -------------------------------------

	private void refresh() {
		// Re-reads the block row each time, so the preview and labels show what is stored, not
		// what was last picked.
		SettingsStore sDb = new SettingsStore(x);

		String setting = sDb.getSetting(x.getString(R.string.TT_WORK_TIME_START));
		// Only the hour part of the "H:MM" setting is used, as the preview's scale. For example,
		// "08:30" gives 8.
		int highScaleStart = Integer.parseInt(setting.split(":")[0].trim());

		setting = sDb.getSetting(x.getString(R.string.TT_WORK_TIME_END));
		int highScaleEnd = Integer.parseInt(setting.split(":")[0].trim());	
			
		ContentValues cv = BlockRepository.getBlockValues(rowId, dayOfWeek,
                getApplicationContext(), dbHelper);
		
		// These fields are copied back so the picker buttons open at the stored times.
		periodStartHour = cv.getAsInteger(x.getString(R.string.BT_OPEN_FROM_H));
		periodStartMinute = cv.getAsInteger(x.getString(R.string.BT_OPEN_FROM_M));
		periodEndHour = cv.getAsInteger(x.getString(R.string.BT_OPEN_TO_H));
		periodEndMinute = cv.getAsInteger(x.getString(R.string.BT_OPEN_TO_M));
		boolean cellOperational = cv.getAsInteger(x.getString(R.string.BT_OPEN)) != 0;
		
		// In read-only mode the preview is drawn closed whatever the stored flag is; the checkbox
		// below still shows the stored flag.
		if (!editable)
			cellOperational = false;

		DayCellView v = new DayCellView(getApplicationContext(),
				viewWidth, viewHeight,
				ThemeUtils.resolveThemeColor(x, R.attr.i3_dialogColorLast),
				ThemeUtils.resolveThemeColor(x, R.attr.i3_dialogColor),
				ThemeUtils.resolveThemeColor(x, R.attr.isFreeColor),
				ThemeUtils.resolveThemeColor(x, R.attr.i3_isNotFreeColor),
				cv.getAsInteger(x.getString(R.string.BT_OPEN_FROM_H)),
				cv.getAsInteger(x.getString(R.string.BT_OPEN_FROM_M)),
				cv.getAsInteger(x.getString(R.string.BT_OPEN_TO_H)),
				cv.getAsInteger(x.getString(R.string.BT_OPEN_TO_M)),
				highScaleStart,
				highScaleEnd,
				cellOperational);	
		((LinearLayout)findViewById(R.id.cellToEdit)).removeAllViews();
		((LinearLayout)findViewById(R.id.cellToEdit)).addView(v, lP);

		// The Calendar is used only to carry hour and minute into TimeFormatter; the seconds are
		// zeroed.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.HOUR_OF_DAY, periodStartHour);
		c.set(Calendar.MINUTE, periodStartMinute);
		((Button)findViewById(R.id.fromTime)).setText(
				TimeFormatter.formatTime(x, c));
		c.set(Calendar.HOUR_OF_DAY, periodEndHour);
		c.set(Calendar.MINUTE, periodEndMinute);
		((Button)findViewById(R.id.toTime)).setText(
				TimeFormatter.formatTime(x, c));

		// If the box's state changes here, the listener set in onCreate fires. It writes the same
		// value back and calls refresh once more, and that second pass changes nothing.
		if (cv.getAsInteger(x.getString(R.string.BT_OPEN)) == 1)
			((CheckBox)findViewById(R.id.openStatus)).setChecked(true);
		else
			((CheckBox)findViewById(R.id.openStatus)).setChecked(false);

	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled picker, or one with no "svi" extra naming the button, leaves the stored
		// period unchanged.
		if (resultCode != RESULT_OK) {
			return;
		}
		if (!data.hasExtra("svi")) {
			return;
		}

		// 12763 is the request code both time buttons use. The "h" and "m" extras must both be
		// present, so the -1 defaults never reach the database.
		if ((requestCode == 12763) &&
			data.getIntExtra("h", -1) != -1 &&
			data.getIntExtra("m", -1) != -1) {
			Calendar c = null;
			Button b = null;

			// "svi" carries back the id of the button that opened the picker, so the picked time
			// is applied to either the start or the end.
			if (data.getIntExtra("svi", -1) == R.id.fromTime) {
				// from
				c = Calendar.getInstance();
				
				periodStartHour = data.getIntExtra("h", minHour);
				periodStartMinute = data.getIntExtra("m", minMinute);
				
				c.set(Calendar.SECOND, 0);
				c.set(Calendar.HOUR_OF_DAY, periodStartHour);
				c.set(Calendar.MINUTE, periodStartMinute);
				b = (Button)(findViewById(R.id.fromTime));
				b.setText(TimeFormatter.formatTime(getApplicationContext(), c));			
				
			}
			else if (data.getIntExtra("svi", -1) == R.id.toTime)  {
				// to
				c = Calendar.getInstance();
				
				periodEndHour = data.getIntExtra("h", maxHour);
				periodEndMinute = data.getIntExtra("m", maxMinute);

				c.set(Calendar.SECOND, 0);
				c.set(Calendar.HOUR_OF_DAY, periodEndHour);
				c.set(Calendar.MINUTE, periodEndMinute);
				b = (Button)(findViewById(R.id.toTime));
				b.setText(TimeFormatter.formatTime(getApplicationContext(), c));		
				
			}
		
			// Both the start and end pairs are written with the day, so the row gets the complete
			// period even though only one side changed.
			ContentValues ncv = new ContentValues();
			ncv.put(x.getString(R.string.BT_DAY), dayOfWeek);
			ncv.put(x.getString(R.string.BT_OPEN_FROM_H), periodStartHour);					
			ncv.put(x.getString(R.string.BT_OPEN_FROM_M), periodStartMinute);
			ncv.put(x.getString(R.string.BT_OPEN_TO_H), periodEndHour);
			ncv.put(x.getString(R.string.BT_OPEN_TO_M), periodEndMinute);
				
		
			BlockRepository.updateBlock(rowId, dayOfWeek, ncv, x, dbHelper);
		
			// Redraws from the database after the update, so the preview matches the stored row.
			refresh();
		}
	}
	

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Insets are set up again after a configuration change that this activity handles itself.
		ThemeUtils.setupEdgeToEdge(x, R.id.activity_main_scroll);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is applied before setContentView, so the layout inflates with it;
		// requestWindowFeature must also come before setContentView.
		ThemeUtils.applySavedTheme(x);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.dialog_set_day_period);

		ThemeUtils.setupEdgeToEdge(x,
				R.id.activity_main_scroll);
	
		// Without a day ("d") the activity cannot load a block, so it finishes cancelled. A
		// missing row id ("e") is passed on as -1.
		if (!getIntent().hasExtra("d")) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		rowId = getIntent().getLongExtra("e", -1);
		
		dayOfWeek = getIntent().getIntExtra("d", -1);
		editable = getIntent().getBooleanExtra("cis", true);		

		if (dayOfWeek == -1) {
			setResult(RESULT_CANCELED);
			finish();
			return;			
		}
		
		dbHelper = new DatabaseHelper(getApplicationContext());
						
		// The hour is set to 1 before DAY_OF_WEEK so that %tA formats the intended weekday's full
		// name. For example, Calendar.MONDAY gives "Monday" in English, and a lower-case localized
		// name gets its first letter raised.
		Calendar dow = Calendar.getInstance();
		dow.set(Calendar.HOUR_OF_DAY, 1);
		dow.set(Calendar.DAY_OF_WEEK, dayOfWeek);
		dayName = String.format("%tA", dow);
		dayName = dayName.substring(0, 1).toUpperCase() + dayName.substring(1);
		
		// The absence record with the same row id supplies the name shown after the day, as
		// "Monday : Regular".
		ContentValues cv = AbsenceLoader.loadById(rowId, x, dbHelper);
		
		// npr Mon : Regular
		String todaysAbsenceName = dayName + " : " + cv.getAsString(x.getString(R.string.AB_NAME));

		((TextView)findViewById(R.id.dayHeader)).setText(
				todaysAbsenceName);

		
			SettingsStore sDb = new SettingsStore(x);

			String setting = sDb.getSetting(x.getString(R.string.TT_WORK_TIME_START));
			// The bounds come from "H:MM" settings. For example, "08:30" gives minHour 8 and
			// minMinute 30, while only the hours are sent to the picker as "dh" and "uh".
			minHour = Integer.parseInt(setting.split(":")[0].trim());
			minMinute = Integer.parseInt(setting.split(":")[1].trim());

			setting = sDb.getSetting(x.getString(R.string.TT_WORK_TIME_END));
			maxHour = Integer.parseInt(setting.split(":")[0].trim());
			maxMinute = Integer.parseInt(setting.split(":")[1].trim());
						
			minuteGap = 15;
			// If the gap setting is missing or not an integer, the exception is swallowed and 15
			// stays.
			try {
				minuteGap = Integer.parseInt(sDb.getSetting(x.getString(R.string.TT_GAP)));
			} catch (Exception ex) {
			}

			if (editable) {
				Button b = (Button)findViewById(R.id.fromTime);
				b.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(getApplicationContext(),
								TimePickerDlgAct.class);
						// The picker opens at the current start time, bounded by the work hours.
						// The button id goes out as "svi" and comes back in the result.
						intent.putExtra("h", periodStartHour);
						intent.putExtra("m", periodStartMinute);
						intent.putExtra("mg", 5);
						intent.putExtra("dh", minHour);
						intent.putExtra("uh", maxHour);
						intent.putExtra("svi", R.id.fromTime);
						intent.putExtra("tt", "");
						startActivityForResult(intent, 12763);
					}
				});

				b = (Button)findViewById(R.id.toTime);
				b.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(getApplicationContext(),
								TimePickerDlgAct.class);
						intent.putExtra("h", periodEndHour);
						intent.putExtra("m", periodEndMinute);
						intent.putExtra("mg", 5);
						intent.putExtra("dh", minHour);
						intent.putExtra("uh", maxHour);
						intent.putExtra("svi", R.id.toTime);
						intent.putExtra("tt", "");
						startActivityForResult(intent, 12763);
					}
				});	
				
			    ((CheckBox)findViewById(R.id.openStatus)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			        @Override
			        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// Only the open column is written; the times in the row stay as they are.
						ContentValues cv = new ContentValues();
						cv.put(x.getString(R.string.BT_OPEN), isChecked ? 1 : 0);
						
						// The write happens at once, not on OK, so closing the dialog any way
						// keeps the change.
						BlockRepository.updateBlock(rowId, dayOfWeek, cv, x, dbHelper);
					
						refresh();
			        }
			    });				
			    
			}
			else {
				((Button)findViewById(R.id.fromTime)).setEnabled(false);
				((Button)findViewById(R.id.toTime)).setEnabled(false);
				((CheckBox)findViewById(R.id.openStatus)).setEnabled(false);
			}
		
			
			((ImageButton)findViewById(R.id.okBtn)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Every edit has already been stored, so OK only closes the dialog with
					// RESULT_OK.
					setResult(RESULT_OK);
					finish();
				}
			});
		
	}



	@Override
	protected void onDestroy() {
		// dbHelper is still null if onCreate finished early on bad extras.
		if (dbHelper != null)
			dbHelper.close();
		
		super.onDestroy();
	}


	@Override
	protected void onPause() {
		super.onPause();
	}
	

	@Override
	protected void onResume() {
		super.onResume();
	}


	@Override
	protected void onStart() {
		super.onStart();

		int [] screenSz = {DisplayUtils.getScreenWidth(x), DisplayUtils.getScreenHeight(x)};
  		// The preview takes 80% of the screen width and twice the small cell height. lP must exist
  		// before refresh adds the view, which is why sizing happens here, before the call.
  		viewWidth = (int)(0.8 * screenSz[0]);
		viewHeight = 2 * getResources().getDimensionPixelSize(R.dimen.cellViewHeightSmall);
  		bottomMargin = getResources().getDimensionPixelSize(R.dimen.scrollBottomMarginNoAd);

 		lP = new LinearLayout.LayoutParams(viewWidth, viewHeight);
		lP.setMargins(0, 10, 0, bottomMargin);
		
		refresh();
	}


}
