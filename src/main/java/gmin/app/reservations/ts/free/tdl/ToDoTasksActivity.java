/*
 * Lists tasks from EventDao, narrowed and ordered by three modes that buttons cycle through. Each
 * mode button changes showMode, filterMode or sortOrder and then calls reloadList. reloadList
 * rebuilds taskEntries from the database and installs a new TaskListAdapter. The same three
 * values, together with getMaxTime, go to the task report. A linked task without a time of its own
 * is dated by its appointment's start, which ScheduleDao supplies.
 */
package gmin.app.reservations.ts.free.tdl;

import app.ui.DatabaseHelper;
import app.ui.EventDao;
import app.ui.RecordEntry;
import app.ui.ScheduleDao;
import app.ui.ThemeUtils;

import app.report.html.HtmlReports;
import app.todo.list.TaskEntry;
import app.todo.list.TaskListAdapter;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import gmin.app.reservations.ts.free.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

/**
 * The to-do list of the main menu: tasks of their own and tasks linked to an appointment, shown by
 * TaskListAdapter. Show mode 0 lists both kinds, 1 only appointment tasks, 2 only own tasks; the
 * filter keeps all days (0), today (1) or the tasks within 1, 7 or 31 days of today (2, 3, 4);
 * sort 0 lists the earliest first, 1 the latest first.
 */
public class ToDoTasksActivity extends Activity {
    DatabaseHelper dbHelper;
    RecyclerView recyclerView;
    /**
     * Replaced rather than cleared on each reload, and the new list goes to a new adapter.
     */
    ArrayList<TaskEntry> taskEntries = new ArrayList<TaskEntry>();
    /**
     * All three start at 0: both kinds of task, every day, earliest first.
     */
    int sortOrder = 0, filterMode = 0, showMode = 0;
    Button btnShow, btnFilter, btnSort;

    /**
     * Caption of a show/sort/filter choice, as written in the task report's header.
     */
    public static String getFilterCaption(int nVS, int nSort, int nSubSort, Context context) {
        // nSubSort is the filter mode. For example, show 2, sort 1 and filter 3 give the own-tasks
        // caption, the descending caption, then ", +/- 7 " followed by the days word.
        String caption;
        if (nVS == 1) caption = context.getString(R.string.tdl_show_appointments);
        else if (nVS == 2) caption = context.getString(R.string.tdl_show_tasks);
        else caption = context.getString(R.string.tdl_show_all);

        caption += ", " + context.getString(nSort == 1 ? R.string.tdl_sort_desc : R.string.tdl_sort_asc);

        // Filter 0, and any value outside 1 to 4, adds no range part.
        if (nSubSort == 1) caption += ", " + context.getString(R.string.cva_timeFrameToday);
        else if (nSubSort >= 2 && nSubSort <= 4)
            caption += ", +/- " + filterDays(nSubSort) + " " + context.getString(R.string.cva_timeFrameDays);
        return caption;
    }

    /**
     * Day radius of a filter mode: today-only gives 0, and -1 means no day limit, both for mode 0
     * and for any unknown value.
     */
    private static int filterDays(int filter) {
        switch (filter) {
            case 1: return 0;
            case 2: return 1;
            case 3: return 7;
            case 4: return 31;
            default: return -1;
        }
    }

    /**
     * Start of an appointment in millis, or -1 when the appointment does not exist.
     */
    public static long getAppointmentTime(long apptId, Context context, DatabaseHelper dbHelper) {
        ContentValues cv = ScheduleDao.getEntryValues(apptId, context, dbHelper);
        if (cv == null) return -1;
        // Built from the stored year, month, day, hour and minute, with the second fixed at 1.
        Calendar cal = Calendar.getInstance();
        cal.set(cv.getAsInteger(context.getString(R.string._year_)),
                cv.getAsInteger(context.getString(R.string._month_)),
                cv.getAsInteger(context.getString(R.string._dom_)),
                cv.getAsInteger(context.getString(R.string._hour_)),
                cv.getAsInteger(context.getString(R.string._min_)), 1);
        return cal.getTimeInMillis();
    }

    /**
     * Days from today, counted as TaskListAdapter counts them for its day label.
     */
    private static int dayDiff(long time) {
        // min is 23:59:59 yesterday and max is 23:59:59 today, so any time inside that window
        // counts as 0. For example, 10:00 tomorrow steps back once and gives 1, and 08:00
        // yesterday steps forward once and gives -1.
        Calendar calNow = Calendar.getInstance();
        calNow.add(Calendar.DAY_OF_MONTH, -1);
        calNow.set(Calendar.HOUR_OF_DAY, 23);
        calNow.set(Calendar.MINUTE, 59);
        calNow.set(Calendar.SECOND, 59);
        long min = calNow.getTimeInMillis();
        calNow.add(Calendar.DAY_OF_MONTH, 1);
        long max = calNow.getTimeInMillis();

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        int diff = 0;
        // Each loop moves one day per step and stops once diff passes 5370 in either direction,
        // which caps the result.
        while (cal.getTimeInMillis() > max && diff <= 5370) {
            cal.add(Calendar.DAY_OF_MONTH, -1);
            diff++;
        }
        while (cal.getTimeInMillis() < min && diff >= -5370) {
            cal.add(Calendar.DAY_OF_MONTH, 1);
            diff--;
        }
        return diff;
    }

    /**
     * Reads the tasks again, keeps those of the shown kind and day range, sorts them by time and
     * hands them to a new adapter.
     */
    void reloadList() {
        taskEntries = new ArrayList<TaskEntry>();
        int days = filterDays(filterMode);
        for (RecordEntry rE : EventDao.loadTasks(this, dbHelper)) {
            // rd -1 marks an own task; any other value is the id of the linked appointment.
            long rd = rE.getValues().getAsLong(getString(R.string.col_appointment));
            if (showMode == 1 && rd == -1) continue;
            if (showMode == 2 && rd != -1) continue;
            // A linked task whose own time is -1 takes the appointment's start; every other task
            // uses its tstamp. A missing appointment yields -1, which dayDiff puts thousands of
            // days back, so any day filter drops it.
            long time = rd != -1 && rE.getValues().getAsLong(getString(R.string.col_task_time)) == -1
                    ? getAppointmentTime(rd, this, dbHelper)
                    : rE.getValues().getAsLong(getString(R.string.col_tstamp));
            // For example, filter 3 (7 days) keeps a task 7 days ahead or behind and drops one 8
            // days away.
            if (days >= 0 && Math.abs(dayDiff(time)) > days) continue;
            taskEntries.add(new TaskEntry(rE.getRowId(), time, rd));
        }
        // Collections.sort is stable, so tasks with equal times keep their load order; sort 1
        // negates the comparison to put the latest first.
        Collections.sort(taskEntries, new Comparator<TaskEntry>() {
            @Override
            public int compare(TaskEntry t1, TaskEntry t2) {
                int r = Long.compare(t1.sd, t2.sd);
                return sortOrder == 1 ? -r : r;
            }
        });
        // The adapter also receives the three modes and a fresh list; btnShow's caption is
        // rewritten from the same values.
        recyclerView.setAdapter(new TaskListAdapter(this, dbHelper, taskEntries, sortOrder, filterMode, showMode));
        btnShow.setText(getFilterCaption(showMode, sortOrder, filterMode, this));
    }

    /**
     * End of the last day the filter shows; the report leaves out later tasks.
     */
    long getMaxTime() {
        // No day limit gives Long.MAX_VALUE, so nothing is cut; for example, filter 2 gives
        // 23:59:59 tomorrow.
        int days = filterDays(filterMode);
        if (days < 0) return Long.MAX_VALUE;
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.add(Calendar.DATE, days);
        return c.getTimeInMillis();
    }

    private Button addButton(LinearLayout bar, String text, View.OnClickListener l) {
        Button b = new Button(this);
        b.setText(text);
        b.setOnClickListener(l);
        // Width 0 with weight 1 shares the bar equally among all the buttons.
        bar.addView(b, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return b;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(this);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dbHelper = new DatabaseHelper(this);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout bar = new LinearLayout(this);
        root.addView(bar);

        Button add = addButton(bar, "+", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ToDoTasksActivity.this, CreateTaskActivity.class);
                // td -1 opens the editor on a new task, and rd -1 leaves that task unlinked.
                intent.putExtra("td", -1L);
                intent.putExtra("rd", -1L);
                intent.putExtra("sd", -1L);
                startActivityForResult(intent, 23042);
            }
        });
        add.setId(R.id.tdl_add);
        btnShow = addButton(bar, "", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cycles 0, 1, 2 and back to 0.
                showMode = (showMode + 1) % 3;
                reloadList();
            }
        });
        btnFilter = addButton(bar, getString(R.string.cva_timeFrameDays), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cycles through the five filter modes, 0 to 4.
                filterMode = (filterMode + 1) % 5;
                reloadList();
            }
        });
        btnShow.setId(R.id.tdl_show);
        btnFilter.setId(R.id.tdl_filter);
        btnSort = addButton(bar, "\u2195", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between 0 and 1.
                sortOrder = 1 - sortOrder;
                reloadList();
            }
        });
        btnSort.setId(R.id.tdl_sort);
        Button report = addButton(bar, getString(R.string.rprt_export), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The report receives the current modes and the end time from getMaxTime.
                HtmlReports.exportTaskReport(showMode, sortOrder, filterMode, getMaxTime(), ToDoTasksActivity.this, dbHelper);
            }
        });
        report.setId(R.id.tdl_report);
        Button reload = addButton(bar, "\u21bb", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadList();
            }
        });
        reload.setId(R.id.tdl_reload);

        recyclerView = new RecyclerView(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Height 0 with weight 1 gives the list all the space below the bar.
        root.addView(recyclerView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);

        // The first load has to come after the buttons exist, because reloadList writes btnShow's
        // caption.
        reloadList();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 23042 comes back from the task editor, 23047 from the appointment editor.
        if (requestCode == 23042 || requestCode == 23047) {
            reloadList();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (dbHelper != null) dbHelper.close();
    }
}
