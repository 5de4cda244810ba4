/*
 * Builds every content provider that the package manager lists for the package, then launches the
 * launcher intent. Screens that are finishing are followed through the activity each one started.
 * The last screen reached is drawn into an ARGB bitmap saved as PNG. Its class name is written to
 * a text file, followed by the text of each shown, non-empty TextView in depth-first order.
 */
package example;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.PrintWriter;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): does the host's part under Robolectric. It launches the
 * manifest's launcher activity as Android does, follows it to the screen it opens and writes what
 * that screen shows to target/start-screen.png and target/start-screen.txt.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Android creates the manifest's content providers (WorkManager's start-up among them) before any activity.
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS);
        // Each provider is built from its declared class name and created with its ProviderInfo,
        // so it receives its manifest entry such as its authority.
        for (ProviderInfo provider : info.providers) {
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
        }
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = launch(intent);
        Intent next;
        // The loop stops at the first screen that stays open, or at a finishing screen that
        // started nothing. This steps past screens that finish after forwarding to another one.
        while (screen.isFinishing() && (next = shadowOf(screen).getNextStartedActivity()) != null) {
            screen = launch(next);
        }
        View root = screen.getWindow().getDecorView();
        // After setup the decor view has its laid-out size, so the bitmap matches the window. A
        // zero width or height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Both files go into target under the working directory, which has to exist for the
        // streams to open.
        try (FileOutputStream png = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        try (PrintWriter txt = new PrintWriter("target/start-screen.txt", "UTF-8")) {
            txt.println(screen.getClass().getName());
            texts(root, txt);
        }
    }

    private static Activity launch(Intent intent) throws ClassNotFoundException {
        // The component's class is loaded and checked to be an Activity, so an intent without an
        // explicit component, or one naming something else, fails here.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void texts(View view, PrintWriter out) {
        // isShown also checks ancestors, so a hidden view's whole subtree is skipped.
        if (!view.isShown()) {
            return;
        }
        // Only TextViews with non-empty text are printed. Buttons and EditTexts count, since they
        // extend TextView.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
