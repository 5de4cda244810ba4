/*
 * Binds a list of timeline entries to rows built in code, each a vertical LinearLayout with three
 * themed TextViews for date, title and note. setFilter only stores the text, and rows pick it up
 * when they are next bound, so the caller must refresh the list itself. The entry list is held,
 * not copied, and a null list shows no rows. The item id given at construction goes to the editor
 * with every tapped entry.
 */
package entrylist;

import app.ui.DatabaseHelper;
import app.ui.ThemeUtils;
import app.ui.TimeFormatter;

import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import gmin.app.reservations.ts.free.R;
import gmin.app.reservations.ts.free.timeline.ActTimeLine;
import gmin.app.reservations.ts.free.timeline.ActTimeLineEntryEdit;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Rows of one item's timeline: date, title and note. The filter text is marked in the title and
 * note; tapping a row opens the entry editor under request code 9301.
 */
public class TimelineAdapter extends RecyclerView.Adapter<TimelineAdapter.ItemHolder> {
    private ActTimeLine activity;
    private DatabaseHelper dbAccess;
    private ArrayList<TimelineEntry> entries;
    private long itemId;
    private String filter = "";

    public TimelineAdapter(ActTimeLine activity, DatabaseHelper dbAccess, ArrayList<TimelineEntry> entries, long itemId) {
        this.activity = activity;
        this.dbAccess = dbAccess;
        this.entries = entries;
        this.itemId = itemId;
    }

    public void setFilter(String filter) {
        // Null becomes the empty string, which turns highlighting off.
        this.filter = (filter == null) ? "" : filter;
    }

    private CharSequence markFilter(String text) {
        // A missing title or note shows as empty text.
        if (text == null) {
            return "";
        }
        Spannable spannableText = new SpannableString(text);
        if (!filter.isEmpty()) {
            // Matching ignores case, and the search resumes one character after each hit, so
            // overlapping hits each get a span: filter "aa" in "aaa" marks spans starting at 0 and
            // 1.
            int matchIndex = text.toLowerCase().indexOf(filter.toLowerCase());
            while (matchIndex >= 0) {
                spannableText.setSpan(new ForegroundColorSpan(ThemeUtils.resolveThemeColor(activity, R.attr.highlightTextColor)),
                        matchIndex, matchIndex + filter.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                matchIndex = text.toLowerCase().indexOf(filter.toLowerCase(), matchIndex + 1);
            }
        }
        return spannableText;
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout row = new LinearLayout(parent.getContext());
        row.setOrientation(LinearLayout.VERTICAL);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.setPadding(0, activity.getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin_small), 0,
                activity.getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin_small));
        row.setBackgroundResource(ThemeUtils.resolveThemeResourceId(activity, R.attr.boxless_button_background));
        // onBindViewHolder relies on this child order: 0 is the date, 1 the title and 2 the note.
        for (int i = 0; i < 3; i++) {
            TextView tv = new TextView(activity);
            ThemeUtils.setTextViewAppearance(activity, tv, R.style.TextCalendar);
            row.addView(tv);
        }
        return new ItemHolder(row);
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        final TimelineEntry entry = entries.get(position);
        Calendar cal = Calendar.getInstance();
        // entry.time is read as milliseconds since the epoch.
        cal.setTimeInMillis(entry.time);
        ((TextView) holder.row.getChildAt(0)).setText(TimeFormatter.formatDate(activity, cal));
        ((TextView) holder.row.getChildAt(1)).setText(markFilter(entry.title));
        ((TextView) holder.row.getChildAt(2)).setText(markFilter(entry.note));
        // The listener is replaced on every bind, so a recycled row opens the entry it now shows.
        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, ActTimeLineEntryEdit.class);
                // pi carries the item the timeline belongs to and id the entry's row id; the
                // result comes back to the activity under 9301.
                intent.putExtra("pi", itemId);
                intent.putExtra("id", entry.id);
                activity.startActivityForResult(intent, 9301);
            }
        });
    }

    @Override
    public int getItemCount() {
        return entries == null ? 0 : entries.size();
    }

    public static class ItemHolder extends RecyclerView.ViewHolder {
        public LinearLayout row;

        public ItemHolder(LinearLayout row) {
            super(row);
            this.row = row;
        }
    }
}
