/*
 * Downloads a URL's body on a background thread and passes it to a callback, while exit() may
 * cancel from another thread at any point. _lock guards both _isExited and _connection, so the
 * cancel flag and the live connection are seen together. Only a 200 or 206 reply whose body is
 * fully read gives Success; any other code or thrown error leaves NetworkError with null data.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

import org.apache.http.NameValuePair;

/**
 * One HTTP GET on its own thread (Utils.download starts it). The callback runs on this thread
 * once the whole body is read, and never after exit().
 */
public class Request extends Thread {
	public Object dataContext;
	/**
	 * Each pair becomes a request property before the response code is asked for; null adds none.
	 */
	public Vector<NameValuePair> mHeaders;

	private final String _url;
	private final DownloadCallback _callback;
	private final Object _lock = new Object();
	private boolean _isExited;
	private HttpURLConnection _connection;

	public Request(String url, DownloadCallback callback) {
		this(url, callback, null);
	}

	public Request(String url, DownloadCallback callback, Vector<NameValuePair> headers) {
		_url = url;
		_callback = callback;
		mHeaders = headers;
	}

	@Override
	public void run() {
		DownloadCallback.ResultType result = DownloadCallback.ResultType.NetworkError;
		byte[] data = null;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(_url).openConnection();
			// If exit() already ran, the thread quits here without sending anything; otherwise
			// exit() can now find this connection and disconnect it.
			synchronized (_lock) {
				if (_isExited) return;
				_connection = connection;
			}
			if (mHeaders != null) {
				for (NameValuePair header : mHeaders) {
					connection.setRequestProperty(header.getName(), header.getValue());
				}
			}
			// Asking for the response code sends the request, so the headers must be set before
			// this line.
			int code = connection.getResponseCode();
			if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_PARTIAL) {
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
				in.close();
				data = out.toByteArray();
				result = DownloadCallback.ResultType.Success;
			}
			connection.disconnect();
		} catch (Throwable ex) {
			// A read cut off by exit(), or any failure before the body is complete, lands here and
			// keeps result NetworkError with null data.
			ex.printStackTrace();
		}

		// Calling back inside the lock means exit() waits for a callback already running, and no
		// callback starts once the flag is set.
		synchronized (_lock) {
			if (_isExited || _callback == null) return;
			_callback.returnResult(this, result, data);
		}
	}

	/**
	 * Stops the request: the connection is dropped and the callback is not called.
	 */
	public void exit() {
		// Before run() reaches its first check, only the flag is set and run() returns without
		// connecting.
		synchronized (_lock) {
			_isExited = true;
			if (_connection != null) _connection.disconnect();
		}
	}
}
