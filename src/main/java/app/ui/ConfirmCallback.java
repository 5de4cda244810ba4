/*
 * Acts on the answer from the delete confirmation. Yes deletes the file, or the whole tree if it
 * is a directory, and reports 1 to the original callback; no reports 0. After either answer the
 * file-options dialog is dismissed.
 */
package app.ui;

import android.os.Handler;
import android.os.Message;

import gmin.app.reservations.ts.free.R;
class ConfirmCallback implements Handler.Callback {
    final ConfirmClickListener confirmClickListener;

    ConfirmCallback(ConfirmClickListener confirmClickListener) {
        this.confirmClickListener = confirmClickListener;
    }

    @Override // android.os.Handler.Callback
    public boolean handleMessage(Message msg) {
        // arg1 carries the id of the button that was pressed in the confirmation dialog.
        if (msg.arg1 == R.id.confirm_yes) {
            if (!this.confirmClickListener.file.isDirectory()) {
                this.confirmClickListener.file.delete();
            } else {
                FileActionDialogs.deleteTree(this.confirmClickListener.file);
            }
            FileActionDialogs.sendResultAndDismiss(1, this.confirmClickListener.dialog, this.confirmClickListener.callback);
        } else if (msg.arg1 == R.id.confirm_no) {
            FileActionDialogs.sendResultAndDismiss(0, this.confirmClickListener.dialog, this.confirmClickListener.callback);
        }
        if (this.confirmClickListener.dialog != null) {
            this.confirmClickListener.dialog.dismiss();
        }
        return false;
    }
}
