package gmin.app.reservations.ts.free.rmd;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * Starts the alarm tone when AlarmScheduler may not start the audio service itself: the input
 * "act" is the action handed to RmdAudioService ("BB" starts the tone loop).
 */
public class BgWorkerAudio extends Worker {

    public BgWorkerAudio(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        String act = getInputData().getString("act");
        if (act == null) {
            return Result.failure();
        }
        Intent intent = new Intent(getApplicationContext(), RmdAudioService.class);
        intent.setAction(act);
        try {
            ContextCompat.startForegroundService(getApplicationContext(), intent);
        } catch (Exception e) {
            return Result.failure();
        }
        return Result.success();
    }
}
