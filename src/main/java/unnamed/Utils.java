/*
 * Collects static helpers that the rest of the app calls for unit conversion, lenient string and
 * JSON parsing, filling objects from XML by reflection, shared-preference access, relative-time
 * text, list-row views, sharing intents and 16-bit PCM WAV processing. Most methods take their
 * context, resources, system services and UI thread from MainActivity.getInstance(), so they need
 * that instance to exist. The preference helpers all read and write the private "AppPref" file.
 * expandCollapse keeps per-view animation progress in a tag stored under ANIMATIONTAG. mergeAudios
 * and mixFiles write WAV files with 44-byte headers, and convertWavToM4a encodes such a file to
 * AAC, taking the sample rate from readMediaFormat; XML objects are filled by parsing with
 * parseDocument and then handing an element to a populate method.
 */
package unnamed;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Build;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.plus.PlusShare;
import com.ixnenex.singandrecord.MainActivity;
import com.ixnenex.singandrecord.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public final class Utils
{
	/**
	 * Key for the per-view AnimationTag used by expandCollapse; View.setTag(int, Object) rejects
	 * keys that are not resource ids, so the key must be a generated id like this one.
	 */
	public static final int ANIMATIONTAG = com.google.android.gms.R.id.none;

	/**
	 * Marker text for array-index segments; getPropValue spells out the same text literally.
	 */
	private static final String ARRAYLABEL = "array:";
	private static final String LOGTAG = "convert";
	/**
	 * Size of the scratch array that each encoder input read in convertWavToM4a goes through.
	 */
	private static final int BUFFER_SIZE = 48000;
	/**
	 * Passed to MediaCodec dequeue calls, which take their timeout in microseconds, so each wait
	 * lasts at most 5 ms.
	 */
	private static final int CODEC_TIMEOUT_IN_MS = 5000;
	private static final String COMPRESSED_AUDIO_FILE_MIME_TYPE =
		"audio/mp4a-latm";
	/**
	 * Target AAC bit rate in bits per second, that is 160 kbit/s.
	 */
	private static final int COMPRESSED_AUDIO_FILE_BIT_RATE = 160000;
	
	/**
	 * Converts density-independent pixels to pixels with the current display density and truncates
	 * the result; at density 1.5, 3 becomes 4.5 and then 4.
	 */
	public static int pointToPixels(int point)
	{
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, point, MainActivity.getInstance().getResources().getDisplayMetrics());
	}
	
	/**
	 * Like pointToPixels but in scaled pixels, so the user's font scale is applied as well as
	 * density.
	 */
	public static int spToPixels(int sp)
	{
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, MainActivity.getInstance().getResources().getDisplayMetrics());
	}
	
	/**
	 * Fills each field declared directly on clazz (inherited ones are not included) from the text
	 * of the first descendant element of el whose tag matches the field name, converted by
	 * toObject. Every field needs such an element and must be settable from this class. The first
	 * failure prints the stack trace and returns null, and fields set before it stay changed.
	 */
	public static Object populate(Class<?> clazz, Object obj, Element el)
	{
		try {
			Field[] fields = clazz.getDeclaredFields();
			for (Field field : fields) {
				// item(0) is null when no element has this tag, so reading its text throws and
				// ends the whole call.
				String value = ((Element) el.getElementsByTagName(
						field.getName()).item(0)).getTextContent();
				field.set(obj, toObject(field.getType(), value));
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
			return null;
		}
		return obj;
	}
	
	/**
	 * True only if the whole string parses as a decimal int; null, blanks, fractions and values
	 * outside the int range all give false.
	 */
	public static boolean isInteger(String str)
	{
		boolean result = false;
		try {
			Integer.parseInt(str);
			result = true;
		} catch (Exception ex) { }
		return result;
	}
	
	/**
	 * True if Float.parseFloat accepts the string, which includes surrounding whitespace,
	 * exponents such as "1e3", "NaN" and "Infinity"; null gives false.
	 */
	public static boolean isFloat(String str)
	{
		boolean result = false;
		try {
			Float.parseFloat(str);
			result = true;
		} catch (Exception ex) { }
		return result;
	}
	
	/**
	 * Maps a field type to a parsed value: the seven primitive types listed are parsed from the
	 * string, and any other type, boxed types included, gets the string itself. Parse errors
	 * propagate as NumberFormatException; the boolean case never fails and is true only for "true"
	 * in any letter case.
	 */
	public static Object toObject(Class<?> clazz, String value) {
		if (boolean.class == clazz)
			return Boolean.parseBoolean(value);
		if (byte.class == clazz)
			return Byte.parseByte(value);
		if (short.class == clazz)
			return Short.parseShort(value);
		if (int.class == clazz)
			return Integer.parseInt(value);
		if (long.class == clazz)
			return Long.parseLong(value);
		if (float.class == clazz)
			return Float.parseFloat(value);
		if (double.class == clazz)
			return Double.parseDouble(value);
		return value;
	}

	/**
	 * Creates each missing directory along the path, one level at a time from the root. Segments
	 * are always joined after a leading slash, so "/mnt/a/b" checks "/mnt", "/mnt/a" and
	 * "/mnt/a/b", and a relative "a/b" is treated as "/a/b".
	 */
	public static void createAllDirs(String strPathName) {
		String[] strs = strPathName.split("[/]");
		String strTmp = "";
		for (int i = 0; i < strs.length; i++) {
			// Empty segments come from leading or doubled slashes and are skipped, so no "//" is
			// built.
			if (strs[i].equals(""))
				continue;
			strTmp = strTmp + "/" + strs[i];
			if (FileUtils.exists(strTmp)) {
				continue;
			} else {
				FileUtils.mkdir(strTmp);
			}

		}
	}

	/**
	 * Same walk as createAllDirs but it stops before the last segment, which is taken to be a file
	 * name: "/mnt/a/f.wav" creates "/mnt" and "/mnt/a" only.
	 */
	public static void createAllDirsByFilePath(String strPathName) {
		String[] strs = strPathName.split("[/]");
		String strTmp = "";
		// A path without any slash has no directory part, so nothing is created.
		if (strs.length <= 1) {
			return;
		} else {
			for (int i = 0; i < strs.length - 1; i++) {
				if (strs[i].equals(""))
					continue;
				strTmp = strTmp + "/" + strs[i];
				if (FileUtils.exists(strTmp)) {
					continue;
				} else {
					FileUtils.mkdir(strTmp);
				}
			}
		}

	}

	/**
	 * Joins the parts with one slash between each pair without trimming slashes they already have,
	 * so ("a/", "b") gives "a//b"; no arguments give an empty string.
	 */
	public static String combinePaths(String... paths) {
		String newPath = "";
		for (int i = 0; i < paths.length; i++) {
			String p = paths[i];
			newPath += p;
			if (i < paths.length - 1) {
				newPath += "/";
			}
		}
		return newPath;
	}

	public static boolean isNullOrEmpty(String str) {
		if (str == null || str.equals("")) {
			return true;
		}

		return false;
	}

	/**
	 * Lenient parse that returns 0 instead of throwing, so a real 0 and a bad value look the same;
	 * parseFloat below does the same with 0.0.
	 */
	public static int parseInt(String str) {
		int result = 0;
		try {
			result = Integer.parseInt(str);
		} catch (Throwable t) {

		}
		return result;
	}

	public static float parseFloat(String str) {
		float result = 0.0f;
		try {
			result = Float.parseFloat(str);
		} catch (Throwable t) {

		}
		return result;
	}

	/**
	 * Boolean.parseBoolean does not throw; this returns true only for "true" ignoring case, and
	 * false for null or anything else.
	 */
	public static boolean parseBoolean(String str) {
		boolean result = false;
		try {
			result = Boolean.parseBoolean(str);
		} catch (Throwable t) {

		}
		return result;
	}

	/**
	 * Parses the object's toString form. An Integer 5 or the string "5" gives 5, while a Double
	 * 5.0 prints as "5.0", fails and yields defaultValue, as null does.
	 */
	public static int getInt(Object obj, int defaultValue) {
		try {
			if (obj != null)
				return Integer.parseInt(obj.toString());
		} catch (Throwable e) {
		}
		return defaultValue;
	}

	/**
	 * Whole-number format with grouping every three digits, using the default locale's separator.
	 * Fractions are rounded with DecimalFormat's default half-even mode, so in an English locale
	 * 1234567.5 gives "1,234,568" and 1234.5 gives "1,234".
	 */
	public static String formatNumber(double n) {
		// format the number
		DecimalFormat df = new DecimalFormat("###,###,###,###");
		return df.format(n);
	}
	
	/**
	 * Posts the toast to the UI thread, so it may be called from any thread; the message is
	 * captured and shown after this method has returned.
	 */
	public static void showMessageToast(final String message)
	{
	    MainActivity.getInstance().runOnUiThread(new Runnable() {
	        @Override
	        public void run()
	        {
	        	Toast.makeText(MainActivity.getInstance(), message, Toast.LENGTH_SHORT).show();
	        }
	    });		
	}
	
	/**
	 * The resource id is turned into text inside the runnable, on the UI thread, using the
	 * activity instance that is current at that moment.
	 */
	public static void showMessageToast(final int message)
	{
	    MainActivity.getInstance().runOnUiThread(new Runnable() {
	        @Override
	        public void run()
	        {
	        	String toastMsg = MainActivity.getInstance().getString(message);
	        	Toast.makeText(MainActivity.getInstance(), toastMsg, Toast.LENGTH_SHORT).show();
	        }
	    });		
	}
	
	public static void showLongMessageToast(final String message)
	{
	    MainActivity.getInstance().runOnUiThread(new Runnable() {
	        @Override
	        public void run()
	        {
	        	Toast.makeText(MainActivity.getInstance(), message, Toast.LENGTH_LONG).show();
	        }
	    });		
	}

	/**
	 * Same rules as getInt(Object, int) with 0L as the default; getInt(Object) below uses 0.
	 */
	public static long getLong(Object obj) {
		long defaultValue = 0L;
		try {
			if (obj != null)
				return Long.parseLong(obj.toString());
		} catch (Throwable e) {
		}
		return defaultValue;
	}

	public static String getString(Object obj) {

		// The second check catches the org.json null sentinel, whose equals(null) is true, so a
		// JSON null gives an empty string instead of "null".
		if (obj != null && !obj.equals(null)) {
			return obj.toString();
		}
		return "";
	}

	public static int getInt(Object obj) {
		int defaultValue = 0;
		try {
			if (obj != null)
				return Integer.parseInt(obj.toString());
		} catch (Throwable e) {
		}
		return defaultValue;
	}

	/**
	 * Walks a comma-separated path through parsed JSON after removing all spaces: plain segments
	 * are object keys and "array:N" segments index into an array. For "data, array:0, name" it
	 * returns jo.get("data").get(0).get("name"). A missing key, an out-of-range index or a key
	 * segment reached on a non-object throws and gives null. A null jo with a key segment first
	 * gives an empty string.
	 */
	public static Object getPropValue(JSONObject jo, String pathProps) {
		Object obj = jo;
		String[] props = pathProps.replace(" ", "").split("[,]");
		try {
			for (String prop : props) {
				if (prop.contains("array:")) {
					// An index segment applied to anything but an array is ignored, and the walk
					// goes on from the same value.
					if (obj instanceof JSONArray) {
						JSONArray jArr = (JSONArray) obj;
						obj = jArr.get(getInt(prop.replace("array:", "")));
					}
				} else {
					if (obj == null) {
						return "";
					}
					obj = ((JSONObject) obj).get(prop);
				}
			}
			return obj;
		} catch (Throwable ex) {
			return null;
		}

	}

	/**
	 * Adds the signed-in user's id as a currentuserid query parameter unless the URL already names
	 * one, choosing '&' or '?' by whether a query is present: "list?a=1" becomes
	 * "list?a=1&currentuserid=7". The request is started here and returned so the caller can keep
	 * hold of it.
	 */
	public static Request download(final DownloadCallback callback, String url) {
		if (AppData.getCurrentUser() != null && !url.contains("currentuserid=")) {
			if (url.contains("?"))
				url += "&currentuserid=" + AppData.getCurrentUser().id;
			else
				url += "?currentuserid=" + AppData.getCurrentUser().id;
		}
		println("url:" + url);
		Request request = new Request(url, callback);

		request.start();
		return request;
	}

	public static String serializeDocument(Document doc)
			throws TransformerFactoryConfigurationError, TransformerException {
		Transformer transformer = TransformerFactory.newInstance()
				.newTransformer();
		StringWriter sw = new StringWriter();
		transformer.transform(new DOMSource(doc), new StreamResult(sw));
		return sw.toString();
	}

	public static void showErrorMessage(Exception ex) {
		if (ex != null)
			showMessageToast("An error occurred! " + ex.getMessage());
	}

	/**
	 * Form-style encoding as UTF-8, so spaces become '+' and reserved characters become %XX: "a
	 * b&c" gives "a+b%26c".
	 */
	public static String urlEncode(String message) {
		try {
			return URLEncoder.encode(message, "utf-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException("failed to encode", e);
		}
	}

	public static String urlDecode(String message) {
		try {
			return URLDecoder.decode(message, "utf-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException("failed to encode", e);
		}
	}

	/**
	 * Replaces the view's layout params with plain match-parent params, which drops any
	 * parent-specific settings such as margins.
	 */
	public static void setFullScreen(View view) {
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Appends the current time in milliseconds as a t parameter so that each call yields a
	 * distinct URL, using '&' when a '?' is already present.
	 */
	public static String buildUrlNoCache(String url) {
		try {
			long ts = System.currentTimeMillis();
			String tStr = Long.toString(ts);
			if (url.indexOf('?') != -1)
				url += "&t=" + tStr;
			else
				url += "?t=" + tStr;

		} catch (Throwable t) {
			t.printStackTrace();
		}
		return url;
	}
	
	/**
	 * Compact count: 0 gives an empty string and numbers below 1000 are shown exactly. Larger
	 * numbers are cut down to whole thousands or millions with a plus, so 1500 gives "1k+" and
	 * 2500000 gives "2m+".
	 */
	public static String getDisplayNum(int number)
	{
		if(number==0)
			return "";
		if(number<1000){
			return Integer.toString(number);
		}
		else if(number < 1000000){
			return number/1000+"k+";
		}
		else{
			return number/1000000+"m+";
		}
	}

	/**
	 * Parses a timestamp without a zone in the default time zone, shifts it forward by the zone's
	 * raw offset (daylight saving is not included) and reformats it with a month abbreviation in
	 * the default locale. With a +2 h offset, 10:00:00 is shown as 12:00:00. If parsing fails, the
	 * input is returned unchanged.
	 */
	public static String getDisplayCommentDate(String date)
	{
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		SimpleDateFormat formatter1 = new SimpleDateFormat("MMM-dd-yyyy HH:mm:ss");
		String displayDate = date;
		try
        {
			Date inputDate = formatter.parse(date);
			displayDate = formatter1.format(new Date(inputDate.getTime() + TimeZone.getDefault().getRawOffset()));
        }
        catch(Throwable t)
        {
        	t.printStackTrace();
        }
		return displayDate;
	}

	/**
	 * Parses the same zone-less pattern in the default time zone; unparseable input, including
	 * null, yields the current time instead of throwing.
	 */
	public static Date getDate(String date)
	{
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");			
		Date inputDate;
		try
        {
			inputDate = formatter.parse(date);
        }
        catch(Throwable t)
        {
        	t.printStackTrace();
        	inputDate = new Date();
        }		
        return inputDate;
	}
	
	/**
	 * Returns the shorter side of the default display, so the value is the portrait width whatever
	 * the current orientation; getScreenHeight returns the longer side.
	 */
	public static int getScreenWidth()
	{
	    // Determine screen width
		Display display = ((WindowManager)MainActivity.getInstance().getSystemService(MainActivity.getInstance().WINDOW_SERVICE)).getDefaultDisplay();
	    return (display.getWidth() > display.getHeight() ? display.getHeight() : display.getWidth());
	}
	
	public static int getScreenHeight()
	{
	    // Determine screen height
		Display display = ((WindowManager)MainActivity.getInstance().getSystemService(MainActivity.getInstance().WINDOW_SERVICE)).getDefaultDisplay();
	    return (display.getWidth() < display.getHeight() ? display.getHeight() : display.getWidth());
	}

	/**
	 * Height of a 16:9 frame spanning the short screen side, truncated: a 1080-pixel side gives
	 * 607.
	 */
	public static int getYoutubePlayerHeight()
	{
		return 9 * Utils.getScreenWidth() / 16;
	}

	/**
	 * Formats seconds as mm:ss under an hour and as h:mm:ss from an hour up: 125 gives "02:05" and
	 * 3725 gives "1:02:05".
	 */
	public static String secondToString(int duration)
	{
		int hh = duration / 3600;
		int mm = (duration % 3600) / 60;
		int ss = duration % 60;
		return hh==0 
				 ? String.format("%02d:%02d", mm,ss)
			     :String.format("%d:%02d:%02d",hh,mm,ss);	 
	}
	
	/**
	 * Only counts above 1 take the plural, so 0 and 1 both read "view"; getDisplayLikes follows
	 * the same rule.
	 */
	public static String getDisplayViews(double number)
	{
		return Utils.formatNumber(number) + (number>1 ? " views" : " view");
	}

	public static String getDisplayLikes(double number)
	{
		return Utils.formatNumber(number) + (number>1 ? " likes" : " like");
	}
	
	/**
	 * Opens the system chooser for an e-mail style ACTION_SEND addressed to the support address
	 * from the version info, with the app name in the subject. Any failure is only printed.
	 */
	public static void sendFeedback()
	{
		try
        {
			Intent Email = new Intent(Intent.ACTION_SEND);
	    	Email.setType("message/rfc822");
	    	Email.putExtra(Intent.EXTRA_SUBJECT, "[Android] Feedback for " + MainActivity.getInstance().getAppName() + " v3.5.1");
	    	Email.putExtra(Intent.EXTRA_TEXT, "\n" + " write feedback here");
	    	Email.putExtra(Intent.EXTRA_EMAIL, new String[]{ AppData.getVersionInfo().SupportEmail });
	    	MainActivity.getInstance().startActivity(Intent.createChooser(Email, "Karaoke Sing & Record"));
        }
        catch(Throwable t)
        {
        	t.printStackTrace();
        }
    	        
	}

	/**
	 * Same filling as populate(Class, Object, Element) but over the object's runtime class and
	 * without printing the failure; null still means some field could not be filled.
	 */
	public static Object populateHouseAds(Object obj, Element el)
	{
		try {
			Field[] fields = obj.getClass().getDeclaredFields();
			for (Field field : fields) {
				String value = ((Element) el.getElementsByTagName(
						field.getName()).item(0)).getTextContent();
				field.set(obj, toObject(field.getType(), value));
			}
		} catch (Throwable ex) {
			return null;
		}
		return obj;
	}

	/**
	 * True when the top activity of the most recent running task is MainActivity; any failure,
	 * including an empty task list, gives false. On newer platform versions getRunningTasks
	 * reports only the caller's own tasks.
	 */
	public static boolean isValidContext()
	{
		boolean isValidContext = false;
		try
        {
			ActivityManager am = (ActivityManager)MainActivity.getInstance().getSystemService(MainActivity.getInstance().ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
			ComponentName componentInfo = taskInfo.get(0).topActivity;
			String className = componentInfo.getClassName();
			isValidContext = className.equals(MainActivity.class.getName());
        }
        catch(Throwable t)
        {
        	t.printStackTrace();
        }
		return isValidContext;
	}
	/**
	 * Reads a duration written with P, T, H, M and S designators by turning those letters into
	 * spaces and counting the numbers that are left. "PT4M13S" becomes "4 13", read as 4 minutes
	 * 13 seconds, which is 253. "PT1H2M3S" gives 3723. Units are assigned by how many numbers
	 * there are, not by the letters, and any other count or a failure gives 0.
	 */
	public static int convertToSeconds(String duration)
	{
		int sec = 0;
		try
        {
			String str = duration.replaceAll("[PTHMS]", " ");
			String[] vals = str.trim().split("[ ]");
			if(vals.length==1){
				sec = Utils.parseInt(vals[0]);
			}
			else if(vals.length == 2){
				sec = Utils.parseInt(vals[0]) * 60 + Utils.parseInt(vals[1]);
			}
			else if(vals.length == 3){
				sec = (Utils.parseInt(vals[0]) * 3600) + (Utils.parseInt(vals[1]) * 60) + Utils.parseInt(vals[2]);
			}
        }
        catch(Throwable t)
        {
        	t.printStackTrace();
        }
		return sec;
	}

	/**
	 * Variant that reads each field from its element's value attribute instead of the element
	 * text. getAttribute returns an empty string when the attribute is missing, which makes
	 * numeric fields fail but is stored as it is in String fields.
	 */
	public static Object populate(Object obj, Element el) {
		try {
			Field[] fields = obj.getClass().getDeclaredFields();
			for (Field field : fields) {
				String value = ((Element) el.getElementsByTagName(
						field.getName()).item(0)).getAttribute("value");
				field.set(obj, toObject(field.getType(), value));
			}
		} catch (Throwable ex) {
			return null;
		}
		return obj;
	}

	/**
	 * Shares the invite text from the signal settings through the chooser, turning each literal
	 * "newline" marker into a line break.
	 */
	public static void inviteFriends() {
		try {
			String contentSubject = AppData.getSignal().inviteSubject;
			String contentStr = AppData.getSignal().inviteContent.replace("newline","\n");

			Intent Email = new Intent(Intent.ACTION_SEND);
			Email.setType("text/plain");
			Email.putExtra(Intent.EXTRA_SUBJECT, contentSubject);
			Email.putExtra(Intent.EXTRA_TEXT, contentStr);

			MainActivity.getInstance().startActivity(Intent.createChooser(
					Email, "Karaoke Sing & Record"));
		} catch (Throwable t) {
			t.printStackTrace();
		}

	}
	
	/**
	 * All preference helpers use the private "AppPref" file and commit synchronously, so the write
	 * reaches disk before the method returns; the commit result is not checked. The int, String
	 * and boolean writers let exceptions through, while the long writer, clear and remove print
	 * them and carry on.
	 */
	public static void saveToSharedPref(String key, int value)
	{
		SharedPreferences pref = MainActivity.getInstance().getSharedPreferences("AppPref", MainActivity.getInstance().MODE_PRIVATE);
		SharedPreferences.Editor e = pref.edit();
		e.putInt(key, value);
		e.commit();
	}
	
	public static void saveToSharedPref(String key, String value)
	{
		SharedPreferences pref = MainActivity.getInstance().getSharedPreferences("AppPref", MainActivity.getInstance().MODE_PRIVATE);
		SharedPreferences.Editor e = pref.edit();
		e.putString(key, value);
		e.commit();
	}

	public static void saveToSharedPref(String key, boolean value)
	{
		SharedPreferences pref = MainActivity.getInstance().getSharedPreferences("AppPref", MainActivity.getInstance().MODE_PRIVATE);
		SharedPreferences.Editor e = pref.edit();
		e.putBoolean(key, value);
		e.commit();
	}

	public static void saveSharedPrefLong(String key, long value)
	{
		try
        {
			SharedPreferences pref = MainActivity.getInstance().getSharedPreferences("AppPref", MainActivity.getInstance().MODE_PRIVATE);
			SharedPreferences.Editor e = pref.edit();
			e.putLong(key, value);
			e.commit();
        }
        catch(Throwable t)
        {
        	t.printStackTrace();
        }
	}

	public static void clearSharedPref()
	{
		try
        {
			SharedPreferences pref = MainActivity.getInstance().getSharedPreferences("AppPref", MainActivity.getInstance().MODE_PRIVATE);
			SharedPreferences.Editor e = pref.edit();
			e.clear();
			e.commit();
        }
        catch(Throwable t)
        {
        	t.printStackTrace();
        }		
	}
	
	public static void removeSharedPref(String key)
	{
		try
        {
			SharedPreferences pref = MainActivity.getInstance().getSharedPreferences("AppPref", MainActivity.getInstance().MODE_PRIVATE);
			SharedPreferences.Editor e = pref.edit();
			e.remove(key);
			e.commit();
        }
        catch(Throwable t)
        {
        	t.printStackTrace();
        }		
	}
	
	/**
	 * A key stored under a different type makes getInt throw ClassCastException, which reaches the
	 * caller; the boolean getter behaves the same way.
	 */
	public static int getSharedPrefValue(String key, int defVal)
	{
		SharedPreferences pref = MainActivity.getInstance().getSharedPreferences("AppPref", MainActivity.getInstance().MODE_PRIVATE);
		return pref.getInt(key, defVal);
	}

	public static boolean getSharedPrefValue(String key, boolean defVal)
	{
		SharedPreferences pref = MainActivity.getInstance().getSharedPreferences("AppPref", MainActivity.getInstance().MODE_PRIVATE);
		return pref.getBoolean(key, defVal);
	}

	/**
	 * Missing keys read as an empty string.
	 */
	public static String getSharedPrefValue(String key)
	{
		SharedPreferences pref = MainActivity.getInstance().getSharedPreferences("AppPref", MainActivity.getInstance().MODE_PRIVATE);
		return pref.getString(key, "");
	}

	/**
	 * Unlike the other getters, any failure here, such as a type mismatch, falls back to defVal.
	 */
	public static long getSharedPrefLongValue(String key, long defVal)
	{
		long value = defVal;
		try
        {
			SharedPreferences pref = MainActivity.getInstance().getSharedPreferences("AppPref", MainActivity.getInstance().MODE_PRIVATE);
			value = pref.getLong(key, defVal);
        }
        catch(Throwable t)
        {
        	t.printStackTrace();
        }
		return value;
	}

    /**
     * Parses XML from the string's bytes in the platform default charset; malformed content throws
     * SAXException.
     */
    public static Document parseDocument(String content) throws ParserConfigurationException, SAXException, IOException
	{
    	ByteArrayInputStream bais = new ByteArrayInputStream(content.getBytes());
		
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    DocumentBuilder builder = factory.newDocumentBuilder();
    	
	    Document doc = builder.parse(bais);
	    // Merges adjacent text nodes and removes empty ones throughout the tree before the
	    // document is returned.
	    doc.getDocumentElement().normalize();
	    
	    return doc;
	}

    public static Document parseDocument(byte[] bytes) throws ParserConfigurationException, SAXException, IOException
	{
    	ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
		
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    DocumentBuilder builder = factory.newDocumentBuilder();
    	
	    Document doc = builder.parse(bais);
	    doc.getDocumentElement().normalize();
	    
	    return doc;
	}
	
	
	/**
	 * Uses a one-second animation.
	 */
	public static Animation expandCollapse(final View v, boolean isExpand) {
		return expandCollapse(v, isExpand, 1000);
	}
	
	/**
	 * Animates the view's layout width between 0 and the width the view measures to when
	 * unconstrained, and returns the running animation, or null when the view already has the
	 * target width. Progress is kept in an AnimationTag on the view, so a call made after an
	 * earlier animation was interrupted resumes from the saved fraction. The view must already
	 * have layout params and a parent.
	 */
	public static Animation expandCollapse(final View v, boolean isExpand, int duration) {
		final boolean expand = isExpand;
		Animation animation = null;
		AnimationTag holder = (AnimationTag) v
				.getTag(Utils.ANIMATIONTAG);
		// The tag is created once per view and reused by later calls, so its stored duration stays
		// the one from the first call, while each animation uses the duration passed now.
		if (holder == null) {
			holder = new AnimationTag();
			holder.duration = duration;
			v.setTag(Utils.ANIMATIONTAG, holder);
		}
		final int v_width = v.getLayoutParams().width;
		// Measures the natural width with no width limit and with height capped by the parent's
		// measured height; this width is the expand target and the collapse start.
		v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(((View) v.getParent())
                        .getMeasuredHeight(), View.MeasureSpec.AT_MOST));
		final int initialWidth = v.getMeasuredWidth();
		final float initInterpolatedTime = holder.interpolatedTime;
		// Nothing runs when expanding a view already at full width or collapsing one already at 0.
		if (!(expand && v_width == initialWidth)
				&& !(false == expand && v_width == 0)) {
			// Only a fresh start snaps the width to the starting end; with saved progress the
			// current width is kept so the resumed animation does not jump. For example, with 0.4
			// saved and a 200-pixel target, an expand's first frame sets 200 × 0.4 = 80 pixels and
			// reaches 200 once 0.6 of the new duration has passed.
			if (initInterpolatedTime <= 0.0f) {
				if (expand)
					v.getLayoutParams().width = 0;
				else
					v.getLayoutParams().width = initialWidth;
			}

			v.setVisibility(View.VISIBLE);
			Animation a = new Animation() {
				@Override
				protected void applyTransformation(float interpolatedTime,
						Transformation t) {
					// continue from where a previous, interrupted animation stopped
					float dt = initInterpolatedTime + interpolatedTime;
					if (dt > 1.0f) {
						dt = 1.0f;
					}
					int newWidth = 0;
					if (expand) {
						newWidth = (int) (initialWidth * dt);
					} else
						newWidth = (int) (initialWidth * (1.0f - dt));

					v.getLayoutParams().width = newWidth;
					v.requestLayout();
					AnimationTag holder = (AnimationTag) v
							.getTag(Utils.ANIMATIONTAG);
					// Saves the progress for the next call. A finished run resets it to 0, so the
					// next call starts afresh instead of jumping to its end.
					holder.interpolatedTime = dt;
					if (dt == 1.0f) {
						holder.interpolatedTime = 0;
						if (false == expand)
							v.setVisibility(View.GONE);
					}
				}

				@Override
				public boolean willChangeBounds() {
					return true;
				}
			};
			animation = a;
			a.setDuration(duration);
			v.startAnimation(a);
		}
		return animation;
	}

	/**
	 * Concatenates the sample data of two WAV files into targetFile and rebuilds a 44-byte header
	 * for mono 16-bit PCM at the second file's sample rate. Each input's header is taken to be
	 * exactly 44 bytes. Returns false after printing the stack trace when any I/O step throws.
	 */
	public static boolean mergeAudios(String targetFile, String file1, String file2) {
		try {
			String[] files = new String[2];
			files[0] = file1;
			files[1] = file2;
	
			DataOutputStream output = new DataOutputStream(new BufferedOutputStream(
					new FileOutputStream(targetFile)));
			DataInputStream[] dis = new DataInputStream[files.length];
			long[] factors = new long[files.length];
			for (int i = 0; i < files.length; i++) {
				if (i == 0)
					factors[i] = (new File(file1).length() - 44) / 2;
				else
					factors[i] = (new File(file2).length() - 44) / 2;

			}
			int samplingRate = 0;
			for (int i = 0; i < files.length; i++) {
				BufferedInputStream bis = null;
				if (i == 0) {
					bis = new BufferedInputStream(new FileInputStream(
							file1));
				} else
					bis = new BufferedInputStream(new FileInputStream(
							file2));
				
				dis[i] = new DataInputStream(bis);
				// Only the last file's header is read. Skipping 24 bytes lands on the sample-rate
				// field, reading it takes 4 more, and skipping 16 reaches byte 44, where the data
				// starts, just as the 44-byte skip does for the first file.
				if (i == files.length - 1) {
					dis[i].skip(24);
					byte[] buffer = new byte[4];
					dis[i].read(buffer);
					samplingRate = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt();
					dis[i].skip(16);
				} else {
					dis[i].skip(44);
				}
			}

			byte[] buffer = new byte[1024];
			int read;
			// Reserves 44 zero bytes for the header, which is written once the total data size is
			// known.
			output.write(new byte[44]);
			while ((read = dis[0].read(buffer)) != -1) {
				output.write(buffer, 0, read);
			}
			while ((read = dis[1].read(buffer)) != -1) {
				output.write(buffer, 0, read);
			}

			output.close();
			for (int i = 0; i < dis.length; i++) {
				dis[i].close();
			}

			// add headers
			FileInputStream fis = new FileInputStream(targetFile);
	        // For sources of 1044 and 2044 bytes the target is 44 + 1000 + 2000 = 3044 bytes, so
	        // the data size is 3000 and the RIFF chunk size is 3000 + 36 = 3036.
	        long size = fis.getChannel().size();
	        fis.close();
			long longSampleRate = samplingRate;
	        int channels = 1;
	        // Bytes per second for 16-bit samples: at 44100 Hz mono, 16 × 44100 × 1 / 8 = 88200.
	        // Block align below is 2 bytes per frame.
	        long byteRate = 16 * samplingRate * channels/8;
	        long totalAudioLen = size - 44;
	        
	        long totalDataLen = totalAudioLen + 36;
	 
	        byte[] header = new byte[] {
	            'R', 'I', 'F', 'F', // 0-3
	            (byte) (totalDataLen & 0xff),// 4-7 (chunkSize)
	            (byte) ((totalDataLen >> 8) & 0xff),
	            (byte) ((totalDataLen >> 16) & 0xff),
	            (byte) ((totalDataLen >> 24) & 0xff),
	            'W', 'A', 'V', 'E', // 8-11
	            'f', 'm', 't', ' ', // 12-15
	            16, 0, 0, 0, // 16-19						            							            
	            1, 0,	// 20-21 (Format: 1=PCM	2 bytes)
	            (byte) channels, 0, 	// 22-23
	            (byte) (longSampleRate & 0xff), // 24-27 (Sample Rate)
	            (byte) ((longSampleRate >> 8) & 0xff),
	            (byte) ((longSampleRate >> 16) & 0xff),
	            (byte) ((longSampleRate >> 24) & 0xff),
	            (byte) (byteRate & 0xff), // 28-31 (Byte Rate)    				            
	            (byte) ((byteRate >> 8) & 0xff),
	            (byte) ((byteRate >> 16) & 0xff),
	            (byte) ((byteRate >> 24) & 0xff),
	            (byte) (16 / 8), 0, // 32-33 (Block align)	
	            (byte) 16, 0, // 34-35 (Bits per Sample)	
	            'd', 'a', 't', 'a', // 36-39
	            (byte) (totalAudioLen & 0xff), // 40-43 (Subchunk2Size)
	            (byte) ((totalAudioLen >> 8) & 0xff),
	            (byte) ((totalAudioLen >> 16) & 0xff),
	            (byte) ((totalAudioLen >> 24) & 0xff)
	        };
	        // Writing the header in place through a random-access file overwrites the 44 reserved
	        // bytes without touching the data after them.
	        RandomAccessFile targetFileWriter = new RandomAccessFile(targetFile, "rw");
	        
	        targetFileWriter.seek(0); // to the beginning
	        targetFileWriter.write(header);
	        targetFileWriter.close();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return false;
		}

		return true;
	}
	
	/**
	 * 44100 Hz on API level 10 and later, 8000 Hz before that.
	 */
	public static int getSamplingRate()
	{
		int samplingRate = 8000;
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.GINGERBREAD_MR1)
			samplingRate = 44100;
		return samplingRate;
	}
	
	/**
	 * Returns a path in folder for a name that is not yet taken. It tries the name as given, then
	 * adds or increases a number after the last '-': with song.wav and song-1.wav present, the
	 * result is folder/song-2.wav. A root whose text after its last '-' is not a number gets "-1"
	 * appended, so my-song.wav becomes my-song-1.wav. The loop checks the disk until it finds a
	 * free name.
	 */
	public static String generateNewFileName(String folder, String fileName)
	{
	    int sequence = 1;
	    String tempFileName = getFileNameRoot(fileName);
	    String extension = getExtension(fileName);
	    String newFileName = tempFileName + (isNullOrEmpty(extension)?"":("." + extension));
	    while (true) {
	    	File file = new File(folder, newFileName);
	        if (file.exists()) {
	            int p = tempFileName.lastIndexOf("-");
	            if (p == -1) tempFileName = tempFileName + "-1";
	            else {
	                try {
	                    sequence = Integer.parseInt(tempFileName.substring(p + 1)) + 1;
	                    tempFileName = tempFileName.substring(0, p + 1) + sequence;
	                } 
	                catch (Throwable t) {
	                    tempFileName = tempFileName + "-1";
	                }
	            }
	            newFileName = tempFileName + (isNullOrEmpty(extension) ? "" : ("." + extension)) ;
	        } 
	        else break;
	    }
	    // Adds a separator only when folder does not already end with one.
	    if (folder.endsWith("/")) return folder + newFileName;
	    else return folder + "/" + newFileName;
	}
	
	/**
	 * Text after the last dot, or empty when there is no dot or the only dot is the first
	 * character, so "a.tar.gz" gives "gz" and ".nomedia" gives "". getFileNameRoot keeps the part
	 * before that same dot. Both expect a bare file name, since a dot in a directory part would
	 * also count.
	 */
	public static String getExtension(String fileName)
	{
		String extension = "";
	    int index = fileName.lastIndexOf(".");
	    if (index > 0)
	        extension = fileName.substring(index + 1);
	    return extension;
	}
	
	public static String getFileNameRoot(String fileName)
	{
		String fileNameRoot = fileName;
	    int index = fileName.lastIndexOf(".");
	    if (index > 0)
	        fileNameRoot = fileName.substring(0, index);
	    return fileNameRoot;
	}
	
	/**
	 * Last slash-separated segment. String.split drops trailing empty strings, so "a/b/" gives
	 * "b", and a path without slashes comes back whole.
	 */
	public static String getFileName(String filePath)
	{
		String[] paths = filePath.split("[/]");
		return paths[paths.length - 1];
	}	
	
	/**
	 * Mixes a vocal WAV into a backing WAV sample by sample, weighting the vocal by coff, and
	 * writes the result after a copy of the backing file's 44-byte header. Both inputs are handled
	 * as 16-bit little-endian PCM with 44-byte headers. Returns false after printing the stack
	 * trace when any I/O step throws.
	 */
	public static  boolean mixFiles(String karaokeFilePath, String vocalFilePath, String fullOutputFilePath, float coff)
	{
		float max =1.0f;
	    float min = -1.0f;
        try {
        	InputStream instrm1 =new FileInputStream(karaokeFilePath);//background
            InputStream instrm2 =new FileInputStream(vocalFilePath);//record
            File outputFile = new File(fullOutputFilePath);
            
            FileOutputStream outstrmOutputFile =new FileOutputStream(outputFile);
            BufferedOutputStream bos = new BufferedOutputStream( outstrmOutputFile );
            DataOutputStream dos = new DataOutputStream( bos );
            byte tpBt1[];
            byte tpBt2[];
            byte header[] = new byte[44];
            instrm1.read( header );
            dos.write( header );
            instrm2.skip(44);
            // Mixing goes on only while both streams report bytes available, in chunks of up to
            // 10240 bytes.
            while( instrm1.available() >0 && instrm2.available() > 0) {
                int sizeToRead = Math.min(10240,  Math.max(instrm1.available(), instrm2.available()));
                tpBt1 = new byte[sizeToRead];
                tpBt2 = new byte[sizeToRead];
                if(instrm1.available() > 0)
                	instrm1.read(tpBt1);
                if(instrm2.available() > 0)
                	instrm2.read(tpBt2);
                // Stepping by sample pairs leaves a chunk's odd last byte as the backing file's
                // byte.
                for( int i = 0; i + 1 < sizeToRead; i += 2 ) 
                {
                	// Each pair of bytes is a signed 16-bit little-endian sample scaled to [-1,1).
                	// The vocal is weighted by coff. For example, 16384/32768 + 0.5*16384/32768 =
                	// 0.75, stored as 24575.
                	float a = (short) ((tpBt1[i] & 0xff) | (tpBt1[i + 1] << 8)) / 32768.0f
                			+ ((coff) * (short) ((tpBt2[i] & 0xff) | (tpBt2[i + 1] << 8))) / 32768.0f;
                    
                    //normalizer
                    a = a > max ? max : a;
                    a = a < min ? min : a; 
                    
                    // Clamping keeps the sum inside [-1, 1] before scaling: 30000/32768 + 1.0 ×
                    // 10000/32768 ≈ 1.22 becomes 1.0 and is stored as 32767, where an unclamped
                    // value would wrap around in the short cast.
                    short sample = ( short ) ( a * 32767 );
                    // The mixed sample replaces the backing bytes in place, low byte first, and
                    // that buffer is what gets written.
                    tpBt1[i] = ( byte ) sample;
                    tpBt1[i + 1] = ( byte ) ( sample >> 8 );
                }
                dos.write( tpBt1 );
            }
            dos.close();            
            instrm1.close();
            instrm2.close();
        } catch (Exception e) {
        	e.printStackTrace();
            return false;
        }
		return true;		
	}	

	/**
	 * Builds a centered message view meant to fill a FrameLayout parent; parent supplies only the
	 * context, and the view is not attached to it.
	 */
	public static View createNoItem(ViewGroup parent, String text)
	{
		RelativeLayout relativelayout = new RelativeLayout(parent.getContext());
		FrameLayout.LayoutParams layoutparams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		relativelayout.setLayoutParams(layoutparams);
		relativelayout.setGravity(Gravity.CENTER);
		TextView noTxtView = new TextView(parent.getContext());
		noTxtView.setTextColor(MainActivity.getInstance().getResources().getColor(R.color.text_view));
		noTxtView.setText(text);
		relativelayout.addView(noTxtView);

		return relativelayout;
	}

	/**
	 * Fills one song row, reusing v only when its id marks it as an inflated item_song row; any
	 * other view, or none, gets a fresh inflation tagged with that layout id. A song with a record
	 * path counts as the user's own recording and shows its record duration and record date
	 * instead of the song duration.
	 */
	public static View getSongView(View v, SongInfo song, boolean isRecord, View.OnClickListener listener, boolean selMode)
	{
		View view = v;
		if (view == null) 
		{
			LayoutInflater inflater = MainActivity.getInstance().getLayoutInflater();
            view = inflater.inflate(R.layout.item_song, null);
            view.setId(R.layout.item_song);
        }
        else if(view.getId() != R.layout.item_song)
        {
			LayoutInflater inflater = MainActivity.getInstance().getLayoutInflater();
            view = inflater.inflate(R.layout.item_song, null);
            view.setId(R.layout.item_song);
        }

		boolean isUserSong = !isNullOrEmpty(song.recordPath);
		TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
        tv_title.setText(song.title); 
        TextView tv_duration = (TextView) view.findViewById(R.id.tv_duration);
        tv_duration.setText(Utils.secondToString(isUserSong? song.recordDuration : song.duration));
        TextView tv_artist = (TextView) view.findViewById(R.id.tv_artist);
        // The author name stands in when the artist is empty, and the line is hidden when both are
        // empty.
        String artist = isNullOrEmpty(song.artist)? song.authorName : song.artist;
        tv_artist.setText(artist);
        tv_artist.setVisibility(isNullOrEmpty(artist)? View.GONE : View.VISIBLE);        

        ImageView img_thumb = (ImageView) view.findViewById(R.id.img_thumb);
        // Resetting to the placeholder first keeps a reused row from showing the previous song's
        // picture while ImageLoader fetches the new one.
        img_thumb.setImageResource(R.drawable.thumb);
        if(!isNullOrEmpty(song.thumbUrl))
        	ImageLoader.getInstance().displayImage(song.thumbUrl, img_thumb);
        
        ImageView img_act = (ImageView) view.findViewById(R.id.img_action);
        // In selection mode the action icon becomes a check shown only for selected songs, and no
        // listener is set; otherwise the listener handles taps.
        if(!selMode)
        	img_act.setOnClickListener(listener);
        else
        {
        	img_act.setImageResource(R.drawable.ic_check);
	        if(song.isSelected)
	        	img_act.setVisibility(View.VISIBLE);
	        else
	        	img_act.setVisibility(View.INVISIBLE);
        }
        // The song is carried on the action view's tag so a shared listener can tell which row was
        // tapped.
        img_act.setTag(song);
        
        ImageView img_type = (ImageView) view.findViewById(R.id.img_type);
        img_type.setVisibility(isNullOrEmpty(song.youtubeId)? View.INVISIBLE : View.VISIBLE);        
        
        TextView tv_recordDate = (TextView) view.findViewById(R.id.tv_recordDate);
        if(isUserSong)
        {
        	tv_recordDate.setText(Utils.getDisplayTime(song.recordDateTime));
        }
        else
        	tv_recordDate.setVisibility(View.GONE);
        
        return view;
	}

	/**
	 * Fills one shared-record row with the same reuse rule as getSongView, keyed on the
	 * item_user_song layout id. The user and song thumbnails start as placeholders before
	 * ImageLoader replaces them.
	 */
	public static View getUserSongView(View v, SharedRecord userSong, View.OnClickListener listener)
	{
		View view = v;
		if (view == null) 
		{
			LayoutInflater inflater = MainActivity.getInstance().getLayoutInflater();
            view = inflater.inflate(R.layout.item_user_song, null);
            view.setId(R.layout.item_user_song);
        }
        else if(view.getId() != R.layout.item_user_song)
        {
			LayoutInflater inflater = MainActivity.getInstance().getLayoutInflater();
            view = inflater.inflate(R.layout.item_user_song, null);
            view.setId(R.layout.item_user_song);
        }

        ImageView img_usr_thumb = (ImageView) view.findViewById(R.id.img_user_thumb);
        img_usr_thumb.setImageResource(R.drawable.icon_user);
        if(!isNullOrEmpty(userSong.actorThumbUrl))
        	ImageLoader.getInstance().displayImage(userSong.actorThumbUrl, img_usr_thumb);
        TextView tvUserName = (TextView) view.findViewById(R.id.tv_user_name);
        tvUserName.setText(userSong.actorName);
        TextView tvDesc = (TextView) view.findViewById(R.id.tv_description);
        String timeValue = Utils.getDisplayTime(userSong.createdDate);
        tvDesc.setText(String.format(" %s %s", userSong.actionName, timeValue));
        ImageView img_thumb = (ImageView) view.findViewById(R.id.img_thumb);
        img_thumb.setImageResource(R.drawable.thumb);
        if(!isNullOrEmpty(userSong.songThumbUrl))
        	ImageLoader.getInstance().displayImage(userSong.songThumbUrl, img_thumb);
        
        TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
        tv_title.setText(userSong.title);
        TextView tvNumOfViews = (TextView) view.findViewById(R.id.tv_num_of_views);
        // Counts above 1 take the plural, as in getDisplayViews and getDisplayLikes.
        tvNumOfViews.setText(Utils.formatNumber(userSong.numOfPlays) + (userSong.numOfPlays>1?" views":" view"));
        TextView tvNumOfLikes = (TextView) view.findViewById(R.id.tv_num_of_likes);
        tvNumOfLikes.setText(Utils.formatNumber(userSong.numOfLikes) + (userSong.numOfLikes>1?" likes":" like"));
        TextView tv_artist = (TextView) view.findViewById(R.id.tv_artist);
        if(!isNullOrEmpty(userSong.artist))
        {
        	tv_artist.setText(userSong.artist);
        	tv_artist.setVisibility(View.VISIBLE);
        }
        else
        {
        	tv_artist.setVisibility(View.GONE);
        }        

		View viewPrivate = view.findViewById(R.id.image_view_private);
		// share type 1 marks a private song
		viewPrivate.setVisibility(userSong.shareType == 1 ? View.VISIBLE : View.GONE);
		        
        ImageView img_act = (ImageView) view.findViewById(R.id.img_action);
        img_act.setOnClickListener(listener);
        img_act.setTag(userSong);
        
        return view;
	}

	/**
	 * Measures the height of one line of sing text: it builds a single-line label from the signal
	 * settings' test text and measures it against the short screen side. Any failure falls back to
	 * 20 dp in pixels.
	 */
	public static int getHeight(Context context)
	{
		int result = 0;
		try
		{
			TextView tvTest = buildSingText(context, AppData.getSignal().testText, false/*cursor*/, false/*word wrap*/);
			tvTest.measure(View.MeasureSpec.makeMeasureSpec(Utils.getScreenWidth(), View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));			
			
			result = tvTest.getMeasuredHeight();
		}
		catch(Throwable t)
		{
			t.printStackTrace();
			result = Utils.pointToPixels(20);
		}
		
		return result;
	}
	
	/**
	 * Builds a bold 15 sp label with wrap-content size, colored with the progress color when
	 * hasCurror is set and with the background color otherwise. It is limited to one line unless
	 * isCurrentLine is true.
	 */
	public static TextView buildSingText(Context context, String display, boolean hasCurror, boolean isCurrentLine)
	{
		TextView tvSing = new TextView(context);
		if(!isCurrentLine)
			tvSing.setLines(1);
		
        tvSing.setTextColor(MainActivity.getInstance().getResources().getColor(hasCurror ? R.color.progress : R.color.background_color));
        tvSing.setTypeface(null, Typeface.BOLD);
        tvSing.setText(display);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        tvSing.setLayoutParams(params);
        tvSing.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                
		return tvSing;
	}
	
	/**
	 * When updateDatabase is set, stores sharingId on the record, saves it through
	 * SymbolTable.RecordStore and refreshes the records list before opening the share chooser.
	 */
	public static void doSharing(SongInfo record, String sharingId, boolean updateDatabase)
	{
		try
        {
			if(updateDatabase)
			{
				record.sharingId = sharingId;
				SymbolTable.RecordStore.updateSharingId(record);
				MainActivity.getInstance().refreshMyRecords();
			}
			
			String contentSubject = "Share Karaoke Song";
			// The share URL template takes the sharing id through %s-style formatting, and each
			// literal "newline" becomes a line break.
			String contentStr = String.format(AppData.getSignal().shareUserSongUrl, sharingId).replace("newline","\n");
			Intent Email = new Intent(Intent.ACTION_SEND);
        	Email.setType("text/plain");
        	Email.putExtra(Intent.EXTRA_SUBJECT, contentSubject);
        	Email.putExtra(Intent.EXTRA_TEXT, contentStr);

        	MainActivity.getInstance().startActivity(Intent.createChooser(Email, "Karaoke Sing & Record"));
        }
        catch(Throwable t)
        {
        	t.printStackTrace();
        }		
	}
	
	public static void println(String msg)
	{
		System.out.println(msg);

	}

	/**
	 * Describes how long ago a millisecond timestamp was, in whole units rounded down. It uses
	 * minutes under 60 minutes, hours under 24 hours and days under 30 days, then 30-day months
	 * and 12-month years. 45 days give "1 month ago", and 400 days give 13 months and so "1 year
	 * ago". Only values above 1 take the plural, so 0 minutes reads "0 minute ago".
	 */
	public static String getDisplayTime(long timeAgo)
	{
		String displayValue = "";
        try
        {
        	Date dateAgo = new Date(timeAgo);
        	Date now = new Date();
        	int minutesAgo = (int)((now.getTime() - dateAgo.getTime()) / (60 * 1000));
        	int hoursAgo = (int)((now.getTime() - dateAgo.getTime()) / (60 * 60 * 1000));
        	int dayAgo = hoursAgo / 24;
        	if(minutesAgo < 60)
			{
        		displayValue =  String.format("%s %s ago", minutesAgo, (minutesAgo > 1 ? "minutes" : "minute"));
			}
        	else if(hoursAgo < 24)
        	{
        		displayValue =  String.format("%s %s ago", hoursAgo, (hoursAgo > 1 ? "hours" : "hour"));
        	}
        	else if(dayAgo < 30)
        	{
        		displayValue =  String.format("%s %s ago", dayAgo, (dayAgo > 1 ? "days" : "day"));
        	}
        	else
        	{
        		int monthsAgo = dayAgo / 30;
        		if(monthsAgo < 12)
        		{
        			displayValue =  String.format("%s %s ago", monthsAgo, (monthsAgo > 1 ? "months" : "month"));
        		}
        		else
        		{
        			int yearsAgo = monthsAgo / 12;
        			displayValue =  String.format("%s %s ago", yearsAgo, (yearsAgo > 1 ? "years" : "year"));        			
        		}
        		
        	}        	
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
		return displayValue;
	}
	
	/**
	 * Returns a uniform int from min to max inclusive. Math.random() is below 1, so range × random
	 * floors to 0 … range − 1; with 5 and 7 the results are 5, 6 or 7.
	 */
	public static int randomWithRange(int min, int max)
	{
	   int range = (max - min) + 1;     
	   return (int)(Math.random() * range) + min;
	}

	/**
	 * Hides the soft keyboard using the window token of the focused view; with no focused view
	 * nothing happens.
	 */
	public static void hideKeyboard() {
		try {
			View view = MainActivity.getInstance().getCurrentFocus();
			if (view != null) {
				InputMethodManager imm = (InputMethodManager) MainActivity.getInstance()
						.getSystemService(MainActivity.getInstance().INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		} catch (Throwable e1) {
			e1.printStackTrace();
		}
	}
	
	/**
	 * Returns the format of the first audio track, or the last track's format when no track is
	 * audio, or null when the file has no tracks; an unreadable source throws IOException.
	 */
	public static MediaFormat readMediaFormat(String filePath) throws FileNotFoundException, IOException {
	    MediaFormat returnFormat = null;
	    MediaExtractor extractor = new MediaExtractor();
	    extractor.setDataSource(filePath);
	    for (int i = 0; i < extractor.getTrackCount(); i++) {
	        MediaFormat format = extractor.getTrackFormat(i);
	        returnFormat = format;
	        String mime = format.getString(MediaFormat.KEY_MIME);
	        if (mime.startsWith("audio/")) {
	            // Extractor stay at the first available audio track
	            extractor.selectTrack(i);
	            break;
	        }
	    }
	    // The format is a copy, so the extractor and its file can go.
	    extractor.release();
	    return returnFormat;
	}	
	
	/**
	 * Current music-stream volume as a fraction of its maximum; for example, index 5 of 15 gives
	 * 0.333.
	 */
	public static float getVolume()
	{
		AudioManager audio = (AudioManager)MainActivity.getInstance().getSystemService(MainActivity.getInstance().AUDIO_SERVICE);
		float currentVolumeIndex = (float) audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		float maxVolumeIndex  = (float) audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);		
		return currentVolumeIndex / maxVolumeIndex;
	}
	
	/**
	 * Encodes a WAV file to mono AAC-LC at 160 kbit/s in an MPEG-4 file, taking the sample rate
	 * from readMediaFormat and feeding the file's bytes to the encoder as they are read. Each pass
	 * of the outer loop fills every input buffer the codec hands out, then drains output buffers
	 * until none is ready. The loop ends when a drained buffer carries exactly the end-of-stream
	 * flag. On any failure the WAV file is moved to aacFile's path and false is returned; the
	 * codec is released in both cases.
	 */
	public static boolean convertWavToM4a(String wavFile, String aacFile) {
		boolean success = true;
		FileInputStream fis = null;
		MediaMuxer mux = null;
		MediaCodec codec = null;
		try
		{
			File inputFile = new File(wavFile);
			MediaFormat format = readMediaFormat(wavFile);
			int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);

			fis = new FileInputStream(inputFile);
			File outputFile = new File(aacFile);
			if (outputFile.exists()) {
				outputFile.delete();
			}

			mux = new MediaMuxer(outputFile.getAbsolutePath(),
					MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

			MediaFormat outputFormat = MediaFormat.createAudioFormat(
					COMPRESSED_AUDIO_FILE_MIME_TYPE, sampleRate, 1);
			outputFormat.setInteger(MediaFormat.KEY_AAC_PROFILE,
					MediaCodecInfo.CodecProfileLevel.AACObjectLC);
			outputFormat.setInteger(MediaFormat.KEY_BIT_RATE,
					COMPRESSED_AUDIO_FILE_BIT_RATE);
			outputFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384);

			codec = MediaCodec
					.createEncoderByType(COMPRESSED_AUDIO_FILE_MIME_TYPE);
			codec.configure(outputFormat, null, null,
					MediaCodec.CONFIGURE_FLAG_ENCODE);
			codec.start();

			ByteBuffer[] codecInputBuffers = codec.getInputBuffers(); 
			ByteBuffer[] codecOutputBuffers = codec.getOutputBuffers(); 

			final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

			boolean doneReading = false;

			int totalBytesRead = 0;

			double presentationTimeUs = 0;

			int audioTrackIdx = 0;

			while (true) {
				int inputBufIndex = 0;
				// Input buffers are filled until the codec has none free within the timeout, which
				// returns -1, or until the file is used up.
				while (inputBufIndex != -1 && doneReading == false) {
					inputBufIndex = codec.dequeueInputBuffer(CODEC_TIMEOUT_IN_MS);

					if (inputBufIndex >= 0) {

						ByteBuffer buffer = codecInputBuffers[inputBufIndex]; 	
						byte[] tempBuffer = new byte[BUFFER_SIZE];
						buffer.clear();

						// After clear() the limit equals the buffer's capacity, so one read takes
						// at most one full codec buffer.
						int bytesRead = fis.read(tempBuffer, 0, buffer.limit());

						// End of file is signaled with an empty buffer that carries the
						// end-of-stream flag and the last timestamp.
						if (bytesRead == -1) { 
							doneReading = true;
							codec.queueInputBuffer(inputBufIndex, 0, 0,
									(long) presentationTimeUs, 
									MediaCodec.BUFFER_FLAG_END_OF_STREAM);
						} else {
							totalBytesRead += bytesRead;

							buffer.put(tempBuffer, 0, bytesRead);

							codec.queueInputBuffer(inputBufIndex, 0, bytesRead,
									(long) presentationTimeUs,
									0);

							// Timestamps count 2-byte mono samples: 88200 bytes read at 44100 Hz
							// give 44100 samples and 1000000 µs.
							presentationTimeUs = 1000000l * (totalBytesRead / 2)
									/ sampleRate;
						}
					}
				}

				int outputBufIndex = 0;
				// Drains until the codec reports that nothing is ready within the timeout.
				while (outputBufIndex != MediaCodec.INFO_TRY_AGAIN_LATER) { 

					outputBufIndex = codec.dequeueOutputBuffer(bufferInfo,
							CODEC_TIMEOUT_IN_MS);

					if (outputBufIndex >= 0) {

						ByteBuffer encodedData = codecOutputBuffers[outputBufIndex]; 	

						encodedData.position(bufferInfo.offset);
						encodedData.limit(bufferInfo.offset + bufferInfo.size);

						// Codec configuration buffers are released without being written to the
						// muxer.
						if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0
								&& bufferInfo.size != 0) {
							codec.releaseOutputBuffer(outputBufIndex, false);
						} else {
							mux.writeSampleData(audioTrackIdx,
									codecOutputBuffers[outputBufIndex],
									bufferInfo);

							codec.releaseOutputBuffer(outputBufIndex, false);
						}
					} else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {	

						// The muxer track can be added, and the muxer started, only once the
						// encoder reports its actual output format, and this must happen before
						// the first writeSampleData call.
						MediaFormat audioFormat = codec.getOutputFormat(); 	
						Log.v(LOGTAG, "Output format changed - " + audioFormat);
						audioTrackIdx = mux.addTrack(audioFormat);
						mux.start();
					} else if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
						Log.e(LOGTAG, "Output buffers changed during encode!");
					} else if (outputBufIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {

						Log.e(LOGTAG,
								"Unknown return code from dequeueOutputBuffer - "
										+ outputBufIndex);
					}
				}
				float progress = ((float) totalBytesRead) / inputFile.length();
				Log.v(LOGTAG, "Conversion % - " + Math.round(progress * 100));
				if (bufferInfo.flags == MediaCodec.BUFFER_FLAG_END_OF_STREAM) 	{
					break;
				}

			}

			fis.close();
			mux.stop();
			mux.release();
		}
		catch(Throwable t)
		{
			Log.e(LOGTAG, "IO exception!", t);
			// The input and the muxer's output are closed before the output is replaced.
			try {
				if (fis != null) fis.close();
				if (mux != null) mux.release();
			} catch (Throwable e) {
				e.printStackTrace();
			}
			FileUtils.moveFile(wavFile, aacFile);
			success = false;
		}
		finally
		{
			if (codec != null) codec.release();
		}

		return success;
	}	
	
	/**
	 * Adds delta to a stored int (a missing key counts as 0) and never stores a value below 0: 2
	 * with delta −5 stores 0.
	 */
	public static void increaseValue(String key, int delta)
	{
		try
        {
			int value = getSharedPrefValue(key, 0);
			value += delta;
			if(value < 0)
				value = 0;
			saveToSharedPref(key, value);
        }
        catch(Throwable t)
        {
        	t.printStackTrace();
        }		
	}

	/**
	 * Center-crops a non-square bitmap to a square on its shorter side and masks it to a circle. A
	 * 200×100 bitmap is cut at x = 50, y = 0 to 100×100 and drawn inside a circle of radius 50. On
	 * any failure the input bitmap is returned unchanged.
	 */
	public static Bitmap getCroppedBitmap(final Bitmap bitmap) {
		Bitmap sbmp = null;
	    try
        {
	        final int minSize = Math.min(bitmap.getWidth(), bitmap.getHeight());
	        sbmp = bitmap;
	        
	        if(bitmap.getWidth() != bitmap.getHeight())
	        {
		        final int x = (bitmap.getWidth() - minSize) / 2;
		        final int y = (bitmap.getHeight() - minSize) / 2;
		        sbmp = Bitmap.createBitmap(bitmap  , x, y, minSize, minSize);            
		    }
	    	
	        Bitmap output = Bitmap.createBitmap(sbmp.getWidth(), sbmp.getHeight(), Bitmap.Config.ARGB_8888);
	        Canvas canvas = new Canvas(output);
	        Paint paint = new Paint();
	        Rect rect = new Rect(0, 0, sbmp.getWidth(), sbmp.getHeight());
	        paint.setAntiAlias(true);
	        canvas.drawARGB(0, 0, 0, 0);
	        final int color = 0xff424242;
	        paint.setColor(color);
	        canvas.drawCircle(sbmp.getWidth() / 2, sbmp.getHeight() / 2,
	                minSize / 2, paint);
	        // SRC_IN keeps the bitmap's pixels only where the circle was drawn, so the corners
	        // stay transparent; only the circle's opaque alpha matters, not its color.
	        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	        canvas.drawBitmap(sbmp, rect, rect, paint);
	        return output;         
        }
        catch(Throwable t)
        {
        	t.printStackTrace();
        }
	    return bitmap;
	}
	
	/**
	 * Same masking technique with a rounded rectangle whose corner radius is pixels; a null bitmap
	 * or running out of memory returns null instead of throwing.
	 */
	public static Bitmap getRoundedRectBitmap(Bitmap bitmap, int pixels) {
		Bitmap result = null;
		try {
			result = Bitmap.createBitmap(bitmap.getWidth(),
					bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(result);

			int color = 0xff424242;
			Paint paint = new Paint();
			Rect rect = new Rect(0, 0, bitmap.getWidth(),
					bitmap.getHeight());
			RectF rectF = new RectF(rect);

			paint.setAntiAlias(true);
			canvas.drawARGB(0, 0, 0, 0);
			paint.setColor(color);
			canvas.drawRoundRect(rectF, pixels, pixels, paint);

			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(bitmap, rect, rect, paint);
		} catch (NullPointerException e) {
		} catch (OutOfMemoryError o) {
		}
		return result;
	}
	
	/**
	 * Same thresholds and wording as getDisplayTime(long), but now is first moved back by the
	 * zone's raw offset. With a +2 h offset, a date 3 hours before the local clock counts as 1
	 * hour ago.
	 */
	public static String getDisplayTime(Date dateAgo)
	{
		String displayValue = "";
        try
        {
        	Calendar calendar = Calendar.getInstance();
        	int adjustment = -TimeZone.getDefault().getRawOffset();
        	calendar.add(Calendar.MILLISECOND, adjustment);
        	
        	Date now = calendar.getTime();
        	int minutesAgo = (int)((now.getTime() - dateAgo.getTime()) / (60 * 1000));
        	int hoursAgo = (int)((now.getTime() - dateAgo.getTime()) / (60 * 60 * 1000));
        	int dayAgo = hoursAgo / 24;
        	if(minutesAgo < 60)
			{
        		displayValue =  String.format("%s %s ago", minutesAgo, (minutesAgo > 1 ? "minutes" : "minute"));
			}
        	else if(hoursAgo < 24)
        	{
        		displayValue =  String.format("%s %s ago", hoursAgo, (hoursAgo > 1 ? "hours" : "hour"));
        	}
        	else if(dayAgo < 30)
        	{
        		displayValue =  String.format("%s %s ago", dayAgo, (dayAgo > 1 ? "days" : "day"));
        	}
        	else
        	{
        		int monthsAgo = dayAgo / 30;
        		if(monthsAgo < 12)
        		{
        			displayValue =  String.format("%s %s ago", monthsAgo, (monthsAgo > 1 ? "months" : "month"));
        		}
        		else
        		{
        			int yearsAgo = monthsAgo / 12;
        			displayValue =  String.format("%s %s ago", yearsAgo, (yearsAgo > 1 ? "years" : "year"));        			
        		}
        		
        	}        	
        }
        catch(Throwable t)
        {
        	t.printStackTrace();
        }
		return displayValue;
	}	
	
	/**
	 * Decodes the bytes as a JSON object in the platform default charset and returns its Result
	 * flag; when the flag is false, the Message text is shown as a toast. Unparseable bytes or a
	 * missing Result give false with no toast.
	 */
	public static boolean isSuccess(byte[] bytes)
	{
		boolean result = false;
		
		try
        {
			String s = new String(bytes);
			JSONObject joResult = new JSONObject(s);
			result = joResult.getBoolean("Result");
			if(!result)
			{
				String error = joResult.getString("Message");
				Utils.showMessageToast(error);
			}
        }
        catch(Throwable t)
        {
        	t.printStackTrace();
        }
		
		return result;
	}

	/**
	 * The refresh indicator cycles through these four colors.
	 */
	public static void setSwipeStyle(SwipeRefreshLayout refreshLayout)
	{
		refreshLayout.setColorScheme(android.R.color.holo_blue_bright,
				android.R.color.holo_green_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_red_light);

	}
	
    public static boolean validateEmail(String email)
    {
    	return email.matches("[a-zA-Z0-9._-]+@[a-z]+\\.+[a-z]+")
                && email.length() > 0;
    }

	public static void showAds(boolean inChrome, String url)
	{
		// open in the browser, with chrome if requested
		try
		{
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if(inChrome)
				intent.setPackage("com.android.chrome");

			try 
			{
				MainActivity.getInstance().startActivity(intent);
			}
			catch(ActivityNotFoundException ex) 
			{
				// If the requested package cannot handle the intent, the restriction is dropped
				// and any matching app is tried; other failures are only printed.
				intent.setPackage(null);
				MainActivity.getInstance().startActivity(intent);
			}
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}
	}

	public static void shareOnFacebook(SharedRecord userSong)
	{
		//launch facebook fragment
		FacebookShareFragment fragment = FacebookShareFragment.newInstance(userSong);
		MainActivity.getInstance().launchFragment(fragment);
	}
	
	/**
	 * Builds a share intent with the PlusShare builder that links to the player URL formatted with
	 * the record id, and starts it for a result with request code 0.
	 */
	public static void shareOnGooglePlus(SharedRecord userSong)
	{
		try
        {
			Intent shareIntent = new PlusShare.Builder(MainActivity.getInstance())
				    .setType("text/plain")
				    .setText(userSong.title)
				    .setContentUrl(Uri.parse(String.format(AppData.getSignal().playerUrl, userSong.id)))
				    .getIntent();

			MainActivity.getInstance().startActivityForResult(shareIntent, 0);
        }
        catch(Throwable t)
        {
        	t.printStackTrace();
        }  
	}
	
	/**
	 * Sends the record title as the subject and its player URL as the text through the system
	 * chooser.
	 */
	public static void share(SharedRecord userSong)
	{
		try
        {
			Intent Email = new Intent(Intent.ACTION_SEND);
        	Email.setType("text/plain");
        	Email.putExtra(Intent.EXTRA_SUBJECT, userSong.title);
        	Email.putExtra(Intent.EXTRA_TEXT, String.format(AppData.getSignal().playerUrl, userSong.id));

        	MainActivity.getInstance().startActivity(Intent.createChooser(Email, "Karaoke Sing & Record"));        	
        }
        catch(Throwable t)
        {
        	t.printStackTrace();
        }		
	}
}
