/*
 * Creates or updates one row of the services table through ItemLookup, using a form built in code
 * rather than from a layout. onCreate resolves serviceId from the "id" extra and fills the fields
 * from the stored row when there is one; otherwise it leaves serviceId at -1. saveService later
 * uses that same field to choose between insert and update. The DatabaseHelper opened in onCreate
 * serves both steps and is closed in onDestroy.
 */
package gmin.app.reservations.ts.free;

import app.ui.DatabaseHelper;
import app.ui.ItemLookup;
import app.ui.ThemeUtils;

import android.content.ContentValues;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.activity.ComponentActivity;

/**
 * Adds a service to the services catalogue ("id" -1) or edits the one with the given id: its name,
 * duration in minutes, price and whether it can be chosen. Save writes the row and returns
 * RESULT_OK without extras; the caller reloads its list. Cancel returns RESULT_CANCELED.
 */
public class ServiceEditAct extends ComponentActivity {

    ComponentActivity activity = this;
    private DatabaseHelper db;
    /**
     * -1 means a new row; onCreate also falls back to -1 when the given id has no stored values.
     */
    private long serviceId = -1;
    EditText nameEdit;
    EditText durationEdit;
    EditText priceEdit;
    CheckBox activeBox;

    /**
     * Text that does not parse, such as an empty field, is stored as 0.
     */
    private void saveService() {
        ContentValues cv = new ContentValues();
        // The name is trimmed, so "  Cut " is stored as "Cut", and an empty field is stored as an
        // empty string.
        cv.put(getString(R.string.res_ser2), nameEdit.getText().toString().trim());
        int minutes = 0;
        try {
            // Example: "45" gives 45, while "" or "4.5" fails to parse and leaves 0.
            minutes = Integer.parseInt(durationEdit.getText().toString().trim());
        } catch (Exception e) {
        }
        cv.put(getString(R.string.res_ser5), minutes);
        double price = 0;
        try {
            // Commas are accepted as the decimal mark, as in ServiceSelectAct.
            price = Double.parseDouble(priceEdit.getText().toString().trim().replace(",", "."));
        } catch (Exception e) {
        }
        cv.put(getString(R.string.res_ser9), price);
        // The checkbox is stored as 1 or 0.
        cv.put(getString(R.string.res_ser6), activeBox.isChecked() ? 1 : 0);

        // The choice rests on serviceId as onCreate left it, so an id whose row was missing
        // becomes an insert.
        if (serviceId == -1) {
            ItemLookup.insert(cv, activity, db);
        } else {
            ItemLookup.update(serviceId, cv, activity, db);
        }
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        db = new DatabaseHelper(getApplicationContext());
        // A missing extra gives -1, the same as an explicit request for a new service.
        serviceId = getIntent().getLongExtra("id", -1);

        LinearLayout main = new LinearLayout(activity);
        main.setOrientation(LinearLayout.VERTICAL);
        int padding = getResources().getDimensionPixelSize(R.dimen.gen_view_spacing);
        main.setPadding(padding, padding, padding, padding);

        nameEdit = new EditText(activity);
        nameEdit.setSingleLine();
        durationEdit = new EditText(activity);
        durationEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        priceEdit = new EditText(activity);
        priceEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        activeBox = new CheckBox(activity);
        activeBox.setText(R.string.btn_active);
        // New services start out selectable.
        activeBox.setChecked(true);

        // An id without a row is edited as a new service.
        ContentValues cv = serviceId == -1 ? null : ItemLookup.getItemValues(serviceId, activity, db);
        if (cv == null) {
            serviceId = -1;
        } else {
            nameEdit.setText(cv.getAsString(getString(R.string.res_ser2)));
            durationEdit.setText("" + cv.getAsInteger(getString(R.string.res_ser5)));
            double price = cv.getAsDouble(getString(R.string.res_ser9));
            // Whole prices are shown without decimals, as in ServiceSelectAct.
            priceEdit.setText(String.format((price % 1) != 0 ? "%.2f" : "%.0f", price));
            activeBox.setChecked(cv.getAsInteger(getString(R.string.res_ser6)) != 0);
        }
        durationEdit.setHint(R.string.duration);

        main.addView(nameEdit);
        main.addView(durationEdit);
        main.addView(priceEdit);
        main.addView(activeBox);

        LinearLayout buttons = new LinearLayout(activity);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.END);
        Button cancel = new Button(activity);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        Button save = new Button(activity);
        save.setText(android.R.string.ok);
        save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                saveService();
            }
        });
        buttons.addView(cancel);
        buttons.addView(save);
        main.addView(buttons);

        // The view tree is built entirely in code, so nothing is looked up by id; the fields keep
        // the references that saveService reads.
        setContentView(main);
    }

    @Override
    protected void onDestroy() {
        // The null check covers a destroy that comes before onCreate opened the helper.
        if (db != null) db.close();
        super.onDestroy();
    }

}
