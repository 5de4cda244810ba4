package gmin.app.reservations.ts.free;

import app.ui.AttachmentManager;
import app.ui.ThemeUtils;

import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;

import androidx.activity.ComponentActivity;

/**
 * Shows the image file whose path comes in the "ifp" extra. The progress view is hidden once
 * loading ends.
 */
public class PhotoView2Act extends ComponentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applySavedTheme(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_photo_view);
        ThemeUtils.setupEdgeToEdge(this, R.id.main_layout);
        AttachmentManager.loadImage(this, getIntent().getStringExtra("ifp"),
                (ImageView) findViewById(R.id.photo_view), findViewById(R.id.photo_progress));
    }
}
