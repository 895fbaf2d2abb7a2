package unnamed;

import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The History and Sing-later lists, newest first, each kept in its own file under
 * Constants.FOLDER_SOURCE in the form of my_records.xml (SymbolTable.RecordStore writes and reads
 * the songs). A song is in a list at most once, matched by getID().
 */
public final class SongListManager {

	/**
	 * Puts the song at the top of the list (moving it there if it was already in it); false when
	 * the list could not be written out.
	 */
	public static boolean add(SongInfo song, Constants.SongListType type) {
		Vector<SongInfo> songs = getSongList(type);
		int index = indexOf(songs, song);
		// Removing any earlier copy first keeps the song at most once in the list and moves a
		// re-added song to the top.
		if (index >= 0) songs.remove(index);
		songs.insertElementAt(song, 0);
		return save(songs, type);
	}

	/**
	 * Never null; empty when nothing is stored.
	 */
	public static Vector<SongInfo> getSongList(Constants.SongListType type) {
		Vector<SongInfo> songs = new Vector<SongInfo>();
		String xml = FileUtils.readFromFolder(Constants.FOLDER_SOURCE, getFileName(type));
		// A missing or empty file gives an empty list rather than an error.
		if (Utils.isNullOrEmpty(xml)) return songs;
		// A record that fails to read ends reading. The songs read before it are still returned,
		// so a later save keeps only those.
		try {
			NodeList nodes = Utils.parseDocument(xml).getElementsByTagName("Song");
			for (int i = 0; i < nodes.getLength(); i++) {
				songs.add(SymbolTable.RecordStore.readRecord((Element) nodes.item(i)));
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
		return songs;
	}

	/**
	 * False when the song was not in the list.
	 */
	public static boolean removeSong(SongInfo song, Constants.SongListType type) {
		Vector<SongInfo> songs = getSongList(type);
		int index = indexOf(songs, song);
		if (index < 0) return false;
		songs.remove(index);
		return save(songs, type);
	}

	public static void clearHistory() {
		// Deleting the file empties the list, since getSongList returns an empty list for a
		// missing file.
		FileUtils.deleteFromFolder(Constants.FOLDER_SOURCE, getFileName(Constants.SongListType.History));
	}

	private static String getFileName(Constants.SongListType type) {
		// Every type other than History is stored in sing_later.xml.
		return type == Constants.SongListType.History ? "history.xml" : "sing_later.xml";
	}

	private static int indexOf(Vector<SongInfo> songs, SongInfo song) {
		String id = song.getID();
		for (int i = 0; i < songs.size(); i++) {
			// A song with a null id never matches, so add can store it twice and removeSong
			// returns false for it.
			if (id != null && id.equals(songs.elementAt(i).getID())) return i;
		}
		return -1;
	}

	private static boolean save(Vector<SongInfo> songs, Constants.SongListType type) {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = doc.createElement("Root");
			for (SongInfo song : songs) {
				root.appendChild(SymbolTable.RecordStore.writeRecord(song, doc, false));
			}
			doc.appendChild(root);
			FileUtils.writeToFolder(Utils.serializeDocument(doc).getBytes(), Constants.FOLDER_SOURCE, getFileName(type));
			return true;
		} catch (Throwable ex) {
			ex.printStackTrace();
			return false;
		}
	}
}
