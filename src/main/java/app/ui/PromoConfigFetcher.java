/*
 * Pulls promotion settings from Firebase Remote Config, copies them into the app's private
 * SharedPreferences, and answers whether the promotion applies to the device language right now.
 * fetchConfig starts an asynchronous fetch bound to the activity. On success, saveConfig stores
 * five values and then, if a callback was given, posts a message whose arg1 carries the result of
 * isActiveForLocale. isActiveForLocale reads only the stored copy, so it gives the last fetched
 * answer, or false before any value has been stored.
 */
package app.ui;

import gmin.app.reservations.ts.free.R;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import java.util.Locale;

public class PromoConfigFetcher
{
    /**
     * commit writes synchronously before the status check below, so isActiveForLocale already sees
     * the values just stored.
     */
    private void saveConfig(Context _context, Handler.Callback _callback, String _languages, long _startDate, long _endDate, long _tempPro, long _char)
    {
        SharedPreferences spref = _context.getSharedPreferences(_context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = spref.edit();

        editor.putString(_context.getString(R.string.remotePromoLanguageKey), _languages);
        editor.putLong(_context.getString(R.string.remotePromoStartDateKey), _startDate);
        editor.putLong(_context.getString(R.string.remotePromoEndDateKey), _endDate);
        editor.putLong(_context.getString(R.string.proExpiryfKey) , _tempPro);
        editor.putLong(_context.getString(R.string.charExpiryfKey), _char);
        editor.commit();

        if (null != _callback)
        {
            // new Handler(callback) binds to the current thread's Looper; here that is the
            // completion listener's thread, which is the main thread for the activity-bound
            // listener.
            Handler promoHandler = new Handler(_callback);
            Message promoStatusMsg = new Message();

            // arg1: 0 = promo inactive, 1 = promo active
            if (!this.isActiveForLocale(_context))
            {
                promoStatusMsg.arg1 = 0;
            }
            else promoStatusMsg.arg1 = 1;

            promoHandler.sendMessage(promoStatusMsg);
        }
    }

    /**
     * The stored language list is comma-separated, and each entry is compared in lower case with
     * the default locale's language code, so spaces around commas prevent a match. Example:
     * "en,de" on a German device matches "de", and the result is then true only strictly between
     * the start and end stamps. A missing end date reads as -1, which gives false.
     */
    public boolean isActiveForLocale(Context _context)
    {
        final SharedPreferences spref = _context.getSharedPreferences(_context.getPackageName(), Context.MODE_PRIVATE);
        final String allLanguages = spref.getString(_context.getString(R.string.remotePromoLanguageKey), null);
        final long startDate = spref.getLong(_context.getString(R.string.remotePromoStartDateKey), -1);
        final long endDate = spref.getLong(_context.getString(R.string.remotePromoEndDateKey), -1);

        if (null == allLanguages)
            return false;

        String[] separatedLangs = allLanguages.split(",");

        for (int i = 0; i < separatedLangs.length; i++)
        {
            if (separatedLangs[i].toLowerCase().equals(Locale.getDefault().getLanguage().toLowerCase()))
            {
                return ((System.currentTimeMillis() > startDate) &&
                    (System.currentTimeMillis() < endDate));
            }
        }

        return false;
    }

    public void fetchConfig(final Activity _activity, final Handler.Callback _callback)
    {
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        // A minimum fetch interval of 60 s limits how often a real fetch happens. The defaults
        // resource supplies values for keys the server does not send.
        config.setConfigSettingsAsync(new FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(60L).build());
        config.setDefaultsAsync(R.xml.remote_config_defaults);
        // Passing the activity scopes the listener to it, so the listener is removed when the
        // activity stops.
        config.fetchAndActivate().addOnCompleteListener(_activity, new OnCompleteListener<Boolean>()
        {
            @Override
            public void onComplete(Task<Boolean> task)
            {
                // When task.isSuccessful() is false, nothing is stored and _callback is never called.
                if (task.isSuccessful())
                {
                    final String allowedLanguages = config.getString(
                        _activity.getString(R.string.remotePromoLanguageKey));

                    final long stampFrom =
                        config.getLong(_activity.getString(R.string.remotePromoStartDateKey));
                    final long stampTo =
                        config.getLong(_activity.getString(R.string.remotePromoEndDateKey));

                    final long tempPro =
                        config.getLong(_activity.getString(R.string.proExpiryfKey));

                    final long char1 =
                            config.getLong(_activity.getString(R.string.charExpiryfKey));

                    PromoConfigFetcher.this.saveConfig(_activity, _callback, allowedLanguages,
                        stampFrom, stampTo,tempPro,char1);
                }
            }
        });
    }

}
