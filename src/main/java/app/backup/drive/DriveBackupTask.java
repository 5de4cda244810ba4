/*
 * Runs a Google Drive backup as separate asynchronous steps, each reporting an android.util.Pair
 * of TaskStatus and a message, an id or null through ResultCallback. The steps share state in
 * fields: signIn builds driveService, createLocalBackup sets localPath, the folder steps set
 * folderId, the file steps set fileId, and uploadBackupFile needs all of them. Drive calls run on
 * one single-thread executor, but the precondition checks run on the caller's thread. Each step
 * must therefore be started from the previous step's callback, not merely queued after it.
 */
package app.backup.drive;

import app.ui.BackupManager;
import app.ui.DatabaseHelper;
import app.ui.SettingsStore;
import app.util.DriveUtils;

import android.content.Context;
import android.util.Pair;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.FileContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;

import gmin.app.reservations.ts.free.R;

import java.io.File;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class DriveBackupTask {
    Context context;
    /**
     * Owned by this instance and shared by all steps. One worker thread means Drive requests never
     * overlap, and callbacks from them arrive on that thread.
     */
    private Executor executor;
    /**
     * Null until signIn succeeds; a step run without it fails inside its try block and reports
     * that step's ERROR status.
     */
    private Drive driveService = null;
    private final String trashedFilter = "trashed=false";
    private final String folderMimeType = "application/vnd.google-apps.folder";
    private final String binaryMimeType = "application/x-binary";

    /**
     * Name of the Drive folder that holds the backups, fixed in the constructor; queryRemoteFolder
     * looks for it and createRemoteFolder creates it.
     */
    private String folderName;

    private String folderId;
    private String pendingFileId;
    private String fileId;
    private String fileName;
    /**
     * Path of the backup file made on the device; its last segment becomes the remote file's name
     * on upload.
     */
    private String localPath;
    private String uploadMimeType;

    /**
     * Outcome codes passed as the first element of each result Pair. The two query steps add a
     * NOT_EXIST code, which tells the caller to run the matching create step before going on.
     */
    public enum TaskStatus {
        TASK_SIGN_IN_OK,
        TASK_SIGN_IN_ERROR,
        TASK_CREATE_LOCAL_BCP_FILE_OK,
        TASK_CREATE_LOCAL_BCP_FILE_ERR,
        TASK_QUERY_REMOTE_FOLDER_OK,
        TASK_QUERY_REMOTE_FOLDER_NOT_EXIST,
        TASK_QUERY_REMOTE_FOLDER_ERROR,
        TASK_CREATE_REMOTE_FOLDER_OK,
        TASK_CREATE_REMOTE_FOLDER_ERROR,
        TASK_QUERY_REMOTE_FILE_OK,
        TASK_QUERY_REMOTE_FILE_NOT_EXIST,
        TASK_QUERY_REMOTE_FILE_ERROR,
        TASK_CREATE_REMOTE_FILE_OK,
        TASK_CREATE_REMOTE_FILE_ERROR,
        TASK_UPLOAD_BCP_FILE_OK,
        TASK_UPLOAD_BCP_FILE_ERROR
    }

    /**
     * Every result passed by this class is a Pair whose second element is a message. The
     * exceptions are the query and folder-creation successes, which carry the found or created id,
     * and the NOT_EXIST codes, which carry null.
     */
    public interface ResultCallback {
        void onResult(Object result);
    }

    public DriveBackupTask(Context context) {
        uploadMimeType = binaryMimeType;

        this.executor = Executors.newSingleThreadExecutor();

        this.context = context;
        driveService = null;

        fileName = null;
        localPath = null;
        // Spaces become underscores and dots and commas are removed, then a dash and the
        // folder-name resource are appended; an app name of 'My App, v.2' gives 'My_App_v2-'
        // followed by that resource.
        folderName = this.context.getString(R.string.app_name).replaceAll("[ ]","_").replaceAll("[\\.]","").replaceAll("[\\,]","");
        folderName += "-";
        folderName += this.context.getString(R.string.def_bcp_drive_folder_name);
        folderId = null;
        fileId = null;
        pendingFileId = null;
    }

    /**
     * Does not show a sign-in screen: it reuses the account Google Sign-In last stored on the
     * device and reports TASK_SIGN_IN_ERROR when there is none. With a null context it returns
     * without calling back.
     */
    public void signIn(ResultCallback callback) {
        if (context == null) {
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                GoogleSignInAccount lastAccount = GoogleSignIn.getLastSignedInAccount(context);

                if (lastAccount != null) {
                    // You are signed into this account.
                    lastAccount.getEmail();
                    lastAccount.getId();

                    // Prepare the account credential.
                    GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(context, Collections.singleton("https://www.googleapis.com/auth/drive.file"));
                    credential.setSelectedAccount(lastAccount.getAccount());

                    // Prepare Drive Api Object.
                    driveService = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
                            .setApplicationName(context.getString(R.string.app_name_drive))
                            .build();

                    if (driveService != null) {
                        callback.onResult(Pair.create(TaskStatus.TASK_SIGN_IN_OK, "Ok - signed into Google account."));
                    } else {
                        callback.onResult(Pair.create(TaskStatus.TASK_SIGN_IN_ERROR, "Could not sign in your Google account."));
                    }
                } else {
                    callback.onResult(Pair.create(TaskStatus.TASK_SIGN_IN_ERROR, "Could not sign in your Google account."));
                }
            }
        });
    }

    /**
     * Unlike the Drive steps, this runs on the caller's thread and calls back before returning.
     * The backup password comes from settings; any exception from BackupManager is swallowed, and
     * the result is judged only through localPath below.
     */
    public void createLocalBackup(ResultCallback callback) {
        if (context == null) {
            return;
        }

        String password = SettingsStore.querySetting(context, context.getString(R.string.bcp_backup_pass_entry));

        DatabaseHelper db = new DatabaseHelper(context);

        try {
            localPath = BackupManager.createBackupFile(password, context, db, false);
        } catch (Exception e) {
        }

        if (null == localPath || localPath.isEmpty()) {
            callback.onResult(Pair.create(TaskStatus.TASK_CREATE_LOCAL_BCP_FILE_ERR, "Could not create backup file on the device."));
        } else {
            callback.onResult(Pair.create(TaskStatus.TASK_CREATE_LOCAL_BCP_FILE_OK, "Could not sign in your Google account."));
        }
    }

    /**
     * Lists non-trashed folders and keeps the id of the one named folderName; with several such
     * folders, the last one in the listing wins. A miss reports NOT_EXIST with a null id rather
     * than an error.
     */
    public void queryRemoteFolder(ResultCallback callback) {
        String q = "mimeType='" + folderMimeType + "' and " + trashedFilter;

        executor.execute(new Runnable() {
            @Override
            public void run() {
                folderId = null;

                try {
                    // The listing holds every folder, so the backup folder is picked by its name.
                    for (com.google.api.services.drive.model.File folder : DriveUtils.processFileList(driveService.files().list()
                            .setQ(q)
                            .setSpaces("drive")
                            .execute())) {
                        if (folderName.equals(folder.getName())) {
                            folderId = folder.getId();
                        }
                    }

                    if (null == folderId || folderId.isEmpty()) {
                        callback.onResult(Pair.create(TaskStatus.TASK_QUERY_REMOTE_FOLDER_NOT_EXIST, null));
                    } else {
                        callback.onResult(Pair.create(TaskStatus.TASK_QUERY_REMOTE_FOLDER_OK, folderId));
                    }
                } catch (Exception e) {
                    callback.onResult(Pair.create(TaskStatus.TASK_QUERY_REMOTE_FOLDER_ERROR, "Drive bcp folder EX"));
                }
            }
        });
    }

    /**
     * Creates folderName directly under the Drive root without checking for an existing one. Drive
     * allows duplicate names, so calling this when queryRemoteFolder has already found the folder
     * adds a second folder. An empty name is reported synchronously on the caller's thread.
     */
    public void createRemoteFolder(ResultCallback callback) {

        if (null != folderName && !folderName.isEmpty()) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        com.google.api.services.drive.model.File folderMetadata = new com.google.api.services.drive.model.File();
                        folderMetadata.setParents(Collections.singletonList("root"))
                                .setMimeType(folderMimeType)
                                .setName(folderName);
                        com.google.api.services.drive.model.File folder = driveService.files().create(folderMetadata).execute();
                        if (folder == null) {
                            callback.onResult(Pair.create(TaskStatus.TASK_CREATE_REMOTE_FOLDER_ERROR, "Could not create Drive folder."));
                        }
                        folderId = folder.getId();
                        callback.onResult(Pair.create(TaskStatus.TASK_CREATE_REMOTE_FOLDER_OK, folderId));
                    } catch (Exception e) {
                        callback.onResult(Pair.create(TaskStatus.TASK_CREATE_REMOTE_FOLDER_ERROR, "Create Drive folder EX"));
                    }
                }
            });
        } else {
            callback.onResult(Pair.create(TaskStatus.TASK_CREATE_REMOTE_FOLDER_ERROR, "Empty Drive Bcp Folder Name."));
        }
    }

    /**
     * Looks in the backup folder for today's backup: 'bcp-', the year, month and day as digits, a
     * dash, exactly four digits, then the suffix resource, which enters the pattern as regex text.
     * The placeholder name from createRemoteFile has zeros where the date goes. A file therefore
     * matches only after uploadBackupFile renames it to a local backup name that fits the pattern.
     */
    public void queryRemoteFile(ResultCallback callback) {

        if (context == null) {
            return;
        }

        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.SECOND, 0);

        String backupFileName = "bcp-" +
                String.format(Locale.getDefault(), "%tY%tm%td-", cal, cal, cal) + "[0-9]{4}" +
                context.getString(R.string.def_bcp_file_suffix);

        // Checked on the caller's thread before queuing, so queryRemoteFolder or
        // createRemoteFolder must already have reported back.
        if (null == folderId || folderId.isEmpty()) {
            callback.onResult(Pair.create(TaskStatus.TASK_QUERY_REMOTE_FILE_ERROR, "Empty Drive Bcp Folder ID."));
            return;
        }

        String q;
        if (folderId != null && !folderId.isEmpty()) {
            q = "mimeType='" + binaryMimeType + "' and trashed=false and '" + folderId + "' in parents";
        } else {
            q = "mimeType='" + binaryMimeType + "' and trashed=false";
        }

        String finalQ = q;

        executor.execute(new Runnable() {
            @Override
            public void run() {
                fileId = null;
                pendingFileId = null;

                try {
                    // A backup file of today (name pattern backupFileName) is the one to update.
                    for (com.google.api.services.drive.model.File file : DriveUtils.processFileList(driveService.files().list()
                            .setQ(finalQ)
                            .setSpaces("drive")
                            .execute())) {
                        // Files without a name are skipped; with several matches, the last one
                        // listed wins.
                        if (file.getName() != null && file.getName().matches(backupFileName)) {
                            fileId = file.getId();
                        }
                    }

                    if (null == fileId || fileId.isEmpty()) {
                        callback.onResult(Pair.create(TaskStatus.TASK_QUERY_REMOTE_FILE_NOT_EXIST, null));
                    } else {
                        callback.onResult(Pair.create(TaskStatus.TASK_QUERY_REMOTE_FILE_OK, fileId));
                    }
                } catch (Exception e) {
                    callback.onResult(Pair.create(TaskStatus.TASK_QUERY_REMOTE_FILE_ERROR, "Could not list drive files."));
                }
            }
        });
    }

    /**
     * Creates an empty placeholder file in the backup folder, which uploadBackupFile later fills
     * and renames. On success the result carries a message, not the id, so later steps rely on the
     * fileId field.
     */
    public void createRemoteFile(ResultCallback callback) {
        String name = "bcp-00000000-0000" + context.getString(R.string.def_bcp_file_suffix);

        if ((null == folderId) || folderId.isEmpty()) {
            callback.onResult(Pair.create(TaskStatus.TASK_CREATE_REMOTE_FILE_ERROR, "Empty Drive Bcp Folder ID."));
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                fileId = null;

                try {
                    com.google.api.services.drive.model.File remoteFile = new com.google.api.services.drive.model.File();
                    remoteFile.setMimeType(binaryMimeType).setName(name);
                    remoteFile.setParents(Collections.singletonList(folderId));

                    com.google.api.services.drive.model.File googleFile = driveService.files().create(remoteFile).execute();
                    if (googleFile != null) {
                        fileId = googleFile.getId();
                    }

                    if (null == fileId || fileId.isEmpty()) {
                        callback.onResult(Pair.create(TaskStatus.TASK_CREATE_REMOTE_FILE_ERROR, "Could not create Drive Bcp File."));
                    } else {
                        callback.onResult(Pair.create(TaskStatus.TASK_CREATE_REMOTE_FILE_OK, "Created Bcp File."));
                    }
                } catch (Exception e) {
                    callback.onResult(Pair.create(TaskStatus.TASK_CREATE_REMOTE_FILE_ERROR, "Could not create Drive Bcp File."));
                }
            }
        });
    }

    /**
     * Checks folderId, fileId and localPath on the caller's thread and reports the first one that
     * is missing. It then replaces the content of file fileId with the local backup and renames
     * it. Because it updates rather than creates, a run that found today's file overwrites it
     * instead of adding another.
     */
    public void uploadBackupFile(ResultCallback callback) {
        if (null == folderId || folderId.isEmpty()) {
            callback.onResult(Pair.create(TaskStatus.TASK_UPLOAD_BCP_FILE_ERROR, "Empty Drive Bcp FOLDER_ID."));
            return;
        }

        if (null == fileId || fileId.isEmpty()) {
            callback.onResult(Pair.create(TaskStatus.TASK_UPLOAD_BCP_FILE_ERROR, "Empty Drive Bcp FILE_ID."));
            return;
        }

        if ((null == localPath) || localPath.isEmpty()) {
            callback.onResult(Pair.create(TaskStatus.TASK_UPLOAD_BCP_FILE_ERROR, "Empty Local Bcp FILE_PATH."));
            return;
        } else {
            // Takes the text after the last slash: '/data/bcp/bcp-x.db' gives 'bcp-x.db'. A path
            // without a slash is used whole, since lastIndexOf returns -1.
            fileName = localPath.substring(localPath.lastIndexOf("/") + 1);
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    com.google.api.services.drive.model.File remoteFile = new com.google.api.services.drive.model.File();
                    remoteFile.setName(fileName);

                    File localFile = new File(localPath);
                    FileContent localContent = new FileContent(uploadMimeType, localFile);

                    com.google.api.services.drive.model.File googleFile = driveService.files().update(fileId, remoteFile, localContent).execute();

                    callback.onResult(Pair.create(TaskStatus.TASK_UPLOAD_BCP_FILE_OK, "App Backup File updated on Cloud Drive"));
                } catch (Exception e) {
                    callback.onResult(Pair.create(TaskStatus.TASK_UPLOAD_BCP_FILE_ERROR, "App Backup File Update Failed"));
                }
            }
        });
    }
}
