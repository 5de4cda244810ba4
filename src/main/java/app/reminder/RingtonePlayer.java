/*
 * Plays an audio file once through a single MediaPlayer while temporarily setting the music stream
 * volume. The earlier volume is put back when playback completes or fails to start. savedVolume is
 * shared by playAlert and the completion listener and holds the volume to restore, with -1 meaning
 * nothing is saved.
 */
package app.reminder;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

public class RingtonePlayer {
    Context context = null;
    MediaPlayer player = null;
    int streamType = AudioManager.STREAM_ALARM;
    int savedVolume = -1;
    public RingtonePlayer (Context context_) {
        context = context_;
        player = new MediaPlayer();
    }

    /**
     * Restores and clears any saved volume, then resets the player so the next playAlert can set a
     * new data source.
     */
    MediaPlayer.OnCompletionListener completionListener =
            new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    if (savedVolume!=-1) {
                        ((AudioManager) context.getApplicationContext().getSystemService(
                                Context.AUDIO_SERVICE))
                                .setStreamVolume(
                                        AudioManager.STREAM_MUSIC,
                                        savedVolume,
                                        AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE
                                );
                        savedVolume = -1;
                    }
                    player.reset();
                }
            };

    public void playAlert(int volume, String absFileName) {
        if (absFileName==null) {return;}
        Uri uri = Uri.parse(absFileName);
        // Resetting first lets the same player take a new file even while a previous one is still
        // loaded.
        player.reset();
        player.setOnCompletionListener(completionListener);

        AudioManager audioManager_ = (AudioManager) context.getApplicationContext().getSystemService(
                Context.AUDIO_SERVICE);
        // Only the first call since the last restore saves the volume, so two quick alerts still
        // restore the level from before the first one.
        if (savedVolume==-1) {
            // first time, storing original value
            savedVolume = audioManager_.getStreamVolume(AudioManager.STREAM_MUSIC);
        }

        try {
            audioManager_.setStreamVolume(
                    AudioManager.STREAM_MUSIC,
                    volume,
                    AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE
                    );
            // prepare runs synchronously and throws if the file can't be opened, which sends
            // control to the catch.
            player.setDataSource(context, uri);
            player.prepare();
            player.start();
        } catch (Exception e) {
            // Any failure puts the saved volume back and clears it; the player is not reset here,
            // and the next playAlert resets it.
            if (savedVolume!=-1) {
                audioManager_.setStreamVolume(
                        AudioManager.STREAM_MUSIC,
                        savedVolume,
                        AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE
                );
                savedVolume = -1;
            }

        }

    }


}
