package gmin.app.reservations.ts.free;

/**
 * A view that reports its scroll changes to one listener.
 */
public interface ScrollListenerOwner {
	void setScrollListener(OnScrollListener listener);
}
