/*
 * Runs a Bluetooth sync screen with a scan button and a send button. On Android Q and later, the
 * scan button first asks the user to turn location on if it is off. It then checks permissions,
 * creates a BluetoothController when none is usable and starts discovery. The send button connects
 * when there is no connection, and otherwise writes a 9-byte packet built by PacketBuilder.
 * onCreate creates the SettingsStore and DatabaseHelper that are handed to the controller and
 * takes a partial wake lock, which onStop releases after stopping the controller. Returning from
 * location settings with location on restarts the activity with an "rsc" extra, and onStart turns
 * that extra into a scan click.
 */
package gmin.app.reservations.ts.free.sync;

import gmin.app.reservations.ts.free.R;

import app.ui.DatabaseHelper;
import app.ui.PermissionHelper;
import app.ui.ProgressOverlay;
import app.ui.SettingsStore;
import app.ui.ThemeUtils;
import protocol.PacketBuilder;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import androidx.activity.ComponentActivity;
import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;

import java.util.Calendar;

public class BTmainActivity extends ComponentActivity
{
	final ComponentActivity activity = this;
	
	BluetoothController controller;
	Handler handler;
	private PowerManager.WakeLock wakeLock = null;
	DatabaseHelper dbHelper = null;
	SettingsStore prefs = null;
	
    /**
     * Marks the location-settings request. The onActivityResult parameter has the same name, so
     * the comparison there must use this.requestCode.
     */
    final int requestCode = 18932;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == this.requestCode)
		{
				LocationManager mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
				// If location is still off when the user comes back, the activity gives up with
				// RESULT_CANCELED instead of prompting again.
				if(!LocationManagerCompat.isLocationEnabled(mLocationManager))
				{
					setResult(RESULT_CANCELED);
			        finish();
					return;
				}
				
				// restart the activity so that the scan starts again
				new Handler().postDelayed(new Runnable(){
		        	@Override
					public void run()
		        	{
		            	// The "rsc" extra tells the new instance it is a restart. Its onStart sees
		            	// a value above -1 and clicks the scan button.
		            	Intent i = new Intent(activity, activity.getClass());
		            	i.putExtra("rsc", 1);
		                
			            activity.setResult(RESULT_OK);
			            
		                activity.finish(); // call this to finish the current activity
		                activity.startActivity(i);
		                activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		            }
		        }, 400L); // in ms
		}
	}
		
	/**
	 * Returns true only when it has shown the enable-location dialog, and the caller must then
	 * stop. Before Android Q it returns false without checking location at all. The dialog
	 * callback opens location settings only when arg1 is 1, and the result arrives in
	 * onActivityResult under requestCode.
	 */
	private boolean promptLocationIfOff()
	{
		if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q)
		{
			return(false);
		}
		
		LocationManager mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		if(!LocationManagerCompat.isLocationEnabled(mLocationManager))
		{
			Handler.Callback callback = new Handler.Callback()
			{
				@Override
				public boolean handleMessage(Message m)
				{
					if(m.arg1 == 1)
					{
						startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), requestCode);
					}
					return(false);
				}
			}; 
			
			ThemeUtils.showMessageDialog(activity, null, getString(R.string.txt_prefstp00_dlgenableloc), callback);
			return(true);
		}
			
		return(false);
	}
	
	@Override
	public void onConfigurationChanged(android.content.res.Configuration c)
	{
		super.onConfigurationChanged(c);
		ThemeUtils.setupEdgeToEdge(activity, R.id.bt_main_root);
	}
	
	@Override
	protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		
        ThemeUtils.applyTheme(activity);
		
       	requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.btactivity);
		ThemeUtils.setupEdgeToEdge(activity, R.id.bt_main_root);
		
		ProgressOverlay.attach(activity);
        
		prefs = new SettingsStore(getApplicationContext());
		dbHelper = new DatabaseHelper(getApplicationContext());
		
		handler = new Handler();
				
        // Without WAKE_LOCK permission the rest of setup is skipped, including both button click
        // listeners.
        if(checkSelfPermission(android.Manifest.permission.WAKE_LOCK) != PackageManager.PERMISSION_GRANTED)
		{
        	return;
		}
        
		PowerManager pwrm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = pwrm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ts:lt:WL7A43k93aBT");
		try
		{
       		if(wakeLock != null)
        	{
       			wakeLock.acquire();
        	}
		}
		catch(Exception e)
		{}
        
		// On a new instance the controller is still null here, so the scan button starts with this
		// alternate label.
		if(controller == null || controller.adapter == null)
        {
			((Button) findViewById(R.id.btnscan)).setText(activity.getString(R.string.txt_appwdgt01_btndscvrd2lbl));
        }
                
        findViewById(R.id.btnscan).setOnClickListener(new View.OnClickListener() 
		{
            @Override
            public void onClick(View view)
            {
       			// Order matters: location is checked first, then permissions. checkPermissions
       			// returns false when it had to issue a request, and onRequestPermissionsResult
       			// later clicks scan again.
       			if(true == promptLocationIfOff())
       			{
       				return;
       			}
       			else if(checkPermissions() == true)
                {
                	if(controller == null || controller.adapter == null)
                	{
                		controller = new BluetoothController(activity, dbHelper, prefs);
                	}
                	
                	// Scanning continues if the adapter is null or enabled. With a null adapter,
                	// startScanning shows a message and clears the controller, so the next click
                	// creates a new one.
                	if(controller.adapter == null || controller.adapter.isEnabled())
                	{
                		startScanning();
                	}
                }
           }
        });
                
        findViewById(R.id.btnsend).setOnClickListener(new View.OnClickListener()
        {
        	@Override
            public void onClick(View view)
        	{
        		if(controller != null)
        		{
	        		if(controller.isConnected() == false)
	    			{
	    				controller.connect();
	    			}
	        		else
	        		{        			
	        			// When already connected, permission group 1 is requested first. If a
	        			// request was issued, this click sends nothing.
	        			if(true == PermissionHelper.requestPermissionGroup(activity, handler, 1))
	         		   {   
	      					return;
	      			   }

	        			Calendar.getInstance();

	        			// A 9-byte buffer; PacketBuilder writes command 2 and the long value into
	        			// it, and the layout is defined there.
	        			byte[] um = new byte[9];
	        			
	        			PacketBuilder.setCommand((byte) 2, um);
	        			PacketBuilder.setValue(81139050L, um);
	        			
	        			controller.write(um);
	        		}
        		}
        	}
        });
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	protected void onPostResume()
	{
		super.onPostResume();			
		
		// When BLUETOOTH_SCAN is granted and the adapter is enabled and discoverable, the scan
		// button gets the discoverable label. When the permission is missing, group 4 is requested
		// instead.
		if (ContextCompat.checkSelfPermission(this,android.Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED)
		{
			if(controller != null && controller.getAdapter() != null)
			{
				if(controller.adapter.isEnabled())
				{
					if(controller.adapter.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE)
					{
						((Button) findViewById(R.id.btnscan)).setText(activity.getString(R.string.txt_appwdgt01_btnscanlbl2));
					}
				}
			}
		}
		else
		{
			PermissionHelper.requestPermissionGroup(activity, handler, 4);
   			return;
		}
	}
	
	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
	    // A nonzero result shows the Bluetooth alert. Zero clicks scan again, so an interrupted
	    // scan goes on after the grant.
	    if(0 != PermissionHelper.handlePermissionResult(this, new Handler(), requestCode, permissions, grantResults))
	    {
	    	ThemeUtils.showProgressDialog(activity, getString(R.string.txt_perm_btalert));
	    }
	    else
	    {
	    	findViewById(R.id.btnscan).callOnClick();
	    }
    }
			
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();		
		
		Intent myIntent = getIntent();
		// -1 is the default, so a normal launch starts no scan.
		int rsc = myIntent.getIntExtra("rsc", -1);
		
		if(rsc > -1)
		{
			findViewById(R.id.btnscan).callOnClick();
		}
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		if(controller != null)
		{
			// Each stop shuts down the controller, releases the wake lock, closes the database
			// helper and detaches the progress overlay.
			controller.stop(this, false);
		}
		
		if(wakeLock != null)
		{
			try
			{
				wakeLock.release();
			}
			catch(Exception e)
			{}
		}
		
		if(dbHelper != null)
		{
			dbHelper.close();
		}
		
		ProgressOverlay.detach(activity);
	}
	
	// true when no permission had to be requested
	private boolean checkPermissions()
	{
		// Group 4 is the same group that onPostResume requests when BLUETOOTH_SCAN is missing.
		if(true == PermissionHelper.requestPermissionGroup(activity, handler, 4))
		 {   
    		return(false);
		 }
		else
		{
	    	return(true);
		}
	}
	
    private void startScanning()
    {
		// Discovery needs both a controller and an adapter. Otherwise the controller is dropped so
		// the scan button rebuilds it next time.
		if(controller != null && controller.getAdapter() != null)
		{
			controller.startDiscovery(activity);
		}
		else
		{
			ThemeUtils.showProgressDialog(activity, getString(R.string.txt_btlbl));
			controller = null;
		}
    }    
}
