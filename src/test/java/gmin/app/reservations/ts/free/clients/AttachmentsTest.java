package gmin.app.reservations.ts.free.clients;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import gmin.app.reservations.ts.free.CreateUserActivity;
import gmin.app.reservations.ts.free.PhotoView2Act;
import gmin.app.reservations.ts.free.R;

import static gmin.app.reservations.ts.free.clients.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A client's attachments (AttachmentManager): a photo taken from the client editor is listed and shown. */
@RunWith(RobolectricTestRunner.class)
public class AttachmentsTest {

    @Test
    public void photoIsAttachedListedAndShown() throws Exception {
        // Android starts the app in a new process; under Robolectric FileProvider's static path cache still holds an earlier test's folders.
        ((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
        installApp();
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CreateUserActivity editor = CustomersTest.edit(CustomersTest.addCustomer("Ann Lee", "5550101"), "Ann Lee");
        click(editor, R.id.addattachment);

        // The camera app writes its photo where the request's uri (in the cache folder) says, then answers OK.
        ShadowActivity.IntentForResult camera = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = new FileOutputStream(new File(editor.getCacheDir(), photo.getLastPathSegment()))) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(editor).receiveResult(camera.intent, Activity.RESULT_OK, null);
        idle();

        LinearLayout list = editor.findViewById(R.id.layout_attachments);
        assertEquals(1, list.getChildCount());
        assertTrue(((TextView) list.getChildAt(0)).getText().toString().endsWith(".jpg"));
        list.getChildAt(0).performClick();
        ImageView image = next(editor, PhotoView2Act.class).findViewById(R.id.photo_view);
        for (int i = 0; i < 100 && image.getDrawable() == null; i++) {
            Thread.sleep(20);
            idle();
        }
        assertNotNull(image.getDrawable());
    }
}
