/*
 * Drives the settings screen opened from the main screen's menu and checks three things. Choices
 * made there are written to the settings store and shape the main grid's time slots once the user
 * returns. The theme button changes the saved theme and makes the main screen restart itself. Each
 * entry button starts its own screen. setUp launches the main screen, opens the settings entry and
 * keeps both activities in fields, so every test begins on a fresh settings screen whose parent is
 * the main screen.
 */
package gmin.app.reservations.ts.free;

import android.app.Activity;
import android.content.Intent;
import android.widget.RadioButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.ui.SettingsStore;
import app.ui.ThemeUtils;
import gmin.app.reservations.ts.free.sync.BTmainActivity;

import static gmin.app.reservations.ts.free.MainUi.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen the main menu opens: its settings reach the schedule, its entries open their screens. */
@RunWith(RobolectricTestRunner.class)
public class AppConfigActivityTest {
    CsAppMl21Activity main;
    AppConfigActivity cfg;

    @Before
    public void setUp() {
        main = launch();
        menu(main, R.id.menu_cfg);
        cfg = next(main, AppConfigActivity.class);
    }

    /**
     * Reads a stored setting by the string resource of its key, so tests compare against what the
     * screen wrote rather than what it displays.
     */
    private String setting(int key) {
        return SettingsStore.querySetting(cfg, cfg.getString(key));
    }

    @Test
    public void settingsAreStoredAndTheGridFollowsThem() {
        tap(cfg.findViewById(R.id.rgCfgInterval), "60");
        tap(cfg.findViewById(R.id.rgCfgRetention), "A week");
        click(cfg, R.id.btnCfgWorkStart);
        Intent picker = started(cfg, TimePickerDlgAct.class);
        // Hands back a picker result of 9:00 through the extras h and m; the grid check below
        // expects its first slot at hour 9.
        shadowOf(cfg).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("h", 9).putExtra("m", 0));
        tap(cfg.findViewById(R.id.cfgWorkDays), cfg.getString(R.string.str_dow_sun));
        // The week retention choice is expected to be stored as the repeat mode value WEEK.
        assertEquals("WEEK", setting(R.string.kv_key_repeat_mode));
        // Working days are stored as digits with Sunday as 7 (Monday 1), so ticking Sunday leaves
        // a 7 at the end.
        assertTrue(setting(R.string.item_cfg_ws_day).endsWith("7"));
        cfg.finish();
        // The settings activity is finished before returning, so the main screen comes back and
        // redraws with the new settings.
        back(main, cfg);
        // A 60-minute interval puts adjacent slots one hour apart, for example 9 then 10.
        assertEquals(slot(main, 1).hour, slot(main, 0).hour + 1);
        assertEquals(9, slot(main, 0).hour);
    }

    @Test
    public void themeChangeRestartsTheMainScreen() {
        int theme = ThemeUtils.getSavedTheme(cfg);
        click(cfg, R.id.btnCfgTheme);
        assertNotEquals(theme, ThemeUtils.getSavedTheme(cfg));
        back(main, cfg);
        // A theme applies only when an activity is created, so the main screen finishes and starts
        // a fresh copy of itself.
        assertTrue(main.isFinishing());
        started(main, CsAppMl21Activity.class);
    }

    @Test
    public void entriesOpenTheirScreens() {
        // Pairs of an entry button id and the activity it should start; backup and restore both
        // open the file manager screen.
        Object[][] entries = {
                {R.id.btnCfgEmployees, EmployeesSchedule.class}, {R.id.btnCfgGroupOrder, SetGrpListPositionAct.class},
                {R.id.btnCfgBackup, FileManagerActivity.class}, {R.id.btnCfgRestore, FileManagerActivity.class},
                {R.id.btnCfgSync, BTmainActivity.class}};
        for (Object[] entry : entries) {
            click(cfg, (Integer) entry[0]);
            started(cfg, (Class<?>) entry[1]);
        }
        tap(cfg.findViewById(R.id.cfgTemplates), "Reminder");
        // The Reminder choice opens the template editor with md set to 2; the default of -1 makes
        // a missing extra fail the check.
        assertEquals(2, started(cfg, EditMessageTemplatesAct.class).getIntExtra("md", -1));
    }
}
