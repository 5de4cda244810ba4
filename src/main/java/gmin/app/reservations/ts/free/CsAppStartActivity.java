package gmin.app.reservations.ts.free;

import android.content.Intent;
import android.os.Bundle;

import androidx.activity.ComponentActivity;

import java.util.Locale;

import app.ui.SettingsStore;

/**
 * The launcher. Makes sure the database exists and holds its settings rows, then opens the main
 * screen and finishes. Notifications open it too (extras tt and bd).
 */
public class CsAppStartActivity extends ComponentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new SettingsStore(this).initializeDatabase(Locale.getDefault().getLanguage());
        startActivity(new Intent(this, CsAppMl21Activity.class));
        finish();
    }
}
