package unnamed;

/**
 * Told the outcome of a Request, on the Request's own thread. The sender is the Request, so a
 * caller reads back the dataContext it set.
 */
public interface DownloadCallback {

	/**
	 * Success: the server answered 200 or 206 and data holds the body. NetworkError: no answer
	 * or another status; data is null.
	 */
	enum ResultType { Success, NetworkError }

	/**
	 * Runs off the UI thread, so handlers that touch views post to it first.
	 */
	void returnResult(Object sender, ResultType result, byte[] data);
}
