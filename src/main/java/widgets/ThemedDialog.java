package widgets;

import android.app.Dialog;
import android.content.Context;

/**
 * A plain dialog built with the theme its callers pass in.
 */
public class ThemedDialog extends Dialog {
    public ThemedDialog(Context context, int themeResId) {
        super(context, themeResId);
    }
}
