/*
 * Writes booking, group, people, rate and task reports as HTML files in an HTML subfolder and can
 * open each one in ActHtmlViewer. Each export opens a FileWriter, shows showErrorDialog if that
 * fails, then appends the CSS header from readRawResource and a caption table. It adds one row per
 * cursor or list record and ends with writeFooter and the closing tags, while the booking reports
 * also sum summary totals into a last row. The summary and calendar exports share
 * writeBookingTable. The calendar export first draws a positioned chart: writeTimeRuler returns
 * the row count, and each writeReservationBars call refills the shared CHART_COLORS and returns
 * the next x offset.
 */
package app.report.html;

import app.ui.TimeFormatter;

import app.ui.ThemeUtils;
import app.ui.EventRepository;
import app.ui.ContactDao;
import app.ui.AppointmentColorMapper;
import app.ui.AbsenceLoader;
import app.ui.ContactDao;
import app.ui.ScheduleDao;
import app.ui.EventDao;
import app.ui.DatabaseHelper;
import app.ui.RecordEntry;
import app.ui.ReservationRepository;
import app.ui.DurationFormatter;
import app.ui.SettingsStore;

import app.todo.list.TaskListAdapter;

import storage.DocumentPicker;

import widget.LayoutBar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import gmin.app.reservations.ts.free.ActHtmlViewer;
import gmin.app.reservations.ts.free.R;
import gmin.app.reservations.ts.free.SearchReservationActivity;
import gmin.app.reservations.ts.free.DayScheduleRenderer;
import gmin.app.reservations.ts.free.tdl.ToDoTasksActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * Holds only static members. The abstract modifier keeps the class itself from being instantiated,
 * so callers use its export methods directly.
 */
public abstract  class HtmlReports {

	// bar colors of the chart, index 0 stays white, the others are read from the color resources
	static final String[] CHART_COLORS = { "#ffffff", "#aaccaa", "#aabbfe",  "#dd9988", "#cccc88", "#99cec3", "#c692de",  "#db91de",
                                            "#c2d587",  "#77b6c6", "#d1b777", "#b7cafa", "#a7daea", "#b1ceb7", "#fba7da", "#e7b1a1"  };


	/**
	 * Closes one group's records table for exportReservationsReport. A last row puts the rprt_lbt
	 * label beside the summed day count, then the table end and a spacer paragraph follow. Any
	 * write error is swallowed, so the caller's loop over groups goes on.
	 */
	private static void writeGroupSummary(Activity a, FileWriter fileWriter, int totalDays) {

		try {
			fileWriter.append("<tr><td id=\"cgrpnm\"><b>" + a.getString(R.string.rprt_lbt) + "</b></td><td><b>" + totalDays + "</b></td><td></td></tr>" +
							  "</table><p><br><br></p>");
		} catch(Exception e) {}

	}

	/**
	 * Appends a total row for the fixed-layout booking tables: the rprt_lbt label, columnNumber
	 * minus 3 empty cells, then a cell holding the summed value and its currency word. A
	 * columnNumber below 2 writes nothing. With 5, as the resource report passes, two empty cells
	 * are written; with 4, one.
	 */
	private static void writeTotalRow(Context context, FileWriter fileWriter, double dt100, int columnNumber) {

		if (columnNumber<2) return;

		String strTot;
		// The pattern prints at most two decimals and drops trailing zeros, so a total of 125.60
		// prints as 125.6 and 40.0 prints as 40.
		NumberFormat formatter = new DecimalFormat("#.##");

		// the currency is the first word of the currency setting ( delimited by "space" or "," )
		String sCurrency = " " + escapeHtml(SettingsStore.querySetting(context, context.getString(R.string.setting_currency)).split("[\\ ,]")[0].trim());

		// The sum cell is its own small table: the italic rprt_sum label on the left, and the bold
		// amount plus the escaped currency word on the right. Because the currency setting is
		// split before it is trimmed, a setting that begins with a space or comma yields an empty
		// first piece, and only the leading space is printed.
		strTot = "<td id=\"cdt1\"><table class=\"bwrdo\"><tr><td id=\"c1\"><i>" + context.getString(R.string.rprt_sum) + "</i></td>" +
				 "<td id=\"rgt\">&nbsp;<b>" + formatter.format(dt100) + "</b> " + sCurrency + "</td></tr></table></td>";

		try {
			fileWriter.append("<tr>");
			fileWriter.append( "<td id=\"cdt1\"><i><b>" + context.getString(R.string.rprt_lbt) + "</b></i></td>" );

			// innerColumn runs from 2 to columnNumber-1, but the inner test skips the last value,
			// so the loop writes columnNumber-3 empty cells. For columnNumber 4 the values are 2
			// and 3, and only 2 writes a cell.
			for (int innerColumn = 2; innerColumn < columnNumber; innerColumn++) {
				if (innerColumn < columnNumber-1) {
					fileWriter.append("<td></td>");
				}
			}

			// strTot already starts with its own td, so it ends up wrapped inside a second cell
			// here.
			fileWriter.append( "<td>" + strTot + "</td>" );
			fileWriter.append("</tr>");

		} catch (IOException e) {}

	}

	/**
	 * Writes the configurable booking table used by the summary and calendar reports. Visible
	 * columns come from shared preferences. Rows come from the bookings table ordered by start
	 * time and are then filtered in Java: by resource visibility, by group when filterId is not
	 * -1, and by the date range, where -1 leaves that end open. The settings argument is not read
	 * here.
	 */
	private static void writeBookingTable(Activity a, DatabaseHelper dbHelper, SettingsStore set, long filterId,
										  long longFirstDateMillis, long longLastDateMillis, FileWriter fileWriter, int tableTopPosition)
	{

		String s;
		double dt100=0;
		// Column flags live in the app's private preferences file named after the package. Each
		// read defaults to true, so a flag that was never set shows its column. The header, each
		// row and the optional total row all read the same flags, which keeps their cell counts
		// equal.
		SharedPreferences sharedPref = a.getSharedPreferences(a.getPackageName(), Context.MODE_PRIVATE);


		// tableTop==-1: the table follows the flow of the page, otherwise it is placed absolutely below the chart
		if (tableTopPosition!=-1) {
			// This div is closed after the table only under the same tableTopPosition test, so
			// opening and closing stay paired.
			try {
				fileWriter.append("<div  style=\" position: absolute; top: " + tableTopPosition + "px; left: " + 20 + "px; " +
						"text-align: center; color: #000;\">");
			} catch (IOException e) { e.printStackTrace(); }

		}


		try {

			// table header
			// ----------------------------------------------------------------------------------
			fileWriter.append("<table class=\"bbrdo\"><tr><th>" + a.getString(R.string.col_date) + "</th>");
			// Header cells follow the same order as the row cells below: date, duration, resource,
			// services, people or clients, value and notes.
			if (sharedPref.getBoolean(a.getString(R.string.setting_reports_column_dur_label), true))
				fileWriter.append( "<th>" + a.getString(R.string.col_duration) + "</th>" );
			if (sharedPref.getBoolean(a.getString(R.string.setting_reports_column_resource_label), true))
				fileWriter.append( "<th>" + a.getString(R.string.col_reserved) + "</th>" );
			if (sharedPref.getBoolean(a.getString(R.string.setting_reports_column_services_label), true))
				fileWriter.append( "<th>" + a.getString(R.string.col_service) + "</th>" );

			// displays people or clients according to each corresponding setting
			if (sharedPref.getBoolean(a.getString(R.string.setting_reports_column_people_label), true))
				fileWriter.append("<th>" + a.getString(R.string.col_people) + "</th>");
			else {
				// The clients header appears only when the people column is off. When both flags
				// are on, the single people column also carries the client name, because each row
				// builds one combined cell for both.
				if (sharedPref.getBoolean(a.getString(R.string.setting_reports_column_clients_label), true))
					fileWriter.append("<th>" + a.getString(R.string.col_clients).replace(":", "") + "</th>" );
			}

			if (sharedPref.getBoolean(a.getString(R.string.setting_reports_column_notes_label), true))
				fileWriter.append( "<th>" + a.getString(R.string.col_value)  + "</th>" );
			if (sharedPref.getBoolean(a.getString(R.string.setting_reports_column_remarks_label), true))
				fileWriter.append( "<th>" + a.getString(R.string.col_notes) + "</th>" );
			fileWriter.append( "</tr>");

		} catch (IOException e) {}


		// set timepoints:
		// beginning of the first day (midnight)
		// end of the last day (just before midnight)
		Calendar calendar = Calendar.getInstance();


		// Moves the start to midnight of its day, so every booking on the first day passes the
		// lower bound. A value of -1 means no lower bound and is left unchanged.
		if (longFirstDateMillis!=-1) {
			calendar.setTimeInMillis(longFirstDateMillis);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			longFirstDateMillis = calendar.getTimeInMillis();
		}

		// Moves the end to 23:59 of its day, so a booking starting at any minute of the last day
		// passes the inclusive upper bound. A value of -1 means no upper bound.
		if (longLastDateMillis!=-1) {
			calendar.setTimeInMillis(longLastDateMillis);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MINUTE, 59);
			calendar.set(Calendar.HOUR_OF_DAY, 23);
			longLastDateMillis = calendar.getTimeInMillis();
		}


		// Only the columns read in the loop are fetched. The result is ordered by year, month,
		// day, hour and minute, which makes the rows chronological.
		String strTable = a.getString(R.string.sql_table_bookings);
		String[] strArrayColumns = { a.getString(R.string.col_group), a.getString(R.string.col_year), a.getString(R.string.col_month),
				a.getString(R.string.col_day), a.getString(R.string.col_hour), a.getString(R.string.col_minute), a.getString(R.string.col_hours_dur),
				a.getString(R.string.col_minutes_dur), a.getString(R.string.col_year_day), a.getString(R.string.col_services),
				a.getString(R.string.col_booking_notes), a.getString(R.string.col_booking_remark), a.getString(R.string.col_resource),
				a.getString(R.string.col_client_id), a.getString(R.string.col_contacts), a.getString(R.string.col_summary) };

		// This string goes into the orderBy position of query, so it sorts the rows and does not
		// group them.
		String strGroup = a.getString(R.string.col_year) + "," + a.getString(R.string.col_month) + "," + a.getString(R.string.col_day) + "," + a.getString(R.string.col_hour) +
				"," + a.getString(R.string.col_minute);


		String strSelection;
		String[] strArraySelection;

		// Rows whose year-day code equals the BYEARDAY_REMOVED marker are left out in SQL. Every
		// other filter is applied per row in the loop.
		strSelection = a.getString(R.string.col_bookingYearDayCode) + " <> ? ";
		strArraySelection = new String[] {"" + a.getResources().getInteger(R.integer.BYEARDAY_REMOVED)};

		Cursor c = dbHelper.getReadableDatabase().query(strTable, strArrayColumns, strSelection, strArraySelection, null, null, strGroup, null);

		ContentValues v = new ContentValues();

		if (c != null) {
			if  (c.moveToFirst()) {
				do {


					// The month is handed straight to Calendar.set, so the stored month is
					// zero-based like Calendar's. The other queries in this class add 1 to it when
					// they build text dates.
					int year = c.getInt(c.getColumnIndex(a.getString(R.string.col_year)));
					int month = c.getInt(c.getColumnIndex(a.getString(R.string.col_month)));
					int day = c.getInt(c.getColumnIndex(a.getString(R.string.col_day)));
					int hour = c.getInt(c.getColumnIndex(a.getString(R.string.col_hour)));
					int minute = c.getInt(c.getColumnIndex(a.getString(R.string.col_minute)));

					int DurationMinutes = TimeFormatter.durationMinutes(c.getInt(c.getColumnIndex(a.getString(R.string.col_hour))), c.getInt(c.getColumnIndex(a.getString(R.string.col_minute))),
							c.getInt(c.getColumnIndex(a.getString(R.string.col_hours_dur))), c.getInt(c.getColumnIndex(a.getString(R.string.col_minutes_dur))));

					// Holds the group column value. It is used for the filterId test and, in the
					// resource cell, as the id whose name AbsenceLoader supplies.
					long booking = c.getLong(c.getColumnIndex(a.getString(R.string.col_group)));


					// the resource of the booking; bookings of invisible resources are skipped
					ContentValues vRes = AppointmentColorMapper.getAppointmentValues(c.getLong(c.getColumnIndex(a.getString(R.string.col_resource))), a, dbHelper);


					// Bookings whose resource record is missing, or whose visible flag is 0, are
					// skipped before any output is written.
					if (vRes == null || vRes.getAsInteger(a.getString(R.string.col_visible)) == 0) continue;

					// A filterId of -1 keeps bookings of every group; any other value keeps only
					// that group's bookings.
					boolean bCres_yes  = (filterId == -1 || filterId==booking);

					if (!bCres_yes) continue;


					// The shared calendar is reused for each row. Setting year through minute
					// gives the booking start, which is then compared with the bounds prepared
					// above.
					calendar.set(year, month, day, hour, minute);



					// Exclude appointments out of the date range:
					// ---------------------------------------------------------------------------------------------------
					boolean bDayInRange = (longFirstDateMillis == -1 || calendar.getTimeInMillis() >= longFirstDateMillis);
					// Both bounds are inclusive, and an open end (-1) lets every booking through
					// on that side.
					bDayInRange = bDayInRange && (longLastDateMillis == -1 || calendar.getTimeInMillis() <= longLastDateMillis);

					if (!bDayInRange) continue;


					// String representation of the date:
					// ---------------------------------------------------------------------------------------------------
					String strBookingDate = String.format(Locale.getDefault(), "%te %tb %tY", calendar, calendar, calendar);


					// String representation of the weekday: first char upper case
					// ---------------------------------------------------------------------------------------------------
					String strWeekDay = String.format(Locale.getDefault(), "%ta", calendar, calendar).substring(0, 1).toUpperCase();


					// the second letter in lower case ( if there is one )
					if (String.format(Locale.getDefault(), "%ta", calendar, calendar).length() > 1)
						strWeekDay += String.format(Locale.getDefault(), "%ta", calendar, calendar).substring(1, 2).toLowerCase();


					// String representation of the time:
					// ---------------------------------------------------------------------------------------------------
					String strBookingTime = TimeFormatter.formatTime(a, hour, minute);

					// String representation of the duration:
					// ---------------------------------------------------------------------------------------------------
					String strBookingDuration = formatDuration(a, DurationMinutes);


					// the client ( setting )
					// ---------------------------------------------------------------------------------------------------
					long nC_id;
					// s collects the combined people and clients cell. The client name goes first
					// when all of these hold: the clients flag is on, the client id is 0 or more,
					// and the loaded text is non-null and non-empty. The assignments inside the
					// condition run only when the earlier tests pass.
					String strClient;

					if (sharedPref.getBoolean(a.getString(R.string.setting_reports_column_clients_label), true)
							&& (nC_id = c.getLong(c.getColumnIndex(a.getString(R.string.col_client_id)))) >= 0
							&& (strClient = DurationFormatter.loadText(nC_id, a, dbHelper)) != null && !strClient.isEmpty()) {
						s = "" + escapeHtml(strClient);
					} else {
						s = "";
					}

					ArrayList<Long> iAttendantsId_arraylist;


					// the persons/contacts ( setting )
					// ---------------------------------------------------------------------------------------------------
					if (sharedPref.getBoolean(a.getString(R.string.setting_reports_column_people_label), true)) {

						// Contact ids are parsed from the booking's contacts column, and ids
						// without a contact record are skipped.
						iAttendantsId_arraylist = ScheduleDao.parseIdList(c.getString(c.getColumnIndex(a.getString(R.string.col_contacts))));


						for (Long id : iAttendantsId_arraylist) {
							ContentValues vC = ContactDao.getContact(id, a, dbHelper);
							if (vC == null) continue;

							// Every name after the first entry, including one that follows a
							// client name, is preceded by a comma and a line break. A first name
							// and its space are added only when the first name is non-empty, so a
							// contact without one shows only the last name.
							if (s.length() > 0) s += ",<br>";
							if (vC.getAsString(a.getString(R.string.col_first_name)).length() > 0)
								s += escapeHtml(vC.get(a.getString(R.string.col_first_name))) + " ";
							s += escapeHtml(vC.get(a.getString(R.string.col_last_name)));


						}

					}




					// String representation of the summary:
					// ---------------------------------------------------------------------------------------------------
					String strSummary;

					// The summary column is resolved into a ContentValues. Its txt is the text
					// shown in the value column, and its tot is added to the running total. When
					// no summary is found, the text is empty and nothing is added.
					v = ScheduleDao.getSummary(c.getString(c.getColumnIndex(a.getString(R.string.col_summary))), a, dbHelper);

					if (v != null) {

						strSummary = v.getAsString("txt");
						// dt100 sums tot over the rows that pass every filter and feeds the
						// optional total row.
						dt100 += v.getAsDouble("tot");

					} else {
						strSummary = "";
					}



					// String representation of the notes:
					// ---------------------------------------------------------------------------------------------------
					String strNotes = c.getString(c.getColumnIndex(a.getString(R.string.col_booking_notes)));
					// The remark is joined to the notes below a dashed line only when it is
					// non-empty, so both end up in the single notes cell.
					String strRemark = c.getString(c.getColumnIndex(a.getString(R.string.col_booking_remark)));

					if (strRemark!=null && !strRemark.isEmpty()) {
						strNotes +=  "\n-------\n" + strRemark;
					}




					// make a row of the table:
					try {


						fileWriter.append("<tr>");
						// The date cell is always written: the bold two-letter weekday, the date,
						// then the bold start time, separated by non-breaking spaces.
						fileWriter.append("<td><b>" + strWeekDay + "</b>&nbsp;&nbsp;&nbsp;" + strBookingDate + "&nbsp;&nbsp;&nbsp;<b>" + strBookingTime + "</b></td>");

						if (sharedPref.getBoolean(a.getString(R.string.setting_reports_column_dur_label), true))
							fileWriter.append( "<td>" + strBookingDuration +"</td>" );

						if (sharedPref.getBoolean(a.getString(R.string.setting_reports_column_resource_label), true))
							fileWriter.append("<td>" + escapeHtml(AbsenceLoader.getName(booking, a, dbHelper)) + "</td>");

						if (sharedPref.getBoolean(a.getString(R.string.setting_reports_column_services_label), true))
							fileWriter.append( "<td>" + escapeHtml(c.getString(c.getColumnIndex(a.getString(R.string.col_services)))) + "</td>" );

						// for either displays people or clients according to each corresponding setting
						if (sharedPref.getBoolean(a.getString(R.string.setting_reports_column_people_label), true)
								|| sharedPref.getBoolean(a.getString(R.string.setting_reports_column_clients_label), true))
							fileWriter.append( "<td>" + s + "</td>" );

						if (sharedPref.getBoolean(a.getString(R.string.setting_reports_column_notes_label), true))
							fileWriter.append( "<td>" + TextUtils.htmlEncode(strSummary).replace("\n", "<br>") + "</td>" );

						if (sharedPref.getBoolean(a.getString(R.string.setting_reports_column_remarks_label), true))
							fileWriter.append( "<td>" +  TextUtils.htmlEncode(strNotes).replace("\n", "<br>")+ "</td>" );

						fileWriter.append("</tr>");

					} catch (IOException e) {}

				} while (c.moveToNext());



				// add total final row if enabled in settings
				if (sharedPref.getBoolean(a.getString(R.string.setting_reports_column_total_label), true)) {

					// This total row is written whenever the query returned at least one row. If
					// every row was filtered out, the sum is 0; an empty query result gets no
					// total row. The amount uses the same two-decimal pattern as writeTotalRow.
					String strTot;
					NumberFormat formatter = new DecimalFormat("#.##");

					// the currency is the first word of the currency setting, e.g. 125.60 USD
					String sCurrency = " " + escapeHtml(SettingsStore.querySetting(a, a.getString(R.string.setting_currency)).split("[\\ ,]")[0].trim());

					strTot = "<td id=\"cdt1\"><table class=\"bwrdo\"><tr><td id=\"c1\"><i>" + a.getString(R.string.rprt_sum) + "</i></td>" +
								"<td id=\"rgt\">&nbsp;<b>" + formatter.format(dt100) + "</b> " + sCurrency + "</td></tr></table></td>";


					// add the final row:
					try {


						fileWriter.append("<tr>");
						fileWriter.append("<td id=\"cdt1\"><i><b>" + a.getString(R.string.rprt_lbt) + "</b></i></td>");

						// Without the value column there is no column for the sum, so the total
						// follows the label cell directly. Otherwise, empty cells stand in for
						// each visible column before and after it, so the sum lands under the
						// value header.
						if (!sharedPref.getBoolean(a.getString(R.string.setting_reports_column_notes_label), true)) {
							fileWriter.append(strTot);

						} else {

							// One empty cell for each visible duration, resource, services and
							// people or clients column, then the total, then an empty cell for remarks.
							if (sharedPref.getBoolean(a.getString(R.string.setting_reports_column_dur_label), true))
								fileWriter.append("<td></td>");
							if (sharedPref.getBoolean(a.getString(R.string.setting_reports_column_resource_label), true))
								fileWriter.append("<td></td>");
							if (sharedPref.getBoolean(a.getString(R.string.setting_reports_column_services_label), true))
								fileWriter.append( "<td></td>" );

							if (sharedPref.getBoolean(a.getString(R.string.setting_reports_column_people_label), true)
									|| sharedPref.getBoolean(a.getString(R.string.setting_reports_column_clients_label), true))
								fileWriter.append( "<td></td>" );

							if (sharedPref.getBoolean(a.getString(R.string.setting_reports_column_notes_label), true))
								fileWriter.append( strTot );

							if (sharedPref.getBoolean(a.getString(R.string.setting_reports_column_remarks_label), true))
								fileWriter.append( "<td></td>" );
						}


						fileWriter.append("</tr>");

					} catch (IOException e) {}


				}
			}
		}
		// Closing after the loop frees the cursor even when moveToFirst found no row.
		if (c != null) c.close();

		// Closes the table and, in absolute mode, the div opened at the top.
		try {
			fileWriter.append("</table>");

			if (tableTopPosition != -1)
				fileWriter.append("</div>");

		} catch (IOException e) {}


	}

	// closes the report with the module title
	// ----------------------------------------------------------------------------------
	public static void writeFooter(FileWriter fileWriter, Context context) {

		try {
			// The footer line quotes the module title and appends rprt_tlsl, centered in a div of
			// class lbl. Callers write it after their last table and before the closing body and
			// html tags.
			fileWriter.append("<div class=\"lbl\" style=\" left: " + 20 + "px; " +
					"text-align: center; color: #000;\">'" + context.getString(R.string.cva_moduletitle)+"' " +
					context.getResources().getString(R.string.rprt_tlsl)+ "</div>");
		} catch (IOException e) {}

	}


	/**
	 * Turns a minute count into an hour part and a minute part using the cva_h_10 and cva_m2_10
	 * unit strings. 135 gives 2 with the hour word, a newline, then 15 with the minute word; 60
	 * gives only the hour part; 45 gives only the minute part. The newline is added only above 60
	 * minutes, where both parts exist. Zero or a negative count fails both tests and returns an
	 * empty string.
	 */
	private static String formatDuration(Context context, int minutes) {

		String strHour = "";

		if (minutes>=60) strHour = minutes/60 + " " + context.getString(R.string.cva_h_10);
		int nDivRem = minutes%60;
		if (nDivRem>0) {

			if (minutes>60) strHour+="\n";
			strHour +=  nDivRem +  " " + context.getString(R.string.cva_m2_10);
		}

		return strHour;

	}


	/**
	 * Escapes a value for HTML text with TextUtils.htmlEncode. String.valueOf turns a null value
	 * into the text null, so a missing field prints as that word instead of stopping the report.
	 */
	private static String escapeHtml(Object value) {

		return TextUtils.htmlEncode(String.valueOf(value));

	}


	/**
	 * Reports all bookings of one resource, idItem, whose day falls between firstDate and lastDate
	 * inclusive, in a six-column table with a total row. The file is written under sP/HTML, but
	 * the viewer URI is built from the export-folder setting, so both must name the same folder
	 * for the viewer to find the new file.
	 */
	public static void exportResourceReport(Activity a, DatabaseHelper dbHelper, long idItem,
									 Calendar firstDate,
									 Calendar lastDate,
									 String sP,
									 String strHtmlFileName) {

		Resources resources = a.getResources();

		FileWriter fileWriter = null;

		try {

			// FileWriter on a File truncates any existing report of the same name. mkdirs first
			// creates the HTML folder and any missing parents.
			File sdCard = new File(sP + "/HTML");

			if (!sdCard.exists()) sdCard.mkdirs();
			File htm = new File(sdCard, strHtmlFileName);

			fileWriter = new FileWriter(htm);
		} catch (java.lang.Exception e) {
			;
		}

		if (fileWriter==null) {
			showErrorDialog(a, false, "");
			return;
		}


		// the common header for every html file, read from raw ( including CSS )
		try {
			// readRawResource returns null on a read error, and Writer.append writes null as the
			// four letters. In that case the page lacks its style header, but the export does not
			// stop.
			fileWriter.append(readRawResource(a, R.raw.stylecss));

		} catch (IOException e) { ; }


		// The resource record supplies the name and the remark shown in the caption table.
		ContentValues contentValuesItem = AppointmentColorMapper.getAppointmentValues(idItem, a, dbHelper);

		try {
			fileWriter.append("<table class=\"bbrdo\"><tr>"
					+ "<td id=\"c1\"><i>" +  a.getResources().getString(R.string.rprt_res) + ":</i></td>"
					+ "<td><b>" +  escapeHtml(contentValuesItem.get(resources.getString(R.string.col_name))) + "</b></td>"
					+ "</tr>"
					+ "<tr><td id=\"c1\"><i>"
					+  a.getResources().getString(R.string.col_notes) + ":</i></td><td>" + TextUtils.htmlEncode(contentValuesItem.get(resources.getString(R.string.col_resource_remark)).toString()).replace("\n", "<br>")
					+ "</td></tr>"
					+ "<tr><td id=\"c1\"><i>" + a.getResources().getString(R.string.rprt_period) + ":</i></td>"
					+ "<td id=\"nowrp\"><b>" + String.format(Locale.getDefault(), "%te %tB %tY", firstDate, firstDate, firstDate) + "&nbsp; .... &nbsp;" +
					String.format(Locale.getDefault(), "%te %tB %tY", lastDate, lastDate, lastDate) + "</b></td></tr></table><p>");

		} catch (IOException e) { ; }


		String col_bookingYear = resources.getString(R.string.col_year);
		String col_bookingMonth = resources.getString(R.string.col_month);
		String col_bookingDay = resources.getString(R.string.col_day);

		String col_hour_start = resources.getString(R.string.col_hour);
		String col_minute_start = resources.getString(R.string.col_minute);

		String col_bookingyearday = resources.getString(R.string.col_bookingYearDayCode);
		String col_resource = resources.getString(R.string.col_resource);

		String strSqlTable = resources.getString(R.string.sql_table_bookings);
		// The selection built next compares days, not instants. Each side becomes year-MM-DD text,
		// with the zero-based month plus 1 and the day each left-padded to two digits by
		// substr('0' || n, -2); month 9 and day 3 give 10 and 03. strftime with the '-0 day'
		// modifier returns the day as YYYY MM DD text, which sorts like the date, so BETWEEN keeps
		// every booking on the first and last day whatever its time. A row whose text is not a
		// valid date gets NULL from strftime and does not match.
		String[] strArrayColumns =
				{"_id", resources.getString(R.string.col_group), col_bookingYear, col_bookingMonth, col_bookingDay, col_hour_start, col_minute_start,
						resources.getString(R.string.col_hours_dur), resources.getString(R.string.col_minutes_dur), resources.getString(R.string.col_year_day),
						col_resource, col_bookingyearday, resources.getString(R.string.col_services), resources.getString(R.string.col_booking_notes),
						resources.getString(R.string.col_booking_remark), resources.getString(R.string.col_client_id), resources.getString(R.string.col_contacts),
						resources.getString(R.string.col_summary)};


		// only bookings of the resource, not removed, within the date range
		String strSelection = col_resource + " = ?" + "AND " + col_bookingyearday + " <> ? " + " AND ( " + "strftime('%Y %m %d', "
				+ col_bookingYear + "||'-'||substr('0' || (" + col_bookingMonth + "+1), -2) ||'-'||substr('0' || (" + col_bookingDay + "), -2)," +
				"  '-0 day'" + " ) BETWEEN " +
				"strftime('%Y %m %d', " + firstDate.get(Calendar.YEAR)
				+ "||'-'||substr('0' || (" + firstDate.get(Calendar.MONTH) + "+1), -2) ||'-'||substr('0' || (" + firstDate.get(Calendar.DAY_OF_MONTH) + "), -2),"
				+ "  '-0 day'" + " ) AND " + "strftime('%Y %m %d', " + lastDate.get(Calendar.YEAR)
				+ "||'-'||substr('0' || (" + lastDate.get(Calendar.MONTH) + "+1), -2) ||'-'||substr('0' || (" +
				lastDate.get(Calendar.DAY_OF_MONTH) + "), -2)," + "  '-0 day'" + " ) )";


		// This string is passed as orderBy, so rows come out in start-time order.
		String strArraySqlGroupId = col_bookingYear + "," + col_bookingMonth + "," + col_bookingDay + "," + col_hour_start
				+ "," + col_minute_start;

		// The arguments fill the two placeholders in order: the resource id, then the removed-day
		// marker.
		String[] strArraySqlSelection = {"" + idItem, "" + resources.getInteger(R.integer.BYEARDAY_REMOVED)};

		// Only the date fields of calendarDB are set for each row, because the date text is all
		// that is read from it.
		Calendar calendarDB = Calendar.getInstance();

		Cursor c = dbHelper.getReadableDatabase().query(strSqlTable,
				strArrayColumns, strSelection, strArraySqlSelection, null, null, strArraySqlGroupId, null);


		// Six header cells, matching the six cells of each row below in the same order.
		try {
			fileWriter.append("<table class=\"bbrdo\"><tr>"
					+ "<th>" + a.getResources().getString(R.string.col_date) 		+"</th>"
					+ "<th>" + a.getResources().getString(R.string.col_group_title) 	+"</th>"
					+ "<th>" + a.getResources().getString(R.string.col_people)	+"</th>"
					+ "<th>" + a.getResources().getString(R.string.col_service)		+"</th>"
					+ "<th>" + a.getResources().getString(R.string.col_value)		+"</th>"
					+ "<th>" + a.getResources().getString(R.string.col_notes)		+"</th></tr>");

		} catch (IOException e) { ; }


		double dt100=0;


		if (c != null) {
			if  (c.moveToFirst()) {
				do {


					int year = c.getInt(c.getColumnIndex(resources.getString(R.string.col_year)));
					int month = c.getInt(c.getColumnIndex(resources.getString(R.string.col_month)));
					int day = c.getInt(c.getColumnIndex(resources.getString(R.string.col_day)));
					int hour = c.getInt(c.getColumnIndex(resources.getString(R.string.col_hour)));
					int minute = c.getInt(c.getColumnIndex(resources.getString(R.string.col_minute)));
					int durationMinutes = TimeFormatter.durationMinutes(c.getInt(c.getColumnIndex(resources.getString(R.string.col_hour))), c.getInt(c.getColumnIndex(resources.getString(R.string.col_minute))), c.getInt(c.getColumnIndex(resources.getString(R.string.col_hours_dur))), c.getInt(c.getColumnIndex(resources.getString(R.string.col_minutes_dur))));

					long groupId = c.getLong(c.getColumnIndex(resources.getString(R.string.col_group)));

					calendarDB.set(year, month, day);
					String strBookingDate = String.format(Locale.getDefault(), "%te %tB %tY", calendarDB, calendarDB, calendarDB);

					// the booking time, with the duration on a separate line in bold
					String strBookingTime = TimeFormatter.formatTime(a, hour, minute) + "<br>    <b>" + formatDuration(a, durationMinutes) + "</b>";

					String strResource = AbsenceLoader.getName(groupId, a, dbHelper);


					String strPerson;
					String strClient;
					// The people cell starts with the client name when the client id is 0 or more
					// and its text is non-empty. Unlike the configurable table, no preference
					// decides this here.
					long cres_id = c.getLong(c.getColumnIndex(a.getString(R.string.col_client_id)));

					if (cres_id>=0 && (strClient = DurationFormatter.loadText(cres_id, a, dbHelper)) != null && !strClient.isEmpty()) {
						strPerson = "" + escapeHtml(strClient);
					} else {
						strPerson = "";
					}


					// Contacts follow the client name, each after a comma and a line break. A
					// first name is put in front only when it is non-empty.
					ArrayList<Long> iAttendantsId_arraylist = ScheduleDao.parseIdList(c.getString(c.getColumnIndex(resources.getString(R.string.col_contacts))));

					for (Long id : iAttendantsId_arraylist) {
						ContentValues contentValuesPeople = ContactDao.getContact(id, a, dbHelper);
						if (contentValuesPeople == null) continue;

						if (strPerson.length() > 0) strPerson += ",<br>";
						if (contentValuesPeople.getAsString(resources.getString(R.string.col_first_name)).length() > 0)
							strPerson += escapeHtml(contentValuesPeople.get(resources.getString(R.string.col_first_name))) + " ";
						strPerson += escapeHtml(contentValuesPeople.get(resources.getString(R.string.col_last_name)));

					}


					ContentValues contentValuesSummary = ScheduleDao.getSummary(c.getString(c.getColumnIndex(resources.getString(R.string.col_summary))), a, dbHelper);

					// A missing summary, or a summary without the txt or tot key, gives empty text
					// and adds nothing to the total.
					String strSummary = contentValuesSummary != null && contentValuesSummary.containsKey("txt") ? contentValuesSummary.getAsString("txt") : "";

					if (contentValuesSummary != null && contentValuesSummary.containsKey("tot")) {
						dt100 += contentValuesSummary.getAsDouble("tot");
					}


					try {
						// Notes and remark always share the last cell, joined by a dashed line
						// between line breaks even when the remark is empty. Each is encoded
						// before its newlines become br tags.
						fileWriter.append((
								"<tr><td id=\"cdt1\">" + strBookingDate + " " + strBookingTime + "</td>"
										+ "<td>" + escapeHtml(strResource) + "</td>"
										+ "<td>" + strPerson + "</td>"
										+ "<td>" + escapeHtml(c.getString(c.getColumnIndex(resources.getString(R.string.col_services))))
										+ "</td><td>" + TextUtils.htmlEncode(strSummary).replace("\n", "<br>") + "</td>"
										+ "<td>" + TextUtils.htmlEncode(c.getString(c.getColumnIndex(resources.getString(R.string.col_booking_notes)))).replace("\n", "<br>") + "<br>" +
										"-----<br>" + TextUtils.htmlEncode(c.getString(c.getColumnIndex(resources.getString(R.string.col_booking_remark)))).replace("\n", "<br>"))
										+ "</td></tr>");

					} catch (IOException e) { ; }


				} while (c.moveToNext());


			}


		}


		if (c != null) c.close();

		// With 5, writeTotalRow writes the label, two empty cells and the sum cell.
		writeTotalRow(a, fileWriter, dt100, 5);

		// Closing the writer flushes the file before its URI is handed to the viewer below. A
		// write failure here is swallowed, and the viewer still opens.
		try {
			fileWriter.append("</table>");
			writeFooter( fileWriter, a);
			fileWriter.append("</body></html>");
			fileWriter.flush();
			fileWriter.close();


		} catch (IOException e) { ; }


		String htmlFileName = strHtmlFileName;
		String strT = SettingsStore.querySetting(a, a.getResources().getString(R.string.setting_reportsExportFolder));


		// the document picker gives the URI of the written file
		Uri uri = new DocumentPicker().getFileUri(a, strT+File.separator+"HTML", htmlFileName);



		// --------- launch  the HTML viewer intent --------------------------------
		Intent intent1 = new Intent(a, ActHtmlViewer.class);
		// The viewer receives the file URI as text under fp and the saved theme under thx.
		// REORDER_TO_FRONT brings a viewer that is already running to the front of its task
		// instead of stacking a new one.
		intent1.putExtra("fp", uri.toString());
		intent1.putExtra("thx", ThemeUtils.getSavedTheme(a));
		intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent1.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		a.startActivity(intent1);
		// --------------------------------------------------------------------------



	}



	/**
	 * Lists bookings in the date range, either for one picked contact (MODE_PICK, where idItem is
	 * the contact id) or whose services and notes text contains sSearched (MODE_SEARCH). It uses a
	 * six-column table with a total row. Like exportResourceReport, it writes under sP but opens
	 * the viewer on the export-folder setting's path.
	 */
	public static void exportSearchReport(Activity a, DatabaseHelper dbHelper,
											long idItem,
											Calendar firstDate,
											Calendar lastDate,
											String sP,
											String strHtmlFileName, String sSearched, int nOptionSearch) {

		String sSearchedEnc = sSearched;

		// Only MODE_SEARCH prepares a LIKE pattern. Other modes keep sSearched as given and add no
		// text clause to the query.
		if (nOptionSearch== SearchReservationActivity.MODE_SEARCH) {
			// nothing to search for an empty text
			if (sSearched==null || sSearched.isEmpty()) return;


			// escape the LIKE wildcards
			sSearchedEnc = sSearched.replace("\\", "\\\\").replace("%", "\\%");
			// Backslashes were doubled first, so the backslashes added for % and _ are not doubled
			// again. The text 50%_off becomes 50\%\_off, which the LIKE ... ESCAPE clause then
			// matches as literal characters.
			sSearchedEnc = sSearchedEnc.replace("_","\\_");
		}



		Resources resources = a.getResources();

		FileWriter fileWriter = null;

		try {

			File sdCard = new File(sP + "/HTML");

			if (!sdCard.exists()) sdCard.mkdirs();
			File htm = new File(sdCard, strHtmlFileName);

			fileWriter = new FileWriter(htm);
		} catch (java.lang.Exception e) {
			;
		}


		if (fileWriter==null) {
			showErrorDialog(a, false, "");
			return;
		}

		// the common header for every html file, read from raw ( including CSS )
		try {
			fileWriter.append(readRawResource(a, R.raw.stylecss));

		} catch (IOException e) { ; }


		// "name lastname"
		if (nOptionSearch== SearchReservationActivity.MODE_PICK) {
			// In pick mode the contact fills the caption. If the contact is missing or empty, the
			// writer is closed and the method returns, leaving a file with only the style header
			// and opening no viewer.
			ContentValues contentValuesPerson = ContactDao.getContact(idItem, a, dbHelper);
			if (contentValuesPerson == null || contentValuesPerson.size() == 0) {
				try { fileWriter.close(); } catch (IOException e) { ; }
				return;
			}
			try {
				fileWriter.append("<table class=\"bbrdo\">" +
						"<tr><td id=\"c1\"><i>"
						+ a.getResources().getString(R.string.rprt_person) + ":</i></td><td><b>" +
						escapeHtml(contentValuesPerson.get(resources.getString(R.string.col_first_name)))
						+ " " + escapeHtml(contentValuesPerson.get(resources.getString(R.string.col_last_name))) + "</b></td>" +
						"</tr><tr><td id=\"c1\"><i>"
						+ a.getResources().getString(R.string.rprt_company) + ":</i></td><td>" +
						escapeHtml(contentValuesPerson.get(resources.getString(R.string.col_company)))
						+ "</td>" +
						"</tr><tr><td id=\"c1\"><i>"
						+ a.getResources().getString(R.string.rprt_email) + ":</i></td><td>" +
						escapeHtml(contentValuesPerson.get(resources.getString(R.string.col_email)))
						+ "</td>" +
						"</tr><tr><td id=\"c1\"><i>"
						+ a.getResources().getString(R.string.rprt_phone) + ":</i></td><td>" +
						escapeHtml(contentValuesPerson.get(resources.getString(R.string.col_phone)))
						+ "</td>" +
						"</tr><tr><td id=\"c1\"><i>"
						+ a.getResources().getString(R.string.col_notes) + ":</i></td><td>" +
						TextUtils.htmlEncode(contentValuesPerson.get(resources.getString(R.string.col_person_notes)).toString()).replace("\n", "<br>")
						+ "</td>" +
						"</tr><tr><td id=\"c1\"><i>"
						+ a.getResources().getString(R.string.rprt_period) + ":</i></td>" +
						"<td id=\"nowrp\"><b>" +
						String.format(Locale.getDefault(), "%te %tB %tY", firstDate, firstDate, firstDate) + "&nbsp; .... &nbsp;" +
						String.format(Locale.getDefault(), "%te %tB %tY", lastDate, lastDate, lastDate)
						+ "</b></td></tr></table><p>");

			} catch (IOException e) { ; }
		}else {  // the searched text as title

			try {
				// Outside pick mode the caption shows the searched text between ellipses, followed
				// by the period.
				fileWriter.append("<table class=\"bbrdo\"><tr>"
						+ "<td id=\"c1\"><i>" +  a.getResources().getString(R.string.col_notes) + ":</i></td>"
						+ "<td>... " +  escapeHtml(sSearched) + " ... </td>"
						+ "</tr>"
						+ "<tr><td id=\"c1\"><i>"
						+  a.getResources().getString(R.string.rprt_period) + ":</i></td>"
						+ "<td id=\"nowrp\"><b>" + String.format(Locale.getDefault(), "%te %tB %tY", firstDate, firstDate, firstDate) + "&nbsp; .... &nbsp;" +
						String.format(Locale.getDefault(), "%te %tB %tY", lastDate, lastDate, lastDate) + "</b></td></tr></table><p>");

			} catch (IOException e) { ; }

		}


		String col_bookingYear = resources.getString(R.string.col_year);
		String col_bookingMonth = resources.getString(R.string.col_month);
		String col_bookingDay = resources.getString(R.string.col_day);

		String col_hour_start = resources.getString(R.string.col_hour);
		String col_minute_start = resources.getString(R.string.col_minute);

		String col_bookingyearday = resources.getString(R.string.col_bookingYearDayCode);


		String strSqlTable = resources.getString(R.string.sql_table_bookings);
		String[] strArrayColumns = {"_id", resources.getString(R.string.col_group), col_bookingYear, col_bookingMonth, col_bookingDay, col_hour_start, col_minute_start,
									resources.getString(R.string.col_hours_dur), resources.getString(R.string.col_minutes_dur), resources.getString(R.string.col_year_day),
									resources.getString(R.string.col_resource), col_bookingyearday, resources.getString(R.string.col_services),
									resources.getString(R.string.col_booking_notes), resources.getString(R.string.col_booking_remark),
									resources.getString(R.string.col_client_id), resources.getString(R.string.col_contacts), resources.getString(R.string.col_summary)};

		// only bookings not removed, within the date range
		String strSelection = col_bookingyearday + " <> ? " + " AND ( " + "strftime('%Y %m %d', " + col_bookingYear + "||'-'||substr('0' || (" + col_bookingMonth + "+1), -2) ||'-'||substr('0' || (" +
				col_bookingDay + "), -2)," +"  '-0 day'" + " ) BETWEEN " +
				"strftime('%Y %m %d', " + firstDate.get(Calendar.YEAR)
				+ "||'-'||substr('0' || (" + firstDate.get(Calendar.MONTH) + "+1), -2) ||'-'||substr('0' || (" + firstDate.get(Calendar.DAY_OF_MONTH)
				+ "), -2)," +"  '-0 day'" + " ) AND " +
				"strftime('%Y %m %d', " + lastDate.get(Calendar.YEAR) + "||'-'||substr('0' || (" + lastDate.get(Calendar.MONTH) + "+1), -2) ||'-'||substr('0' || (" +
				lastDate.get(Calendar.DAY_OF_MONTH) + "), -2)," +"  '-0 day'" + " ) )";

		// Get only the entries for the search.
		// ---------------------------------------------------------------------
		if (nOptionSearch== SearchReservationActivity.MODE_SEARCH) {


			// The search clause is appended to the date selection, and only the services and notes
			// flags shape it: both give services||notes, and one gives that column alone. Joining
			// without a separator lets a match span the end of services and the start of notes.
			// When both are joined, a NULL in either column makes the whole text NULL, so the row
			// does not match. SQLite's LIKE ignores case for ASCII letters by default.
			SharedPreferences sharedPref = a.getSharedPreferences(a.getPackageName(), Context.MODE_PRIVATE);

			boolean bServices 	= sharedPref.getBoolean(a.getString(R.string.setting_search_filter_by_services_label), true);
			boolean bNotes 		= sharedPref.getBoolean(a.getString(R.string.setting_search_filter_by_notes_label), true);
			sharedPref.getBoolean(a.getString(R.string.setting_search_filter_by_remarks_label), true);
			sharedPref.getBoolean(a.getString(R.string.setting_search_filter_by_clients_label), true);

			// bTwoClause is true exactly when services is included, so the || joiner is written
			// only when notes follows services.
			boolean bTwoClause = bServices;

			strSelection += " AND ";

			if (bServices) 		strSelection += a.getString(R.string.col_services);
			if (bNotes) {
				if (bTwoClause) 	strSelection += "||";
				strSelection += a.getString(R.string.col_booking_notes);
			}

			// with neither column selected an empty text is compared, so no booking matches
			if (!bServices && !bNotes) strSelection += "''";

			// The pattern argument gets % on both sides, so the text may appear anywhere. The
			// ESCAPE character matches the backslashes added earlier.
			strSelection += " LIKE ? ESCAPE '\\'";
		}
		// ---------------------------------------------------------------------



		String strArraySqlGroupId = col_bookingYear + "," + col_bookingMonth + "," + col_bookingDay + "," + col_hour_start
									+ "," + col_minute_start;

		String[] strArraySqlSelection;
		// The arguments follow the placeholder order: the removed-day marker, then, in search
		// mode, the wrapped pattern. Pick mode has no LIKE placeholder, so it passes a single
		// argument.
		if (nOptionSearch== SearchReservationActivity.MODE_SEARCH)
			strArraySqlSelection = new String[] {"" + resources.getInteger(R.integer.BYEARDAY_REMOVED), "%" + sSearchedEnc + "%"};
		else
			strArraySqlSelection = new String[] {"" + resources.getInteger(R.integer.BYEARDAY_REMOVED)};

		Calendar calendarDB = Calendar.getInstance();

		Cursor c = dbHelper.getReadableDatabase().query(strSqlTable,
				strArrayColumns, strSelection, strArraySqlSelection, null, null, strArraySqlGroupId, null);


		try {
			// Column order here is date, group, service, value, people, notes, and the row cells
			// below follow it.
			fileWriter.append("<table class=\"bbrdo\"><tr>"
					+ "<th>" + a.getResources().getString(R.string.col_date)		+"</th>"
					+ "<th>" + a.getResources().getString(R.string.col_group_title)	+"</th>"
					+ "<th>" + a.getResources().getString(R.string.col_service)		+"</th>"
					+ "<th>" + a.getResources().getString(R.string.col_value)	+"</th>"
					+ "<th>" + a.getResources().getString(R.string.col_people) 		+"</th>"
					+ "<th>" + a.getResources().getString(R.string.col_notes) 		+"</th></tr>");

		} catch (IOException e) { ; }


		double dt100=0;

		if (c != null) {
			if  (c.moveToFirst()) {
				do {


					ArrayList<Long> strArrayBookingsId;
					// The contact ids serve both the pick filter and the people cell.
					strArrayBookingsId = ScheduleDao.parseIdList(c.getString(c.getColumnIndex(a.getString(R.string.col_contacts))));

					// when a person is picked only the bookings with this person
					if (nOptionSearch!= SearchReservationActivity.MODE_PICK  ||  strArrayBookingsId.contains(idItem))
					{


						int year = c.getInt(c.getColumnIndex(resources.getString(R.string.col_year)));
						int month = c.getInt(c.getColumnIndex(resources.getString(R.string.col_month)));
						int day = c.getInt(c.getColumnIndex(resources.getString(R.string.col_day)));
						int hour = c.getInt(c.getColumnIndex(resources.getString(R.string.col_hour)));
						int minute = c.getInt(c.getColumnIndex(resources.getString(R.string.col_minute)));
						int durationMinutes = TimeFormatter.durationMinutes(c.getInt(c.getColumnIndex(resources.getString(R.string.col_hour))), c.getInt(c.getColumnIndex(resources.getString(R.string.col_minute))), c.getInt(c.getColumnIndex(resources.getString(R.string.col_hours_dur))), c.getInt(c.getColumnIndex(resources.getString(R.string.col_minutes_dur))));

						long groupId = c.getLong(c.getColumnIndex(resources.getString(R.string.col_group)));

						calendarDB.set(year, month, day);
						String strBookingDate = String.format(Locale.getDefault(), "%te %tB %tY", calendarDB, calendarDB, calendarDB);

						// the booking time, with the duration on a separate line in bold
						String strBookingTime = TimeFormatter.formatTime(a, hour, minute) + "<br>    <b>" + formatDuration(a, durationMinutes) + "</b>";

						String strResource = AbsenceLoader.getName(groupId, a, dbHelper);

						ContentValues contentValuesSummary = ScheduleDao.getSummary(c.getString(c.getColumnIndex(resources.getString(R.string.col_summary))), a, dbHelper);

						String strSummary = contentValuesSummary != null && contentValuesSummary.containsKey("txt") ? contentValuesSummary.getAsString("txt") : "";

						if (contentValuesSummary != null && contentValuesSummary.containsKey("tot")) {
							dt100 += contentValuesSummary.getAsDouble("tot");
						}

						long cres_id = c.getLong(c.getColumnIndex(a.getString(R.string.col_client_id)));


						String sCname;
						String strClient;
						// The people cell starts with the client name, then each contact's name
						// from ContactDao.formatName with argument 2. Names are separated by line
						// breaks rather than the commas used in the other reports.
						if (cres_id>=0 && (strClient = DurationFormatter.loadText(cres_id, a, dbHelper)) != null && !strClient.isEmpty()) {
							sCname = "" + escapeHtml(strClient);
						} else {
							sCname = "";
						}


						for (int i=0; i< strArrayBookingsId.size(); i++ ) {

							if (!sCname.isEmpty()) sCname += "<br>";
							sCname += escapeHtml(ContactDao.formatName(a, dbHelper, strArrayBookingsId.get(i), 2));
						}



						try {

							fileWriter.append((
									"<tr><td id=\"cdt1\">" + strBookingDate + " " + strBookingTime + "</td>"
											+ "<td>" + escapeHtml(strResource) + "</td>"
											+ "<td>" + escapeHtml(c.getString(c.getColumnIndex(resources.getString(R.string.col_services))))
											+ "</td><td>" + TextUtils.htmlEncode(strSummary).replace("\n", "<br>") + "</td>"
											+ "<td>" +  sCname + "</td>"
											+ "<td>" + TextUtils.htmlEncode(c.getString(c.getColumnIndex(resources.getString(R.string.col_booking_notes)))).replace("\n", "<br>") + "<br>" +
											"-----<br>" + TextUtils.htmlEncode(c.getString(c.getColumnIndex(resources.getString(R.string.col_booking_remark)))).replace("\n", "<br>"))
											+ "</td></tr>");

						} catch (IOException e) { ; }
					}

				} while (c.moveToNext());


			}

		}


		if (c != null) c.close();

		// With 4, writeTotalRow writes the label, one empty cell and the sum cell.
		writeTotalRow(a, fileWriter, dt100, 4);


		try {
			fileWriter.append("</table>");
			writeFooter( fileWriter, a);
			fileWriter.append("</body></html>");
			fileWriter.flush();
			fileWriter.close();


		} catch (IOException e) { ; }


		String htmlFileName = strHtmlFileName;
		String strT = SettingsStore.querySetting(a, a.getResources().getString(R.string.setting_reportsExportFolder));


		// the document picker gives the URI of the written file
		Uri uri = new DocumentPicker().getFileUri(a, strT+File.separator+"HTML", htmlFileName);



		// --------- launch  the HTML viewer intent --------------------------------
		Intent intent1 = new Intent(a, ActHtmlViewer.class);
		intent1.putExtra("fp", uri.toString());
		intent1.putExtra("thx", ThemeUtils.getSavedTheme(a));
		intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent1.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		a.startActivity(intent1);
		// --------------------------------------------------------------------------



	}


	/**
	 * Lists the entries of each group in iGroup_id_arraylist within the range, with a day count
	 * per entry and a caption table plus a records table for each group. The file name is the
	 * tabvw_tb string with spaces turned into underscores, plus the start and end days as
	 * yyyyMMdd. The file is written and opened under the export-folder setting, or under the
	 * external storage root when that setting is blank.
	 */
	public static void exportReservationsReport(final Activity a,
												DatabaseHelper dbHelper,
												 ArrayList<Long> iGroup_id_arraylist,
												 long firstDate, long lastDate)
	{

		// firstDate and lastDate are millisecond instants. The calendars supply both the file-name
		// days and the range passed to EventRepository.
		Calendar c_start = Calendar.getInstance();
		c_start.setTimeInMillis(firstDate);

		Calendar c_end = Calendar.getInstance();
		c_end.setTimeInMillis(lastDate);


		String strPath = SettingsStore.querySetting( a, a.getResources().getString(R.string.setting_reportsExportFolder));

		if (strPath.trim().equals("")) strPath = Environment.getExternalStorageDirectory().getAbsolutePath();

		String strHtmlFileName = a.getString(R.string.tabvw_tb).replace(" ","_") +
				"-" + String.format(Locale.getDefault(), "%tY%tm%td", c_start, c_start, c_start) +
				"-" + String.format(Locale.getDefault(), "%tY%tm%td", c_end, c_end, c_end) + ".html";

		FileWriter fileWriter = null;

		try {

			File sdCard = new File(strPath + "/HTML");

			if (!sdCard.exists()) sdCard.mkdirs();
			File htm = new File(sdCard, strHtmlFileName);

			fileWriter = new FileWriter(htm);
		} catch (java.lang.Exception e) {
			;
		}


		if (fileWriter==null) {
			showErrorDialog(a, false, "");
			return;
		}

		// the common header for every html file, read from raw ( including CSS )
		try {
			fileWriter.append(readRawResource(a, R.raw.stylecss));

		} catch (IOException e) { ; }



		long nCGroupid;

		ContentValues v;
		Calendar calendar = Calendar.getInstance();



		// Each group gets its own caption and records table. A group id without a record closes
		// the writer and returns, so later groups are dropped and no viewer opens.
		for ( Long cgroup_id : iGroup_id_arraylist ) {

			nCGroupid = cgroup_id;

			v = AbsenceLoader.loadById(nCGroupid, a, dbHelper);
			if (v == null || v.size() == 0) {
				try { fileWriter.close(); } catch (IOException e) { ; }
				return;
			}

			// The group name is escaped once here and then inserted as is.
			String strAptTitle = escapeHtml(v.getAsString(a.getString(R.string.col_group_name)));


			try {
				fileWriter.append("<table class=\"bbrdo\">" +
						"<tr><td id=\"c1\"><i>"
						+ a.getResources().getString(R.string.col_group_title) + ":</i></td><td><b>" +
						strAptTitle
						+ "</b></td>" +
						"</tr><tr><td id=\"c1\"><i>"
						+ a.getResources().getString(R.string.rprt_period) + ":</i></td>" +
						"<td id=\"nowrp\"><b>" +
						String.format(Locale.getDefault(), "%te %tb %tY", c_start, c_start, c_start) + "&nbsp; .... &nbsp;" +
						String.format(Locale.getDefault(), "%te %tb %tY", c_end, c_end, c_end) + "</b></td></tr>" +
						"</table><p>");

			} catch (IOException e) {
				;
			}


			// Header of Records
			// -----------------------------------------------------------------------

			try {
				fileWriter.append("<table class=\"bbrdo\">" +

						"<tr><th>"
						+ a.getResources().getString(R.string.col_date) + "</th><th>"
						+ a.getResources().getString(R.string.cva_ch) + "</th><th>"
						+ a.getResources().getString(R.string.col_notes) + "</th></tr>");

			} catch (IOException e) {
				;
			}

			// Loads this group's entries for the start and end instants.
			ArrayList<ContentValues> contentValuesArrayList = EventRepository.getEntriesInRange(nCGroupid, c_start.getTimeInMillis(), c_end.getTimeInMillis(), a, dbHelper);

			int totalDays = 0;
			int nDays;
			String  strDates;


			for (ContentValues cV : contentValuesArrayList) {

				// The shared calendar first formats the start day and the end day for the first
				// cell.
				calendar.setTimeInMillis(cV.getAsLong(a.getString(R.string.col_start)));

				strDates = TimeFormatter.formatDate(a, calendar);

				calendar.setTimeInMillis(cV.getAsLong(a.getString(R.string.col_end)));

				strDates = strDates + " ... " + TimeFormatter.formatDate(a, calendar);


				// count the days from start to end ( at most 1000 )
				// -----------------------------

				calendar.setTimeInMillis(cV.getAsLong(a.getString(R.string.col_start)));

				// Counts whole-day steps from the start until the end is reached or passed, so any
				// part of a day counts as one. For example, 10:00 to 09:00 the next day gives 1,
				// 10:00 to 12:00 two days later gives 3, and equal or reversed instants give 0.
				// The 1000 cap bounds the loop for entries that are far apart.
				nDays=0;
				while (calendar.getTimeInMillis()<cV.getAsLong(a.getString(R.string.col_end)) && nDays < 1000) {

					nDays++;

					calendar.add(Calendar.DATE, 1);
				}


				// The running sum feeds the group's total row written by writeGroupSummary.
				totalDays+=nDays;


				String strC = cV.getAsString(a.getString(R.string.col_entry_notes));
				// An empty or missing note becomes five non-breaking spaces, so the cell still has
				// content and keeps some width. A real note is encoded before its newlines turn
				// into br tags.
				if (strC == null || strC.isEmpty()) {
					strC = "";
					for (int i = 0; i < 5; i++) strC += "&nbsp;";
				} else {
					strC = TextUtils.htmlEncode(strC);
				}

				try {

					fileWriter.append((
							"<tr><td id=\"cgrpnm\" style=\"width:16em;\">" + strDates + "</td>"
									+ "<td style=\"width:3em;\">" + nDays + "</td>"
									+ "<td>" + strC.replace("\n","<br>")
									+ "</td></tr>")
					);
				} catch (Exception e) {
				}


			}

			// Closes this group's records table with the day total before the next group starts.
			writeGroupSummary(a, fileWriter, totalDays);

		}


		try {
			fileWriter.append("</table>");

			writeFooter( fileWriter, a);

			fileWriter.append("</body></html>");
			fileWriter.flush();
			fileWriter.close();


		} catch (IOException e) { ; }




		// the document picker gives the URI of the written file
		Uri uri = new DocumentPicker().getFileUri(a, strPath+File.separator+"HTML", strHtmlFileName);



		// --------- launch  the HTML viewer intent --------------------------------
		Intent intent1 = new Intent(a, ActHtmlViewer.class);
		// Unlike the resource and search reports, the URI folder here is the same strPath the file
		// was written to.
		intent1.putExtra("fp", uri.toString());
		intent1.putExtra("thx", ThemeUtils.getSavedTheme(a));
		intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent1.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		a.startActivity(intent1);
		// --------------------------------------------------------------------------

	}



	/**
	 * Reports all bookings of one group, idItem, whose day lies between firstDate and lastDate
	 * inclusive. It uses the same day-text comparison as exportResourceReport and a five-column
	 * table. A group id without a record closes the writer and returns before the caption, opening
	 * no viewer.
	 */
	public static void exportItemReport(final Activity a, DatabaseHelper dbHelper, long idItem,
										  Calendar firstDate,
										  Calendar lastDate,
										  String sP,
										  String strHtmlFileName) {
		Resources resources = a.getResources();

		FileWriter fileWriter = null;

		try {

			File sdCard = new File(sP+"/HTML");

			if (!sdCard.exists()) sdCard.mkdirs();
			File htm = new File(sdCard, strHtmlFileName);

			fileWriter = new FileWriter(htm);
		} catch (java.lang.Exception e) {
			;
		}


		if (fileWriter==null) {
			showErrorDialog(a, false, "");
			return;
		}



		// the common header for every html file, read from raw ( including CSS )
		try {
			fileWriter.append(readRawResource(a, R.raw.stylecss));

		} catch (IOException e) { ; }


		ContentValues v = AbsenceLoader.loadById(idItem, a, dbHelper);
		if (v == null) {
			try { fileWriter.close(); } catch (IOException e) { ; }
			return;
		}

		// The caption name comes from AbsenceLoader.getName, while the notes come from the record
		// loaded above.
		String strAptTitle = escapeHtml(AbsenceLoader.getName(idItem, a, dbHelper));


		try {
			fileWriter.append("<table class=\"bbrdo\">" +
					"<tr><td id=\"c1\"><i>"
					+ a.getResources().getString(R.string.col_group_title) + ":</i></td><td><b>" +
					strAptTitle
					+ "</b></td>" +
					"</tr><tr><td id=\"c1\"><i>"
					+ a.getResources().getString(R.string.col_notes) + ":</i></td><td>" +
					TextUtils.htmlEncode(v.get(resources.getString(R.string.col_group_notes)).toString()).replace("\n", "<br>")
					+ "</td>" +
					"</tr><tr><td id=\"c1\"><i>"
					+ a.getResources().getString(R.string.rprt_period) + ":</i></td>" +
					"<td id=\"nowrp\"><b>" +
					String.format(Locale.getDefault(), "%te %tB %tY", firstDate, firstDate, firstDate) + "&nbsp; .... &nbsp;" +
					String.format(Locale.getDefault(), "%te %tB %tY", lastDate, lastDate, lastDate) + "</b></td></tr></table><p>");

		} catch (IOException e) { ; }


		String col_bookingYear = resources.getString(R.string.col_year);
		String col_bookingMonth = resources.getString(R.string.col_month);
		String col_bookingDay = resources.getString(R.string.col_day);

		String col_hour_start = resources.getString(R.string.col_hour);
		String col_minute_start = resources.getString(R.string.col_minute);

		String col_bookingyearday = resources.getString(R.string.col_bookingYearDayCode);
		String col_group = resources.getString(R.string.col_group);


		String strSqlTable = resources.getString(R.string.sql_table_bookings);
		String[] strArrayColumns = {"_id", col_group, col_bookingYear, col_bookingMonth, col_bookingDay, col_hour_start, col_minute_start,
				resources.getString(R.string.col_hours_dur), resources.getString(R.string.col_minutes_dur), resources.getString(R.string.col_year_day),
				resources.getString(R.string.col_resource), col_bookingyearday, resources.getString(R.string.col_services),
				resources.getString(R.string.col_booking_notes), resources.getString(R.string.col_booking_remark),
				resources.getString(R.string.col_client_id), resources.getString(R.string.col_contacts), resources.getString(R.string.col_summary)};

		// only bookings of the item, not removed, within the date range
		String strSelection =  col_group + " = ?" + "AND " + col_bookingyearday + " <> ? " + " AND ( " + "strftime('%Y %m %d', "
				+ col_bookingYear + "||'-'||substr('0' || (" + col_bookingMonth + "+1), -2) ||'-'||substr('0' || (" + col_bookingDay + "), -2)," +
				"  '-0 day'" + " ) BETWEEN " +
				"strftime('%Y %m %d', " + firstDate.get(Calendar.YEAR)
				+ "||'-'||substr('0' || (" + firstDate.get(Calendar.MONTH) + "+1), -2) ||'-'||substr('0' || (" + firstDate.get(Calendar.DAY_OF_MONTH) + "), -2),"
				+ "  '-0 day'" + " ) AND " + "strftime('%Y %m %d', " + lastDate.get(Calendar.YEAR)
				+ "||'-'||substr('0' || (" + lastDate.get(Calendar.MONTH) + "+1), -2) ||'-'||substr('0' || (" +
				lastDate.get(Calendar.DAY_OF_MONTH) + "), -2)," + "  '-0 day'" + " ) )";


		String strArraySqlGroupId = col_bookingYear + "," + col_bookingMonth + "," + col_bookingDay + "," + col_hour_start
									+ "," + col_minute_start;

		// The arguments follow the placeholder order: the group id for the group column, then the
		// removed-day marker.
		String[] strArraySqlSelection = {"" + idItem, "" + resources.getInteger(R.integer.BYEARDAY_REMOVED)};

		Calendar calendarDB = Calendar.getInstance();

		Cursor c = dbHelper.getReadableDatabase().query(strSqlTable,
				strArrayColumns, strSelection, strArraySqlSelection, null, null, strArraySqlGroupId, null);


		try {
			// Five headers: date, service, people, value, notes, matching the order of the row
			// cells below.
			fileWriter.append("<table class=\"bbrdo\"><tr>"
					+ "<th>" + a.getResources().getString(R.string.col_date) +"</th>"
					+ "<th>" + a.getResources().getString(R.string.col_service) +"</th>"
					+ "<th>" + a.getResources().getString(R.string.col_people)	+"</th>"
					+ "<th>" + a.getResources().getString(R.string.col_value) +"</th>"
					+ "<th>" + a.getResources().getString(R.string.col_notes) +"</th></tr>");

		} catch (IOException e) { ; }


		double dt100=0;


		if (c != null) {
			if  (c.moveToFirst()) {
				do {


					int year = c.getInt(c.getColumnIndex(resources.getString(R.string.col_year)));
					int month = c.getInt(c.getColumnIndex(resources.getString(R.string.col_month)));
					int day = c.getInt(c.getColumnIndex(resources.getString(R.string.col_day)));
					int hour = c.getInt(c.getColumnIndex(resources.getString(R.string.col_hour)));
					int minute = c.getInt(c.getColumnIndex(resources.getString(R.string.col_minute)));
					int durationMinutes = TimeFormatter.durationMinutes(c.getInt(c.getColumnIndex(resources.getString(R.string.col_hour))), c.getInt(c.getColumnIndex(resources.getString(R.string.col_minute))), c.getInt(c.getColumnIndex(resources.getString(R.string.col_hours_dur))), c.getInt(c.getColumnIndex(resources.getString(R.string.col_minutes_dur))));


					c.getLong(c.getColumnIndex(resources.getString(R.string.col_group)));

					calendarDB.set(year, month, day);
					String strBookingDate = String.format(Locale.getDefault(),"%te %tB %tY", calendarDB, calendarDB, calendarDB);

					// the booking time, with the duration on a separate line in bold
					String strBookingTime = TimeFormatter.formatTime(a, hour, minute) +  "<br>    <b>" + formatDuration(a, durationMinutes) + "</b>";

					String sCname;
					String strClient;

					long cres_id = c.getLong(c.getColumnIndex(a.getString(R.string.col_client_id)));

					// The people cell starts with the client name when the id is 0 or more and has
					// text, then each found contact after a comma and a line break.
					if (cres_id>=0 && (strClient = DurationFormatter.loadText(cres_id, a, dbHelper)) != null && !strClient.isEmpty()) {
						sCname = "" + escapeHtml(strClient);
					} else {
						sCname = "";
					}


					ArrayList<Long> iAttendantsId_arraylist = ScheduleDao.parseIdList(c.getString(c.getColumnIndex(resources.getString(R.string.col_contacts))));

					for (Long id : iAttendantsId_arraylist) {
						ContentValues contentValuesPeople = ContactDao.getContact(id, a, dbHelper);
						if (contentValuesPeople == null) continue;

						if (sCname.length() > 0) sCname += ",<br>";
						if (contentValuesPeople.getAsString(resources.getString(R.string.col_first_name)).length() > 0)
							sCname += escapeHtml(contentValuesPeople.get(resources.getString(R.string.col_first_name))) + " ";
						sCname += escapeHtml(contentValuesPeople.get(resources.getString(R.string.col_last_name)));

					}


					ContentValues contentValuesSummary = ScheduleDao.getSummary(c.getString(c.getColumnIndex(resources.getString(R.string.col_summary))), a, dbHelper);

					String strSummary = contentValuesSummary != null && contentValuesSummary.containsKey("txt") ? contentValuesSummary.getAsString("txt") : "";

					if (contentValuesSummary != null && contentValuesSummary.containsKey("tot")) {
						dt100 += contentValuesSummary.getAsDouble("tot");
					}


					try {
						fileWriter.append((
								"<tr><td id=\"cdt1\">" + strBookingDate + " " + strBookingTime + "</td>"
										+ "<td>" + escapeHtml(c.getString(c.getColumnIndex(resources.getString(R.string.col_services)))) + "</td>"
										+ "<td>" + sCname + "</td>"
										+ "<td>" + TextUtils.htmlEncode(strSummary).replace("\n", "<br>") + "</td>"
										+ "<td>" + TextUtils.htmlEncode(c.getString(c.getColumnIndex(resources.getString(R.string.col_booking_notes)))).replace("\n", "<br>") + "<br>" +
										"-----<br>" + TextUtils.htmlEncode(c.getString(c.getColumnIndex(resources.getString(R.string.col_booking_remark)))).replace("\n", "<br>") + "</td></tr>")
						);

					} catch (IOException e) { ; }


				} while (c.moveToNext());


			}

		}


		if (c != null) c.close();

		// With 4, the total row holds the label, one empty cell and the sum.
		writeTotalRow(a, fileWriter, dt100, 4 );


		try {
			fileWriter.append("</table>");
			writeFooter( fileWriter, a);
			fileWriter.append("</body></html>");
			fileWriter.flush();
			fileWriter.close();


		} catch (IOException e) { ; }


		String htmlFileName = strHtmlFileName;
		String strT = SettingsStore.querySetting(a, a.getResources().getString(R.string.setting_reportsExportFolder));


		// the document picker gives the URI of the written file
		Uri uri = new DocumentPicker().getFileUri(a, strT+File.separator+"HTML", htmlFileName);



		// --------- launch  the HTML viewer intent --------------------------------
		Intent intent1 = new Intent(a, ActHtmlViewer.class);
		intent1.putExtra("fp", uri.toString());
		intent1.putExtra("thx", ThemeUtils.getSavedTheme(a));
		intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent1.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		a.startActivity(intent1);
		// --------------------------------------------------------------------------

	}


	// A synchronized method to avoid conflicts between concurrent threads writing reports.
	public synchronized static String exportSummaryReport(Activity a,
														  DatabaseHelper dbHelper,
														  long idItem, boolean bShowReport) {

		// settingsDatabase supplies the currency word for the rates section and is handed on to
		// writeBookingTable. The settings snapshot read next supplies the export folder.
		SettingsStore settingsDatabase;
		settingsDatabase = new SettingsStore(a);

		ContentValues contentValuesSettings = SettingsStore.readAllSettings(a);

		Resources resources = a.getResources();

		SharedPreferences sharedPref = a.getSharedPreferences(a.getPackageName(), Context.MODE_PRIVATE);

		// the report starts today at midnight, or at the saved date when the report is shown
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis());

		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.HOUR_OF_DAY, 0);
		long longFirstDate = c.getTimeInMillis();

		// Date1 and Date2 are the saved report bounds, and 0 means unset. When the report is
		// shown, a set Date1 replaces today's midnight as is; writeBookingTable later rounds it to
		// midnight and moves the end to 23:59. An unset or non-positive Date2 becomes -1, an open
		// end. Without bShowReport, the report runs from today with no end.
		long longTimeInMillis = sharedPref.getLong(a.getString(R.string.setting_report_Date1_label), 0);
		long longLastDate;

		if (bShowReport) {
			if (longTimeInMillis > 0) {
				c.setTimeInMillis(longTimeInMillis);
				longFirstDate = longTimeInMillis;
			}

			longLastDate = sharedPref.getLong(a.getString(R.string.setting_report_Date2_label), 0);
			// -1 = no end date
			if (longLastDate <= 0) {
				longLastDate = -1;
			}
		} else {
			longLastDate = -1;
		}


		// The period reads the start date and an ellipsis. The end date is appended only when
		// there is one, so an open range ends with the ellipsis.
		String strPeriod = TimeFormatter.formatDate(a, c) + " ... ";

		// c still holds the start here. The name is the default report name without .html, an
		// underscore and the start as yyyyMMdd; a dash and the end day are added below when an end
		// is set.
		String strHtmlFileName = resources.getString(R.string.setting_default_export_rprt_grp_filename).replace(".html", "") + "_" +
				String.format(Locale.getDefault(), "%tY%tm%td", c, c, c);

		if (longLastDate > 0) {
			c.setTimeInMillis(longLastDate);
			strPeriod += TimeFormatter.formatDate(a, c);
			strHtmlFileName += "-" + String.format(Locale.getDefault(), "%tY%tm%td", c, c, c);
		}

		strHtmlFileName += ".html";


		String strPath = contentValuesSettings.getAsString(a.getResources().getString(R.string.setting_reportsExportFolder));

		// A blank export-folder setting falls back to the external storage root. The same strPath
		// is used for writing and for the viewer URI.
		if (strPath.trim().equals("")) strPath = Environment.getExternalStorageDirectory().getAbsolutePath();

		FileWriter fileWriter = null;

		try {

			File sdCard = new File(strPath + "/HTML");

			if (!sdCard.exists()) sdCard.mkdirs();
			File htm = new File(sdCard, strHtmlFileName);

			fileWriter = new FileWriter(htm);
		} catch (java.lang.Exception e) {
			;
		}


		// On failure this returns the cva_rprterror3 text instead of a path, after the dialog has
		// been requested.
		if (fileWriter==null) {
			showErrorDialog(a, false, "");
			return resources.getString(R.string.cva_rprterror3);
		}

		// the common header for every html file, read from raw ( including CSS )
		try {
			fileWriter.append(readRawResource(a, R.raw.stylecss));

		} catch (IOException e) { ; }



		try {
			fileWriter.append("<table class=\"bbrdo\"><tr>"
					+ "<td id=\"c1\"><i>" +  a.getResources().getString(R.string.rprt_period) + "</i></td>"
					+ "<td><b>" +  strPeriod + "</b></td>"
					+ "</tr></table><p>");

		} catch (IOException e) { ;}


		// Section #1 : Resources
		// ----------------------------------------------------------------------------------
		boolean bResources = sharedPref.getBoolean(a.getString(R.string.setting_reports_resources_label), true);
		// && binds tighter than ||, so the section is always written when the report is not shown,
		// and when shown only if its flag is on. The next three sections follow the same rule.
		if (!bShowReport || bShowReport && bResources)
		{

			try {
				fileWriter.append("<table class=\"bbrdo\"><tr>"
						+ "<th>" + a.getResources().getString(R.string.rprt_res) + "</th><th>"
						+ a.getResources().getString(R.string.col_notes) + "</th>"
						+ "</tr>");

			} catch (IOException e) { ; }

			String strSqlTableResources = resources.getString(R.string.sql_table_items);
			String strArrayColumnsResId1[] =
					{resources.getString(R.string.col_name),
							resources.getString(R.string.col_resource_remark)};

			// Every row of the items table is listed with its name and remark. The query has no
			// selection and no order.
			Cursor c_items = dbHelper.getReadableDatabase().query(strSqlTableResources, strArrayColumnsResId1,
					null, null, null, null, null, null);



			if (c_items != null) {
				if  (c_items.moveToFirst()) {
					do {

						try {
							fileWriter.append(("<tr>"
											+ "<td id=\"cgrpnm\">" + escapeHtml(c_items.getString(c_items.getColumnIndex(resources.getString(R.string.col_name)))) + "</td>"
											+ "<td>" + TextUtils.htmlEncode(c_items.getString(c_items.getColumnIndex(resources.getString(R.string.col_resource_remark)))).replace("\n", "<br>")
											+ "</td></tr>")
							);
						} catch (Exception e) {}


					} while (c_items.moveToNext());


				}

			}


			try {
				fileWriter.append("</table>");

			} catch (IOException e) { ; }

			if (c_items != null) c_items.close();
		} // end of section #1



		// Section #2 : Rates
		// ----------------------------------------------------------------------------------
		boolean bRates = sharedPref.getBoolean(a.getString(R.string.setting_reports_rates_label), true);
		if (!bShowReport || bShowReport && bRates)
		{

			try {
				fileWriter.append("<table class=\"bbrdo\"><tr>"
						+ "<th>" + a.getResources().getString(R.string.col_rates) + "</th><th>"
						+ a.getResources().getString(R.string.col_duration).replace(":","") + "</th>"
						+ "<th>" + a.getResources().getString(R.string.rprt_sum).replace(":","") + "</th>"
						+ "<th>" + a.getResources().getString(R.string.col_notes) + "</th>"
						+ "</tr>");

			} catch (IOException e) { ; }

			String strSqlTableResources = resources.getString(R.string.sql_table_tarrifs);
			String strArrayColumnsResId1[] =
					{resources.getString(R.string.col_rgroup),
							resources.getString(R.string.col_rgroup_minutes_0),
							resources.getString(R.string.col_rgroup_cost_0),
							resources.getString(R.string.col_note)};

			// Each rate row shows its name, the col_rgroup_minutes_0 value through formatDuration,
			// the col_rgroup_cost_0 text followed by the currency word, and its note.
			Cursor c_rate = dbHelper.getReadableDatabase().query(strSqlTableResources, strArrayColumnsResId1,
					null, null, null, null, null, null);


			// the currency is the first word of the currency setting ( delimited by "space" or "," )
			String sCurrency = " " + escapeHtml(settingsDatabase.getSetting(resources.getString(R.string.setting_currency)).trim().split("[,\\ ]")[0]);



			// Here the currency setting is trimmed before it is split on commas and spaces, so a
			// setting such as EUR, x gives EUR.
			if (c_rate != null) {
				if  (c_rate.moveToFirst()) {
					do {

						try {
							fileWriter.append(("<tr>"
											+ "<td id=\"cgrpnm\">" + escapeHtml(c_rate.getString(c_rate.getColumnIndex(resources.getString(R.string.col_rgroup)))) + "</td>"
											+ "<td>" + formatDuration(a, c_rate.getInt(c_rate.getColumnIndex(resources.getString(R.string.col_rgroup_minutes_0)))) + "</td>"
											+ "<td>" + escapeHtml(c_rate.getString(c_rate.getColumnIndex(resources.getString(R.string.col_rgroup_cost_0)))) + sCurrency + "</td>"
											+ "<td>" + TextUtils.htmlEncode(c_rate.getString(c_rate.getColumnIndex(resources.getString(R.string.col_note)))).replace("\n", "<br>")
											+ "</td></tr>")
							);
						} catch (Exception e) {}


					} while (c_rate.moveToNext());


				}

			}


			try {
				fileWriter.append("</table>");

			} catch (IOException e) { ; }

			if (c_rate != null) c_rate.close();
		} // end of section #2



		// Section #3 : Groups
		// ----------------------------------------------------------------------------------
		boolean bGroups = sharedPref.getBoolean(a.getString(R.string.setting_reports_groups_label), true);
		if (!bShowReport || bShowReport && bGroups)
		{

			try {
				fileWriter.append("<table class=\"bbrdo\"><tr>"
						+ "<th>" + resources.getString(R.string.col_reserved) + "</th><th>"
						+ resources.getString(R.string.col_notes) + "</th>"
						+ "</tr>");

			} catch (IOException e) { ; }

			String strSqlTableResources = resources.getString(R.string.sql_table_groups);
			String strArrayColumnsResId1[] =
					{resources.getString(R.string.col_group_name),
							resources.getString(R.string.col_group_notes)};

			// Each group row gives its name and notes, in the order the table returns them.
			Cursor c_groups = dbHelper.getReadableDatabase().query(strSqlTableResources, strArrayColumnsResId1,
					null, null, null, null, null, null);



			if (c_groups != null) {
				if  (c_groups.moveToFirst()) {
					do {

						try {
							fileWriter.append(("<tr>"
											+ "<td id=\"cgrpnm\">" + escapeHtml(c_groups.getString(c_groups.getColumnIndex(resources.getString(R.string.col_group_name)))) + "</td>"
											+ "<td>" + TextUtils.htmlEncode(c_groups.getString(c_groups.getColumnIndex(resources.getString(R.string.col_group_notes)))).replace("\n", "<br>")
											+ "</td></tr>")
							);
						} catch (Exception e) {}


					} while (c_groups.moveToNext());


				}

			}


			try {
				fileWriter.append("</table>");

			} catch (IOException e) { ; }

			if (c_groups != null) c_groups.close();
		} // end of section #3



		// Section #4 : People
		// ----------------------------------------------------------------------------------
		boolean bPeople = sharedPref.getBoolean(a.getString(R.string.setting_reports_people_label), true);
		if (!bShowReport || bShowReport && bPeople)
		{

			try {


				fileWriter.append("<table class=\"bbrdo\"><tr>"
						+ "<th>" + resources.getString(R.string.rprt_name)	+ "</th><th>"
								   + resources.getString(R.string.rprt_res)	+ "</th><th>"
								   + resources.getString(R.string.rprt_company)	+ "<br>"
								   + resources.getString(R.string.rprt_email)		+ "</th><th>"
								   + resources.getString(R.string.rprt_phone) 								+ "</th><th>"
								   + resources.getString(R.string.col_notes) 								+"</th>"
						+ "</tr>");

			} catch (IOException e) { ; }


			String strArraySelectionPeople[] =
					{resources.getString(R.string.col_first_name),
							resources.getString(R.string.col_last_name),
							resources.getString(R.string.col_company),
							resources.getString(R.string.col_email),
							resources.getString(R.string.col_phone),
							resources.getString(R.string.col_person_notes),
							resources.getString(R.string.col_person_resource)};

			String strSqlTablePeople = resources.getString(R.string.sql_table_people);

			// Each person row needs its resource. A missing record, or any exception from the
			// lookup, skips that person.
			Cursor c_people = dbHelper.getReadableDatabase().query(strSqlTablePeople, strArraySelectionPeople,
					null, null, null, null, null, null);



			if (c_people != null) {
				if  (c_people.moveToFirst()) {
					do {

						// people of a missing resource are skipped
						ContentValues vRes;
						try {
							vRes = AppointmentColorMapper.getAppointmentValues(c_people.getLong(c_people.getColumnIndex(resources.getString(R.string.col_person_resource))), a, dbHelper);
							if (vRes == null) continue;
						} catch (Exception e) {
							continue;
						}

						// Any exception inside this block, for example from a null first name,
						// drops only this person's row. The five cells follow the header: name,
						// resource, company above email, phone, notes.
						try {
							String strResource = escapeHtml(vRes.getAsString(resources.getString(R.string.col_name)));
							String strName = c_people.getString(c_people.getColumnIndex(resources.getString(R.string.col_first_name)));
							if (!strName.isEmpty()) strName += " ";
							strName += c_people.getString(c_people.getColumnIndex(resources.getString(R.string.col_last_name)));

							fileWriter.append(("<tr>"
								+ "<td id=\"cgrpnm\">" + escapeHtml(strName) 		+ "</td>"
								+ "<td>"               + strResource 	    + "</td>"
								+ "<td>" + escapeHtml(c_people.getString(c_people.getColumnIndex(resources.getString(R.string.col_company)))) 		+ "<br>"
										 + escapeHtml(c_people.getString(c_people.getColumnIndex(resources.getString(R.string.col_email)))) 		+ "</td>"
								+ "<td>"               + TextUtils.htmlEncode(c_people.getString(c_people.getColumnIndex(resources.getString(R.string.col_phone)))).replace("\n", "<br>") 	+ "</td>"
								+ "<td>"               + TextUtils.htmlEncode(c_people.getString(c_people.getColumnIndex(resources.getString(R.string.col_person_notes)))).replace("\n", "<br>")
								+ "</td></tr>")
							);
						} catch(Exception e) {}

					} while (c_people.moveToNext());


				}

			}


			try {
				fileWriter.append("</table>");

			} catch (IOException e) { ; }

			if (c_people != null) c_people.close();
		} // end of section #4



		// Section #5 : Booking List
		// ----------------------------------------------------------------------------------
		writeBookingTable(a, dbHelper, settingsDatabase, idItem, longFirstDate, longLastDate, fileWriter, -1);


		// The booking list has just been written in flow mode, so the footer comes right after it.
		try {
			writeFooter(fileWriter, a);

			fileWriter.append("</body></html>");
			fileWriter.flush();
			fileWriter.close();

		} catch (IOException e) {
		}


		// The viewer starts only for a shown report; otherwise the file is just written. The
		// returned path is relative to the export folder.
		String htmlFileName = strHtmlFileName;

		// the document picker gives the URI of the written file
		Uri uri = new DocumentPicker().getFileUri(a, strPath+File.separator+"HTML", htmlFileName);


		// --------- launch  the HTML viewer intent --------------------------------

		if (bShowReport) {

			Intent intent1 = new Intent(a, ActHtmlViewer.class);
			intent1.putExtra("fp", uri.toString());
			intent1.putExtra("thx", ThemeUtils.getSavedTheme(a));
			intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			a.startActivity(intent1);
		}

		// --------------------------------------------------------------------------


		return "/HTML/" + htmlFileName;
	}



    // A synchronized method to avoid conflicts between concurrent threads writing reports.
    public synchronized static String exportCalendarReport(Activity a, DatabaseHelper dbHelper, SettingsStore set,
                                                           long idItem,
                                                           Calendar firstDate,
                                                           Calendar lastDate,
                                                           boolean bShowReport
    ) {


        // The range is saved as millis before the loop because the loop advances firstDate itself.
        // The caller's Calendar therefore ends up past the last drawn day, while writeBookingTable
        // still gets the original range.
        long nFromdate = firstDate.getTimeInMillis();
        long nEnddate = lastDate.getTimeInMillis();

        String strPath = SettingsStore.readAllSettings(a).getAsString(a.getResources().getString(R.string.setting_reportsExportFolder));

        if (strPath.trim().equals("")) strPath = Environment.getExternalStorageDirectory().getAbsolutePath();

        // The name is Rpt_ plus the start day as yyyyMMdd. For a selected group with a non-empty
        // name, an underscore and that name follow, with spaces and path separators turned into
        // underscores; Room 1/A gives Rpt_ plus the day plus _Room_1_A.html.
        String strHtmlFileName = "Rpt_" +
                String.format(Locale.getDefault(), "%tY%tm%td", firstDate, firstDate, firstDate);


        // the resource name is added when a resource is selected
        if (idItem!=-1) {

            String strResGroup = AbsenceLoader.getName(idItem, a, dbHelper);

            if (strResGroup != null && !strResGroup.isEmpty()) {
                strHtmlFileName +=  "_" + strResGroup.replace(" ","_").replace(File.separator, "_");
            }
        }


        strHtmlFileName += ".html";
        FileWriter fileWriter = null;

        try {

            File sdCard = new File(strPath + "/HTML");

            if (!sdCard.exists()) sdCard.mkdirs();
            File htm = new File(sdCard, strHtmlFileName);

            fileWriter = new FileWriter(htm);
        } catch (java.lang.Exception e) {
            ;
        }


        if (fileWriter==null) {
            showErrorDialog(a, false, "");
            // On failure this returns the cva_rprterror4 text instead of a path.
            return a.getResources().getString(R.string.cva_rprterror4);
        }



        // --------- read the headers ( including CSS ) from raw ---------------------------
        try {
            // The gantt1 header comes before the shared style header, and together they open the
            // page for the positioned divs below.
            fileWriter.append(readRawResource(a, R.raw.gantt1));
            fileWriter.append(readRawResource(a, R.raw.stylecss));

        } catch (IOException e) { ; }


        // Time rows are derived from the first day only. The returned row count sizes every bar
        // column and places the table below the chart.
        int nRows = writeTimeRuler(firstDate.get(Calendar.YEAR), firstDate.get(Calendar.MONTH), firstDate.get(Calendar.DAY_OF_MONTH), a, dbHelper, set, fileWriter);


        // The x position in pixels where the first day's bars start. Each writeReservationBars
        // call returns where the next group begins.
        int nOffsetBarPx = 81;


        // iterate within the date range, at most 10 days
        // ----------------------------------------------------------------------------------

        int nDayIndex = 0;


        // Days are drawn while the start is more than one second before the end, so a range from
        // one midnight to three days later draws three days. nDayIndex stops the loop after the
        // tenth day: the test sees 0 through 8 and continues, then sees 9 and breaks.
        while (firstDate.getTimeInMillis()+1000L<lastDate.getTimeInMillis()) {

            int nOffsetBarCounter;

            // A selected group draws one bar block per day. With no group selected, every record
            // from AbsenceLoader.loadAll gets its own block, side by side, with each call moving
            // the offset right.
            if (idItem!=-1) {

                nOffsetBarCounter = nOffsetBarPx;
                nOffsetBarPx  = writeReservationBars(idItem, nRows, nOffsetBarPx, firstDate.get(Calendar.YEAR), firstDate.get(Calendar.MONTH), firstDate.get(Calendar.DAY_OF_MONTH), true, a, dbHelper, set, fileWriter);

            } else {

                nOffsetBarCounter = nOffsetBarPx;

                ArrayList<RecordEntry> contentValuesArrayList = AbsenceLoader.loadAll(a, dbHelper);

                for (RecordEntry item : contentValuesArrayList) {

                    nOffsetBarPx  = writeReservationBars(item.getRowId(), nRows, nOffsetBarPx, firstDate.get(Calendar.YEAR), firstDate.get(Calendar.MONTH), firstDate.get(Calendar.DAY_OF_MONTH), true, a, dbHelper, set, fileWriter);

                }
            }

            String sBoxBgcol  ="#ececec";
            String sBoxTxtCol="color: #555555; font-weight:normal;";

                   // Sundays get a light red box with bold dark red text; other days stay grey.
                   if (firstDate.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY){
                       sBoxBgcol ="#ffdddd";
                       sBoxTxtCol="color: #aa0000; font-weight:bold;";
                   }


            try {

                // nDayWidth is the x span that the day's group blocks used. The box is a zero-size
                // div drawn only with borders: 16 px top and bottom and nDayWidth/2-4 on each
                // side. A width of 140 gives 66 px sides and a box 132 by 32 px.
                int nDayWidth = nOffsetBarPx - nOffsetBarCounter;

                fileWriter.append(

                                "<div class=\"\" style=\"" +
                                "position: absolute; " +
                                "border-top: " + 16 + "px solid "  + sBoxBgcol +"; " +
                                "border-bottom: " + 16 + "px solid " + sBoxBgcol +"; " +
                                "border-left: " + (nDayWidth/2 -4) + "px solid " + sBoxBgcol +"; " +
                                "border-right: " + (nDayWidth/2 -4) + "px solid "  + sBoxBgcol +"; " +
                                "top: " + 0 + "px; "+
                                "left: " + nOffsetBarCounter + "px;" +
                                "\">" +
                                "</div>"
                );


                // The day label sits over the box at the same left edge and shows the weekday, day
                // and month abbreviations.
                fileWriter.append(
                        "<div class=\"lbl\" style=\"" +
                                "position: absolute; " +
                                "top: " + (0) + "px; "+
                                "left: " +  (nOffsetBarCounter) + "px; "+
                                "width: " + (nDayWidth-4) + "px; "+
                                "height: " + 33 + "px; " +
                                "padding-top: " + 4 + "px; " +
                                " text-align: center;" +
                                " " + sBoxTxtCol +
                                " " +
                                "\">" +
                                String.format(Locale.getDefault(), "%ta %te %tb", firstDate, firstDate, firstDate) +
                                "</div>"
                );

            } catch (Exception e) {}


            // Advances the caller's firstDate by one day for the next column.
            firstDate.add(Calendar.DATE, 1);

            if (nDayIndex++ > 8) break;

        }


        // The module title label sits two rows below the chart, at (nRows+2)*33 px, and the table
        // starts two rows further down, at (nRows+4)*33 px. With 20 time rows these are 726 and
        // 792 px.
        try {

            // the bookings table follows below the chart
            fileWriter.append(
                    "<div class=\"lbl\" style=\" " +
                            "position: absolute; " +
                            "top: " + ((nRows + 2) * 33) + "px; "+
                            "left: " + 20 + "px; " +
                            "text-align: center;" +
                            " color: #000;" +
                            "\">"
                            + "'" + a.getString(R.string.cva_moduletitle)+"' " + a.getResources().getString(R.string.rprt_tlsl) + "</div>"
                       );

            nRows += 4;
            // The booking table covers the full saved range even when the chart stopped after ten
            // days.
            writeBookingTable(a, dbHelper, set, idItem, nFromdate, nEnddate, fileWriter, nRows * 33);


            fileWriter.append("</body></html>");
            fileWriter.flush();
            fileWriter.close();


        } catch (IOException e) {
            ;
        }

        // The returned value is the full path including the folder, unlike the relative path
        // returned by the summary report.
        String htmlFileName = strHtmlFileName;

        // the document picker gives the URI of the written file
        Uri uri = new DocumentPicker ().getFileUri(a, strPath+File.separator+"HTML", htmlFileName);


        // --------- launch  the HTML viewer intent --------------------------------

        if (bShowReport) {
            Intent intent1 = new Intent(a, ActHtmlViewer.class);
            intent1.putExtra("thx", ThemeUtils.getSavedTheme(a));
            intent1.putExtra("fp", uri.toString());
            intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent1.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            a.startActivity(intent1);
        }

        // --------------------------------------------------------------------------



        return strPath + "/HTML/" + htmlFileName;

    }   // end of exportCalendarReport()




	/**
	 * Lists undone tasks and appointment-linked entries with a caption giving the day relative to
	 * today. nVS 2 keeps entries without an appointment, 1 keeps only those with one, and other
	 * values keep both. Entries stamped after longMaxTime are dropped, and nSort and nSubSort only
	 * feed the filter caption. The file name is the fixed cva_rprttask string, so each run
	 * overwrites the previous report.
	 */
	public static void exportTaskReport(final int nVS, int nSort, int nSubSort, long longMaxTime, final Activity a, DatabaseHelper dbHelper) {


		new SettingsStore(a);

		String strPath = SettingsStore.readAllSettings(a).getAsString(a.getString(R.string.setting_reportsExportFolder));


		if (strPath.trim().equals("")) strPath = Environment.getExternalStorageDirectory().getAbsolutePath();


		File htm = null;
		FileWriter fileWriter;

		try {

			File sdCard = new File(strPath+"/HTML");
			if (!sdCard.exists()) sdCard.mkdirs();
			htm = new File(sdCard, a.getString(R.string.cva_rprttask));

			fileWriter = new FileWriter(htm);
		} catch(Exception e) {
			fileWriter = null;
		}

		if (fileWriter==null) {
			showErrorDialog(a, false, "");
			return;
		}


		// the common header for every html file, read from raw ( including CSS )
		try {
			fileWriter.append(readRawResource( a, R.raw.stylecss) );

		} catch (IOException e) {;}


		// Only the current time is used here: the caption shows today's date as the period.
		Calendar  c = Calendar.getInstance();


		try {
			fileWriter.append("<table class=\"bbrdo\"><tr>" +
					"<td id=\"c1\"><i>" +
					a.getResources().getString(R.string.rprt_period) + "</i></td>" +
					"<td><b>" + String.format(Locale.getDefault(), "%te %tB %tY", c,c,c) + "</b></td>" +
					"</tr><tr>" +
					"<td>" +
					a.getResources().getString(R.string.cva_rprttask1) + "</td><td>" +
					ToDoTasksActivity.getFilterCaption(nVS, nSort, nSubSort, a) +
					"</table><p>");

		} catch (IOException e) {;}



		try {
			fileWriter.append("<table class=\"bbrdo\"><tr><th>" +
					a.getResources().getString(R.string.rprt_when) + "</th>");



			// The group and client columns appear unless only plain tasks are listed, since plain
			// tasks have neither.
			if (nVS != 2) {
				fileWriter.append("<th>" +
						a.getResources().getString(R.string.col_group_title) + "</th>");

				fileWriter.append("<th>" +
						a.getResources().getString(R.string.col_clients).replace(":","") + "</th>");
			}


			fileWriter.append("<th>" +
					a.getResources().getString(R.string.col_service) + "</th><th>" +
					a.getResources().getString(R.string.col_notes) + "</th><th>" +
					a.getResources().getString(R.string.rprt_tag) + "</th></tr>");

		} catch (IOException e) {;}


		ArrayList<RecordEntry> TaskEntryArrayList;
		// A null task list closes the writer and returns, leaving a file with headers only and
		// opening no viewer.
		TaskEntryArrayList = EventDao.loadTasks(a, dbHelper);

		if (TaskEntryArrayList == null) {
			try { fileWriter.close(); } catch (IOException e) { ; }
			return;
		}

		// yesterday just before midnight and today just before midnight
		Calendar calendarPeriod = Calendar.getInstance();

		// Both bounds sit at 23:59:59 and keep the current milliseconds: one is the end of
		// yesterday, the other the end of today. A time after yesterday's end, up to today's end,
		// counts as day 0.
		calendarPeriod.add(Calendar.DATE, -1);
		calendarPeriod.set(Calendar.HOUR_OF_DAY, 23);
		calendarPeriod.set(Calendar.MINUTE, 59);
		calendarPeriod.set(Calendar.SECOND, 59);
		long longDateYesterday = calendarPeriod.getTimeInMillis();

		calendarPeriod.add(Calendar.DATE, 1);

		long longDateNow   = calendarPeriod.getTimeInMillis();

		// A map keyed by resource id, looked up for each appointment title.
		HashMap<Long, String> mapAptColors = AppointmentColorMapper.loadNames(a, dbHelper);

		ContentValues v = null;


		for ( RecordEntry rE : TaskEntryArrayList ) {


			// skip entries after the limit, entries of the other kind ( 2: only tasks, 1: only appointments ) and done entries
			if (rE.getValues().getAsLong(a.getString(R.string.col_tstamp)) > longMaxTime
					|| nVS == 2 && rE.getValues().getAsLong(a.getString(R.string.col_appointment)).longValue() != -1L
					|| nVS == 1 && rE.getValues().getAsLong(a.getString(R.string.col_appointment)).longValue() == -1L
					|| rE.getValues().getAsInteger(a.getString(R.string.col_done)).intValue() == 1) continue;


			// An entry linked to an appointment but without its own task time takes the
			// appointment's time. Any other entry uses its timestamp.
			calendarPeriod.setTimeInMillis(rE.getValues().getAsLong(a.getString(R.string.col_appointment)).longValue() != -1L
										&& rE.getValues().getAsLong(a.getString(R.string.col_task_time)).longValue() == -1L
										? ToDoTasksActivity.getAppointmentTime(rE.getValues().getAsLong(a.getString(R.string.col_appointment)).longValue(), a, dbHelper)
										: rE.getValues().getAsLong(a.getString(R.string.col_tstamp)).longValue());


			// The time text is taken before the day count below moves calendarPeriod by whole
			// days.
			String strHourAndMin = TimeFormatter.formatTime(a, calendarPeriod.get(Calendar.HOUR_OF_DAY), calendarPeriod.get(Calendar.MINUTE));


			// count the days from today
			int nDays;

			// Future times step back one day at a time until they reach today's end, counting +1
			// per step, so tomorrow at 10:00 needs one step and gives 1. Past times step forward
			// to yesterday's end, counting -1, so yesterday at 10:00 gives -1. Entries that need
			// more than 5370 steps either way are skipped.
			if (calendarPeriod.getTimeInMillis() > longDateNow) { // if future dates

				nDays=0;
				while (calendarPeriod.getTimeInMillis() > longDateNow) {

					calendarPeriod.add(Calendar.DAY_OF_MONTH, -1);

					if (++nDays > 5370) break;
				}


				if (nDays > 5370) continue;


			} else

			if (calendarPeriod.getTimeInMillis() < longDateYesterday) {

				nDays=0;
				while (calendarPeriod.getTimeInMillis() < longDateYesterday) {

					calendarPeriod.add(Calendar.DAY_OF_MONTH, 1);

					if (--nDays < -5370) break;
				}


				if (nDays < -5370) continue;

			} else {
				nDays = 0;
			}


			// The caption prefix is a non-breaking space for 0, a minus and the day count for the
			// past, and a plus and the count for the future. For example, -3 gives -3 followed by
			// the cva_timeFrameDays text, 1 gives +1 and the tomorrow text, and 0 gives the bold
			// today text.
			String strCaptionTaskHead = "";

			if (nDays == 0) {
				strCaptionTaskHead += "";
				strCaptionTaskHead += "&nbsp;";
			} else
			if (nDays < 0) {

				strCaptionTaskHead += "";
				strCaptionTaskHead += "-";

				strCaptionTaskHead += -nDays;

			} else {
				if (nDays > 0) {
					strCaptionTaskHead += "";
					strCaptionTaskHead += "+";

					strCaptionTaskHead += nDays;

				}

			}


			strCaptionTaskHead += "&nbsp;&nbsp;";


			if (nDays == 0) {
				strCaptionTaskHead += "<b>" + a.getString(R.string.cva_timeFrameToday) + "</b>";
			} else
			if (nDays == 1) {
				strCaptionTaskHead += a.getString(R.string.cva_timeFrameTomorrow);
			} else {
				strCaptionTaskHead += a.getString(R.string.cva_timeFrameDays);
			}



			String strContactFullName;

			// Appointment-linked entries take their title from TaskListAdapter.buildTaskTitles,
			// using the mapped resource name, services, contacts and client text. If the
			// appointment is gone, the entry is skipped.
			if (rE.getValues().getAsLong(a.getString(R.string.col_appointment)).longValue() != -1L) {

				v = ScheduleDao.getEntryValues(rE.getValues().getAsLong(a.getString(R.string.col_appointment)), a, dbHelper);
				if (v == null) continue;

				String strClient = DurationFormatter.loadText(v.getAsLong(a.getString(R.string.col_client_id)), a, dbHelper);

				strContactFullName = TaskListAdapter.buildTaskTitles(a, dbHelper, mapAptColors.get(v.getAsLong(a.getString(R.string.col_resource))),
										v.getAsString(a.getString(R.string.col_services)),
										v.getAsString(a.getString(R.string.col_contacts)),
										strClient);

			} else {
				// Plain task descriptions are escaped here because the row writes this title as
				// is.
				strContactFullName = escapeHtml(rE.getValues().getAsString(a.getString(R.string.col_description)));
			}



			String strGroup, strAptNote, strTag, strClient;

			// v is set only under this same test, and the earlier branch skipped entries whose v
			// was null, so v is non-null here.
			if( rE.getValues().getAsLong(a.getString(R.string.col_appointment)).longValue() != -1L ) {

				strGroup = AbsenceLoader.getName(v.getAsLong(a.getString(R.string.col_group)), a, dbHelper);
				strAptNote = v.getAsString(a.getString(R.string.col_booking_notes));
				strTag = v.getAsString(a.getString(R.string.col_booking_remark));

				// A client id below 0 leaves the client cell empty.
				if (v.getAsLong(a.getString(R.string.col_client_id)) >= 0L) {
					strClient = DurationFormatter.loadText(v.getAsLong(a.getString(R.string.col_client_id)), a, dbHelper);
				} else {
					strClient = "";
				}

			} else {

				strAptNote = rE.getValues().getAsString(a.getString(R.string.col_task_notes));
				strTag = rE.getValues().getAsString(a.getString(R.string.col_task_tag));
				strClient = "";
				strGroup = "";

			}


			try {


				// The first cell combines the day caption, an @ sign and the time.
				fileWriter.append("<tr><td id=\"cgrpnm\">"+ strCaptionTaskHead + "&nbsp;&nbsp;@&nbsp;" + strHourAndMin + "</td>");

				if (nVS != 2) {
					fileWriter.append( "<td>" + escapeHtml(strGroup) + "</td>");
					fileWriter.append( "<td>" + escapeHtml(strClient) + "</td>");
				}


				// Notes and tag are encoded before their newlines turn into br tags. Any exception
				// while writing drops only this row.
				fileWriter.append( "<td>" + strContactFullName + "</td><td>" + TextUtils.htmlEncode(strAptNote).replace("\n", "<br>") + "</td><td>"
						+ TextUtils.htmlEncode(strTag).replace("\n", "<br>") + "</td></tr>");

			} catch (Exception e) {}

		}

		try {
			fileWriter.append( "</table>");

			writeFooter( fileWriter, a);

			fileWriter.append( "</body></html>");
			fileWriter.flush();
			fileWriter.close();


		} catch (IOException e) { ; }



		// The name comes from the File created before the writer, so it matches the file actually
		// written.
		String htmlFileName = htm.getName();


		// the document picker gives the URI of the written file
		Uri uri = new DocumentPicker().getFileUri(a, strPath+File.separator+"HTML", htmlFileName);

		// --------- launch  the HTML viewer intent --------------------------------
		Intent intent1 = new Intent(a, ActHtmlViewer.class);
		intent1.putExtra("fp", uri.toString());
		intent1.putExtra("thx", ThemeUtils.getSavedTheme(a));
		intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent1.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		a.startActivity(intent1);
		// --------------------------------------------------------------------------

	}



    /**
     * Refills CHART_COLORS entries 1 to 15 from the reporta1 to reporta9 and reportb1 to reportb6
     * color resources on each call, leaving entry 0 white. Each color int is printed in hex: an
     * opaque color such as 0xffaaccaa prints as ffaaccaa, loses its first two characters and
     * becomes #aaccaa. The array is static and shared, so every report sees the most recent
     * refill.
     */
    private static void initChartColors(Context context) {

   	 	for (int i=1; i <  CHART_COLORS.length; i++) {

			int resourceIdentifier = -1;

			// i runs from 1 to 15 for the 16-entry array, and each value has its own case.
			switch (i) {
			case 1: resourceIdentifier = R.color.reporta1; break;
			case 2: resourceIdentifier = R.color.reporta2; break;
			case 3: resourceIdentifier = R.color.reporta3; break;
			case 4: resourceIdentifier = R.color.reporta4; break;
			case 5: resourceIdentifier = R.color.reporta5; break;
			case 6: resourceIdentifier = R.color.reporta6; break;
			case 7: resourceIdentifier = R.color.reporta7; break;
			case 8: resourceIdentifier = R.color.reporta8; break;
			case 9: resourceIdentifier = R.color.reporta9; break;
			case 10: resourceIdentifier = R.color.reportb1; break;
			case 11: resourceIdentifier = R.color.reportb2; break;
			case 12: resourceIdentifier = R.color.reportb3; break;
			case 13: resourceIdentifier = R.color.reportb4; break;
			case 14: resourceIdentifier = R.color.reportb5; break;
			case 15: resourceIdentifier = R.color.reportb6; break;
			default: break;
			}

			CHART_COLORS[i] = String.format("%x", ContextCompat.getColor(context, resourceIdentifier));

                // remove the alpha part, if it exists
                if (CHART_COLORS[i].length()>6) {
                    CHART_COLORS[i] = CHART_COLORS[i].substring(2, CHART_COLORS[i].length());
                }

				// Add a hashtag character as a prefix.
				CHART_COLORS[i] = "#" + CHART_COLORS[i];
   	 	}

    }


	// one row with a time label per step from the start hour to the finish hour;
	// returns the number of rows
	public static int writeTimeRuler(int Y, int M, int D, Activity a, DatabaseHelper dbHelper,
									  SettingsStore set, FileWriter fileWriter) {


			// The start and finish settings must have the hour:minute form with numbers on both
			// sides, because both parts are parsed and a failure throws out of this method; only
			// the hours are used. The step setting must be positive, or the step loop below cannot
			// advance.
			ContentValues contentValuesSettings = SettingsStore.readAllSettings(a);

	        int nStepMin =  Integer.parseInt(contentValuesSettings.getAsString(a.getResources().getString(R.string.setting_step_min)));
			String strStartHour = contentValuesSettings.getAsString(a.getResources().getString(R.string.setting_start_hour));
			String strFinishHour = contentValuesSettings.getAsString(a.getResources().getString(R.string.setting_finish_hour));

			int nStartHour = Integer.parseInt(strStartHour.split(":")[0].trim());
			Integer.parseInt(strStartHour.split(":")[1].trim());

			int nFinishHour= Integer.parseInt(strFinishHour.split(":")[0].trim());
			Integer.parseInt(strFinishHour.split(":")[1].trim());

			// the hours of the bookings may widen the range
			int[] rc = ReservationRepository.findSlotRangeForDays(a, dbHelper, Y, M, D, 7);



			// ReservationRepository.findSlotRangeForDays, given Y, M, D and 7, returns a start
			// hour and an end hour, or -1 for each. A returned hour can only widen the configured
			// range.
			int nStart = rc[0];
			if (nStart != -1  &&  nStart < nStartHour) {
				nStartHour = nStart;
			}

			int nEnd = rc[1];
			if (nEnd != -1  &&  nEnd > nFinishHour) {
				nFinishHour = nEnd;
			}


			Calendar  c_hr_start = Calendar.getInstance();

		   String strTimeMessage;     // the time as string for display


		   // Rows start at 68 px and are 33 px apart, the same grid writeReservationBars uses for
		   // its bars and its divider line.
		   int nTop = 68;

		   int nCounter=0;

		   // set the starting time and loop
		   do {

			   c_hr_start.set(Calendar.HOUR_OF_DAY, nStartHour);
			   c_hr_start.set(Calendar.MINUTE, 0);


			   // Each hour gets one row per step. From 8 to 10 with a 30-minute step, the rows are
			   // 8:00, 8:30, 9:00, 9:30 and 10:00, five in all, because the finish hour breaks
			   // after its first row. If the start hour is after the finish hour, only the start
			   // hour's rows are written.
			   for(int nStepCounter=0; nStepCounter<60; nStepCounter+=nStepMin) {

				   // Hours widened past 23 are labeled modulo 24.
				   if (nStartHour>=24) strTimeMessage = TimeFormatter.formatTime(a, nStartHour%24, nStepCounter);
				   else                strTimeMessage = TimeFormatter.formatTime(a, nStartHour,    nStepCounter);


				   int nLeftMargin=3;

				   // Labels shorter than eight characters shift right 9 px per missing character,
				   // so a five-character label starts at 3 + 27 = 30 px.
				   if (strTimeMessage.length()<8) nLeftMargin += (8-strTimeMessage.length())*9;


				   try {
					   fileWriter.append(
							   "<div class=\"hr\" style=\"position: absolute; top: " + nTop + "px; left: 1px; " + "\"></div>"
					   );


					   fileWriter.append(
							   "<div class=\"lbl\" style=\"position: absolute; top: " + (nTop + 4) + "px; left: " + nLeftMargin + "px;" +  "\">" + strTimeMessage + "</div>"
					   );
				   } catch (IOException e) {}

				   nTop += 33;
				   nCounter ++; // counts all rows

				  if (nStartHour==nFinishHour) break;


			   }



		   }	while (++nStartHour<=nFinishHour);


		   return nCounter;


	}




	public static int writeReservationBars(long idCgroup, int nRows, int nOffsetBar,
										   int Y, int M,  int D, boolean bIsHTMLReport, Activity a, DatabaseHelper dbHelper,
										   SettingsStore set, FileWriter fileWriter) {


		// Colors are reloaded before drawing, so the bar color indexes map to the current resource
		// colors.
		initChartColors(a);

		// The calendar only normalizes the date; just its year, month and day are passed on.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.YEAR, Y);
		c.set(Calendar.MONTH, M);
		c.set(Calendar.DAY_OF_MONTH, D);
		c.set(Calendar.HOUR_OF_DAY, 1);



		// Each returned LayoutBar gives a row, row span, column, color index and label for one bar
		// of this group's day.
		ArrayList<LayoutBar> iDaysLayoutArrayList = DayScheduleRenderer.buildDaySlots(a, dbHelper, set, idCgroup, nRows,
																							  c.get(Calendar.YEAR),c.get(Calendar.MONTH),
																							  c.get(Calendar.DAY_OF_MONTH), 0);

		int nColumns;
		int nMaxXBar;

		if (iDaysLayoutArrayList !=null) {

			nColumns = 1;
			// These start values also hold for an empty list: nMaxXBar stays 0, so the divider
			// sits at 136 px and 140 is returned whatever nOffsetBar was.
			nMaxXBar = 0;

			for (LayoutBar it : iDaysLayoutArrayList) {

				// Each column is 136 px wide and each row 33 px high. Bars start 70 px down, 2 px
				// below the first time line.
				int t = it.getRow()*33;
				int l = it.getColumn()*136 + nOffsetBar;

				if (nMaxXBar < l) nMaxXBar = l;

				// nColumns ends as the highest column plus one, and nMaxXBar as the left edge of
				// the rightmost bar. Both size the divider and the name box.
				if (nColumns < it.getColumn() + 1) nColumns = it.getColumn() + 1;


				// The bar is a zero-size div drawn with borders: top and bottom are rowSpan*33/2-2
				// px and each side is 66 px. This gives a bar 132 px wide and 4 px shorter than
				// its rows; a span of 2 gives 31 px borders and a 62 px bar.
				int iHOutline = it.getRowSpan() * 33 / 2;
				int nBorder = iHOutline - 2;
				int nTop = t + 70;


				try {

					fileWriter.append(

									"<div class=\"gc3\" style=\"" +
											"position: absolute; " +
											"border-top: " + nBorder + "px solid " + CHART_COLORS[it.getColorIndex()] + "; " +
											"border-bottom: " + nBorder + "px solid " + CHART_COLORS[it.getColorIndex()] + "; " +
											"border-left: " + 66 + "px solid " + CHART_COLORS[it.getColorIndex()] + "; " +
											"border-right: " + 66 + "px solid " + CHART_COLORS[it.getColorIndex()] + "; " +
											"top: " + nTop + "px; " +
											"left: " + l + "px;" +
											"\">" +
											"</div>"
					);


					int nYtxt;

					// Multi-row labels are pushed down toward the middle, by 4 px less when the
					// label has 16 or more characters. A three-row short label gets 49-15 = 34 px
					// of padding, and a single-row label gets 4 px.
					if (it.getRowSpan() > 1) nYtxt = iHOutline - (it.getLabel().length()<16 ? 15:19);
					else			nYtxt = 4; // a single row: the text nearly vertically centered


					// The escaped label is drawn in white on the bar, only for HTML reports.
					if (bIsHTMLReport) {
						fileWriter.append(
										 "<div class=\"lbl\" style=\"" +
												"position: absolute; " +
												"top: " + nTop + "px; " +
												"left: " + l  + "px; " +
												"width: " + 132 + "px; " +
												"height: " + (nBorder*2) + "px; " +
												"padding-top: " + nYtxt + "px; " +
												" color: #ffffff; text-align: center;" +
												"\">" +
												 escapeHtml(it.getLabel()) +
												 "</div>"
						);
					}


				} catch (IOException e) {}


			} // end of for on bars


		} else {
			// Without a layout list, the divider and the return value start from nOffsetBar, or
			// from 0 when that is not positive, and the name box is one column wide.
			nMaxXBar = nOffsetBar > 0 ? nOffsetBar : 0;
			nColumns = 1;
		}




		// the vertical line on the right of the bars
		try {

					// The divider runs from the first time line down nRows*33 px, at the right
					// edge of the rightmost column.
					fileWriter.append( 	 "<div style=\"" +
											"position: absolute; " +
											"top: 68px; " +
											"left: " + (nMaxXBar + 136) + "px; " +
											"border-top: " + (nRows*33) + "px solid #dadada; " +
											"border-left: 1px solid #dadada; " +
											"\"></div>"
							);

				} catch (IOException e) {}



		// the background box with the resource name above the bars
		try {

					// The name box spans every column the group used, 136 px each, and is drawn
					// from borders like the bars, with the group's escaped name on top.
					final int nBoxWidth = nColumns*136;

					fileWriter.append(
									 "<div class=\"\" style=\"" +
											"position: absolute; " +
											"border-top: 16px solid #ececff; " +
											"border-bottom: 16px solid #ececff; " +
											"border-left: " + (nBoxWidth/2-2) + "px solid #ececff; " +
											"border-right: " + (nBoxWidth/2-2) + "px solid #ececff; " +
											"top: 35px; " +
											"left: " + (nOffsetBar) + "px;" +
											"\"></div>"
							);

					fileWriter.append(
								 	"<div class=\"lbl\" style=\"" +
									"position: absolute; " +
									"top: 35px; " +
									"left: " +  (nOffsetBar) + "px; "+
									"width: " + (nBoxWidth-2) + "px; "+
									"height: 33px; " +
									"padding-top: 4px; " +
									" text-align: center; color: #000; font-weight:normal; " +
									"\">" +
									escapeHtml(AbsenceLoader.getName(idCgroup, a, dbHelper)) +
									"</div>"
							);

			} catch (IOException e) {}


		// The next group starts 140 px after the rightmost bar's left edge, which leaves 4 px past
		// its 136 px column; a single column at offset 81 returns 221.
		return (nMaxXBar + 140);
	}  // end of writeReservationBars



	/**
	 * Reads a raw resource as UTF-8 text line by line, ending every line with a newline, so CRLF
	 * line ends become plain newlines. It returns null on any IOException, including one thrown
	 * while closing.
	 */
	private static String readRawResource(Context context,  int rawResource)  {

	    StringBuilder body = new StringBuilder();

	    try {
	        InputStream inputStream = context.getResources().openRawResource(rawResource);
	        InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
	        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

	        String nextLine;

	        try {
	            while ((nextLine = bufferedReader.readLine()) != null) {
	                body.append(nextLine);
	                body.append('\n');
	            }
	        } finally {
	            // The finally block closes the reader, and with it the underlying stream, even
	            // when reading fails.
	            bufferedReader.close();
	        }
	    }

	    catch (IOException e) {
	        return null;
	    }
	    return body.toString();

	}




	/**
	 * Any activity that is null or finishing gets no dialog. With dErrorReportType true, the
	 * message reports the saved path with "/mnt" removed; with false, it shows the cva_rprterror4
	 * error and ignores path. The static synchronized method shares the class monitor with the two
	 * synchronized exports. Exports also run on worker threads, so the dialog is built and shown on
	 * the activity's UI thread.
	 */
	public static synchronized void showErrorDialog(final Activity a, final boolean dErrorReportType, final String path) {

		if (a == null || a.isFinishing()) return;

		a.runOnUiThread(new Runnable() {
		@Override
		public void run() {

		final AlertDialog alertDialog;
		alertDialog = new AlertDialog.Builder(a).create();


		if (dErrorReportType) {
				alertDialog.setTitle(a.getResources().getString(R.string.rprt_period));

				alertDialog.setMessage(	a.getResources().getString(R.string.cva_rprtsaved) +
						":\n" + path.replace("/mnt",""));


				// Both buttons only cancel the dialog; no further action follows.
				alertDialog.setButton("OK",

					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							dialog.cancel();

						}
					}
			);
		} else {

			alertDialog.setTitle(a.getResources().getString(R.string.rprt_period));

			alertDialog.setMessage(	a.getResources().getString(R.string.cva_rprterror4));

			alertDialog.setButton("OK",


				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						dialog.cancel();

					}
				}
			);

		}

		// show runs later on the UI thread, after the finishing check made on the calling thread.
		// An exception from show is swallowed, so it does not surface in the report flow.
		try {
			alertDialog.show();
		} catch (Exception e) {}

		}
		});

	}

}
