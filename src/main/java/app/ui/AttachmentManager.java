/*
 * Keeps attachment files for a record in an images folder under the configured storage path, and
 * pairs each file with a description row that holds its short file name and the record key.
 * saveAttachment copies a picked file into that folder and inserts the row. showAttachments lists
 * the rows that have a file name as tappable text views; a long tap opens the item menu, whose
 * edit choice reaches deleteCallback, which removes the file, its thumbnail (the same name
 * prefixed with "t"), the row and the list entry. The static deleteAttachment and
 * deleteAllAttachments remove files for one row id or for every row of a key. Each method except
 * loadImage reads the storage path from settings first and returns without acting when that path
 * is null or empty.
 */
package app.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import imaging.CachePolicy;
import imaging.ImageCallback;
import imaging.ImageLoader;
import gmin.app.reservations.ts.free.PhotoView2Act;
import gmin.app.reservations.ts.free.R;

public class AttachmentManager {
    // Removes the attachment file, its thumbnail and its record when the edit item of the menu is chosen
    Handler.Callback deleteCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // Menu messages carry the tapped button's view id in arg1, so any other menu choice,
            // such as Remove, is ignored here; the callback returns false on every path.
            if (message.arg1 != R.id.buttonEdit) return false;

            new SettingsStore(activity);
            ContentValues values = SettingsStore.readAllSettings(activity);
            String save_path = values.getAsString(activity.getResources().getString(R.string.storage_path));
            if (save_path == null) return false;
            if (save_path.equals("")) return false;
            // Files and thumbnails share one folder: a file named a.jpg lives at <storage
            // path>/<images folder>/a.jpg and its thumbnail at <storage path>/<images
            // folder>/ta.jpg.
            save_path += "/" + activity.getResources().getString(R.string.images_storage);

            // sendItemMessage puts the row id into obj as a boxed Long; this cast unboxes it.
            long itemId = (Long) message.obj;
            // A null result means there is no row for this id, and the handling ends with nothing
            // deleted.
            ContentValues description = DescriptionDao.findById(itemId, activity, listener);
            if (description == null) return false;

            String shortFileName = description.getAsString(activity.getResources().getString(R.string.key_attachfile));

            // File.delete returns false for a missing file instead of throwing, so the catch only
            // sees errors such as a SecurityException; on one, the row and the list entry are
            // kept.
            try {
                new File(save_path + "/" + shortFileName).delete();
                if (new File(save_path + "/t" + shortFileName).exists()) {
                    new File(save_path + "/t" + shortFileName).delete();
                }
            } catch (Exception e) {
                return false;
            }

            // The row is removed only after both file deletes ran without an exception.
            DescriptionDao.deleteById(itemId, activity, listener);

            // The listed row of this attachment carries its id as tag (showAttachments).
            for (int i = 0; i < ((LinearLayout) activity.findViewById(R.id.layout_attachments)).getChildCount(); i++) {
                // Long.valueOf boxes the id so that equals compares it by value with the tag that
                // showAttachments set on the row.
                if (Long.valueOf(itemId).equals(((LinearLayout) activity.findViewById(R.id.layout_attachments)).getChildAt(i).getTag())) {
                    ((LinearLayout) activity.findViewById(R.id.layout_attachments)).removeViewAt(i);
                }
            }
            return false;
        }
    };
    /**
     * Supplies the layout that holds layout_attachments, and serves as the context for settings,
     * resources and every DescriptionDao call.
     */
    Activity activity;
    /**
     * Passed unchanged to each DescriptionDao call.
     */
    DatabaseHelper listener;

    public AttachmentManager(Activity activity, DatabaseHelper listener) {
        this.activity=activity;
        this.listener = listener;
    }

    public static void loadImage(Context context, String file_uri, ImageView thumb, View pbar) {

        ImageLoader
                .with(context)
                .load("file:///" + file_uri)
                .prepare()
                .cachePolicy(CachePolicy.NO_CACHE, CachePolicy.NO_STORE)
                .into(thumb, new ImageCallback() {
                    @Override
                    public void onSuccess() {
                        pbar.setVisibility(View.GONE);
                    }
                    @Override
                    public void onError() {
                        pbar.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Lists the attachments of fkey in layout_attachments, one row per file name; text
     * descriptions have none and are skipped. A tap shows the file in PhotoView2Act, a long tap
     * opens the item menu answered by deleteCallback.
     */
    public void showAttachments(long fkey) {
        LinearLayout layout = (LinearLayout) activity.findViewById(R.id.layout_attachments);
        // The list is cleared first, so calling this again redraws it rather than adding duplicate
        // rows.
        layout.removeAllViews();

        new SettingsStore(activity);
        ContentValues values = SettingsStore.readAllSettings(activity);
        String save_path = values.getAsString(activity.getResources().getString(R.string.storage_path));
        if (save_path == null) return;
        if (save_path.equals("")) return;
        save_path += "/" + activity.getResources().getString(R.string.images_storage);

        // A null result leaves the list empty, because it was already cleared above.
        ArrayList<RecordEntry> descriptions = DescriptionDao.findAllById(fkey, activity, listener);
        if (descriptions == null) return;

        for (RecordEntry description : descriptions) {
            String shortFileName = description.getValues().getAsString(activity.getResources().getString(R.string.key_attachfile));
            if (shortFileName == null || shortFileName.equals("")) continue;

            // filePath, shortFileName and description are fresh locals on each pass, so every
            // row's listeners capture their own file and row id.
            String filePath = save_path + "/" + shortFileName;
            TextView item = new TextView(activity);
            item.setText(shortFileName);
            // deleteCallback finds this view by this tag when it removes the row from the list.
            item.setTag(description.getRowId());
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(activity, PhotoView2Act.class);
                    // PhotoView2Act gets the absolute file path under the extra key ifp.
                    intent.putExtra("ifp", filePath);
                    activity.startActivity(intent);
                }
            });
            item.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Mode 4 makes the menu hide its Plot and Timeline buttons; the row id travels
                    // in the message, and the file name becomes the menu title.
                    ItemMenuHelper.showItemMenu(activity, description.getRowId(), 4, view, shortFileName, deleteCallback);
                    // Returning true consumes the long press, so no plain click, and so no photo
                    // view, follows it.
                    return true;
                }
            });
            layout.addView(item);
        }
    }

    /**
     * For each description row of fkey, deletes the attachment file and its "t"-prefixed
     * thumbnail; each delete sits in its own empty catch, so one failure does not stop the loop.
     */
    public static void deleteAllAttachments(long fkey, Activity activity, DatabaseHelper listener) {
        new SettingsStore(activity);
        ContentValues values = SettingsStore.readAllSettings(activity);
        String save_path = values.getAsString(activity.getResources().getString(R.string.storage_path));
        if (save_path == null) return;
        if (save_path.equals("")) return;
        save_path += "/" + activity.getResources().getString(R.string.images_storage);

        ArrayList<RecordEntry> descriptions = DescriptionDao.findAllById(fkey, activity, listener);
        if (descriptions == null) return;

        for (RecordEntry description : descriptions) {
            String shortFileName = description.getValues().getAsString(activity.getResources().getString(R.string.key_attachfile));

            File file = new File(save_path + "/" + shortFileName);
            try {
                // delete returns false for a file that is not there, so rows without a thumbnail
                // pass through quietly.
                file.delete();
            } catch (Exception e) {}

            String save_path_thumb = save_path + "/t" + shortFileName;
            File thumb = new File(save_path_thumb);

            try {
                thumb.delete();
            } catch (Exception e) {}
        }
    }

    /**
     * Deletes the file and thumbnail of one row id, the same file step that deleteCallback
     * performs; it does not touch the description row or the on-screen list.
     */
    public static void deleteAttachment(long itemId, Activity activity, DatabaseHelper listener) {
        new SettingsStore(activity);
        ContentValues values = SettingsStore.readAllSettings(activity);
        String save_path = values.getAsString(activity.getResources().getString(R.string.storage_path));
        if (save_path == null) return;
        if (save_path.equals("")) return;
        save_path += "/" + activity.getResources().getString(R.string.images_storage);

        ContentValues description = DescriptionDao.findById(itemId, activity, listener);
        if (description == null) return;

        String shortFileName = description.getAsString(activity.getResources().getString(R.string.key_attachfile));

        File file = new File(save_path + "/" + shortFileName);
        try {
            file.delete();
        } catch (Exception e) {}

        String save_path_thumb = save_path + "/t" + shortFileName;
        File thumb = new File(save_path_thumb);

        try {
            thumb.delete();
        } catch (Exception e) {}
    }

    /**
     * Copies the file at full_path into the images folder under the same name, deletes the source,
     * and inserts a row that links fkey to that name. A null or empty path, an unset storage path
     * or an I/O error returns before any row is inserted; a file already in the folder under that
     * name is overwritten, because FileOutputStream truncates it.
     */
    public void saveAttachment(Context context, long fkey, String full_path) {
        if (full_path == null) return;
        if (full_path.equals("")) return;
        String fileName;

        File f;
        try {
            f = new File(full_path);
            // Only the last path segment is kept: /a/b/pic.jpg gives pic.jpg.
            fileName = f.getName();
            f.getAbsolutePath().replace(f.getName(), "");
        } catch (Exception e) {
            return;
        }

        new SettingsStore(activity);
        ContentValues values = SettingsStore.readAllSettings(activity);
        String save_path = values.getAsString(activity.getResources().getString(R.string.storage_path));
        if (save_path == null) return;
        if (save_path.equals("")) return;
        save_path += "/" + activity.getResources().getString(R.string.images_storage);

        try {
            byte[] buffer = new byte[1024];
            int read;

            File dir = new File(save_path);
            if (!dir.exists()) {
                // mkdirs also creates any missing parent folders, such as the storage path itself.
                dir.mkdirs();
            }

            // try-with-resources closes both streams even if a read or write throws; the copy
            // moves up to 1024 bytes at a time until read returns -1.
            try (InputStream pic = new FileInputStream(full_path);
                 OutputStream out = new FileOutputStream(save_path + "/" + fileName)) {
                while ((read = pic.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                out.flush();
            }

            File file = new File(full_path);
            // The source is deleted only after the copy has completed, so a failed copy keeps the
            // original.
            file.delete();

        } catch (Exception e) {
            return;
        }
        values = new ContentValues();

        // The row stores only the short name; readers rebuild the full path from the storage
        // setting, as showAttachments does.
        values.put(activity.getResources().getString(R.string.key_fkey), fkey);
        values.put(activity.getResources().getString(R.string.key_attachfile), fileName);

        DescriptionDao.insert(values, activity, listener);

        File file = new File(full_path);
        file.delete();
    }

}
