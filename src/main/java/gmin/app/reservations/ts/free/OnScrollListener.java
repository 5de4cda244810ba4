package gmin.app.reservations.ts.free;

import android.view.View;

/**
 * Told each scroll change of a ScrollListenerOwner, with the new and old scroll offsets.
 */
public interface OnScrollListener {
	void onScroll(View source, int l, int t, int oldl, int oldt);
}
