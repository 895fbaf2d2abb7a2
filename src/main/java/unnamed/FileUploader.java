/*
 * Posts a string as one multipart/form-data part to a URL built from the format string
 * sendAdsUrlApiToServer held by AppData's signal. The format string is filled with the app name
 * plus the constructor's url argument and with usage values from shared preferences.
 * startUploadFile runs uploadFile on a background thread and drops its result. uploadFile can also
 * be called directly, and it returns the HTTP status code.
 */
package unnamed;

import android.app.AlertDialog;
import android.util.Log;

import com.ixnenex.singandrecord.MainActivity;
import com.ixnenex.singandrecord.R;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public final class FileUploader {
	
	public AlertDialog mDialog;
	/**
	 * Starts at 0 and changes only when a response code is read, so a call that throws earlier
	 * returns 0 or the value an earlier call stored.
	 */
	private  int serverResponseCode = 0;
	HttpURLConnection _conn = null;
	
	private String _data;
	private String _url;
	
	public FileUploader(String data, String url) {
		_data = data;
		_url = url;
	}
	

	/**
	 * Each call starts a new thread, so the network work stays off the caller's thread, and the
	 * status code that uploadFile returns is discarded.
	 */
	public void startUploadFile(){
		
		new Thread(new Runnable() {
			public void run() {
				uploadFile();
			}
		}).start();

	}
	
	public int uploadFile() {
		
		final String twoHyphens = "--";
		final String boundary = "*****";
		final String lineEnd = "\r\n";
     
         try {	        	 
            
            final String url = AppData.getSignal().sendAdsUrlApiToServer;
            // The five values fill the format arguments in this order: the encoded app name with
            // _url appended, the play count, the total time, the start time and the Android id.
            List<Object> params = new ArrayList<Object>(5);
            params.add(Utils.urlEncode(MainActivity.getInstance().getString(R.string.app_name) + _url));
            
            int numOfPlays = Utils.getSharedPrefValue("num_of_plays", 0);
            params.add(Integer.valueOf(numOfPlays));
            
            int totalTime = Utils.getSharedPrefValue("total_time", 0);
            params.add(Integer.valueOf(totalTime));
            long startedTime = AppData.getStartedTime();
            params.add(Long.valueOf(startedTime));
            
            params.add(MainActivity.getInstance().getAndroidId());
            
            
            String requestUrl = String.format(url, params.toArray());
            URL urlObj = new URL(requestUrl);
            _conn = (HttpURLConnection) urlObj.openConnection();
            _conn.setDoInput(true);
            _conn.setDoOutput(true);
            _conn.setUseCaches(false);
            // Chunked streaming sends the body in 1024-byte chunks, so no Content-Length has to be
            // known before writing.
            _conn.setChunkedStreamingMode(1 * 1024);
            _conn.setRequestMethod("POST");
            _conn.setRequestProperty("Connection", "Keep-Alive");
            _conn.setRequestProperty("ENCTYPE", "multipart/form-data");
            _conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
 
            DataOutputStream dos = new DataOutputStream(_conn.getOutputStream());
             
            // The body is a single part: the boundary line --*****, a header line, a blank line,
            // the bytes of _data, then the closing --*****-- line.
            dos.writeBytes(twoHyphens + boundary + lineEnd);
            
            String content = "Content-Disposition: form-data; name=\"\";filename=\"\"" + lineEnd;
            
            dos.writeBytes(content);
             
            dos.writeBytes(lineEnd);
             
            // getBytes() with no argument encodes with the platform's default charset.
            dos.write(_data.getBytes());
             
            // send multipart form data necesssary after file data...
            dos.writeBytes(lineEnd);
            dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
             
            // Responses from the server (code and message)
            serverResponseCode = _conn.getResponseCode();
             
            Log.i("uploadFile", "HTTP Response is : " + _conn.getResponseMessage() + ": " + serverResponseCode);

            dos.flush();
            dos.close();

         } catch (Throwable e) {
             e.printStackTrace();
         } finally {
             if (_conn != null) {
                 _conn.disconnect();
             }
         }
         return serverResponseCode;
    }
}
