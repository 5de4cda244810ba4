/*
 * Shows the action dialog for one file or directory, with open, send and delete, and performs
 * recursive deletion. showFileOptions hides open and send for directories and chooses a viewer
 * activity from the file extension. It wires delete through ConfirmClickListener, and the deletion
 * outcome returns to the caller's callback through sendResultAndDismiss as a Message whose arg1 is
 * the action code.
 */
package app.ui;

import gmin.app.reservations.ts.free.R;
import widgets.ThemedDialog;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import androidx.core.content.FileProvider;

import gmin.app.reservations.ts.free.ActHtmlViewer;
import gmin.app.reservations.ts.free.PhotoView2Act;

import java.io.File;
import java.util.Calendar;

public abstract class FileActionDialogs {
    /**
     * Deletes children before their parent, because a directory must be empty before File.delete
     * can remove it. Failed deletions and exceptions are ignored, so some entries may remain.
     */
    private static void deleteRecursive(File cf) {
        if (cf.isDirectory() && cf.listFiles() != null && cf.listFiles().length > 0) {
            for (File child : cf.listFiles()) {
                deleteRecursive(child);
            }
        }
        try {
            cf.delete();
        } catch (Exception e) {
        }
    }

    /**
     * Deletes a whole tree by recursing into each child and then removing the root itself; like
     * deleteRecursive, it ignores failures.
     */
    static void deleteTree(File cf) {
        if (cf.isDirectory() && cf.listFiles() != null && cf.listFiles().length > 0) {
            for (File child : cf.listFiles()) {
                deleteRecursive(child);
            }
        }
        try {
            cf.delete();
        } catch (Exception e) {
        }
    }

    /**
     * The Handler posts the message to the current thread's looper, so the callback runs after
     * this method has already dismissed the dialog. It always returns true.
     */
    public static boolean sendResultAndDismiss(int actionCode, Dialog dialog, final Handler.Callback callback) {
        Handler ho = new Handler(callback);
        Message msg = new Message();
        msg.arg1 = actionCode;
        ho.sendMessage(msg);
        dialog.dismiss();
        return true;
    }

    public static void showFileOptions(final Activity activity, final File file, final Handler.Callback callback) {
        final ThemedDialog dialog = new ThemedDialog(activity, R.style.FileOptionsDialog);
        dialog.setContentView(R.layout.dialog_file_options);
        dialog.setTitle("?");
        ThemeUtils.setDialogTitleAppearance(dialog);
        dialog.setCancelable(true);
        // Directories can only be deleted, so the open and send rows and their separators are
        // hidden.
        if (file.isDirectory()) {
            dialog.findViewById(R.id.file_action_open).setVisibility(View.GONE);
            dialog.findViewById(R.id.file_action_open_sep).setVisibility(View.GONE);
            dialog.findViewById(R.id.file_action_send).setVisibility(View.GONE);
            dialog.findViewById(R.id.file_action_send_sep).setVisibility(View.GONE);
        } else {
            // The suffix is the text after the last dot; a name without a dot yields the whole
            // name. For example, "notes.txt" gives "txt", and because of endsWith, "page.xhtml"
            // also counts as html.
            String fileSuffix = file.getName().substring(file.getName().lastIndexOf(".") + 1, file.getName().length());
            if (fileSuffix.toLowerCase().endsWith("html") || fileSuffix.toLowerCase().endsWith("txt")) {
                dialog.findViewById(R.id.file_action_open).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(activity, ActHtmlViewer.class);
                        intent.putExtra("fp", file.getPath());
                        intent.setAction("android.intent.action.VIEW");
                        intent.addFlags(268435456);
                        intent.addFlags(131072);
                        activity.startActivity(intent);
                        dialog.dismiss();
                    }
                });
            } else if (fileSuffix.toLowerCase().endsWith("jpg") || fileSuffix.toLowerCase().endsWith("jpeg") || fileSuffix.toLowerCase().endsWith("gif") || fileSuffix.toLowerCase().endsWith("tif") || fileSuffix.toLowerCase().endsWith("tiff")) {
                // Image extensions open in PhotoView2Act, which receives the path under the extra
                // key "ifp" instead of "fp".
                dialog.findViewById(R.id.file_action_open).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(activity, PhotoView2Act.class);
                        intent.putExtra("ifp", file.getPath());
                        intent.setAction("android.intent.action.VIEW");
                        intent.addFlags(268435456);
                        intent.addFlags(131072);
                        activity.startActivity(intent);
                        dialog.dismiss();
                    }
                });
            } else {
                // Files of any other type cannot be opened here, so only send and delete remain.
                dialog.findViewById(R.id.file_action_open).setVisibility(View.GONE);
                dialog.findViewById(R.id.file_action_open_sep).setVisibility(View.GONE);
            }
            dialog.findViewById(R.id.file_action_send).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent emailIntent = new Intent("android.intent.action.SEND");
                    // The file is shared as a FileProvider content URI whose authority is the
                    // package name plus ".provider", which must match the app's declared provider.
                    // Any file type is announced as application/zip.
                    emailIntent.setDataAndType(FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", file), "application/zip");
                    emailIntent.addFlags(1);
                    emailIntent.putExtra("android.intent.extra.STREAM", emailIntent.getData());
                    emailIntent.putExtra("android.intent.extra.SUBJECT", activity.getString(R.string.app_name) + " - " + activity.getString(R.string.file_share_subject) + "  " + TimeFormatter.formatDateTime(activity, Calendar.getInstance()));
                    activity.startActivity(Intent.createChooser(emailIntent, activity.getResources().getText(R.string.send_file_via)));
                    dialog.dismiss();
                }
            });
        }
        // Deleting goes through a confirmation first, and the caller's callback receives 1 or 0
        // from ConfirmCallback.
        dialog.findViewById(R.id.file_action_delete).setOnClickListener(new ConfirmClickListener(activity, file, dialog, callback));
        // Within this layout, the no button simply closes the options dialog without notifying the
        // callback.
        dialog.findViewById(R.id.confirm_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
