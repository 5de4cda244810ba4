package gmin.app.reservations.ts.free;

import app.ui.DatabaseHelper;
import app.ui.DescriptionDao;
import app.ui.PanelToggle;
import app.ui.ThemeUtils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import java.text.DateFormat;
import java.util.Date;

/**
 * Activity pentru editarea celor doua texte de descriere ale unei inregistrari si
 * actualizarea acestora in baza de date.
 */
public class EditDescrTextAct extends ComponentActivity {

    /**
     * Created in onCreate and closed in onDestroy. Both the load in onStart and the update on save
     * use it.
     */
    private DatabaseHelper dbHelper;
    private PanelToggle helper;
    /**
     * Read from the "rid" extra, with -1 when the extra is absent. Only values above -1 are loaded
     * or saved.
     */
    private long rowId;
    private boolean textsLoaded = false;
    /**
     * The column names come from the "dcn1" and "dcn2" extras. They serve as keys when reading the
     * loaded values and as keys of the update, so they must name the columns DescriptionDao reads
     * and writes.
     */
    private String typeName, descr1Column, descr2Column;
    ComponentActivity activity = this;

    /**
     * salveaza descrierea in db
     */
    private void saveDescription(View view) {
        Intent returnAct = new Intent();

        // Without a row id nothing is written, and the result is set to canceled.
        if (this.rowId > -1) {
            ContentValues rvalues = new ContentValues();
            // Both texts are trimmed, so the trailing spaces the date buttons append are not
            // stored.
            rvalues.put(this.descr1Column, ((EditText) findViewById(R.id.et_dln_title)).getText().toString().trim());
            rvalues.put(this.descr2Column, ((EditText) findViewById(R.id.et_dln_text)).getText().toString().trim());

            // update doar pentru tipul de descriere text
            if (this.typeName.equals(getResources().getString(R.string.text_description))) { 
                // Only the text description type is written. For any other type the screen closes
                // without storing anything.
                DescriptionDao.update(this.rowId, rvalues, this.activity, this.dbHelper);
            }
            // The caller reads the text column's name as "dcn" and its text as "t".
            returnAct.putExtra("dcn", this.descr2Column);
            returnAct.putExtra("t", rvalues.getAsString(this.descr2Column));
            setResult(Activity.RESULT_OK, returnAct);
        } else setResult(Activity.RESULT_CANCELED, returnAct);
        
        // Reached on both branches, so the screen always closes here.
        finish();
    }

    /**
      * This method is invoked by the system if AndroidManifest includes android:configChanges.
      */
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
		// With configChanges the activity is not recreated, so the edge-to-edge setup is applied
		// again for the new configuration.
		ThemeUtils.setupEdgeToEdge(activity, R.id.main_layout);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applySavedTheme(activity);
        // Must come before setContentView, because Android rejects window features requested after
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_edit_descr_text);
        ThemeUtils.setupEdgeToEdge(activity, R.id.main_layout);
        
        /**
          * get title from intent and show it
          */
        ((TextView) findViewById(R.id.tv_title)).setText(getIntent().getStringExtra("tl")); 
        
        this.dbHelper = new DatabaseHelper(getApplicationContext());

        this.rowId = getIntent().getLongExtra("rid", -1);
        this.typeName = getIntent().getStringExtra("tn");
        this.descr1Column = getIntent().getStringExtra("dcn1");
        this.descr2Column = getIntent().getStringExtra("dcn2");

        /**
          * append the date and time to the title
          */
        (findViewById(R.id.button_append_date_back)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // These formats follow the device locale and its 12/24-hour setting, so the
                    // appended stamp changes with them.
                    DateFormat dateFormat, timeFormat;
                    dateFormat = android.text.format.DateFormat.getDateFormat(activity.getApplicationContext());
                    timeFormat = android.text.format.DateFormat.getTimeFormat(activity.getApplicationContext());
                    ((EditText) findViewById(R.id.et_dln_title)).append(" * " + dateFormat.format(new Date()) + "  " + timeFormat.format(new Date()) + " *  ");
                }
            });
        /*
         * append a separator to the text
         */
        (findViewById(R.id.button_append_separator)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((EditText) findViewById(R.id.et_dln_text)).append("\n------\n");
                }
            });
        /**
          * append the date and time to the text
          */
        (findViewById(R.id.button_append_date_front)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DateFormat dateFormat, timeFormat;
                    dateFormat = android.text.format.DateFormat.getDateFormat(activity.getApplicationContext());
                    timeFormat = android.text.format.DateFormat.getTimeFormat(activity.getApplicationContext());
                    ((EditText) findViewById(R.id.et_dln_text)).append(" * " + dateFormat.format(new Date()) + "  " + timeFormat.format(new Date()) + " *  ");
                }
            });
        // save button
        (findViewById(R.id.ebtn_dln_done)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveDescription(v);
                }
            });
        /**
          * set listener to cancel button
          */
        (findViewById(R.id.ebtn_dln_cancel)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Leaves the result untouched, so unless it was set earlier the caller
                    // receives RESULT_CANCELED.
                    finish();
                }
            });
        this.helper = new PanelToggle();
        this.helper.setupToggle(this.activity);
    }

    @Override
    protected void onDestroy() {
        if (this.dbHelper != null) {
            this.dbHelper.close();
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * incarca descrierea existenta din db
     */
    @Override
    protected void onStart() {
        super.onStart();
        
        // Loads the stored texts on the first start only, so edits typed before the screen was
        // left are kept. For other types rvalues stays null and the fields keep their text.
        ContentValues rvalues = null;

        // doar pentru o inregistrare existenta
        if (this.rowId > -1 && !textsLoaded) {
            textsLoaded = true;
            if (this.typeName.equals(getResources().getString(R.string.text_description))) {                
                rvalues = DescriptionDao.findById(this.rowId, this.activity, this.dbHelper);
            }

            if (rvalues != null) {
                ((EditText) findViewById(R.id.et_dln_title)).setText(rvalues.getAsString(this.descr1Column));
                ((EditText) findViewById(R.id.et_dln_text)).setText(rvalues.getAsString(this.descr2Column));
            }
        }
    }
}
