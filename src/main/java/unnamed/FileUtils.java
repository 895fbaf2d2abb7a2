package unnamed;

import com.ixnenex.singandrecord.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * File storage under the app folders (Constants.FOLDER_*) and reads of the bundled assets.
 * Writes create the missing parent folders; reads give null when the file can't be read.
 */
public final class FileUtils {

	/**
	 * Names of images being downloaded: isInProgress claims a name, save frees it.
	 */
	private static final Set<String> _inProgress = new HashSet<String>();

	/**
	 * Creates the app folders.
	 */
	public static void init() {
		// Nothing is created before the activity sets the folders.
		if (Constants.FOLDER_APP == null) return;
		mkdirs(Constants.FOLDER_APP);
		mkdirs(Constants.FOLDER_RECORDS);
		mkdirs(Constants.FOLDER_DATA);
		mkdirs(Constants.FOLDER_SOURCE);
	}

	public static boolean exists(String path) {
		return new File(path).exists();
	}

	public static boolean existsInFolder(String folder, String name) {
		return exists(Utils.combinePaths(folder, name));
	}

	public static boolean existsInAssets(String name) {
		try {
			// Opening is the test, and the stream is closed at once.
			MainActivity.getInstance().getAssets().open(name).close();
			return true;
		} catch (Throwable ex) {
			return false;
		}
	}

	public static String readFile(String path) {
		try {
			// Decoded with the platform default charset.
			return new String(readAll(new FileInputStream(path)));
		} catch (Throwable ex) {
			return null;
		}
	}

	public static String readFromFolder(String folder, String name) {
		return readFile(Utils.combinePaths(folder, name));
	}

	public static String readAsset(String name) {
		try {
			return new String(readAll(MainActivity.getInstance().getAssets().open(name)));
		} catch (Throwable ex) {
			return null;
		}
	}

	public static void writeFile(byte[] data, String path) {
		// Failures are only printed; the caller gets no error.
		write(data, data.length, path, false);
	}

	public static void writeToFolder(byte[] data, String folder, String name) {
		writeFile(data, Utils.combinePaths(folder, name));
	}

	public static void save(byte[] data, String path) {
		writeFile(data, path);
		synchronized (_inProgress) {
			// The name is freed even when the write failed, so a later isInProgress can claim it
			// again.
			_inProgress.remove(new File(path).getName());
		}
	}

	/**
	 * Appends length bytes of data to the file and returns its new length.
	 */
	public static long appendChunk(byte[] data, int length, String path) {
		write(data, length, path, true);
		// Returns the whole file's length: 1000 bytes plus a 500-byte chunk gives 1500.
		return fileLength(path);
	}

	/**
	 * 0 for a missing file.
	 */
	public static long fileLength(String path) {
		return new File(path).length();
	}

	public static void deleteFile(String path) {
		new File(path).delete();
	}

	public static void deleteFromFolder(String folder, String name) {
		deleteFile(Utils.combinePaths(folder, name));
	}

	/**
	 * Replaces the target, if any.
	 */
	public static void moveFile(String from, String to) {
		File target = new File(to);
		mkdirs(target.getParent());
		// File.renameTo may fail onto an existing file on some systems, so the target is deleted
		// first.
		target.delete();
		// The result is ignored; a failed rename leaves the source where it was.
		new File(from).renameTo(target);
	}

	/**
	 * Copies folder/fromRelativePath to folder/toName.
	 */
	public static void copy(String folder, String fromRelativePath, String toName) {
		try {
			byte[] data = readAll(new FileInputStream(Utils.combinePaths(folder, fromRelativePath)));
			writeToFolder(data, folder, toName);
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Creates one folder; its parent must exist.
	 */
	public static void mkdir(String path) {
		new File(path).mkdir();
	}

	/**
	 * True while an earlier call has claimed the name and save has not stored it yet; otherwise
	 * the name is claimed for the caller, who downloads it.
	 */
	public static boolean isInProgress(String fileName) {
		synchronized (_inProgress) {
			// Set.add returns false for a name that is already claimed. For example, the first
			// call for a.jpg gives false and a second gives true.
			return !_inProgress.add(fileName);
		}
	}

	/**
	 * Deletes the user's data: the records, the downloaded songs and the lists (my records,
	 * history, sing later). The app's configuration files stay.
	 */
	public static void clearData() {
		deleteTree(new File(Constants.FOLDER_RECORDS));
		deleteTree(new File(Constants.FOLDER_DATA));
		deleteTree(new File(Constants.FOLDER_SOURCE));
		// The folders themselves were deleted, so init creates them again, empty.
		init();
	}

	private static void deleteTree(File file) {
		// listFiles gives null for a plain file or a missing path; then only delete runs.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteTree(child);
			}
		}
		// Children go first, since File.delete removes only empty folders.
		file.delete();
	}

	private static void mkdirs(String path) {
		if (path != null) new File(path).mkdirs();
	}

	private static void write(byte[] data, int length, String path, boolean append) {
		try {
			mkdirs(new File(path).getParent());
			FileOutputStream out = new FileOutputStream(path, append);
			out.write(data, 0, length);
			out.close();
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	private static byte[] readAll(InputStream in) throws Exception {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
