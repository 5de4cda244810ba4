/*
 * A vertical scroll view that reports each scroll offset change to the OnScrollListener set
 * through setScrollListener, so paired views can scroll together.
 */
package gmin.app.reservations.ts.free;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class SyncedScrollView extends ScrollView implements ScrollListenerOwner {

	private OnScrollListener scrollListener = null;

	public SyncedScrollView(Context context, AttributeSet attrs) {

		super(context, attrs);
	}

	public OnScrollListener getScrollListener() {
		return scrollListener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);

		if (scrollListener != null) {
			// When no listener is set, scrolling behaves exactly as in a plain ScrollView.
			scrollListener.onScroll(SyncedScrollView.this, l, t, oldl, oldt);
		}
	}

	@Override
    public void setScrollListener(OnScrollListener listener) {
        this.scrollListener = listener;
    }

}
