package app.popup;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A titled popup: the caller's layout below a header line, in one focusable PopupWindow. Callers
 * inflate first, then fill the content view, then show.
 */
public class PopupBuilder {
    private LinearLayout frame;
    private TextView titleView;
    private View contentView;
    private PopupWindow popupWindow;

    public void inflate(Activity activity, int layoutRes) {
        frame = new LinearLayout(activity);
        frame.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (8 * activity.getResources().getDisplayMetrics().density);
        frame.setPadding(pad, pad, pad, pad);
        titleView = new TextView(activity);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setPadding(pad, 0, pad, pad);
        // The header stays hidden until a title is set.
        titleView.setVisibility(View.GONE);
        frame.addView(titleView);
        contentView = LayoutInflater.from(activity).inflate(layoutRes, frame, false);
        frame.addView(contentView);
        popupWindow = new PopupWindow(frame, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setOutsideTouchable(true);
    }

    public View getContentView() {
        return contentView;
    }

    /**
     * The same window that show() displays, so callers may dismiss it or listen for its dismissal.
     */
    public PopupWindow getPopupWindow() {
        return popupWindow;
    }

    /**
     * A null or empty title hides the header.
     */
    public void setTitle(String title) {
        titleView.setText(title);
        titleView.setVisibility(title == null || title.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Centres the popup over the anchor's window. The background is the activity theme's window
     * background; when the theme has none, indices above 3 (the light themes) get a light one.
     */
    public void show(Activity activity, View anchor, int themeIndex) {
        int color = 0;
        try {
            TypedArray a = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.colorBackground});
            color = a.getColor(0, 0);
            a.recycle();
        } catch (Exception e) {
        }
        if (color == 0) {
            color = themeIndex > 3 ? 0xFFF5F5F5 : 0xFF303030;
        }
        popupWindow.setBackgroundDrawable(new ColorDrawable(color));
        popupWindow.showAtLocation(anchor, Gravity.CENTER, 0, 0);
    }
}
