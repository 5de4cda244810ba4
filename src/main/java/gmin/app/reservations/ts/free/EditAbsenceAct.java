/*
 * Edits one absence record, or creates a new one for an employee; the "ai" or "ei" extra decides
 * which. onCreate reads the extras, wires the date, delete, cancel and save buttons, and shows a
 * banner ad unless the subscription has lapsed. The first onStart fills the form through
 * populateForm. Each date button opens DatePickerAct with request code 13926 and its own view id
 * as "svi", and onActivityResult uses the returned "svi" to decide which calendar to change. Save
 * writes the range through EventRepository and finishes with RESULT_OK, while delete goes through
 * a confirm dialog and deleteCallback.
 */
package gmin.app.reservations.ts.free;

import app.ui.AbsenceLoader;
import app.ui.AdBannerFactory;
import app.ui.ConfirmDialogs;
import app.ui.DatabaseHelper;
import app.ui.EventRepository;
import app.ui.PanelToggle;
import app.ui.ProductExpiry;
import app.ui.SettingsStore;
import app.ui.ThemeUtils;

import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.Calendar;
import java.util.Locale;

public class EditAbsenceAct extends ComponentActivity
{
	private PanelToggle consentManager;
	private AdView adView;
	ComponentActivity activity = this;
	DatabaseHelper dbHelper;
	SettingsStore prefs;
	Handler handler = new Handler();
	EmployeeAbsencesAct.AbsenceItem selectedAbsence = null;
	/**
	 * Static, so all instances share these two calendars. onCreate replaces them with new
	 * instances each time an instance is created.
	 */
	private static Calendar startCalendar;
	private static Calendar endCalendar;

	/**
	 * -1 means the extra was not given. A set absenceId selects edit mode; otherwise employeeId
	 * selects create mode.
	 */
	private long employeeId = -1l;
	private long absenceId = -1l;

	/**
	 * Date from the y, m, d extras, used as the default day of a new absence.
	 */
	private int initYear = -1;
	private int initMonth = -1;
	private int initDay = -1;
	private boolean formPopulated = false;

	/**
	 * Runs on the first onStart only, so in edit mode the dates and comment are read from the
	 * database once and later edits are kept. For an existing absence, currentAbsenceId takes the
	 * row's employee_id column, and AbsenceLoader then uses it to look up the name.
	 */
	private void populateForm()
	{
		long currentAbsenceId = -1l;
		if (absenceId != -1l)
		{    // selected absence
			ContentValues values = EventRepository.getValuesById(absenceId, activity, dbHelper);
			if (values == null)
			{
				return;
			}
			currentAbsenceId = values.getAsLong(activity.getString(R.string.employee_id));

			startCalendar.setTimeInMillis(values.getAsLong(activity.getString(R.string.abs_start_date)));
			endCalendar.setTimeInMillis(values.getAsLong(activity.getString(R.string.abs_end_date)));
			((EditText) activity.findViewById(R.id.etQty)).setText(values.getAsString(activity.getString(R.string.absence_comment)));
		} else if (employeeId != -1l)
		{ // new absence
			// A new absence runs from 00:01 to 23:00 on the passed day, or on today when any of y,
			// m, d is missing. Save later moves the end to 23:59.
			startCalendar.set(Calendar.SECOND, 0);
			startCalendar.set(Calendar.MINUTE, 1);
			startCalendar.set(Calendar.HOUR_OF_DAY, 0);

			endCalendar.set(Calendar.SECOND, 0);
			endCalendar.set(Calendar.MINUTE, 0);
			endCalendar.set(Calendar.HOUR_OF_DAY, 23);

			currentAbsenceId = employeeId;
			if (initYear != -1 && initMonth != -1 && initDay != -1)
			{
				startCalendar.set(Calendar.YEAR, initYear);
				startCalendar.set(Calendar.MONTH, initMonth);
				startCalendar.set(Calendar.DAY_OF_MONTH, initDay);

				endCalendar.set(Calendar.YEAR, initYear);
				endCalendar.set(Calendar.MONTH, initMonth);
				endCalendar.set(Calendar.DAY_OF_MONTH, initDay);
			}
		} else
		{
			activity.setResult(RESULT_CANCELED);
			EditAbsenceAct.this.finish();
		}

		// Looks up the employee name. A null result leaves the name and both date buttons unset.
		ContentValues values = AbsenceLoader.loadById(currentAbsenceId, activity, dbHelper);
		if (values == null)
		{
			return;
		}

		initYear = getIntent().getIntExtra("y", -1);
		initMonth = getIntent().getIntExtra("m", -1);
		initDay = getIntent().getIntExtra("d", -1);

		String name = values.getAsString(activity.getString(R.string.employee_name));
		((TextView) findViewById(R.id.tvEmployeeName)).setText(name);

		updateDateButton(R.id.buttonDateStart, startCalendar);
		updateDateButton(R.id.buttonDateEnd, endCalendar);

	}

	/**
	 * Labels the button with a two-letter weekday (for example "Tue" becomes "Tu"), then the
	 * unpadded day, short month name and four-digit year from %te %tb %tY, all in the default
	 * locale. A one-letter weekday abbreviation is kept as it is. A view that is not a Button is
	 * left unchanged.
	 */
	private void updateDateButton(int buttonId, Calendar cal)
	{
		String dow = String.format(Locale.getDefault(), "%ta", cal, cal).substring(0, 1).toUpperCase();
		if (String.format(Locale.getDefault(), "%ta", cal, cal).length() > 1)
		{
			dow += String.format(Locale.getDefault(), "%ta", cal, cal).substring(1, 2).toLowerCase();
		}
		String txt = dow + ",  " + String.format(Locale.getDefault(), "%te %tb %tY", cal, cal, cal);

		if (activity.findViewById(buttonId) instanceof android.widget.Button)
		{
			((Button) activity.findViewById(buttonId)).setText(txt);
		}
	}

	/**
	 * Uses only a RESULT_OK reply to request 13926 that carries y, m and d. The returned svi names
	 * the button that opened the picker, so the same code serves both dates. Only the date fields
	 * change; the time of day stays until save normalizes it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent srcIntent)
	{
		super.onActivityResult(requestCode, resultCode, srcIntent);

		if (resultCode != RESULT_OK)
		{
			return;
		}

		if (srcIntent == null)
		{
			return;
		}

		if (requestCode == 13926)
		{
			if (srcIntent.hasExtra("y") && srcIntent.hasExtra("m") && srcIntent.hasExtra("d"))
			{
				if (srcIntent.getIntExtra("svi", -1) == R.id.buttonDateStart)
				{
					startCalendar.set(Calendar.YEAR, srcIntent.getExtras().getInt("y"));
					startCalendar.set(Calendar.MONTH, srcIntent.getExtras().getInt("m"));
					startCalendar.set(Calendar.DAY_OF_MONTH, srcIntent.getExtras().getInt("d"));
					updateDateButton(R.id.buttonDateStart, startCalendar);
				} else if (srcIntent.getIntExtra("svi", -1) == R.id.buttonDateEnd)
				{
					endCalendar.set(Calendar.YEAR, srcIntent.getExtras().getInt("y"));
					endCalendar.set(Calendar.MONTH, srcIntent.getExtras().getInt("m"));
					endCalendar.set(Calendar.DAY_OF_MONTH, srcIntent.getExtras().getInt("d"));
					updateDateButton(R.id.buttonDateEnd, endCalendar);
				}
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		app.ui.ThemeUtils.setupEdgeToEdge(activity, R.id.mainLayout);
	}

	// ===== Delete callback =====
	Handler.Callback deleteCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Deletes only when the message's arg1 is the confirm dialog's yes button and an
			// existing absence is open. Any other message is ignored.
			if (msg.arg1 == R.id.confirm_yes) {
				if (absenceId != -1l) {
					EventRepository.deleteById(absenceId, activity, dbHelper);
					activity.setResult(RESULT_OK);
					activity.finish();
				}
			}
			return false;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Apply theme before setContentView
		app.ui.ThemeUtils.applySavedTheme(this);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.absence_edit_layout);
		app.ui.ThemeUtils.setupEdgeToEdge(activity, R.id.mainLayout);

		// When the subscription has lapsed the ad view is hidden and adView stays null, which the
		// lifecycle methods check for.
		if (ProductExpiry.isSubscriptionLapsed(activity))
		{
			findViewById(R.id.adView).setVisibility(View.GONE);
		} else
		{
			AdBannerFactory adBannerFactory = new AdBannerFactory();
			AdRequest adRequest = adBannerFactory.createBannerAd(activity);
			adView = (AdView) findViewById(R.id.adView);
			adView.loadAd(adRequest);
			findViewById(R.id.adView).setVisibility(View.VISIBLE);
		}

		prefs = new SettingsStore(activity);
		dbHelper = new DatabaseHelper(activity);

		// New calendars start at now. populateForm later sets them from the stored record or from
		// the passed date.
		startCalendar = Calendar.getInstance();
		endCalendar = Calendar.getInstance();

		employeeId = getIntent().getLongExtra("ei", -1l);
		absenceId = getIntent().getLongExtra("ai", -1l);
		initYear = getIntent().getIntExtra("y", -1);
		initMonth = getIntent().getIntExtra("m", -1);
		initDay = getIntent().getIntExtra("d", -1);

		((Button) findViewById(R.id.buttonDateStart)).setOnClickListener(new OnClickListener()
		{
			// The picker opens on the current start date and gets this button's id back as svi.
			public void onClick(View v)
			{
				Intent intent = new Intent(activity, DatePickerAct.class);
				intent.putExtra("svi", R.id.buttonDateStart); // calling view
				intent.putExtra("y", startCalendar.get(Calendar.YEAR));
				intent.putExtra("m", startCalendar.get(Calendar.MONTH));
				intent.putExtra("d", startCalendar.get(Calendar.DAY_OF_MONTH));

				EditAbsenceAct.this.startActivityForResult(intent, 13926);
			}
		});

		((Button) findViewById(R.id.buttonDateEnd)).setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				Intent intent = new Intent(activity, DatePickerAct.class);
				intent.putExtra("svi", R.id.buttonDateEnd); // calling view
				intent.putExtra("y", endCalendar.get(Calendar.YEAR));
				intent.putExtra("m", endCalendar.get(Calendar.MONTH));
				intent.putExtra("d", endCalendar.get(Calendar.DAY_OF_MONTH));

				EditAbsenceAct.this.startActivityForResult(intent, 13926);
			}
		});

		// The delete button is shown only in edit mode, because deleteCallback needs an existing
		// absenceId.
		if (absenceId != -1l)
		{
			((ImageButton) activity.findViewById(R.id.ivDelete)).setVisibility(View.VISIBLE);
			((ImageButton) activity.findViewById(R.id.ivDelete)).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					ConfirmDialogs.showConfirmDialog(v, "", "", deleteCallback, false);
				}
			});
		} else
		{
			((ImageButton) activity.findViewById(R.id.ivDelete)).setVisibility(View.GONE);
		}

		((ImageButton) findViewById(R.id.ibCancel)).setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				activity.setResult(RESULT_CANCELED);
				EditAbsenceAct.this.finish();
			}
		});

		ImageButton ibSave = (ImageButton) findViewById(R.id.ibSave);

		ibSave.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{

				// An end before the start is refused silently, and the activity stays open. The
				// check runs before the times are normalized, so a same-day end at 23:00 after a
				// start at 00:01 passes.
				if (endCalendar.getTimeInMillis() < startCalendar.getTimeInMillis())
				{
					return;
				}

				// The stored range covers whole days, from 00:01:00 on the start day to 23:59:00
				// on the end day.
				startCalendar.set(Calendar.SECOND, 0);
				startCalendar.set(Calendar.MINUTE, 1);
				startCalendar.set(Calendar.HOUR_OF_DAY, 0);

				endCalendar.set(Calendar.SECOND, 0);
				endCalendar.set(Calendar.MINUTE, 59);
				endCalendar.set(Calendar.HOUR_OF_DAY, 23);

				ContentValues valuesToSave = new ContentValues();
				valuesToSave.put(activity.getString(R.string.abs_start_date), startCalendar.getTimeInMillis());
				valuesToSave.put(activity.getString(R.string.abs_start_date), startCalendar.getTimeInMillis());
				valuesToSave.put(activity.getString(R.string.abs_end_date), endCalendar.getTimeInMillis());

				if (((EditText) activity.findViewById(R.id.etQty)).getText().toString() != null)
				{
					valuesToSave.put(activity.getString(R.string.absence_comment),
							((EditText) activity.findViewById(R.id.etQty)).getText().toString().trim());
				}

				// Only a new entry gets employee_id; an update leaves the row's existing
				// employee_id as it is.
				if (absenceId != -1l)
				{
					EventRepository.updateEntry(absenceId, valuesToSave, activity, dbHelper);
				} else
				{
					// new, save employee id
					valuesToSave.put(activity.getString(R.string.employee_id), employeeId);
					EventRepository.insertEntry(valuesToSave, activity, dbHelper);
				}

				activity.setResult(RESULT_OK);
				EditAbsenceAct.this.finish();
			}
		});

		consentManager = new PanelToggle();
		consentManager.setupToggle(activity);
	}

	@Override
	protected void onDestroy()
	{
		// Releases the ad and closes the database helper; each step runs only if that object was
		// created.
		if (adView != null)
		{
			adView.destroy();
		}

		if (dbHelper != null)
		{
			dbHelper.close();
		}
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Pauses and resumes the ad with the activity, when an ad exists.
		if (adView != null)
		{
			adView.pause();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (adView != null)
		{
			adView.resume();
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		if (!formPopulated)
		{
			formPopulated = true;
			populateForm();
		}
	}
}
