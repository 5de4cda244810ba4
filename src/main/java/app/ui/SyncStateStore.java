/*
 * Keeps four long values in the app's private SharedPreferences file, named after the package: two
 * last-change timestamps (GDC and GDG) and two sync times (A and B). hasNewGdc and hasNewGdg
 * report new data when a timestamp is greater than its paired sync time, and startConnMonitor uses
 * them to decide whether to start ConnMonitorSrvc. saveTimestamp records a change and notifies
 * SrvcWebCal; saveSyncTimeA and saveSyncTimeB record the matching sync points.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.content.ContextCompat;

import gmin.app.reservations.ts.free.ConnMonitorSrvc;
import gmin.app.reservations.ts.free.R;
import gmin.app.reservations.ts.free.webcal.SrvcWebCal;

public class SyncStateStore{
    /**
     * All four getters return -1 when their key has never been written.
     */
    private static long getGdgTimestamp(Context context){
        long result;
        SharedPreferences sharedPn = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

        result = sharedPn.getLong(context.getString(R.string.settings_id_counter_last_gdg_sync),-1);

        return result;
    }

    private static long getGdcTimestamp(Context context){
        long result;
        SharedPreferences sharedPn = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

        result = sharedPn.getLong(context.getString(R.string.settings_id_counter_last_gdc_sync),-1);

        return result;
    }

    private static long getSyncTimeA(Context context){
        long result;
        SharedPreferences sharedPn = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

        result = sharedPn.getLong(context.getString(R.string.settings_id_counter_sync_time_a),-1);

        return result;
    }

    private static long getSyncTimeB(Context context){
        long result;
        SharedPreferences sharedPn = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

        result = sharedPn.getLong(context.getString(R.string.settings_id_counter_sync_time_b),-1);

        return result;
    }

    /**
     * Checks if the last GDC timestamp is newer than sync time A
     *
     * @param context Application context
     * @return true if new data available, false otherwise
     */
    public static boolean hasNewGdc(Context context){
        long tmpDbGdc = SyncStateStore.getGdcTimestamp(context);
        long  actDeviceGdcSync = SyncStateStore.getSyncTimeA(context);

        // Example: a timestamp of 1000 and sync time A of 900 give true, and after
        // saveSyncTimeA(context, 1000) the strict comparison gives false. With neither key
        // written, both are -1, so the result is false.
        if(tmpDbGdc > actDeviceGdcSync)
            return true;
        else
            return false;
    }

    /**
     * Checks if the last GDG timestamp is newer than sync time B
     *
     * @param context Application context
     * @return true if new data available, false otherwise
     */
    public static boolean hasNewGdg(Context context){
        // Same rule as hasNewGdc, pairing the GDG timestamp with sync time B.
        long tmpDbGdg = SyncStateStore.getGdgTimestamp(context);
        long actDeviceGdgSync = SyncStateStore.getSyncTimeB(context);

        if(tmpDbGdg > actDeviceGdgSync)
            return true;
        else
            return false;
    }

    /**
     * Starts ConnMonitorSrvc if it shall run
     *
     * @param context Application context
     */
    public static void startConnMonitor(Context context){
        // basic condition for service : webcal enabled and webcal status from previous session active
        if(!ProductExpiry.isWebcalActive(context))
            return;

        if(!SrvcWebCal.isEnabled(context))
            return;

        // The service starts only when at least one timestamp is ahead of its sync time.
        if(!(SyncStateStore.hasNewGdc(context)||SyncStateStore.hasNewGdg(context)))
            return;

        // On API 26 and later, ContextCompat.startForegroundService calls startForegroundService,
        // which requires the service to call startForeground promptly. The service receives the
        // action string and the boolean "db" extra.
        Intent intent = new Intent(context, ConnMonitorSrvc.class);
        intent.setAction("ConnMonitorSrvc:start");
        intent.putExtra("db",true);
        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * Option 1 writes the GDC timestamp and option 2 the GDG timestamp (ReservationRepository
     * passes 2), each after notifying SrvcWebCal with the matching tag. Any other option writes
     * nothing, though commit still runs synchronously and its result is ignored.
     */
    public void saveTimestamp(Context context,long d,int option){
        SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;

        editor = settings.edit();

        switch(option){
            case 1:
                SrvcWebCal.markDataChanged(context,"GDC");
                editor.putLong(context.getString(R.string.settings_id_counter_last_gdc_sync),d);
                break;
            case 2:
                SrvcWebCal.markDataChanged(context, "GDG");
                editor.putLong(context.getString(R.string.settings_id_counter_last_gdg_sync),d);
                break;
        }

        editor.commit();
    }

    /**
     * Storing the current GDC timestamp here makes hasNewGdc false until saveTimestamp stores a
     * larger one.
     */
    public void saveSyncTimeA(Context context,long d){
        SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;

        editor = settings.edit();

        editor.putLong(context.getString(R.string.settings_id_counter_sync_time_a),d);

        editor.commit();
    }

    /**
     * Counterpart of saveSyncTimeA for sync time B, which hasNewGdg compares with the GDG
     * timestamp.
     */
    public void saveSyncTimeB(Context context,long d){
        SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;

        editor = settings.edit();

        editor.putLong(context.getString(R.string.settings_id_counter_sync_time_b),d);

        editor.commit();
    }
}
