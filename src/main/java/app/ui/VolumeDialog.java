/*
 * Shows a popup with a seek bar for alert volume, plays a preview while the bar moves, and reports
 * the final level when the popup closes. showVolumePopup stores its arguments in static fields
 * that the shared VolumeSeekListener reads, so only one popup's state is kept, and a second call
 * overwrites the first. Each progress change updates volume, plays label's alert through
 * RingtonePlayer and retitles the popup with the percentage; dismissing the popup posts the
 * current volume in arg1 to the callback.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import app.popup.PopupBuilder;
import app.reminder.RingtonePlayer;
import gmin.app.reservations.ts.free.R;

public abstract class VolumeDialog {
    /**
     * These static fields are written by showVolumePopup and read by the seek listener; they keep
     * the last activity that was passed in.
     */
    static Activity activity;
    static DatabaseHelper listener;
    static int volume;
    static String label;
    static RingtonePlayer volumeBarHelper;
    private static View popupView;
    private static PopupBuilder popupBuilder;

    public static boolean sendVolumeMessage(Handler.Callback callback) {
        Handler handler = new Handler(callback);
        Message m = new Message();
        m.arg1 = volume;
        handler.sendMessage(m);
        return true;
    }

    public static void showVolumePopup(Activity activity, View v, DatabaseHelper listener, int volume, String label, Handler.Callback callback) {
        VolumeDialog.activity = activity;
        VolumeDialog.listener = listener;
        VolumeDialog.volume = volume;
        VolumeDialog.label = label;

        volumeBarHelper = new RingtonePlayer(activity);
        popupBuilder = new PopupBuilder();
        popupBuilder.inflate(activity, R.layout.popup_volume_ic);
        popupView = popupBuilder.getContentView();
        PopupWindow popupWindow = popupBuilder.getPopupWindow();

        AudioManager audioManager = (AudioManager) VolumeDialog.activity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

        SeekBar volumeControl = (SeekBar) popupView.findViewById(R.id.seekBarVolume);
        // The bar's range is the music stream's maximum index, so progress counts volume steps;
        // SeekBar clamps a starting volume above that maximum.
        volumeControl.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumeControl.setProgress(volume);
        // The listener is attached after setProgress, so setting the starting value plays no
        // preview.
        volumeControl.setOnSeekBarChangeListener(seekListener);
        // The percentage uses integer math: volume 7 on a maximum of 15 gives 700 / 15 = 46 %.
        popupBuilder.setTitle(VolumeDialog.activity.getString(R.string.alert_volume) + "   " + volume * 100 / volumeControl.getMax() + " %");

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // This reads the static volume field that the listener keeps updating; if the bar
                // never moved, that is still the starting value.
                sendVolumeMessage(callback);
            }
        });

        popupBuilder.show(activity, v, ThemeUtils.getSavedTheme(activity));
    }

    static VolumeSeekListener seekListener = new VolumeSeekListener();

    static class VolumeSeekListener implements SeekBar.OnSeekBarChangeListener{

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // This runs for programmatic changes as well as touches, since fromUser is not
            // checked, so every step plays the alert.
            volume = progress;
            volumeBarHelper.playAlert(volume, label);

            popupBuilder.setTitle(activity.getString(R.string.alert_volume) + "   " + progress * 100 / seekBar.getMax() + " %");
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };
}
