/*
 * Uploads a local image file as a multipart POST on a background thread and shows the percentage
 * sent in its inflated layout. When the server answers HTTP 200, it tells its AccountEditor to
 * sign up. The connection is kept in a field so that cancelUploading can disconnect it from
 * another thread, and the volatile _isExited flag stops the copy loop and suppresses the retry
 * prompt. Any failure, including an answer other than 200, closes the file and connection. Unless
 * the upload was cancelled, it then posts a dialog offering to retry or to cancel, and cancelling
 * clears the editor's loading flag.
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

import unnamed.AccountEditor;
import unnamed.AppData;
import unnamed.Utils;

public class UploadAvatarView extends FrameLayout {
    /**
     * Starts at 0 and keeps the last code read; uploadFile returns it, so a failure before any
     * response returns the earlier value.
     */
    private int serverResponseCode = 0;

    private String _fileName;
    private String _dataFilePath;
    private volatile boolean _isExited;
    /**
     * Set from outside. On a 200 answer it is cancelled and signUp is called, but only when it is
     * non-null.
     */
    public AlertDialog mDialog;
    private AccountEditor _accountEditor;
    private ViewGroup _mainView;
    HttpURLConnection _conn = null;

    public UploadAvatarView(Context context, AccountEditor accountEditor,
            String dataFilePath, String fileName) {
        super(context);

        _accountEditor = accountEditor;

        _fileName = fileName;
        _dataFilePath = dataFilePath;
        _mainView = (ViewGroup) MainActivity.getInstance().getLayoutInflater()
                .inflate(R.layout.upload_view, null);
        addView(_mainView);
        // The upload starts as soon as the view is constructed.
        startUploadFile();

    }

    private void startUploadFile() {
        new Thread(new Runnable() {
            public void run() {
                uploadFile();
            }
        }).start();
    }

    public int uploadFile() {
        // uploadAvatarUrl is a format string that takes the encoded file name.
        String url = String.format(AppData.getSignal().uploadAvatarUrl,
                Utils.urlEncode(_fileName));
        String lineEnd = "\r\n";
        String twoHyphens = "--";
        String boundary = "*****";

        File sourceFile = new File(_dataFilePath);
        // A missing path or a directory returns 0 without sending a request or showing a retry
        // prompt.
        if (!sourceFile.isFile()) {

            return 0;
        }

        FileInputStream fileInputStream = null;
        try {

            fileInputStream = new FileInputStream(sourceFile);
            URL urlObj = new URL(url);
            _conn = (HttpURLConnection) urlObj.openConnection();
            _conn.setDoInput(true);
            _conn.setDoOutput(true);
            _conn.setUseCaches(false);
            // Chunked mode with 1024-byte chunks lets the body be streamed without a declared
            // length.
            _conn.setChunkedStreamingMode(1024);
            _conn.setRequestMethod("POST");
            _conn.setRequestProperty("Connection", "Keep-Alive");

            _conn.setRequestProperty("ENCTYPE", "multipart/form-data");
            _conn.setRequestProperty("Content-Type", "multipart/form-data;"
                    + "boundary=" + boundary);
            DataOutputStream dos = new DataOutputStream(_conn.getOutputStream());

            // The body is one form part: a boundary line, a Content-Disposition that uses
            // _fileName as both field and file name, a blank line, the raw bytes, then a line
            // break and the closing boundary.
            dos.writeBytes(twoHyphens + boundary + lineEnd);
            dos.writeBytes("Content-Disposition: form-data; name=\""
                    + _fileName + "\";filename=\"" + _fileName + "\"" + lineEnd);
            dos.writeBytes(lineEnd);
            // available() on the file stream is taken as the file length, and each read is at most
            // 1 MiB. An empty file gives a zero-length buffer, the first read returns 0, and no
            // data or progress is sent.
            final int totalLength = fileInputStream.available();
            int mBufferSize = Math.min(totalLength, 1024 * 1024);
            byte[] buffer = new byte[mBufferSize];
            int bytesRead = fileInputStream.read(buffer, 0, mBufferSize);

            // The loop ends when a read returns 0 or less, or when cancelUploading has set
            // _isExited.
            while (bytesRead > 0 && !_isExited) {
                dos.write(buffer, 0, bytesRead);
                // Measured before the next read, so it counts the bytes still unread after the
                // chunk just written. For a 3,000,000-byte file, the first update shows (3,000,000
                // − 1,951,424) × 100 / 3,000,000 = 34%.
                int remainingDataLength = fileInputStream.available();
                mBufferSize = Math.min(remainingDataLength, 1048576);
                bytesRead = fileInputStream.read(buffer, 0, mBufferSize);
                MainActivity.getInstance().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            ProgressBar pb = (ProgressBar) _mainView
                                    .findViewById(R.id.progress_bar);
                            int progress = (totalLength - remainingDataLength)
                                    * 100 / totalLength;
                            pb.setProgress(progress);
                            ((TextView) _mainView.findViewById(R.id.tv_progress))
                                    .setText(progress + "%");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
            }

            dos.writeBytes(lineEnd);
            dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
            dos.close();

            // Reading the response code completes the request and waits for the server's answer.
            serverResponseCode = _conn.getResponseCode();
            String serverResponseMessage = _conn.getResponseMessage();

            Log.i("uploadFile", "HTTP Response is : " + serverResponseMessage
                    + ": " + serverResponseCode);

            // On a 200 answer, closing the dialog and starting signUp are posted to the UI thread.
            if (serverResponseCode == HttpURLConnection.HTTP_OK) {
                MainActivity.getInstance().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        try {

                            if (mDialog != null) {
                                mDialog.cancel();
                                _accountEditor.signUp();
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                });

            }

            fileInputStream.close();
            dos.close();
            // An answer other than 200 becomes an exception, so it takes the same retry path as an
            // I/O error.
            if (serverResponseCode != HttpURLConnection.HTTP_OK) throw new IOException(serverResponseMessage);
        } catch (Throwable e) {
            e.printStackTrace();
            // The file and the connection, with its request stream, are let go before any retry.
            try {
                if (fileInputStream != null) fileInputStream.close();
            } catch (IOException ignored) {
            }
            if (_conn != null) _conn.disconnect();
            // Once cancelUploading has run, no retry prompt is shown.
            if (!_isExited) {
                MainActivity.getInstance().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        confirmReupload();

                    }
                });
            }
        }
        return serverResponseCode;

    }

    /**
     * Sets the exit flag and disconnects only when a connection exists; before the upload thread
     * has opened one, the call does nothing.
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
     * Retry starts a new upload thread, which opens a fresh connection. Cancel closes this prompt,
     * clears the editor's loading flag so its form accepts taps again, and cancels mDialog when it
     * is set.
     */
    private void confirmReupload() {

        AlertDialog.Builder builder = new AlertDialog.Builder(
                MainActivity.getInstance(), AlertDialog.THEME_HOLO_LIGHT);
        builder.setTitle(MainActivity.getInstance().getString(
                R.string.title_upload_error));
        builder.setMessage(MainActivity.getInstance().getString(
                R.string.msg_upload_error));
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
                    _accountEditor.setLoading(false);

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
