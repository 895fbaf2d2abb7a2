package unnamed;

/**
 * A screen that loads its list page by page and shows the busy animation while it waits; its
 * adapter calls these two around the requests a row starts.
 */
public interface PagedTab {
	void showBusyAnimation();

	void hideBusyAnimation();
}
