/*
 * Lists every servant row loaded from AppointmentColorMapper as a radio button, an editable name
 * tinted with the servant's colour, and an active checkbox. onCreate fills four parallel lists in
 * the same order, so index i of rowIds, selectButtons, nameEdits and activeBoxes always describes
 * the same row. select and saveServants walk those lists by index. Edits stay in the views until
 * OK, when saveServants writes each row back through the shared DatabaseHelper, which is closed in
 * onDestroy.
 */
package gmin.app.reservations.ts.free;

import app.ui.AppointmentColorMapper;
import app.ui.DatabaseHelper;
import app.ui.RecordEntry;
import app.ui.ThemeUtils;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;

import androidx.activity.ComponentActivity;

import java.util.ArrayList;

/**
 * Edits the servants (the colour categories of AppointmentColorMapper): the name of each and
 * whether it is active. The one given as "servant_id" starts selected. OK saves every row and
 * returns RESULT_OK with the selected servant as "servant_db_id" (-1 when none is selected);
 * cancel returns RESULT_CANCELED and saves nothing.
 */
public class UpdateServantActivity extends ComponentActivity {

    private final ComponentActivity context = this;
    private DatabaseHelper dbHelper;
    /**
     * Set only through select, from the intent at start and from each radio click.
     */
    long selectedId = -1;
    private final ArrayList<Long> rowIds = new ArrayList<>();
    /**
     * The radio buttons sit in separate rows rather than in a RadioGroup, so select has to keep
     * them exclusive itself.
     */
    private final ArrayList<RadioButton> selectButtons = new ArrayList<>();
    private final ArrayList<EditText> nameEdits = new ArrayList<>();
    private final ArrayList<CheckBox> activeBoxes = new ArrayList<>();

    private void select(long servantId) {
        selectedId = servantId;
        for (int i = 0; i < rowIds.size(); i++) {
            // Checks the matching row's button and unchecks all others; an id that matches no row,
            // such as -1, leaves every button unchecked. Example: with rows 3, 5 and 8, select(5)
            // checks only the second.
            selectButtons.get(i).setChecked(rowIds.get(i) == servantId);
        }
    }

    private void saveServants() {
        // Every row is written, changed or not, with its trimmed name and the checkbox as 1 or 0.
        for (int i = 0; i < rowIds.size(); i++) {
            ContentValues cv = new ContentValues();
            cv.put(getString(R.string.db_slist_fname), nameEdits.get(i).getText().toString().trim());
            cv.put(getString(R.string.db_slist_active), activeBoxes.get(i).isChecked() ? 1 : 0);
            // updatePosition writes whichever columns the values hold.
            AppointmentColorMapper.updatePosition(rowIds.get(i), cv, context, dbHelper);
        }
        Intent intent = new Intent();
        // Sent whether or not any row was edited, so the caller receives the current selection
        // even when only the selection changed.
        intent.putExtra("servant_db_id", selectedId);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        dbHelper = new DatabaseHelper(getApplicationContext());

        LinearLayout main = new LinearLayout(context);
        main.setOrientation(LinearLayout.VERTICAL);
        int padding = getResources().getDimensionPixelSize(R.dimen.gen_view_spacing);
        main.setPadding(padding, padding, padding, padding);

        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        for (RecordEntry entry : AppointmentColorMapper.loadEntries(context, dbHelper)) {
            // Final so that the click listener below can capture it; each button reports its own
            // row's id.
            final long rowId = entry.getRowId();
            ContentValues values = entry.getValues();

            RadioButton selectButton = new RadioButton(context);
            selectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    select(rowId);
                }
            });
            EditText nameEdit = new EditText(context);
            nameEdit.setSingleLine();
            // The text is white over the colour background set below.
            nameEdit.setTextColor(Color.WHITE);
            nameEdit.setText(values.getAsString(getString(R.string.db_slist_fname)));
            int background = AppointmentColorMapper.getColorResource(context,
                    values.getAsInteger(getString(R.string.db_slist_color)));
            // -1 from getColorResource is treated as no drawable, and the field keeps its default
            // background.
            if (background != -1) {
                nameEdit.setBackgroundResource(background);
            }
            CheckBox activeBox = new CheckBox(context);
            activeBox.setText(R.string.btn_active);
            activeBox.setChecked(values.getAsInteger(getString(R.string.db_slist_active)) != 0);

            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.addView(selectButton);
            // Zero width with weight 1 gives the name field all the width the radio button and
            // checkbox leave over.
            row.addView(nameEdit, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            row.addView(activeBox);
            list.addView(row);

            rowIds.add(rowId);
            selectButtons.add(selectButton);
            nameEdits.add(nameEdit);
            activeBoxes.add(activeBox);
        }
        // Runs after the loop so that the buttons exist; a missing "servant_id" gives -1, and
        // nothing starts checked.
        select(getIntent().getLongExtra("servant_id", -1));

        ScrollView scroll = new ScrollView(context);
        scroll.addView(list);
        // Zero height with weight 1 lets the list scroll in the space above the buttons, so the
        // buttons stay on screen however many servants there are.
        main.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.END);
        Button cancel = new Button(context);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        Button ok = new Button(context);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveServants();
            }
        });
        buttons.addView(cancel);
        buttons.addView(ok);
        main.addView(buttons);

        setContentView(main);
    }

    @Override
    protected void onDestroy() {
        if (dbHelper != null) {
            dbHelper.close();
        }
        super.onDestroy();
    }
}
