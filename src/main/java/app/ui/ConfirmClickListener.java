/*
 * Delete-button listener for the file-options dialog that holds the file, dialog and result
 * callback. It opens a confirmation whose answer ConfirmCallback handles, reading these same
 * fields.
 */
package app.ui;

import gmin.app.reservations.ts.free.R;
import widgets.ThemedDialog;
import android.app.Activity;
import android.os.Handler;
import android.view.View;

import java.io.File;

class ConfirmClickListener implements View.OnClickListener {
    final Activity activity;

    final ThemedDialog dialog;

    final Handler.Callback callback;

    final File file;

    ConfirmClickListener(Activity activity, File file, ThemedDialog dialog, Handler.Callback callback) {
        this.activity = activity;
        this.file = file;
        this.dialog = dialog;
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        ConfirmDialogs.showConfirmDialog(v, this.activity.getString(R.string.confirm_delete_file), "", new ConfirmCallback(this), false);
    }
}
