package app.ui;

import gmin.app.reservations.ts.free.R;

import android.app.Activity;
import android.view.View;

/**
 * Carries the popup, activity, entry id and database helper that ResetCallback needs. On click it
 * asks for confirmation in a dialog titled "?" with an empty message, so the layout's text stays,
 * and with no don't-ask-again checkbox.
 */
class ResetClickListener implements View.OnClickListener {
    final CallTimerPopup popup;
    final Activity activity;
    final long entryId;
    final DatabaseHelper dbHelper;

    ResetClickListener(CallTimerPopup popup, Activity activity, long entryId, DatabaseHelper dbHelper) {
        this.popup = popup;
        this.activity = activity;
        this.entryId = entryId;
        this.dbHelper = dbHelper;
    }

    @Override
    public void onClick(View v) {
        ConfirmDialogs.showConfirmDialog(popup.popupView
                        .findViewById(R.id.popup_button_reset), "?", "",
                new ResetCallback(this),
                false);
    }
}
