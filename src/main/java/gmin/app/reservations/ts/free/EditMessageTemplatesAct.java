/*
 * Lets the user edit one stored message template, chosen by the int extra "md" with values 0 to 5.
 * Each value selects a settings key in SettingsStore, a screen title and which placeholder rows
 * stay visible. onCreate reads the type, attaches the save, cancel and placeholder listeners, then
 * loads the stored template for that key into the edit field. Saving writes the trimmed text back
 * under the same key, sets RESULT_OK and finishes. Without a type, the layout is shown but nothing
 * is loaded or attached.
 */
package gmin.app.reservations.ts.free;

import app.ui.PanelToggle;
import app.ui.SettingsStore;
import app.ui.ThemeUtils;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

/**
 * Editarea sabloanelor de mesaje.
 */
public class EditMessageTemplatesAct extends ComponentActivity {

    /**
     * Created only after a valid type has been read, so it stays null when "md" is missing; only
     * the save listener and the template load use it.
     */
    private SettingsStore store;
    /**
     * Template codes as mapped below: 0 booking, 1 reject, 2 reminder, 3 in progress, 4 completed
     * and 5 on road settings keys; -1 means the extra was absent.
     */
    private int templateType;
    ComponentActivity activity = this;
    private PanelToggle helper;

    @Override
    protected void onActivityResult(int type, int resultCode, Intent resultIntent) {
        super.onActivityResult(type, resultCode, resultIntent);
    }
	
    /**
     * This method is invoked by the system if AndroidManifest includes android:configChanges.
     */
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The activity is not recreated for handled configuration changes, so the edge-to-edge
        // setup is applied again to the existing layout.
        ThemeUtils.setupEdgeToEdge(activity, R.id.main_layout);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applySavedTheme(this.activity);
        // Window features must be requested before setContentView, so this call has to stay ahead
        // of inflating the layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_edit_message_templates);
        ThemeUtils.setupEdgeToEdge(this.activity, R.id.main_layout);
		
		/*
         * type of the edited template; without a type nothing is set up
         */
        this.templateType = getIntent().getIntExtra("md", -1);
        // Returning here leaves every listener below unattached and the field empty, because the
        // store and the type mapping are needed for all of them.
        if(templateType == -1) return;
        this.store = new SettingsStore(this.activity);
		
        // save button
        ((ImageButton) findViewById(R.id.ebtn_dln_done)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(((EditText) findViewById(R.id.et_msg_template)).getText().toString() == null) return;
                    // The emptiness check runs before trimming, so text made only of spaces
                    // passes. For example, "   " is not empty and is stored as "" after trim.
                    if(((EditText) findViewById(R.id.et_msg_template)).getText().toString().isEmpty()) return;
					
                    // The result is set before the type dispatch. For an unknown type such as 6,
                    // the final else returns after this, so RESULT_OK is set but the screen stays
                    // open.
                    setResult(Activity.RESULT_OK);
                    // The same type-to-key mapping is used when loading the template below, so a
                    // template saved under one type is read back under that type.
                    if(templateType == 2)
                        store.setSetting(getString(R.string.settings_reminder_sms_template), ((EditText) findViewById(R.id.et_msg_template)).getText().toString().trim());
                    else if(templateType == 0)
                        store.setSetting(getString(R.string.settings_boocking_sms_template), ((EditText) findViewById(R.id.et_msg_template)).getText().toString().trim());
                    else if(templateType == 1)
                        store.setSetting(getString(R.string.settings_sms_boocking_reject_template), ((EditText) findViewById(R.id.et_msg_template)).getText().toString().trim());
                    else if(templateType == 3)
                        store.setSetting(getString(R.string.settings_sms_boocking_in_progress_template), ((EditText) findViewById(R.id.et_msg_template)).getText().toString().trim());
                    else if(templateType == 4)
                        store.setSetting(getString(R.string.settings_sms_boocking_completed_template), ((EditText) findViewById(R.id.et_msg_template)).getText().toString().trim());
                    else if(templateType == 5) 
                        store.setSetting(getString(R.string.settings_sms_onroad_template), ((EditText) findViewById(R.id.et_msg_template)).getText().toString().trim());
                    else
                        return;

                    // Reached only after one of the six known keys has been written.
                    finish();
                }
            });
		
        // cancel button
        ((ImageButton) findViewById(R.id.ebtn_dln_cancel)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Nothing is written to the store, so the saved template keeps its previous
                    // value.
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
            });

        // the customer name row is shown only for type 5
        ((TableRow) findViewById(R.id.append_customer_name_row)).setVisibility(View.GONE);
		
        // set dialog title and buttons visibility
        if(templateType == 2) {
            ((TextView) findViewById(R.id.tv_title)).setText(this.activity.getString(R.string.reminder_button_title));
        } else if(templateType == 0) {
            ((TextView) findViewById(R.id.tv_title)).setText(this.activity.getString(R.string.confirm_button_title));
            ((TableRow) findViewById(R.id.append_booking_date_row)).setVisibility(View.GONE);
            ((TableRow) findViewById(R.id.append_booking_time_row)).setVisibility(View.GONE);
            ((TableRow) findViewById(R.id.append_booking_start_time_row)).setVisibility(View.GONE);
        } else if(templateType == 1) {
            ((TextView) findViewById(R.id.tv_title)).setText(this.activity.getString(R.string.msg_reject_button_title));
        } else if(templateType == 3) {
            ((TextView) findViewById(R.id.tv_title)).setText(this.activity.getString(R.string.msg_in_progress_button_title));
        } else if(templateType == 4) {
            ((TextView) findViewById(R.id.tv_title)).setText(this.activity.getString(R.string.msg_completed_button_title));
        } else if(templateType == 5) {
            ((TableRow) findViewById(R.id.append_customer_name_row)).setVisibility(View.VISIBLE);
            ((TableRow) findViewById(R.id.append_booking_start_time_row)).setVisibility(View.GONE);
            ((TableRow) findViewById(R.id.append_employee_phone_row)).setVisibility(View.GONE);
            ((TableRow) findViewById(R.id.append_booking_price_row)).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.tv_title)).setText(this.activity.getString(R.string.settings_onroad_message_template));
        }

        // button for append customer name to template
        ((Button) findViewById(R.id.append_customer_name)).setOnClickListener(new View.OnClickListener() {
                // Each placeholder button inserts its shortcut string, padded with one space on
                // each side, at the selection start. For example, with the cursor at position 5 of
                // "Hello", the text becomes "Hello " + shortcut + " ". Selected text is not
                // replaced, because the insertion goes in front of it.
                @Override
                public void onClick(View v) {
                    ((EditText) findViewById(R.id.et_msg_template)).getText().insert(((EditText) findViewById(R.id.et_msg_template)).getSelectionStart(), " " + activity.getString(R.string.shortcut_customer_name)+ " ");
                }
            });
        // button for append employee phone to template
        ((Button) findViewById(R.id.append_employee_phone)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((EditText) findViewById(R.id.et_msg_template)).getText().insert(((EditText) findViewById(R.id.et_msg_template)).getSelectionStart(), " " + activity.getString(R.string.shortcut_employee_phone) + " ");
                }
            });
        // button for appending booking price to template
        ((Button) findViewById(R.id.append_booking_price)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((EditText) findViewById(R.id.et_msg_template)).getText().insert(((EditText) findViewById(R.id.et_msg_template)).getSelectionStart(), " " + activity.getString(R.string.shortcut_booking_price) + " ");
                }
            });
		
        // button for append booking date to message template
        if(templateType != 0) {
            ((Button) findViewById(R.id.append_booking_date)).setOnClickListener(new View.OnClickListener() {
                    // For type 0 these buttons get no listener; the date, time and start time rows
                    // are hidden above, and the details button is left without a handler.
                    @Override
                    public void onClick(View v) {
                        ((EditText) findViewById(R.id.et_msg_template)).getText().insert(((EditText) findViewById(R.id.et_msg_template)).getSelectionStart(), " " + activity.getString(R.string.shortcut_booking_date)+ " ");
                    }
                });
            // button for appending booking time to message template
            ((Button) findViewById(R.id.append_booking_time)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((EditText) findViewById(R.id.et_msg_template)).getText().insert(((EditText) findViewById(R.id.et_msg_template)).getSelectionStart(), " " + activity.getString( R.string.shortcut_booking_time) + " ");
                    }
                });
            // button for appending booking start hour to template
            ((Button) findViewById(R.id.append_booking_start_time)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((EditText) findViewById(R.id.et_msg_template)).getText().insert(((EditText) findViewById(R.id.et_msg_template)).getSelectionStart(), " " + activity.getString( R.string.shortcut_booking_start_time) + " ");
                    }
                });
            // button for appending booking details to template
            ((Button) findViewById(R.id.append_booking_details)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((EditText) findViewById(R.id.et_msg_template)).getText().insert(((EditText) findViewById(R.id.et_msg_template)).getSelectionStart(), " " + activity.getString(R.string.shortcut_booking_details) + " ");
                    }
                });
        }

        // button for appending booking end hour to template
        ((Button) findViewById(R.id.append_booking_end_time)).setOnClickListener(new View.OnClickListener() {
                // The end time button is attached for every valid type, including 0 and 5.
                @Override
                public void onClick(View v) {
                    ((EditText) findViewById(R.id.et_msg_template)).getText().insert(((EditText) findViewById(R.id.et_msg_template)).getSelectionStart(), " " + activity.getString( R.string.shortcut_booking_end_time ) + " ");
                }
            });
		
        // Stays empty for a type outside 0 to 5, so the field opens blank in that case.
        String msgTemplate = "";
		
        if(templateType == 2) {
            // The stored value is shown as it is, with no trimming or substitution of the
            // placeholders.
            msgTemplate = store.getSetting(activity.getString(R.string.settings_reminder_sms_template));
        } else if(templateType == 0) {
            msgTemplate = store.getSetting(activity.getString(R.string.settings_boocking_sms_template));
        } else if(templateType == 1) {
            msgTemplate = store.getSetting(activity.getString(R.string.settings_sms_boocking_reject_template));
        } else if(templateType == 3) {
            msgTemplate = store.getSetting(activity.getString(R.string.settings_sms_boocking_in_progress_template));
        } else if(templateType == 4) {
            msgTemplate = store.getSetting(activity.getString(R.string.settings_sms_boocking_completed_template));
        } else if(templateType == 5) {
            msgTemplate = store.getSetting(activity.getString(R.string.settings_sms_onroad_template));
        }
		
        // show this message
        ((EditText) findViewById(R.id.et_msg_template)).setText(msgTemplate);
		
        // Set up last, after all rows have had their visibility set and the field has been filled.
        this.helper = new PanelToggle();
        this.helper.setupToggle(this.activity);
    }
	
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
	
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The template is loaded only in onCreate, so returning to this screen keeps what was typed
     * instead of reloading the stored text.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }
}
