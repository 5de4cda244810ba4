package gmin.app.reservations.ts.free;

import app.ui.ThemeUtils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.Calendar;

/**
 * Time picker dialog, the counterpart of DatePickerAct for times. The caller passes "svi" (its own
 * view id), "h"/"m" for the preselected time, "mg" for the minute step, "tt" for a title and, when
 * the hours are bounded, "dh"/"uh" for the first and last hour offered. OK returns RESULT_OK with
 * "svi", the chosen "h"/"m" and the initial values as "fh"/"fm"; cancel returns RESULT_CANCELED.
 */
public class TimePickerDlgAct extends Activity
{

	Activity activity = this;
	int initHour;
	int initMinute;
	/**
	 * The minute picker shows 0, minuteGap, 2 * minuteGap ... below 60; its value is the index.
	 */
	int minuteGap = 1;
	NumberPicker hourPicker;
	NumberPicker minutePicker;

	private void finishWithTime()
	{
		Intent intent = new Intent();
		intent.putExtra("svi", getIntent().getIntExtra("svi", -1)); // calling view id
		intent.putExtra("h", hourPicker.getValue());
		intent.putExtra("m", minutePicker.getValue() * minuteGap);
		intent.putExtra("fh", initHour);
		intent.putExtra("fm", initMinute);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ThemeUtils.applyTheme(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Intent srcIntent = getIntent();
		initHour = srcIntent.getIntExtra("h", -1);
		initMinute = srcIntent.getIntExtra("m", -1);
		minuteGap = srcIntent.getIntExtra("mg", 1);
		if (minuteGap < 1)
		{
			minuteGap = 1;
		}
		int firstHour = srcIntent.getIntExtra("dh", 0);
		int lastHour = srcIntent.getIntExtra("uh", 23);

		// Without a preselected time the picker starts at the current time.
		int hour = initHour;
		int minute = initMinute;
		if (hour == -1 || minute == -1)
		{
			hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
			minute = Calendar.getInstance().get(Calendar.MINUTE);
		}

		LinearLayout main = new LinearLayout(activity);
		main.setOrientation(LinearLayout.VERTICAL);
		int padding = getResources().getDimensionPixelSize(R.dimen.gen_view_spacing);
		main.setPadding(padding, padding, padding, padding);

		String title = srcIntent.getStringExtra("tt");
		if (title != null && !title.isEmpty())
		{
			TextView tvTitle = new TextView(activity);
			tvTitle.setText(title);
			main.addView(tvTitle);
		}

		LinearLayout pickers = new LinearLayout(activity);
		pickers.setOrientation(LinearLayout.HORIZONTAL);
		pickers.setGravity(Gravity.CENTER);

		hourPicker = new NumberPicker(activity);
		hourPicker.setMinValue(firstHour);
		hourPicker.setMaxValue(lastHour);
		hourPicker.setValue(Math.max(firstHour, Math.min(lastHour, hour)));

		String[] minuteLabels = new String[(59 / minuteGap) + 1];
		for (int i = 0; i < minuteLabels.length; i++)
		{
			minuteLabels[i] = String.format("%02d", i * minuteGap);
		}
		minutePicker = new NumberPicker(activity);
		minutePicker.setMinValue(0);
		minutePicker.setMaxValue(minuteLabels.length - 1);
		minutePicker.setDisplayedValues(minuteLabels);
		minutePicker.setValue(minute / minuteGap);

		TextView separator = new TextView(activity);
		separator.setText(":");
		pickers.addView(hourPicker);
		pickers.addView(separator);
		pickers.addView(minutePicker);
		main.addView(pickers);

		LinearLayout buttons = new LinearLayout(activity);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		buttons.setGravity(Gravity.END);
		Button cancel = new Button(activity);
		cancel.setText(android.R.string.cancel);
		cancel.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		Button ok = new Button(activity);
		ok.setText(android.R.string.ok);
		ok.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				finishWithTime();
			}
		});
		buttons.addView(cancel);
		buttons.addView(ok);
		main.addView(buttons);

		setContentView(main);
	}

}
