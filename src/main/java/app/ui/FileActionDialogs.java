package app.ui;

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

    public static boolean sendResultAndDismiss(int actionCode, Dialog dialog, final Handler.Callback callback) {
        Handler ho = new Handler(callback);
        Message msg = new Message();
        msg.arg1 = actionCode;
        ho.sendMessage(msg);
        dialog.dismiss();
        return true;
    }

    public static void showFileOptions(final Activity activity, final File file, final Handler.Callback callback) {
        final ThemedDialog dialog = new ThemedDialog(activity, 2131887320);
        dialog.setContentView(2131492956);
        dialog.setTitle("?");
        ThemeUtils.setDialogTitleAppearance(dialog);
        dialog.setCancelable(true);
        if (file.isDirectory()) {
            dialog.findViewById(2131297485).setVisibility(View.GONE);
            dialog.findViewById(2131297487).setVisibility(View.GONE);
            dialog.findViewById(2131297301).setVisibility(View.GONE);
            dialog.findViewById(2131297303).setVisibility(View.GONE);
        } else {
            String fileSuffix = file.getName().substring(file.getName().lastIndexOf(".") + 1, file.getName().length());
            if (fileSuffix.toLowerCase().endsWith("html") || fileSuffix.toLowerCase().endsWith("txt")) {
                dialog.findViewById(2131297485).setOnClickListener(new View.OnClickListener() {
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
                dialog.findViewById(2131297485).setOnClickListener(new View.OnClickListener() {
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
                dialog.findViewById(2131297485).setVisibility(View.GONE);
                dialog.findViewById(2131297487).setVisibility(View.GONE);
            }
            dialog.findViewById(2131297301).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent emailIntent = new Intent("android.intent.action.SEND");
                    emailIntent.setDataAndType(FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", file), "application/zip");
                    emailIntent.addFlags(1);
                    emailIntent.putExtra("android.intent.extra.STREAM", emailIntent.getData());
                    emailIntent.putExtra("android.intent.extra.SUBJECT", activity.getString(2131820721) + " - " + activity.getString(2131821277) + "  " + TimeFormatter.formatDateTime(activity, Calendar.getInstance()));
                    activity.startActivity(Intent.createChooser(emailIntent, activity.getResources().getText(2131821567)));
                    dialog.dismiss();
                }
            });
        }
        dialog.findViewById(2131296596).setOnClickListener(new ConfirmClickListener(activity, file, dialog, callback));
        dialog.findViewById(2131296485).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
