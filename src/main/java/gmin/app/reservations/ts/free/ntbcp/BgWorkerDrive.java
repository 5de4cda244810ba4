/*
 * Turns DriveBackupTask's callback-driven steps into one blocking sequence on WorkManager's worker
 * thread. Each step is started with the shared callback, which only drops its result into the
 * queue. nextStatus then blocks for that one result before the next step starts, so the steps
 * never overlap. A missing folder or file is created before moving on. Without a network the work
 * is retried later instead of failing.
 */
package gmin.app.reservations.ts.free.ntbcp;

import android.content.Context;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.backup.drive.DriveBackupTask;
import app.backup.drive.DriveBackupTask.TaskStatus;
import app.backup.drive.NetworkChecker;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Cloud backup queued by BackupScheduler: runs the DriveBackupTask steps one after another (sign
 * in, local backup file, backup folder, backup file, upload) and stops at the first step that
 * fails. The last step's status is the output under "status".
 */
public class BgWorkerDrive extends Worker {

    /**
     * Receives step results from the callback, whichever thread that runs on, and hands them to
     * doWork in order.
     */
    private final BlockingQueue<Pair<TaskStatus, String>> results = new LinkedBlockingQueue<>();

    public BgWorkerDrive(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    private TaskStatus nextStatus() {
        try {
            // Waits at most two minutes per step; a timeout or an interrupt gives null, which
            // fails the run with an empty status.
            Pair<TaskStatus, String> result = results.poll(2, TimeUnit.MINUTES);
            return result == null ? null : result.first;
        } catch (InterruptedException e) {
            return null;
        }
    }

    private Result finish(boolean ok, TaskStatus status) {
        // The status is stored by its enum name, for example "TASK_SIGN_IN_OK", and both success
        // and failure carry it.
        Data out = new Data.Builder().putString("status", status == null ? "" : status.name()).build();
        return ok ? Result.success(out) : Result.failure(out);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        if (!new NetworkChecker().isConnected(context)) {
            // Retry lets WorkManager run the work again later instead of ending it as failed.
            return Result.retry();
        }

        DriveBackupTask task = new DriveBackupTask(context);
        DriveBackupTask.ResultCallback callback = result -> results.add((Pair<TaskStatus, String>) result);

        task.signIn(callback);
        TaskStatus status = nextStatus();
        if (status != TaskStatus.TASK_SIGN_IN_OK) {
            return finish(false, status);
        }

        task.createLocalBackup(callback);
        status = nextStatus();
        if (status != TaskStatus.TASK_CREATE_LOCAL_BCP_FILE_OK) {
            return finish(false, status);
        }

        task.queryRemoteFolder(callback);
        status = nextStatus();
        if (status == TaskStatus.TASK_QUERY_REMOTE_FOLDER_NOT_EXIST) {
            task.createRemoteFolder(callback);
            status = nextStatus();
        }
        // Either an existing folder or a newly created one lets the run continue; a failed create
        // ends the run with the create step's status.
        if (status != TaskStatus.TASK_QUERY_REMOTE_FOLDER_OK && status != TaskStatus.TASK_CREATE_REMOTE_FOLDER_OK) {
            return finish(false, status);
        }

        task.queryRemoteFile(callback);
        status = nextStatus();
        if (status == TaskStatus.TASK_QUERY_REMOTE_FILE_NOT_EXIST) {
            task.createRemoteFile(callback);
            status = nextStatus();
        }
        if (status != TaskStatus.TASK_QUERY_REMOTE_FILE_OK && status != TaskStatus.TASK_CREATE_REMOTE_FILE_OK) {
            return finish(false, status);
        }

        task.uploadBackupFile(callback);
        status = nextStatus();
        // The run succeeds only when the upload reports TASK_UPLOAD_BCP_FILE_OK.
        return finish(status == TaskStatus.TASK_UPLOAD_BCP_FILE_OK, status);
    }
}
