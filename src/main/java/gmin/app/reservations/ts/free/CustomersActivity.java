/*
 * Shows the customers stored in a local database as tappable rows and narrows them by the text
 * typed in a search field. filterCustomers rebuilds the whole list from pipe-separated rows and a
 * color map on every keystroke, on start, resume and configuration change, and after any returned
 * activity result. In normal mode a tap stores the row's button in selectedItemView and opens an
 * action popup; handleItemAction then acts on that stored customer by calling, texting, mailing,
 * editing, searching reservations or forwarding the address. In pick mode, set by the "ppm" extra,
 * a tap returns the customer id as "pid" and finishes. The database helper is opened in onCreate
 * and closed in onDestroy.
 */
package gmin.app.reservations.ts.free;

import display.DisplayUtils;
import app.popup.PopupBuilder;

import app.ui.AppointmentColorMapper;
import app.ui.ContactDao;
import app.ui.DatabaseHelper;
import app.ui.MessageSender;
import app.ui.PanelToggle;
import app.ui.PermissionHelper;
import app.ui.PhoneActions;
import app.ui.SettingsStore;
import app.ui.ThemeUtils;

import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import widget.DayCellButton;
import gmin.app.reservations.ts.free.srch2.SearchRsv_v2;
import gmin.app.reservations.ts.free.timeline.ActTimeLine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

public class CustomersActivity extends ComponentActivity {

    /**
     * Created and set up against this activity once, at the end of onCreate.
     */
    private PanelToggle dataSyncer;
    /**
     * Shared by every lookup in this activity; it is opened in onCreate and closed in onDestroy,
     * so lookups are only valid between those two calls.
     */
    private DatabaseHelper database = null;
    private Handler uiHandler = null;

    /**
     * Container for one row per matching customer; it is emptied and refilled on every rebuild.
     */
    LinearLayout customerListLayout = null;
    AutoCompleteTextView searchInput = null;
    /**
     * Raw rows from the latest load, each split on "|" into an id, two name parts, a third text
     * field and an optional color key.
     */
    String[] customerRows = null;
    ComponentActivity hostActivity = this;
    /**
     * True only when the launching intent carries "ppm" as true; taps then return the customer id
     * instead of opening the popup, and the quick-add button is hidden and gets no listener.
     */
    private boolean pickMode = false;

    /**
     * Button of the last tapped row. Its itemId tells handleItemAction and the popup which
     * customer to use, so it is null until the first tap.
     */
    DayCellButton selectedItemView = null;

    // ── Data loading ──────────────────────────────────────────────────────────

    private void filterCustomers(String filterText) {
        // Reloads rows from the database and rebuilds the whole list. Each kept row gets a colored
        // bar plus a DayCellButton, and rows whose first three text fields all miss the filter are
        // skipped.
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        rowParams.setMargins(0, 0, 0, 0);

        // The left margin uses bar_rightside_margin and the right margin uses std_margin, which
        // spaces the bar away from the name text.
        LinearLayout.LayoutParams colorBarParams = new LinearLayout.LayoutParams(
                getResources().getDimensionPixelSize(R.dimen.list_button_width),
                getResources().getDimensionPixelSize(R.dimen.list_button_height));
        colorBarParams.setMargins(
                getResources().getDimensionPixelSize(R.dimen.bar_rightside_margin),
                0,
                getResources().getDimensionPixelSize(R.dimen.std_margin),
                0);
        colorBarParams.gravity = Gravity.CENTER_VERTICAL;

        // Maps the numeric color key from a row's fifth field to a drawable resource id; it is
        // loaded again on each rebuild.
        HashMap<Long, Integer> colorMap = AppointmentColorMapper.getColorMap(hostActivity, database);

        final int textColor = ThemeUtils.resolveThemeColor(hostActivity, R.attr.listTextColor);

        customerRows = ContactDao.loadCustomerRows(getApplicationContext(), database);

        // The views are removed before the null check, so a failed load leaves an empty list
        // rather than stale rows.
        customerListLayout.removeAllViews();
        // Screen width minus two medium margins; it is applied to rows only when it exceeds 100
        // px.
        int minRowWidth = DisplayUtils.getScreenWidth(hostActivity) -
                getResources().getDimensionPixelSize(R.dimen.margin_medium) * 2;

        if (customerRows == null) {
            customerListLayout.invalidate();
            return;
        }

        // The filter is lowercased and wrapped in Pattern.quote so characters such as "." or "("
        // match literally; for example "An" matches a row whose first name is "Anna".
        String regex = ".*";
        if (filterText != "")
            regex = ".*" + Pattern.quote(filterText.toLowerCase()) + ".*";

        for (String row : customerRows) {
            // "[|]" is a character class because a bare "|" means alternation in a regex. Trailing
            // empty fields are dropped by split, so "5|Ann|Lee|" yields three fields and the row
            // is skipped.
            String[] fields = row.split("[|]");
            if (fields.length < 4) continue;

            // -1 marks an unparsable id; such rows and rows with negative ids are left out.
            long customerId = -1;
            try {
                customerId = Long.parseLong(fields[0]);
            } catch (Exception e) {}
            if (customerId < 0) continue;

            if ((!fields[1].toLowerCase().matches(regex)) &&
                    (!fields[2].toLowerCase().matches(regex)) &&
                    (!fields[3].toLowerCase().matches(regex)))
            continue;

            View colorBar = new View(hostActivity);
            colorBar.setClickable(false);
            // A missing fifth field, a non-numeric key or a key absent from the map throws here,
            // and the bar is left without a background.
            try {
                colorBar.setBackgroundResource(colorMap.get(Long.parseLong(fields[4].trim())));
            } catch (Exception e) {}

            LinearLayout rowBackground = new LinearLayout(hostActivity);
            rowBackground.setOrientation(LinearLayout.HORIZONTAL);
            rowBackground.setBackgroundResource(ThemeUtils.resolveThemeResourceId(
                    hostActivity, R.attr.boxless_button_background));

            // Copied into a final local so the anonymous listener can capture it.
            final long finalCustomerId = customerId;
            rowBackground.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row's children are the plain color bar and one DayCellButton; the button
                    // becomes the selection and anchors the popup.
                    if (!pickMode) {
                        for (int idx = 0; idx < rowBackground.getChildCount(); idx++) {
                            View child = rowBackground.getChildAt(idx);
                            if (child instanceof DayCellButton) {
                                selectedItemView = (DayCellButton) rowBackground.getChildAt(idx);
                                showCustomerItemMenuPopup(selectedItemView);
                                return;
                            }
                        }

                        return;
                    } else {
                        // Returns the id as a long extra "pid" with RESULT_OK to whichever
                        // activity started this one for a result.
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("pid", finalCustomerId);
                        setResult(RESULT_OK, returnIntent);
                        finish();
                    }
                }
            });
            rowBackground.setPadding(hostActivity.getResources().getDimensionPixelSize(R.dimen.textview_bigall_margin),
                    hostActivity.getResources().getDimensionPixelSize(R.dimen.textview_bigall_margin),
                    hostActivity.getResources().getDimensionPixelSize(R.dimen.textview_bigall_margin),
                    hostActivity.getResources().getDimensionPixelSize(R.dimen.textview_bigall_margin)); // Set the padding of the container

            rowBackground.addView(colorBar, colorBarParams);

            // Produces "First Last" and adds "  /  " plus the third field when that field is not
            // blank.
            String displayName = fields[1] + " " + fields[2];
            if (fields.length > 3) {
                if (!fields[3].trim().isEmpty())
                    displayName += "  /  " + fields[3];
            }

            // The button is built with the customer id, which is read back later through itemId.
            DayCellButton customerButton = new DayCellButton(getApplicationContext(), customerId);
            ThemeUtils.setTextViewAppearance(hostActivity, customerButton, R.style.CellText);
            customerButton.setTextColor(textColor);
            customerButton.setSingleLine(true);
            customerButton.setGravity(Gravity.CENTER_VERTICAL);
            customerButton.setText(displayName);
            // Has to run after setText, because highlightMatches colors the button's current text.
            highlightMatches(customerButton);
            // The content description is "cu_" followed by the raw id text from the row.
            customerButton.setContentDescription("cu_" + fields[0]);
            customerButton.setPadding(hostActivity.getResources().getDimensionPixelSize(R.dimen.bar_rightside_margin),
                    hostActivity.getResources().getDimensionPixelSize(R.dimen.textview_bigall_margin),
                    hostActivity.getResources().getDimensionPixelSize(R.dimen.textview_bigall_margin),
                    hostActivity.getResources().getDimensionPixelSize(R.dimen.textview_bigall_margin));

            if (minRowWidth > 100) {
                rowBackground.setMinimumWidth(minRowWidth);
            }

            rowBackground.addView(customerButton);
            customerListLayout.addView(rowBackground, rowParams);
        }

        customerListLayout.invalidate();
    }


    /**
     * Colors each occurrence of the search field's current text in the given view. It reads the
     * field itself, not the filter that filterCustomers was passed, and does nothing when the
     * field is empty or its trimmed text is shorter than two characters.
     */
    private void highlightMatches(TextView rowTextView) {
        Spannable spannableText = new SpannableString(rowTextView.getText());
        String searchText = ((AutoCompleteTextView) findViewById(R.id.customer_filter)).getText().toString();

        if (searchText == null || searchText.isEmpty()) return;

        int highlightColor = ThemeUtils.resolveThemeColor(hostActivity, R.attr.highlightTextColor);
        // One-letter searches still filter the list but are not highlighted.
        if (searchText.trim().length() < 2) return;

        ArrayList<Integer> matchPositions = new ArrayList<Integer>();
        matchPositions.clear();

        int searchFrom = 0;
        int matchCount = 0;
        // The search restarts one character past each hit, so overlapping hits are found. For
        // "anna hanna" and "an" it marks 0 and 6, and for "anana" and "ana" it marks 0 and 2.
        while (searchFrom < rowTextView.getText().length()) {
            int matchIndex = rowTextView.getText().toString().toLowerCase().indexOf(searchText.toLowerCase(), searchFrom);
            if (matchIndex >= 0) {
                matchPositions.add(matchCount++, new Integer(matchIndex));
                spannableText.setSpan(
                        new ForegroundColorSpan(highlightColor),
                        matchIndex,
                        matchIndex + searchText.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                searchFrom = matchIndex + 1;
            } else {
                searchFrom = rowTextView.getText().length();
            }
        }

        // Swaps in the spanned copy so the colored spans become visible.
        rowTextView.setText(spannableText);
    }

    // ── Action handling ───────────────────────────────────────────────────────

    public boolean handleItemAction(View actionView) {
        // Dispatches on the id of the clicked popup view, always for selectedItemView's customer,
        // so a row must have been tapped first. Every branch returns true. Cases that only build
        // navigationIntent break out to the shared startActivity at the end.
        Intent navigationIntent;

        switch (actionView.getId()) {

            case R.id.itemmenu_pop_call:
            case R.id.itemmenu_mail:
            case R.id.itemmenu_pop_sms: {
                // Call, mail and SMS share the contact lookup and the notice text. In the notice,
                // the client's first and last name and the owner's name are put in before use.
                ContentValues contactData = ContactDao.getContact(selectedItemView.itemId, hostActivity, database);
                // An unknown contact makes every one of these three actions do nothing.
                if (contactData == null) return true;
                String userPhone = contactData.getAsString(getApplicationContext().getResources().getString(R.string.tbl_users_fldPhone)).trim();
                String closeNotice = SettingsStore.querySetting(hostActivity, hostActivity.getString(R.string.default_quickwrite_notice))
                        .replace(hostActivity.getString(R.string.pre_gentlemen), ContactDao.formatName(hostActivity, database, selectedItemView.itemId, 0))
                        .replace(hostActivity.getString(R.string.pre_lady), ContactDao.formatName(hostActivity, database, selectedItemView.itemId, 1))
                        .replace(hostActivity.getString(R.string.lastname), SettingsStore.querySetting(hostActivity, hostActivity.getString(R.string.owner_name)));
                if (actionView.getId() == R.id.itemmenu_mail) {
                    String userEmail = contactData.getAsString(hostActivity.getString(R.string.tbl_users_fldEmail)).trim();
                    // An address shorter than four characters counts as absent, and the action is
                    // dropped without feedback; phones follow the same rule below.
                    if (userEmail.length() < 4) return true;
                    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { userEmail });
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, " ... ?");
                    emailIntent.putExtra(Intent.EXTRA_TEXT, closeNotice);
                    // The message/rfc822 type, shown through a chooser, offers mail apps for the
                    // prepared notice.
                    emailIntent.setType("message/rfc822");
                    navigationIntent = Intent.createChooser(emailIntent,getResources().getString(R.string.send_email));
                    break;
                }
                if (actionView.getId() == R.id.itemmenu_pop_sms) {
                    if (userPhone.length() < 4) return true;
                    PhoneActions.sendSms(this, userPhone, closeNotice);
                    return true;
                }
                // Only the call button reaches this point, because mail breaks out and SMS returns
                // above.
                if (userPhone.length() < 4) return true;
                PhoneActions.dialNumber(this, userPhone);
                return true;
            }

            case R.id.itemmenu_edit:
                navigationIntent = new Intent(getApplicationContext(), CreateUserActivity.class);
                navigationIntent.putExtra("user_db_id", selectedItemView.itemId);
                // The request code comes from an integer resource; when the editor returns,
                // onActivityResult refreshes the list.
                startActivityForResult(navigationIntent, getApplicationContext().getResources().getInteger(R.integer.createUser));
                return true;

            case R.id.itemmenu_search_rsv:
                navigationIntent = new Intent(getApplicationContext(), SearchRsv_v2.class);
                navigationIntent.putExtra("cid", selectedItemView.itemId);
                // Started without a result through the shared startActivity after the switch.
                break;

            case R.id.itemmenu_timeline:
                navigationIntent = new Intent(hostActivity, ActTimeLine.class);
                // The id is boxed as a Long under "pi"; any result, whatever its code, refreshes
                // the list.
                navigationIntent.putExtra("pi", new Long(selectedItemView.itemId));
                startActivityForResult(navigationIntent, 19492);
                return true;

            case R.id.itemmenu_text_fwd:
            case R.id.itemmenu_text_fwd_layout:
                ContentValues fwdContact = ContactDao.getContact(selectedItemView.itemId, hostActivity, database);
                if (fwdContact == null) return true;
                // The message is the address, then a space and the city; it stays empty when the
                // address is null or empty, and the city is then left out.
                String fwdMessage = (fwdContact.getAsString(getString(R.string.tbl_users_fldAddress)) == null
                        ? "" : fwdContact.getAsString(getString(R.string.tbl_users_fldAddress)));
                if (!fwdMessage.isEmpty()) {
                    fwdMessage += " "+fwdContact.getAsString(getString(R.string.tbl_users_fldCity));
                }
                // Sends to the trimmed phone number, even when the message is empty.
                MessageSender.sendMessage(hostActivity, fwdContact.getAsString(getApplicationContext().getResources().getString(R.string.tbl_users_fldPhone)).trim(), fwdMessage);
                return true;

            default:
                // Unrecognized view ids are accepted and ignored.
                return true;
        }
        startActivity(navigationIntent);
        return true;
    }

    // ── Activity result ───────────────────────────────────────────────────────

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result, whatever its request or result code, reloads contacts and rebuilds with an
        // empty filter, so all rows come back.
        super.onActivityResult(requestCode, resultCode, data);
        ContactDao.refreshContacts(hostActivity, database);
        filterCustomers("");
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Insets are set up again, and the list is rebuilt because minRowWidth depends on the
        // current screen width; the trimmed search text is kept.
        ThemeUtils.setupEdgeToEdge(hostActivity, R.id.content_container);
        TextView searchField = searchInput;
        String filterText = (searchField == null || searchField.getEditableText().toString() == null)
                ? "" : searchInput.getEditableText().toString().trim();
        filterCustomers(filterText);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The saved theme is applied before setContentView so the layout inflates with it.
        ThemeUtils.applySavedTheme(hostActivity);
        getIntent();
        // Android requires window features to be requested before the content view is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.customers_layout);
        ThemeUtils.setupEdgeToEdge(hostActivity, R.id.content_container);

        // Pick mode also hides the quick-add button, because that screen is for choosing, not
        // adding.
        if (getIntent() != null && getIntent().hasExtra("ppm")) {
            pickMode = getIntent().getBooleanExtra("ppm", false);
            findViewById(R.id.quick_add).setVisibility(View.GONE);
        }

        database = new DatabaseHelper(getApplicationContext());
        setTitle(getApplicationContext().getResources().getString(R.string.customers_menu_caption));
        uiHandler = new Handler();
        customerListLayout = (LinearLayout) findViewById(R.id.customers_list_layout);

        searchInput = (AutoCompleteTextView) findViewById(R.id.customer_filter);
        searchInput.setHint(getApplicationContext().getResources().getString(R.string.lookup_proposal_hint));
        // Each keystroke reloads all rows from the database and rebuilds the list with the raw
        // field text.
        searchInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable arg0) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                filterCustomers(""+s);
            }
        });

        ImageButton addAppointmentButton = (ImageButton) findViewById(R.id.customers_menu_add);
        addAppointmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent newUserIntent = new Intent(getApplicationContext(), CreateUserActivity.class);
                // An id of -1 opens the editor for a new customer rather than an existing one.
                newUserIntent.putExtra("user_db_id", -1);
                startActivityForResult(newUserIntent, getApplicationContext().getResources().getInteger(R.integer.createUser));
            }
        });

        // The quick-add button only opens the phone contacts list outside pick mode.
        if (!pickMode) findViewById(R.id.quick_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent phoneContactsIntent = new Intent(getApplicationContext(), PhoneContactsListAct.class);
                startActivity(phoneContactsIntent);
            }
        });

        dataSyncer = new PanelToggle();
        dataSyncer.setupToggle(hostActivity);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the helper opened in onCreate; no lookup may run after this point.
        database.close();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A result code of 0 with a stored selection clicks that button again once the permission
        // request is answered.
        int resultCode = PermissionHelper.handlePermissionResult(this, new Handler(), requestCode, permissions, grantResults);
        if (resultCode == 0 && selectedItemView != null) {
            selectedItemView.performClick();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Android always calls onResume after onStart, so this second rebuild replaces onStart's
        // unfiltered list with one that honors the typed filter.
        ContactDao.refreshContacts(hostActivity, database);
        TextView searchField = searchInput;
        String filterText = (searchField == null || searchField.getEditableText().toString() == null)
                ? "" : searchInput.getEditableText().toString().trim();
        filterCustomers(filterText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Refreshes contacts and shows every row; onResume runs next and applies the current
        // filter.
        ContactDao.refreshContacts(hostActivity, database);
        filterCustomers("");
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    // ── Popup menu ────────────────────────────────────────────────────────────

    public void showCustomerItemMenuPopup(View anchorView) {
        // Builds the action popup for a row's button, titled with its text, so the anchor must be
        // a TextView and selectedItemView must already be set. Each enabled button dismisses the
        // popup before passing its view to handleItemAction.
        TextView anchorTextView = (TextView) anchorView;
        PopupBuilder popupBuilder = new PopupBuilder();
        popupBuilder.inflate(hostActivity, R.layout.actions_popup_customer);
        final View popupContentView = popupBuilder.getContentView();
        final PopupWindow popupWindow = popupBuilder.getPopupWindow();
        popupBuilder.setTitle(anchorTextView.getText().toString());

        // The timeline row is hidden, even though a listener is attached to its button below.
        popupContentView.findViewById(R.id.mi_timeline_layout).setVisibility(View.GONE);

        popupContentView.findViewById(R.id.itemmenu_edit).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { popupWindow.dismiss(); handleItemAction(v); }
        });

        popupContentView.findViewById(R.id.itemmenu_search_rsv).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { popupWindow.dismiss(); handleItemAction(v); }
        });

        popupContentView.findViewById(R.id.itemmenu_search_rsv_layout).setVisibility(View.VISIBLE);
        popupContentView.findViewById(R.id.itemmenu_timeline).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { popupWindow.dismiss(); handleItemAction(v); }
        });

        // Quick notifications count as enabled only when the stored setting trims to exactly "Y".
        boolean isSendMsgEnabled = SettingsStore.querySetting(hostActivity, hostActivity.getString(R.string.quick_notifications_enabled)).trim().equals("Y");

        // Call and SMS rows are hidden when the setting is off or the device cannot call or send
        // SMS; the per-contact check below must also pass.
        if (!isSendMsgEnabled || !PhoneActions.canMakeCall(hostActivity))
            popupContentView.findViewById(R.id.itemmenu_pop_call_layout).setVisibility(View.GONE);
        if (!isSendMsgEnabled || !PhoneActions.canSendSms(hostActivity))
            popupContentView.findViewById(R.id.itemmenu_pop_sms_layout).setVisibility(View.GONE);

        //find options for this contact
        int userOptions = ContactDao.getContactOptions(selectedItemView.itemId, hostActivity, database);

        //if email address exists, show icon
        if ((userOptions & 2) != 0) {
            ((Button) popupContentView.findViewById(R.id.itemmenu_mail)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { popupWindow.dismiss(); handleItemAction(v); }
            });
        }
        else
            popupContentView.findViewById(R.id.itemmenu_mail_layout).setVisibility(View.GONE);

        //if phone number exists, show adequate options
        if (SettingsStore.querySetting(hostActivity, getString(R.string.quick_notifications_enabled)).trim().equals("Y") && (userOptions & 1) != 0) {
            ((Button) popupContentView.findViewById(R.id.itemmenu_pop_sms)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { popupWindow.dismiss(); handleItemAction(v); }
            });
            ((Button) popupContentView.findViewById(R.id.itemmenu_pop_call)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { popupWindow.dismiss(); handleItemAction(v); }
            });
        }
        else {
            // Without the setting or bit value 1 in the contact options, both rows are hidden even
            // on capable devices.
            popupContentView.findViewById(R.id.itemmenu_pop_sms_layout).setVisibility(View.GONE);
            popupContentView.findViewById(R.id.itemmenu_pop_call_layout).setVisibility(View.GONE);
        }

        // Forwarding needs bit value 1 and an available sender, but unlike call and SMS it ignores
        // the quick-notification setting.
        if (MessageSender.isAvailable(hostActivity) && (userOptions & 1) != 0)
        {
            //if phone number exists, show buttons for forward text message
            popupContentView.findViewById(R.id.itemmenu_text_fwd_layout).setVisibility(View.VISIBLE);
            popupContentView.findViewById(R.id.itemmenu_text_fwd).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { popupWindow.dismiss(); handleItemAction(v); }
            });
        }
        else
            popupContentView.findViewById(R.id.itemmenu_text_fwd_layout).setVisibility(View.GONE);

        // Anchored to the tapped button and styled with the saved theme.
        popupBuilder.show(hostActivity, anchorTextView,ThemeUtils.getSavedTheme(hostActivity));
    }

    public void showVehicleItemMenuPopup(View anchorView) { }
}
