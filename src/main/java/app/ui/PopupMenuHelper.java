/*
 * Builds a popup that offers one button per record returned by AbsenceLoader.loadAll, optionally
 * preceded by a "none" choice. Thin buttons filled with a solid color serve as separators between
 * the choices. A click dismisses the popup and posts the chosen row id, or -1 for none, to the
 * caller's callback as a Long in Message.obj.
 */
package app.ui;

import app.popup.PopupBuilder;
import android.app.Activity;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import gmin.app.reservations.ts.free.R;
import java.util.ArrayList;

public abstract class PopupMenuHelper {
    /**
     * v is not used. The id is boxed into msg.obj and posted through a Handler on the current
     * looper, so the callback runs after the click handler has dismissed the popup. It always
     * returns true.
     */
    public static boolean sendChoice(View v, Handler.Callback callback, long id) {
        Handler ho = new Handler(callback);
        Message msg = new Message();
        msg.obj = new Long(id);
        ho.sendMessage(msg);
        return true;
    }

    public static void showChoicesPopup(final Activity act, DatabaseHelper db, View anchor, String title, boolean addNone, final Handler.Callback callback) {
        PopupBuilder pb = new PopupBuilder();
        pb.inflate(act, R.layout.popup_choices);
        View v = pb.getContentView();
        final PopupWindow popup = pb.getPopupWindow();
        pb.setTitle(title);
        // The bottom padding is twice the narrow padding, which leaves room below the last
        // separator.
        v.findViewById(R.id.choices_scroll).setPadding(act.getResources().getDimensionPixelSize(R.dimen.padding_narrow), act.getResources().getDimensionPixelSize(R.dimen.margin_large), act.getResources().getDimensionPixelSize(R.dimen.padding_narrow), act.getResources().getDimensionPixelSize(R.dimen.padding_narrow) * 2);
        Resources res = act.getResources();
        // Margins for every choice button; separators use the fixed-height parameter sets below.
        LinearLayout.LayoutParams accButtlop = new LinearLayout.LayoutParams(-1, -2);
        accButtlop.setMargins(res.getDimensionPixelSize(R.dimen.button_margin), res.getDimensionPixelSize(R.dimen.button_margin), res.getDimensionPixelSize(R.dimen.button_margin), res.getDimensionPixelSize(R.dimen.button_margin));
        // Separators are plain Buttons with the separator color as background and a fixed height.
        // The top one alone gets a top margin to set the list off from the title.
        LinearLayout.LayoutParams accButtlopTop = new LinearLayout.LayoutParams(-1, act.getResources().getDimensionPixelSize(R.dimen.choice_separator_height));
        accButtlopTop.setMargins(act.getResources().getDimensionPixelSize(R.dimen.padding_wide), act.getResources().getDimensionPixelSize(R.dimen.margin_medium), act.getResources().getDimensionPixelSize(R.dimen.padding_wide), 0);
        LinearLayout.LayoutParams accButtlopMiddle = new LinearLayout.LayoutParams(-1, act.getResources().getDimensionPixelSize(R.dimen.choice_separator_height));
        accButtlopMiddle.setMargins(act.getResources().getDimensionPixelSize(R.dimen.padding_wide), 0, act.getResources().getDimensionPixelSize(R.dimen.padding_wide), 0);
        LinearLayout.LayoutParams accButtlopBottom = new LinearLayout.LayoutParams(-1, act.getResources().getDimensionPixelSize(R.dimen.choice_separator_height));
        accButtlopBottom.setMargins(act.getResources().getDimensionPixelSize(R.dimen.padding_wide), 0, act.getResources().getDimensionPixelSize(R.dimen.padding_wide), 0);
        int sepColor = act.getColor(R.color.choice_separator);
        ((LinearLayout) v.findViewById(R.id.choices_list)).removeAllViews();
        Button tv = new Button(act);
        tv.setBackgroundColor(sepColor);
        ((LinearLayout) v.findViewById(R.id.choices_list)).addView(tv, accButtlopTop);
        // The none choice sends -1, so callers treat -1 as no selection; a real row id of -1 could
        // not be told apart from it.
        if (addNone) {
            final Button ba_tit = new Button(act);
            ThemeUtils.setButtonTextAppearance(act, ba_tit, R.style.ChoiceButtonText);
            ba_tit.setBackgroundResource(R.drawable.choice_button_background);
            ba_tit.setMinWidth(act.getResources().getDimensionPixelSize(R.dimen.choice_button_min_width));
            ba_tit.setSingleLine();
            ba_tit.setEllipsize(TextUtils.TruncateAt.END);
            ba_tit.setMinHeight(res.getDimensionPixelSize(R.dimen.choice_button_min_height));
            ba_tit.setPadding(res.getDimensionPixelSize(R.dimen.padding_wide), res.getDimensionPixelSize(R.dimen.padding_narrow), res.getDimensionPixelSize(R.dimen.padding_wide), res.getDimensionPixelSize(R.dimen.padding_narrow));
            ba_tit.setText(res.getString(R.string.choice_none));
            ba_tit.setCompoundDrawablePadding(res.getDimensionPixelSize(R.dimen.padding_wide));
            ba_tit.setCompoundDrawablesWithIntrinsicBounds(ThemeUtils.resolveThemeResourceId(act, R.attr.ic_choice_none), 0, 0, 0);
            ba_tit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v2) {
                    popup.dismiss();
                    sendChoice(v2, callback, -1L);
                }
            });
            ((LinearLayout) v.findViewById(R.id.choices_list)).addView(ba_tit, accButtlop);
            Button tvm3 = new Button(act);
            tvm3.setBackgroundColor(sepColor);
            ((LinearLayout) v.findViewById(R.id.choices_list)).addView(tvm3, accButtlopBottom);
        }
        // Records appear in the order loadAll returns them. The button text is the value of the
        // name column, and an empty result leaves only the top separator and the optional none
        // choice.
        for (RecordEntry re : (ArrayList<RecordEntry>) AbsenceLoader.loadAll(act, db)) {
            long id = re.getRowId();
            String title2 = re.getValues().getAsString(res.getString(R.string.res_col_name));
            // The listener captures this final copy, so each button sends its own row id.
            final long clickId = id;
            Button ba_tit2 = new Button(act);
            ThemeUtils.setButtonTextAppearance(act, ba_tit2, R.style.ChoiceButtonText);
            ba_tit2.setBackgroundResource(R.drawable.choice_button_background);
            ba_tit2.setMinWidth(act.getResources().getDimensionPixelSize(R.dimen.choice_button_min_width));
            ba_tit2.setSingleLine();
            ba_tit2.setEllipsize(TextUtils.TruncateAt.END);
            ba_tit2.setMinHeight(res.getDimensionPixelSize(R.dimen.choice_button_min_height));
            ba_tit2.setPadding(res.getDimensionPixelSize(R.dimen.padding_wide), res.getDimensionPixelSize(R.dimen.padding_narrow), res.getDimensionPixelSize(R.dimen.padding_wide), res.getDimensionPixelSize(R.dimen.padding_narrow));
            ba_tit2.setText(title2);
            ba_tit2.setCompoundDrawablePadding(res.getDimensionPixelSize(R.dimen.padding_wide));
            // Saved theme values below 4 get the dark icon and all others the light one; for
            // example, theme 3 uses ic_group_on_dark.
            ba_tit2.setCompoundDrawablesWithIntrinsicBounds(ThemeUtils.getSavedTheme(act) < 4 ? R.drawable.ic_group_on_dark : R.drawable.ic_group_on_light, 0, 0, 0);
            ba_tit2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v2) {
                    popup.dismiss();
                    sendChoice(v2, callback, clickId);
                }
            });
            ((LinearLayout) v.findViewById(R.id.choices_list)).addView(ba_tit2, accButtlop);
            Button tvm32 = new Button(act);
            tvm32.setBackgroundColor(sepColor);
            ((LinearLayout) v.findViewById(R.id.choices_list)).addView(tvm32, accButtlopBottom);
        }
        // The popup is shown anchored to the given view and styled by the saved theme.
        pb.show(act, anchor, ThemeUtils.getSavedTheme(act));
    }
}
