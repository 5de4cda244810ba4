/*
 * Shows each service returned by ItemLookup as a row with a selection checkbox, name, duration,
 * editable price and currency label, and returns the chosen services to the caller. The static
 * selectedServices list is the shared state. onCreate seeds it from the incoming "svi" extra, the
 * checkbox and price listeners add, remove or reprice entries, and rebuildServiceList reads it
 * back to restore checks and prices. The rows are rebuilt on every onStart and after the service
 * editor returns RESULT_OK. refreshTotals and getSelectionValue both walk the built rows, so they
 * depend on rebuildServiceList having run and on the row layout it builds.
 */
package gmin.app.reservations.ts.free;

import model.ServiceSelection;
import app.ui.DatabaseHelper;
import app.ui.TimeFormatter;
import app.ui.HistoryEntry;
import app.ui.HistoryLoader;
import app.ui.ItemLookup;
import app.ui.PanelToggle;
import app.ui.RecordEntry;
import app.ui.ScheduleDao;
import app.ui.SettingsStore;
import app.ui.ThemeUtils;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import java.util.ArrayList;

/**
 * Works as a picker: it reads the current choice from its launching intent and answers through
 * setResult before finishing.
 */
public class ServiceSelectAct extends ComponentActivity {

    /**
     * Alias for the activity, used inside the anonymous listeners where this would refer to the
     * listener object.
     */
    ComponentActivity activity = this;
    private DatabaseHelper db;
    private SettingsStore store;
    private PanelToggle slider;
    /**
     * Currency label shown after each price; it starts as a single space and is replaced in
     * onCreate, which runs before the first rebuild in onStart.
     */
    String separator = " ";

    private int zeroC = (int) "0".charAt(0);

    /**
     * Static, so it is shared by every instance of this activity and outlives them until the next
     * onCreate reassigns it.
     */
    private static ArrayList<ServiceSelection> selectedServices;

    /**
     * Checkbox that carries the id of its service, so the row walks can map a checked box back to
     * a service.
     */
    class ServiceCheckBox extends CheckBox {
        private long serviceId;

        public long getServiceId() {
            return serviceId;
        }

        public ServiceCheckBox(Context context, long serviceId) {
            super(context);
            this.serviceId = serviceId;
        }
    }

    /**
     * Horizontal row container that carries the id of the service it displays.
     */
    private class ServiceRowLayout extends LinearLayout {
        private long serviceId;

        public ServiceRowLayout(Context context, long serviceId) {
            super(context);
            this.serviceId = serviceId;
        }
    }

    /**
     * Builds the result string from the checkbox state, not from selectedServices, so a service is
     * returned only if its box is checked when this runs.
     */
    private String getSelectionValue() {
        String selection = "";

        // Each direct child of view5 is a row LinearLayout whose own direct children include the
        // row's ServiceCheckBox; nested views are not searched.
        for (int i = 0; i < ((LinearLayout) findViewById(R.id.view5)).getChildCount(); i++) {
            if (((LinearLayout) findViewById(R.id.view5)).getChildAt(i) instanceof LinearLayout) {
                LinearLayout container = (LinearLayout) ((LinearLayout) findViewById(R.id.view5)).getChildAt(i);
                for (int j = 0; j < container.getChildCount(); j++) {
                    if (container.getChildAt(j) instanceof ServiceCheckBox) {
                        if (((ServiceCheckBox) container.getChildAt(j)).isChecked()) {
                            long serviceId = ((ServiceCheckBox) container.getChildAt(j)).getServiceId();

                            if (!selection.isEmpty()) {
                                selection += ",";
                            }

                            // Stays -1 when the checked service has no entry in selectedServices,
                            // and is written as -1 in that case.
                            double customPrice = -1;
                            for (ServiceSelection x : selectedServices) {
                                if (x.getServiceId() == serviceId) {
                                    customPrice = x.getPrice();
                                    x.getDuration();
                                    break;
                                }
                            }

                            // For example, service 7 at a price of 25 appends "7:1:25.0", and a
                            // second service gives "7:1:25.0,9:1:12.5".
                            selection = selection + serviceId + ":1:" + customPrice;
                        }
                    }
                }
            }
        }

        return selection;
    }

    /**
     * Unchecking removes the service's entry, so a later rebuild does not check it again. The
     * totals are refreshed in both cases.
     */
    private void updateSelection(long serviceId, boolean value) {

        // Adding scans the whole list for the id first, so ticking a box never stores the same
        // service twice.
        if (value) {
            boolean exists = false;
            for (ServiceSelection x : selectedServices) {
                if (x.getServiceId() == serviceId) {
                    exists = true;
                }
            }

            if (!exists) {
                ServiceSelection newSelection = new ServiceSelection(serviceId, 0, -1);
                // Price and duration come from the catalog record; if the lookup throws, the entry
                // keeps the values passed to its constructor.
                try {
                    newSelection.setPrice(ItemLookup.getItemValues(serviceId, activity, db).getAsDouble(getString(R.string.res_ser9)));
                    newSelection.setDuration(ItemLookup.getItemValues(serviceId, activity, db).getAsInteger(getString(R.string.res_ser5)));
                } catch (Exception e) {
                }
                selectedServices.add(newSelection);
            }
        } else {
            // Iterates backwards so that removing an element does not shift an unvisited one into
            // the current index.
            for (int i = selectedServices.size() - 1; i >= 0; i--) {
                if (selectedServices.get(i).getServiceId() == serviceId) {
                    selectedServices.remove(i);
                }
            }
        }

        // Recomputes the total duration and value after every add or remove.
        refreshTotals();

    }

    /**
     * Called from the save button; the result carries only the services whose boxes are checked at
     * this moment.
     */
    private void confirmSelection() {
        ContentValues cv = new ContentValues();
        cv.put(activity.getString(R.string.res_s8), getSelectionValue());

        Intent return_intent = new Intent();
        // Uses the same "svi" key the activity reads from its launching intent, so a caller can
        // pass the result back in unchanged.
        return_intent.putExtra("svi", getSelectionValue());
        setResult(RESULT_OK, return_intent);
        finish();
    }

    /**
     * Clears view and view5 and recreates one row per catalog service, restoring check state and
     * custom prices from selectedServices.
     */
    private void rebuildServiceList() {

        LinearLayout.LayoutParams fullParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        fullParams.setMargins(0, 0, 0, 0);
        fullParams.gravity = Gravity.CENTER_VERTICAL;

        LinearLayout.LayoutParams wrapParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        wrapParams.setMargins(activity.getResources().getDimensionPixelSize(R.dimen.small_margin), activity.getResources().getDimensionPixelSize(R.dimen.text_padding)*2, activity.getResources().getDimensionPixelSize(R.dimen.small_margin), activity.getResources().getDimensionPixelSize(R.dimen.text_padding)*2);
        wrapParams.gravity = Gravity.CENTER_VERTICAL;

        LinearLayout.LayoutParams wrapParams2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        wrapParams2.gravity = Gravity.CENTER_VERTICAL;
        wrapParams2.setMargins((int) (getResources().getDimensionPixelSize(R.dimen.s1) * 1.3F), 0, (int) (getResources().getDimensionPixelSize(R.dimen.s1) * 1.3F), 0);

        // Layout params for a view 1 pixel wide.
        LinearLayout.LayoutParams zeroWidthParams = new LinearLayout.LayoutParams(1, ViewGroup.LayoutParams.WRAP_CONTENT);
        zeroWidthParams.setMargins(0, 0, 0, 0);
        zeroWidthParams.gravity = Gravity.CENTER_VERTICAL;

        ((LinearLayout) findViewById(R.id.view)).removeAllViews();
        ((LinearLayout) findViewById(R.id.view5)).removeAllViews();
        // Resolved once and shared by every checkbox built below.
        int checkBoxId = ThemeUtils.resolveThemeResourceId(activity, R.attr.my_checkbox_drawable_selector);

        for (RecordEntry r : ItemLookup.getServices(activity, db)) {

            //checkbox signaling if service is selected
            ServiceCheckBox serviceSelectionCheckbox = new ServiceCheckBox(activity, r.getRowId());
            serviceSelectionCheckbox.setButtonDrawable(checkBoxId);
            serviceSelectionCheckbox.setPadding(0, 0, 0, 0);

            //restore checked state from the current selection
            for (ServiceSelection sel : selectedServices) {
                // The box is checked before its listener is attached, so restoring the state does
                // not call updateSelection.
                if (sel.getServiceId() == r.getRowId()) {
                    serviceSelectionCheckbox.setChecked(true);
                    break;
                }
            }

            // A service whose res_ser6 value is 0 is shown unchecked and disabled; since the
            // listener is not attached yet, its entry in selectedServices stays, but both row
            // walks skip it because its box is unchecked.
            if (r.getValues().getAsInteger(activity.getString(R.string.res_ser6)) == 0) {
                serviceSelectionCheckbox.setChecked(false);
                serviceSelectionCheckbox.setEnabled(false);
            }

            //update selection when toggled
            serviceSelectionCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // updateSelection runs first so the entry exists before a typed price is
                    // applied to it.
                    updateSelection(serviceSelectionCheckbox.getServiceId(), isChecked);
                    //keep a price typed before the box was ticked
                    if (isChecked && buttonView.getTag() instanceof EditText) {
                        // The tag is the row's price field, set further down before any user
                        // click; text such as "12,5" is parsed as 12.5 and replaces the catalog
                        // price, while unparsable text keeps the catalog price.
                        try {
                            double typed_price = Double.parseDouble(((EditText) buttonView.getTag()).getText().toString().replace(",", "."));
                            for (ServiceSelection x : selectedServices) {
                                if (x.getServiceId() == serviceSelectionCheckbox.getServiceId()) {
                                    x.setPrice(typed_price);
                                }
                            }
                            refreshTotals();
                        } catch (Exception e) {}
                    }
                }
            });

            // Plain CheckBox, not a ServiceCheckBox, so the row walks never count it.
            CheckBox checkBoxView = new CheckBox(activity);
            checkBoxView.setButtonDrawable(checkBoxId);
            checkBoxView.setMaxWidth(1);
            checkBoxView.setPadding(0, 0, 0, 0);

            //service name
            TextView serviceNameTextView = new TextView(activity);
            ThemeUtils.setTextViewAppearance(activity, serviceNameTextView, R.style.ServiceItemText);
            serviceNameTextView.setTextColor(ThemeUtils.resolveThemeColor(activity, R.attr.foregroundQuaternary));
            // Grays the name of a service whose res_ser6 value is 0, matching its disabled
            // checkbox.
            if (r.getValues().getAsInteger(activity.getString(R.string.res_ser6)) == 0) serviceNameTextView.setTextColor(ThemeUtils.resolveThemeColor(activity, R.attr.foregroundGray));
            serviceNameTextView.setSingleLine();
            serviceNameTextView.setText(r.getValues().getAsString(activity.getString(R.string.res_ser2)));

            //service duration
            int mins = r.getValues().getAsInteger(activity.getString(R.string.res_ser5));
            //keep the duration of the selected service in sync
            for (int i = 0; i < selectedServices.size(); i++) {
                // Copies the catalog duration into the matching entry, so totals use the current
                // value after the service was edited.
                if (selectedServices.get(i).getServiceId() == r.getRowId()) {
                    selectedServices.get(i).setDuration(mins);
                    break;
                }
            }

            // Splits minutes into hours and remaining minutes: 90 gives a label starting "1" plus
            // the hours string, followed by the 30 and the minutes string, 60 gives only the hours
            // part and 45 only the minutes part.
            String duration_label = "";
            int hourstemp = mins/60;
            if (hourstemp > 0) duration_label = hourstemp + activity.getString(R.string.hrs);
            if (mins%60 > 0) {
                if (!duration_label.isEmpty()) duration_label += " ";
                duration_label += " " + (mins%60);
                duration_label += " " + activity.getString(R.string.min);
            }

            TextView serviceDurationTextView = new TextView(activity);
            ThemeUtils.setTextViewAppearance(activity, serviceDurationTextView, R.style.ServiceItemText);
            serviceDurationTextView.setTextColor(ThemeUtils.resolveThemeColor(activity, R.attr.foregroundTertiary));
            serviceDurationTextView.setSingleLine();
            serviceDurationTextView.setText("  " + duration_label + "  ");

            //service price
            double price = -1;
            // A selected service shows its stored price, which may be a custom one.
            for (ServiceSelection sel : selectedServices) {
                if (sel.getServiceId() == r.getRowId()) {
                    price = sel.getPrice();
                    break;
                }
            }

            // -1 means no stored price, so the catalog price is shown.
            if (price == -1)
                price = r.getValues().getAsDouble(activity.getString(R.string.res_ser9));

            // Whole prices show no decimals (12 becomes "12"), others show two (12.5 becomes
            // "12.50"); String.format uses the default locale, so the separator may be a comma.
            String form = "%.0f";
            if ((price % 1) != 0 ) form = "%.2f";

            // Editable price field, one per row.
            EditText currentServicePriceTextView = new EditText(activity);
            // Links the checkbox to this field so its listener can read a price typed before the
            // box was ticked.
            serviceSelectionCheckbox.setTag(currentServicePriceTextView);
            currentServicePriceTextView.setBackgroundResource(ThemeUtils.resolveThemeResourceId(activity, R.attr.BorderDrawableFree2));
            ThemeUtils.setTextViewAppearance(activity, currentServicePriceTextView, R.style.ServiceItemText);
            currentServicePriceTextView.setTextColor(ThemeUtils.resolveThemeColor(activity, R.attr.foregroundSecondary));
            currentServicePriceTextView.setSingleLine();
            // Set before the text watcher is attached, so this initial text does not fire it.
            currentServicePriceTextView.setText("  " + String.format(form, price));
            try {
                // Blue marks a price that differs from the catalog price, otherwise the normal
                // color is used.
                currentServicePriceTextView.setTextColor(ThemeUtils.resolveThemeColor(activity, (price != r.getValues().getAsDouble(activity.getString(R.string.res_ser9))) ? R.attr.accentBlue : R.attr.foregroundSecondary));
            } catch (Exception e) { }

            currentServicePriceTextView.setMinEms(3);
            currentServicePriceTextView.setGravity(Gravity.CENTER);
            // Allows digits with a decimal point.
            currentServicePriceTextView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

            //store custom price changes
            currentServicePriceTextView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                // Stores the typed price only if the service is already selected; for an
                // unselected service the checkbox listener picks the price up when the box is
                // ticked. Empty or unparsable text is ignored.
                @Override
                public void afterTextChanged(Editable s) {
                    try {
                        double custom_price = Double.parseDouble(s.toString().replace(",", "."));

                        //store custom price
                        for (int i = 0; i < selectedServices.size(); i++) {
                            if (selectedServices.get(i).getServiceId() == r.getRowId()) {
                                selectedServices.get(i).setPrice(custom_price);
                                break;
                            }
                        }
                        refreshTotals();

                    } catch (Exception e) {}
                }

                // Recolors on every keystroke, using the same comparison with the catalog price as
                // the initial coloring.
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    try {
                        currentServicePriceTextView.setTextColor(ThemeUtils.resolveThemeColor(activity, (Double.parseDouble(s.toString().replace(",", ".")) != r.getValues().getAsDouble(activity.getString(R.string.res_ser9))) ? R.attr.accentBlue : R.attr.foregroundSecondary));
                    } catch (Exception e) {}
                }
            });

            currentServicePriceTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // The new text fires the watcher again; it turns the comma back into a dot
                    // when parsing, so the stored price is unchanged.
                    if (hasFocus == false) {
                        //show the decimal separator as a comma
                        currentServicePriceTextView.setText(currentServicePriceTextView.getText().toString().replace(".", ","));
                    }
                }
            });

            //currency
            TextView currencyTextView = new TextView(activity);
            // Shows the currency label from the settings.
            ThemeUtils.setTextViewAppearance(activity, currencyTextView, R.style.ServiceItemText);
            currencyTextView.setTextColor(ThemeUtils.resolveThemeColor(activity, R.attr.foregroundSecondary));
            currencyTextView.setSingleLine();
            currencyTextView.setText(separator);

            //assemble the row
            ServiceRowLayout listItem = new ServiceRowLayout(activity, r.getRowId());
            listItem.setOrientation(LinearLayout.HORIZONTAL);
            listItem.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            listItem.setPadding(0, 0, 0, 0);

            // The inner part of the row, holding name, duration, price and currency, and acting as
            // the click target.
            ServiceRowLayout contentLayout = new ServiceRowLayout(activity, r.getRowId());
            contentLayout.setOrientation(LinearLayout.HORIZONTAL);
            contentLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            contentLayout.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.small_margin), 0, activity.getResources().getDimensionPixelSize(R.dimen.small_margin), 0);
            contentLayout.setBackgroundResource(R.drawable.border_free2_curved);


            contentLayout.addView(serviceNameTextView, wrapParams);
            contentLayout.addView(serviceDurationTextView, wrapParams);
            contentLayout.addView(currentServicePriceTextView, wrapParams);
            contentLayout.addView(currencyTextView, wrapParams);
            contentLayout.addView(checkBoxView, zeroWidthParams);

            // The row added to view5: the selection checkbox followed by the content, which is the
            // structure the row walks expect.
            LinearLayout newline = new LinearLayout(activity);
            newline.setOrientation(LinearLayout.HORIZONTAL);
            newline.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            newline.addView(serviceSelectionCheckbox, wrapParams2);
            newline.addView(contentLayout, fullParams);

            ((LinearLayout) findViewById(R.id.view5)).addView(newline, fullParams);


            //open the service editor on row click
            final RecordEntry record = r;
            // Opens the editor for this service; a RESULT_OK answer rebuilds the list with the
            // edited values.
            contentLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent i = new Intent(activity, ServiceEditAct.class);
                    i.putExtra("id", record.getRowId());
                    // onActivityResult does not check this request code.
                    startActivityForResult(i, 20392);
                }
            });

        }

        // Brings the totals in line with the restored check state.
        refreshTotals();
    }

    /**
     * Walks the rows like getSelectionValue, summing durations of checked services, and asks
     * HistoryLoader for the combined value of the same "id:1:price" list.
     */
    private void refreshTotals() {
        HistoryLoader gsl = new HistoryLoader();
        int minutes = 0;

        String total_value = "";
        String svi = "";

        for (int i = 0; i < ((LinearLayout) findViewById(R.id.view5)).getChildCount(); i++) {
            if (((LinearLayout) findViewById(R.id.view5)).getChildAt(i) instanceof LinearLayout) {
                LinearLayout container = (LinearLayout) ((LinearLayout) findViewById(R.id.view5)).getChildAt(i);
                for (int j = 0; j < container.getChildCount(); j++) {
                    if (container.getChildAt(j) instanceof ServiceCheckBox) {
                        if (((ServiceCheckBox) container.getChildAt(j)).isChecked()) {
                            long serviceId = ((ServiceCheckBox) container.getChildAt(j)).getServiceId();

                            // Defaults to 0 here rather than -1 when a checked service has no
                            // entry.
                            double customPrice = 0;
                            for (ServiceSelection x : selectedServices) {
                                if (x.getServiceId() == serviceId) {
                                    // Only services with an entry add to the minute total.
                                    minutes += x.getDuration();
                                    customPrice = x.getPrice();
                                    break;
                                }
                            }
                            if (!svi.isEmpty()) {
                                svi += ",";
                            }
                            svi = svi + serviceId + ":1:" + customPrice;

                        }
                    }
                }
            }
        }


        // With nothing checked, total_value stays ""; indexOf then returns -1 and the substring
        // below starts at 0, showing an empty total. The part after "/" is shown, or the whole
        // value when it holds no "/".
        if (!svi.isEmpty()) {
            for (HistoryEntry s : gsl.loadHistory(activity, db, svi)) {
                // If several entries have this code, the last one wins.
                if (s.getCode().equals("S00R00U00N")) {
                    total_value = s.getValue();
                }
            }
        }

        ((TextView) findViewById(R.id.servicestotalhours)).setText(TimeFormatter.formatDuration(activity, minutes));
        ((TextView) findViewById(R.id.selectedTotalCurrency)).setText(total_value.substring(total_value.indexOf("/") + 1));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any cancelled or failed answer leaves the list as it is.
        if (resultCode != RESULT_OK) {
            return;
        }

        // Reloads rows so new or edited services appear.
        rebuildServiceList();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the edge-to-edge setup after a configuration change the activity handles
        // itself.
        ThemeUtils.setupEdgeToEdge(activity, R.id.actionbar);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(activity);
        // Window features must be requested before setContentView, which is why the theme and this
        // call come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.free_lay);
        ThemeUtils.setupEdgeToEdge(activity, R.id.actionbar);

        // Opened here and closed in onDestroy.
        db = new DatabaseHelper(getApplicationContext());
        store = new SettingsStore(getApplicationContext());

        // Seeds the shared selection from the caller's "id:1:price" list.
        if (getIntent().hasExtra("svi") && !getIntent().getStringExtra("svi").isEmpty()) {
            selectedServices = ScheduleDao.parseEntryList(getIntent().getStringExtra("svi"));
            for (int i = 0; i < selectedServices.size(); i++) {
                // A stored price of -1 is replaced by the catalog price; a failed lookup leaves it
                // at -1.
                if (selectedServices.get(i).getPrice() == -1) {
                    try {
                        selectedServices.get(i).setPrice(ItemLookup.getItemValues(selectedServices.get(i).getServiceId(), activity, db).getAsDouble(getString(R.string.res_ser9)));
                    } catch (Exception e) {
                    }
                }
                // Durations are always taken from the catalog, whatever the incoming list held.
                try {
                    selectedServices.get(i).setDuration(ItemLookup.getItemValues(selectedServices.get(i).getServiceId(), activity, db).getAsInteger(getString(R.string.res_ser5)));
                } catch (Exception e) {
                }
            }
        } else {
            // Without an extra, starts empty and drops any list left by an earlier instance.
            selectedServices = new ArrayList<>();
        }

        // Uses the first token of the currency setting, split on commas or spaces: a setting of
        // "USD, dollars" gives " USD".
        separator = " " + SettingsStore.querySetting(activity, activity.getString(R.string.res_c4)).trim().split("[,\\ ]")[0];

        findViewById(R.id.addReservation).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(activity, ServiceEditAct.class);
                // An id of -1 opens the editor for a new service.
                i.putExtra("id", new Long(-1));
                startActivityForResult(i, 20392);
            }
        });

        findViewById(R.id.saveServices).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Saves and closes.
                confirmSelection();
            }
        });

        //set up slider
        slider = new PanelToggle();
        // Sets up the panel toggle on this activity's layout.
        slider.setupToggle(activity);
    }

    @Override
    protected void onDestroy() {
        // Closes the database helper opened in onCreate.
        if (db != null) db.close();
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

    @Override
    protected void onStart() {
        super.onStart();
        // Rebuilds every time the activity becomes visible, so rows always reflect the current
        // catalog and selection.
        rebuildServiceList();
    }

}
