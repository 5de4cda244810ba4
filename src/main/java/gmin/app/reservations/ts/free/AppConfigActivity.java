/*
 * onCreate fills each control from SettingsStore and attaches a listener that writes each new
 * value back through save, so there is no separate save step. Picker and file-manager screens are
 * started for results under the four request codes, and onActivityResult turns their answers into
 * stored work hours, a backup file or a confirmed restore. The dbHelper opened in onCreate serves
 * save's inserts and the backup and restore calls, and onDestroy closes it. The Drive-backup flag
 * is the one value kept in SharedPreferences rather than the settings table.
 */
package gmin.app.reservations.ts.free;

import app.ui.BackupUtils;
import app.ui.ConfirmDialogs;
import app.ui.DatabaseHelper;
import app.ui.EditDialogs;
import app.ui.ProductExpiry;
import app.ui.SettingsStore;
import app.ui.ThemeUtils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.activity.ComponentActivity;

import gmin.app.reservations.ts.free.sync.BTmainActivity;

import java.util.Locale;

/**
 * The settings screen, opened from the main screen's menu for a result. It edits the settings the
 * schedule reads (work days, work hours, grid interval, days shown, appointment label, retention
 * of past reservations, calls and SMS, the day SMS text), the theme and the backup-on-exit flag,
 * and opens the screens kept behind it: working hours per employee, group order, SMS templates,
 * backup and restore through the file manager, and the Bluetooth sync. Every change is stored at
 * once; leaving always returns RESULT_OK, and the main screen then re-reads the theme.
 */
public class AppConfigActivity extends ComponentActivity {
    /**
     * Request codes for the four screens whose answers onActivityResult handles; the other screens
     * are started without a result.
     */
    private static final int RQ_BACKUP_FOLDER = 1;
    private static final int RQ_RESTORE_FILE = 2;
    private static final int RQ_WORK_START = 3;
    private static final int RQ_WORK_END = 4;

    /**
     * Kept so the anonymous listeners can pass the activity as a context.
     */
    ComponentActivity activity = this;
    DatabaseHelper dbHelper;

    // Stores a settings value, creating its row when the key has none yet: updateSetting only
    // changes existing rows.
    private void save(String key, String value) {
        // A null answer from querySetting is taken to mean there is no row, so the insert path
        // runs.
        if (SettingsStore.querySetting(activity, key) != null) {
            SettingsStore.updateSetting(activity, key, value);
            return;
        }
        ContentValues values = new ContentValues();
        values.put(getString(R.string.db_key), key);
        values.put(getString(R.string.db_value), value);
        dbHelper.getWritableDatabase().insert(getString(R.string.db_table_settings), null, values);
    }

    // Checks the choice whose tag holds the stored value, then stores the tag of every new choice.
    private void bindChoices(int groupId, final String key) {
        RadioGroup group = (RadioGroup) findViewById(groupId);
        String value = SettingsStore.querySetting(activity, key);
        for (int i = 0; i < group.getChildCount(); i++) {
            // Every child must carry a tag; a stored value that matches no tag leaves the group
            // with no choice checked.
            if (group.getChildAt(i).getTag().toString().equals(value)) {
                ((RadioButton) group.getChildAt(i)).setChecked(true);
            }
        }
        // The listener is attached after the initial check, so restoring the stored choice does
        // not write it back.
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The checked child's tag is the stored value, so the layout's tags define what
                // each setting holds.
                save(key, group.findViewById(checkedId).getTag().toString());
            }
        });
    }

    // The work days are stored as "1,2,3,4,5", Monday being 1 and Sunday 7.
    private void saveWorkDays() {
        ViewGroup days = (ViewGroup) findViewById(R.id.cfgWorkDays);
        String value = "";
        // Children are visited in layout order, so the stored list follows that order: with Monday
        // and Wednesday checked and tagged 1 and 3, the result is "1,3".
        for (int i = 0; i < days.getChildCount(); i++) {
            if (((CheckBox) days.getChildAt(i)).isChecked()) {
                value += (value.length() > 0 ? "," : "") + days.getChildAt(i).getTag();
            }
        }
        // Each toggle rewrites the whole list, so unchecking every day stores an empty string.
        save(getString(R.string.item_cfg_ws_day), value);
    }

    /**
     * The stored texts are shown as they are; a missing value gives null, which the button shows
     * as empty text.
     */
    private void showWorkHours() {
        ((Button) findViewById(R.id.btnCfgWorkStart)).setText(SettingsStore.querySetting(activity, getString(R.string.kv_key_start_time)));
        ((Button) findViewById(R.id.btnCfgWorkEnd)).setText(SettingsStore.querySetting(activity, getString(R.string.kv_key_end_time)));
    }

    // Opens the time picker on the stored "H:MM" value.
    private void pickTime(int viewId, String key, int requestCode) {
        Intent intent = new Intent(activity, TimePickerDlgAct.class);
        // svi passes the id of the tapped button to the picker.
        intent.putExtra("svi", viewId);
        try {
            // For "9:30" the extras are h 9 and m 30; spaces around either part are trimmed.
            String[] time = SettingsStore.querySetting(activity, key).split(":");
            intent.putExtra("h", Integer.parseInt(time[0].trim()));
            intent.putExtra("m", Integer.parseInt(time[1].trim()));
        } catch (Exception e) {}
        startActivityForResult(intent, requestCode);
    }

    private String backupFolder() {
        // The starting folder given to the file manager for both backup and restore.
        return SettingsStore.querySetting(activity, getString(R.string.kv_key_storage_directory));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied before setContentView so the layout inflates with the saved theme.
        ThemeUtils.applySavedTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_app_config);
        ThemeUtils.setupEdgeToEdge(activity, R.id.main_layout);
        // The application context keeps the helper from holding on to this activity.
        dbHelper = new DatabaseHelper(getApplicationContext());
        // Leaving by any path reports OK; the caller re-reads the theme and the subscription.
        setResult(RESULT_OK);

        // The theme cycles through its seven looks; the screen restarts in the new one.
        ThemeUtils.setButtonLabelForTheme(activity, (Button) findViewById(R.id.btnCfgTheme));
        findViewById(R.id.btnCfgTheme).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ThemeUtils.switchThemeAndRestart(activity);
            }
        });

        // A stored list such as "1,3,5", read once to set the boxes.
        String workDays = SettingsStore.querySetting(activity, getString(R.string.item_cfg_ws_day));
        ViewGroup days = (ViewGroup) findViewById(R.id.cfgWorkDays);
        for (int i = 0; i < days.getChildCount(); i++) {
            CheckBox day = (CheckBox) days.getChildAt(i);
            // This is a substring test on the stored text: a box is ticked when its tag appears
            // anywhere in it, which works for the single-digit day tags the list format uses.
            day.setChecked(workDays != null && workDays.contains(day.getTag().toString()));
            // Each listener goes on after its box's initial state is set, so filling the boxes
            // does not rewrite the setting.
            day.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    saveWorkDays();
                }
            });
        }

        showWorkHours();
        findViewById(R.id.btnCfgWorkStart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickTime(v.getId(), getString(R.string.kv_key_start_time), RQ_WORK_START);
            }
        });
        findViewById(R.id.btnCfgWorkEnd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickTime(v.getId(), getString(R.string.kv_key_end_time), RQ_WORK_END);
            }
        });

        // The label modes are integer resources, so their choices get the values as tags here.
        RadioGroup labelModes = (RadioGroup) findViewById(R.id.rgCfgLabelMode);
        // The tags must be set before bindChoices below, which compares them with the stored
        // value.
        labelModes.getChildAt(0).setTag("" + getResources().getInteger(R.integer.int_smmry_by_note));
        labelModes.getChildAt(1).setTag("" + getResources().getInteger(R.integer.int_smmry_by_obj));
        labelModes.getChildAt(2).setTag("" + getResources().getInteger(R.integer.int_smmry_by_res));
        bindChoices(R.id.rgCfgLabelMode, getString(R.string.item_cfg_smmry_mode));
        // These groups take their tags from the layout.
        bindChoices(R.id.rgCfgInterval, getString(R.string.db_table_settings_column_value_schedulerintervall));
        bindChoices(R.id.rgCfgSpan, getString(R.string.item_cfg_date_interval));
        bindChoices(R.id.rgCfgRetention, getString(R.string.kv_key_repeat_mode));

        CheckBox canCall = (CheckBox) findViewById(R.id.cbCfgCanCall);
        String useCall = SettingsStore.querySetting(activity, getString(R.string.item_cfg_can_make_call));
        // Only a stored "Y", with surrounding spaces ignored, ticks the box; a missing value or
        // any other value leaves it off.
        canCall.setChecked(useCall != null && useCall.trim().equals("Y"));
        canCall.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                save(getString(R.string.item_cfg_can_make_call), isChecked ? "Y" : "N");
            }
        });

        findViewById(R.id.btnCfgSmsText).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A missing text opens the editor empty.
                String text = SettingsStore.querySetting(activity, getString(R.string.def_sms_pref));
                EditDialogs.showEditDialog(activity, ((Button) v).getText().toString(), text == null ? "" : text,
                        new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                // Only the submit button with a String result saves; cancelling or
                                // a non-text result leaves the stored text unchanged.
                                if (msg.arg1 == R.id.submit_edit && msg.obj instanceof String) {
                                    save(getString(R.string.def_sms_pref), (String) msg.obj);
                                }
                                return false;
                            }
                        });
            }
        });

        // Backing up to Drive on exit belongs to the ntbcp subscription; without it the choice
        // stays off.
        final SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        CheckBox driveBackup = (CheckBox) findViewById(R.id.cbCfgDriveBackup);
        driveBackup.setEnabled(ProductExpiry.isNtbcpActive(activity));
        // A true stored earlier in prefs is ignored while the box is disabled, but the preference
        // itself is left as it is.
        driveBackup.setChecked(driveBackup.isEnabled() && prefs.getBoolean("ntbcp", false));
        driveBackup.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // commit writes synchronously, so the flag is on disk before the listener returns.
                prefs.edit().putBoolean("ntbcp", isChecked).commit();
            }
        });

        findViewById(R.id.btnCfgEmployees).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started without a result; changes made there are not reported back to this
                // screen.
                startActivity(new Intent(activity, EmployeesSchedule.class));
            }
        });
        findViewById(R.id.btnCfgGroupOrder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(activity, SetGrpListPositionAct.class));
            }
        });
        // One button per template; its tag is the template type EditMessageTemplatesAct reads as md.
        ViewGroup templates = (ViewGroup) findViewById(R.id.cfgTemplates);
        for (int i = 0; i < templates.getChildCount(); i++) {
            templates.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, EditMessageTemplatesAct.class);
                    // Each template button's tag must parse as an int, or the click throws
                    // NumberFormatException.
                    intent.putExtra("md", Integer.parseInt(v.getTag().toString()));
                    startActivity(intent);
                }
            });
        }
        findViewById(R.id.btnCfgBackup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, FileManagerActivity.class);
                // Both file-manager launches start in the stored backup folder under the path
                // extra, and the answer comes back under the same key.
                intent.putExtra(getString(R.string.path), backupFolder());
                startActivityForResult(intent, RQ_BACKUP_FOLDER);
            }
        });
        findViewById(R.id.btnCfgRestore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, FileManagerActivity.class);
                intent.putExtra(getString(R.string.path), backupFolder());
                // Restore opens in selectMode with the backup suffix in sf; the backup launch
                // passes neither.
                intent.putExtra("md", FileManagerActivity.selectMode);
                intent.putExtra("sf", getString(R.string.bcp_file_suffix));
                startActivityForResult(intent, RQ_RESTORE_FILE);
            }
        });
        findViewById(R.id.btnCfgSync).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(activity, BTmainActivity.class));
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or empty answer changes nothing.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == RQ_WORK_START || requestCode == RQ_WORK_END) {
            // Locale.US keeps the digits ASCII; h 9 and m 5 give "9:05", the "H:MM" form that
            // pickTime splits.
            String time = String.format(Locale.US, "%d:%02d", data.getIntExtra("h", 0), data.getIntExtra("m", 0));
            save(getString(requestCode == RQ_WORK_START ? R.string.kv_key_start_time : R.string.kv_key_end_time), time);
            // Refreshes both buttons from storage, so they show what was saved.
            showWorkHours();
        } else if (requestCode == RQ_BACKUP_FOLDER) {
            // A null result shows the failure message; any other result is shown as it is.
            String file = BackupUtils.createBackupFile(data.getStringExtra(getString(R.string.path)), activity, dbHelper);
            Toast.makeText(getApplicationContext(), file == null ? getString(R.string.cfg_backup_failed) : file, Toast.LENGTH_LONG).show();
        } else if (requestCode == RQ_RESTORE_FILE) {
            final String file = data.getStringExtra(getString(R.string.path));
            // A restore replaces every table, so it asks first.
            ConfirmDialogs.showConfirmDialog(findViewById(R.id.btnCfgRestore), file + " ?", "", new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    // Any answer but yes leaves the data untouched.
                    if (msg.arg1 != R.id.confirm_yes) {
                        return false;
                    }
                    // Runs in the dialog's callback only after the user confirms; the returned
                    // boolean picks the done or the failed message.
                    boolean restored = BackupUtils.restoreBackup(false, BackupUtils.importMode, file, activity, dbHelper);
                    Toast.makeText(getApplicationContext(), getString(restored ? R.string.cfg_restore_done : R.string.cfg_restore_failed), Toast.LENGTH_LONG).show();
                    return false;
                }
            }, false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (dbHelper != null) {
            // Closes the helper opened in onCreate; the null check covers a destroy that happens
            // before the helper was made.
            dbHelper.close();
        }
    }
}
