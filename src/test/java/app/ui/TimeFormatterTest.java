/*
 * Pins down TimeFormatter under Robolectric, for both its arithmetic and its text output. It
 * covers the minutes between two clock times and an end time that can pass 24. It also covers
 * duration text built from string resources, a month/day/year date, and a zero-padded time that
 * follows the device's 12/24 setting.
 */
package app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import gmin.app.reservations.ts.free.R;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TimeFormatterTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void durationIsMinutesFromStartToEnd() {
        // 9:30 is 570 minutes after midnight and 11:00 is 660, a difference of 90.
        assertEquals(90, TimeFormatter.durationMinutes(9, 30, 11, 0));
        // an end before the start is what the appointment screen refuses to save
        assertTrue(TimeFormatter.durationMinutes(10, 0, 9, 45) <= 0);
        // 23:30 plus 60 minutes gives hour 24 rather than wrapping to 0.
        assertArrayEquals(new int[]{24, 30}, TimeFormatter.endTime(23, 30, 60));
    }

    @Test
    public void durationTextShowsHoursAndRemainingMinutes() {
        String h = context.getString(R.string.cva_h_10);
        String m = context.getString(R.string.cva_m2_10);
        // 90 minutes splits into 1 hour and 30 minutes, while 120 drops the zero-minute part.
        assertEquals("1 " + h + " 30 " + m, TimeFormatter.formatDuration(context, 90));
        assertEquals("2 " + h, TimeFormatter.formatDuration(context, 120));
        assertEquals("45 " + m, TimeFormatter.formatDuration(context, 45));
    }

    @Test
    public void dateTextKeepsTheFullYear() {
        Calendar day = Calendar.getInstance();
        day.set(2031, Calendar.MAY, 17);
        assertEquals("5/17/2031", TimeFormatter.formatDate(context, day));
    }

    @Test
    public void timeTextFollowsDeviceClockAndWrapsPastMidnight() {
        // Forcing the 24-hour setting makes the result independent of the device default. Hour 24
        // is then printed as 00.
        Settings.System.putString(context.getContentResolver(), Settings.System.TIME_12_24, "24");
        assertEquals("09:05", TimeFormatter.formatTime(context, 9, 5));
        assertEquals("00:15", TimeFormatter.formatTime(context, 24, 15));
    }
}
