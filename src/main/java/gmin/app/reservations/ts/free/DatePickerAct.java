/*
 * Shows a month grid from which the user picks a day, and returns that day to the caller as an
 * activity result. The caller passes its view id under "svi" and a start date under "y", "m" and
 * "d", plus "eid". onCreate reads these into calendar and wires the prev, next and cancel buttons.
 * onStart then calls rebuildCalendar, which draws a weekday header, filler rows and one row of day
 * buttons per week, using countWeeks and isWorkingDay. shiftMonth moves calendar by one month and
 * redraws. A tap on a day, or on cancel, sends back that day or today's date together with the
 * echoed "svi", the initial date as "fy", "fm" and "fd", and "eid", then finishes.
 */
package gmin.app.reservations.ts.free;

import app.ui.TimeFormatter;
import app.ui.SettingsStore;
import app.ui.TaggedButton;
import app.ui.ThemeUtils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Calendar;

public class DatePickerAct extends Activity
{

	/**
	 * Alias of this, used to reach theme and resource helpers from inside the anonymous listeners.
	 */
	Activity activity = this;
	/**
	 * Both colors are static, so the theme colors that onCreate resolves are shared by every
	 * instance. The initial values apply only until the first onCreate. dayTextColor colors the
	 * header labels and sundayColor colors the Sunday label.
	 */
	static int dayTextColor = Color.WHITE;
	static int sundayColor = 0xFFFF5555;

	/**
	 * Month being shown. Only its year and month drive rebuildCalendar, and shiftMonth moves it.
	 * It stays on now unless a full start date arrives in the intent.
	 */
	Calendar calendar = Calendar.getInstance();
	/**
	 * Comma-separated day numbers with Monday as 1 and Sunday as 7, as isWorkingDay reads them.
	 * The default marks every day as working, and onCreate replaces it from SettingsStore.
	 */
	String workingDays = "1,2,3,4,5,6,7";
	/**
	 * The initial date from the intent marks the selected cell and is echoed back as fy, fm and
	 * fd. It keeps its defaults when onCreate returns early.
	 */
	int initYear;
	int initMonth;
	int initDay = -1;
	/**
	 * Copied from the "eid" extra into every result without change.
	 */
	long eventId = -1;

	Handler handler = new Handler();

	int rowIndex = 0;
	/**
	 * Adds one empty row so that each month takes up the height of six week rows. rebuildCalendar
	 * calls this before and after the grid. A five-week month therefore gets two half-height rows
	 * (tlpColFill), which make one week. A four-week month gets two full-height rows (tlpCol),
	 * which make two weeks.
	 */
	private void addFillerRow(int nWeeks, TableLayout table, TableLayout.LayoutParams tlpRow,
			TableRow.LayoutParams tlpCol, TableRow.LayoutParams tlpColFill, int cellPadding)
	{
		if (nWeeks < 6)
		{
			TableRow trow = new TableRow(getApplicationContext());
			trow.setPadding(cellPadding, cellPadding, cellPadding, cellPadding);

			TaggedButton buttonCell = new TaggedButton(getApplicationContext(), 1, 1, 1);
			ThemeUtils.setTextViewAppearance(activity, buttonCell, R.style.CellText);

			buttonCell.setBackgroundColor(0x112233);
			buttonCell.setPadding(0, 0, 0, 0);

			if (nWeeks == 4)
			{
				trow.addView(buttonCell, tlpCol);
			} else
			{
				trow.addView(buttonCell, tlpColFill);
			}

			table.addView(trow, tlpRow);
		}
	}

	/**
	 * Moves back one month when v is the prev button, and forward for any other view. A copy is
	 * shifted first, so a move that would leave the years 1970 to 2100 is refused. For example,
	 * going back from January 1970 would land in 1969, so nothing changes. Every path returns
	 * false, and the callers ignore the result.
	 */
	private boolean shiftMonth(View v)
	{
		int direction = -1;
		if (v.getId() != R.id.imgButtonPrev)
		{
			direction = 1;
		} else
		{
			direction = -1;
		}

		Calendar calToday = Calendar.getInstance();
		calToday.setTimeInMillis(calendar.getTimeInMillis());
		calToday.add(Calendar.MONTH, direction);
		if (calToday.get(Calendar.YEAR) < 1970 || calToday.get(Calendar.YEAR) > 2100)
		{
			return false;
		}

		calendar.add(Calendar.MONTH, direction);
		TextView tvMonthYear = (TextView) findViewById(R.id.tvMonthYear);
		String monthYear = TimeFormatter.formatMonth(calendar) + " " + calendar.get(Calendar.YEAR);
		tvMonthYear.setText(monthYear);

		rebuildCalendar();
		return false;
	}

	/**
	 * Counts the week rows the shown month needs, using the same walk and stop rule as
	 * rebuildCalendar. Example: a 31-day month whose 1st is a Wednesday starts two cells after
	 * Monday, so day 31 is cell 32. Rows are added at cells 7, 14, 21 and 28, which gives 5.
	 */
	private int countWeeks()
	{

		Calendar calendarIter = Calendar.getInstance();
		calendarIter.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
		calendarIter.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
		calendarIter.set(Calendar.DAY_OF_MONTH, 1);
		calendarIter.set(Calendar.HOUR_OF_DAY, 1);

		// Weekday of the 1st. The walk back from the 1st covers at most six days, so the first
		// walked cell with this weekday is the 1st itself.
		int dow = calendarIter.get(Calendar.DAY_OF_WEEK);

		// adjust iterator to start Monday
		while (calendarIter.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY)
		{
			calendarIter.add(Calendar.DAY_OF_MONTH, -1);
		}

		// iterate through and count number of rows
		boolean fillRow = true;
		int rows = 1;
		// The cap of 52 is above the 37 cells the longest case needs (six leading cells plus 31
		// days), so the loop ends through the month-change break.
		for (int dayOfMonth = 0; dayOfMonth < 52; dayOfMonth += 1)
		{
			// what day of week is the 1st of month
			if (calendarIter.get(Calendar.DAY_OF_WEEK) == dow)
			{
				fillRow = false;
			}

			if (dayOfMonth % 7 == 0 && dayOfMonth > 0)
			{
				rows += 1;
			}

			// stop once the month ends
			int currentMonth = calendarIter.get(Calendar.MONTH);
			calendarIter.add(Calendar.DAY_OF_MONTH, 1);
			// fillRow must already be false here. Stepping from the last leading cell into the 1st
			// also changes the month, and that step must not end the count.
			if (fillRow == false && calendarIter.get(Calendar.MONTH) != currentMonth)
			{
				break;
			}
		}
		return rows;
	}

	/**
	 * Clears the table and redraws it for calendar's month. The order is: a Monday-first header, a
	 * top filler when fewer than six weeks are needed, the week rows, then a bottom filler.
	 * Leading cells before the 1st get no text and no listener. The loop stops after the month's
	 * last day, so the final row can hold fewer than seven cells.
	 */
	private void rebuildCalendar()
	{
		int cellPadding = getResources().getDimensionPixelSize(R.dimen.std_space);
		int tableCellPadding = (int) (cellPadding * 1.6f);

		TableLayout.LayoutParams tlpRow = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,
				TableLayout.LayoutParams.WRAP_CONTENT);
		tlpRow.setMargins(0, 0, 0, 0);

		TableRow.LayoutParams tlpCol = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
				TableRow.LayoutParams.WRAP_CONTENT);
		tlpCol.setMargins(tableCellPadding, 0, tableCellPadding, 0);
		tlpCol.height = getResources().getDimensionPixelSize(R.dimen.dimAddButtonHeight);
		tlpCol.width = getResources().getDimensionPixelSize(R.dimen.datepickerWidth);

		TableRow.LayoutParams tlpColFill = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
				TableRow.LayoutParams.WRAP_CONTENT);
		tlpColFill.setMargins(tableCellPadding, 0, tableCellPadding, 0);
		// Filler cells are half a day-button high, so two of them stand in for one missing week.
		tlpColFill.height = (int) (getResources().getDimensionPixelSize(R.dimen.dimAddButtonHeight) * 0.5f);
		tlpColFill.width = getResources().getDimensionPixelSize(R.dimen.datepickerWidth);

		TableLayout table = (TableLayout) findViewById(R.id.tlDatePicker);
		table.setPadding(getResources().getDimensionPixelSize(R.dimen.padding_sm),
				getResources().getDimensionPixelSize(R.dimen.padding_sm),
				getResources().getDimensionPixelSize(R.dimen.padding_sm),
				getResources().getDimensionPixelSize(R.dimen.padding_sm));
		// Earlier rows are removed first, so onStart and shiftMonth can call this again without
		// stacking grids.
		table.removeAllViews();

		Calendar calNow = Calendar.getInstance();
		int nowYear = calNow.get(Calendar.YEAR);
		int nowMonth = calNow.get(Calendar.MONTH);
		int nowDay = calNow.get(Calendar.DAY_OF_MONTH);

		Calendar calendarIter = Calendar.getInstance();
		calendarIter.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
		calendarIter.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
		calendarIter.set(Calendar.DAY_OF_MONTH, 1);
		calendarIter.set(Calendar.HOUR_OF_DAY, 1);

		int dow = calendarIter.get(Calendar.DAY_OF_WEEK);
		TableRow trow = new TableRow(getApplicationContext());

		// Jumps to a Monday so the header runs from Monday to Sunday. The iterator is reset to the
		// 1st before the grid is drawn, so this date is not reused.
		calendarIter.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		for (int dayNo = 0; dayNo < 7; dayNo += 1)
		{
			TextView label = new TextView(getApplicationContext());
			ThemeUtils.setTextViewAppearance(activity, label, R.style.CellText);
			label.setContentDescription("dy" + dayNo);
			label.setPadding(0, 0, 0, 0);
			label.setTextColor(calendarIter.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? sundayColor : dayTextColor);
			label.setGravity(Gravity.CENTER);

			switch (calendarIter.get(Calendar.DAY_OF_WEEK))
			{
				case (Calendar.SUNDAY):
					label.setText(activity.getString(R.string.str_dow_sun));
					break;
				case (Calendar.MONDAY):
					label.setText(activity.getString(R.string.str_dow_mon));
					break;
				case (Calendar.TUESDAY):
					label.setText(activity.getString(R.string.str_dow_tue));
					break;
				case (Calendar.WEDNESDAY):
					label.setText(activity.getString(R.string.str_dow_wed));
					break;
				case (Calendar.THURSDAY):
					label.setText(activity.getString(R.string.str_dow_thu));
					break;
				case (Calendar.FRIDAY):
					label.setText(activity.getString(R.string.str_dow_fri));
					break;
				case (Calendar.SATURDAY):
					label.setText(activity.getString(R.string.str_dow_sat));
					break;
				default:
					break;
			}
			calendarIter.add(Calendar.DAY_OF_MONTH, 1);
			trow.addView(label, tlpCol);
		}

		table.addView(trow, tlpRow);

		// The count only decides the filler rows; the grid loop below finds the month's end on its
		// own.
		int nWeeks = countWeeks();
		if (nWeeks < 6)
		{
			addFillerRow(nWeeks, table, tlpRow, tlpCol, tlpColFill, cellPadding);
		}

		// reset and pad start of rows
		calendarIter.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
		calendarIter.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
		calendarIter.set(Calendar.DAY_OF_MONTH, 1);
		calendarIter.set(Calendar.HOUR_OF_DAY, 1);

		// adjust iterator to start Monday
		while (calendarIter.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY)
		{
			calendarIter.add(Calendar.DAY_OF_MONTH, -1);
		}

		boolean fillRow = true;
		for (int dayOfMonth = 0; dayOfMonth < 52; dayOfMonth += 1)
		{

			// what day of week is the 1st of month
			if (calendarIter.get(Calendar.DAY_OF_WEEK) == dow)
			{
				fillRow = false;
			}

			// Every seventh cell closes the current row. At cell 0 the header row is already in
			// the table, so only a new row is started.
			if (dayOfMonth % 7 == 0)
			{
				if (dayOfMonth > 0)
				{
					table.addView(trow, tlpRow);
				}

				trow = new TableRow(getApplicationContext());
				trow.setPadding(cellPadding, cellPadding, cellPadding, cellPadding);
			}

			// The cell is built from the iterator's year, month and day. The click listener below
			// reads these back from the cell's labelId, rowIndex and colIndex fields.
			TaggedButton buttonCell = new TaggedButton(getApplicationContext(), calendarIter.get(Calendar.YEAR),
					calendarIter.get(Calendar.MONTH), calendarIter.get(Calendar.DAY_OF_MONTH));
			ThemeUtils.setButtonTextAppearance(activity, buttonCell, R.style.CellText);
			buttonCell.setPadding(0, 0, 0, 0);

			if (fillRow == false) // display day of month
			{
				buttonCell.setTextColor(0xffffffff);

				boolean isToday = false;
				if (calendarIter.get(Calendar.YEAR) == nowYear && calendarIter.get(Calendar.MONTH) == nowMonth
						&& calendarIter.get(Calendar.DAY_OF_MONTH) == nowDay)
				{
					isToday = true;
				}

				boolean isSelected = false;
				if (calendarIter.get(Calendar.YEAR) == initYear && calendarIter.get(Calendar.MONTH) == initMonth
						&& calendarIter.get(Calendar.DAY_OF_MONTH) == initDay)
				{
					isSelected = true;
				}

				// The background depends on whether the day is a working day and whether it is
				// today. For example, a non-working day that is today gets the today non-working
				// drawable and bold text.
				if (isWorkingDay(calendarIter.get(Calendar.DAY_OF_WEEK)))
				{
					if (isToday)
					{
						buttonCell.setBackgroundResource(
								app.ui.ThemeUtils.resolveThemeResourceId(activity, R.attr.dayCellTodayWorkingDrawable));
						buttonCell.setTextColor(
								app.ui.ThemeUtils.resolveThemeColor(activity, R.attr.dayCellTodayText));
						buttonCell.setTypeface(null, Typeface.BOLD);
					} else
					{
						buttonCell.setBackgroundResource(
								app.ui.ThemeUtils.resolveThemeResourceId(activity, R.attr.dayCellWorkingDrawable));
						buttonCell.setTextColor(
								app.ui.ThemeUtils.resolveThemeColor(activity, R.attr.dayCellLabel));
					}
				} else
				{
					if (isToday)
					{
						buttonCell.setBackgroundResource(
								app.ui.ThemeUtils.resolveThemeResourceId(activity, R.attr.dayCellTodayNonWorkingDrawable));
						buttonCell.setTextColor(
								app.ui.ThemeUtils.resolveThemeColor(activity, R.attr.dayCellTodayText));
						buttonCell.setTypeface(null, Typeface.BOLD);
					} else
					{
						buttonCell.setBackgroundResource(
								app.ui.ThemeUtils.resolveThemeResourceId(activity, R.attr.dayCellNonWorkingDrawable));
						buttonCell.setTextColor(
								app.ui.ThemeUtils.resolveThemeColor(activity, R.attr.dayCellLabel));
					}

				}

				// The selected day overrides the text color and weight. Its background changes
				// only when it is not also today, so today's background wins.
				if (isSelected)
				{
					buttonCell.setTextColor(app.ui.ThemeUtils.resolveThemeColor(activity, R.attr.dayCellText));
					buttonCell.setTypeface(null, Typeface.BOLD);

					if (!isToday)
					{
						if (isWorkingDay(calendarIter.get(Calendar.DAY_OF_WEEK)))
						{
							buttonCell.setBackgroundResource(
									app.ui.ThemeUtils.resolveThemeResourceId(activity, R.attr.dayCellWorkingSelectedDrawable));
						} else
						{
							buttonCell.setBackgroundResource(
									app.ui.ThemeUtils.resolveThemeResourceId(activity, R.attr.dayCellNonWorkingSelectedDrawable));
						}
					}
				}

				// Returns the tapped cell's values as y, m and d with RESULT_OK, together with the
				// caller's svi, the initial date and eid.
				buttonCell.setOnClickListener(new OnClickListener()
				{
					public void onClick(View v)
					{
						Intent intent = new Intent();
						intent.putExtra("svi", getIntent().getIntExtra("svi", -1)); // calling view id
						TaggedButton taggedButton = (TaggedButton) v;
						intent.putExtra("y", taggedButton.labelId);
						intent.putExtra("m", taggedButton.rowIndex);
						intent.putExtra("d", taggedButton.colIndex);

						intent.putExtra("fy", initYear);
						intent.putExtra("fm", initMonth);
						intent.putExtra("fd", initDay);
						intent.putExtra("eid", eventId);

						DatePickerAct.this.setResult(RESULT_OK, intent);
						DatePickerAct.this.finishWithResult();
					}
				});
			} else
			{
				buttonCell.setBackgroundColor(0x112233);
			}

			buttonCell.setGravity(Gravity.CENTER);
			if (fillRow == false)
			{
				buttonCell.setText("" + calendarIter.get(Calendar.DAY_OF_MONTH));
			}

			trow.addView(buttonCell, tlpCol);

			// Same stop rule as countWeeks, so the drawn rows match the count used for the filler
			// rows.
			int currentMonth = calendarIter.get(Calendar.MONTH);
			calendarIter.add(Calendar.DAY_OF_MONTH, 1);
			if (fillRow == false && calendarIter.get(Calendar.MONTH) != currentMonth)
			{
				break;
			}
		}
		// Adds the last, possibly partial, week row, which the loop never adds itself.
		table.addView(trow, tlpRow);

		if (nWeeks < 6)
		{
			addFillerRow(nWeeks, table, tlpRow, tlpCol, tlpColFill, cellPadding);
		}

		table.refreshDrawableState();
	}

	/**
	 * Maps Calendar's Sunday=1 to Saturday=7 onto Monday=1 to Sunday=7, then looks for the result
	 * in workingDays. Sunday becomes 8-1=7 and Saturday becomes 7-1=6. An empty list means no
	 * working days. Each entry must parse as an integer, or parseInt throws.
	 */
	private boolean isWorkingDay(int dayOfWeek)
	{
		if (workingDays.length() == 0)
		{
			return false;
		}

		String[] daysString = workingDays.split(",");
		for (String dayConfig : daysString)
		{
			if (dayOfWeek == 1)
			{
				dayOfWeek = 8;
			}
			if (Integer.parseInt(dayConfig) == dayOfWeek - 1)
			{
				return true;
			}
		}
		return false;
	}

	private void finishWithResult()
	{
		DatePickerAct.this.activity.finish();
	}

	/**
	 * Theme colors are resolved before the layout is inflated. Without an "svi" extra other than
	 * -1, this returns right after setContentView. In that case calendar stays on the current
	 * month, workingDays keeps its default and no button gets a listener, but onStart still draws
	 * the grid.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Apply theme before setContentView
		app.ui.ThemeUtils.applyTheme(this);

		dayTextColor = app.ui.ThemeUtils.resolveThemeColor(activity, R.attr.dayCellLabel);
		sundayColor = app.ui.ThemeUtils.resolveThemeColor(activity, R.attr.badgeTodayBackground);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.datepicker_layout);

		if (getIntent().hasExtra("svi") == false)
		{
			return;
		}

		if (getIntent().getIntExtra("svi", -1) == -1)
		{
			return;
		}

		Intent srcIntent = getIntent();
		initYear = srcIntent.getIntExtra("y", -1);
		initMonth = srcIntent.getIntExtra("m", -1);
		initDay = srcIntent.getIntExtra("d", -1);
		eventId = srcIntent.getLongExtra("eid", -1);

		// Only a complete y, m, d replaces the current date. If any part is missing, calendar
		// stays on now.
		if (initYear != -1 && initMonth != -1 && initDay != -1)
		{
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.HOUR_OF_DAY, 1);
			calendar.set(Calendar.YEAR, initYear);
			calendar.set(Calendar.MONTH, initMonth);
			calendar.set(Calendar.DAY_OF_MONTH, initDay);
		}

		workingDays = SettingsStore.querySetting(activity, activity.getString(R.string.app_working_days));

		TextView tvMonthYear = (TextView) findViewById(R.id.tvMonthYear);
		String monthYear = app.ui.TimeFormatter.formatMonth(calendar) + " " + calendar.get(Calendar.YEAR);
		tvMonthYear.setText(monthYear);

		findViewById(R.id.imgButtonPrev).setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				shiftMonth(v);
			}
		});

		findViewById(R.id.imgButtonNext).setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				shiftMonth(v);
			}
		});

		findViewById(R.id.buttonCancel).setOnClickListener(new OnClickListener()
		{
			// Cancel still replies with RESULT_OK, and sends today's date in y, m and d.
			public void onClick(View v)
			{
				// return today's date
				Calendar calToday = Calendar.getInstance();

				Intent intent = new Intent();
				intent.putExtra("svi", getIntent().getIntExtra("svi", -1)); // calling view id

				intent.putExtra("y", calToday.get(Calendar.YEAR));
				intent.putExtra("m", calToday.get(Calendar.MONTH));
				intent.putExtra("d", calToday.get(Calendar.DAY_OF_MONTH));

				intent.putExtra("fy", initYear);
				intent.putExtra("fm", initMonth);
				intent.putExtra("fd", initDay);
				intent.putExtra("eid", eventId);

				DatePickerAct.this.setResult(RESULT_OK, intent);
				DatePickerAct.this.finishWithResult();
			}
		});
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onStart()
	{
		// The grid is drawn here rather than in onCreate, so it is redrawn on every start,
		// including after an early return from onCreate.
		super.onStart();
		rebuildCalendar();
	}

}
