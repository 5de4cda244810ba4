package gmin.app.reservations.ts.free;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * The main screen's menu: a popup along the bottom, dimming the screen behind it. Each entry
 * closes the menu and posts its view id as arg1.
 */
public class OptionsMenuBuilder {
	private static final int[] entries = {
			R.id.menu_cfg, R.id.menu_customers, R.id.menu_customers_list, R.id.menu_task_manager,
			R.id.menu_report, R.id.menu_quick_queries, R.id.mi_mass_message, R.id.mnuVwDay };

	public void show(final Activity activity, final Handler.Callback callback) {
		View content = LayoutInflater.from(activity).inflate(R.layout.menu_main_options, null, false);
		final PopupWindow popup = new PopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		for (final int id : entries) {
			content.findViewById(id).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					popup.dismiss();
					Message message = new Message();
					message.arg1 = id;
					new Handler(callback).sendMessage(message);
				}
			});
		}
		final View anchor = activity.getWindow().getDecorView();
		// Posted, so a menu asked for while the screen is still being built opens once its window
		// is there.
		anchor.post(new Runnable() {
			@Override
			public void run() {
				if (activity.isFinishing()) {
					return;
				}
				popup.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
				View container = (View) popup.getContentView().getParent();
				if (container != null && container.getLayoutParams() instanceof WindowManager.LayoutParams) {
					WindowManager.LayoutParams p = (WindowManager.LayoutParams) container.getLayoutParams();
					p.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
					p.dimAmount = 0.4f;
					((WindowManager) activity.getSystemService(Activity.WINDOW_SERVICE)).updateViewLayout(container, p);
				}
			}
		});
	}
}
