package gmin.app.reservations.ts.free;

import android.content.Context;
import android.widget.Button;

/**
 * An appointment shown as a button: its record, its category (the service that colours it) and
 * its length in minutes.
 */
public class AppointmentView extends Button {
	private final long recordId;
	private final long categoryId;
	private int duration;

	public AppointmentView(Context context, long recordId, long categoryId) {
		super(context);
		this.recordId = recordId;
		this.categoryId = categoryId;
	}

	/**
	 * For the day grid, which places and sizes the view itself from the start time, the length
	 * and the screen density; the view keeps only the length.
	 */
	public AppointmentView(Context context, long recordId, int hour, int minute, int durationMinutes, long serviceId, float density) {
		this(context, recordId, serviceId);
		this.duration = durationMinutes;
	}

	public long getRecordId() {
		return recordId;
	}

	public long getCategoryId() {
		return categoryId;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int minutes) {
		this.duration = minutes;
	}
}
