/*
 * Streams a recorded file to an upload endpoint as one multipart POST on a background thread, and
 * shows the progress in an inflated layout. The constructor starts the upload at once. uploadFile
 * builds the query URL from the song and the current user, writes the file in chunks and posts
 * percentages to the UI thread. On HTTP 200 it closes mDialog, shares the song and steps back. Any
 * failure, unless cancelUploading has set _isExited, opens a retry dialog that restarts the whole
 * upload on a new thread. _conn and _isExited are shared between the upload thread and the UI
 * thread.
 */
package com.ixnenex.singandrecord.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixnenex.singandrecord.MainActivity;
import com.ixnenex.singandrecord.R;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import unnamed.SongInfo;
import unnamed.AppData;
import unnamed.Utils;

public class UploadView extends FrameLayout {

	/**
	 * Closed when the upload succeeds or when the user cancels the retry prompt. While it is null,
	 * a success has no visible effect and sharing is skipped.
	 */
	public AlertDialog mDialog;

	private SongInfo _songInfo;
	/**
	 * Holds the last status read from the server and stays 0 until a response has been read.
	 */
	private int serverResponseCode = 0;
	HttpURLConnection _conn = null;
	private String _dataFilePath;
	private ViewGroup _mainView;
	/**
	 * Volatile because the UI thread sets it in cancelUploading while the upload thread checks it
	 * between chunks.
	 */
	private volatile boolean _isExited;
	/**
	 * Regenerated on every attempt, retries included, and passed to sharing after a success.
	 */
	private String _id;

	public UploadView(Context context, SongInfo songInfo, String dataFilePath) {
		super(context);

		this._songInfo = songInfo;
		this._dataFilePath = dataFilePath;

		this._mainView = (ViewGroup) MainActivity.getInstance().getLayoutInflater().inflate(R.layout.upload_view, null);
		this.addView(this._mainView);

		// mDialog is read only when the server answers, so it has to be assigned before then for a
		// success to close it.
		startUploadFile();
	}

	private void startUploadFile() {
		// Network I/O has to run off the UI thread. Each call, each retry included, starts a fresh
		// thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				uploadFile();
			}
		}).start();
	}

	/**
	 * Returns the recorded server status, or 0 when the path is not a regular file. Failures are
	 * reported through the retry dialog rather than thrown.
	 */
	public int uploadFile() {
		final String lineEnd = "\r\n";
		final String twoHyphens = "--";
		final String boundary = "*****";
		
		File file;
		FileInputStream dataInputStream = null;
		URL url;
		
		final int maxBufferSize = 1024 * 1024;
		int bytesRead;
		int result = 0;

		_id = UUID.randomUUID().toString();

		// 0 when the song has a YouTube id, 1 when it has none.
		final int isGuestSong = !Utils.isNullOrEmpty(_songInfo.youtubeId) ? 0 : 1;
		
		// With nobody signed in, both the user id and the user name go out as empty strings.
		final String shareUserId = AppData.getCurrentUser() == null ? "" : AppData.getCurrentUser().id.toString();
		final String shareUserName = AppData.getCurrentUser() == null ? "" : AppData.getCurrentUser().name;
		final String artist = Utils.isNullOrEmpty(_songInfo.artist) ? "" : _songInfo.artist;
		// The template takes ten values in this order. Title, artist and user name are
		// URL-encoded; the rest are inserted as they are.
		String uploadUrl = String.format(AppData.getSignal().uploadUrl30,
				_id,
				Utils.urlEncode(_songInfo.title),
				Utils.urlEncode(artist),
				_songInfo.getID(),
				isGuestSong,
				_songInfo.volume,
				(_songInfo.recordedByMic ? 1 : 0),
				_songInfo.shareType,
				shareUserId,
				Utils.urlEncode(shareUserName));

		file = new File(_dataFilePath);
		
		// Uploading
		if (file.isFile()) {
			try {
				dataInputStream = new FileInputStream(file);
				
				url = new URL(uploadUrl);
				
				_conn = (HttpURLConnection) url.openConnection();
				_conn.setDoInput(true);
				_conn.setDoOutput(true);
				_conn.setUseCaches(false);
				// Chunked streaming sends the body as it is written, instead of buffering the
				// whole file to compute a length.
				_conn.setChunkedStreamingMode(1024);
				_conn.setRequestMethod("POST");
				
				_conn.setRequestProperty("Connection", "Keep-Alive");
				_conn.setRequestProperty("ENCTYPE", "multipart/form-data");
				_conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
				
				// Body layout: boundary line, Content-Disposition header, blank line, raw file
				// bytes, then a CRLF and the closing boundary with trailing hyphens.
				DataOutputStream dos = new DataOutputStream(_conn.getOutputStream());
				dos.writeBytes(twoHyphens + boundary + lineEnd);
				String contentDisposition = "Content-Disposition: form-data; name=\"" + _songInfo.title + "\";" + "filename=\"" + _songInfo.title + "\"" + lineEnd;
				// Encoded as UTF-8 because the title may hold non-ASCII characters, which
				// writeBytes would cut down to their low byte.
				dos.write(contentDisposition.getBytes("UTF-8"));
				dos.writeBytes(lineEnd);

				// For a local file, available() gives the bytes left to read. It serves here as
				// the total for the percentage.
				int fileLength = dataInputStream.available();
				int remainingDataLength = fileLength;
				
				// Reads at most 1 MiB at a time. An empty file reads 0 bytes, so the loop is
				// skipped and only the multipart envelope is sent.
				int bufferSize = Math.min(remainingDataLength, maxBufferSize);
				byte[] buffer = new byte[bufferSize];
				bytesRead = dataInputStream.read(buffer, 0, bufferSize);
				// Checking _isExited between chunks stops the writing soon after a cancel.
				while (bytesRead > 0 && !_isExited) {
					dos.write(buffer, 0, bytesRead);
					
					// Measured after the write and before the next read, so fileLength minus this
					// value is the number of bytes already sent.
					remainingDataLength = dataInputStream.available();
					bufferSize = Math.min(remainingDataLength, maxBufferSize);
					bytesRead = dataInputStream.read(buffer, 0, bufferSize);
					
					final int remaining = remainingDataLength;
					MainActivity.getInstance().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								ProgressBar progressBar = (ProgressBar) _mainView.findViewById(R.id.progress_bar);
								// Example: with 3,000,000 bytes and 1,048,576 sent, 104,857,600 /
								// 3,000,000 gives 34. The long cast keeps the product from
								// overflowing int for files above about 21 MB.
								int progress = (int) ((long) (fileLength - remaining) * 100 / fileLength);
								progressBar.setProgress(progress);
								
								TextView textView = (TextView) _mainView.findViewById(R.id.tv_progress);
								textView.setText(String.valueOf(progress) + "%");
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				}

				dos.writeBytes(lineEnd);
				dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
				dos.close();
				
				// Responses from the server (code and message)
				serverResponseCode = _conn.getResponseCode();
				String serverResponseMessage = _conn.getResponseMessage();

				Log.i("uploadFile", "HTTP Response is : " + serverResponseMessage + ": " + serverResponseCode);

				// Only a 200 closes the dialog, shares and steps back; any other code just falls
				// through to the retry prompt once the streams are closed.
				if (serverResponseCode == HttpURLConnection.HTTP_OK) {
					MainActivity.getInstance().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							try {
								if (mDialog != null) {
									mDialog.cancel();

									if (_songInfo.shareType == 2) {
										Utils.showLongMessageToast(MainActivity.getInstance().getString(R.string.song_shared_msg));
									}

									Utils.doSharing(_songInfo, _id, true);
									MainActivity.getInstance().doBackStep();
								}

							} catch (Throwable e) {
								e.printStackTrace();
							}
						}
					});
				}

				// close the streams //
				dataInputStream.close();
				dos.close();
				// Turning a non-200 status into an exception sends it through the same cleanup and
				// retry path as a network failure.
				if (serverResponseCode != HttpURLConnection.HTTP_OK) throw new IOException(serverResponseMessage);
			} catch (Throwable e) {
				e.printStackTrace();
				// The file and the connection, with its request stream, are let go before any retry.
				try {
					if (dataInputStream != null) dataInputStream.close();
				} catch (IOException ignored) {
				}
				if (_conn != null) _conn.disconnect();
				// Once cancelUploading has set _isExited, no retry prompt is shown, so a cancelled
				// upload ends silently.
				if (!_isExited) {
					MainActivity.getInstance().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							confirmReupload();
						}
					});

				}
			}
			result = serverResponseCode;
		}
		
		return result;
	}

	/**
	 * Has no effect before the upload thread opens a connection, because _isExited is set only
	 * when _conn is non-null.
	 */
	public void cancelUploading() {
		try {
			if (_conn != null) {
				_isExited = true;
				_conn.disconnect();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Retry starts a brand-new upload with a fresh id. Cancel closes this prompt and mDialog.
	 */
	private void confirmReupload() {
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance(), AlertDialog.THEME_HOLO_LIGHT);
		builder.setTitle(MainActivity.getInstance().getString(R.string.title_upload_error));
		builder.setMessage(MainActivity.getInstance().getString(R.string.msg_upload_error));
		builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					startUploadFile();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		});
		
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					dialog.cancel();
					if (mDialog != null) {
						mDialog.cancel();
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		});
		
		builder.show();
	}
}
