/*
 * Shows a popup of colored buttons, one per service entry loaded by AppointmentColorMapper, and
 * reports the tapped entry's row id to a Handler.Callback. showServicePopup builds the buttons and
 * wires each click to dismiss the popup and call sendSelection, which delivers the id as a
 * Message.
 */
package app.ui;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import app.popup.PopupBuilder;

import gmin.app.reservations.ts.free.R;

import java.util.ArrayList;

public abstract class ServicePopup{
    /*
     * Name			: showServicePopup()
     * Function		: creates a popup window and lets the user choose a
     *				  service by clicking the button it shall be mapped to
     *				  the caller is informed about selection by a handler callback : message object = row id of choosen service
     * Arguments	:
     *				parentView : view the popup is shown at
     *				callback : Callback to for interested clients ( service selection )
     */
    public static void showServicePopup(Activity activity,View parentView,
                                DatabaseHelper dbHelper, Handler.Callback
                                        callback){

        PopupBuilder popupCfg = new PopupBuilder();
        popupCfg.inflate(activity, R.layout.dialog_service);
        View dialogView = popupCfg.getContentView();

        final PopupWindow popupWindow = popupCfg.getPopupWindow();
        popupCfg.setTitle(activity.getResources().getString(R.string
                .actionbar_name_services));

        final ArrayList serviceMapping;

        serviceMapping = AppointmentColorMapper.loadEntries(activity,dbHelper);

        // With a null or empty list, the method returns before showing anything, so the caller
        // gets neither a popup nor a callback.
        if(serviceMapping == null)
            return;

        if(serviceMapping.size() == 0)
            return;

        LinearLayout subContainer = (LinearLayout)dialogView.findViewById(R
                .id.dialogButtonPanel);
        subContainer.removeAllViews();

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams
                (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Margins scale the list padding and truncate toward zero: with 20 px padding the sides
        // get 12 px and the bottom 10 px (10.4 truncated).
        layoutParams.leftMargin = layoutParams.rightMargin =
                (int)(activity.getResources().getDimensionPixelSize(R.dimen
                        .padding_listview)*0.6f);
        layoutParams.bottomMargin =
                (int)(activity.getResources().getDimensionPixelSize(R.dimen
                        .padding_listview)*0.52f);
        layoutParams.topMargin = 0;

        String tmpServiceNameStr;
        // Entries whose additional-communication value is 0 are skipped. If every entry is
        // skipped, the popup still opens with an empty button panel.
        for(int residPos = 0; residPos < serviceMapping.size(); ++residPos){

            // just show predefined services
            if(((RecordEntry)serviceMapping.get(residPos)).getValues().getAsInteger
                    (activity.getString(R.string
                            .column_name_additional_communication))==0)
                continue;

            // Copied into a final local on each iteration, so each click listener reports its own
            // row id.
            final long selectionId = ((RecordEntry)serviceMapping.get
                    (residPos)).getRowId();
            int colorId = ((RecordEntry)serviceMapping.get(residPos)).getValues().getAsInteger(activity.getString(R.string.column_name_color_id));
            tmpServiceNameStr = ((RecordEntry)serviceMapping.get(residPos)).getValues().getAsString(activity.getString(R.string.column_name_symbol));

            Button button = new Button(activity);
            button.setBackgroundResource(AppointmentColorMapper.getColorResource(activity, colorId));

            ThemeUtils.setButtonTextAppearance(activity, button, R
                    .style.TextAppearance_Topaz_Body_Inverse);
            button.setSingleLine();
            button.setEllipsize(TextUtils.TruncateAt.END);
            button.setTextColor(Color.WHITE);
            button.setText(tmpServiceNameStr);
            button.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.padding_listview_x),activity.getResources().getDimensionPixelSize(R.dimen.padding_listview_y),activity.getResources().getDimensionPixelSize(R.dimen.padding_listview_x),activity.getResources().getDimensionPixelSize(R.dimen.padding_listview_y));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Dismisses before sending, so the callback runs with the popup already gone.
                    popupWindow.dismiss();
                    sendSelection(view, callback,
                            selectionId);
                }
            });

            // All buttons share one LayoutParams instance and therefore get the same width and
            // margins.
            subContainer.addView(button,layoutParams);
        }

        // show
        popupCfg.show(activity, parentView, ThemeUtils.getSavedTheme(activity));
    }

    /*
     * Name			: sendSelection
     * Function		: sends the selected id to the given handler callback
     * Arguments	:
     * 	callback	: handler callback to inform
     * 	selectedId	: id of selected entry
     *
     * Return-Value	:
     * 	true 		: success*/
    public static boolean sendSelection(View v, Handler.Callback callback, long
            selectedId){

        // The Handler binds to the calling thread's Looper, so this must run on a thread that has
        // one, such as the UI thread during a click. The callback receives the message on a later
        // pass of that loop, not inside this call. The method returns true in every case.
        Handler activityHandler = new Handler(callback);

        Message msg = new Message();
        // The id is boxed as a Long in msg.obj, so the callback must cast obj back to Long.
        msg.obj = new Long(selectedId);
        activityHandler.sendMessage(msg);

        return true;
    }
}
