/*
 * Shows timeline entries in a RecyclerView, one row_timeline row per TimelineItem in the shared
 * entries list. Each bind reloads the item's stored record by id through EntryStore to fill the
 * collapsed summary, and fills the expandable section through bindDetails when the item is
 * expanded. Tapping a row's summary flips its expanded flag, records the row in expandedPosition
 * and rebinds every row, so only that row fades its expandable section in or out. The edit button
 * opens ActEditHistoryEntry for the row's id.
 */
package timeline.adapter;

import app.ui.ContactDao;
import app.ui.DatabaseHelper;
import app.ui.EntryStore;
import app.ui.ThemeUtils;
import app.ui.TimeFormatter;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import gmin.app.reservations.ts.free.R;
import gmin.app.reservations.ts.free.history.ActEditHistoryEntry;
import gmin.app.reservations.ts.free.timeline_rsv.ActTimeLineRsv;

import java.util.ArrayList;
import java.util.Calendar;

public class TimelineAdapter extends RecyclerView.Adapter<TimelineAdapter.ItemHolder> {
    /**
     * Built once in the constructor and shared by every row: a 300 ms alpha fade from 0 to 1,
     * played when a tapped row expands.
     */
    Animation fadeInAnimation;
    Animation fadeOutAnimation;
    private Activity activity;
    private boolean animating = false;
    /**
     * Position of the last tapped row, or -1 before any tap. bindView animates only the row at
     * this position. It is not reset after the animation, so each later bind of that position
     * animates again until another row is tapped.
     */
    private int expandedPosition = -1;
    private DatabaseHelper dbAccess;
    /**
     * Raw list whose elements are cast to TimelineItem on each access. The constructor keeps the
     * caller's list itself, so toggling expanded changes the caller's objects.
     */
    private ArrayList entries;


    public TimelineAdapter(ActTimeLineRsv activity, DatabaseHelper dbAccess, ArrayList entries) {
        this.activity = activity;
        this.dbAccess = dbAccess;
        this.entries = entries;
        fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        fadeInAnimation.setDuration(300);
        fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });
        // Shorter 120 ms fade from 1 to 0. Its listener is attached in animateVisibility on each
        // call rather than here.
        fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        fadeOutAnimation.setDuration(120);
    }

    @NonNull
    @Override
    public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches rows itself. The cast requires the
        // root of row_timeline to be a LinearLayout.
        LinearLayout layout = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.row_timeline, parent, false);
        ItemHolder holder = new ItemHolder(layout);
        return holder;
    }

    @Override
    // Возвращает кол-во элементов в списке
    public int getItemCount() {
        // A null list counts as empty, so the RecyclerView shows no rows.
        return entries == null ? 0 : entries.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ItemHolder holder, int position) {
        bindView(holder, position);
    }

    /**
     * Reloads the record by id and fills the expandable section. Items with details fill
     * RsvInfoLayout and hide edit_current_layout. Other items fill edit_current_layout and hide
     * RsvInfoLayout. If the record is missing, it returns with no view changed, so a recycled
     * holder keeps what it showed before.
     */
    private void bindDetails(ItemHolder holder, int position) {
        long id = ((TimelineItem) entries.get(position)).id;
        ContentValues recordValues = EntryStore.getEntry(id, activity, dbAccess);
        if (recordValues == null) {
            return;
        }

        // One Calendar is reused for every millisecond-to-text conversion in this method.
        Calendar curTime = Calendar.getInstance();

        // Время
        long fromDate = recordValues.getAsLong(activity.getString(R.string.tl_col_date));
        // The record must hold a date value: getAsLong returns null for a missing key, and
        // unboxing null into fromDate would throw.
        curTime.setTimeInMillis(fromDate);
        ((TextView) holder.row.findViewById(R.id.TimelineRow_Time)).setText(TimeFormatter.formatTime(activity, curTime));
        holder.row.findViewById(R.id.TimelineRow_Time).setVisibility(View.VISIBLE);

        // Описание
        String evInfo = recordValues.getAsString(activity.getString(R.string.tl_col_title));
        // Each text field follows this pattern: null or empty clears the text and hides the view,
        // otherwise it sets and shows it. The clearing is needed because holders are reused for
        // other positions.
        if (evInfo == null || evInfo.isEmpty()) {
            ((TextView) holder.row.findViewById(R.id.TimelineRow_Subject)).setText("");
            holder.row.findViewById(R.id.TimelineRow_Subject).setVisibility(View.GONE);
        } else {
            ((TextView) holder.row.findViewById(R.id.TimelineRow_Subject)).setText(evInfo);
            holder.row.findViewById(R.id.TimelineRow_Subject).setVisibility(View.VISIBLE);
        }

        if (((TimelineItem) entries.get(position)).hasDetails) {
            // Имя клиента
            String clientName = recordValues.getAsString(activity.getString(R.string.tl_col_client_name));
            // A non-empty name is shown wrapped in asterisks, so "Name" becomes "* Name *".
            if (clientName == null || clientName.isEmpty()) {
                ((TextView) holder.row.findViewById(R.id.TimelineRow_ClientName)).setText("");
                holder.row.findViewById(R.id.TimelineRow_ClientName).setVisibility(View.GONE);
            } else {
                ((TextView) holder.row.findViewById(R.id.TimelineRow_ClientName)).setText("* " + clientName + " *");
                holder.row.findViewById(R.id.TimelineRow_ClientName).setVisibility(View.VISIBLE);
            }
            // Телефон клиента
            String phone = recordValues.getAsString(activity.getString(R.string.tl_col_phone));
            // The phone value shows or hides the whole TimelineRow_TimeContainer, not only the
            // phone text view. An empty phone therefore hides everything in that container.
            if (phone == null || phone.isEmpty()) {
                ((TextView) holder.row.findViewById(R.id.TimelineRow_ClientPhone)).setText("");
                holder.row.findViewById(R.id.TimelineRow_TimeContainer).setVisibility(View.GONE);
            } else {
                ((TextView) holder.row.findViewById(R.id.TimelineRow_ClientPhone)).setText(phone);
                holder.row.findViewById(R.id.TimelineRow_TimeContainer).setVisibility(View.VISIBLE);
            }

            long curTimeRsvLong = recordValues.getAsLong(activity.getString(R.string.tl_col_rsv_time));
            curTime.setTimeInMillis(curTimeRsvLong);
            String subject = recordValues.getAsString(activity.getString(R.string.tl_col_subject));

            // Тема напоминания
            ((TextView) holder.row.findViewById(R.id.TimelineRow_RsvSubj)).setText(subject);
            holder.row.findViewById(R.id.TimelineRow_RsvSubj).setVisibility(View.VISIBLE);

            // Инфо
            String rsvInfo = recordValues.getAsString(activity.getString(R.string.tl_col_info));
            if (!rsvInfo.isEmpty()) {
                ((TextView) holder.row.findViewById(R.id.TimelineRow_RsvInfo)).setText(rsvInfo);
                holder.row.findViewById(R.id.TimelineRow_RsvInfo).setVisibility(View.VISIBLE);
            } else {
                ((TextView) holder.row.findViewById(R.id.TimelineRow_RsvInfo)).setText("");
                holder.row.findViewById(R.id.TimelineRow_RsvInfo).setVisibility(View.GONE);
            }

            // Контакт: числовые идентификаторы заменяются найденным значением и сохраняются в записи
            String clientId = recordValues.getAsString(activity.getString(R.string.tl_col_contacts));

            // The whole string must be digits and commas, optionally after a leading minus.
            // "12,15" matches [0-9,]+ and "-3" matches -[0-9]+, but an empty string matches none.
            // A matching value is resolved to names and written back to the record, so later binds
            // find the stored names rather than ids.
            if (clientId.matches("-[0-9]+|-[0-9,]+|[0-9]+|[0-9,]+")) {
                clientId = ContactDao.getContactNames(activity, dbAccess, clientId);
                ContentValues values = new ContentValues();
                values.put(activity.getString(R.string.tl_col_contacts), clientId);
                EntryStore.updateEntry(((TimelineItem) entries.get(position)).id, values, activity, dbAccess);
            }
            if (clientId == null || clientId.isEmpty()) {
                ((TextView) holder.row.findViewById(R.id.TimelineRow_Contact)).setText("");
                holder.row.findViewById(R.id.TimelineRow_Contact).setVisibility(View.GONE);
            } else {
                ((TextView) holder.row.findViewById(R.id.TimelineRow_Contact)).setText(clientId);
                holder.row.findViewById(R.id.TimelineRow_Contact).setVisibility(View.VISIBLE);
            }

            // Контактная информация
            String contactInfo = recordValues.getAsString(activity.getString(R.string.tl_col_contact_info));
            if (contactInfo == null || contactInfo.isEmpty()) {
                ((TextView) holder.row.findViewById(R.id.TimelineRow_ContactInfo)).setText("");
                holder.row.findViewById(R.id.TimelineRow_ContactInfo).setVisibility(View.GONE);
            } else {
                ((TextView) holder.row.findViewById(R.id.TimelineRow_ContactInfo)).setText(contactInfo);
                holder.row.findViewById(R.id.TimelineRow_ContactInfo).setVisibility(View.VISIBLE);
            }

            // Index fragment 1
            String indexFragm1 = recordValues.getAsString(activity.getString(R.string.tl_col_index1));
            if (indexFragm1 == null || indexFragm1.isEmpty()) {
                ((TextView) holder.row.findViewById(R.id.TimelineRow_IndexFragm1)).setText("");
                holder.row.findViewById(R.id.TimelineRow_IndexFragm1).setVisibility(View.GONE);
            } else {
                ((TextView) holder.row.findViewById(R.id.TimelineRow_IndexFragm1)).setText(indexFragm1);
                holder.row.findViewById(R.id.TimelineRow_IndexFragm1).setVisibility(View.VISIBLE);
            }

            // Index fragment 2
            String indexFragm2 = recordValues.getAsString(activity.getString(R.string.tl_col_index2));
            if (indexFragm2 == null || indexFragm2.isEmpty()) {
                ((TextView) holder.row.findViewById(R.id.TimelineRow_IndexFragm2)).setText("");
                holder.row.findViewById(R.id.TimelineRow_IndexFragm2).setVisibility(View.GONE);
            } else {
                ((TextView) holder.row.findViewById(R.id.TimelineRow_IndexFragm2)).setText(indexFragm2);
                holder.row.findViewById(R.id.TimelineRow_IndexFragm2).setVisibility(View.VISIBLE);
            }

            // Exactly one of the two detail layouts is visible after binding, chosen by
            // hasDetails.
            holder.row.findViewById(R.id.TimelineRow_edit_current_layout).setVisibility(View.GONE);
            holder.row.findViewById(R.id.TimelineRow_RsvInfoLayout).setVisibility(View.VISIBLE);
        } else {
            // -1 означает, что время не задано
            if (recordValues.getAsLong(activity.getString(R.string.tl_col_time)).longValue() != -1L) {
                curTime.setTimeInMillis(recordValues.getAsLong(activity.getString(R.string.tl_col_time)));

                curTime.setTimeInMillis(recordValues.getAsLong(activity.getString(R.string.tl_col_time)));
                String dateTime = TimeFormatter.formatDate(activity, curTime);
                if ((dateTime == null) || (dateTime.isEmpty())) {
                    ((TextView) holder.row.findViewById(R.id.TimelineRowEdit_TimeContainer)).setText("");
                    ((TextView) holder.row.findViewById(R.id.TimelineRowEdit_TimeContainer)).setVisibility(View.GONE);
                } else {
                    ((TextView) holder.row.findViewById(R.id.TimelineRowEdit_TimeContainer)).setText(dateTime);
                    ((TextView) holder.row.findViewById(R.id.TimelineRowEdit_TimeContainer)).setVisibility(View.VISIBLE);
                }
            } else {
                ((TextView) holder.row.findViewById(R.id.TimelineRowEdit_TimeContainer)).setText("");
                ((TextView) holder.row.findViewById(R.id.TimelineRowEdit_TimeContainer)).setVisibility(View.GONE);
            }

            // The note branch shows the info column in the edit_current_contact_info view.
            String contactInfo = recordValues.getAsString(activity.getString(R.string.tl_col_info));
            if (contactInfo == null || contactInfo.isEmpty()) {
                ((TextView) holder.row.findViewById(R.id.TimelineRow_edit_current_contact_info)).setText("");
                ((TextView) holder.row.findViewById(R.id.TimelineRow_edit_current_contact_info)).setVisibility(View.GONE);
            } else {
                ((TextView) holder.row.findViewById(R.id.TimelineRow_edit_current_contact_info)).setText(contactInfo);
                ((TextView) holder.row.findViewById(R.id.TimelineRow_edit_current_contact_info)).setVisibility(View.VISIBLE);
            }

            // Index fragment 1
            String indexFragm1 = recordValues.getAsString(activity.getString(R.string.tl_col_index1));
            if (indexFragm1 == null || indexFragm1.isEmpty()) {
                ((TextView) holder.row.findViewById(R.id.TimelineRow_edit_indexFrag1)).setText("");
                ((TextView) holder.row.findViewById(R.id.TimelineRow_edit_indexFrag1)).setVisibility(View.GONE);
            } else {
                ((TextView) holder.row.findViewById(R.id.TimelineRow_edit_indexFrag1)).setText(indexFragm1);
                ((TextView) holder.row.findViewById(R.id.TimelineRow_edit_indexFrag1)).setVisibility(View.VISIBLE);
            }

            // Index fragment 2
            String indexFragm2 = recordValues.getAsString(activity.getString(R.string.tl_col_index2));
            if (indexFragm2 == null || indexFragm2.isEmpty()) {
                ((TextView) holder.row.findViewById(R.id.TimelineRow_edit_indexFrag2)).setText("");
                ((TextView) holder.row.findViewById(R.id.TimelineRow_edit_indexFrag2)).setVisibility(View.GONE);
            } else {
                ((TextView) holder.row.findViewById(R.id.TimelineRow_edit_indexFrag2)).setText(indexFragm2);
                ((TextView) holder.row.findViewById(R.id.TimelineRow_edit_indexFrag2)).setVisibility(View.VISIBLE);
            }

            holder.row.findViewById(R.id.TimelineRow_RsvInfoLayout).setVisibility(View.GONE);
            holder.row.findViewById(R.id.TimelineRow_edit_current_layout).setVisibility(View.VISIBLE);
        }
    }

    /**
     * The visible case starts a fade-in on a layout the caller has already made VISIBLE. Any other
     * call fades out and sets the layout to GONE when the fade ends. If fadeInAnimation is null, a
     * visible request falls through to the fade-out branch. If fadeOutAnimation is null in that
     * branch, nothing happens.
     */
    public void animateVisibility(final LinearLayout layout, boolean visible) {
        Animation animation;
        if (visible && fadeInAnimation != null) {
            animation = fadeInAnimation;
        } else {
            if (fadeOutAnimation == null) {
                return;
            }
            // The listener is replaced on every call, so the shared fade-out hides the layout
            // passed most recently.
            fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Будет вызвано после завершения анимации
                    layout.setVisibility(View.GONE);
                }
            });
            animation = fadeOutAnimation;
        }
        layout.startAnimation(animation);
    }

    /**
     * Resets the visibility of the day header, summary block and contact info before anything
     * else, because holders are recycled and may carry a previous row's state. It then picks the
     * icon, fills the summary from the record, sets the day header from the item's own time, wires
     * the tap toggle and shows or hides the expandable section.
     */
    public void bindView(final ItemHolder holder, final int position) {
        holder.row.findViewById(R.id.TimelineRow_Day).setVisibility(View.VISIBLE);
        holder.row.findViewById(R.id.TimelineRow_subj__LL).setVisibility(View.VISIBLE);
        holder.row.findViewById(R.id.TimelineRow_ContactInfoLayout).setVisibility(View.GONE);
        Calendar curTime = Calendar.getInstance();

        // The icon is a theme attribute resolved to a drawable id, so it follows the active theme.
        // Items with details get the details icon, and the rest get the note icon.
        if (((TimelineItem) entries.get(position)).hasDetails) {
            ((ImageView) holder.row.findViewById(R.id.TimelineRow_gear)).setImageResource(ThemeUtils.resolveThemeResourceId(activity, R.attr.ic_timeline_details));
        } else {
            ((ImageView) holder.row.findViewById(R.id.TimelineRow_gear)).setImageResource(ThemeUtils.resolveThemeResourceId(activity, R.attr.ic_timeline_note));
            holder.row.findViewById(R.id.TimelineRow_SubjectClientName).setVisibility(View.GONE);
            holder.row.findViewById(R.id.TimelineRow_subj__LL).setVisibility(View.GONE);
        }

        // This loads the same record that bindDetails loads again for expanded rows. A null or
        // empty record leaves the summary texts unchanged.
        ContentValues recordValues = EntryStore.getEntry(((TimelineItem) entries.get(position)).id, activity, dbAccess);
        if (recordValues != null) {
            if ((recordValues.size() > 0)) {
                if (((TimelineItem) entries.get(position)).hasDetails) {
                    // Phone goes to SubjectClientName and the last-visit value goes to
                    // ContactNickName.
                    String phone = recordValues.getAsString(activity.getString(R.string.tl_col_phone));
                    ((TextView) holder.row.findViewById(R.id.TimelineRow_SubjectClientName)).setText(phone);
                    String contactLastCome = recordValues.getAsString(activity.getString(R.string.tl_col_last_visit));
                    ((TextView) holder.row.findViewById(R.id.TimelineRowEdit_ContactNickName)).setText(contactLastCome);
                    String nextBusinessOffer = recordValues.getAsString(activity.getString(R.string.tl_col_phone)) + recordValues.getAsString(activity.getString(R.string.tl_col_last_visit));
                    if ((nextBusinessOffer == null) || (nextBusinessOffer.isEmpty())) {
                        holder.row.findViewById(R.id.TimelineRow_subj__LL).setVisibility(View.GONE);
                    }
                    recordValues.getAsString(activity.getString(R.string.tl_col_contacts));
                    String contactName = recordValues.getAsString(activity.getString(R.string.tl_col_client_name));
                    // This runs after the check above, so a non-empty client name shows the
                    // subject block again and overrides that hide.
                    if (contactName == null || contactName.isEmpty()) {
                        ((TextView) holder.row.findViewById(R.id.TimelineRow_subj__LL)).setText("");
                        holder.row.findViewById(R.id.TimelineRow_subj__LL).setVisibility(View.GONE);
                    } else {
                        ((TextView) holder.row.findViewById(R.id.TimelineRow_subj__LL)).setText(contactName);
                        holder.row.findViewById(R.id.TimelineRow_subj__LL).setVisibility(View.VISIBLE);
                    }
                } else {
                    ((TextView) holder.row.findViewById(R.id.TimelineRow_ContactInfoLayout)).setText(recordValues.getAsString(activity.getString(R.string.tl_col_info)));
                    holder.row.findViewById(R.id.TimelineRow_ContactInfoLayout).setVisibility(View.VISIBLE);
                }
            }
        }
        // The day header uses the item's timeMillis, not a column of the record.
        curTime.setTimeInMillis(((TimelineItem) entries.get(position)).timeMillis);
        ((TextView) holder.row.findViewById(R.id.TimelineRow_Day)).setText(TimeFormatter.formatDate(activity, curTime));

        // The listener captures the position this bind was called with. It flips that item's
        // expanded flag, marks it as the row to animate and rebinds all rows. The other rows then
        // rebind without animation because their positions differ from expandedPosition.
        holder.row.findViewById(R.id.TimelineRow_SummaryInfoBeginNowLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((TimelineItem) entries.get(position)).expanded = !((TimelineItem) entries.get(position)).expanded;
                expandedPosition = position;
                notifyDataSetChanged();
            }
        });

        // Only expanded rows show and wire the edit button and fill the detail views.
        if (((TimelineItem) entries.get(position)).expanded) {
            holder.row.findViewById(R.id.TimelineRow_edit).setVisibility(View.VISIBLE);
            holder.row.findViewById(R.id.TimelineRow_edit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent TimlineIntent;

                    TimlineIntent = new Intent(activity, ActEditHistoryEntry.class); // Открываем форму редактирования - будем редактировать данные выбранного элемента
                    TimlineIntent.putExtra("id", ((TimelineItem) entries.get(position)).id); // Передаем код карточки на редактирование
                    // The item id is passed under the key "id", and 9301 is the request code
                    // returned to this activity with the edit result.
                    activity.startActivityForResult(TimlineIntent, 9301); // Запускаем активность
                }
            });
            // Details are filled before the section is made visible, so it never shows stale
            // content from a recycled row.
            bindDetails(holder, position);
            holder.row.findViewById(R.id.TimelineRow_ExpandableLayout).setVisibility(View.VISIBLE);

            // Only the tapped row fades in. Other expanded rows simply stay visible.
            if (expandedPosition == position) {
                animateVisibility((LinearLayout) holder.row.findViewById(R.id.TimelineRow_ExpandableLayout), true);
            }
        } else {
            holder.row.findViewById(R.id.TimelineRow_edit).setVisibility(View.GONE);
            final View child = holder.row.findViewById(R.id.TimelineRow_ExpandableLayout);
            // Only the row just collapsed fades out, and the listener hides it when the fade ends.
            // Other collapsed rows are hidden immediately.
            if (expandedPosition == position) {
                animateVisibility((LinearLayout) child, false);
            } else {
                child.setVisibility(View.GONE);
            }
        }
    }

    // Класс нужен для кеширования разметки
    public static class ItemHolder extends RecyclerView.ViewHolder {
        /**
         * Root of the inflated row. Every bind finds child views on it through findViewById, with
         * no child views cached.
         */
        public LinearLayout row;

        public ItemHolder(LinearLayout row) {
            super(row);
            this.row = row;
        }
    }
}
