package unnamed;

import java.io.Serializable;

/**
 * A catalogue song and, once sung and saved, the record made of it. SymbolTable.RecordStore
 * writes every declared field to my_records.xml and reads it back by reflection, so the fields
 * stay public and of plain types.
 */
public class SongInfo implements Serializable, Cloneable {
	public String myID;
	public String youtubeId;
	public String title;
	public String artist;
	public String authorName;
	public String thumbUrl;
	public int duration;

	public String recordID;
	public String recordPath;
	public long recordDateTime;
	public int recordDuration;
	public String sharingId;
	public int shareType;
	/**
	 * The default of 1f is restored by reinitData too, so keep both in step.
	 */
	public float volume = 1f;
	public float volumeShared;
	public boolean recordedByMic;
	/**
	 * Checked in the list of records to make public (PublicSongsView), where every record starts checked.
	 */
	public boolean isSelected = true;

	/**
	 * The YouTube id for a YouTube song, else the catalogue id; records are kept in a folder of
	 * this name.
	 */
	public String getID() {
		// An empty youtubeId counts as absent.
		return Utils.isNullOrEmpty(youtubeId) ? myID : youtubeId;
	}

	@Override
	public SongInfo clone() {
		try {
			// A shallow copy. The fields are strings and primitives, so the copy shares nothing
			// that can change.
			return (SongInfo) super.clone();
		} catch (CloneNotSupportedException ex) {
			// Not reachable, since the class implements Cloneable.
			throw new AssertionError(ex);
		}
	}

	/**
	 * Clears what belongs to an earlier record, so singing the song again makes a new one.
	 */
	public void reinitData() {
		// Catalogue fields (ids, title, artist, thumbnail, duration) are kept. Only record fields
		// are reset.
		recordID = null;
		recordPath = null;
		recordDateTime = 0;
		recordDuration = 0;
		sharingId = null;
		shareType = 0;
		volume = 1f;
		volumeShared = 0;
		recordedByMic = false;
		isSelected = true;
	}
}
