package app.ui;

import gmin.app.reservations.ts.free.R;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.popup.PopupBuilder;

/**
 * The reminder status of an appointment: its menu, text and icon. Status codes are the alarm modes
 * of ScheduleDao.alarmTimeFor: -1 no reminder, 1 to 6 a fixed span before (5, 15, 30 minutes, 1,
 * 2, 4 hours), 7 to 10 the day before at 8, 11, 16 or 19 o'clock.
 */
public abstract class OptionMenu {
    public static final int STATUS_NONE = -1;

    /**
     * The menu button of each status code from 1 on: status3 is code 1, status12 is code 10.
     */
    private static final int[] statusButtons = {
            R.id.status3, R.id.status4, R.id.status5, R.id.status6, R.id.status7,
            R.id.status8, R.id.status9, R.id.status10, R.id.status11, R.id.status12 };

    private static final int[] minutesBefore = { 5, 15, 30, 60, 120, 240 };
    private static final int[] hourOnDayBefore = { 8, 11, 16, 19 };

    /**
     * The status code a menu button stands for; statusNr and unknown ids give STATUS_NONE.
     */
    public static int getStatusCode(int buttonId) {
        for (int i = 0; i < statusButtons.length; i++) {
            if (statusButtons[i] == buttonId) {
                return i + 1;
            }
        }
        return STATUS_NONE;
    }

    /**
     * "-15 m" for a span before, "-24 h, 08:00" for a time on the day before, choice_none for no
     * reminder or an unknown code.
     */
    public static String getStatusText(Context context, int statusCode) {
        if (statusCode >= 1 && statusCode <= minutesBefore.length) {
            return "-" + TimeFormatter.formatDuration(context, minutesBefore[statusCode - 1]);
        }
        int day = statusCode - minutesBefore.length - 1;
        if (day >= 0 && day < hourOnDayBefore.length) {
            return "-" + TimeFormatter.formatDuration(context, 24 * 60) + ", "
                    + TimeFormatter.formatTime(context, hourOnDayBefore[day], 0);
        }
        return context.getString(R.string.choice_none);
    }

    /**
     * Timer icon for a span before, calendar icon for the day before, crossed calendar for none.
     */
    public static int getStatusIcon(Context context, int statusCode) {
        if (statusCode >= 1 && statusCode <= minutesBefore.length) {
            return R.drawable.ic_menu_timer;
        }
        if (statusCode > minutesBefore.length && statusCode <= minutesBefore.length + hourOnDayBefore.length) {
            return R.drawable.ic_menu_today;
        }
        return R.drawable.ic_event_busy;
    }

    /**
     * Shows the buttons given (statusNr and status3..status12 ids of layoutRes), each labelled with
     * its status text. A click closes the menu and posts arg1 = status code, obj = that text.
     */
    public static void showStatusMenu(Activity activity, View anchor, String title, int layoutRes, int[] buttonIds, Handler.Callback callback) {
        PopupBuilder builder = new PopupBuilder();
        builder.inflate(activity, layoutRes);
        View view = builder.getContentView();
        final PopupWindow popupWindow = builder.getPopupWindow();
        builder.setTitle(title);
        for (int id : buttonIds) {
            final int code = getStatusCode(id);
            final String text = getStatusText(activity, code);
            TextView button = (TextView) view.findViewById(id);
            button.setText(text);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupWindow.dismiss();
                    Message message = new Message();
                    message.arg1 = code;
                    message.obj = text;
                    new Handler(callback).sendMessage(message);
                }
            });
        }
        builder.show(activity, anchor, ThemeUtils.getSavedTheme(activity));
    }
}
