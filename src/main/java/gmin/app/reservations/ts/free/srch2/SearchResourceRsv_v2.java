/*
 * An activity that lists appointments in a date range, filtered by the search mode passed in the
 * intent. The start and end dates come from DatePrefs, and DatePickerAct results change them. A
 * popup picks the service or employee and reports the chosen id to selectCallback, which stores it
 * in selectedId and starts a search. startSearch cancels any running SearchTask and starts a new
 * one. The task waits briefly, queries through AppointmentDetailsBinder, builds an
 * AppointmentAdapter and posts it to the RecyclerView through the shared Handler. actionCallback
 * switches the adapter's edit mode and exports HTML reports, and confirmCallback deletes the rows
 * picked in edit mode, then searches again.
 */
package gmin.app.reservations.ts.free.srch2;

import app.ui.AbsenceLoader;
import app.ui.AppointmentColorMapper;
import app.ui.ConfirmDialogs;
import app.ui.DatabaseHelper;
import app.ui.GroupingMode;
import app.ui.OptionsPopup;
import app.ui.PopupMenuHelper;
import app.ui.ProductExpiry;
import app.ui.ScheduleDao;
import app.ui.ServicePopup;
import app.ui.SettingsStore;
import app.ui.ThemeUtils;
import app.ui.TimeFormatter;
import app.ui.TimestampedMap;
import app.ui.AdBannerLoader;

import app.appointments.AppointmentAdapter;
import app.appointments.AppointmentDetailsBinder;

import storage.DocumentPicker;

import app.report.html.HtmlReports;

import gmin.app.reservations.ts.free.DatePickerAct;
import gmin.app.reservations.ts.free.DatePrefs;
import gmin.app.reservations.ts.free.R;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class SearchResourceRsv_v2 extends ComponentActivity {

    private RecyclerView resultList;
    private RecyclerView.Adapter resultAdapter;
    private RecyclerView.LayoutManager layoutManager;

    private AdView adView;

	/**
	 * Sent with each DatePickerAct launch; onActivityResult compares against this.requestCode
	 * because its parameter of the same name hides this field.
	 */
	private final int requestCode = 9300;
	
	//search mode from the intent: 0 by service, 1 by group, 2 by employee
	int searchMode;
	//id passed with the "cid" extra, preselected in mode 2
	long clientId;
	
	/**
	 * The no-argument constructor binds the Handler to the looper of the thread that builds the
	 * activity, and SearchTask posts its UI changes through it.
	 */
	Handler handler = new Handler();
	SearchTask searchTask = null;
	SettingsStore settings = null;
	DatabaseHelper database = null;
	ContentValues settingValues = null;
	
	
	/**
	 * -1 means nothing is chosen; search and export in modes 1 and 2 read this value, and mode 0
	 * searches with whatever value it holds.
	 */
	private long selectedId = -1;
	private TimestampedMap entries = new TimestampedMap();
	
	long lastId = -1;
	/**
	 * Both stay null until onCreate loads them from DatePrefs, and the date buttons, the export
	 * and SearchTask all read them; onCreate returns before that point when the intent has no "m"
	 * extra.
	 */
	Calendar startDate = null;
	Calendar endDate = null;
		
	ComponentActivity activity = this;
	
	/**
	 * Loads the employee record by id and leaves both the button and selectedId unchanged when the
	 * record is null or empty. Otherwise it gives the button the theme's selection background,
	 * shows the name and stores the id.
	 */
	private void applyEmployeeLabel(long employeeId) {
		ContentValues employee = AbsenceLoader.loadById(employeeId, activity, database);
		if (employee == null || employee.size()==0) {
			return;
		}
		String name = employee.getAsString(activity.getString(R.string.res_col_name));
		final Button b=(Button)findViewById(R.id.btnSelectedItem);
		b.setBackgroundResource(ThemeUtils.resolveThemeResourceId(activity, R.attr.selectButtonBackground));
		// Saved themes numbered below 4 get white text and the rest black, so theme 2 gives white
		// and theme 4 gives black.
		final int textColor = (ThemeUtils.getSavedTheme(activity) < 4 ? Color.WHITE : Color.BLACK);
		b.setTextColor(textColor);
		b.setText(name);
		selectedId = employeeId;
	}

    /**
     * Mode 0 has no selection label to show. Mode 2 passes the current id to applyEmployeeLabel.
     * Mode 1 needs an id other than -1, reads the group's name and color, and maps the color to a
     * background resource.
     */
    private void refreshSelectionLabel() {
        if (searchMode == 0) {
            return;
        }
        if (searchMode == 2) {
            applyEmployeeLabel(selectedId);
        } else if (searchMode == 1 && selectedId != -1) {
            ContentValues appointmentValues = AppointmentColorMapper.getAppointmentValues(
                    selectedId, activity, database);
            if (appointmentValues == null) {
                return;
            }
            String title = appointmentValues.getAsString(activity.getString(R.string.group_col_name));
            Integer origColor = appointmentValues.getAsInteger(activity.getString(R.string.group_col_color));
            int resIdBackground = AppointmentColorMapper.getColorResource(activity, origColor);
            final TextView btnText = (TextView) findViewById(R.id.btnSelectedItem);
            btnText.setTextColor(Color.WHITE);
            // When the color maps to -1 the button keeps its earlier background but still gets the
            // white text and the new title.
            if (resIdBackground != -1) {
                ((Button) findViewById(R.id.btnSelectedItem)).setBackgroundResource(resIdBackground);
            }
            ((Button) findViewById(R.id.btnSelectedItem)).setText(title);
        }
    }
	
    /**
     * The popups send the chosen id as a Long in msg.obj. A null obj returns false and leaves
     * selectedId unchanged. An id of -1 is stored and returns false without starting a search. Any
     * other id updates the label and starts a search with it.
     */
    Handler.Callback selectCallback = new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			if(msg.obj != null) {
				selectedId = (Long) msg.obj;
				if (selectedId==-1) {
					return false;
				} else {
					refreshSelectionLabel();
				}
                // startSearch acts only when the view passed in has the ivSearch id, so the search
                // icon itself is handed over.
                startSearch(findViewById(R.id.ivSearch));
				return true;
			} else {
				return false;
			}
		}    	
    };
    
    /**
     * The options popup sends the chosen action in arg1. The callback returns false only when an
     * export cannot find its selection, and returns true in every other case.
     */
    final Handler.Callback actionCallback = new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
	    	switch(msg.arg1) {
	    	case R.id.menu_close:
                // Until a search has built an adapter there is no edit mode to toggle.
                if (resultAdapter == null) {
                    return true;
                }
                ((AppointmentAdapter) resultAdapter).toggleEditMode();
	    		// In edit mode the OK button, which starts the delete, takes the cancel button's
	    		// place; leaving edit mode swaps them back.
	    		if(((AppointmentAdapter) resultAdapter).isEditMode()) {
	    			findViewById(R.id.btnCancel).setVisibility(View.GONE);
	    			findViewById(R.id.btnOK).setVisibility(View.VISIBLE);
	    		} else {
	    			findViewById(R.id.btnCancel).setVisibility(View.VISIBLE);
	    			findViewById(R.id.btnOK).setVisibility(View.GONE);
	    		}
	    		break;
	    		
	    	case R.id.menu_show:
				DocumentPicker docPicker = new DocumentPicker();
	        	// Without storage access only the request is made; onActivityResult calls this
	        	// callback again with menu_show once access is granted, which resumes the export.
	        	if (!docPicker.hasAccess(activity)) {
					// onActivityResult for request 17032 calls this callback again with menu_show
					// once access is granted.
					docPicker.requestAccess(activity);
	        		
	        	} else {
		    		// Only modes 1 and 2 export; in mode 0 this case does nothing and still
		    		// returns true.
		    		if(searchMode == 2) {
		            	if (selectedId==-1) {
	            			return false;
	            		} else {	            			
	            			// The file name starts from the button label with spaces and slashes
	            			// changed to underscores, so a label "Room A/1" becomes "Room_A_1".
	            			String scheduleTitle = ((Button)findViewById(R.id.btnSelectedItem)).getText().toString().replace(" ", "_").trim();
	            			if (scheduleTitle == null) {
	            				return false;
	            			}
	            			scheduleTitle = scheduleTitle.replace(" ", "_").replace("/", "_");
	            			
	        				// Each %t conversion takes its own argument, so the date is passed
	        				// three times to get year, two-digit month and two-digit day, with no
	        				// separators. The name becomes <title>-<yyyymmdd>-<yyyymmdd>.html.
	        				String fromLabel = String.format(Locale.getDefault(), "%tY%tm%td", startDate,startDate,startDate);
	        				String toLabel = String.format(Locale.getDefault(), "%tY%tm%td", endDate,endDate,endDate);
	        				String fileName = scheduleTitle + "-" + fromLabel + "-" + toLabel + ".html";        				
	        	            // The report covers the selected employee from startDate to endDate
	        	            // and is written to the storage directory held in the loaded settings.
	        	            HtmlReports.exportItemReport(activity, database, selectedId, SearchResourceRsv_v2.this.startDate,SearchResourceRsv_v2.this.endDate, settingValues.getAsString(getResources().getString(R.string.kv_key_storage_directory)), fileName);		            		            		            		
	            		}
		            } else if(searchMode == 1) {
		            	// In mode 1 the title comes from the group record rather than the button
		            	// text, and a missing record cancels the export.
		            	ContentValues vals = AppointmentColorMapper.getAppointmentValues(selectedId, activity, database);
		            	if (vals==null) {
		            		return false;
		            	}
		            	String scheduleTitle = vals.getAsString(activity.getString(R.string.group_col_name));
		            	scheduleTitle = scheduleTitle.replace(" ", "_").replace("/", "_");
            			String fromLabel = String.format(Locale.getDefault(), "%tY%tm%td", startDate,startDate,startDate);
        				String toLabel = String.format(Locale.getDefault(), "%tY%tm%td", endDate,endDate,endDate);
        				String fileName = scheduleTitle + "-" + fromLabel + "-" + toLabel + ".html";
            			
		            	HtmlReports.exportResourceReport(activity, database, selectedId, SearchResourceRsv_v2.this.startDate,SearchResourceRsv_v2.this.endDate, settingValues.getAsString(getResources().getString(R.string.kv_key_storage_directory)), fileName);		            		
		            }
	        	}
	        	break;
	    	}
	    	return true;
		}
    	
    };
    
    /**
     * Only a message whose arg1 is the dialog's yes button deletes. Each selected id is removed one at a time,
     * then a new search reloads the list.
     */
    final Handler.Callback confirmCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if(msg.arg1 == R.id.confirm_yes) {
                // The adapter collects the selected ids while in edit mode; each one is removed
                // with its own DAO call.
                Iterable selectedIDs = (ArrayList<Long>) ((AppointmentAdapter) resultAdapter).getSelectedIds();
                for (Object selectedID1 : selectedIDs) {
                    long selectedID = (Long) selectedID1;
                    ScheduleDao.deleteById(selectedID, activity, database);
                }
                // Searching again with the same selection and range builds a new adapter, so the
                // deleted rows drop out of the list.
                startSearch((ImageView) findViewById(R.id.ivSearch));
	    		return true;
	    	} else {
	    		return false;
	    	}
		}    	
    };
    
    /**
     * Only the cancel button ends the activity here; it returns RESULT_OK with -1 for year, month
     * and day and an empty to_time. Any other view is ignored, and the method always returns true.
     */
    public boolean onCancelClick(View view) {
    	if(view.getId() == R.id.btnCancel) {    		
    		Intent i=new Intent();
			i.putExtra("y", -1);
			i.putExtra("m", -1);
			i.putExtra("d", -1);
	    	i.putExtra("to_time", "");
	    	setResult(Activity.RESULT_OK,i);
	    	finish();
	    	
    	}
    	return true;
    }
    
    /**
     * Any search that is still running is cancelled first, so only the newest task can attach its
     * adapter. Modes 0, 1 and 2 map to BY_SERVICE, BY_GROUP and BY_EMPLOYEE.
     */
    public boolean startSearch(View view) {
    	
    	if(view.getId() == R.id.ivSearch) {
    		// cancel(true) interrupts the worker; if it is still in its 200 ms sleep, the
    		// swallowed interrupt is followed by the isCancelled check, which ends the old task
    		// before it queries.
    		if(searchTask != null && searchTask.isCancelled()==false) {
        		searchTask.cancel(true);    		
        	}
    		if(searchMode == 0) {
        		searchTask = new SearchTask(handler, selectedId, GroupingMode.BY_SERVICE);
        		
        	} else if(searchMode == 1) {
        		searchTask = new SearchTask(handler, selectedId, GroupingMode.BY_GROUP);
        		
        	} else if(searchMode == 2) {
        		searchTask = new SearchTask(handler, selectedId, GroupingMode.BY_EMPLOYEE);
        	}
    		searchTask.execute(new Void[0]);
    	}
    	return true;
    }
    
    public SearchResourceRsv_v2() {    	
    	
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Results other than RESULT_OK are ignored for all three request codes.
		if(resultCode != RESULT_OK) {
			return;
		}
    	// Request 17032 returns from the storage-access request. Once access holds, storage is
    	// relocated and the export is sent again as menu_show.
    	if(requestCode == 17032) {
    		DocumentPicker docPicker = new DocumentPicker();
			docPicker.handleResult(activity, intent);
			
        	if (docPicker.hasAccess(getApplicationContext())) {
        		SettingsStore.relocateStorage(getApplicationContext());
	        	Message msgAction = new Message();
	        	msgAction.arg1 = R.id.menu_show;
	        	actionCallback.handleMessage(msgAction);
        	}

    		return;
    	}
    	
    	if(requestCode == this.requestCode) {
    		// A date result is applied only when it carries the svi button id and all three of y,
    		// m and d.
    		if(intent.hasExtra("svi") && intent.hasExtra("y") && intent.hasExtra("m") && intent.hasExtra("d")) {
        		
        		// Any svi other than btnDateFrom is treated as the end date.
        		if(intent.getIntExtra("svi", 0) == R.id.btnDateFrom) {
        			
       				// m is Calendar's zero-based month, which is what the date buttons put in the
       				// intent.
       				startDate.set(Calendar.YEAR, intent.getExtras().getInt("y"));
                	startDate.set(Calendar.MONTH, intent.getExtras().getInt("m"));
                	startDate.set(Calendar.DAY_OF_MONTH, intent.getExtras().getInt("d"));
                	startDate.set(Calendar.HOUR_OF_DAY, 0);
                	startDate.set(Calendar.MINUTE, 0);
                	startDate.set(Calendar.SECOND, 0);
                	
        			// Saving the date makes the next opening of this screen load the same range.
        			DatePrefs.saveDate(getApplicationContext(), true, startDate.getTimeInMillis());

        		} else {
        			
       				endDate.set(Calendar.YEAR, intent.getExtras().getInt("y"));
                	endDate.set(Calendar.MONTH, intent.getExtras().getInt("m"));
                	endDate.set(Calendar.DAY_OF_MONTH, intent.getExtras().getInt("d"));
                	// The end date is set to 23:56:00 on the chosen day, so the range runs from
                	// the start day's midnight to that time in millis.
                	endDate.set(Calendar.HOUR_OF_DAY, 23);
                	endDate.set(Calendar.MINUTE, 56);
                	endDate.set(Calendar.SECOND, 0);
                	
        			DatePrefs.saveDate(getApplicationContext(), false, endDate.getTimeInMillis());

        		}
        		((TextView)findViewById(R.id.btnDateFrom)).setText(TimeFormatter.formatDate(activity, startDate));
            	((TextView)findViewById(R.id.btnDateTo)).setText(TimeFormatter.formatDate(activity, endDate));
        		startSearch(((ImageView)findViewById(R.id.ivSearch)));
        	}
    	}
		// A result for request 8940 only runs the search again.
		if(requestCode == 8940) {
			startSearch(((ImageView)findViewById(R.id.ivSearch)));
		}
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) 
    {
        super.onConfigurationChanged(newConfig);
        ThemeUtils.setupEdgeToEdge(activity, R.id.rlMain);
        // Clicking the search icon runs its listener, which calls startSearch and rebuilds the
        // list for the new configuration.
        findViewById(R.id.ivSearch).performClick();
    }
    
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        ThemeUtils.applySavedTheme(activity);
		// Window features must be requested before setContentView, which is why the theme and this
		// request come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_search_resource);
        ThemeUtils.setupEdgeToEdge(activity, R.id.rlMain);
        // The ad banner is loaded and shown only while the subscription has not lapsed; otherwise
        // its frame is hidden.
        if (!ProductExpiry.isSubscriptionLapsed(activity)) {
            findViewById(R.id.llBannerFrame).setVisibility(View.VISIBLE);
            new AdBannerLoader().loadBanner(activity, (LinearLayout) findViewById(R.id.llBannerFrame));
        } else {
            findViewById(R.id.llBannerFrame).setVisibility(View.GONE);
        }
        // nothing else is set up without a search mode
        if (!getIntent().hasExtra("m")) {
            return;
        }
        searchMode = getIntent().getIntExtra("m", -1);
		clientId = getIntent().getLongExtra("cid", -1);
		settings = new SettingsStore(getApplicationContext());
        settingValues = SettingsStore.readAllSettings(getApplicationContext());
        database = new DatabaseHelper(getApplicationContext());
		
		resultList = (RecyclerView) findViewById(R.id.resultListScroll);
		resultList.setLayoutManager(layoutManager=new LinearLayoutManager(this));

		selectedId = -1;
		lastId = -1;
		
		View b = findViewById(R.id.btnDateFrom);
    	b.setOnClickListener(new View.OnClickListener() {
    	    @Override
    	    public void onClick(View v) {        	
            	// Both date buttons open DatePickerAct at the current date and tag the intent with
            	// their own id in svi, so onActivityResult knows which end to change.
            	Intent i = new Intent(getApplicationContext(), DatePickerAct.class);
            	
            	
            	i.putExtra("svi", R.id.btnDateFrom);
            	i.putExtra("y", startDate.get(Calendar.YEAR));
            	i.putExtra("m", startDate.get(Calendar.MONTH));
            	i.putExtra("d", startDate.get(Calendar.DAY_OF_MONTH));    	
            	startActivityForResult(i,requestCode);    
    	    }
    	});

    	b = findViewById(R.id.btnDateTo);
    	b.setOnClickListener(new View.OnClickListener() {
    	    @Override
    	    public void onClick(View v) {    	    	
    	    	Intent i = new Intent(getApplicationContext(), DatePickerAct.class);
            	
            	i.putExtra("svi", R.id.btnDateTo);
            	i.putExtra("y", endDate.get(Calendar.YEAR));
            	i.putExtra("m", endDate.get(Calendar.MONTH));
            	i.putExtra("d", endDate.get(Calendar.DAY_OF_MONTH));
            	startActivityForResult(i,requestCode);
    	    }
    	});
    
    	b = (Button)findViewById(R.id.btnSelectedItem);
    	b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Mode 1 picks from the service popup and mode 2 from the resource choices; both
				// report to selectCallback, and in mode 0 the button does nothing.
				if (searchMode == 1) {
					ServicePopup.showServicePopup(activity, view, database, selectCallback);					
				} else if (searchMode == 2) {
					PopupMenuHelper.showChoicesPopup(
							activity, database, view,
							activity.getString(R.string.select_resource),
							false,
							selectCallback);
				}
			}        	
        });    	
    	    	

    	ImageView bi = (ImageView)findViewById(R.id.ivSearch);
    	bi.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View view) {    			
    			startSearch(view);    			
    		}
    	});
    	
    	ImageButton ib = (ImageButton)findViewById(R.id.btnOK);
    	ib.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View view) {
                if (resultAdapter == null) {
                    return;
                }
                // The confirmation dialog opens only when the adapter reports at least one
                // selected id; the answer goes to confirmCallback.
                if (((AppointmentAdapter) resultAdapter).getSelectedIds() != null && !((AppointmentAdapter) resultAdapter).getSelectedIds().isEmpty()) {
                    ConfirmDialogs.showConfirmDialog(view, "?", "", confirmCallback, false);
                }
    		}
    	});
    	
    	// The screen starts outside edit mode, with cancel shown and OK hidden.
    	findViewById(R.id.btnOK).setVisibility(View.GONE);
    	findViewById(R.id.btnCancel).setVisibility(View.VISIBLE);    
        
    	ib = (ImageButton)findViewById(R.id.btnCancel);
    	ib.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View view) {
    			onCancelClick(view);    			
    		}
    	});
    	
    	//default dates from settings        	
        if (startDate == null) {
        	startDate = Calendar.getInstance();
        	startDate.setTimeInMillis(DatePrefs.loadDate(getApplicationContext(), true));
        }
        if (endDate == null) {
        	endDate = Calendar.getInstance();
        	endDate.setTimeInMillis(DatePrefs.loadDate(getApplicationContext(), false));
        }
        
        ((TextView)findViewById(R.id.btnDateFrom)).setText(TimeFormatter.formatDate(activity, startDate));
        ((TextView)findViewById(R.id.btnDateTo)).setText(TimeFormatter.formatDate(activity, endDate));
        
        findViewById(R.id.btnActionsPopup).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OptionsPopup optionsPopup = new OptionsPopup();
				optionsPopup.show(activity, actionCallback, startDate, endDate, false);
			}
		});

        refreshSelectionLabel();

    	String [] values = new String[entries.size()];
    	entries.values().toArray(values);
        
    	// A "cid" extra in mode 2 preselects that employee and starts a search at once, with no
    	// popup.
    	if(searchMode == 2 && clientId!=-1) {
    		selectedId = clientId;
    		applyEmployeeLabel(selectedId);
    		startSearch(findViewById(R.id.ivSearch));
    	}
	}//end onCreate

    /**
     * Shows the same popup as the actions button; returning false keeps the system options menu
     * from showing.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu ) {
        OptionsPopup optionsPopup = new OptionsPopup();
		optionsPopup.show(activity, actionCallback, startDate, endDate, false);

        return false;
    }
    
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	
		switch (keyCode) {

		case KeyEvent.KEYCODE_BACK:
            // In edit mode, back only leaves edit mode and restores the buttons. Otherwise it
            // finishes with RESULT_OK and no extras.
            if (resultAdapter != null && ((AppointmentAdapter) resultAdapter).isEditMode()) {
                ((AppointmentAdapter) resultAdapter).toggleEditMode();
				findViewById(R.id.btnOK).setVisibility(View.GONE);
				findViewById(R.id.btnCancel).setVisibility(View.VISIBLE);
    			return true;
    		}
			setResult(Activity.RESULT_OK);
	    	finish();
			return true;
    			    		
		default:
			return super.onKeyDown(keyCode, event);
		}
	}
    
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (adView != null) {
			adView.destroy();
		}
		// A pending search is cancelled before the database it queries is closed.
		if(searchTask != null && searchTask.isCancelled()==false) {
			searchTask.cancel(true);    		
    	}
		searchTask = null;
		if(database != null) {
			database.close();
		}
		Intent i=new Intent();
		i.putExtra("y", -1);
		i.putExtra("m", -1);
		i.putExtra("d", -1);
    	i.putExtra("to_time", "");
		setResult(Activity.RESULT_OK,i);
	}
	
	@Override
	protected void onPause() {
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
	}

	/**
	 * doInBackground runs searchInBackground on a worker thread, and onPostExecute passes its
	 * Integer to showSearchResults. onPreExecute disables the search icon and cancel button, and
	 * showSearchResults enables them again. AsyncTask does not call onPostExecute for a cancelled
	 * task, so a replaced task leaves the re-enabling to its successor.
	 */
	class SearchTask extends AsyncTask {
		private long selectedId;
		private Handler handler;
		GroupingMode searchType;
		
		public SearchTask(Handler handler, long selectedId, GroupingMode searchType) {
			this.selectedId = selectedId;
			this.handler = handler;
			this.searchType = searchType;
		}
		
		/**
		 * Returns 0 when there is no handler, when the task is cancelled, or after the adapter is
		 * posted. Returns 1 only when no adapter was built.
		 */
		protected Integer searchInBackground(Void... arg0) {
			
			if(handler == null) {
				return 0;
			}
        	// Short pause before querying. A task cancelled by then ends here without running
        	// the query.
        	try {
        		Thread.sleep(200);
        	} catch(Exception e) {}
        	if (isCancelled()) {
        		return 0;
        	}
		    
			System.currentTimeMillis();
			
        	AppointmentDetailsBinder selectsSrc = new AppointmentDetailsBinder();
        	// The query reads the activity's selectedId at run time rather than the copy this task
        	// was given, and bounds the results by the two dates in millis.
        	ArrayList dbValues = selectsSrc.queryAppointments(
					SearchResourceRsv_v2.this.selectedId,
					searchType,
					handler,
                    activity,
					database,
                    settingValues,
					startDate.getTimeInMillis(),
					endDate.getTimeInMillis(), 
					"");
        	// A task cancelled during the query stops here, so it never replaces the adapter of a
        	// newer search.
        	if (isCancelled()) {
        		return 0;
        	}
        	
        	// The adapter is built on the worker thread, and only setAdapter is posted to the
        	// handler, so the RecyclerView is changed on the UI thread.
        	resultAdapter = new AppointmentAdapter(SearchResourceRsv_v2.this, database, dbValues, "");
        		
			if (resultAdapter == null) {
				return 1;
			} else {
				handler.post(new Runnable() {
					@Override
					public void run() {
						resultList.setAdapter(resultAdapter);
					}
				});			
			}
			
			return 0;
		}

		/**
		 * The error code is not read; the method only re-enables the controls that onPreExecute
		 * disabled.
		 */
		protected void showSearchResults(Integer err) {
			
			if(handler == null) {
				return;
			}
			handler.post(new Runnable() {
				@Override
				public void run() {
					(((ImageView)activity.findViewById(R.id.ivSearch))).setEnabled(true);
					(((ImageButton)activity.findViewById(R.id.btnCancel))).setEnabled(true);
				}
			});			
		}
		
		@Override
		protected Object doInBackground(Object[] arg0) {
	     	Integer i = searchInBackground((Void[])arg0);
	     	return i;
		}
		 
	    @Override
	    protected void onPostExecute(Object result) {
	         showSearchResults((Integer)result);
	    }

	    @Override
		protected void onPreExecute() {
	    	if(handler == null) {
				return;
			}
	    	handler.post(new Runnable() {
				@Override
				public void run() {
					(((ImageView)activity.findViewById(R.id.ivSearch))).setEnabled(false);
					(((ImageButton)activity.findViewById(R.id.btnCancel))).setEnabled(false);
				}
			});
		}	    
	    
	}//END SearchTask
}
