/*
 * Checks that the launcher activity, started with the package's own launch intent, stores a
 * database version setting, starts the main screen and finishes itself. A second test inflates
 * every layout resource under the application theme, so any layout that fails to inflate is named
 * in the assertion message.
 */
package gmin.app.reservations.ts.free;

import android.content.Intent;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import app.ui.SettingsStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CsAppStartActivityTest {

    @Test
    public void launcherCreatesTheDatabaseAndOpensTheMainScreen() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        CsAppStartActivity start = Robolectric.buildActivity(CsAppStartActivity.class, launch).setup().get();
        assertNotNull(SettingsStore.querySetting(start, start.getString(R.string.kv_key_dbVersion)));
        assertEquals(CsAppMl21Activity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        assertTrue(start.isFinishing());
    }

    @Test
    public void everyLayoutInflates() throws Exception {
        // Wraps the context in the application theme, so theme attributes referenced by layouts
        // resolve as they do in the app.
        ContextThemeWrapper themed = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                RuntimeEnvironment.getApplication().getApplicationInfo().theme);
        // Reflection over the R.layout fields yields every layout id without listing them; the
        // fields are static, hence getInt(null).
        for (Field layout : R.layout.class.getFields()) {
            // A parent is passed so layout parameters resolve, but attachToRoot is false, so
            // nothing is added to it.
            assertNotNull(layout.getName(), LayoutInflater.from(themed).inflate(layout.getInt(null), new FrameLayout(themed), false));
        }
    }
}
