/*
 * Combines two unrelated groups of code under one class. The first is a seeded hash table that
 * maps sequences of int codes to named tokens, with copy-on-write forking and a commit step. The
 * second is a set of static helpers that load and save app configuration, lyric pages and song
 * records as XML or JSON. A table lookup hashes the codes and probes one slot in hashes and
 * entries. If that slot holds another token, the lookup falls back to a numbered collision chain
 * whose number is packed into the low byte of the slot's hash word. A forked table first shares
 * its parent's arrays, copies each one on its first write, and commit then publishes them back
 * through a compare-and-set on the parent's state.
 */
package unnamed;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicReference;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.fasterxml.jackson.core.util.InternCache;

public class SymbolTable {

	// Hash table of tokens keyed by sequences of int codes. A table can be forked into a child
    // that shares the parent's arrays copy-on-write; the child can later commit its contents
	// back to the parent.

    private SymbolTable parent;
    /**
     * Mixed into every hash function; a fork copies its parent's seed, so both compute the same
     * slots for the same codes.
     */
    private int seed;
    /**
     * When true, put stores the name through Jackson's InternCache, so equal names share one
     * String instance.
     */
    private boolean internStrings;
    /**
     * The contents of a master table: fork reads it and commit replaces it by compare-and-set. A
     * forked table leaves it null and works on the fields below instead.
     */
    private AtomicReference<RecordStore> state;

    // The members of the RecordStore
    protected int size;
    /**
     * Always the table length minus one. Lengths are powers of two (64, doubling up to 65536), so
     * hash & mask picks a slot.
     */
    protected int mask;
    /**
     * For each slot, bits 8-31 hold the low 24 bits of the resident token's hash. Bits 0-7 hold
     * the collision chain number plus one, or 0 when the slot has no chain.
     */
    protected int[] hashes;
    /**
     * The token that owns each slot; tokens that collide with it are placed in buckets instead.
     */
    protected Token[] entries;
    /**
     * Heads of the collision chains. At most 255 chain numbers are handed out, because the number
     * plus one must fit in the low byte of a hashes word; after that, several slots share chains.
     */
    protected Bucket[] buckets;
    /**
     * Counts tokens placed into chains; put compares it with a quarter of the table size to decide
     * on a rehash.
     */
    protected int collisions;
    /**
     * Number of chains allocated so far, which is also the next chain number to hand out.
     */
    protected int bucketCount;
    /**
     * Length of the longest chain. put throws once it passes 255, and commit replaces a store
     * whose value is above 63 with an empty one.
     */
    protected int maxChain;

    /**
     * Set by put after an insert leaves the table too full; the grow or clear runs at the start of
     * the following put.
     */
    private transient boolean needsRehash;	  // must be rehashed before next write
    /**
     * A fork starts with all three flags true. put copies the matching array and clears its flag
     * on the first write, and commit sets them again because the parent may now hold these arrays.
     */
    private boolean hashesShared;      // true if not allowed to modify the hashtable
    private boolean entriesShared;    // true if not allowed to write to the entries
    private boolean bucketsShared; // true if not allowed to write to the collision buckets

    public SymbolTable() {
    }

    /**
     * Prefers config.xml in the app folder and falls back to the bundled asset when the folder
     * copy is missing, empty or fails to parse. Returns null when neither source yields a config.
     */
    public static SignalConfig loadConfig() {
        String xml = FileUtils.readFromFolder(Constants.FOLDER_APP, "config.xml");
        SignalConfig config;
        if (!Utils.isNullOrEmpty(xml)) {
            config = parseConfig(xml);
            if (config != null) {
                return config;
            }
        }
        String assetXml = FileUtils.readAsset("config.xml");
        if (!Utils.isNullOrEmpty(assetXml)) {
            config = parseConfig(assetXml);
        } else {
            config = null;
        }
        return config;
    }

    /**
     * Returns null unless the XML parses and the resulting config has a non-empty version, so a
     * file without a version element counts as absent.
     */
    public static SignalConfig parseConfig(String xml) {
        try {
            Document doc = Utils.parseDocument(xml);
            if (doc != null) {
                SignalConfig config = readConfig(new SignalConfig(), doc.getDocumentElement());
                if (config != null && !Utils.isNullOrEmpty(config.version)) {
                    return config;
                }
            }
        } catch (Throwable ex) {
            // an unreadable config is treated as missing
        }
        return null;
    }

    /**
     * Fills each declared field of the config from the first element anywhere under root whose tag
     * equals the field name, converting its value attribute by the field's type. Fields without an
     * element keep their values. Any failure returns null rather than a partly filled config.
     */
    public static SignalConfig readConfig(SignalConfig config, Element root) {
        try {
            for (Field field : config.getClass().getDeclaredFields()) {
                NodeList nodes = root.getElementsByTagName(field.getName());
                if (nodes.getLength() > 0) {
                    field.set(config,
                            Utils.toObject(field.getType(), ((Element) nodes.item(0)).getAttribute("value")));
                }
            }
            return config;
        } catch (Throwable ex) {
            config = null;
        }
        return config;
    }

	
	/**
	 * A node of a singly linked collision chain. New nodes are pushed at the head, and each caches
	 * the number of nodes from itself to the end.
	 */
	public static class Bucket {
	    protected Token token;
	    protected Bucket next;

	    public Bucket() {
	    }

	    Bucket(Token token, Bucket next) {
	        this.token = token;
	        this.next = next;
	        // Head insertion keeps this count exact: pushing onto a chain of 3 gives 4.
	        this.chainLength = (next == null ? 1 : next.chainLength + 1);
	    }

	    /**
	     * Walks the chain from this node, comparing the precomputed hash first and the codes only
	     * on a hash match. Returns null when no node matches.
	     */
	    public final Token findToken(int h, int uri, int local) {
	        if (token.hashCode() == h && token.matchesPair(uri, local)) {
	            return token;
	        }
	        Bucket b = next;
	        while (b != null) {
	            Token t = b.token;
	            if (t.hashCode() == h && t.matchesPair(uri, local)) {
	                return t;
	            }
	            b = b.next;
	        }
	        return null;
	    }

	    /**
	     * Same walk as findToken, for tokens of three or more codes.
	     */
	    public final Token findTokenArray(int h, int[] codes, int count) {
	        if (token.hashCode() == h && token.matchesArray(codes, count)) {
	            return token;
	        }
	        Bucket b = next;
	        while (b != null) {
	            Token t = b.token;
	            if (t.hashCode() == h && t.matchesArray(codes, count)) {
	                return t;
	            }
	            b = b.next;
	        }
	        return null;
	    }
	    
	    /**
	     * The length of the chain of Tokens starting at this bucket.
	     */
	    int chainLength;
		
	    /**
	     * Returns null when the file content does not parse as a lyric document.
	     */
	    public static LyricDocument loadLyricsFile(String filePath) {
			return parseLyrics(FileUtils.readFile(filePath));
		}
		
		/**
		 * If both files exist, they are merged into outputFile, which then replaces wavFile1;
		 * the inputs are deleted only if the merge reports success. If only wavFile2 exists, it
		 * is moved to wavFile1. If only wavFile1 exists, nothing changes.
		 */
		public static void mergeWavFiles(String wavFile1, String wavFile2, String outputFile) {
			if (FileUtils.exists(wavFile1)) {
				if (FileUtils.exists(wavFile2)) {
					// If the merge reports failure, nothing is deleted or moved.
					if (Utils.mergeAudios(outputFile, wavFile1, wavFile2)) {
						FileUtils.deleteFile(wavFile1);
						FileUtils.deleteFile(wavFile2);
						FileUtils.moveFile(outputFile, wavFile1);
					}
				}
			} else {
				if (FileUtils.exists(wavFile2)) {
					FileUtils.moveFile(wavFile2, wavFile1);
				}
			}
		}

		/**
		 * Builds pages, lines and words from the Pages array. Every key read here is required, and
		 * a missing key or wrong type ends the whole parse with null after the stack trace is
		 * printed.
		 */
		public static LyricDocument parseLyrics(String sLyrics) {
			try {
				LyricDocument lyricDoc = new LyricDocument();
				JSONObject jsonObj = new JSONObject(sLyrics);
				lyricDoc.id = jsonObj.getString("Id");
				JSONArray arr = jsonObj.getJSONArray("Pages");
				lyricDoc.pages = new Vector<LyricPage>();
				
				for (int i = 0; i < arr.length(); i++) {
					JSONObject jsonPage = (JSONObject) arr.get(i);
					LyricPage page = new LyricPage();
					page.id = jsonPage.getString("Id");
					page.startTime = jsonPage.getLong("StartTime");
					page.duration = jsonPage.getLong("Duration");
					page.title = jsonPage.getString("Title");
					page.style = jsonPage.getString("Style");
					
					JSONArray arrLines = jsonPage.getJSONArray("Lines");
					page.lines = new Vector<LyricLine>();
					for (int j = 0; j < arrLines.length(); j++) {
						JSONObject jsonLine = (JSONObject) arrLines.get(j);
						LyricLine line = new LyricLine();
						line.lyricList = new Vector<LyricWord>();
						JSONArray arrWords = jsonLine.getJSONArray("LyricList");
						if (arrWords.length() > 0) {
							for (int k = 0; k < arrWords.length(); k++) {
								JSONObject jsonWord = (JSONObject) arrWords.get(k);
								LyricWord word = new LyricWord();
								word.startTime = jsonWord.getLong("StartTime");
								word.duration = jsonWord.getLong("Duration");
								word.word = jsonWord.getString("Word");
								line.lyricList.add(word);
							}
						}
						// A line is kept even when its LyricList is empty.
						page.lines.add(line);
					}
					// Pages with neither a title nor any lines are dropped. For example, a page
					// with an empty Title and an empty Lines array is skipped, while an untitled
					// page with one empty line is kept.
					if (!Utils.isNullOrEmpty(page.title) || page.lines.size() > 0) {
						lyricDoc.pages.add(page);
					}
				}
				
				return lyricDoc;
			}
			catch (Throwable ex) {
				ex.printStackTrace();
			}
			return null;
		}

	}
	
	/**
	 * Snapshot of a table's arrays and counters, passed between a master's state and its forks;
	 * the arrays are referenced, not copied.
	 */
	public static class RecordStore {
	    public int size = 0;
	    public int mask;
	    public int[] hashes;
	    public Token[] entries;
	    public Bucket[] buckets = null;
	    public int collisions = 0;
	    public int bucketCount = 0;
	    public int maxChain = 0;

	    public RecordStore() {
	    }
	    
	    /**
	     * Used by emptyState. Only mask, hashes and entries are taken from the arguments; size and
	     * the counters start at zero and buckets at null.
	     */
	    public RecordStore(int size, int mask, int[] hashes, Token[] entries, Bucket[] buckets, int collisions, int bucketCount, int maxChain) {
	        this.mask = mask;
	        this.hashes = hashes;
	        this.entries = entries;
	        this.buckets = null;
	        this.collisions = 0;
	        this.bucketCount = 0;
	        this.maxChain = 0;
	    }

	    /**
	     * Captures a fork's current fields for commit. The arrays are shared with the fork, which
	     * is why commit marks them shared on the fork afterwards.
	     */
	    public RecordStore(SymbolTable table) {
	        this.size = table.size;
	        this.mask = table.mask;
	        this.hashes = table.hashes;
	        this.entries = table.entries;
	        this.buckets = table.buckets;
	        this.collisions = table.collisions;
	        this.bucketCount = table.bucketCount;
	        this.maxChain = table.maxChain;
	    }
		
		/**
		 * Puts a Song element for the song before the existing ones in my_records.xml, so the
		 * newest record comes first. When the file is missing, a new document with a Root element
		 * is created. The whole file is rewritten, and failures are only printed.
		 */
		public static void saveRecord(SongInfo song) {
			try {
				String xml = "";
				Document doc;
				if (FileUtils.existsInFolder(Constants.FOLDER_SOURCE, "my_records.xml")) {
					xml = FileUtils.readFromFolder(Constants.FOLDER_SOURCE, "my_records.xml");
					doc = Utils.parseDocument(xml);
					NodeList nodes = doc.getDocumentElement().getElementsByTagName("Song");
					if (nodes.getLength() > 0) {
						// Inserting before the first existing Song keeps the order newest-first.
						doc.getDocumentElement().insertBefore(writeRecord(song, doc, true), nodes.item(0));
					} else {
						doc.getDocumentElement().appendChild(writeRecord(song, doc, true));
					}
				} else {
					doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
					Element root = doc.createElement("Root");
					root.appendChild(writeRecord(song, doc, true));
					doc.appendChild(root);
				}
				xml = Utils.serializeDocument(doc);
				FileUtils.writeToFolder(xml.getBytes(), Constants.FOLDER_SOURCE, "my_records.xml");
				
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
		}
		
		/**
		 * Removes every Song whose SongId equals the record ID, rewrites the file and then deletes
		 * the record's audio file. Returns true only if something was removed; returns false when
		 * the file is missing or any step throws.
		 */
		public static boolean deleteRecord(SongInfo songInfo) {
			try {
				String pathFilename = Utils.combinePaths(Constants.FOLDER_SOURCE, "my_records.xml");
				if (FileUtils.exists(pathFilename)) {
					String xml = FileUtils.readFile(pathFilename);
					Document doc = Utils.parseDocument(xml);
					NodeList nodes = doc.getDocumentElement().getElementsByTagName("Song");
					boolean modified = false;
					
					// Backwards: the node list is live and shrinks as a match is removed.
					for (int i = nodes.getLength() - 1; i >= 0; i--) {
						Element node = (Element)nodes.item(i);
						if (node.getAttribute("SongId").equals(songInfo.recordID)) {
							doc.getDocumentElement().removeChild(node);
							modified = true;
						}
					}
					
					if (modified) {
						xml = Utils.serializeDocument(doc);
						FileUtils.writeFile(xml.getBytes(), pathFilename);
						
						// Runs only after the XML write returned without throwing.
						FileUtils.deleteFile(songInfo.recordPath);
					}
					return modified;
				}
				
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
			return false;
		}
		
		/**
		 * Sets the value attribute of the first sharingId element inside each Song with a matching
		 * SongId. A match counts as a modification even when the Song has no sharingId element;
		 * the file is then rewritten with no change and true is returned.
		 */
		public static boolean updateSharingId(SongInfo songInfo) {
			try {
				String pathFilename = Utils.combinePaths(Constants.FOLDER_SOURCE, "my_records.xml");
				if (FileUtils.exists(pathFilename)) {
					String xml = FileUtils.readFile(pathFilename);
					Document doc = Utils.parseDocument(xml);
					NodeList nodes = doc.getDocumentElement().getElementsByTagName("Song");
					boolean modified = false;
					
					for (int i = 0; i < nodes.getLength(); i++) {
						Element node = (Element)nodes.item(i);
						if (node.getAttribute("SongId").equals(songInfo.recordID)) {
							NodeList fields = node.getElementsByTagName("sharingId");
							if (fields.getLength() > 0) {
								Element field = (Element)fields.item(0);
								field.setAttribute("value", songInfo.sharingId);
							}
							modified = true;
						}
					}
					
					if (modified) {
						xml = Utils.serializeDocument(doc);
						FileUtils.writeFile(xml.getBytes(), pathFilename);
					}
					return modified;
				}
				
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
			return false;
		}
		
		/**
		 * Same steps as updateSharingId, applied to the volume element. The float is written with
		 * Float.toString, so 0.5 becomes 0.5 in the attribute.
		 */
		public static boolean updateVolume(SongInfo songInfo) {
			try {
				String pathFilename = Utils.combinePaths(Constants.FOLDER_SOURCE, "my_records.xml");
				if (FileUtils.exists(pathFilename)) {
					String xml = FileUtils.readFile(pathFilename);
					Document doc = Utils.parseDocument(xml);
					NodeList nodes = doc.getDocumentElement().getElementsByTagName("Song");
					boolean modified = false;
					
					for (int i = 0; i < nodes.getLength(); i++) {
						Element node = (Element)nodes.item(i);
						if (node.getAttribute("SongId").equals(songInfo.recordID)) {
							NodeList fields = node.getElementsByTagName("volume");
							if (fields.getLength() > 0) {
								Element field = (Element)fields.item(0);
								field.setAttribute("value", Float.toString(songInfo.volume));
							}
							modified = true;
						}
					}
					
					if (modified) {
						xml = Utils.serializeDocument(doc);
						FileUtils.writeFile(xml.getBytes(), pathFilename);
					}
					return modified;
				}
				
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
			return false;
		}
		
		/**
		 * Returns an empty vector when the file is missing. If parsing throws partway, the songs
		 * read before the failure are kept.
		 */
		public static Vector<SongInfo> loadRecords() {
			Vector<SongInfo> records = new Vector<SongInfo>();
			try {
				if (FileUtils.existsInFolder(Constants.FOLDER_SOURCE, "my_records.xml")) {
					String xml = FileUtils.readFromFolder(Constants.FOLDER_SOURCE, "my_records.xml");
					Document doc = Utils.parseDocument(xml);
					NodeList nodes = doc.getElementsByTagName("Song");
					for (int i = 0; i < nodes.getLength(); i++) {
						SongInfo song = readRecord((Element)nodes.item(i));
						if (song != null) {
							records.add(song);
						}
					}
				}
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
			
			return records;
		}
		
		/**
		 * Filters loadRecords down to songs whose shareType is 0 and whose sharingId is not empty.
		 */
		public static Vector<SongInfo> loadSharedRecords() {
			Vector<SongInfo> records = new Vector<SongInfo>();
			Vector<SongInfo> songs = loadRecords();
			for (SongInfo song : songs) {
				if (song.shareType == 0 && !Utils.isNullOrEmpty(song.sharingId)) {
					records.add(song);
				}
			}
			return records;
		}

		/**
		 * Reads the Content array only when Result is true. Otherwise it returns an empty vector;
		 * on malformed input it returns the records parsed before the error. MyID is URL-decoded.
		 */
		public static Vector<SongInfo> parseRecords(String sData) {
			Vector<SongInfo> records = new Vector<SongInfo>();
			try {
				JSONObject jsonObj = new JSONObject(sData);
				if (jsonObj.getBoolean("Result")) {
					JSONArray arr = jsonObj.getJSONArray("Content");
					for (int i = 0; i < arr.length(); i++) {
						JSONObject json = (JSONObject)arr.get(i);
						SongInfo record = new SongInfo();
						record.myID = Utils.urlDecode(json.getString("MyID"));
						record.artist = json.getString("Artist");
						record.title = json.getString("Title");
						record.duration = json.getInt("Duration");
						record.thumbUrl = json.getString("ThumbUrl");
						// A non-null, non-empty YoutubeId switches title and thumbnail to the
						// YoutubeTitle and ThumbUrlYoutube values, so those keys must then be
						// present.
						if (! (json.isNull("YoutubeId") || Utils.isNullOrEmpty(json.getString("YoutubeId")))) {
							record.title = json.getString("YoutubeTitle");
							record.thumbUrl = json.getString("ThumbUrlYoutube");
							record.youtubeId = json.getString("YoutubeId");
						}
						records.add(record);
					}
				}
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
			return records;
		}

		
		/**
		 * Reverses writeRecord: each declared SongInfo field takes the value attribute of the
		 * first element named after it anywhere under the node. A failure on one field is printed,
		 * and that field keeps its default while the others still load.
		 */
		public static SongInfo readRecord(Element node) {
			SongInfo record = new SongInfo();
			Class theClass = record.getClass();

			try {
				Field[] fields = theClass.getDeclaredFields();
				for (Field field : fields) {
					try {
						NodeList nodes = node.getElementsByTagName(field.getName());
						if (nodes.getLength() > 0) {
							Element elem = (Element)nodes.item(0);
							field.set(record, Utils.toObject(field.getType(), elem.getAttribute("value")));
							
						}
					} catch (Throwable ex) {
						ex.printStackTrace();
					}
				}
			} catch (Exception ex) {
				record = null;
			}
			return record;
		}
		
		/**
		 * Emits a Song element whose SongId is recordID or getID(), chosen by useRecordId. It gets
		 * one child per declared field, holding the field's toString value in a value attribute; a
		 * null field is written as an empty string, and a field that fails is printed and skipped.
		 */
		public static Element writeRecord(SongInfo record, Document doc, boolean useRecordId) {
			Element node = null;
			Class theClass = record.getClass();

			try {
				node = doc.createElement("Song");
				node.setAttribute("SongId", useRecordId ? record.recordID : record.getID());
				
				Field[] fields = theClass.getDeclaredFields();
				for (Field field : fields) {
					try {
						String sName = field.getName();
						String sValue = field.get(record) == null ? "" : field.get(record).toString();
						Element elem = doc.createElement(sName);
						elem.setAttribute("value", sValue);
						node.appendChild(elem);
						
					} catch (Throwable ex) {
						ex.printStackTrace();
					}
				}
			} catch (Exception ex) {
				node = null;
			}
			return node;
		}
		
		/**
		 * Maps each Content entry to a SharedRecord. ID and UserID must be valid UUID strings, and
		 * any failure ends the loop and returns the records parsed so far.
		 */
		public static Vector<SharedRecord> parseSharedSongs(String sSharedSongs) {
			Vector<SharedRecord> sharedSongs = new Vector<SharedRecord>();
			
			SharedRecord sharedSong;
			try {
				JSONObject result = new JSONObject(sSharedSongs);
				if (result.getBoolean("Result")) {
					JSONArray arr = result.getJSONArray("Content");
					for (int i = 0; i < arr.length(); i++) {
						JSONObject json = (JSONObject)arr.get(i);
						sharedSong = new SharedRecord();
						sharedSong.id = UUID.fromString(json.getString("ID"));
						sharedSong.title = json.getString("Title");
						sharedSong.artist = json.getString("Artist");
						sharedSong.numOfPlays = json.getInt("NumOfPlays");
						sharedSong.numOfLikes = json.getInt("NumOfLikes");
						sharedSong.numOfDislikes = json.getInt("NumOfDislikes");
						sharedSong.shareType = json.getInt("ShareType");
						sharedSong.type = json.getInt("Type");
						sharedSong.mappingId = json.getString("MappingID");
						sharedSong.recordVolume = (float)json.getDouble("RecordVolume");
						sharedSong.userID = UUID.fromString(json.getString("UserID"));
						sharedSong.userName = json.getString("UserName");
						// The actor fields copy the user fields, and actionName is set to sang for
						// every entry.
						sharedSong.actorName = sharedSong.userName;
						sharedSong.userThumbUrl = json.getString("UserThumbUrl");
						sharedSong.actorThumbUrl = sharedSong.userThumbUrl;
						sharedSong.songThumbUrl = json.getString("SongThumbUrl");
						sharedSong.recordFilePath = json.getString("RecordFilePath");
						sharedSong.createdDate = Utils.getDate(json.getString("CreatedDate"));
						sharedSong.actionName = "sang";
						sharedSongs.add(sharedSong);
					}
				}
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
			
			return sharedSongs;
		}
		
		/**
		 * Unlike parseSharedSongs, reads ActionName from each entry and leaves shareType,
		 * userName, userThumbUrl and the actor fields unset.
		 */
		public static Vector<SharedRecord> parseActivities(String sActivities) {
			Vector<SharedRecord> sharedSongs = new Vector<SharedRecord>();
			
			SharedRecord sharedSong;
			try {
				JSONObject result = new JSONObject(sActivities);
				if (result.getBoolean("Result")) {
					JSONArray arr = result.getJSONArray("Content");
					for (int i = 0; i < arr.length(); i++) {
						JSONObject json = (JSONObject)arr.get(i);
						sharedSong = new SharedRecord();
						sharedSong.id = UUID.fromString(json.getString("ID"));
						sharedSong.title = json.getString("Title");
						sharedSong.artist = json.getString("Artist");
						sharedSong.numOfPlays = json.getInt("NumOfPlays");
						sharedSong.numOfLikes = json.getInt("NumOfLikes");
						sharedSong.numOfDislikes = json.getInt("NumOfDislikes");
						sharedSong.type = json.getInt("Type");
						sharedSong.mappingId = json.getString("MappingID");
						sharedSong.recordVolume = (float)json.getDouble("RecordVolume");
						sharedSong.songThumbUrl = json.getString("SongThumbUrl");
						sharedSong.recordFilePath = json.getString("RecordFilePath");
						sharedSong.createdDate = Utils.getDate(json.getString("CreatedDate"));
						sharedSong.actionName = json.getString("ActionName");
						sharedSong.userID = UUID.fromString(json.getString("UserID"));
						sharedSongs.add(sharedSong);
					}
				}
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
			
			return sharedSongs;
		}
		
		/**
		 * Collects user name, content and the display date converted by
		 * Utils.getDisplayCommentDate. It follows the same Result and Content convention as the
		 * other parsers.
		 */
		public static Vector<Comment> parseComments(String sComments) {
			Vector<Comment> comments = new Vector<Comment>();

			try {
				JSONObject result = new JSONObject(sComments);
				if (result.getBoolean("Result")) {
					JSONArray arr = result.getJSONArray("Content");
					for (int i = 0; i < arr.length(); i++) {
						JSONObject json = (JSONObject)arr.get(i);
						Comment comment = new Comment();
						comment.userName = json.getString("UserName");
						comment.content = json.getString("Content");
						comment.createdDate = Utils.getDisplayCommentDate(json.getString("DisplayCreatedDate"));
						comments.add(comment);
					}
				}
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
			
			return comments;
		}
		
		/**
		 * Type 0 stores mappingId as youtubeId and type 1 stores it as myID; any other type
		 * returns null, which callers must handle. volume and volumeShared both start at the
		 * shared record's volume.
		 */
		public static SongInfo fromSharedRecord(SharedRecord sharedRecord) {
			SongInfo song = new SongInfo();
			song.title = sharedRecord.title;
			song.artist = sharedRecord.artist;
			song.thumbUrl = sharedRecord.songThumbUrl;
			song.sharingId = sharedRecord.id.toString();
			song.volume = sharedRecord.recordVolume;
			song.volumeShared = sharedRecord.recordVolume;
			song.shareType = sharedRecord.shareType;
			
			if (sharedRecord.type == 0) {
				song.youtubeId = sharedRecord.mappingId;
			} else if (sharedRecord.type == 1) {
				song.myID = sharedRecord.mappingId;
			} else {
				song = null;
			}
			return song;
		}
	}
	
    /**
     * Factory method for creating a master symbol table.
     *
     * @return The newly created symbol table.
     */

    public static SymbolTable create() {
        // The seed comes from the clock. The high and low 32-bit halves are added and then OR-ed
        // with 1, since + binds tighter than |; for example, halves 0 and 10 give 10 | 1 = 11.
        long now = System.currentTimeMillis();
        int seed = (int)(now>>>32) + (int)now | 1;   // always an odd number
        return new SymbolTable(64, true, seed);
    }

    /**
     * Private constructor for master symbol table
     */

    private SymbolTable(int hashSize, boolean internStrings, int seed) {
        // A master keeps its contents only in state, starting from an empty 64-slot store; its own
        // array fields are left unset.
        this.parent = null;
        this.seed = seed;
        this.internStrings = true;
        state = new AtomicReference<RecordStore>(emptyState(64));
    }

    /**
     * Private constructor for non-master symbol table
     */

    private SymbolTable(SymbolTable parent, boolean internStrings, int seed, RecordStore initialContent) {
        // Takes the snapshot's arrays by reference and marks all three as shared, so the first put
        // that writes to an array copies it first.
        this.parent = parent;
        this.seed = seed;
        this.internStrings = internStrings;
        this.state = null;
        size = initialContent.size;
        mask = initialContent.mask;
        hashes = initialContent.hashes;
        entries = initialContent.entries;
        buckets = initialContent.buckets;
        collisions = initialContent.collisions;
        bucketCount = initialContent.bucketCount;
        maxChain = initialContent.maxChain;
        needsRehash = false;
        hashesShared = true;
        entriesShared = true;
        bucketsShared = true;
    }

    /**
     * Create initial RecordStore
     */
    private static RecordStore emptyState(int hashSize) {
        // All slots start empty and there is no bucket array; put on a fork of this store creates
        // 32 buckets at the first collision.
        return new RecordStore(0, hashSize-1, new int[hashSize], new Token[hashSize], null, 0, 0, 0);
    }

    /**
     * Fork a symbol table. The fork starts with the current contents of this table and uses the
     * same seed; changes made to the fork do not affect the original.
     * @param internStrings the internStrings property for the new table
     * @return the new symbol table
     */

    public final SymbolTable fork(boolean internStrings) {
        // Snapshots the parent's current state, so entries committed to the parent later are not
        // seen by the fork.
        return new SymbolTable(this, internStrings, seed, state.get());
    }

    /**
     * Commit the entries in a symbol table to the parent symbol table, if this table has been
     * modified and holds more entries than the parent.
     */

    public final void commit() {
        // A master has no parent, and a fork that never wrote still has hashesShared set; neither
        // has anything to publish.
        if (this.parent == null || hashesShared) {
            return;
        }

        SymbolTable oldParent = this.parent;
        RecordStore recordStore = new RecordStore(this);
        RecordStore parentState = oldParent.state.get();

        // Only a larger table replaces the parent's state. For example, a fork holding 40 entries
        // over a parent holding 50 changes nothing.
        if (recordStore.size > parentState.size) {
            // an oversized or badly colliding table is replaced by an empty one
            if (recordStore.size > 6000 || recordStore.maxChain > 63) {
                recordStore = emptyState(64);
            }

            // Succeeds only if no other commit replaced the parent's state since it was read
            // above. Otherwise this fork's additions are dropped without an error.
            oldParent.state.compareAndSet(parentState, recordStore);
        }
            
        // The parent may now hold these arrays, so any later put on this fork must copy them
        // before writing.
        this.hashesShared = true;
        this.entriesShared = true;
        this.bucketsShared = true;   
    }

    /**
     * Lookup the token for a single code.
     * @param code the code to look up
     * @return the token, if found; otherwise null
     */

    public final Token lookup(int code) {
        Token found = null;
        int eqnameHash = hashInt(code);
        // The table length is a power of two, so masking picks the slot. For example, hash 0x1234
        // with mask 63 gives slot 0x34, which is 52.
        int index = eqnameHash & mask;
        int hash = hashes[index];
        // Shifting the word right drops its chain byte, and shifting the XOR left discards bits
        // above 24, so only the 24 stored hash bits are compared.
        if (((hash >> 8) ^ eqnameHash) << 8 == 0) {
            // hash matches; now check for equality
            Token tokenFound = entries[index];
            // An empty slot always has a zero word and no chain, so an empty matching slot means
            // the token is absent.
            if (tokenFound == null) {
                return found;
            } else if (tokenFound.matchesSingle(code)) {
                return tokenFound;
            }
        } else if (hash == 0) {
            return found;
        }
        // look for a match in the collision buckets
        int chain = hash & 0xff;
        if (chain > 0) {
            chain--;
            Bucket bucket = buckets[chain];
            if (bucket != null) {
                found = bucket.findToken(eqnameHash, code, 0);
            }
        }
        return found;
    }

    /**
     * Lookup the token for one or two codes. A second code of 0 means that only the
     * first code is used for hashing.
     */

    public final Token lookupWithArg(int uriCode, int localCode) {
        // Uses hashInt when localCode is 0, just as put does for a single code; otherwise it uses
        // hashPair, as put does for two codes.
        int eqnameHash;
        if (localCode == 0) {
            eqnameHash = hashInt(uriCode);
        } else {
            eqnameHash = hashPair(uriCode, localCode);
        }
        int index = eqnameHash & mask;
        int hash = hashes[index];
        if (((hash >> 8) ^ eqnameHash) << 8 == 0) {
            // hash matches; now check for equality
            Token tokenFound = entries[index];
            if (tokenFound == null) {
                return null;
            } else if (tokenFound.matchesPair(uriCode, localCode)) {
                return tokenFound;
            }
        } else if (hash == 0) {
            return null;
        }
        // look for a match in the collision buckets
        int chain = hash & 0xff;
        if (chain > 0) {
            chain--;
            Bucket bucket = buckets[chain];
            if (bucket != null) {
                return bucket.findToken(eqnameHash, uriCode, localCode);
            }
        }
        return null;
    }

    /**
     * Lookup a token in the symbol table using an array of codes
     * @param codes the array containing the codes
     * @param pairs the number of codes to be considered. If less than 3, the lookup is
     * delegated to lookupWithArg()
     * @return the token, if found; otherwise null
     */

    public final Token lookupArray(int[] codes, int pairs) {
        // Fewer than three codes go to lookupWithArg, which gets 0 as the second code when pairs
        // is below 2.
        if (pairs < 3) {
            return lookupWithArg(codes[0], (pairs>=2 ? codes[1] : 0));
        }
        int eqnameHash = hashArray(codes, pairs);
        int index = eqnameHash & mask;
        int hash = hashes[index];
        if (((hash >> 8) ^ eqnameHash) << 8 == 0) {
            // hash matches; now check for equality
            Token tokenFound = entries[index];
            if (tokenFound == null) {
                return null;
            } else if (tokenFound.matchesArray(codes, pairs)) {
                return tokenFound;
            }
        } else if (hash == 0) {
            return null;
        }
        // look for a match in the collision buckets
        int chain = hash & 0xff;
        if (chain > 0) {
            chain--;
            Bucket bucket = buckets[chain];
            if (bucket != null) {
                return bucket.findTokenArray(eqnameHash, codes, pairs);
            }
        }
        return null;
    }

    /**
     * Add a new token to the symbol table
     */

    public final Token put(String name, int[] codes, int pairs) {
        // Builds a token sized to the code count, then copies the hashes if shared and runs any
        // pending rehash. The token then goes into its slot or a collision chain, and the fill
        // level is checked for the next rehash.
        String localName = (internStrings ? InternCache.instance.intern(name) : name);
        int hash;
        if (pairs < 3) {
            hash = (pairs == 1 ? hashInt(codes[0]) : hashPair(codes[0], codes[1]));
        } else {
            hash = hashArray(codes, pairs);
        }
        Token token;
        // One to three codes go into dedicated token classes. Longer sequences get their own copy
        // of the first pairs codes, so the token does not keep the caller's array.
        switch (pairs) {
            case 1:
                token = new Token1(localName, hash, codes[0]);
                break;
            case 2:
                token = new Token2(localName, hash, codes[0], codes[1]);
                break;
            case 3:
                token = new Token3(localName, hash, codes[0], codes[1], codes[2]);
                break;
            default:
                int[] codeCopy = new int[pairs];
                for (int i=0; i<pairs; i++) {
                    codeCopy[i] = codes[i];
                }
                token = new TokenN(localName, hash, codeCopy, pairs);
                break;
        }

        // Take a copy of the hashes before anyone else sees it, so others can't change it
        // after the event
        if (hashesShared) {
            int[] old = this.hashes;
            int len = this.hashes.length;
            this.hashes = new int[len];
            System.arraycopy(old, 0, this.hashes, 0, len);
            hashesShared = false;
        }

        // The rehash requested by an earlier put runs now, before this token is placed.
        if (needsRehash) {
            needsRehash = false;
            entriesShared = false;
            int oldTableSize = hashes.length;
            // Doubling goes 64 to 128 and so on; at 65536, the next doubling would pass the limit
            // and the table is cleared instead.
            int newTableSize = oldTableSize + oldTableSize;
            if (newTableSize > 65536) {
                // Too large to grow: clear the table instead
                size = 0;
                maxChain = 0;
                Arrays.fill(hashes, 0);
                for (int i = 0; i < entries.length; i++) {
                    entries[i] = null;
                }
                Arrays.fill(buckets, null);
                collisions = 0;
                bucketCount = 0;
            } else {
                // Every slot word is rebuilt, so old chain numbers are discarded and the chained
                // tokens are redistributed below.
                hashes = new int[newTableSize];
                mask = newTableSize - 1;
                Token[] oldTokens = entries;
                entries = new Token[newTableSize];
                int count = 0;
                int hi;
                for (int i = 0; i < oldTableSize; i++) {
                    Token oldToken = oldTokens[i];
                    if (oldToken != null) {
                        count++;
                        // Old slot i maps to i or to i plus the old size, so main-table tokens
                        // from different old slots never collide here.
                        hi = oldToken.hashCode();
                        int targetIndex = hi & mask;
                        entries[targetIndex] = oldToken;
                        hashes[targetIndex] = hi << 8;
                    }
                }
                int oldBucketCount = bucketCount;
                // With no chains there is nothing to redistribute, and the longest chain is 0.
                if (bucketCount == 0) {
                    maxChain = 0;
                } else {
                    collisions = 0;
                    bucketCount = 0;
                    bucketsShared = false;
                    Bucket[] oldBuckets = buckets;
                    buckets = new Bucket[oldBuckets.length];
                    int maxChainLength = 0;
                    // Each chained token moves into its new slot if that slot is free. Otherwise
                    // it joins a chain under the same allocation rules as a normal insert.
                    for (int b = 0; b < oldBucketCount; b++) {
                        Bucket oldBucket = oldBuckets[b];
                        while (oldBucket != null) {
                            count++;
                            Token t = oldBucket.token;
                            hi = t.hashCode();
                            int index = hi & mask;
                            int tempChain = hashes[index];
                            if (entries[index] == null) {
                                hashes[index] = hi << 8;
                                entries[index] = t;
                            } else {
                                collisions++;
                                int chain = tempChain & 0x000000ff;
                                if (chain == 0) {
                                    if (bucketCount <= 0x000000fe) {
                                        chain = bucketCount++;
                                        if (chain >= buckets.length) {
                                            growBuckets();
                                        }
                                    } else {
                                        // Allocate the new token to the shortest existing chain
                                        chain = findShortestChainBucket();
                                    }
                                    hashes[index] = (tempChain & 0xffffff00) | (chain + 1);
                                } else {
                                    chain--;
                                }
                                Bucket bucket2 = new Bucket(t, buckets[chain]);
                                buckets[chain] = bucket2;
                                maxChainLength = Math.max(maxChainLength, bucket2.chainLength);
                            }
                            oldBucket = oldBucket.next;
                        }
                    }
                    maxChain = maxChainLength;
                    // Sanity check against corruption: the entries must add up
                    if (count != size) {
                        throw new RuntimeException("Internal error: count after rehash " + count +
                                "; should be " + size);
                    }
                }
            }
        }

        // Enter the entry into the table

        size++;
        // The rehash above may have changed mask, so the slot is computed only now.
        int index = hash & mask;
        int slot = hashes[index];
        if (entries[index] == null) {
            hashes[index] = hash << 8;
            // entries is copied only when this write goes to the main table; a write into a chain
            // copies the bucket array instead.
            if (entriesShared) {
                Token[] old = this.entries;
                int len = this.entries.length;
                this.entries = new Token[len];
                System.arraycopy(old, 0, this.entries, 0, len);
                entriesShared = false;
            }
            entries[index] = token;
        } else {
            if (bucketsShared) {
                Bucket[] old = this.buckets;
                // A fork of a store without chains starts with 32 buckets.
                if (old==null) {
                    this.buckets = new Bucket[32];
                } else {
                    int len = this.buckets.length;
                    this.buckets = new Bucket[len];
                    System.arraycopy(old, 0, this.buckets, 0, len);
                }
                bucketsShared = false;
            }
            collisions++;
            int chain = (slot & 0x000000ff);
            if (chain == 0) {
                // Chain numbers 0 to 254 can be handed out, so chain plus one fits the slot's low
                // byte as 1 to 255. After that, new collisions join the shortest existing chain.
                if (bucketCount <= 0x000000fe) {
                    chain = bucketCount++;
                    // When the next chain number reaches the array length, growBuckets doubles the
                    // array, for example from 32 to 64.
                    if (chain >= buckets.length) {
                        growBuckets();
                    }
                } else {
                    // Allocate the new token to the shortest chain
                    chain = findShortestChainBucket();
                }
                // Stores the chain number in the slot word while keeping its hash bits.
                hashes[index] = (slot & 0xffffff00) | (chain + 1);
            } else {
                chain--;
            }
            Bucket b = new Bucket(token, buckets[chain]);
            buckets[chain] = b;
            maxChain = Math.max(b.chainLength, maxChain);
            // A chain longer than 255 tokens aborts the insert with an exception, after size and
            // collisions have already been incremented.
            if (maxChain > 0x000000ff) {
                throw new IllegalStateException("Longest collision chain in symbol table (of size "
                        + size + ") now exceeds maximum, 255 -- suspect a DoS attack based on hash collisions");
            }
        }

        // If the table is sufficiently full, schedule a rehash

        int n = hashes.length;
        // With 64 slots, once there are more than 32 entries a rehash is requested if entries
        // exceed 48 or collisions reach 16. It runs at the next put.
        if (size > (n >> 1)) {
            int avg = n >> 2;    // a quarter of the table size
            if (size > n - avg) {
                needsRehash = true;
            } else if (collisions >= avg) {
                needsRehash = true;
            }
        }

        return token;
    }

    /**
     * Hash of a single code, mixed with the table's seed.
     */

    private int hashInt(int value) {
        // XORs the seed into the code and folds high bits down twice, so the seed affects the low
        // bits that mask keeps.
        int q = seed ^ value;
        q += (q>>>15);
        q = (q ^ (q>>>9));
        return q;
    }

    /**
     * Hash of a pair of codes, mixed with the table's seed.
     */

    private int hashPair(int q, int r) {
        // Folds the first code, adds 33 times the second, applies the seed and folds again; int
        // arithmetic wraps on overflow.
        int qq = ((q>>>15) ^ q) + (r * 33);
        qq ^= seed;
        qq += (qq>>>7);
        return qq;
    }

    /**
     * Hash of three or more codes, mixed with the table's seed.
     */

    private int hashArray(int[] codes, int length) {
        // at least three codes are required
        if (length < 3) {
            throw new IllegalArgumentException();
        }
        // The first three codes are mixed in separately. Each further code is multiplied in by 31
        // and scrambled with shifts, and a final fold spreads high bits into the slot bits.
        int q = codes[0] ^ seed;
        q = (((q + (q>>>9)) * 33) + codes[1]) * 65599;
        q = (q + (q>>>15)) ^ codes[2];
        q += (q>>>17);

        for (int i=3; i<length; i++) {
            q = (q * 31) ^ codes[i];
            q += (q>>>3);
            q = (q ^ (q<<7));
        }

        q += (q>>>15);
        q = (q ^ (q<<9));
        return q;
    }

    /**
     * Returns the first bucket with a chain of length 1, or else the first bucket
     * with the shortest chain.
     */
    private int findShortestChainBucket() {
        Bucket[] buckets = this.buckets;
        int shortest = Integer.MAX_VALUE;
        int avoid = -1;     // position of the shortest bucket seen so far
        int pos = -1;       // position of bucket selected
        int bucketCount = this.bucketCount;
        // Scans only the allocated chains, 0 to bucketCount-1, and stops at the first chain of
        // length 1, since none can be shorter. Otherwise it returns the first chain of minimal
        // length; for lengths 3, 2, 2 the result is index 1.
        for (int i=0; i<bucketCount; i++) {
            int curchain = buckets[i].chainLength;
            if (curchain < shortest) {
                shortest = curchain;
                avoid = i;
                if (curchain == 1) {
                    pos = i;
                    break;
                } else {
                    continue;
                }
            }
        }
        if (pos == -1) {
            pos = avoid;
        }
        return pos;
    }

    /**
     * Doubles the array and keeps every chain at its index, so chain numbers stored in hashes
     * remain valid.
     */
    private void growBuckets() {
        Bucket[] old = this.buckets;
        int len = this.buckets.length;
        this.buckets = new Bucket[len + len];
        System.arraycopy(old, 0, this.buckets, 0, len);
    }

}
