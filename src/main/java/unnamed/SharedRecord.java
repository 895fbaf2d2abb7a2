package unnamed;

import java.util.Date;
import java.util.UUID;

/**
 * A record shared on the server, or an activity on one (actionName "sang", "liked" ...); filled
 * by SymbolTable.RecordStore.parseSharedSongs and parseActivities.
 */
public class SharedRecord {
	public UUID id;
	public UUID userID;
	public String title;
	public String artist;
	/**
	 * 0: mappingId is a YouTube id; 1: it is a catalogue MyID.
	 */
	public int type;
	/**
	 * How this id is read depends on type.
	 */
	public String mappingId;
	public int shareType;
	public int numOfPlays;
	public int numOfLikes;
	public int numOfDislikes;
	public float recordVolume;
	public String userName;
	public String userThumbUrl;
	public String actorName;
	public String actorThumbUrl;
	public String songThumbUrl;
	public String recordFilePath;
	public Date createdDate;
	public String actionName;
}
