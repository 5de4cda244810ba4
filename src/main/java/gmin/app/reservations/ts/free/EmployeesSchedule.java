/*
 * Builds a weekly schedule grid for employees. It has a header row of seven day names starting on
 * Monday, a column with one name button per employee, and one row of seven day cells per employee
 * drawn from stored time blocks and the configured working hours. refreshSchedule rebuilds all
 * three parts from scratch. It runs in onStart and again whenever a screen launched from here
 * returns RESULT_OK, so edits made elsewhere show up on return. Tapping a name stores its row id
 * in selectedCustomerId before the popup opens, and the popup handlers read that field. Tapping a
 * working-day cell opens the day-period editor.
 */
package gmin.app.reservations.ts.free;

import app.ui.ThemeUtils;
import app.ui.BlockRepository;
import app.ui.AbsenceLoader;
import app.ui.DatabaseHelper;
import app.ui.RecordEntry;
import app.ui.PanelToggle;
import app.ui.Mailer;
import app.ui.PhoneActions;
import app.ui.SettingsStore;
import app.popup.PopupBuilder;
import app.views.DayCellView;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

public class EmployeesSchedule extends Activity {
    /**
     * Alias of this, so anonymous listeners can reach the activity where this would mean the
     * listener itself.
     */
    Activity activity = this;
    DatabaseHelper dbHelper;
    /**
     * Used by both the plus button and the popup's edit entry; onActivityResult ignores the code,
     * so any OK result from the editor rebuilds the grid.
     */
    private final int editRequestCode = 23091;
    private final int setDayRequestCode = 23093;
    /**
     * Row id of the employee whose name button was tapped last; it is set before the popup opens,
     * so the popup title and handlers act on that employee, and it stays 0 until a tap.
     */
    private long selectedCustomerId = 0;

    private PanelToggle activityTracker;

    /**
     * Clears the day, name and schedule layouts and fills them again, using the same daysOrder for
     * the header and every row so the columns line up; if the text before the first colon of a
     * work start or end setting is not an integer, parseInt throws and the rebuild stops.
     */
    private void refreshSchedule() {
        ScreenSetup.apply(activity);
        ThemeSetup.apply(activity);

        SettingsStore settings = new SettingsStore(activity);
        
        String workDays = settings.getSetting(getString(R.string.work_days));
        String workStart = settings.getSetting(getString(R.string.work_start));
        String workEnd = settings.getSetting(getString(R.string.work_end));
        
        // Only the hour survives: "08:30" splits to "08" and parses to 8, and the minutes are
        // dropped before reaching the day cells.
        int workStartHour = Integer.parseInt(workStart.split(":")[0].trim());
        int workEndHour = Integer.parseInt(workEnd.split(":")[0].trim()) ;
        
        // Day numbers as applyDayStyle maps them (1 Sunday, 2 Monday through 7 Saturday), listed
        // so the week runs Monday to Sunday.
        int daysOrder[] = { 2,3,4,5,6,7,1 };
        
        ((LinearLayout) findViewById(R.id.daysViewLayout)).removeAllViews();
        ((LinearLayout) findViewById(R.id.employeesViewLayout)).removeAllViews();
        ((LinearLayout) findViewById(R.id.scheduleViewLayout)).removeAllViews();
        
        ((LinearLayout) findViewById(R.id.scheduleViewLayout)).setBackgroundColor(0x112233);
        
        int dayCellWidthLand = (int) getResources().getDimensionPixelSize(R.dimen.dayCellWidth);
        int dayCellHeightLand = (int) getResources().getDimensionPixelSize(R.dimen.dayCellHeight);   
        
        int customerCellWidthLand = (int) getResources().getDimensionPixelSize(R.dimen.customerCellWidth);
        int dayCellMarginLand = (int) getResources().getDimensionPixelSize(R.dimen.dayCellMargin);       
        int customerCellMarginLand = (int) getResources().getDimensionPixelSize(R.dimen.dayCellMargin);   
        
        ((Button) findViewById(R.id.showAllCustomersButton)).setWidth(customerCellWidthLand);
        
        LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        params.bottomMargin = customerCellMarginLand;
        params.topMargin = customerCellMarginLand;
        
        LayoutParams paramsCell = new LinearLayout.LayoutParams(dayCellWidthLand,dayCellHeightLand);
        paramsCell.leftMargin = 0;
        paramsCell.rightMargin = dayCellMarginLand;
        
        LayoutParams paramsCellVIewFinal = new LinearLayout.LayoutParams(1,dayCellHeightLand);
        paramsCellVIewFinal.leftMargin = 0;
        paramsCellVIewFinal.rightMargin = 0;
        paramsCellVIewFinal.topMargin = 0;
        paramsCellVIewFinal.bottomMargin = 0;
        
        // Name buttons take the day-cell height and the same top and bottom margin that rows get
        // from params, so each name lines up with its row of cells.
        LayoutParams paramsCustomerCell = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,dayCellHeightLand);
        paramsCustomerCell.bottomMargin = customerCellMarginLand;
        paramsCustomerCell.topMargin = customerCellMarginLand;
        
        // Header cells share the day-cell width and right margin, keeping each day name above its
        // column.
        LayoutParams paramsDaysCell = new LinearLayout.LayoutParams(dayCellWidthLand,LayoutParams.WRAP_CONTENT);
        paramsDaysCell.leftMargin = 0;
        paramsDaysCell.rightMargin = dayCellMarginLand;
        
        for (int i = 0; i < 7; i++) {
            int day = daysOrder[i];

            // day names columns
            TextView dayName = new TextView(activity);
            ThemeUtils.setTextViewAppearance(activity, dayName, R.style.scheduleView);
         
            dayName.setPadding(1, (int) getResources().getDimensionPixelSize(R.dimen.cellsIconPadding), 1, (int) getResources().getDimensionPixelSize(R.dimen.cellsIconPadding));
            dayName.setGravity(Gravity.CENTER);
            dayName.setSingleLine();
            dayName.setEllipsize(TextUtils.TruncateAt.END);
            
            boolean isDayInWeekBase = false;

            // The setting is a comma list in which 7 becomes 0 and d+1 is compared to the day
            // number, so 1 means Monday and 7 means Sunday; "1,2,3,4,5" marks days 2 to 6, Monday
            // to Friday, and a value with no digit leaves every day non-working.
            if (workDays != null && workDays.matches(".*[0-9].*")) {

                for (String str : workDays.split(",")) {
                    int d = Integer.parseInt(str.trim());
                    if (d == 7)
                        d = 0;
                    if (d + 1 == day) {
                        isDayInWeekBase = true;
                        break;
                    }

                }

            }
            
            // Colours and labels the header cell; a non-working day gets the tertiary colour.
            applyDayStyle( dayName, day,isDayInWeekBase);

            ((LinearLayout) findViewById(R.id.daysViewLayout)).addView((View) dayName, paramsDaysCell);

        }

        // one name button per employee
        final ArrayList<RecordEntry> allCustomers = AbsenceLoader.loadAll(activity, dbHelper);

        for ( int i = 0 ; i < allCustomers.size() ; i++ ) {
            // Copied into a final local so each listener keeps its own employee's id rather than
            // the loop index.
            final long clientId = allCustomers.get(i).getRowId();
            
            final Button rButton = new Button(activity);
            
            ThemeUtils.setTextViewAppearance(activity, rButton, R.style.scheduleView);
            
            rButton.setBackgroundResource(ThemeUtils.resolveThemeResourceId(activity,R.attr.s8));
            
            rButton.setTextColor(ThemeUtils.resolveThemeColor(activity, R.attr.buttonTextColor));
            rButton.setSingleLine();
            rButton.setMaxEms(12);
            rButton.setEllipsize(TextUtils.TruncateAt.END);
            rButton.setPadding((int) getResources().getDimensionPixelSize(R.dimen.s8Padding) , 0, (int) getResources().getDimensionPixelSize(R.dimen.cellsIconPadding), 0);

            String customerName = allCustomers.get(i).getValues().getAsString(getString(R.string.ab_name));
            
            rButton.setCompoundDrawablesWithIntrinsicBounds( ThemeUtils.resolveThemeResourceId(activity, R.attr.ab), 0, 0, 0);
            rButton.setCompoundDrawablePadding((int) activity.getResources().getDimensionPixelSize(R.dimen.cellsIconPadding));
            
            rButton.setText(customerName);
            rButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                	// The id must be stored first, because the popup looks up its title from
                	// selectedCustomerId.
                	selectedCustomerId = clientId;
                	showCustomerItemMenuPopup(v);
                        
                }
            });
            ((LinearLayout) findViewById(R.id.employeesViewLayout)).addView((View) rButton, paramsCustomerCell);
        }

        // Measuring with UNSPECIFIED specs lets the name column report the width its content
        // needs; the header button is then given that width so it sits exactly over the names.
        int w = View.MeasureSpec.makeMeasureSpec(findViewById(R.id.employeesViewLayout).getWidth(),
                View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(findViewById(R.id.employeesViewLayout).getHeight(),
                View.MeasureSpec.UNSPECIFIED);
        findViewById(R.id.employeesViewLayout).measure(w, h);

        // header button takes the measured width of the name column
        findViewById(R.id.showAllCustomersButton).getLayoutParams().width = findViewById(R.id.employeesViewLayout)
                .getMeasuredWidth();

        // day cells, one row per employee
        for (int i = 0; i < allCustomers.size(); i++) {
            // Walks the same list in the same order as the name buttons, so row i belongs to name
            // i.
            final long customerId = allCustomers.get(i).getRowId();
            LinearLayout rows = new LinearLayout(activity);
            rows.setOrientation(LinearLayout.HORIZONTAL);

            for (int j = 0; j < 7; j++) {
                int day = daysOrder[j];

                // Block values for this employee and day; the reserved flag is unboxed for the
                // comparison, so the values must contain it.
                final ContentValues myTime =  BlockRepository.getBlockValues(customerId, day, activity, dbHelper);

                boolean isReserved = myTime.getAsInteger(getString(R.string.ai_reserved)) != 0;
                boolean isDayInWeekBase = false;

                // Same working-day test as in the header loop, so the cells agree with the header
                // colours.
                if (workDays != null && workDays.matches(".*[0-9].*")) {

                    for (String str : workDays.split(",")) {
                        int d = Integer.parseInt(str.trim());
                        if (d == 7)
                            d = 0;

                        if (d + 1 == day) {
                            isDayInWeekBase = true;
                            break;
                        }

                    }

                }
                // A non-working day is never drawn as reserved, whatever the stored flag says.
                if (!isDayInWeekBase) 
                    isReserved = false;
  
                // The cell gets three schedule colours and the text colour, the block's start and
                // end hour and minute, the working-hour bounds as whole hours, and the reserved
                // flag.
                View rButton = new DayCellView(activity, dayCellWidthLand, dayCellHeightLand,
                		
                		ThemeUtils.resolveThemeColor(activity, R.attr.scheduleColor1),
                		ThemeUtils.resolveThemeColor(activity, R.attr.scheduleColor2),
                		ThemeUtils.resolveThemeColor(activity, R.attr.scheduleColor3),
                		ThemeUtils.resolveThemeColor(activity, R.attr.textColorPrimary),
                		
                        myTime.getAsInteger(getString(R.string.ai_start_hour)),myTime.getAsInteger(getString(R.string.ai_start_minutes)),
                        myTime.getAsInteger(getString(R.string.ai_end_hour)),myTime.getAsInteger(getString(R.string.ai_end_minutes)),
                      
                        workStartHour ,
                        workEndHour, 
                        isReserved 
                );

                // Only working-day cells get a click listener; the others cannot be tapped.
                if (isDayInWeekBase) {
                	final boolean reseved = isDayInWeekBase;
                    rButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Extras: "e" is the employee row id, "d" the day number in the 1 to 7
                            // form above, and "cis" the working-day flag of this cell.
                            Intent i = new Intent(activity, SetDayPeriodAct.class);

                            i.putExtra("e", customerId);
                            i.putExtra("d", day);
                            i.putExtra("cis", reseved );

                            // If the editor returns RESULT_OK, onActivityResult rebuilds the grid.
                            startActivityForResult(i, setDayRequestCode);

                        }
                    });
                }

                rows.addView(rButton, paramsCell);
            }

            ((LinearLayout) findViewById(R.id.scheduleViewLayout)).addView(rows, params);
        }
        
    }
    
    /**
     * A working Sunday (day 1) gets the accent colour, other working days the primary colour, and
     * non-working days the tertiary colour; a day outside 1 to 7 keeps its text unchanged.
     */
    private void applyDayStyle(TextView view, int day, boolean inWeek) {
        int colorAttr = inWeek
                ? (day == 1 ? R.attr.textColorAccent : R.attr.textColorPrimary)
                : R.attr.textColorTertiary;
        view.setTextColor(ThemeUtils.resolveThemeColor(activity, colorAttr));
        int dayName = 0;
        switch (day){
            case 1: dayName = R.string.sunday; break;
            case 2: dayName = R.string.monday; break;
            case 3: dayName = R.string.tuesday; break;
            case 4: dayName = R.string.wednesday; break;
            case 5: dayName = R.string.thursday; break;
            case 6: dayName = R.string.friday; break;
            case 7: dayName = R.string.saturday; break;
        }
        if (dayName != 0) view.setText(getText(dayName));
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results leave the grid as it is, whatever the request code.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        refreshSchedule();
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ThemeUtils.applySavedTheme(activity);
        // requestWindowFeature has to come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_schedule_view);

        // Built on the application context and closed in onDestroy; every load in refreshSchedule
        // and in the popup goes through it.
        dbHelper = new DatabaseHelper(getApplicationContext());

        // absences button
        ImageButton imgButton = (ImageButton) findViewById(R.id.settingsButton);
        imgButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(activity, EmployeeAbsencesAct.class);
                // The request code is read from resources; an OK result from the absences screen
                // rebuilds the grid like any other.
                startActivityForResult(i, (int) getResources().getInteger(R.integer.set_working_days_request_code));
            }
        });

        // plus button
        ImageButton plusButton = (ImageButton) findViewById(R.id.plusButton);
        plusButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(activity, EditEmployeeAct.class);
                // Passes -1 in "e", where the popup's edit entry passes an existing employee's row
                // id.
                i.putExtra("e", new Long(-1));
                startActivityForResult(i, editRequestCode);
            }
        });

        // home (back) button
        ImageButton homeButton = (ImageButton) findViewById(R.id.backButton);
        homeButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
            	
            	     // Setting RESULT_OK before finishing gives the caller an OK result, the same
            	     // as the back key does.
            	     setResult(Activity.RESULT_OK);
            	     activity.finish();

            }
        });

        activityTracker = new PanelToggle();
        activityTracker.setupToggle( activity);
    }



    @Override
    protected void onDestroy() {
        if (dbHelper != null)
            dbHelper.close();
        super.onDestroy();
    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // The back key behaves like the home button: it reports RESULT_OK and finishes instead
            // of using the default back handling.
            case KeyEvent.KEYCODE_BACK:
            	     setResult(Activity.RESULT_OK);
                 activity.finish();
                 return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }



    @Override
    protected void onPause() {
        super.onPause();
    }


    
    @Override
    protected void onResume() {
        super.onResume();
    }



    @Override
    protected void onStart() {
        super.onStart();
        // Rebuilds the grid every time the activity becomes visible, so it reflects data changed
        // while it was stopped.
        refreshSchedule();
    }

    
    /**
     * Inflates the shared main_menu popup, titles it with the selected employee's name and wires
     * the edit and show entries. It must be called after selectedCustomerId is set.
     */
    public void showCustomerItemMenuPopup(View v) {

    	PopupBuilder myPopupBuilder = new PopupBuilder();
    	myPopupBuilder.inflate(activity, R.layout.main_menu);
    	
    	final View popupContent  = myPopupBuilder.getContentView();
    	final PopupWindow popupWindow = myPopupBuilder.getPopupWindow();
    	
        // popup title:
        String customerName = AbsenceLoader.getName(this.selectedCustomerId,activity, dbHelper);

        myPopupBuilder.setTitle(customerName );

    	// hide back button:
    	popupContent.findViewById(R.id.backRipple).setVisibility(android.view.View.GONE);
       
        // The edit entry goes through handleMenuClick, which opens the editor for
        // selectedCustomerId, and then closes the popup.
        popupContent.findViewById(R.id.editCustomerViewRipple).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	handleMenuClick(v);
            	popupWindow .dismiss();
            }
        });
        
        // Opens the group reservation search with "m" set to 1 and the selected employee as "cid",
        // then closes the popup.
        popupContent.findViewById(R.id.showCustomerViewRipple).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(activity, SearchGroupReservationActivity.class);
                intent.putExtra("m", 1);
                intent.putExtra("cid", selectedCustomerId);
                activity.startActivity(intent);
            	
                popupWindow .dismiss();
            }
        });
        
        // show reservations view
        popupContent.findViewById(R.id.showResViewRipple).setVisibility(android.view.View.VISIBLE);
        
        // The registered state is the registerKey setting trimmed and equal to "Y"; together with
        // each capability check, it decides whether the mail and SMS entries stay visible.
        boolean registered =   SettingsStore.querySetting(activity, activity.getString(R.string.registerKey)).trim().equals("Y");    
        if ( ! registered || ! Mailer.canSendMail(activity)) {
        	 popupContent.findViewById(R.id.mailViewRipple).setVisibility(android.view.View.GONE);
        }
        
        if ( ! registered || !  PhoneActions.canSendSms(activity) ) {
        	 popupContent.findViewById(R.id.sMessageViewRipple).setVisibility(android.view.View.GONE);
        }
     
        // hide delete
        popupContent.findViewById(R.id.deleteEmployeeButton).setVisibility(android.view.View.GONE);
       
        // hide
    	popupContent.findViewById(R.id.sMessageViewRipple).setVisibility(android.view.View.GONE);
    	popupContent.findViewById(R.id.mailViewRipple).setVisibility(android.view.View.GONE);
    	popupContent.findViewById(R.id.resetEmployeeView).setVisibility(android.view.View.GONE);

    	int skinRef = ThemeUtils.getSavedTheme(activity);
    
    	// Shows the popup anchored to the tapped name button, styled with the saved theme.
    	myPopupBuilder.show(activity, v, skinRef);
        
    }
    

    /**
     * Dispatches on the id of the tapped entry. The show entry opens the reservation search for
     * selectedCustomerId, the edit entry opens the editor for it under editRequestCode so an OK
     * result rebuilds the grid, and other ids do nothing. It always returns true.
     */
    public boolean handleMenuClick(View v) {
    	
        SettingsStore dataStore = new SettingsStore(activity);
      
        switch (v.getId()) {
       
            case R.id.showCustomerViewRipple:
                Intent intent = new Intent(getApplicationContext(), SearchReservationActivity.class);
                intent.putExtra("cid", selectedCustomerId);
                startActivity(intent);
                break;
                
        
            case R.id.editCustomerViewRipple:
                Intent it = new Intent(activity, EditEmployeeAct.class);
                it.putExtra("e", this.selectedCustomerId);
                startActivityForResult(it, editRequestCode);

            default:
                break;
        }

        return true;
    } 

}
